<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.admin.util.JspHelper" %>
<html><head><title>Remote RAPs</title></head><body>
<script type="text/javascript">
var rows = '';
function oneRemoteRap(name, ip, port) {
	rows += '<tr><td><input type="checkbox" name="del_' + name + '"></td>'
		+ '<td><a href="/servlet/AdmServlet?handler=RemoteRapProfile&name=' + encodeURIComponent(name) + '">' + name + '</a></td>'
		+ '<td>' + ip + '</td><td>' + port + '</td></tr>';
}
<% JspHelper.doRemoteRapMgr(request, response, session, out); %>
</script>
<p><a href="/servlet/AdmServlet?handler=RemoteRapProfile&action=remoteRapAdd">Add remote RAP</a></p>
<form method="post" action="/servlet/AdmServlet?handler=RemoteRapAction">
<input type="hidden" name="cmd" value="remoteRapDel">
<script type="text/javascript">
document.write('<table><tr><th></th><th>Name</th><th>IP</th><th>Port</th></tr>' + rows + '</table>');
</script>
<input type="submit" value="Delete">
</form>
</body></html>
