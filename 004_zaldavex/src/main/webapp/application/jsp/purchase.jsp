<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.util.VPSUtility" %>
<html><head><title>Registered</title></head><body>
<p>User <%= VPSUtility.outputReplace(request.getParameter("userId")) %> is registered; the account waits for the payment to be processed.</p>
<p><a href="/rap/index.jsp">Login</a></p>
</body></html>
