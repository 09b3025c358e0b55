/*
 * Resets a forgotten password once the user's secret answer matches. A new password is generated
 * and checked against nothing but the stored answer. It is encrypted with the scheme selected by
 * EXTERNAL_CRYPTO_ALG and saved, and the helper is closed. After that the new password is mailed
 * using text templates chosen by the Language parameter. The user id comes from a request
 * parameter, not the session, so no login is needed. An unknown user, a wrong answer or a database
 * error each stop with an error page before anything is saved or sent.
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
import com.zaldavex.vps.util.mail.PasswordChangeEmail;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AppResetPw {
  public AppResetPw() {
  }

  public void handleRequest(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException {
    String userId = request.getParameter("userId");
    String language=request.getParameter("Language");
    // The message object is fetched once and reused for every error and result page below.
    VPSMessage vpsMessageObject = VPSUtility.getVpsMessageObject(request);
    if (userId == null) {
      JspHelper.
          sendErrorPage(request, response,
                        vpsMessageObject.MSG_USER_ID_EMPT);
      return;
    }

    String answer = request.getParameter("Answer");

    // The password is generated before the lookup, because the same plain value is needed both for
    // encryption and for the mail.
    String newPassw = VPSUtility.genPassword();
    DbHelper helper = null;
    String email;
    try {
      helper = DbHelper.getInstance();
      UserInfo user = helper.getUser(userId);
      if (user == null) {
        JspHelper.
            sendErrorPage(request, response,
                          vpsMessageObject.MSG_USER_NOT_EXIST);
        return;
      }
      String systemAns = user.get(UserInfo.ANSWER);
      // The comparison is exact and case-sensitive. A missing answer parameter always fails, even
      // if the stored answer is null.
      if (answer == null || ! (answer.equals(systemAns))) {
        JspHelper.
            sendErrorPage(request, response,
                          vpsMessageObject.MSG_SECRET_ANSWER_ERR);
        return;
      }
      email = user.get(UserInfo.EMAIL);
      String CUSTOMER_CRYPTO_KEY = null;
      String encNewPW = "";
      // Uses the same enablement test and the same two schemes as AppPasswd, so a password set
      // here can be verified there.
      if (VPSConfig.getAttribute("EXTERNAL_CRYPTO_ALG") != null
          && !"".equals(VPSConfig.getAttribute("EXTERNAL_CRYPTO_ALG"))
          && !"0".equals(VPSConfig.getAttribute("EXTERNAL_CRYPTO_ALG"))
          && !"N".equals(VPSConfig.getAttribute("EXTERNAL_CRYPTO_ALG"))) {
        CUSTOMER_CRYPTO_KEY = VPSConfig.getAttribute("CUSTOMER_CRYPTO_KEY");
        try {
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
      user.set(UserInfo.PASSWORD, encNewPW);
      helper.saveUser(user);
    }
    catch (DbException de) {
      VPSLogger.log(de);
      JspHelper.sendErrorPage(request, response, de.getMessage());
      // Returning here means no mail is sent, and finally still closes the helper.
      return;
    }
    finally {
      if (helper != null) {
        helper.close();
      }
    }

    // mail the new password to the user
    try {
      String subjectsFile="";
      String pwchangetemplate="";
      // Only the exact value "en" picks the English template and subjects files. Any other value,
      // or none at all, uses the default files.
      if("en".equals(language)){
            pwchangetemplate="pwchange_en.txt";
            subjectsFile="subjects_en.txt";
        }else{
            pwchangetemplate="pwchange.txt";
            subjectsFile="subjects.txt";
        }
      // By this point the new password is already saved, so a mail failure cannot undo the reset.
      new PasswordChangeEmail(email, pwchangetemplate, userId,newPassw,subjectsFile).sendMail();
      // The success notice goes through sendErrorPage, which renders a message page here rather
      // than reporting an error.
      JspHelper.sendErrorPage(request, response, vpsMessageObject.MSG_PWD_RESET);
    }
    catch (Exception e) {
      JspHelper.sendErrorPage(request, response, vpsMessageObject.MSG_PWD_RESET_RESULT + newPassw);
    }

  }
}
