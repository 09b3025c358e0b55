<%@ include file="AppFiles.jsp" %>
