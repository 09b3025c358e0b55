<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.application.util.JspHelper" %>
<script type="text/javascript">
var showWebServer, autoDiscover, userId, filesharing, remoteControl, apps, vpn = false, vpnId, serverArray = new Array(), allowTunnel, hosts = '';
function oneObj(name, id, url) {
	this.name = name; this.id = id; this.url = url;
}
function oneHost(hostId, name, hostType) {
	hosts += '<li><a href="/rap/servlet/AppServlet?handler=showTargetPC&hostId=' + encodeURIComponent(hostId) + '">' + name + '</a></li>';
}
<% JspHelper.appContent(request, response, out); %>
if (showWebServer && !autoDiscover) {
	document.write('<h3>Web servers</h3><ul>');
	for (var i = 0; i < serverArray.length; i++) {
		document.write('<li><a href="/rap/servlet/AppServlet?handler=Connect&serverId=' + encodeURIComponent(serverArray[i].id) + '">' + serverArray[i].name + '</a></li>');
	}
	document.write('</ul>');
}
if (showWebServer && autoDiscover) {
	document.write('<form method="post" action="/rap/servlet/AppServlet?handler=Connect">Web address <input type="text" name="serverUrl"> <input type="submit" value="Go"></form>');
}
if (remoteControl) document.write('<h3>Target PCs</h3><ul>' + hosts + '</ul>');
if (vpn) document.write('<p><a href="/rap/jsp/AppSinglePortServer.jsp?serverId=' + encodeURIComponent(vpnId) + '">VPN</a></p>');
if (apps) {
	var main = '/rap/jsp/AppMain.jsp?inc=';
	document.write('<h3>Applications</h3><ul>'
		+ '<li><a href="' + main + '/jsp/AppTelnet.jsp">Telnet / SSH</a></li>'
		+ '<li><a href="' + main + '/jsp/AppFtp.jsp">FTP</a></li>'
		+ '<li><a href="' + main + '/jsp/AppTerminalServer.jsp">Terminal servers</a></li>'
		+ '<li><a href="' + main + '/jsp/AppVirtualClient.jsp">Client/server applications</a></li>'
		+ '<li><a href="' + main + '/jsp/AppGenericClientServer.jsp">Generic client/server</a></li>'
		+ '<li><a href="' + main + '/jsp/AppMailServer.jsp">Mail</a></li></ul>');
}
if (filesharing) document.write('<p><a href="/rap/jsp/filesharing/AppWorkgroups.jsp">File sharing</a></p>');
</script>
