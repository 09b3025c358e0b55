<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.admin.util.JspHelper" %>
<html><head><title>Single Sign-On</title></head><body>
<script type="text/javascript">
var SERVER, PORT;
<% JspHelper.doSSOConfig(request, response, out); %>
</script>
<form method="post" action="/servlet/AdmServlet?handler=ConfigSSO">
<script type="text/javascript">
document.write('Server <input type="text" name="sso_SERVER" value="' + SERVER + '"><br>');
document.write('Port <input type="text" name="sso_PORT" value="' + PORT + '"><br>');
</script>
<input type="submit" value="Save">
</form>
</body></html>
