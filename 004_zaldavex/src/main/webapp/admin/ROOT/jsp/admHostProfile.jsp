<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.admin.util.JspHelper" %>
<html><head><title>Host Profile</title></head><body>
<script type="text/javascript">
function vUser(hostId, hostName, ownerName, privateIp, disableHost, disableScreen) {
	document.write('<table><tr><td>ID</td><td>' + hostId + '</td></tr><tr><td>Host</td><td>' + hostName + '</td></tr>'
		+ '<tr><td>Owner</td><td>' + ownerName + '</td></tr><tr><td>IP</td><td>' + privateIp + '</td></tr>'
		+ '<tr><td>Host disabled</td><td>' + disableHost + '</td></tr><tr><td>Screen disabled</td><td>' + disableScreen + '</td></tr></table>');
}
<% JspHelper.doHostProfile(request, response, session, out); %>
</script>
</body></html>
