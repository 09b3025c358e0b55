<%@ include file="AppSubusers.jsp" %>
