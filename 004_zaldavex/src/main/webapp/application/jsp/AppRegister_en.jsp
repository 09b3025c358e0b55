<%@ include file="AppRegister.jsp" %>
