<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.admin.util.JspHelper" %>
<html><head><title>Active Directory</title></head><body>
<script type="text/javascript">
var adServer, domainName, url, autoEnroll;
<% JspHelper.doActiveDirectory(request, response, out); %>
function text(label, name, value) {
	document.write(label + ' <input type="text" name="' + name + '" value="' + value + '"><br>');
}
</script>
<form method="post" action="/servlet/AdmServlet?handler=ConfigAuth">
<input type="hidden" name="authType" value="ACTIVE_DIRECTORY">
<script type="text/javascript">
text('Server', 'adServer', adServer);
text('Domain', 'domainName', domainName);
text('URL', 'url', url);
document.write('Auto enroll <input type="checkbox" name="autoEnroll"' + (autoEnroll ? ' checked' : '') + '><br>');
</script>
Port <input type="text" name="port"><br>
<input type="submit" value="Save">
</form>
</body></html>
