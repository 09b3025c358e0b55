<%@ include file="admUserGroup.jsp" %>
