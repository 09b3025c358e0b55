<%@ include file="admDiagnose.jsp" %>
