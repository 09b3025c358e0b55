<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.admin.util.JspHelper" %>
<html><head><title>Log File</title></head><body>
<% JspHelper.admViewFile(request, response, out); %>
</body></html>
