<%@ include file="MailLogin.jsp" %>
