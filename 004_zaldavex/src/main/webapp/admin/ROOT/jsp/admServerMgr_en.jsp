<%@ include file="admServerMgr.jsp" %>
