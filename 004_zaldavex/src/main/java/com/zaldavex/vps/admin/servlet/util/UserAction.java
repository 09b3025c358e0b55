/*
 * Dispatches user-administration requests by their "cmd" parameter to private handlers, which read
 * request parameters, check them, then load or create a UserInfo record through a DbHelper and
 * save it. Each handler gets its own DbHelper from DbHelper.getInstance() and closes it in a
 * finally block, so no database state is shared between calls. Handlers that create a password
 * store only its encrypted form and email the plaintext, showing it in a warning page if mailing
 * fails. Certificate handlers build a PKCS12 bundle signed by the CA from CertUtil, and revocation
 * rewrites a CRL file under catalina.home/data. A DbException from any handler is logged and
 * turned into an error page by handleIt.
 */
package com.zaldavex.vps.admin.servlet.util;

import com.elvivik.crypto.Encryptogram;
import com.zaldavex.vps.admin.util.BCUtil;
import com.zaldavex.vps.admin.util.CertUtil;
import com.zaldavex.vps.admin.util.JspHelper;
import com.zaldavex.vps.util.DebugScheme;
import com.zaldavex.vps.util.UserList;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.VPSLogger;
import com.zaldavex.vps.util.VPSMessage;
import com.zaldavex.vps.util.VPSUtility;
import com.zaldavex.vps.util.db.DbException;
import com.zaldavex.vps.util.db.DbHelper;
import com.zaldavex.vps.util.db.UserHardware;
import com.zaldavex.vps.util.db.UserInfo;
import com.zaldavex.vps.util.mail.ActiveUserEmail;
import com.zaldavex.vps.util.mail.NewUserEmail;
import com.zaldavex.vps.util.mail.PasswordChangeEmail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This class is used to handle the user administration actions.<br><br>
 * 
 * User administration actions are defined as follows:<UL>
 * <LI>add a user
 * <LI>delete a user
 * <LI>logout a user
 * <LI>change user password
 * <LI>modify user profile
 * <LI>assign user to user groups
 * </UL>
 */

public class UserAction implements ActionHandler {
  
