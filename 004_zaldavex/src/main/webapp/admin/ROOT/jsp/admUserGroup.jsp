<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.admin.util.JspHelper" %>
<html><head><title>User Groups</title></head><body>
<script type="text/javascript">
var userId, userName, userSrc, email, phone, expiration, active, action, hostCount, hardwareBinding, rows = '';
function oneGroup(groupId, groupName, description, type, selected) {
	rows += '<tr><td><input type="checkbox" name="sel_' + groupId + '"' + (selected == 'true' ? ' checked' : '') + '></td>'
		+ '<td>' + groupName + '</td><td>' + description + '</td><td>' + type + '</td></tr>';
}
<% JspHelper.doUserGroup(request, response, session, out); %>
function hidden(name, value) {
	document.write('<input type="hidden" name="' + name + '" value="' + value + '">');
}
</script>
<form method="post" action="/servlet/AdmServlet?handler=UserAction">
<script type="text/javascript">
hidden('userId', userId);
hidden('userName', userName);
hidden('email', email);
hidden('phone', phone);
hidden('expiration', expiration);
hidden('active', active);
hidden('hardwareBinding', hardwareBinding);
document.write('<h2>' + userId + ' ' + userName + '</h2>');
document.write('<table><tr><th></th><th>Group</th><th>Description</th><th>Type</th></tr>' + rows + '</table>');
document.write('<input type="submit" name="cmd" value="' + action + '">');
</script>
</form>
</body></html>
