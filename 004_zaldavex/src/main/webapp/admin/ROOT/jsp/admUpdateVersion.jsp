<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.admin.util.JspHelper" %>
<html><head><title>Version</title></head><body>
<script type="text/javascript">
var version, hasBackup;
<% JspHelper.doUpdateVersion(request, response, session, out); %>
document.write('<p>Version ' + version + '<br>Backup ' + hasBackup + '</p>');
</script>
<p><a href="/servlet/AdmServlet?handler=AdmViewFile&fileName=rapupdate.bin">Update package</a></p>
</body></html>
