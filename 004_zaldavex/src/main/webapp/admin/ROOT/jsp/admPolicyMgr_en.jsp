<%@ include file="admPolicyMgr.jsp" %>
