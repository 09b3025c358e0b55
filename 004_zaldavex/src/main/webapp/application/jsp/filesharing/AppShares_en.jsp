<%@ include file="AppShares.jsp" %>
