<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.admin.util.JspHelper" %>
<html><head><title>Log Files</title></head><body>
<script type="text/javascript">
var rows = '';
function oneLog(id, fileName, date, size) {
	rows += '<tr><td><input type="checkbox" value="' + fileName + '"></td>'
		+ '<td><a href="/jsp/admViewFile.jsp?id=' + encodeURIComponent(id) + '">' + fileName + '</a></td>'
		+ '<td>' + date + '</td><td>' + size + '</td>'
		+ '<td><a href="/servlet/AdmServlet?handler=AdmViewFile&fileName=' + encodeURIComponent(fileName) + '">Download</a></td></tr>';
}
<% JspHelper.doLogFiles(request, response, session, out); %>
function selectedFiles(form) {
	var s = '';
	for (var i = 0; i < form.elements.length; i++) {
		if (form.elements[i].type == 'checkbox' && form.elements[i].checked) s += form.elements[i].value + ',';
	}
	form.SelectedFiles.value = s;
}
</script>
<form method="post" action="/servlet/AdmServlet?handler=DeleteLogs" onsubmit="selectedFiles(this)">
<input type="hidden" name="SelectedFiles">
<script type="text/javascript">
document.write('<table><tr><th></th><th>File</th><th>Date</th><th>Size</th><th></th></tr>' + rows + '</table>');
</script>
<input type="submit" value="Delete">
</form>
</body></html>
