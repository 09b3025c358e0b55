<%@ include file="AppWorkgroups.jsp" %>
