/*
 * Changes the password of the user in the current session. It first rejects a request that has no
 * session user, or a blank current or new password, and sends each case to its own error page. It
 * then encrypts the new password and checks the current one against the stored value, using the
 * same config-selected scheme for both. The user record is saved only when that check passes. A
 * database failure at any step produces a database error page, and the DbHelper is closed in every
 * case once it has been obtained.
 */
package com.zaldavex.vps.application.servlet.util;

import com.elvivik.crypto.Encryptogram;
import com.zaldavex.vps.application.util.JspHelper;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.VPSLogger;
import com.zaldavex.vps.util.VPSMessage;
import com.zaldavex.vps.util.VPSUtility;
import com.zaldavex.vps.util.db.DbException;
import com.zaldavex.vps.util.db.DbHelper;
import com.zaldavex.vps.util.db.UserInfo;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AppPasswd {

  public AppPasswd() {
  }

  public void handleRequest(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException {

    // A null user id means no logged-in session, so the handler stops with the session error page
    // and a Reason header before reading any parameter.
    String userId = JspHelper.getUserId(request);
    if (userId == null) {
      VPSMessage vpsMessageObject = VPSUtility.getVpsMessageObject(request);
      response.setHeader("Reason", "userId not found.");
      JspHelper.sendErrorPage(request, response, vpsMessageObject.MSG_SESSION_ERR);
      return;
    }

    // The current password is checked first, so a request with both fields blank gets
    // MSG_PWD_EMPT. A value of only spaces counts as blank because of trim().
    String newPassw = request.getParameter("NewPW");
    String password = request.getParameter("Password");
    if (password == null || password.trim().length() == 0) {
      response.setHeader("Reason", "Invalid parameter.");
      JspHelper.sendErrorPage(request, response, VPSUtility.getVpsMessageObject(request).MSG_PWD_EMPT);
      return;
    }
    if (newPassw == null || newPassw.trim().length() == 0) {
      response.setHeader("Reason", "Invalid parameter.");
      JspHelper.sendErrorPage(request, response, VPSUtility.getVpsMessageObject(request).MSG_NEW_PWD_EMPT);
      return;
    }

    RequestDispatcher rd = null;
    DbHelper helper = null;
    try {
      UserInfo user;
      String CUSTOMER_CRYPTO_KEY = null;
      String encNewPW = "";
      // The external algorithm is on for any configured value except null, "", "0" or "N". For
      // example, "Y" or "1" selects Encryptogram, while "N" selects VPSUtility.myCrypto. The same
      // test is repeated below so that encrypting and checking always use one scheme.
      if (VPSConfig.getAttribute("EXTERNAL_CRYPTO_ALG") != null
          && !"".equals(VPSConfig.getAttribute("EXTERNAL_CRYPTO_ALG"))
          && !"0".equals(VPSConfig.getAttribute("EXTERNAL_CRYPTO_ALG"))
          && !"N".equals(VPSConfig.getAttribute("EXTERNAL_CRYPTO_ALG"))) {
        CUSTOMER_CRYPTO_KEY = VPSConfig.getAttribute("CUSTOMER_CRYPTO_KEY");
        try {
          // An encryption failure becomes a ServletException that leaves the handler. The DbHelper
          // has not been obtained yet at this point, so nothing needs closing.
          encNewPW = Encryptogram.encryptOp(newPassw, CUSTOMER_CRYPTO_KEY);
        }
        catch (Exception e) {
          e.printStackTrace();
          throw new ServletException(e);
        }
      }
      else {
        encNewPW = VPSUtility.myCrypto(100, newPassw, "123456", 20);
      }

      // The new password is already encrypted here, but it is written only after the stored
      // password is verified against the submitted current one.
      helper = DbHelper.getInstance();
      user = helper.getUser(userId);
      String ouser_Password = user.get(UserInfo.PASSWORD);

      if (VPSConfig.getAttribute("EXTERNAL_CRYPTO_ALG") != null
          && !"".equals(VPSConfig.getAttribute("EXTERNAL_CRYPTO_ALG"))
          && !"0".equals(VPSConfig.getAttribute("EXTERNAL_CRYPTO_ALG"))
          && !"N".equals(VPSConfig.getAttribute("EXTERNAL_CRYPTO_ALG"))) {
        CUSTOMER_CRYPTO_KEY = VPSConfig.getAttribute("CUSTOMER_CRYPTO_KEY");
        // A missing customer key is treated the same as a wrong password, and both give the login
        // error page.
        if (CUSTOMER_CRYPTO_KEY == null ||
            !Encryptogram.checkPassword(password, ouser_Password, CUSTOMER_CRYPTO_KEY)) {
          JspHelper.
              sendErrorPage(request, response,
                            VPSUtility.getVpsMessageObject(request).MSG_LOGIN_ERR);
          return;
        }
      }
      else {
        if (!VPSUtility.checkPassword(password, ouser_Password)) {
          JspHelper.
              sendErrorPage(request, response,
                            VPSUtility.getVpsMessageObject(request).MSG_LOGIN_ERR);
          return;
        }
      }

      // The encrypted value replaces the stored one in place, and saveUser then persists the whole
      // record.
      user.set(UserInfo.PASSWORD, encNewPW);
      helper.saveUser(user);

      String url = "/jsp/AppMain";
      rd = request.getRequestDispatcher(
          VPSUtility.determineFileName(request, url) + ".jsp");
      // The Result header is set before forward, because headers added after the forward has
      // committed the response may be lost.
      response.setHeader("Result", "true");
      rd.forward(request, response);
    }

    catch (DbException de) {
      // Both getUser and saveUser can raise DbException. The message shown is the exception's own
      // text.
      response.setHeader("Reason", "Database error!");
      VPSLogger.log(de);
      JspHelper.sendErrorPage(request, response, de.getMessage());
    }
    finally {
      // Runs on success, on every early return and on exceptions. This releases the helper on each
      // path that reached getInstance.
      if (helper != null) {
        helper.close();
      }
    }
  }
}
