<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.admin.util.JspHelper" %>
<html><head><title>Online Users</title></head><body>
<script type="text/javascript">
var totalPage, pageNo, rows = '';
function oneUser(name, ip) {
	rows += '<tr><td><input type="checkbox" name="userId" value="' + name + '"></td><td>' + name + '</td><td>' + ip + '</td></tr>';
}
<% JspHelper.onlineUser(request, response, out); %>
</script>
<form method="post" action="/servlet/AdmServlet?handler=UserAction">
<input type="hidden" name="cmd" value="userLogout">
<script type="text/javascript">
document.write('<table><tr><th></th><th>User</th><th>IP</th></tr>' + rows + '</table>');
for (var i = 1; i <= totalPage; i++) {
	document.write(i == pageNo ? ' ' + i : ' <a href="/jsp/admOnlineUser.jsp?pg=' + i + '">' + i + '</a>');
}
</script>
<br><input type="submit" value="Logout">
</form>
</body></html>
