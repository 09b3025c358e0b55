<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.admin.util.JspHelper" %>
<html><head><title>Licence</title></head><body>
<script type="text/javascript">
var tFlag, remainDays, userCount, hostCount, hostPerUser, maxUserCount, maxHostCount, maxHostPerUser;
function setCurrentUse(users, hosts, perUser) {
	userCount = users; hostCount = hosts; hostPerUser = perUser;
}
function setMaxUsage(users, hosts, perUser) {
	maxUserCount = users; maxHostCount = hosts; maxHostPerUser = perUser;
}
<% JspHelper.doQuota(request, response, session, out); %>
document.write('<table><tr><th></th><th>Used</th><th>Limit</th></tr>'
	+ '<tr><td>Users</td><td>' + userCount + '</td><td>' + maxUserCount + '</td></tr>'
	+ '<tr><td>Hosts</td><td>' + hostCount + '</td><td>' + maxHostCount + '</td></tr>'
	+ '<tr><td>Hosts per user</td><td>' + hostPerUser + '</td><td>' + maxHostPerUser + '</td></tr></table>');
if (tFlag == 'true') document.write('<p>Trial: ' + remainDays + ' days left</p>');
</script>
<form method="post" action="/servlet/AdmServlet?handler=UpdateQuota">
Licence code <input type="text" name="quotaKey0"> - <input type="text" name="quotaKey1"> - <input type="text" name="quotaKey2">
<input type="submit" value="Save">
</form>
<p><a href="/servlet/AdmServlet?handler=AdmViewFile&fileName=sim.rz">System information file</a></p>
</body></html>
