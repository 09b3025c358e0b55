<%@ include file="AppRdp.jsp" %>
