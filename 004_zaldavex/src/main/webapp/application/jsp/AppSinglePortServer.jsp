<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.application.util.JspHelper" %>
<html><head><title>Application</title></head><body>
<script type="text/javascript">
var tcpPorts, udpPorts, originalUrl, startwebpage, unc, filter, listeners, hostName, connStr, userName, serverType, debug = 0, menu = '';
function oneServer(menuName, serviceUrl) {
	menu += '<li><a href="' + serviceUrl + '">' + menuName + '</a></li>';
}
<% JspHelper.appSinglePortServer(request, response, out); %>
function openBandUrl(local, remote) {
	document.getElementById('band').innerHTML = 'Local: ' + local + '<br>Remote: ' + remote;
}
function param(name, value) {
	return '<param name="' + name + '" value="' + value + '">';
}
document.write('<h3>' + serverType + '</h3>');
if (serverType == 'CLIENT_SERVER') {
	document.write('<applet code="com.zaldavex.vpnclient.VirtualClient" width="400" height="200">'
		+ param('CONNECTION', connStr) + param('LISTENERS', listeners) + param('HOST_NAME', hostName)
		+ param('DEBUG', debug == 1) + '</applet>');
	if (startwebpage == 'true') document.write('<p><a href="' + originalUrl + '">' + originalUrl + '</a></p>');
} else if (serverType == 'VPN') {
	document.write('<applet code="com.zaldavex.vpnclient.VpnConnector" width="400" height="200">'
		+ param('CONNECTION', connStr) + param('USER', userName) + param('UNC', unc)
		+ param('DEBUG', debug == 1) + '</applet>');
} else {
	document.write('<p>Connection: ' + connStr + '</p>');
	if (serverType == 'GENERIC_CS') document.write('<ul>' + menu + '</ul>');
}
</script>
<p id="band"></p>
<form method="get" action="/rap/jsp/AppSinglePortServer.jsp">
<script type="text/javascript">
document.write('<input type="hidden" name="serverId" value="<%= com.zaldavex.vps.util.VPSUtility.outputReplace(request.getParameter("serverId"), true) %>">');
</script>
<input type="hidden" name="encrypt" value="true">
<input type="submit" value="Encrypted connection">
</form>
</body></html>
