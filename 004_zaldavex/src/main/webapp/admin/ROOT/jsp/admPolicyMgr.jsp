<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.admin.util.JspHelper" %>
<html><head><title>Firewall Policy</title></head><body>
<script type="text/javascript">
var policyChanged = false, rows = '';
function onePolicy(id, ruleName, desc, action) {
	var cmd = '/servlet/AdmServlet?handler=PolicyAction&policyId=' + id + '&cmd=';
	rows += '<tr><td><input type="checkbox" name="del_' + id + '"></td>'
		+ '<td><a href="/jsp/admPolicyProfile.jsp?cmd=PolicyMod&policyId=' + id + '">' + ruleName + '</a></td>'
		+ '<td>' + desc + '</td><td>' + action + '</td>'
		+ '<td><a href="' + cmd + 'MoveUp">Up</a> <a href="' + cmd + 'MoveDown">Down</a></td></tr>';
}
<% JspHelper.doPolicyMgr(request, response, session, out); %>
if (policyChanged) document.write('<p>The policy has changes that are not applied.</p>');
</script>
<p><a href="/jsp/admPolicyProfile.jsp?cmd=PolicyAdd">Add rule</a></p>
<form method="post" action="/servlet/AdmServlet?handler=PolicyAction">
<input type="hidden" name="cmd" value="PolicyDel">
<script type="text/javascript">
document.write('<table><tr><th></th><th>Rule</th><th>Description</th><th>Action</th><th></th></tr>' + rows + '</table>');
</script>
<input type="submit" value="Delete">
</form>
<form method="post" action="/servlet/AdmServlet?handler=PolicyAction">
<input type="hidden" name="cmd" value="Apply">
<input type="submit" value="Apply">
</form>
<form method="post" action="/servlet/AdmServlet?handler=PolicyAction">
<input type="hidden" name="cmd" value="Revert">
<input type="submit" value="Revert">
</form>
</body></html>
