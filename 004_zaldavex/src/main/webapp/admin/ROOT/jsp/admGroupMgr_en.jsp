<%@ include file="admGroupMgr.jsp" %>
