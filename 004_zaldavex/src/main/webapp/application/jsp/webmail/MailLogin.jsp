<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.application.webmail.MailJspHelper" %>
<html><head><title>Mail Login</title></head><body>
<script type="text/javascript">
var serverId = '', serverName = '';
<% MailJspHelper.mailShowLogin(request, response, out); %>
document.write('<h3>' + serverName + '</h3>');
</script>
<form method="post" action="/rap/servlet/MailServlet?handler=mailLogin">
<script type="text/javascript">
document.write('<input type="hidden" name="serverId" value="' + serverId + '">');
</script>
User <input type="text" name="userId"><br>
Password <input type="password" name="password"><br>
Sender address <input type="text" name="sender"><br>
<input type="submit" value="Login">
</form>
</body></html>
