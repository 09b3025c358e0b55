<%@ include file="admRouteMgr.jsp" %>
