<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.admin.util.JspHelper" %>
<html><head><title>Custom Authentication</title></head><body>
<script type="text/javascript">
var SERVER = '';
<% JspHelper.doCustomAuth(request, response, out); %>
document.write('Server ' + SERVER + '<br>');
</script>
</body></html>
