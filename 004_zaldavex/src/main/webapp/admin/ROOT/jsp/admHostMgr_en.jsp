<%@ include file="admHostMgr.jsp" %>
