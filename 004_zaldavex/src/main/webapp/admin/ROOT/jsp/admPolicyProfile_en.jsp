<%@ include file="admPolicyProfile.jsp" %>
