<%@ include file="MailAttach.jsp" %>
