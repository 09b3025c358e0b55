<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.admin.util.JspHelper" %>
<html><head><title>User Hosts</title></head><body>
<script type="text/javascript">
var totalPage, pageNo, userType, userId, subUserId, rows = '';
function oneHost(hostId, hostName, active) {
	rows += '<tr><td><input type="checkbox" name="del_' + hostId + '"></td>'
		+ '<td><a href="/servlet/AdmServlet?handler=HostProfile&id=' + encodeURIComponent(hostId) + '">' + hostName + '</a></td>'
		+ '<td>' + active + '</td></tr>';
}
<% JspHelper.doHostList(request, response, session, out); %>
</script>
<form method="post" action="/servlet/AdmServlet?handler=HostAction">
<input type="hidden" name="cmd" value="hostDel">
<script type="text/javascript">
var q = 'id=' + encodeURIComponent(userId);
if (userType == 'subuser') {
	document.write('<input type="hidden" name="subUserId" value="' + subUserId + '">');
	q = 'id=' + encodeURIComponent(subUserId) + '&master=' + encodeURIComponent(userId);
}
document.write('<h2>' + userId + (userType == 'subuser' ? ' / ' + subUserId : '') + '</h2>');
document.write('<table><tr><th></th><th>Host</th><th>Active</th></tr>' + rows + '</table>');
for (var i = 1; i <= totalPage; i++) {
	document.write(i == pageNo ? ' ' + i : ' <a href="/servlet/AdmServlet?handler=HostList&' + q + '&pg=' + i + '">' + i + '</a>');
}
</script>
<br><input type="submit" value="Delete">
</form>
</body></html>
