<%@ include file="AppRecoverPwd.jsp" %>
