<%@ include file="admHostList.jsp" %>
