<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.admin.util.JspHelper" %>
<html><head><title>Firewall Rule</title></head><body>
<script type="text/javascript">
var cmd, policyId = '', ruleName = '', desc = '', action = '', destMode = '', dest = '', protoMode = '', proto = '';
var destPortType = '', destPortMode = '', destPort = '', destPortRangeMode = '', destPortFrom = '', destPortTo = '';
<% JspHelper.doPolicyProfile(request, response, session, out); %>
function text(label, name, value) {
	document.write(label + ' <input type="text" name="' + name + '" value="' + value + '"><br>');
}
</script>
<form method="post" action="/servlet/AdmServlet?handler=PolicyAction">
<script type="text/javascript">
document.write('<input type="hidden" name="cmd" value="' + cmd + '"><input type="hidden" name="policyId" value="' + policyId + '">');
text('Rule', 'ruleName', ruleName);
text('Description', 'desc', desc);
text('Action', 'action', action);
text('Destination mode', 'destMode', destMode);
text('Destination', 'dest', dest);
text('Protocol mode', 'protoMode', protoMode);
text('Protocol', 'proto', proto);
text('Port type', 'destPortType', destPortType);
text('Port mode', 'destPortMode', destPortMode);
text('Port', 'destPort', destPort);
text('Port range mode', 'destPortRangeMode', destPortRangeMode);
text('Port from', 'destPortFrom', destPortFrom);
text('Port to', 'destPortTo', destPortTo);
</script>
<input type="submit" value="Save">
</form>
</body></html>
