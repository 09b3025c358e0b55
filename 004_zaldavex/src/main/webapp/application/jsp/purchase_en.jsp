<%@ include file="purchase.jsp" %>
