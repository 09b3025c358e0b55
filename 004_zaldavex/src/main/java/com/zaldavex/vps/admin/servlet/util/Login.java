/*
 * Checks an administrator login against the name and password kept in the configuration. A
 * challenge stored in the session must match the submitted one and is removed once it matches; a
 * mismatch sends the user back to the index page. On success the language and admin id are stored
 * in the session and the request is forwarded to a page chosen by the SYSTEM_INITIALIZED setting.
 * Missing or wrong credentials give the password error page.
 */
package com.zaldavex.vps.admin.servlet.util;

import com.zaldavex.vps.admin.util.JspHelper;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.VPSMessage;
import com.zaldavex.vps.util.VPSUtility;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class Login implements ActionHandler {
  public Login() {
  }

  public void handleIt(HttpServletRequest request,
                       HttpServletResponse response) throws IOException, ServletException {

    HttpSession session = request.getSession(true);

    String strPassword = request.getParameter("password");
    String strUserId = request.getParameter("adminID");
    String strChallenge = request.getParameter("challenge");
    String strLanguage = request.getParameter("Language");

    VPSMessage vpsMessageObject = VPSUtility.getVpsMessageObject(request);

    // Missing credentials are rejected before the challenge is looked at, so the stored challenge
    // stays in place.
    if (strUserId == null || strPassword == null) {

      JspHelper.sendError(request, response, vpsMessageObject.ERROR_TITLE,
                          vpsMessageObject.MSG_ADM_PW_ERROR, "/index.jsp", false);
      return;
    }

    // A missing session challenge, for example in a freshly created session, also counts as a
    // mismatch.
    String savedChallenge = (String) session.getAttribute("challenge");
    if (savedChallenge == null || !savedChallenge.equals(strChallenge)) {
      RequestDispatcher rdDispatcher = request.getRequestDispatcher("/index.jsp");
      rdDispatcher.forward(request, response);
      return;
    }

    // The challenge is removed before the password is checked, so each challenge is accepted only
    // once, whether or not the password then matches.
    session.removeAttribute("challenge");

    String strSavedPassword = VPSConfig.getAttribute("SYS_ADMIN_PASSWORD");

    if (strUserId.equals(VPSConfig.getAttribute("SYS_ADMIN_NAME")) &&
        VPSUtility.checkPassword(strPassword, strSavedPassword)) {
      HttpSession htSession = request.getSession(true);
      htSession.setAttribute("LANGUAGE", strLanguage);
      htSession.setAttribute("ADMIN_ID", strUserId);

      String sPage = "";

      RequestDispatcher rdDispatcher = null;

      // Any SYSTEM_INITIALIZED value other than the empty string, including null, leads to the
      // system init page. Only an empty value leads to the page that determineFileName returns for
      // an empty base name.
      if (!"".equals(VPSConfig.getAttribute("SYSTEM_INITIALIZED"))) {
        sPage = sPage + "/jsp/" + VPSUtility.determineFileName(request,
            "admSystemInit") + ".jsp";
      } else {
        sPage = sPage + VPSUtility.determineFileName(request,
            "") + "";
      }

      rdDispatcher = request.getRequestDispatcher(sPage);
      rdDispatcher.forward(request, response);
    } else {
      JspHelper.sendError(request, response, vpsMessageObject.ERROR_TITLE,
                          vpsMessageObject.MSG_ADM_PW_ERROR, "/index.jsp", false);
    }
  }
}
