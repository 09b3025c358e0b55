<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.admin.util.JspHelper" %>
<html><head><title>Import Users</title></head><body>
<script type="text/javascript">
var totalPage, pageNo, type, userType, rows = '';
function oneUser(no, userName, exists, fullName) {
	rows += '<tr><td><input type="checkbox" name="sel_' + no + '"></td><td>' + userName + '</td><td>' + fullName + '</td><td>' + exists + '</td></tr>';
}
<% if (session.getAttribute("IMPORT_USERS") != null) JspHelper.doImportUser(request, response, out);
else JspHelper.validateJspSession(request, response); %>
</script>
<form method="post" action="/servlet/AdmServlet?handler=ImportUser">
<input type="hidden" name="action" value="import">
<script type="text/javascript">
document.write('<input type="hidden" name="type" value="' + type + '">');
document.write('Database authentication <input type="checkbox" name="userType" value="1"' + (userType == '1' ? ' checked' : '') + '><br>');
document.write('<table><tr><th></th><th>User</th><th>Name</th><th>Imported</th></tr>' + rows + '</table>');
for (var i = 1; i <= totalPage; i++) {
	document.write(i == pageNo ? ' ' + i : ' <a href="/jsp/admImportUser.jsp?type=' + encodeURIComponent(type)
		+ '&userType=' + encodeURIComponent(userType) + '&pg=' + i + '">' + i + '</a>');
}
</script>
<br><input type="submit" value="Import">
</form>
</body></html>
