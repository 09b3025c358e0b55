<%@ include file="AppHosts.jsp" %>
