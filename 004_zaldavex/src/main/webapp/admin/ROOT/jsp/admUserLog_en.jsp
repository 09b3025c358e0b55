<%@ include file="admUserLog.jsp" %>
