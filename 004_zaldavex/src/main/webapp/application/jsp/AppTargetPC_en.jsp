<%@ include file="AppTargetPC.jsp" %>