  /**
   * Missing and unknown commands both produce the MSG_ADM_NO_ACTION_CMD error. Only DbException is
   * caught here; ServletException, IOException and runtime exceptions thrown by a handler pass on
   * to the caller. The later branches compare with the constant first, which also gives false on a
   * null cmd, though cmd is already non-null by then.
   */
  public void handleIt(HttpServletRequest request,
                       HttpServletResponse response) throws ServletException,
                                                            IOException {
    try {
      String cmd = request.getParameter("cmd");
      
      VPSMessage labels = VPSUtility.getVpsMessageObject(request);
  
      if (cmd == null) {
        JspHelper.sendError(request, response, labels.ERROR_TITLE, labels.MSG_ADM_NO_ACTION_CMD, false);
      } else if (cmd.equals("userAdd")) {
        doAddUser(request, response);
      } else if (cmd.equals("userDel")) {
        doDeleteUser(request, response);
      } else if (cmd.equals("userLogout")) {
        doLogoutUser(request, response);
      } else if (cmd.equals("userPW")) { 
        doChangePassword(request, response);
      } else if (cmd.equals("userMod")) { 
        doModifyProfile(request, response);
      } else if (cmd.equals("userGroup")) { 
        doUserGroup(request, response);
      } else if (cmd.equals("userCert")) { 
        doUserCertificate(request, response);
      } else if ("CreateCert".equals(cmd)) {
        doCreateUserCertificate(request, response);
      } else if ("IssueUserCert".equals(cmd)) {
        doIssueCertificate(request, response);
      } else if ("RevokeCert".equals(cmd)) {
        doRevokeCertificate(request, response);
      } else if ("UpdateHardwareId".equals(cmd)) {
        doUpdateHardwareId(request, response);
      } else {
        JspHelper.sendError(request, response, labels.ERROR_TITLE, labels.MSG_ADM_NO_ACTION_CMD, false);
      }
    } catch (DbException e) {
      // The exception is logged before the error page is built, so it is recorded even if building
      // the page fails.
      VPSLogger.log(e);
      JspHelper.sendError(request, response, e);
    }
  }
  
//  Add user request
  private void doAddUser(HttpServletRequest request,
                         HttpServletResponse response) throws DbException,
                                                              ServletException,
                                                              IOException {

    VPSMessage labels = VPSUtility.getVpsMessageObject(request);
    String userId = request.getParameter("userId");
    String userName = request.getParameter("userName");
    String email = request.getParameter("email");
    String phone = request.getParameter("phone");
    String expiration = request.getParameter("expiration");
    String active = request.getParameter("active");
    
    // The plaintext is generated once and used twice: encrypted into the record, then sent in the
    // welcome mail or shown in the fallback warning.
    String password = VPSUtility.genPassword();
    
    // Checkbox semantics: only the value "on" gives "1"; an absent or other value gives "0". The
    // same mapping is used in doModifyProfile.
    String mobileAuth = "on".equals(request.getParameter("mobileAuth")) ? "1" : "0";
    String hardwareId = request.getParameter("hardwareBinding");
    // check for valid user id
    if (userId == null || userId.equals("")) {
      JspHelper.sendError(request, response, labels.ERROR_TITLE, labels.MSG_ADM_NO_USER_ID, false);
      return;
    } 
    
    // Runs only after the null and empty check above, so checkLegalString always gets a non-empty
    // id.
    if (!VPSUtility.checkLegalString(userId)) {
      JspHelper.sendError(request, response, labels.ERROR_TITLE, "" + labels.USER_ID +
          " '" + userId + "' " + labels.ILLEGAL_USER_ID, false);
      return;
    }

    // Only a missing email is rejected; an empty string passes and is stored.
    if (email == null) {
      JspHelper.sendError(request, response, labels.ERROR_TITLE, labels.MSG_ADM_NO_EMAIL, false);
      return;
    } 
    if (userName == null) {
      userName = "";
    }
    // The date is only parsed to validate it, and the original string is stored. An empty or
    // absent value skips the check. SimpleDateFormat is lenient by default and parse(String) reads
    // only a leading match, so out-of-range fields roll over and trailing text is ignored.
    if (expiration != null && expiration.length() > 0) {
      try {
        //yyyy-MM-dd
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
        fmt.parse(expiration);
      } catch (Exception ee) {
        JspHelper.sendError(request, response, labels.ERROR_TITLE,
            labels.MSG_ADM_INVALID_DATE, false);
        return;
      }
    }
    UserInfo userInfo = new UserInfo();
    userInfo.set(UserInfo.USER_ID, userId); // userId
    userInfo.set(UserInfo.FIRST_NAME, userName); // userName
    userInfo.set(UserInfo.EMAIL, email); // email
    userInfo.set(UserInfo.PHONE, phone); // phone
    userInfo.set(8, expiration); // expiration
    userInfo.set(UserInfo.USER_SOURCE, "1");
    userInfo.set(UserInfo.AUTH_TYPE, mobileAuth);
    userInfo.set(UserInfo.HARDWARE_BINDING, hardwareId);
    // A checked "active" box stores "Y"; anything else stores "N". doModifyProfile later tests for
    // this "N" to decide whether to send an activation mail.
    userInfo.set(UserInfo.ACTIVE, "on".equals(active) ? "Y" : "N");

    String newPasswd = null;
    // The external cipher is chosen when EXTERNAL_CRYPTO_ALG is set to anything other than empty,
    // "0" or "N". For example "1" uses Encryptogram.encryptOp with CUSTOMER_CRYPTO_KEY, while "N"
    // or an unset attribute uses VPSUtility.myCrypto. doChangePassword repeats this choice.
    if (VPSConfig.getAttribute("EXTERNAL_CRYPTO_ALG") != null && !"".equals(VPSConfig.getAttribute("EXTERNAL_CRYPTO_ALG"))
        && !"0".equals(VPSConfig.getAttribute("EXTERNAL_CRYPTO_ALG")) && !"N".equals(VPSConfig.getAttribute("EXTERNAL_CRYPTO_ALG"))) {
      String customKey = VPSConfig.getAttribute("CUSTOMER_CRYPTO_KEY");
      try {
        newPasswd = Encryptogram.encryptOp(password, customKey);
      } catch (Exception ee) {
        ee.printStackTrace();
        JspHelper.sendError(request, response, ee);
        // Returning here means a failed encryption writes nothing to the database.
        return;
      }
    } else {
      newPasswd = VPSUtility.myCrypto(100, password, "123456", 20);
    }

    userInfo.set(UserInfo.PASSWORD, newPasswd);
    userInfo.set(UserInfo.USER_TYPE, "1");
    DbHelper dbHelper = null;
    try {
      // Order matters: the duplicate and license checks run before saveUser, so a rejected request
      // leaves no record and no group assignments.
      dbHelper = DbHelper.getInstance();
      //Check if the user already exists
      if (dbHelper.getUser(userId) != null) {
        JspHelper.sendError(request, response, labels.ERROR_TITLE, labels.MSG_ADM_USER_ALREADY_EXIST, false);
        return;
      }
      //Check if the maximum number of users has been reached
      if (!"CONCURRENT_USER_MODE".equals(VPSConfig.getAttribute("LICENSE_MODE")) &&
          dbHelper.getUserCount() >= VPSUtility.myDecrypt(VPSConfig.getMaxUsers(), 18)) {
        JspHelper.sendError(request, response, labels.ERROR_TITLE, labels.MSG_ADM_EXCEED_USER_LIMIT, false);
        return;
      }
      dbHelper.saveUser(userInfo);

      //Assign the user to the selected user groups
      Enumeration params = request.getParameterNames();
      ArrayList groups = new ArrayList();
      while (params.hasMoreElements()) {
        String param = (String) params.nextElement();
        if (param.startsWith("sel_")) {
          groups.add(param.substring(4));
        }
      }
      dbHelper.assignGroups(userId, groups);
    } finally {
      if (dbHelper != null) {
        dbHelper.close();
      }
    }

    // Mail is sent only after the DbHelper is closed. The user is already saved, so a mail failure
    // leads to a warning that shows the plaintext password and links back to the user manager, not
    // to an error.
    try {
      String fileName = VPSUtility.determineFileName(request, "newuser") +
          ".txt";
      String subjectFile = VPSUtility.determineFileName(request, "subjects") +
          ".txt";

      NewUserEmail newUser = new NewUserEmail(email, fileName, userId,
          password, subjectFile);
      newUser.sendMail();
      request.getRequestDispatcher("/servlet/AdmServlet?handler=UserMgr").forward(request, response);
    } catch (Exception e) {
        // The stack trace is printed only in debug mode; the user-facing warning below is produced
        // either way.
        if (DebugScheme.isDebugEnabled()) {
          e.printStackTrace();
        }
      String fmtStr = "" + labels.USER + " '" + userId + "' " +
          labels.MSG_PWD_RESET_RESULT + password;
          
      fmtStr = fmtStr + ", " + labels.MSG_EMAIL_FAIL;
      JspHelper.sendError(request, response, labels.WARNING_TITLE, fmtStr, "/servlet/AdmServlet?handler=UserMgr", false);
    }
  }
  
  

