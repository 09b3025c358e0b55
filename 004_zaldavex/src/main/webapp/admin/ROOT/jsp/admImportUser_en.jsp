<%@ include file="admImportUser.jsp" %>
