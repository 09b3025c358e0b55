<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.admin.util.JspHelper" %>
<html><head><title>CRL Issuers</title></head><body>
<script type="text/javascript">
var issuerNames = '';
<% JspHelper.doCrlDNSetting(request, response, out); %>
</script>
<form method="post" action="/servlet/AdmServlet?handler=SystemAction">
<input type="hidden" name="cmd" value="crlDN">
<script type="text/javascript">
document.write('Issuer names <input type="text" name="issuerNames" value="' + issuerNames + '"><br>');
</script>
<input type="submit" value="Save">
</form>
</body></html>
