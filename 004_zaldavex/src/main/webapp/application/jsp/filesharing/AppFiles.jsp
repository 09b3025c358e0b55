<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.application.util.JspHelper" %>
<html><head><title>Files</title></head><body>
<script type="text/javascript">
var workgroupId, workgroupName, hostId, hostName, shareId, shareName, pathId, path, rows = '';
function q() {
	return 'workgroup=' + encodeURIComponent(workgroupName) + '&host=' + encodeURIComponent(hostName)
		+ '&share=' + encodeURIComponent(shareName);
}
function oneFolder(id, name, attr, size, date) {
	rows += '<tr><td><a href="/rap/jsp/filesharing/AppFiles.jsp?' + q() + '&path=' + encodeURIComponent(path + '\\' + name) + '">' + name + '</a></td>'
		+ '<td>' + attr + '</td><td></td><td>' + date + '</td></tr>';
}
function oneFile(name, attr, size, date) {
	rows += '<tr><td><a href="/rap/servlet/AppServlet?handler=GetFile&' + q() + '&path=' + encodeURIComponent(path + '\\' + name) + '">' + name + '</a></td>'
		+ '<td>' + attr + '</td><td>' + size + '</td><td>' + date + '</td></tr>';
}
<% JspHelper.appFiles(request, response, out); %>
document.write('<h3>' + workgroupName + ' / ' + hostName + ' / ' + shareName + ' ' + path + '</h3>');
document.write('<table><tr><th>Name</th><th>Attributes</th><th>Size</th><th>Date</th></tr>' + rows + '</table>');
document.write('<p><a href="/rap/jsp/filesharing/AppShares.jsp?workgroup=' + encodeURIComponent(workgroupName) + '&host=' + encodeURIComponent(hostName) + '">Shares</a></p>');
</script>
<form method="post" enctype="multipart/form-data" action="/rap/servlet/AppServlet?handler=UploadFile"
 onsubmit="for (var i = 1; i < 4; i++) this['name' + i].value = this['attr' + i].value;">
<script type="text/javascript">
document.write('<input type="hidden" name="workgroup" value="' + workgroupName + '">'
	+ '<input type="hidden" name="host" value="' + hostName + '">'
	+ '<input type="hidden" name="share" value="' + shareName + '">'
	+ '<input type="hidden" name="path" value="' + path + '">');
</script>
<input type="file" name="attr1"><input type="hidden" name="name1"><br>
<input type="file" name="attr2"><input type="hidden" name="name2"><br>
<input type="file" name="attr3"><input type="hidden" name="name3"><br>
<input type="submit" value="Upload">
</form>
</body></html>