  private void doDeleteUser(HttpServletRequest request,
                            HttpServletResponse response) throws DbException,
                                                                 ServletException,
                                                                 IOException {

    // Each parameter named "del_<number>" marks a user. For "del_12" the record for user number
    // "12" is looked up and deleted by its USER_ID. Numbers with no record are skipped without an
    // error.
    Enumeration params = request.getParameterNames();
    DbHelper dbHelper = null;
    try {
      dbHelper = DbHelper.getInstance();
      if (params != null) {
        while (params.hasMoreElements()) {
          String pName = (String) params.nextElement();
          if (pName.startsWith("del_")) {
            UserInfo info = dbHelper.getUserByNo(pName.substring(4));
            if(info != null){
              dbHelper.deleteUser(info.get(UserInfo.USER_ID));
            }
          }
        }
      }
    } finally {
      if (dbHelper != null) {
        dbHelper.close();
      }
    }

    // The user manager page is shown whether or not any user was deleted.
    request.getRequestDispatcher("/servlet/AdmServlet?handler=UserMgr").forward(request, response);
  }

  private void doLogoutUser(HttpServletRequest request,
                            HttpServletResponse response) throws DbException,
                                                                 ServletException,
                                                                 IOException {

    // Several users can be logged out at once, because every value of the repeated "userId"
    // parameter is processed.
    String[] activeUsers = request.getParameterValues("userId");

    if (activeUsers != null) {
      for (int i = 0; i < activeUsers.length; i++) {
        UserList userList = UserList.getUserList(activeUsers[i]);
        if (userList != null) {
          // The user's tracked sessions are cleared before the HTTP session itself is invalidated.
          userList.clearSessions();
          try {
            HttpSession sess = userList.getHttpSession();
            if(sess != null){
              sess.invalidate();
            } else {
              System.out.println("Warning: session is missing.");
            }
          } catch (IllegalStateException e) {
          }
        }
        // The entry is removed even when getUserList returned null, so the call must accept ids
        // with no list.
        UserList.removeUserList(activeUsers[i]);
      }
    }

    request.getRequestDispatcher("/servlet/AdmServlet?handler=UserMgr").forward(request, response);
  }

