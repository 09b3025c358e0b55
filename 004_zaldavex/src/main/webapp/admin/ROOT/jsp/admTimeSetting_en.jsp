<%@ include file="admTimeSetting.jsp" %>
