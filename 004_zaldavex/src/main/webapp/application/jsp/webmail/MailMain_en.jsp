<%@ include file="MailMain.jsp" %>