  private void doChangePassword(HttpServletRequest request,
                                HttpServletResponse response) throws DbException,
                                                                     ServletException,
                                                                     IOException {

    String userId = request.getParameter("userId");
    // The raw parameter is turned back into bytes as ISO-8859-1 and decoded as GBK, which recovers
    // GBK text that the container decoded as Latin-1. The other handlers that take userId do the
    // same.
    userId = new String(userId.getBytes("ISO-8859-1"),"GBK");
    String newPasswd = VPSUtility.genPassword();
    DbHelper dbHelper = null;
    String email = null;

    VPSMessage labels = VPSUtility.getVpsMessageObject(request);
    // check for valid user id
    if (userId == null || userId.equals("")) {
      JspHelper.sendError(request, response, labels.ERROR_TITLE, labels.MSG_ADM_NO_USER_ID, false);
      return;
    }
    // The lookup below uses the trimmed id, so stray spaces from the form do not cause a "does not
    // exist" error.
    userId = userId.trim();
    try {
      dbHelper = DbHelper.getInstance();
      UserInfo userInfo = dbHelper.getUser(userId);
      if (userInfo == null) {
        JspHelper.sendError(request, response, labels.ERROR_TITLE,
                            "" + labels.USER_ID + " '" + userId + "' " + labels.DOES_NOT_EXIST, false);
        return;
      }
      // The email is read while the record is loaded, because the mail is sent after the DbHelper
      // is closed.
      email = userInfo.get(UserInfo.EMAIL);
  
      String encryptedPW = null;
      if (VPSConfig.getAttribute("EXTERNAL_CRYPTO_ALG") != null && !"".equals(VPSConfig.getAttribute("EXTERNAL_CRYPTO_ALG"))
          && !"0".equals(VPSConfig.getAttribute("EXTERNAL_CRYPTO_ALG")) && !"N".equals(VPSConfig.getAttribute("EXTERNAL_CRYPTO_ALG"))) {
        String customKey = VPSConfig.getAttribute("CUSTOMER_CRYPTO_KEY");
        try {
          encryptedPW = Encryptogram.encryptOp(newPasswd, customKey);
        } catch (Exception ee) {
          ee.printStackTrace();
          JspHelper.sendError(request, response, ee);
          return;
        }
      } else {
        encryptedPW = VPSUtility.myCrypto(100, newPasswd, "123456", 20);
      }
  
      userInfo.set(UserInfo.PASSWORD, encryptedPW);
  
      // Only the password field changes; the record is saved back with all other fields as loaded.
      dbHelper.saveUser(userInfo);
    } finally {
      if (dbHelper != null) {
        dbHelper.close();
      }
    }

    try {
      String fileName = VPSUtility.determineFileName(request, "pwchange") + ".txt";
      String subjectFile = VPSUtility.determineFileName(request, "subjects") + ".txt";
      PasswordChangeEmail pwEmail = new PasswordChangeEmail(email,
          fileName, userId, newPasswd, subjectFile);
      pwEmail.sendMail();
      // Success is reported through sendError with SUCCESS_TITLE, which this code uses as its
      // general message page.
      JspHelper.sendError(request, response, labels.SUCCESS_TITLE, labels.MSG_ADM_CHANGE_USER_PW_OK, false);
    } catch (Exception e) {
      // For the warning text the id is turned back into an ISO-8859-1 string, reversing the
      // conversion made at the start of the method.
      String fmtStr = "" + labels.USER + " '" + new String(userId.getBytes("GBK"),"ISO-8859-1") + "' " +
          labels.MSG_PW_CHANGED + newPasswd;

      fmtStr = fmtStr + ", " + labels.MSG_EMAIL_FAIL;
      JspHelper.sendError(request, response, labels.WARNING_TITLE, fmtStr, false);
    }
  }

