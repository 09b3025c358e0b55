<%@ include file="admHostProfile.jsp" %>
