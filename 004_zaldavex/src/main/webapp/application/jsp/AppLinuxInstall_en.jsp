<%@ include file="AppLinuxInstall.jsp" %>
