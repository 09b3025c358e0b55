<%@ include file="AppWakeup.jsp" %>
