<%@ include file="admCustomAuth.jsp" %>
