<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.application.util.JspHelper" %>
<script type="text/javascript">
var autoDiscover, msg, link;
<% JspHelper.appError(request, response, out); %>
document.write('<p id="msg">' + msg + '</p>');
if (link && link != 'null') document.write('<p><a href="' + link + '">OK</a></p>');
</script>
