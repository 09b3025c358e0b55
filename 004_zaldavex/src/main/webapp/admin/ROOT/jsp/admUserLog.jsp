<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.admin.util.JspHelper" %>
<html><head><title>User Log</title></head><body>
<script type="text/javascript">
var totalPage, pageNo, userID, userName, rows = '';
function oneUserLog(time, date, action, msg) {
	rows += '<tr><td>' + time + '</td><td>' + date + '</td><td>' + action + '</td><td>' + msg + '</td></tr>';
}
<% JspHelper.doUserLog(request, response, session, out); %>
document.write('<h2>' + userID + ' ' + userName + '</h2>');
document.write('<table><tr><th>Time</th><th>Date</th><th>Action</th><th>Message</th></tr>' + rows + '</table>');
for (var i = 1; i <= totalPage; i++) {
	document.write(i == pageNo ? ' ' + i : ' <a href="/servlet/AdmServlet?handler=UserLog&id=' + encodeURIComponent(userID) + '&pg=' + i + '">' + i + '</a>');
}
</script>
</body></html>
