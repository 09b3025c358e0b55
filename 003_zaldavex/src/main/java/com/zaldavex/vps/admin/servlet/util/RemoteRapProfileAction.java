/*
 * Prepares the remote RAP form. An add request gets an empty RemoteRap, and any other request
 * looks up the entry in SystemConfig by the name parameter. Either way, the entry and the mode
 * (remoteRapAdd or remoteRapMod) are set as request attributes before forwarding to the
 * admRemoteRapProfile JSP.
 */
package com.zaldavex.vps.admin.servlet.util;

import com.zaldavex.vps.admin.util.JspHelper;
import com.zaldavex.vps.util.ActionMessages;
import com.zaldavex.vps.util.LogConfig;
import com.zaldavex.vps.util.RemoteRap;
import com.zaldavex.vps.util.StringUtil;
import com.zaldavex.vps.util.SystemConfig;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is an action class for remote RAP profile which handles the display and
 * edit of a remote RAP.
 * 
 */
public class RemoteRapProfileAction implements Action {
  public RemoteRapProfileAction() {
  }

  /**
   * This method passes the remote RAP information to the JSP page.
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
    final ActionMessages am = StringUtil.getMessages(request);
    try {
      final String action = (String) request.getParameter("action");
      if ("remoteRapAdd".equals(action)) {
        final RemoteRap re = new RemoteRap();
        request.setAttribute("action", "remoteRapAdd");
        request.setAttribute("remoteRapEntry", re);
      } else {
        // This variable holds the RAP name taken from the name parameter, and it is trimmed before
        // the lookup.
        final String groupName = (String) request.getParameter("name");
        if (groupName == null) {
          JspHelper.sendError(request, response, am.messageText01,
              am.messageText08, false);
          return;
        }
        final RemoteRap rap = SystemConfig.findRemoteRap(groupName.trim());
        // An unknown name shows an error naming the trimmed value instead of opening an empty
        // form.
        if (rap == null) {
          JspHelper.sendError(request, response, am.messageText01, "'"
              + groupName.trim() + "' " + am.messageText137, false);
          return;
        }
        request.setAttribute("action", "remoteRapMod");
        request.setAttribute("remoteRapEntry", rap);
      }
      request.getRequestDispatcher(
          "/jsp/" + StringUtil.getJspName(request, "admRemoteRapProfile")
              + ".jsp").forward(request, response);
    } catch (Exception e) {
      LogConfig.printError(e);
      JspHelper.sendError(request, response, e);
    }
  }
}
