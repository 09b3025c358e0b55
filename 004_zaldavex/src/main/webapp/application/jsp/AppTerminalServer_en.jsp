<%@ include file="AppTerminalServer.jsp" %>
