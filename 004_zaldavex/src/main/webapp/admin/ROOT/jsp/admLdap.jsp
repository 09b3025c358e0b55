<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.admin.util.JspHelper" %>
<html><head><title>LDAP</title></head><body>
<script type="text/javascript">
var ldapServer, baseDN, ldapPort, ldapUrl;
<% JspHelper.doLdap(request, response, out); %>
function text(label, name, value) {
	document.write(label + ' <input type="text" name="' + name + '" value="' + value + '"><br>');
}
</script>
<form method="post" action="/servlet/AdmServlet?handler=ConfigAuth">
<input type="hidden" name="authType" value="LDAP">
<script type="text/javascript">
text('Server', 'ldapServer', ldapServer);
text('Port', 'ldapPort', ldapPort);
text('Base DN', 'baseDN', baseDN);
text('Change password URL', 'ldapUrl', ldapUrl);
</script>
<input type="submit" value="Save">
</form>
</body></html>
