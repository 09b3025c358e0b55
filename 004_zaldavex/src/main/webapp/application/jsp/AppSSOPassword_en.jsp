<%@ include file="AppSSOPassword.jsp" %>
