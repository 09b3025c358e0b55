<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.admin.util.JspHelper" %>
<html><head><title>System Initialization</title></head><body>
<script type="text/javascript">
var sysIp, mailIP, hostName, mgmtPort, mgmtMask, sysMask, gateWay, dns, mgmtIP, admMaster, tunnelPort, allowTunnel, tunnelProtocol;
<% JspHelper.doSystemInit(request, response, session, out); %>
function text(label, name, value) {
	document.write(label + ' <input type="text" name="' + name + '" value="' + value + '"><br>');
}
</script>
<form method="post" action="/servlet/AdmServlet?handler=SystemInit">
<script type="text/javascript">
text('Host name', 'hostName', hostName);
text('IP address', 'sysIp', sysIp);
text('Subnet mask', 'sysMask', sysMask);
text('Gateway', 'gateWay', gateWay);
text('DNS', 'dns', dns);
text('Admin IP', 'mgmtIP', mgmtIP);
text('Admin mask', 'mgmtMask', mgmtMask);
text('Admin port', 'mgmtPort', mgmtPort);
text('Admin email', 'admMaster', admMaster);
text('Mail server', 'mailIP', mailIP);
text('Allow tunnel', 'allowTunnel', allowTunnel);
document.write('Tunnel ' + tunnelProtocol + ' port ' + tunnelPort + '<br>');
</script>
NAT <input type="checkbox" name="allowNat" value="1"><br>
Admin password <input type="password" name="password"><br>
<input type="submit" value="Save">
</form>
</body></html>
