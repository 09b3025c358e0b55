<%@ include file="admUpdateVersion.jsp" %>
