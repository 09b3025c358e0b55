<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.application.util.JspHelper" %>
<html><head><title>Hosts</title></head><body>
<script type="text/javascript">
var workgroupId, workgroupName, rows = '';
function oneHost(id, name) {
	rows += '<li><a href="/rap/jsp/filesharing/AppShares.jsp?workgroup=' + encodeURIComponent(workgroupName)
		+ '&host=' + encodeURIComponent(name) + '">' + name + '</a></li>';
}
<% JspHelper.appHosts(request, response, out); %>
document.write('<h3>' + workgroupName + '</h3><ul>' + rows + '</ul>');
</script>
<p><a href="/rap/jsp/filesharing/AppWorkgroups.jsp">Workgroups</a></p>
</body></html>
