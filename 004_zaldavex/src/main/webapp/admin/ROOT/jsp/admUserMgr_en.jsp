<%@ include file="admUserMgr.jsp" %>
