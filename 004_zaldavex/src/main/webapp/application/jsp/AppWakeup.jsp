<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.util.VPSUtility" %>
<p>The wake-up packet was sent to <%= VPSUtility.outputReplace(request.getParameter("hostId")) %>.</p>
<p><a href="/rap/jsp/AppMain.jsp">OK</a></p>
