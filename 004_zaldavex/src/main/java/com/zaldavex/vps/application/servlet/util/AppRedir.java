/*
 * Logs a user's remote access to a host and answers with a small HTML page whose onLoad script
 * sends the browser to the Relay handler for that host. The host's description is looked up only
 * to label the log entries. The helper is closed before logging and page output begin. The client
 * address comes from the VPS session when one exists, otherwise from the request.
 */
package com.zaldavex.vps.application.servlet.util;

import com.zaldavex.vps.application.util.AppLogger;
import com.zaldavex.vps.application.util.JspHelper;
import com.zaldavex.vps.http.VPSSession;
import com.zaldavex.vps.http.VPSSessionManager;
import com.zaldavex.vps.util.VPSLogger;
import com.zaldavex.vps.util.db.DbException;
import com.zaldavex.vps.util.db.DbHelper;
import com.zaldavex.vps.util.db.HostInfo;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AppRedir {

  public AppRedir() {
  }

  public void handleRequest(HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {
    // A null user id is not rejected. It flows into the log entries and into the generated URL as
    // the text "null".
    String userId = JspHelper.getUserId(request);

    String hostId = request.getParameter("hostId");
    String remoteIP;
    String hostIP = null;
    DbHelper helper = null;
    try {
      helper = DbHelper.getInstance();
      HostInfo host = helper.getHost(hostId);
      // An unknown host id leaves hostIP null, so the logs read "Remote Access null" and the
      // redirect page is still produced.
      if (host != null) {
        hostIP = host.get(HostInfo.HOST_DESC);
      }
    }
    catch (DbException de) {
      VPSLogger.log(de);
      JspHelper.sendErrorPage(request, response, de.getMessage());
      // Returns after the error page, and finally still closes the helper.
      return;
    }
    finally {
      if (helper != null) {
        helper.close();
      }
    }

    // The socket address is the default. An active VPS session's REMOTE_IP attribute overrides it,
    // even when that attribute is null.
    remoteIP = request.getRemoteAddr();
    String sessionId = JspHelper.getVpsSessionId(request);
    if (sessionId != null) {
      VPSSession vpsSession = VPSSessionManager.getInstance().getSession(sessionId);
      if (vpsSession != null) {
        remoteIP = (String) vpsSession.getAttribute("REMOTE_IP");
      }
    }

    AppLogger.logRecord(userId, hostId, remoteIP, "Remote Access " + hostIP);
    AppLogger.setUsersRecordToFile(userId + " from " + remoteIP + " Remote Access " + hostIP);

    PrintWriter pw = response.getWriter();
    response.setContentType("text/html; charset=ISO-8859-1");

    StringBuffer servletBuf = new StringBuffer();

    servletBuf.append("<HTML><HEAD></HEAD><BODY onLoad='javascript:location=\"");

    servletBuf.append("AppServlet/?handler=Relay");
    servletBuf.append("&userid=").append(userId);
    // The incoming "hostId" parameter is sent on as "HostID", the name AppRelay reads.
    // String.valueOf turns a missing id into "null" before URL encoding.
    servletBuf.append("&HostID=").append(URLEncoder.encode(String.valueOf(hostId), "UTF-8"));
    servletBuf.append("\"'></BODY></HTML>");
    pw.println(servletBuf.toString());
  }
}
