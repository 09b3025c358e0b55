<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.application.util.JspHelper" %>
<html><head><title>Single Sign-On</title></head><body>
<script type="text/javascript">
var serverId, ssoUser, ssoPwd;
<% JspHelper.appSSOPassword(request, response, out); %>
</script>
<form method="post" action="/rap/servlet/AppServlet?handler=Connect">
<input type="hidden" name="continue" value="true">
<script type="text/javascript">
document.write('<input type="hidden" name="serverId" value="' + serverId + '">');
document.write('User <input type="text" name="ssoUser" value="' + ssoUser + '"><br>');
document.write('Password <input type="password" name="ssoPwd" value="' + ssoPwd + '"><br>');
</script>
<input type="submit" value="Continue">
</form>
</body></html>
