<%@ include file="admLogFiles.jsp" %>
