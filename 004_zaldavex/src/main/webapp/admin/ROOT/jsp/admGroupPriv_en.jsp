<%@ include file="admGroupPriv.jsp" %>
