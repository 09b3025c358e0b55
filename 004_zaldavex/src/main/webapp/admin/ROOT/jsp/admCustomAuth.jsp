<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.admin.util.JspHelper" %>
<html><head><title>Custom Authentication</title></head><body>
<script type="text/javascript">
var SERVER = '', PORT = '', SHARED_SECRET = '';
<% JspHelper.doCustomAuth(request, response, out); %>
function text(label, name, value) {
	document.write(label + ' <input type="text" name="att_' + name + '" value="' + value + '"><br>');
}
</script>
<form method="post" action="/servlet/AdmServlet?handler=ConfigAuth">
<input type="hidden" name="authType" value="CUSTOM">
<script type="text/javascript">
text('Server', 'SERVER', SERVER);
text('Port', 'PORT', PORT);
text('Shared secret', 'SHARED_SECRET', SHARED_SECRET);
</script>
<input type="submit" value="Save">
</form>
</body></html>
