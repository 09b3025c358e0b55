<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.admin.util.JspHelper" %>
<html><head><title>Servers</title></head><body>
<script type="text/javascript">
var autoLinks, autoDiscover, showWebServer, rows = '';
function oneType(name, desc) {
	if (!showWebServer && (name == 'WWW' || name == 'EXCHANGE')) return;
	var href = name == 'VPN' ? '/servlet/AdmServlet?handler=ServerProfile&serverType=VPN'
		: '/servlet/AdmServlet?handler=ServerMgr&serverType=' + encodeURIComponent(name);
	rows += '<tr><td><a href="' + href + '">' + desc + '</a></td></tr>';
}
<% JspHelper.ifShowWebServer(request, response, session, out); %>
<% if (!response.isCommitted()) JspHelper.showServerTypes(request, response, session, out); %>
document.write('<table>' + rows + '</table>');
document.write('<p>Auto discover ' + autoDiscover + '</p>');
</script>
<form method="post" action="/servlet/AdmServlet?handler=SysConfig">
<input type="hidden" name="action" value="config">
Auto links <select name="SysConfig.AUTOLINKS"><option value="true">true</option><option value="false">false</option></select>
<script type="text/javascript">
document.forms[0].elements['SysConfig.AUTOLINKS'].value = autoLinks ? 'true' : 'false';
</script>
<input type="submit" value="Save">
</form>
</body></html>
