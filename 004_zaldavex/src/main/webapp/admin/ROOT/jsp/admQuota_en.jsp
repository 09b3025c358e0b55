<%@ include file="admQuota.jsp" %>
