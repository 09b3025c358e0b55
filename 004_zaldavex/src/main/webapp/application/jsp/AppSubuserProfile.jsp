<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.application.util.JspHelper" %>
<script type="text/javascript">
var action, userId = '', firstname = '', email = '', enabled = 'true', hostCount = 0;
function vUser(id, name, mail, active, hosts) {
	userId = id; firstname = name; email = mail; enabled = active; hostCount = hosts;
}
<% JspHelper.appSubuserProfile(request, response, out); %>
function text(label, name, value) {
	document.write(label + ' <input type="text" name="' + name + '" value="' + value + '"><br>');
}
</script>
<h3>Sub-user</h3>
<form method="post" action="/rap/servlet/AppServlet?handler=SubuserMgmt">
<script type="text/javascript">
document.write('<input type="hidden" name="cmd" value="' + action + '">');
text('User', 'userId', userId);
text('Name', 'firstname', firstname);
if (action == 'userMod') text('Last name', 'lastname', '');
text('Email', 'email', email);
document.write('Enabled <select name="enable"><option value="Y">Yes</option><option value="N"' + (enabled == 'true' ? '' : ' selected') + '>No</option></select><br>');
if (action == 'userMod') document.write('Hosts ' + hostCount + '<br>');
</script>
<input type="submit" value="Save">
</form>
<script type="text/javascript">
if (action == 'userMod') {
	document.write('<form method="post" action="/rap/servlet/AppServlet?handler=SubuserMgmt"><input type="hidden" name="cmd" value="resetPwd">'
		+ '<input type="hidden" name="userId" value="' + userId + '"><input type="submit" value="Reset password"></form>');
}
</script>
