<%@ include file="/index.jsp" %>
