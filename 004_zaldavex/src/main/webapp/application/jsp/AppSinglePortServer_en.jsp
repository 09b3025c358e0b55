<%@ include file="AppSinglePortServer.jsp" %>
