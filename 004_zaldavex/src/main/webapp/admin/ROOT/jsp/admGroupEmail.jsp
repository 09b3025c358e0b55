<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.admin.util.JspHelper" %>
<html><head><title>Group Email</title></head><body>
<script type="text/javascript">
var groupId, groupName, adminEmail, from, subject, to;
function message(admin, f, s, mails) {
	adminEmail = admin; from = f; subject = s; to = mails;
}
<% JspHelper.doGroupEmail(request, response, out); %>
</script>
<form method="post" action="/servlet/AdmServlet?handler=GroupAction">
<input type="hidden" name="cmd" value="sendEmail">
<script type="text/javascript">
document.write('<h2>' + groupName + '</h2>From ' + adminEmail + '<br>');
document.write('To <input type="text" name="to" value="' + to + '"><br>');
document.write('Subject <input type="text" name="subject" value="' + subject + '"><br>');
</script>
<textarea name="body"></textarea><br>
<input type="submit" value="Send">
</form>
</body></html>
