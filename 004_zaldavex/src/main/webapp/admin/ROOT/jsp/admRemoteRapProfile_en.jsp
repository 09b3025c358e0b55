<%@ include file="admRemoteRapProfile.jsp" %>
