<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.admin.util.JspHelper" %>
<html><head><title>Login</title></head><body>
<script type="text/javascript">
var autoDiscover, challenge;
<% JspHelper.writeChallenge(request, response, session, out); %>
</script>
<form method="post" action="/servlet/AdmServlet?handler=Login">
<input type="hidden" name="challenge" value="<%= session.getAttribute("challenge") %>">
Name <input type="text" name="adminID"><br>
Password <input type="password" name="password"><br>
<select name="Language"><option value="cn">中文</option><option value="en">English</option></select>
<input type="submit" value="Login">
</form>
</body></html>
