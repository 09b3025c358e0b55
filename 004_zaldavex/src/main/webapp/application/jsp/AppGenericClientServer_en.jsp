<%@ include file="AppGenericClientServer.jsp" %>
