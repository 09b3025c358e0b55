<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.application.util.JspHelper" %>
<html><head><title>Linux Installation</title></head><body>
<script type="text/javascript">
var userId, debug;
<% JspHelper.appLinuxInstall(request, response, out); %>
document.write('<applet code="com.zaldavex.linuxinstall.RapInstallation" width="600" height="325">'
	+ '<param name="USERID" value="' + userId + '"><param name="DEBUG" value="' + debug + '"></applet>');
</script>
</body></html>
