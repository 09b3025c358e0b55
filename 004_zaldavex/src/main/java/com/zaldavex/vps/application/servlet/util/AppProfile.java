/*
 * Saves the profile fields submitted by the logged-in user and then forwards to the main page. The
 * user record is loaded and the five fields are overwritten. The record is saved and the main JSP
 * is chosen through VPSUtility.determineFileName. A DbException is logged and shown on the error
 * page, and the helper is always closed.
 */
package com.zaldavex.vps.application.servlet.util;

import com.zaldavex.vps.application.util.JspHelper;
import com.zaldavex.vps.util.VPSLogger;
import com.zaldavex.vps.util.VPSUtility;
import com.zaldavex.vps.util.db.DbException;
import com.zaldavex.vps.util.db.DbHelper;
import com.zaldavex.vps.util.db.UserInfo;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AppProfile {

  public AppProfile() {
  }

  public void handleRequest(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException {

    String userId = JspHelper.getUserId(request);
    // With no session user the method returns without writing anything to the response.
    if (userId == null) {
      return;
    }

    String first_name = request.getParameter("FirstName");
    String email = request.getParameter("EMail");
    String cellPhone = request.getParameter("cellPhone");
    String secretQuestion = request.getParameter("Question");
    String secretAnswer = request.getParameter("Answer");

    RequestDispatcher rd = null;
    DbHelper helper = null;
    try {
      UserInfo user;
      // Only the answer and the phone are defaulted to empty. First name, email and question are
      // stored exactly as received, null included.
      if (secretAnswer == null) {
        secretAnswer = "";
      }
      if (cellPhone == null) {
        cellPhone = "";
      }
      // Every submitted field replaces the stored one, so a field left out of the form overwrites
      // the old value with null or, for answer and phone, with an empty string.
      helper = DbHelper.getInstance();
      user = helper.getUser(userId);
      user.set(UserInfo.FIRST_NAME, first_name);
      user.set(UserInfo.EMAIL, email);
      user.set(UserInfo.QUESTION, secretQuestion);
      user.set(UserInfo.ANSWER, secretAnswer);
      user.set(UserInfo.PHONE, cellPhone);
      helper.saveUser(user);

      String url = "/jsp/AppMain";
      rd = request.getRequestDispatcher(
          VPSUtility.determineFileName(request, url) + ".jsp");
      rd.forward(request, response);
    }
    catch (DbException de) {
      VPSLogger.log(de);
      JspHelper.sendErrorPage(request, response, de.getMessage());
    }
    finally {
      // Closing in finally also covers the forward, which runs while the helper is still open.
      if (helper != null) {
        helper.close();
      }
    }
  }
}
