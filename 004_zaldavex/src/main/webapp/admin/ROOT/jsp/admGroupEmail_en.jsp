<%@ include file="admGroupEmail.jsp" %>
