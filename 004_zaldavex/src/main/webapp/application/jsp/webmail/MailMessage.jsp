<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.application.webmail.MailJspHelper" %>
<html><head><title>Message</title></head><body>
<script type="text/javascript">
var msgId, sender, subject, date, recipient, msgType, cached = false, cc, bcc, attachments = '';
function message(no, from, subj, sent, to) {
	msgId = no; sender = from; subject = subj; date = sent; recipient = to;
}
function oneAttachFile(i, name) {
	attachments += '<li><a href="/rap/servlet/MailServlet?handler=mailAttach&msgId=' + msgId + '&attFileIndex=' + i + '">' + name + '</a></li>';
}
<% MailJspHelper.mailProcessMessage(request, response, out); %>
var q = '&msgId=' + msgId;
document.write('<p><a href="/rap/servlet/MailServlet?handler=showReplyMail' + q + '">Reply</a>'
	+ ' <a href="/rap/servlet/MailServlet?handler=showReplyAllMail' + q + '">Reply all</a>'
	+ ' <a href="/rap/servlet/MailServlet?handler=showForwardMail' + q + '">Forward</a>'
	+ ' <a href="/rap/servlet/MailServlet?handler=mailDelete&ck_' + msgId + '=on">Delete</a>'
	+ ' <a href="/rap/servlet/MailServlet?handler=mailFolder">Folder</a></p>');
document.write('From ' + sender + '<br>To ' + recipient + '<br>Date ' + date + '<br>Subject ' + subject + '<br>');
if (attachments != '') document.write('<ul>' + attachments + '</ul>');
</script>
<div><%= MailJspHelper.mailGetMessageContentInMsgBody(request, response, out) %></div>
</body></html>
