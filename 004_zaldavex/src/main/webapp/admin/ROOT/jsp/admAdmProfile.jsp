<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.admin.util.JspHelper" %>
<html><head><title>Administrator</title></head><body>
<script type="text/javascript">
var admLoginName, admMaster;
<% JspHelper.doAdmProfile(request, response, session, out); %>
</script>
<form method="post" action="/servlet/AdmServlet?handler=AdmAction">
<input type="hidden" name="cmd" value="">
Old password <input type="password" name="password3"><br>
New password <input type="password" name="password"><br>
Confirm password <input type="password" name="password2"><br>
<input type="submit" value="Change password">
</form>
<form method="post" action="/servlet/AdmServlet?handler=AdmAction">
<script type="text/javascript">
document.write('Admin name <input type="text" name="admLoginName" value="' + admLoginName + '"><br>');
document.write('Admin email <input type="text" name="admMaster" value="' + admMaster + '"><br>');
</script>
<input type="submit" value="Save">
</form>
</body></html>
