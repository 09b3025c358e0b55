<%@ include file="admGroupUser.jsp" %>
