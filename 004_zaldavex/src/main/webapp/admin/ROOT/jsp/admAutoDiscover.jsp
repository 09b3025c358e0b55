<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.admin.util.JspHelper" %>
<html><head><title>Auto Discover</title></head><body>
<script type="text/javascript">
var autoDiscover;
<% JspHelper.doAutoDiscover(request, response, out); %>
</script>
<form method="post" action="/servlet/AdmServlet?handler=SysConfig">
<input type="hidden" name="action" value="config">
<script type="text/javascript">
document.write('Auto discover servers <select name="SysConfig.AUTODISCOVER_SERVER"><option value="true">true</option>'
	+ '<option value="false"' + (autoDiscover ? '' : ' selected') + '>false</option></select><br>');
</script>
<input type="submit" value="Save">
</form>
</body></html>
