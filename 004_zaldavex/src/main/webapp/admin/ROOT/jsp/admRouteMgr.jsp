<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.admin.util.JspHelper" %>
<html><head><title>Routes</title></head><body>
<script type="text/javascript">
var rows = '';
function oneRoute(id, network, mask, gateway, dev, metric, staticRoute) {
	rows += '<tr><td><input type="checkbox" name="del_' + id + '"></td><td>' + network + '</td><td>' + mask + '</td>'
		+ '<td>' + gateway + '</td><td>' + dev + '</td><td>' + metric + '</td><td>' + staticRoute + '</td></tr>';
}
<% JspHelper.doRouteMgr(request, response, session, out); %>
</script>
<form method="post" action="/servlet/AdmServlet?handler=RouteAction">
<input type="hidden" name="cmd" value="routeDel">
<script type="text/javascript">
document.write('<table><tr><th></th><th>Network</th><th>Mask</th><th>Gateway</th><th>Interface</th><th>Metric</th><th>Static</th></tr>' + rows + '</table>');
</script>
<input type="submit" value="Delete">
</form>
<form method="post" action="/servlet/AdmServlet?handler=RouteAction">
<input type="hidden" name="cmd" value="routeAdd">
Network <input type="text" name="network"><br>
Mask <input type="text" name="subnetMask"><br>
Gateway <input type="text" name="gateway"><br>
Metric <input type="text" name="metric"><br>
Interface <input type="text" name="dev"><br>
<input type="submit" value="Add">
</form>
</body></html>
