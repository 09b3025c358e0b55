<%@ include file="admCrlDNSetting.jsp" %>
