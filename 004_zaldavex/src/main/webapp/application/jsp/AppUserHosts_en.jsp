<%@ include file="AppUserHosts.jsp" %>
