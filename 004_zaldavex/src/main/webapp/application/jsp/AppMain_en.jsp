<%@ include file="AppMain.jsp" %>
