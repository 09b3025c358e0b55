<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.admin.util.JspHelper" %>
<html><head><title>Session Timeout</title></head><body>
<script type="text/javascript">
var adminTimeout, appTimeout, userTimeout;
<% JspHelper.doTimeSetting(request, response, out); %>
</script>
<form method="post" action="/servlet/AdmServlet?handler=SysConfig">
<input type="hidden" name="action" value="SessionTimeout">
<script type="text/javascript">
document.write('Admin timeout <input type="text" name="adminTimeout" value="' + adminTimeout + '"><br>');
document.write('Application timeout <input type="text" name="appTimeout" value="' + appTimeout + '"><br>');
document.write('User timeout <input type="text" name="userTimeout" value="' + userTimeout + '"><br>');
</script>
<input type="submit" value="Save">
</form>
</body></html>
