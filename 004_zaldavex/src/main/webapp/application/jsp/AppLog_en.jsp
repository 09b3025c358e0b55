<%@ include file="AppLog.jsp" %>
