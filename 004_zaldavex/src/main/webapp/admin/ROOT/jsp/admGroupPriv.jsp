<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.admin.util.JspHelper" %>
<html><head><title>Group Servers</title></head><body>
<script type="text/javascript">
var groupId, groupName, groupDesc, groupType, filesharing, remoteControl, apps, active, action, rows = '';
function oneServer(serverId, name, description, selected) {
	rows += '<tr><td><input type="checkbox" name="sel_' + serverId + '"' + (selected == 'true' ? ' checked' : '') + '></td>'
		+ '<td>' + name + '</td><td>' + description + '</td></tr>';
}
<% JspHelper.doGroupPriv(request, response, session, out); %>
function hidden(name, value) {
	document.write('<input type="hidden" name="' + name + '" value="' + value + '">');
}
</script>
<form method="post" action="/servlet/AdmServlet?handler=GroupAction">
<script type="text/javascript">
hidden('groupId', groupId);
hidden('groupName', groupName);
hidden('groupDesc', groupDesc);
hidden('groupType', groupType);
if (filesharing == 'true') hidden('filesharing', 'on');
if (remoteControl == 'true') hidden('remoteControl', 'on');
if (apps == 'true') hidden('apps', 'on');
if (active == 'true') hidden('active', 'on');
document.write('<h2>' + groupName + '</h2>');
document.write('<table><tr><th></th><th>Server</th><th>Description</th></tr>' + rows + '</table>');
document.write('<input type="submit" name="cmd" value="' + action + '">');
</script>
</form>
</body></html>
