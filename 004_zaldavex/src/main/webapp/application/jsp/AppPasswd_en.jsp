<%@ include file="AppPasswd.jsp" %>
