<%@ include file="admRadius.jsp" %>
