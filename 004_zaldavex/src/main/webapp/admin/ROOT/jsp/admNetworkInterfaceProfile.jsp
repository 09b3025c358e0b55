<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.admin.util.JspHelper" %>
<html><head><title>Network Interface</title></head><body>
<script type="text/javascript">
var name = '', ip = '', mask = '', gateway = '', allowNat = false;
<% JspHelper.doNetworkInterfaceProfile(request, response, session, out); %>
</script>
<form method="post" action="/servlet/AdmServlet?handler=NetworkInterfaceAction">
<script type="text/javascript">
document.write('<h2>' + name + '</h2><input type="hidden" name="interfacename" value="' + name + '">');
document.write('IP <input type="text" name="ip" value="' + ip + '"><br>');
document.write('Mask <input type="text" name="mask" value="' + mask + '"><br>');
document.write('Gateway <input type="text" name="gateway" value="' + gateway + '"><br>');
document.write('NAT <input type="checkbox" name="allowNat" value="1"' + (allowNat ? ' checked' : '') + '><br>');
</script>
<input type="submit" value="Save">
</form>
</body></html>
