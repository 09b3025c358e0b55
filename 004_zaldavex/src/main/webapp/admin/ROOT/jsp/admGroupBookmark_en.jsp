<%@ include file="admGroupBookmark.jsp" %>
