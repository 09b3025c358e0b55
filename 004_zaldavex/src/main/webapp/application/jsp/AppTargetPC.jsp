<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.application.util.JspHelper" %>
<script type="text/javascript">
var userType, hostId, hostType, hostDesc, connected;
<% JspHelper.appTargetPC(request, response, out); %>
var q = '&hostId=' + encodeURIComponent(hostId);
document.write('<h3>' + hostDesc + '</h3><p>' + (connected ? 'Online' : 'Offline') + '</p><p>');
if (connected) {
	document.write('<a href="/rap/servlet/AppServlet?handler=Redir' + q + '">Remote access</a> ');
	if (hostType == '6') document.write('<a href="/rap/jsp/AppRdp.jsp?hostId=' + encodeURIComponent(hostId) + '">Remote desktop</a> ');
} else {
	document.write('<a href="/rap/servlet/AppServlet?handler=WakeOnLane' + q + '">Wake up</a> ');
}
if (userType != '2') document.write('<a href="/rap/servlet/AppServlet?handler=deleteTargetPC' + q + '">Delete</a>');
document.write('</p>');
</script>
