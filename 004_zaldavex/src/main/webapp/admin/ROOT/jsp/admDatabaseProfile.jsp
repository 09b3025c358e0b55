<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.admin.util.JspHelper" %>
<html><head><title>Database</title></head><body>
<script type="text/javascript">
var dbType, dbUrl;
<% JspHelper.doDatabaseProfile(request, response, session, out); %>
</script>
<form method="post" action="/servlet/AdmServlet?handler=SystemAction">
<input type="hidden" name="cmd" value="dbProfile">
<script type="text/javascript">
document.write('Type <input type="text" name="dbType" value="' + dbType + '"><br>');
document.write('URL <input type="text" name="dbUrl" value="' + dbUrl + '"><br>');
</script>
<input type="submit" value="Save">
</form>
<p><a href="/servlet/AdmServlet?handler=ExportDatabase&type=DB">Backup</a></p>
<form method="post" enctype="multipart/form-data" action="/servlet/AdmServlet?handler=SystemAction&cmd=restoreDB">
Backup file <input type="file" name="dbFile">
<input type="submit" value="Restore">
</form>
</body></html>
