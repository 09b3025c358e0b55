<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.admin.util.JspHelper" %>
<html><head><title>User Profile</title></head><body>
<% JspHelper.writePlugin(request, response, out); %>
<script type="text/javascript">
var enableUsb = false, keyid = '', allowMobileAuth = false, allowHarewareBinding = false;
var aAssignedHardwareId = new Array(), aUnAssignedHardwareId = new Array();
var authType, userNo = '', action = '';
var userId = '', userName = '', userSrc = '', phone = '', email = '', expiration = '', active = false, hostCount = 0, hasCert = false, twoFactor = false;
function vUser(id, name, auth, mail, ph, exp, act, hosts, cert, twoF) {
	userId = id; userName = name; userSrc = auth; phone = ph; email = mail; expiration = exp;
	active = act; hostCount = hosts; hasCert = cert; twoFactor = twoF;
}
<% JspHelper.doUserProfile(request, response, session, out); %>
function text(label, name, value) {
	document.write(label + ' <input type="text" name="' + name + '" value="' + value + '"><br>');
}
function userForm(cmd) {
	document.write('<form method="post" action="/servlet/AdmServlet?handler=UserAction">'
		+ '<input type="hidden" name="cmd" value="' + cmd + '"><input type="hidden" name="userId" value="' + userId + '">');
}
</script>
<form method="post" action="/servlet/AdmServlet?handler=UserAction">
<% JspHelper.showUserGroups(request, response, session, out); %>
<script type="text/javascript">
text('User', 'userId', userId);
text('Name', 'userName', userName);
text('Email', 'email', email);
text('Phone', 'phone', phone);
text('Expiration (yyyy-MM-dd)', 'expiration', expiration);
document.write('Active <input type="checkbox" name="active"' + (active ? ' checked' : '') + '><br>');
if (allowMobileAuth) document.write('Mobile authentication <input type="checkbox" name="mobileAuth"' + (authType == 1 ? ' checked' : '') + '><br>');
if (allowHarewareBinding) document.write('Hardware binding <input type="checkbox" name="hardwareBinding" value="Y"' + (twoFactor ? ' checked' : '') + '><br>');
if (enableUsb) document.write('USB key ' + keyid + '<br>');
document.write('Hosts ' + hostCount + ' Certificate ' + hasCert + '<br>');
document.write('<input type="hidden" name="referer" value="' + action + '"><input type="hidden" name="hostCount" value="' + hostCount + '"><input type="hidden" name="userSrc" value="' + userSrc + '">');
document.write('<input type="submit" name="cmd" value="' + action + '"> <input type="submit" name="cmd" value="userGroup">');
</script>
</form>
<script type="text/javascript">
if (action == 'userMod') {
	userForm('userPW');
	document.write('<input type="submit" value="Reset password"></form>');
	userForm('CreateCert');
	document.write('<input type="submit" value="Create certificate"></form>');
	userForm('IssueUserCert');
	document.write('<input type="submit" value="Issue certificate"></form>');
	userForm('RevokeCert');
	document.write('<input type="submit" value="Revoke certificate"></form>');
	userForm('userCert');
	document.write('Certificate <textarea name="cert"></textarea> <input type="submit" value="Save certificate"></form>');
	for (var i = 0; i < aAssignedHardwareId.length; i++) {
		document.write('<form method="post" action="/servlet/AdmServlet?handler=UserAction"><input type="hidden" name="cmd" value="UpdateHardwareId">'
			+ '<input type="hidden" name="userNo" value="' + userNo + '"><input type="hidden" name="hardwareId" value="' + aAssignedHardwareId[i] + '">'
			+ '<input type="hidden" name="status" value="Remove">' + aAssignedHardwareId[i] + ' <input type="submit" value="Remove"></form>');
	}
	for (var i = 0; i < aUnAssignedHardwareId.length; i++) {
		document.write('<form method="post" action="/servlet/AdmServlet?handler=UserAction"><input type="hidden" name="cmd" value="UpdateHardwareId">'
			+ '<input type="hidden" name="userNo" value="' + userNo + '"><input type="hidden" name="hardwareId" value="' + aUnAssignedHardwareId[i] + '">'
			+ '<input type="hidden" name="status" value="Add">' + aUnAssignedHardwareId[i] + ' <input type="submit" value="Add"></form>');
	}
}
</script>
</body></html>
