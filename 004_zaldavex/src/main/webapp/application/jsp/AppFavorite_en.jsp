<%@ include file="AppFavorite.jsp" %>
