<%@ include file="AppContent.jsp" %>
