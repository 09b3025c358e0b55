<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.admin.util.JspHelper" %>
<html><head><title>Group Users</title></head><body>
<script type="text/javascript">
var totalPage, pageNo, groupId, groupName, rows = '';
function oneUser(userNo, userId, member, fullName) {
	rows += '<tr><td><input type="hidden" name="users" value="' + userNo + '"><input type="checkbox" name="sel_' + userNo + '"' + (member ? ' checked' : '') + '></td>'
		+ '<td>' + userId + '</td><td>' + fullName + '</td></tr>';
}
<% JspHelper.doGroupUser(request, response, out); %>
</script>
<form method="post" action="/servlet/AdmServlet?handler=GroupAction">
<input type="hidden" name="cmd" value="addUser">
<script type="text/javascript">
document.write('<input type="hidden" name="groupId" value="' + groupId + '"><input type="hidden" name="groupName" value="' + groupName + '">');
document.write('<h2>' + groupName + '</h2>');
document.write('<table><tr><th></th><th>User</th><th>Name</th></tr>' + rows + '</table>');
for (var i = 1; i <= totalPage; i++) {
	document.write(i == pageNo ? ' ' + i : ' <a href="/jsp/admGroupUser.jsp?groupId=' + encodeURIComponent(groupId)
		+ '&groupName=' + encodeURIComponent(groupName) + '&pg=' + i + '">' + i + '</a>');
}
</script>
<br><input type="submit" value="Save">
</form>
</body></html>
