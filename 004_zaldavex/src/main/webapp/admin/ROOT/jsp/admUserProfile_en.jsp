<%@ include file="admUserProfile.jsp" %>