  private void doModifyProfile(HttpServletRequest request,
                               HttpServletResponse response) throws DbException,
                                                                    ServletException,
                                                                    IOException {
    String userId = request.getParameter("userId");
    userId = new String(userId.getBytes("ISO-8859-1"),"GBK");
    String userName = request.getParameter("userName");
    String email = request.getParameter("email");
    String phone = request.getParameter("phone");
    String expiration = request.getParameter("expiration");
    String active = request.getParameter("active");
    // Computed for every request, but stored only when cell-phone authentication is enabled in the
    // configuration.
    String mobileAuth = "on".equals(request.getParameter("mobileAuth")) ? "1" : "0";
    String hardwareId = request.getParameter("hardwareBinding");
    
    VPSMessage labels = VPSUtility.getVpsMessageObject(request);
 // check for valid user id
    if (userId == null || userId.equals("")) {
      JspHelper.sendError(request, response, labels.ERROR_TITLE, labels.MSG_ADM_NO_USER_ID, false);
      return;
    }
    if (expiration != null && expiration.length() > 0) {
      try {
        //yyyy-MM-dd
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
        fmt.parse(expiration);
      } catch (Exception ee) {
        JspHelper.sendError(request, response, labels.ERROR_TITLE, labels.MSG_ADM_INVALID_DATE, false);
        return;
      }
    }
 
    userId = userId.trim();
    DbHelper dbHelper = null;
    
    try {
      dbHelper = DbHelper.getInstance();
      UserInfo userInfo = dbHelper.getUser(userId);
      // The previous active flag must be read before ACTIVE is overwritten below; it is what
      // detects a change from inactive to active.
      String oldActiveState = userInfo.get(UserInfo.ACTIVE);
      userInfo.set(UserInfo.FIRST_NAME, userName); // userName
      userInfo.set(UserInfo.EMAIL, email); // email
      userInfo.set(UserInfo.PHONE, phone); // phone
      // Unlike doAddUser, the profile fields are overwritten with whatever the request holds,
      // including values that are absent.
      userInfo.set(8, expiration); // expiration
      userInfo.set(UserInfo.HARDWARE_BINDING, hardwareId);
      userInfo.set(UserInfo.ACTIVE, "on".equals(active) ? "Y" : "N");

      if(VPSConfig.getAuthentication().isCellPhoneEnabled()){
        userInfo.set(UserInfo.AUTH_TYPE, mobileAuth);
      }

      dbHelper.saveUser(userInfo);

      //Assign the user to the selected user groups
      Enumeration params = request.getParameterNames();
      ArrayList groups = new ArrayList();
      while (params.hasMoreElements()) {
        String param = (String) params.nextElement();
        if (param.startsWith("sel_")) {
          groups.add(param.substring(4));
        }
      }
      dbHelper.assignGroups(userId, groups);
      //if user becomes active, send notification
      if("N".equals(oldActiveState) && "on".equals(active)){
        try {
          String fileName = VPSUtility.determineFileName(request,"activeuser") + ".txt";
          String subjectFile = VPSUtility.determineFileName(request, "subjects") + ".txt";
          
          ActiveUserEmail activeEmail = new ActiveUserEmail(email,
              fileName, userId, subjectFile);
          activeEmail.sendMail();

        } catch (Exception e) {
            if (DebugScheme.isDebugEnabled()) {
              e.printStackTrace();
            }
          String fmtStr = "" + labels.USER + " '" + userId + "' " +
              labels.MSG_ADM_ACTIVE_USER + ", " + 
              labels.MSG_EMAIL_FAIL;
          JspHelper.sendError(request, response, labels.WARNING_TITLE, fmtStr, "/servlet/AdmServlet?handler=UserMgr", false);
          // Returning from inside the try still runs the finally block, so the DbHelper is closed,
          // and the forward below is skipped because the warning page was already sent.
          return ;
        }
      }
    } finally {
      if (dbHelper != null) {
        dbHelper.close();
      }
    }
    request.getRequestDispatcher("/servlet/AdmServlet?handler=UserMgr").forward(request, response);
  }

