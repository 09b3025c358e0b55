<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.application.util.JspHelper" %>
<html><head><title>Workgroups</title></head><body>
<script type="text/javascript">
var rows = '';
function oneWorkgroup(id, name) {
	rows += '<li><a href="/rap/jsp/filesharing/AppHosts.jsp?workgroup=' + encodeURIComponent(name) + '">' + name + '</a></li>';
}
<% JspHelper.appWorkgroups(request, response, out); %>
document.write('<h3>Workgroups</h3><ul>' + rows + '</ul>');
</script>
<p><a href="/rap/jsp/AppMain.jsp">Home</a></p>
</body></html>
