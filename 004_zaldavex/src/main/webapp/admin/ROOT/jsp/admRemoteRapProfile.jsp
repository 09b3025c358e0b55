<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.admin.util.JspHelper" %>
<html><head><title>Remote RAP</title></head><body>
<script type="text/javascript">
var action, remoteRapName, remoteRapIp, remoteRapPort;
<% JspHelper.doRemoteRapProfile(request, response, session, out); %>
</script>
<form method="post" action="/servlet/AdmServlet?handler=RemoteRapAction">
<script type="text/javascript">
document.write('<input type="hidden" name="cmd" value="' + action + '">');
document.write('Name <input type="text" name="remoteRapName" value="' + remoteRapName + '"' + (action == 'remoteRapMod' ? ' readonly' : '') + '><br>');
document.write('IP <input type="text" name="remoteRapIp" value="' + remoteRapIp + '"><br>');
document.write('Port <input type="text" name="remoteRapPort" value="' + remoteRapPort + '"><br>');
</script>
<input type="submit" value="Save">
</form>
</body></html>
