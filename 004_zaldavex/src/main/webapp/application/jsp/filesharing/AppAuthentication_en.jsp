<%@ include file="AppAuthentication.jsp" %>
