<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.application.util.JspHelper" %>
<script type="text/javascript">
var rows = '';
function oneServer(id, name, type) {
	rows += '<li><a href="/rap/jsp/AppSinglePortServer.jsp?serverId=' + encodeURIComponent(id) + '">' + name + '</a> ' + type + '</li>';
}
<% JspHelper.appFtp(request, response, out); %>
document.write('<h3>FTP</h3><ul>' + rows + '</ul>');
</script>
