<%@ include file="AppErrorNoFrame.jsp" %>
