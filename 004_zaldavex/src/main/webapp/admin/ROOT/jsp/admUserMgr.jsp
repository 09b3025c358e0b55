<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.admin.util.JspHelper" %>
<html><head><title>Users</title></head><body>
<script type="text/javascript">
var totalPage, pageNo, hasFilter, rows = '';
function oneUser(userNo, userId, fullName, group, userSrc, owner, hostCount, active) {
	var hosts = '/servlet/AdmServlet?handler=HostList&id=' + encodeURIComponent(userId);
	if (group == 'S') hosts += '&master=' + encodeURIComponent(owner);
	rows += '<tr><td><input type="checkbox" name="del_' + userNo + '"></td>'
		+ '<td><a href="/servlet/AdmServlet?handler=UserProfile&id=' + encodeURIComponent(userId) + '">' + userId + '</a></td>'
		+ '<td>' + fullName + '</td><td>' + group + '</td><td>' + userSrc + '</td><td>' + owner + '</td>'
		+ '<td><a href="' + hosts + '">' + hostCount + '</a></td><td>' + active + '</td>'
		+ '<td><a href="/servlet/AdmServlet?handler=UserLog&id=' + encodeURIComponent(userId) + '">Log</a></td></tr>';
}
<% JspHelper.doUserMgr(request, response, session, out); %>
</script>
<p><a href="/servlet/AdmServlet?handler=UserProfile&action=userAdd">Add user</a>
<a href="/jsp/admUserFilter.jsp">Filter</a>
<script type="text/javascript">
if (hasFilter) document.write('<a href="/servlet/AdmServlet?handler=UserMgr&cmd=ClearFilter">Clear filter</a>');
</script>
<a href="/jsp/admOnlineUser.jsp">Online users</a>
<a href="/servlet/AdmServlet?handler=ExportDatabase&type=USER">Export</a></p>
<form method="post" action="/servlet/AdmServlet?handler=UserAction">
<input type="hidden" name="cmd" value="userDel">
<script type="text/javascript">
document.write('<table><tr><th></th><th>User</th><th>Name</th><th>Type</th><th>Source</th><th>Owner</th><th>Hosts</th><th>Active</th><th></th></tr>' + rows + '</table>');
for (var i = 1; i <= totalPage; i++) {
	document.write(i == pageNo ? ' ' + i : ' <a href="/servlet/AdmServlet?handler=UserMgr&pg=' + i + '">' + i + '</a>');
}
</script>
<br><input type="submit" value="Delete">
</form>
<form method="post" action="/servlet/AdmServlet?handler=ImportUser">
<input type="hidden" name="action" value="load">
<select name="type"><option value="LDAP">LDAP</option><option value="ACTIVE_DIRECTORY">Active Directory</option></select><br>
User <input type="text" name="userName"><br>
Password <input type="password" name="password"><br>
Search DN <input type="text" name="searchDn"><br>
ID field <input type="text" name="idField"><br>
Mail field <input type="text" name="mailField"><br>
<input type="submit" value="Load users">
</form>
<form method="post" enctype="multipart/form-data" action="/servlet/AdmServlet?handler=ImportUser&action=upload">
CSV file <input type="file" name="userFile">
<input type="submit" value="Import">
</form>
</body></html>
