<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.application.util.JspHelper" %>
<script type="text/javascript">
var iUser = 0, aUsers = new Array(), hosts = '';
function oneHost(hostId, desc, isAdmin) {
	hosts += '<li><input type="checkbox" name="hst_' + hostId + '"> ' + desc + '</li>';
}
<% JspHelper.appUserHosts(request, response, out); %>
</script>
<h3>Hosts of the sub-users</h3>
<form method="post" action="/rap/servlet/AppServlet?handler=SubuserMgmt">
<input type="hidden" name="cmd" value="AssignHosts">
<script type="text/javascript">
for (var i = 0; i < iUser; i++) {
	document.write('<input type="hidden" name="' + aUsers[i] + '" value="on">' + aUsers[i].substring(4) + '<br>');
}
document.write('<ul>' + hosts + '</ul>');
</script>
<input type="submit" value="Assign">
</form>