  private void doUserGroup(HttpServletRequest request,
                           HttpServletResponse response) throws DbException,
                                                                ServletException,
                                                                IOException {
    String userId = request.getParameter("userId");
    userId = new String(userId.getBytes("ISO-8859-1"),"GBK");
    String referrer = request.getParameter("referer");
    DbHelper dbHelper = null;
    try {
      VPSMessage labels = VPSUtility.getVpsMessageObject(request);
      dbHelper = DbHelper.getInstance();
      // The group list is placed in the "groupEntry" request attribute before any check, for the
      // JSP that is forwarded to.
      ArrayList userGroups = dbHelper.getGroups();
      request.setAttribute("groupEntry", userGroups);
      
      // An empty userId is accepted only when the "referer" parameter is "userAdd", since a user
      // being added has no stored id yet.
      if (!"userAdd".equals(referrer) && (userId == null || userId.length() == 0)) {
        JspHelper.sendError(request, response, labels.ERROR_TITLE,
            labels.MSG_ADM_NO_USER_ID, false);
        return;
      }
      // The forward happens inside the try, so the DbHelper stays open while the JSP renders and
      // is closed afterwards.
      request.getRequestDispatcher("/jsp/" + VPSUtility.determineFileName(request, "admUserGroup") + ".jsp").forward(request,
          response);
    } finally {
      if (dbHelper != null) {
        dbHelper.close();
      }
    }

  }

  private void doUserCertificate(HttpServletRequest request,
                                 HttpServletResponse response) throws DbException,
                                                              ServletException,
                                                              IOException {
    // Stores the "cert" parameter as given into the user's CERTIFICATE field, then shows the
    // profile page.
    String userId = request.getParameter("userId");
    userId = new String(userId.getBytes("ISO-8859-1"),"GBK");
    String certificate = request.getParameter("cert");

    VPSMessage labels = VPSUtility.getVpsMessageObject(request);
    // check for valid user id
    if (userId == null || userId.equals("")) {
      JspHelper.sendError(request, response, labels.ERROR_TITLE,
          labels.MSG_ADM_NO_USER_ID, false);
      return;
    }
    userId = userId.trim();
    DbHelper dbHelper = null;
    try {
      dbHelper = DbHelper.getInstance();
      UserInfo userInfo = dbHelper.getUser(userId);

      userInfo.set(UserInfo.CERTIFICATE, certificate);
      dbHelper.saveUser(userInfo);

    } finally {
      if (dbHelper != null) {
        dbHelper.close();
      }
    }
    request.getRequestDispatcher("/jsp/" + VPSUtility.determineFileName(request, "admUserProfile") + ".jsp").forward(request,
        response);
  }

  private void doCreateUserCertificate(HttpServletRequest request,
                                       HttpServletResponse response) throws DbException,
                                                                            ServletException,
                                                                            IOException {
    String userId = request.getParameter("userId");
    userId = new String(userId.getBytes("ISO-8859-1"),"GBK");
    // check for valid user id
    VPSMessage labels = VPSUtility.getVpsMessageObject(request);
    if (userId == null || userId.equals("")) {
      JspHelper.sendError(request, response, labels.ERROR_TITLE,
                          labels.MSG_ADM_NO_USER_ID, false);
      return;
    }
    userId = userId.trim();

    DbHelper dbHelper = null;
    try {
      dbHelper = DbHelper.getInstance();
      UserInfo userInfo = dbHelper.getUser(userId);
      
      // The user's USER_NO is used as the certificate serial number. A value that is not a number
      // throws NumberFormatException, which is not caught here.
      long serialNumber = Long.parseLong(userInfo.get(UserInfo.USER_NO));
      // A fresh random password protects the PKCS12 bundle, and it is returned to the caller next
      // to the bundle.
      String password = VPSUtility.genPassword();
      Object[] cert = generateCert(userId, serialNumber, password);
      
      Base64.Encoder encoder = Base64.getMimeEncoder();
      // The MIME encoder wraps lines with CRLF; removing CR and LF gives a single line for the
      // "password:base64" body written below.
      String base64Str = encoder.encodeToString((byte[]) cert[0]).replaceAll("\r", "").replaceAll("\n", "");

      // The stored certificate is MIME-encoded, line breaks included, unlike the bundle sent in
      // the response.
      userInfo.set(UserInfo.CERTIFICATE, encoder.encodeToString(((X509Certificate)cert[1]).getEncoded()));
      dbHelper.saveUser(userInfo);
      PrintWriter out = response.getWriter();
      // The body is written as "password:base64-of-PKCS12". The split on the first colon is
      // unambiguous because Base64 output never contains a colon.
      out.write(new StringBuffer().append(password).append(":").append(base64Str).toString());
      
    } catch (GeneralSecurityException e) {
      VPSLogger.log(e);     
      JspHelper.sendError(request, response, e);
    } finally {
      if (dbHelper != null) {
        dbHelper.close();
      }
    }
  }

