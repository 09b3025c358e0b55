<%@ include file="MailCompose.jsp" %>
