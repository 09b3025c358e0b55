<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.admin.util.JspHelper" %>
<html><head><title>Hosts</title></head><body>
<script type="text/javascript">
var totalPage, pageNo, rows = '';
function oneHost(id, hostName, description, owner, active) {
	rows += '<tr><td><input type="checkbox" name="del_' + id + '"></td>'
		+ '<td><a href="/servlet/AdmServlet?handler=HostProfile&id=' + encodeURIComponent(id) + '">' + hostName + '</a></td>'
		+ '<td>' + description + '</td><td>' + owner + '</td><td>' + active + '</td></tr>';
}
<% JspHelper.doHostMgr(request, response, session, out); %>
</script>
<form method="post" action="/servlet/AdmServlet?handler=HostAction">
<input type="hidden" name="cmd" value="hostDel">
<script type="text/javascript">
document.write('<table><tr><th></th><th>Host</th><th>Description</th><th>Owner</th><th>Active</th></tr>' + rows + '</table>');
for (var i = 1; i <= totalPage; i++) {
	document.write(i == pageNo ? ' ' + i : ' <a href="/servlet/AdmServlet?handler=HostMgr&pg=' + i + '">' + i + '</a>');
}
</script>
<br><input type="submit" value="Delete">
</form>
</body></html>
