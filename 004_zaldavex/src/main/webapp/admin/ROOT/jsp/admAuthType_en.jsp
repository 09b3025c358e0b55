<%@ include file="admAuthType.jsp" %>
