<%@ include file="admActiveDirectory.jsp" %>
