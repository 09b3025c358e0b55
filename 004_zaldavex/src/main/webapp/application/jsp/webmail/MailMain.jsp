<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.application.webmail.MailJspHelper" %>
<html><head><title>Mail</title></head><body>
<script type="text/javascript">
var folder, rows = '';
function oneMail(id, sender, subject, date, size) {
	rows += '<tr><td><input type="checkbox" name="ck_' + id + '"></td><td>' + sender + '</td>'
		+ '<td><a href="/rap/servlet/MailServlet?handler=mailShow&msgId=' + id + '">' + subject + '</a></td>'
		+ '<td>' + date + '</td><td>' + size + '</td></tr>';
}
<% MailJspHelper.mailList(request, response, out); %>
document.write('<h3>' + folder + '</h3>');
</script>
<p><a href="/rap/servlet/MailServlet?handler=mailFolder">Refresh</a>
<a href="/rap/servlet/MailServlet?handler=showComposeMail">Compose</a>
<a href="/rap/servlet/MailServlet?handler=mailLogout">Logout</a></p>
<form method="post" action="/rap/servlet/MailServlet?handler=mailDelete">
<script type="text/javascript">
document.write('<table><tr><th></th><th>From</th><th>Subject</th><th>Date</th><th>Size</th></tr>' + rows + '</table>');
</script>
<input type="submit" value="Delete">
</form>
</body></html>
