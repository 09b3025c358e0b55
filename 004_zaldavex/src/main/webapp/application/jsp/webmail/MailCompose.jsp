<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.application.webmail.MailJspHelper" %>
<html><head><title>Compose</title></head><body>
<script type="text/javascript">
var msgId = -1, sender, subject = '', date, recipient = '', msgType = '', cached = false, cc = '', bcc = '', attachments = '';
function message(no, from, subj, sent, to) {
	msgId = no; sender = from; subject = subj; date = sent; recipient = to;
}
function oneAttachFile(i, name) {
	attachments += '<li>' + name + '</li>';
}
<% MailJspHelper.mailProcessMessage(request, response, out); %>
var send = 'mailCompose';
if (msgType == 'replyMsg' || msgType == 'replyAllMsg') send = 'doReplyMail';
if (msgType == 'forwardMsg') send = 'doForwardMail';
function text(label, name, value) {
	document.write(label + ' <input type="text" name="' + name + '" value="' + value + '"><br>');
}
</script>
<form method="post" action="/rap/servlet/MailServlet">
<script type="text/javascript">
document.write('<input type="hidden" name="msgId" value="' + msgId + '">');
text('To', 'to', recipient);
text('Cc', 'cc', cc);
text('Bcc', 'bcc', bcc);
text('Subject', 'subject', subject);
</script>
<textarea name="body" rows="20" cols="80"><%= MailJspHelper.mailGetMessageContent(request, response, out).replace("&", "&amp;").replace("<", "&lt;") %></textarea><br>
<script type="text/javascript">
if (attachments != '') document.write('<ul>' + attachments + '</ul>');
document.write('<button type="submit" name="handler" value="' + send + '">Send</button> ');
</script>
<button type="submit" name="handler" value="showAttachment">Attachments</button>
</form>
<p><a href="/rap/servlet/MailServlet?handler=mailFolder">Folder</a></p>
</body></html>
