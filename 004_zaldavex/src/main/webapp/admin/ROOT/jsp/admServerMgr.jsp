<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.admin.util.JspHelper, com.zaldavex.vps.util.VPSUtility" %>
<html><head><title>Servers</title></head><body>
<script type="text/javascript">
var serverType = '<%= VPSUtility.outputReplace(request.getParameter("serverType"), true) %>';
var totalPage, pageNo, typeDesc, rows = '';
function oneServer(id, name, type, desc, url) {
	rows += '<tr><td><input type="checkbox" name="del_' + id + '"></td>'
		+ '<td><a href="/servlet/AdmServlet?handler=ServerProfile&id=' + encodeURIComponent(id) + '">' + name + '</a></td>'
		+ '<td>' + type + '</td><td>' + desc + '</td><td>' + url + '</td></tr>';
}
<% JspHelper.doServerMgr(request, response, session, out); %>
document.write('<h2>' + typeDesc + '</h2>');
document.write('<p><a href="/jsp/admServerProfile.jsp?action=serverAdd&serverType=' + encodeURIComponent(serverType) + '">Add server</a></p>');
</script>
<form method="post" action="/servlet/AdmServlet?handler=ServerAction">
<input type="hidden" name="cmd" value="serverDel">
<script type="text/javascript">
document.write('<input type="hidden" name="serverType" value="' + serverType + '">');
document.write('<table><tr><th></th><th>Server</th><th>Type</th><th>Description</th><th>URL</th></tr>' + rows + '</table>');
for (var i = 1; i <= totalPage; i++) {
	document.write(i == pageNo ? ' ' + i : ' <a href="/servlet/AdmServlet?handler=ServerMgr&serverType=' + encodeURIComponent(serverType) + '&pg=' + i + '">' + i + '</a>');
}
</script>
<br><input type="submit" value="Delete">
</form>
</body></html>
