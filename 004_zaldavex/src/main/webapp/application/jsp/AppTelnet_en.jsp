<%@ include file="AppTelnet.jsp" %>
