/*
 * Ends an administrator session. If a session exists, the logout is recorded with the admin id and
 * client address, the session is invalidated and the admin login JSP is shown. Without a session,
 * the index page is shown.
 */
package com.zaldavex.vps.admin.servlet.util;

import com.zaldavex.vps.application.util.AppLogger;
import com.zaldavex.vps.util.VPSUtility;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class Logout implements ActionHandler {
  public Logout() {
  }

  public void handleIt(HttpServletRequest request, HttpServletResponse response) throws
      IOException, ServletException {
    String sPage = "";

    HttpSession session = request.getSession(false);

    if (session != null) {
      AppLogger.logRecord( (String) session.getAttribute("ADMIN_ID"), "",
                           request.getRemoteAddr(), "Admin Logout");

      sPage = sPage + "/jsp/" + VPSUtility.determineFileName(request,
          "admLogin") + ".jsp";
      // Invalidating a session that is already invalid throws IllegalStateException. It is ignored
      // here so that the forward still happens.
      try {
        session.invalidate();
      } catch (IllegalStateException e) {
      }
    } else {
      sPage = "/index.jsp";
    }

    RequestDispatcher rdDispatcher = request.getRequestDispatcher(sPage);
    rdDispatcher.forward(request, response);
  }
}
