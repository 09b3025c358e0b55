<%@ include file="admOnlineUser.jsp" %>
