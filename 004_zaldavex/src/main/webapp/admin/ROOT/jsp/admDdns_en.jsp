<%@ include file="admDdns.jsp" %>
