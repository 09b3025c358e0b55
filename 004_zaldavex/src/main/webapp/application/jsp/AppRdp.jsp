<%@ page contentType="text/html; charset=UTF-8" import="com.zaldavex.vps.application.util.JspHelper" %>
<html><head><title>Remote Desktop</title></head><body>
<script type="text/javascript">
var connStr, width_m, height_m, hostType;
<% JspHelper.appRdp(request, response, out); %>
document.write('<applet code="com.zaldavex.rdp.RdpViewer" width="' + width_m + '" height="' + height_m + '">'
	+ '<param name="CONNECTION" value="' + connStr + '">'
	+ '<param name="LANGUAGE" value="<%= "en".equals(session.getAttribute("LANGUAGE")) ? "en" : "cn" %>"></applet>');
</script>
</body></html>
