<%@ include file="AppDownload.jsp" %>
