<%@ include file="admDatabaseProfile.jsp" %>
