<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.admin.util.JspHelper" %>
<html><head><title>User Filter</title></head><body>
<script type="text/javascript">
var userId, groupName, phone, fullName, email, userSource, authType, active;
<% JspHelper.doUserFilter(request, response, session, out); %>
function text(label, name, value) {
	document.write(label + ' <input type="text" name="' + name + '" value="' + value + '"><br>');
}
</script>
<form method="post" action="/servlet/AdmServlet?handler=UserMgr">
<input type="hidden" name="cmd" value="SetFilter">
<script type="text/javascript">
text('User', 'userId', userId);
text('Group', 'groupName', groupName);
text('Phone', 'phone', phone);
text('Name', 'fullName', fullName);
text('Email', 'email', email);
text('Source', 'userSource', userSource);
text('Authentication', 'authType', authType);
text('Active', 'active', active);
</script>
<input type="submit" value="Filter">
</form>
</body></html>
