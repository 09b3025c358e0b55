<%@ include file="UploadStatus.jsp" %>
