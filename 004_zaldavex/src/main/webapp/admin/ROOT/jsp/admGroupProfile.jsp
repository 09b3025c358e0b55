<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.admin.util.JspHelper" %>
<html><head><title>Group Profile</title></head><body>
<script type="text/javascript">
var action = '', discover;
var groupId, groupName, groupDesc, groupType, active, fileShare, remoteControl, app, extra;
function oneGroup(id, name, description, type, act, files, remote, apps, ext) {
	groupId = id; groupName = name; groupDesc = description; groupType = type;
	active = act; fileShare = files; remoteControl = remote; app = apps; extra = ext;
}
<% JspHelper.doGroupProfile(request, response, session, out); %>
function check(label, name, value) {
	document.write(label + ' <input type="checkbox" name="' + name + '" value="on"' + (value ? ' checked' : '') + '><br>');
}
</script>
<form method="post" action="/servlet/AdmServlet?handler=GroupAction">
<% JspHelper.showGroupServers(request, response, session, out); %>
<script type="text/javascript">
document.write('<input type="hidden" name="groupId" value="' + groupId + '"><input type="hidden" name="groupType" value="' + groupType + '">');
document.write('<input type="hidden" name="referer" value="' + action + '">');
document.write('Group <input type="text" name="groupName" value="' + groupName + '"><br>');
document.write('Description <input type="text" name="groupDesc" value="' + groupDesc + '"><br>');
check('File sharing', 'filesharing', fileShare);
check('Remote control', 'remoteControl', remoteControl);
check('Applications', 'apps', app);
check('Active', 'active', active);
document.write('<input type="submit" name="cmd" value="' + action + '"> <input type="submit" name="cmd" value="groupPriv">');
</script>
</form>
<script type="text/javascript">
if (action == 'groupMod') {
	var q = 'groupId=' + encodeURIComponent(groupId) + '&groupName=' + encodeURIComponent(groupName);
	document.write('<p><a href="/jsp/admGroupUser.jsp?' + q + '">Users</a> <a href="/jsp/admGroupBookmark.jsp?' + q + '">Bookmarks</a>'
		+ ' <a href="/jsp/admGroupEmail.jsp?' + q + '">Email</a></p>');
}
</script>
</body></html>
