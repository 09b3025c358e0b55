<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.admin.util.JspHelper" %>
<html><head><title>Authentication</title></head><body>
<script type="text/javascript">
var authArray = new Array(), externalAuth = '', enableSSO = '0';
var enableDB = false, enableAD = false, enableLDAP = false, enableRADIUS = false, enableRSA = false, allowCustom = false, enableCustom = false, enableCellPhone = false, enableHardwareBinding = false;
var adConfigured, ldapConfigured, radiusConfigured, customConfigured;
function oneObj(description, value) {
	this.description = description;
	this.value = value;
}
<% JspHelper.doAuthType(request, response, session, out); %>
document.write('<table><tr><th>Method</th><th>Enabled</th><th>Configured</th></tr>'
	+ '<tr><td>Database</td><td>' + enableDB + '</td><td></td></tr>'
	+ '<tr><td><a href="/jsp/admActiveDirectory.jsp">Active Directory</a></td><td>' + enableAD + '</td><td>' + adConfigured + '</td></tr>'
	+ '<tr><td><a href="/jsp/admLdap.jsp">LDAP</a></td><td>' + enableLDAP + '</td><td>' + ldapConfigured + '</td></tr>'
	+ '<tr><td><a href="/jsp/admRadius.jsp">RADIUS</a></td><td>' + enableRADIUS + '</td><td>' + radiusConfigured + '</td></tr>'
	+ '<tr><td>RSA SecurID</td><td>' + enableRSA + '</td><td></td></tr>'
	+ (allowCustom ? '<tr><td><a href="/jsp/admCustomAuth.jsp">Custom</a></td><td>' + enableCustom + '</td><td>' + customConfigured + '</td></tr>' : '')
	+ '<tr><td><a href="/jsp/admMobileProfile.jsp">Cell phone</a></td><td>' + enableCellPhone + '</td><td></td></tr>'
	+ '<tr><td>Hardware binding</td><td>' + enableHardwareBinding + '</td><td></td></tr>'
	+ '<tr><td><a href="/jsp/admSSOConfig.jsp">Single sign-on</a></td><td>' + enableSSO + '</td><td></td></tr></table>');
</script>
<form method="post" action="/servlet/AdmServlet?handler=AuthType">
<script type="text/javascript">
function box(label, name, checked) {
	document.write(label + ' <input type="checkbox" name="' + name + '"' + (checked ? ' checked' : '') + '><br>');
}
box('Database', 'enableDB', enableDB);
box('Active Directory', 'enableAD', enableAD);
box('LDAP', 'enableLDAP', enableLDAP);
box('RADIUS', 'enableRADIUS', enableRADIUS);
box('RSA SecurID', 'enableRSA', enableRSA);
if (allowCustom) box('Custom', 'enableCustom', enableCustom);
box('Cell phone', 'enableCellPhone', enableCellPhone);
box('Hardware binding', 'enableHardwareBinding', enableHardwareBinding);
var options = '<option value="">-</option>';
for (var i = 0; i < authArray.length; i++) {
	options += '<option value="' + authArray[i].value + '"' + (authArray[i].value == externalAuth ? ' selected' : '') + '>' + authArray[i].description + '</option>';
}
document.write('Extra authentication <select name="externalAuthName">' + options + '</select><br>');
document.write('Single sign-on <select name="enableSSO"><option value="0">0</option><option value="1"' + (enableSSO == '1' ? ' selected' : '') + '>1</option></select><br>');
</script>
<input type="submit" value="Save">
</form>
<form method="post" enctype="multipart/form-data" action="/servlet/AdmServlet?handler=ConfigSecurID">
SecurID sdconf.rec <input type="file" name="conf"><br>
SecurID node secret <input type="file" name="secret"><br>
<input type="submit" value="Upload">
</form>
</body></html>
