<%@ include file="admSSOConfig.jsp" %>
