<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.admin.util.JspHelper" %>
<html><head><title>Cluster</title></head><body>
<script type="text/javascript">
var clusterEnabled, mcastBindAddress, tcpListenAddress, mcastClusterDomain;
<% JspHelper.doClusterProfile(request, response, session, out); %>
document.write('<table><tr><td>Enabled</td><td>' + clusterEnabled + '</td></tr><tr><td>Multicast bind address</td><td>' + mcastBindAddress + '</td></tr>'
	+ '<tr><td>TCP listen address</td><td>' + tcpListenAddress + '</td></tr><tr><td>Domain</td><td>' + mcastClusterDomain + '</td></tr></table>');
</script>
</body></html>
