<%@ include file="AppError.jsp" %>
