<%@ include file="admRemoteRapMgr.jsp" %>
