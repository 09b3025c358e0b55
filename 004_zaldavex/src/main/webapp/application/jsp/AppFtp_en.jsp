<%@ include file="AppFtp.jsp" %>