  private void doRevokeCertificate(HttpServletRequest request,
                       HttpServletResponse response) throws DbException,
                                                            ServletException,
                                                            IOException {
    String userId = request.getParameter("userId");
    userId = new String(userId.getBytes("ISO-8859-1"),"GBK");
    // check for valid user id
    VPSMessage labels = VPSUtility.getVpsMessageObject(request);
    if (userId == null || userId.equals("")) {
      JspHelper.sendError(request, response, labels.ERROR_TITLE,
                          labels.MSG_ADM_NO_USER_ID, false);
      return;
    }
    userId = userId.trim();

    DbHelper dbHelper = null;
    try {
      dbHelper = DbHelper.getInstance();
      UserInfo userInfo = dbHelper.getUser(userId);
      
      // The serial to revoke is the user's USER_NO, the same number generateCert used as the
      // certificate serial.
      BigInteger serialNumber = BigInteger.valueOf(Long.parseLong(userInfo.get(UserInfo.USER_NO)));
      
      Object[] ca = new CertUtil(null).getCA();
      X509Certificate caCert = (X509Certificate)ca[0];
      PrivateKey caKey = (PrivateKey) ca[1];
      
      // Both files sit in catalina.home/data; ca.tmp holds the new CRL until it replaces ca.crl.
      File crlFile = new File(new StringBuffer().append(System.getProperty("catalina.home")).append(File.separator).append("data").append(File.separator).append("ca.crl").toString());
      File tmpFile = new File(new StringBuffer().append(System.getProperty("catalina.home")).append(File.separator).append("data").append(File.separator).append("ca.tmp").toString());
      X509CRL previousCRL = null;
      // When a CRL already exists it is parsed and passed to BCUtil.createCRL with the new serial.
      // When none exists, null is passed and the CRL is built from this serial alone.
      if(crlFile.exists()){
        CertificateFactory factory = CertificateFactory.getInstance("X.509"); 
        InputStream in = new FileInputStream(crlFile);
        previousCRL = (X509CRL) factory.generateCRL(in);
        in.close();
      }
      X509CRL crl = BCUtil.createCRL(caCert.getPublicKey(), caKey, caCert.getSubjectX500Principal(), serialNumber, previousCRL);
      
      // write the new CRL to a temporary file, then replace the old one
      FileOutputStream fout = new FileOutputStream(tmpFile);
      fout.write(crl.getEncoded());
      fout.close();
      crlFile.delete();
      tmpFile.renameTo(crlFile);
      // Clearing CERTIFICATE to an empty string marks the user as having no current certificate.
      userInfo.set(UserInfo.CERTIFICATE, "");
      dbHelper.saveUser(userInfo);
      
    } catch (GeneralSecurityException e) {
      VPSLogger.log(e);     
      JspHelper.sendError(request, response, e);
    } finally {
      if (dbHelper != null) {
        dbHelper.close();
      }
    }
  }

  private void doUpdateHardwareId(HttpServletRequest request,
                                  HttpServletResponse response) throws DbException,
                                                                       ServletException,
                                                                       IOException {
    // All three parameters are required; if any is missing the request fails with
    // MSG_INVALID_PARAMETER and nothing is read from the database.
    String userNo = request.getParameter("userNo");
    String hardwareId = request.getParameter("hardwareId");
    String status = request.getParameter("status");

    VPSMessage labels = VPSUtility.getVpsMessageObject(request);
    if (userNo == null || hardwareId == null || status == null) {
      JspHelper.sendError(request, response, labels.ERROR_TITLE,
                          labels.MSG_INVALID_PARAMETER, false);
      return;
    }

    DbHelper dbHelper = null;
    try {
      dbHelper = DbHelper.getInstance();
      UserHardware userHardware = dbHelper.getUserHardware(userNo, hardwareId);
      if (userHardware != null) {
        // Only the exact value "Add" sets STATUS "2"; any other status value sets "1". A user and
        // hardware pair with no record is skipped.
        if ("Add".equals(status)) {
          userHardware.set(UserHardware.STATUS, "2");
        } else {
          userHardware.set(UserHardware.STATUS, "1");
        }
        dbHelper.saveUserHardware(userHardware);
      }
    } finally {
      if (dbHelper != null) {
        dbHelper.close();
      }
    }
    // "OK" is written after the DbHelper is closed, whether or not a hardware record was found.
    response.getWriter().write("OK");
  }
  
