<%@ include file="AppSubuserProfile.jsp" %>
