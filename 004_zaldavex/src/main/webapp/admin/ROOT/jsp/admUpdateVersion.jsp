<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.admin.util.JspHelper" %>
<html><head><title>Version</title></head><body>
<script type="text/javascript">
var version, hasBackup;
<% JspHelper.doUpdateVersion(request, response, session, out); %>
document.write('<p>Version ' + version + '<br>Backup ' + hasBackup + '</p>');
</script>
<p><a href="/servlet/AdmServlet?handler=AdmViewFile&fileName=rapupdate.bin">Update package</a></p>
<form method="post" enctype="multipart/form-data" action="/servlet/AdmServlet?handler=SystemAction&cmd=updateVersion">
Update package <input type="file" name="updateFile">
<input type="submit" value="Update">
</form>
<form method="post" action="/servlet/AdmServlet?handler=SystemAction">
<input type="hidden" name="cmd" value="restoreVersion">
<input type="submit" value="Restore backup">
</form>
</body></html>
