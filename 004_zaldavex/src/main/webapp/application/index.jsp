<%@ include file="/jsp/AppLogin.jsp" %>
