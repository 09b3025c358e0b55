<%@ include file="AppVirtualClient.jsp" %>
