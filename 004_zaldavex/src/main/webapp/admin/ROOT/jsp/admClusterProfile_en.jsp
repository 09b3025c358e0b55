<%@ include file="admClusterProfile.jsp" %>
