<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.admin.util.JspHelper" %>
<html><head><title>System Settings</title></head><body>
<script type="text/javascript">
var serialId, sysIp, sysMask, gateWay, dns, hostName, mgmtIp, mgmtPort, mgmtMask, mailIP, tunnelPort, tunnelProtocol, allowTunnel, allowNat, clientAuth;
function saySystem(sn, ip) {
	serialId = sn;
	sysIp = ip;
}
<% JspHelper.doSystemCfg(request, response, session, out); %>
function text(label, key, value) {
	document.write(label + ' <input type="text" name="SysConfig.' + key + '" value="' + value + '"><br>');
}
document.write('<p>Serial ' + serialId + '<br>IP ' + sysIp + ' mask ' + sysMask + ' gateway ' + gateWay + ' NAT ' + allowNat + '<br>Admin port ' + mgmtPort + '</p>');
</script>
<form method="post" action="/servlet/AdmServlet?handler=SysConfig">
<input type="hidden" name="action" value="config">
<script type="text/javascript">
text('Host name', 'SERVER_NAME', hostName);
text('DNS', 'DNS_SERVER', dns);
text('Admin IP', 'ADMIN_IP', mgmtIp);
text('Admin mask', 'ADMIN_MASK', mgmtMask);
text('Mail server', 'MAIL_SERVER', mailIP);
text('Allow tunnel', 'ALLOW_TUNNEL', allowTunnel);
text('Tunnel protocol', 'TUNNEL_PROTOCOL', tunnelProtocol);
text('Tunnel port', 'TUNNEL_PORT', tunnelPort);
text('Client authentication', 'CLIENT_AUTH', clientAuth);
</script>
<input type="submit" value="Save">
</form>
<form method="post" action="/servlet/AdmServlet?handler=SystemAction">
<input type="hidden" name="cmd" value="restart">
<input type="submit" value="Restart">
</form>
<form method="post" action="/servlet/AdmServlet?handler=Reboot">
<input type="submit" value="Reboot">
</form>
<form method="post" action="/servlet/AdmServlet?handler=SystemShutdown">
<input type="submit" value="Shutdown">
</form>
</body></html>
