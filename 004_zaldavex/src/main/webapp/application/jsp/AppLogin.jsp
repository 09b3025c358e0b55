<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.application.util.JspHelper" %>
<% if (!JspHelper.preLogin(request, response, session, out)) return; %>
<html><head><title>Login</title></head><body>
<% JspHelper.writePlugin(request, response, out); %>
<script type="text/javascript">
var keyid = '', challenge, autoDiscover, authType, authName, cellPhoneLogin, askPhoneNumber, clientAuthSucceeded, hardwareBinding, msgCode, closeWindow = false;
<% JspHelper.writeChallenge(request, response, session, out); %>
if (closeWindow) window.close();
function hidden(name, value) {
	document.write('<input type="hidden" name="' + name + '" value="' + value + '">');
}
</script>
<form method="post" action="/rap/servlet/AppServlet?handler=Login">
<script type="text/javascript">
hidden('challenge', challenge);
hidden('currentHostName', location.hostname);
if (clientAuthSucceeded) {
	document.write('<p><a href="/rap/servlet/AppServlet?handler=Login&cmd=PostLogin">Continue</a></p>');
} else if (askPhoneNumber) {
	hidden('askPhoneNumber', 'true');
	document.write('Mobile phone <input type="text" name="phoneNumber"><br>');
	document.write('<input type="submit" value="Send password">');
} else if (cellPhoneLogin) {
	hidden('cellPhone', 'true');
	document.write('<p>' + msgCode + '</p>');
	document.write('SMS password <input type="password" name="password"><br>');
	document.write('<input type="submit" value="Login"> <input type="submit" name="relogin" value="Send again">');
} else {
	document.write('User <input type="text" name="userid"><br>');
	document.write('Password <input type="password" name="password"><br>');
	if (authType != '') document.write(authName + ' signature <input type="text" name="signature"><br>');
	if (hardwareBinding) document.write('Hardware id <input type="text" name="hardwareId"><br>');
	document.write('<select name="Language"><option value="cn">中文</option><option value="en">English</option></select><br>');
	document.write('<input type="submit" value="Login"> <button type="submit" name="RecoverPW" value="Submit">Forgot password</button>');
}
</script>
</form>
<p><a href="/rap/jsp/AppRegister.jsp">Register</a></p>
</body></html>
