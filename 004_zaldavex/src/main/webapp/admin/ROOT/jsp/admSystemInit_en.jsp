<%@ include file="admSystemInit.jsp" %>
