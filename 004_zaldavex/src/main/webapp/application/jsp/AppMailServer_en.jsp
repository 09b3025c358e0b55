<%@ include file="AppMailServer.jsp" %>
