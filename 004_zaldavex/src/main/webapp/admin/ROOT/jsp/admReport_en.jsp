<%@ include file="admReport.jsp" %>
