<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.application.util.JspHelper" %>
<html><head><title>Shares</title></head><body>
<script type="text/javascript">
var workgroupId, workgroupName, hostId, hostName, rows = '';
function oneShare(id, name) {
	rows += '<li><a href="/rap/jsp/filesharing/AppFiles.jsp?workgroup=' + encodeURIComponent(workgroupName)
		+ '&host=' + encodeURIComponent(hostName) + '&share=' + encodeURIComponent(name) + '&path=">' + name + '</a></li>';
}
<% JspHelper.appShares(request, response, out); %>
document.write('<h3>' + workgroupName + ' / ' + hostName + '</h3><ul>' + rows + '</ul>');
document.write('<p><a href="/rap/jsp/filesharing/AppHosts.jsp?workgroup=' + encodeURIComponent(workgroupName) + '">Hosts</a></p>');
</script>
</body></html>
