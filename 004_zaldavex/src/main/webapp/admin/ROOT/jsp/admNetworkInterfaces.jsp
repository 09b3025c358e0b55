<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.admin.util.JspHelper" %>
<html><head><title>Network Interfaces</title></head><body>
<script type="text/javascript">
var rows = '';
function oneInterface(name, ip, mask, gateway, nat) {
	rows += '<tr><td><a href="/jsp/admNetworkInterfaceProfile.jsp?name=' + encodeURIComponent(name) + '">' + name + '</a></td>'
		+ '<td>' + ip + '</td><td>' + mask + '</td><td>' + gateway + '</td><td>' + nat + '</td></tr>';
}
<% JspHelper.doNetworkInterfaceMgr(request, response, session, out); %>
document.write('<table><tr><th>Interface</th><th>IP</th><th>Mask</th><th>Gateway</th><th>NAT</th></tr>' + rows + '</table>');
</script>
</body></html>
