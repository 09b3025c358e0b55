<%@ page contentType="text/html; charset=UTF-8" %>
<h3>Download</h3>
<p><a href="/rap/jsp/AppLinuxInstall.jsp">Linux target PC installer</a></p>
