<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.admin.util.JspHelper" %>
<html><head><title>RADIUS</title></head><body>
<script type="text/javascript">
var radiusServer, sharedSecret, radiusPort, authMethod;
<% JspHelper.doRadius(request, response, out); %>
function text(label, name, value) {
	document.write(label + ' <input type="text" name="' + name + '" value="' + value + '"><br>');
}
</script>
<form method="post" action="/servlet/AdmServlet?handler=ConfigAuth">
<input type="hidden" name="authType" value="RADIUS">
<script type="text/javascript">
text('Server', 'radiusServer', radiusServer);
text('Port', 'radiusPort', radiusPort);
text('Shared secret', 'sharedSecret', sharedSecret);
text('Method', 'authMethod', authMethod);
</script>
<input type="submit" value="Save">
</form>
</body></html>