  private void doIssueCertificate(HttpServletRequest request,
                                  HttpServletResponse response) throws DbException,
                                                           ServletException,
                                                           IOException {
    String userId = request.getParameter("userId");
    userId = new String(userId.getBytes("ISO-8859-1"),"GBK");
    // check for valid user id
    VPSMessage labels = VPSUtility.getVpsMessageObject(request);
    if (userId == null || userId.equals("")) {
      JspHelper.sendError(request, response, labels.ERROR_TITLE,
                          labels.MSG_ADM_NO_USER_ID, false);
      return;
    }
    userId = userId.trim();

    DbHelper dbHelper = null;
    try {
      dbHelper = DbHelper.getInstance();
      UserInfo userInfo = dbHelper.getUser(userId);

      // The same path as doCreateUserCertificate, except that the bundle goes back as a file and
      // its password is the fixed value given here.
      Object[] cert = generateCert(userId, Long.parseLong(userInfo.get(UserInfo.USER_NO)), "password");

      Base64.Encoder encoder = Base64.getMimeEncoder();

      userInfo.set(UserInfo.CERTIFICATE, encoder.encodeToString(((X509Certificate)cert[1]).getEncoded()));
      dbHelper.saveUser(userInfo);
      // The content type and the attachment header, named after the user id with a .pfx extension,
      // must be set before the output stream is written.
      response.setContentType("application/octet-stream");
      response.setHeader("Content-disposition", new StringBuffer().append("attachment; filename=").append(userId).append(".pfx").toString());

      OutputStream out = response.getOutputStream();
      out.write((byte[]) cert[0]);
      out.close();
    } catch (GeneralSecurityException e) {
      VPSLogger.log(e);     
      JspHelper.sendError(request, response, e);
    } finally {
      if (dbHelper != null) {
        dbHelper.close();
      }
    }
  }
  
  /**
   * Returns a two-element array: index 0 holds the PKCS12 bytes (key, certificate and CA
   * certificate), and index 1 holds the X509Certificate. Callers cast by position.
   */
  private Object[] generateCert(String userId, long serialNumber, String password) throws GeneralSecurityException, IOException {
    final KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    kpg.initialize(1024);
    // A new 1024-bit RSA key pair is made for each call, so each issued certificate has its own
    // key.
    final KeyPair keyPair = kpg.generateKeyPair();
    
    Object[] ca = new CertUtil(null).getCA();
    X509Certificate caCert = (X509Certificate)ca[0];
    PrivateKey caKey = (PrivateKey) ca[1];

    // build the subject name
    String caName = caCert.getSubjectX500Principal().getName();
    String principal =  userId;
    // The subject copies the CA's distinguished name with the CN value swapped for userId.
    // "CN=Root,O=Org,C=X" becomes "CN=alice,O=Org,C=X". With CN as the last attribute nothing
    // follows it, and with no CN the subject is the bare userId.
    int idx = caName.indexOf("CN=");
    if (idx >= 0) {
      principal = new StringBuffer().append(caName.substring(0, idx + 3)).append(principal).toString();
      idx = caName.indexOf(",", idx);
      if (idx >= 0) {
        principal = new StringBuffer().append(principal).append(caName.substring(idx)).toString();
      }
    }
    // The serial number and 2*60 are passed to BCUtil.createCert unchanged; the certificate is
    // signed with the CA key and names the CA as issuer.
    X509Certificate cert = BCUtil.createCert(keyPair.getPublic(), caKey, caCert.getPublicKey(), caCert.getSubjectX500Principal(), principal, serialNumber, 2*60);
    KeyStore ks = KeyStore.getInstance("PKCS12");
    // Loading with a null stream gives an empty in-memory PKCS12 store, ready for the single entry
    // below.
    ks.load(null, password.toCharArray());

    // The chain runs from the user certificate to the CA certificate, the order setKeyEntry
    // expects.
    X509Certificate[] certChain = new X509Certificate[2];
    certChain[0] = cert;
    certChain[1] = caCert;
    // The private key is stored under the alias "vps", protected by the same password as the
    // store.
    ks.setKeyEntry("vps", keyPair.getPrivate(), password.toCharArray(), certChain);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ks.store(out, password.toCharArray());
    out.close();
    return new Object[] { out.toByteArray(), cert };
  }
}
