<%@ include file="admAutoDiscover.jsp" %>
