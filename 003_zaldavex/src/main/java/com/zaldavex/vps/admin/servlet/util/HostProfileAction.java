/*
 * Shows one host's profile. The host named by the id parameter is read from the database together
 * with the user record it refers to. Both are placed on the request as hostEntry and userEntry,
 * and the request is forwarded to the admHostProfile JSP. A missing id or an unknown host produces
 * an error page instead. Any DbException is logged and reported, and the database manager is
 * closed in every case.
 */
package com.zaldavex.vps.admin.servlet.util;

import com.zaldavex.vps.admin.util.JspHelper;
import com.zaldavex.vps.util.ActionMessages;
import com.zaldavex.vps.util.LogConfig;
import com.zaldavex.vps.util.StringUtil;
import com.zaldavex.vps.util.db.DatabaseManager;
import com.zaldavex.vps.util.db.DbException;
import com.zaldavex.vps.util.db.HostInfo;
import com.zaldavex.vps.util.db.UserInfo;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is an action class for host profile which handles the display and edit
 * of the host profile.
 * 
 */
public class HostProfileAction implements Action {
  public HostProfileAction() {
  }

  /**
   * This method passes the host information to the JSP.
   * 
   * @param request
   *          The servlet request.
   * @param response
   *          The servlet response.
   * @exception ServletException
   *              A servlet exception.
   * @exception IOException
   *              An I/O exception.
   */
  public void handle(final HttpServletRequest request,
      final HttpServletResponse response) throws ServletException, IOException {
    final String hostName = request.getParameter("id");
    final ActionMessages am = StringUtil.getMessages(request);
    // This check runs before any database access, so a request without an id never opens a
    // connection.
    if (hostName == null) {
      JspHelper.sendError(request, response, am.messageText01,
          am.messageText58, false);
      return;
    }
    DatabaseManager dbmgr = null;
    try {
      dbmgr = DatabaseManager.getInstance();
      final HostInfo hentry = dbmgr.getHost(hostName);
      if (hentry == null) {
        JspHelper.sendError(request, response, am.messageText01, am.messageText136
            + " '" + hostName + "' " + am.messageText137, false);
        return;
      }
      // Value 3 of the host record is the key used to fetch the associated user.
      final UserInfo uentry = dbmgr.getUser((String) hentry.getValue(3));
      request.setAttribute("hostEntry", hentry);
      request.setAttribute("userEntry", uentry);
      request.getRequestDispatcher(
          "/jsp/" + StringUtil.getJspName(request, "admHostProfile") + ".jsp").forward(
          request, response);
    } catch (DbException e) {
      LogConfig.printError(e);
      JspHelper.sendError(request, response, e);
    } finally {
      if (dbmgr != null) {
        dbmgr.close();
      }
    }
  }
}
