<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Upload</title></head><body>
<p>The files were uploaded.</p>
<p><a href="/rap/jsp/filesharing/AppWorkgroups.jsp">Workgroups</a></p>
</body></html>
