<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.admin.util.JspHelper" %>
<html><head><title>Diagnose</title></head><body>
<form method="post" action="/jsp/admDiagnose.jsp">
Host <input type="text" name="pingHost"> <input type="submit" name="ping" value="Ping">
</form>
<form method="post" action="/jsp/admDiagnose.jsp">
Host <input type="text" name="telnetHost"> Port <input type="text" name="telnetPort"> <input type="submit" name="telnet" value="Telnet">
</form>
<form method="post" action="/jsp/admDiagnose.jsp">
Host <input type="text" name="tracertHost"> <input type="submit" name="tracert" value="Traceroute">
</form>
<form method="post" action="/jsp/admDiagnose.jsp">
Interface <input type="text" name="tcpdumpDev"> Expression <input type="text" name="expression"> <input type="submit" name="tcpdump" value="Tcpdump">
</form>
<table>
<% JspHelper.doDiagnose(request.getParameter("telnet") != null ? "telnet" : request.getParameter("tracert") != null ? "tracert"
		: request.getParameter("tcpdump") != null ? "tcpdump" : "ping", request, response, session, out); %>
</table>
</body></html>
