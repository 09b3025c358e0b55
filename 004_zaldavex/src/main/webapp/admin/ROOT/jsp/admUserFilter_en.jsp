<%@ include file="admUserFilter.jsp" %>
