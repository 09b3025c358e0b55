<%@ include file="admLogin.jsp" %>
