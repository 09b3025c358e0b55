<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.admin.util.JspHelper" %>
<html><head><title>Group Bookmarks</title></head><body>
<script type="text/javascript">
var groupId, groupName, totalPage, pageNo, rows = '';
function oneBookmark(id, name, url) {
	rows += '<tr><td><input type="checkbox" name="del_' + id + '"></td><td>' + name + '</td><td>' + url + '</td></tr>';
}
<% JspHelper.doGroupBookmark(request, response, out); %>
function group() {
	document.write('<input type="hidden" name="groupId" value="' + groupId + '"><input type="hidden" name="groupName" value="' + groupName + '">');
}
document.write('<h2>' + groupName + '</h2>');
</script>
<form method="post" action="/servlet/AdmServlet?handler=GroupAction">
<input type="hidden" name="cmd" value="bookmarkDel">
<script type="text/javascript">
group();
document.write('<table><tr><th></th><th>Name</th><th>URL</th></tr>' + rows + '</table>');
for (var i = 1; i <= totalPage; i++) {
	document.write(i == pageNo ? ' ' + i : ' <a href="/jsp/admGroupBookmark.jsp?groupId=' + encodeURIComponent(groupId)
		+ '&groupName=' + encodeURIComponent(groupName) + '&pg=' + i + '">' + i + '</a>');
}
</script>
<br><input type="submit" value="Delete">
</form>
<form method="post" action="/servlet/AdmServlet?handler=GroupAction">
<input type="hidden" name="cmd" value="bookmarkAdd">
<script type="text/javascript">group();</script>
Name <input type="text" name="bName"><br>
URL <input type="text" name="bUrl"><br>
<input type="submit" value="Add">
</form>
</body></html>
