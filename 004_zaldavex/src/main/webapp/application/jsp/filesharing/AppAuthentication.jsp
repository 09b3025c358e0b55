<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.util.VPSUtility" %>
<html><head><title>Authentication</title></head><body>
<script type="text/javascript">
var referer = '<%= VPSUtility.outputReplace((String) request.getAttribute("referer"), true) %>';
var workgroup = '<%= VPSUtility.outputReplace(request.getParameter("workgroup"), true) %>';
var host = '<%= VPSUtility.outputReplace(request.getParameter("host"), true) %>';
var share = '<%= VPSUtility.outputReplace(request.getParameter("share"), true) %>';
var path = '<%= VPSUtility.outputReplace(request.getParameter("path"), true) %>';
</script>
<form method="post" action="/rap/servlet/AppServlet?handler=Authentication">
<script type="text/javascript">
document.write('<input type="hidden" name="referer" value="' + referer + '">'
	+ '<input type="hidden" name="workgroup" value="' + workgroup + '">'
	+ '<input type="hidden" name="host" value="' + host + '">'
	+ '<input type="hidden" name="share" value="' + share + '">'
	+ '<input type="hidden" name="path" value="' + path + '">');
document.write('<h3>' + workgroup + ' ' + host + ' ' + share + '</h3>');
</script>
User <input type="text" name="userName"><br>
Password <input type="password" name="password"><br>
<input type="submit" value="Login">
</form>
</body></html>
