<%@ include file="admShutdown.jsp" %>
