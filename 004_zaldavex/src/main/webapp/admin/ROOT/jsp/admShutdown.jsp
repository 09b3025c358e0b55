<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Shutdown</title></head><body>
<p>The system is shutting down.</p>
</body></html>
