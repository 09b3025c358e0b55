<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.application.util.JspHelper" %>
<script type="text/javascript">
var userid_m, userType, rows = '';
function oneUser(subuserId, displayName, hostCount) {
	rows += '<tr><td><input type="checkbox" name="sub_' + subuserId + '"></td>'
		+ '<td><a href="/rap/jsp/AppMain.jsp?inc=/jsp/AppSubuserProfile.jsp&action=userMod&subuserid=' + encodeURIComponent(subuserId) + '">' + subuserId + '</a></td>'
		+ '<td>' + displayName + '</td><td>' + hostCount + '</td></tr>';
}
<% JspHelper.appSubusers(request, response, out); %>
</script>
<h3>Sub-users</h3>
<p><a href="/rap/jsp/AppMain.jsp?inc=/jsp/AppSubuserProfile.jsp&action=userAdd">Add sub-user</a></p>
<form method="post" action="/rap/servlet/AppServlet?handler=SubuserMgmt">
<script type="text/javascript">
document.write('<table><tr><th></th><th>User</th><th>Name</th><th>Hosts</th></tr>' + rows + '</table>');
</script>
<input type="submit" name="cmd" value="ShowHosts"> <input type="submit" name="cmd" value="DeleteSubuser">
</form>
