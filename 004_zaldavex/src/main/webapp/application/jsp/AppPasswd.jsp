<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.application.util.JspHelper" %>
<h3>Password</h3>
<div hidden><% boolean local = JspHelper.appPasswd(request, response, out); %></div>
<% if (local) { %>
<form method="post" action="/rap/servlet/AppServlet?handler=changePasswd">
Old password <input type="password" name="Password"><br>
New password <input type="password" name="NewPW"><br>
<input type="submit" value="Change">
</form>
<% } else { %>
<script type="text/javascript">
if (url) document.write('<p><a href="' + url + '">Change the password</a></p>');
</script>
<% } %>
