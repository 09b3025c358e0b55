<%@ include file="admAdmProfile.jsp" %>
