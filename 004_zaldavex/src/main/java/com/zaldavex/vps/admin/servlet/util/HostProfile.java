/*
 * Shows one host's profile together with its owning user. The host id comes from the id parameter.
 * The host and user are read through the database helper and set as request attributes before the
 * request is forwarded to the host profile JSP. A missing id or an unknown host ends with an error
 * page instead of the JSP. Database errors are logged and reported the same way, and the helper is
 * closed on every path once opened.
 */
package com.zaldavex.vps.admin.servlet.util;

import com.zaldavex.vps.admin.util.JspHelper;
import com.zaldavex.vps.util.VPSLogger;
import com.zaldavex.vps.util.VPSMessage;
import com.zaldavex.vps.util.VPSUtility;
import com.zaldavex.vps.util.db.DbException;
import com.zaldavex.vps.util.db.DbHelper;
import com.zaldavex.vps.util.db.HostInfo;
import com.zaldavex.vps.util.db.UserInfo;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HostProfile implements ActionHandler {
  public void handleIt(HttpServletRequest request, HttpServletResponse response) throws
      ServletException, IOException {
    String strHostID = request.getParameter("id");
    VPSMessage vpsMessageObject = VPSUtility.getVpsMessageObject(request);
    if (strHostID == null) {
      JspHelper.sendError(request, response,
                          vpsMessageObject.ERROR_TITLE,
                          vpsMessageObject.MSG_ADM_NO_HOST_ID, false);
      return;
    }

    DbHelper dbHelper = null;
    try {
      dbHelper = DbHelper.getInstance();
      HostInfo hiHost = dbHelper.getHost(strHostID);
      // The unknown id is echoed back in the message, so it is escaped first so that it is shown
      // as text rather than read as markup.
      if (hiHost == null) {
        JspHelper.sendError(request, response,
                            vpsMessageObject.ERROR_TITLE,
                            vpsMessageObject.HOST + " '" + escapeHtml(strHostID) + "' " +
                            vpsMessageObject.DOES_NOT_EXIST, false);
        return;
      }

      UserInfo uiUser = dbHelper.getUser(hiHost.get(HostInfo.USER_ID));
      request.setAttribute("hostEntry", hiHost);
      request.setAttribute("userEntry", uiUser);

      RequestDispatcher rdDispatcher = request.getRequestDispatcher("/jsp/" +
          VPSUtility.determineFileName(request,
                                       "admHostProfile") + ".jsp");
      rdDispatcher.forward(request, response);
    } catch (DbException e) {
      VPSLogger.log(e);
      JspHelper.sendError(request, response, e);
    } finally {
      if (dbHelper != null) {
        dbHelper.close();
      }
    }
  }

  /**
   * Replaces the five characters &, <, >, double quote and single quote with their HTML entities
   * and copies all other characters unchanged; for example a<b becomes a&lt;b. The argument must
   * not be null, because its length is read at once.
   */
  private static String escapeHtml(String s) {
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
}
