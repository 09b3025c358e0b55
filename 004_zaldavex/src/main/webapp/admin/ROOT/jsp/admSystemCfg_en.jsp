<%@ include file="admSystemCfg.jsp" %>
