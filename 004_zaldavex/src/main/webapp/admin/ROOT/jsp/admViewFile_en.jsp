<%@ include file="admViewFile.jsp" %>
