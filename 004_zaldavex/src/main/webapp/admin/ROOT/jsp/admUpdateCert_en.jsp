<%@ include file="admUpdateCert.jsp" %>
