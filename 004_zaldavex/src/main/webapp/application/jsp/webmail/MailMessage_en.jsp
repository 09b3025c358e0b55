<%@ include file="MailMessage.jsp" %>
