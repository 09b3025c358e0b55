<%@ include file="AppLogin.jsp" %>
