<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.admin.util.JspHelper" %>
<html><head><title>Certificates</title></head><body>
<script type="text/javascript">
var rows = '';
function oneCrlFile(name, date, size) {
	rows += '<tr><td><input type="checkbox" value="' + name + '"></td><td>' + name + '</td><td>' + date + '</td><td>' + size + '</td></tr>';
}
<% JspHelper.doDNHolderFiles(request, response, session, out); %>
function selectedFiles(form) {
	var s = '';
	for (var i = 0; i < form.elements.length; i++) {
		if (form.elements[i].type == 'checkbox' && form.elements[i].checked) s += form.elements[i].value + ',';
	}
	form.SelectedFiles.value = s;
}
</script>
<form method="post" enctype="multipart/form-data" action="/servlet/AdmServlet?handler=AdmUpdateCert">
<input type="hidden" name="certType" value="certFile">
Certificate <input type="file" name="cert"><br>
Private key <input type="file" name="pKey"><br>
<input type="submit" value="Upload">
</form>
<form method="post" action="/servlet/AdmServlet?handler=DeleteFiles" onsubmit="selectedFiles(this)">
<input type="hidden" name="SelectedFiles">
<script type="text/javascript">
document.write('<table><tr><th></th><th>File</th><th>Date</th><th>Size</th></tr>' + rows + '</table>');
</script>
<input type="submit" value="Delete">
</form>
</body></html>
