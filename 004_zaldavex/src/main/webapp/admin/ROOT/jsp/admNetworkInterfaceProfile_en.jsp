<%@ include file="admNetworkInterfaceProfile.jsp" %>
