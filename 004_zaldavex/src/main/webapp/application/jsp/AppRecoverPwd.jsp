<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.application.util.JspHelper" %>
<html><head><title>Recover Password</title></head><body>
<script type="text/javascript">
var userId, question, mailServer;
<% JspHelper.appRecoverPwd(request, response, out); %>
</script>
<form method="post" action="/rap/servlet/AppServlet?handler=ResetPwd">
<input type="hidden" name="Language" value="<%= "en".equals(request.getParameter("Language")) ? "en" : "cn" %>">
<script type="text/javascript">
document.write('<input type="hidden" name="userId" value="' + userId + '">');
document.write('User ' + userId + '<br>Question ' + question + '<br>');
if (!mailServer) document.write('<p>No mail server: the new password is shown on the next page.</p>');
</script>
Answer <input type="text" name="Answer"><br>
<input type="submit" value="Reset password">
</form>
</body></html>
