<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.application.util.JspHelper" %>
<% if (!JspHelper.validateSession(request, response)) return; %>
<html><head><title>Main</title></head><body>
<script type="text/javascript">
var enableDBLog, remainDays, autoDiscover, filesharing, userType = '<%= JspHelper.getUserType(request) %>';
<% JspHelper.appEnableDBLog(request, response, out); %>
var main = '/rap/jsp/AppMain.jsp?inc=';
document.write('<p><%= JspHelper.getEncodedUserId(request) %>');
if (remainDays !== '') document.write(' (' + remainDays + ')');
document.write(' <a href="/rap/jsp/AppMain.jsp">Home</a>'
	+ ' <a href="/rap/servlet/AppServlet?handler=toFavorite">Favorites</a>'
	+ ' <a href="' + main + '/jsp/AppProfile.jsp">Profile</a>'
	+ ' <a href="' + main + '/jsp/AppPasswd.jsp">Password</a>');
if (userType != '2') document.write(' <a href="' + main + '/jsp/AppSubusers.jsp">Sub-users</a>');
if (enableDBLog) document.write(' <a href="' + main + '/jsp/AppLog.jsp">Log</a>');
if (filesharing) document.write(' <a href="/rap/jsp/filesharing/AppWorkgroups.jsp">File sharing</a>');
document.write(' <a href="/rap/servlet/AppServlet?handler=Download">Download</a>'
	+ ' <a href="/rap/servlet/AppServlet?handler=Logout">Logout</a></p>');
</script>
<jsp:include page="<%= JspHelper.getIncludePage(request) %>" />
</body></html>
