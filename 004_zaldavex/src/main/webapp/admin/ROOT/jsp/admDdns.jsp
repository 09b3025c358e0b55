<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.admin.util.JspHelper" %>
<html><head><title>Dynamic DNS</title></head><body>
<script type="text/javascript">
var ddnsEnabled, ddnsUsername, ddnsPasswd, ddnsHostname, updatePeriod;
<% JspHelper.doDdns(request, response, out); %>
function text(label, name, value) {
	document.write(label + ' <input type="text" name="' + name + '" value="' + value + '"><br>');
}
</script>
<form method="post" action="/servlet/AdmServlet?handler=SystemAction">
<input type="hidden" name="cmd" value="ddns">
<script type="text/javascript">
document.write('Enabled <input type="checkbox" name="ddnsEnabled" value="true"' + (ddnsEnabled ? ' checked' : '') + '><br>');
text('User', 'ddnsUsername', ddnsUsername);
text('Password', 'ddnsPasswd', ddnsPasswd);
text('Host name', 'ddnsHostname', ddnsHostname);
text('Update period', 'updatePeriod', updatePeriod);
</script>
<input type="submit" value="Save">
</form>
</body></html>
