<%@ include file="admServerProfile.jsp" %>
