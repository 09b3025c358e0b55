<%@ include file="admServerTypes.jsp" %>
