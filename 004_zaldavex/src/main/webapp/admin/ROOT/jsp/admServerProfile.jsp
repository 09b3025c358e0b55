<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.admin.util.JspHelper" %>
<html><head><title>Server Profile</title></head><body>
<script type="text/javascript">
var serverId = '', serverName = '', serverType = '', serverDesc = '', serverUrl = '', serverUri = '', serverPort = '', extraInfo = '', status = '', typeDesc, action;
var tcpPorts = '', udpPorts = '', webServerURL = '', dns = '', wins = '', dnsSuffix = '', unc = '', urlWhitelist = '', urlBlacklist = '';
var tcpWhitelist = '', tcpBlacklist = '', udpWhitelist = '', udpBlacklist = '', webServerList = '', allowTcp = false, allowUdp = false;
<% JspHelper.doServerProfile(request, response, session, out); %>
function text(label, name, value) {
	document.write(label + ' <input type="text" name="' + name + '" value="' + value + '"><br>');
}
function area(label, name, value) {
	document.write(label + '<br><textarea name="' + name + '">' + value + '</textarea><br>');
}
</script>
<form method="post" action="/servlet/AdmServlet?handler=ServerAction">
<script type="text/javascript">
document.write('<h2>' + typeDesc + '</h2>');
document.write('<input type="hidden" name="cmd" value="' + (action ? action : (serverId ? 'serverMod' : 'serverAdd')) + '">');
document.write('<input type="hidden" name="serverId" value="' + serverId + '"><input type="hidden" name="serverType" value="' + serverType + '">');
text('Name', 'serverName', serverName);
text('Description', 'serverDesc', serverDesc);
text('Address', 'serverUrl', serverUrl);
text('Port', 'serverPort', serverPort);
text('URI', 'serverUri', serverUri);
document.write('Enabled <input type="checkbox" name="status"' + (status == 'Y' ? ' checked' : '') + '><br>');
document.write('Public access <input type="checkbox" name="publicAcess"><br>');
if (serverType == 'WWW' || serverType == 'EXCHANGE') {
	area('Other servers', 'extraInfo', extraInfo);
	area('Allowed URLs', 'urlWhitelist', urlWhitelist);
	area('Blocked URLs', 'urlBlacklist', urlBlacklist);
} else if (serverType == 'CLIENT_SERVER') {
	text('TCP ports', 'tcpPorts', tcpPorts);
	text('UDP ports', 'udpPorts', udpPorts);
	text('Web server URL', 'webServerURL', webServerURL);
} else if (serverType == 'GENERIC_CS') {
	area('TCP allowed', 'tcpWhitelist', tcpWhitelist);
	area('TCP blocked', 'tcpBlacklist', tcpBlacklist);
	area('UDP allowed', 'udpWhitelist', udpWhitelist);
	area('UDP blocked', 'udpBlacklist', udpBlacklist);
	area('Web servers', 'webServerList', webServerList);
	document.write('Allow TCP <input type="checkbox" name="allowTcp"' + (allowTcp ? ' checked' : '') + '> (UDP ' + allowUdp + ')<br>');
} else if (serverType == 'VPN') {
	area('Routes', 'extraInfo', extraInfo);
	text('DNS', 'dns', dns);
	text('WINS', 'wins', wins);
	text('DNS suffix', 'dnsSuffix', dnsSuffix);
	text('File server', 'unc', unc);
} else {
	area('Extra', 'extraInfo', extraInfo);
}
</script>
<input type="submit" value="Save">
</form>
</body></html>
