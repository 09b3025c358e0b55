<%@ include file="admLdap.jsp" %>
