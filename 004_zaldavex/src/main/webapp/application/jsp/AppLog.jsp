<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.application.util.JspHelper" %>
<script type="text/javascript">
var userId, userType, rows = '';
function oneEvent(visitTime, event) {
	rows += '<tr><td>' + visitTime + '</td><td>' + event + '</td></tr>';
}
<% JspHelper.appLog(request, response, out); %>
document.write('<h3>Log of ' + userId + '</h3><table><tr><th>Time</th><th>Event</th></tr>' + rows + '</table>');
</script>
