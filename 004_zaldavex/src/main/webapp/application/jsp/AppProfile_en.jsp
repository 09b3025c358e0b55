<%@ include file="AppProfile.jsp" %>
