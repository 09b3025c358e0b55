<%@ include file="admNetworkInterfaces.jsp" %>
