<%@ include file="MailError.jsp" %>
