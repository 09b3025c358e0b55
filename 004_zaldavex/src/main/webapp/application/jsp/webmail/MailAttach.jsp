<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.application.webmail.MailJspHelper" %>
<html><head><title>Attachments</title></head><body>
<script type="text/javascript">
var rows = '';
function oneAttachFile(i, name) {
	rows += '<li>' + name + ' <a href="/rap/servlet/MailServlet?handler=removeAttachment&unattach=' + i + '">Remove</a></li>';
}
<% MailJspHelper.mailGetAttachment(request, response, out); %>
document.write('<ul>' + rows + '</ul>');
</script>
<form method="post" enctype="multipart/form-data" action="/rap/servlet/MailServlet?handler=uploadAttachment"
 onsubmit="this.elements['name'].value = this.elements['attachfile'].value;">
<input type="file" name="attachfile"><input type="hidden" name="name">
<input type="submit" value="Attach">
</form>
<p><a href="/rap/servlet/MailServlet?handler=doneAttachment">Done</a>
<a href="/rap/servlet/MailServlet?handler=cancelAttachment">Cancel</a></p>
</body></html>
