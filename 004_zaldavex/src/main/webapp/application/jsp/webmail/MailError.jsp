<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.application.webmail.MailJspHelper" %>
<html><head><title>Mail</title></head><body>
<script type="text/javascript">
var msg;
<% MailJspHelper.mailError(request, response, out); %>
document.write('<p id="msg">' + msg + '</p>');
</script>
<p><a href="/rap/servlet/MailServlet?handler=mailFolder">OK</a></p>
</body></html>
