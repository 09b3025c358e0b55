<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.admin.util.JspHelper" %>
<html><head><title>Cell Phone</title></head><body>
<script type="text/javascript">
var smsFlag = '', mobileServerIP = '', mobileServerPort = '', time, smsId, smsPasswd;
<% JspHelper.doMobileProfile(request, response, session, out); %>
function text(label, name, value) {
	document.write(label + ' <input type="text" name="' + name + '" value="' + value + '"><br>');
}
</script>
<form method="post" action="/servlet/AdmServlet?handler=ConfigAuth">
<input type="hidden" name="authType" value="CELL_PHONE">
<script type="text/javascript">
text('SMS mode', 'smsFlag', smsFlag);
text('Server', 'mobileServerIP', mobileServerIP);
text('Port', 'mobileServerPort', mobileServerPort);
text('Time', 'time', time);
text('SMS ID', 'smsId', smsId);
text('SMS password', 'smsPasswd', smsPasswd);
</script>
<input type="submit" value="Save">
</form>
</body></html>
