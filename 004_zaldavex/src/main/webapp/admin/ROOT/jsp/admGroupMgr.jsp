<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.admin.util.JspHelper" %>
<html><head><title>Groups</title></head><body>
<script type="text/javascript">
var totalPage, pageNo, rows = '';
function oneGroup(groupId, groupName, description, userSrc, active) {
	var q = 'groupId=' + encodeURIComponent(groupId) + '&groupName=' + encodeURIComponent(groupName);
	rows += '<tr><td><input type="checkbox" name="del_' + groupId + '"></td>'
		+ '<td><a href="/servlet/AdmServlet?handler=GroupProfile&id=' + encodeURIComponent(groupId) + '">' + groupName + '</a></td>'
		+ '<td>' + description + '</td><td>' + userSrc + '</td><td>' + active + '</td>'
		+ '<td><a href="/jsp/admGroupUser.jsp?' + q + '">Users</a> <a href="/jsp/admGroupBookmark.jsp?' + q + '">Bookmarks</a>'
		+ ' <a href="/jsp/admGroupEmail.jsp?' + q + '">Email</a></td></tr>';
}
<% JspHelper.doGroupMgr(request, response, session, out); %>
</script>
<p><a href="/servlet/AdmServlet?handler=GroupProfile&action=groupAdd">Add group</a></p>
<form method="post" action="/servlet/AdmServlet?handler=GroupAction">
<input type="hidden" name="cmd" value="groupDel">
<script type="text/javascript">
document.write('<table><tr><th></th><th>Group</th><th>Description</th><th>Source</th><th>Active</th><th></th></tr>' + rows + '</table>');
for (var i = 1; i <= totalPage; i++) {
	document.write(i == pageNo ? ' ' + i : ' <a href="/servlet/AdmServlet?handler=GroupMgr&pg=' + i + '">' + i + '</a>');
}
</script>
<br><input type="submit" value="Delete">
</form>
</body></html>
