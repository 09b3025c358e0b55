<%@ include file="admMobileProfile.jsp" %>
