<%@ include file="admGroupProfile.jsp" %>
