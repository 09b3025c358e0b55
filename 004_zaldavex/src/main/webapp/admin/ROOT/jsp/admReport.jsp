<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.admin.util.JspHelper" %>
<html><head><title>Report</title></head><body>
<script type="text/javascript">
var title, msg, url, relogin;
<% JspHelper.showReport(request, response, session, out); %>
document.write('<h2>' + title + '</h2><p id="msg">' + msg + '</p>');
if (url) document.write('<p><a href="' + url + '">OK</a></p>');
if (relogin == 'true') document.write('<p><a href="/index.jsp">Login</a></p>');
</script>
</body></html>
