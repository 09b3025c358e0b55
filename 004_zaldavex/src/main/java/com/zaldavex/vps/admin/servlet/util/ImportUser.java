/*
 * Imports user accounts in one of three steps, chosen by the action parameter. With load, users
 * are listed from an LDAP or Active Directory server using the credentials in the request, and the
 * list is kept in the session under IMPORT_USERS. A later import request then saves the entries
 * whose sel_ index was ticked. With upload, a multipart CSV file is parsed and each row becomes a
 * database user with an encoded password and group assignments. VPSException and IOException are
 * turned into error pages at the end of the handler.
 */
package com.zaldavex.vps.admin.servlet.util;

import com.elvivik.crypto.Encryptogram;
import com.zaldavex.vps.admin.util.JspHelper;
import com.zaldavex.vps.auth.AdLogin;
import com.zaldavex.vps.auth.KerberosLogin;
import com.zaldavex.vps.auth.LdapLogin;
import com.zaldavex.vps.auth.LoginHelper;
import com.zaldavex.vps.auth.UserData;
import com.zaldavex.vps.util.CSVTokenizer;
import com.zaldavex.vps.util.MultipartParser;
import com.zaldavex.vps.util.UploadFile;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.VPSException;
import com.zaldavex.vps.util.VPSLogger;
import com.zaldavex.vps.util.VPSMessage;
import com.zaldavex.vps.util.VPSUtility;
import com.zaldavex.vps.util.auth.LdapAuthentication;
import com.zaldavex.vps.util.db.DbHelper;
import com.zaldavex.vps.util.db.GroupInfo;
import com.zaldavex.vps.util.db.UserInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ImportUser
    implements ActionHandler {
  public ImportUser() {
  }

  public void handleIt(HttpServletRequest request,
                       HttpServletResponse response) throws IOException,
      ServletException {
    String strAction = request.getParameter("action");
    String strSource = request.getParameter("type");
    VPSMessage vpsMessageObject = VPSUtility.getVpsMessageObject(request);
    try{
      if (strAction.equals("load")) {
        ArrayList alUser = null;
        // For LDAP, blank id and mail attribute names default to uid and mail before the directory
        // is searched.
        if ("LDAP".equals(strSource)) {
          String strUserName = request.getParameter("userName");
          String strPassword = request.getParameter("password");
          String strSearchDN = request.getParameter("searchDn");
          String strIdField = request.getParameter("idField");
          String strMailField = request.getParameter("mailField");

          if (strIdField == null || strIdField.length() == 0) {
            strIdField = "uid";
          }

          if (strMailField == null || strMailField.length() == 0) {
            strMailField = "mail";
          }

          LdapLogin loginHelper = new LdapLogin();
          alUser = loginHelper.list(strUserName, strPassword, strSearchDN,
                                    strIdField, strMailField);
          
          // After the listing call returns, the credentials and attribute names used are written
          // into the LDAP authentication settings and the configuration is saved.
          LdapAuthentication lg = VPSConfig.getAuthentication().getLdap();
          
          lg.setAdminName(strUserName);
          lg.setPassword(strPassword);
          lg.setIdField(strIdField);
          lg.setMailField(strMailField);
          
          VPSConfig.saveConfig();
        } else if ("ACTIVE_DIRECTORY".equals(strSource)) {
          String strUserName = request.getParameter("userName");
          String strPassword = request.getParameter("password");
          AdLogin adHelper = null;
          // The configured AD authentication type selects the helper: GSSAPI, compared without
          // regard to case, uses the Kerberos variant, and any other value uses the plain one.
          if("GSSAPI".equalsIgnoreCase(VPSConfig.getAuthentication().getAd().getAuthenticationType())){
            adHelper = new KerberosLogin();
          }else{
            adHelper = new AdLogin();
          }
          // A failed AD listing is swallowed here. That leaves alUser null, so the login error
          // below is shown.
          try {
            alUser = adHelper.list(strUserName, strPassword);
          } catch(VPSException e) {}
        }

        // alUser is also still null when type is neither LDAP nor ACTIVE_DIRECTORY.
        if (alUser == null) {
          JspHelper.sendError(request, response,
                              vpsMessageObject.ERROR_TITLE,
                              vpsMessageObject.MSG_LOGIN_ERR, false);
          return;
        }

        // The list is kept in the session because the import step refers to users only by their
        // index in it.
        HttpSession session = request.getSession();
        session.setAttribute("IMPORT_USERS", alUser);

        RequestDispatcher rdDispatcher = request.getRequestDispatcher("" +
            VPSUtility.determineFileName(request,
                                         "/jsp/admImportUser") + ".jsp");
        rdDispatcher.forward(request, response);
      } else if (strAction.equals("import")) {
        HttpSession session = request.getSession();
        ArrayList alUser = (ArrayList)session.getAttribute("IMPORT_USERS");

        String strAuthType = request.getParameter("userType");

        // Unless the form chose type 1, the auth type follows the source: 3 for LDAP and 2 for
        // Active Directory. Any other source keeps the submitted value.
        if (!"1".equals(strAuthType)) {
          if ("LDAP".equals(strSource)) {
            strAuthType = "3";
          } else if ("ACTIVE_DIRECTORY".equals(strSource)) {
            strAuthType = "2";
          }
        }

        Enumeration enumParam = request.getParameterNames();
        if (enumParam != null) {
          while (enumParam.hasMoreElements()) {
            String strParam = (String) enumParam.nextElement();

            // Each ticked box is named sel_ plus the list index; for example sel_4 saves the fifth
            // user of the loaded list. This needs the list stored by an earlier load in the same
            // session.
            if (strParam.startsWith("sel_")) {
              UserData udUser = (UserData) alUser.get(Integer.parseInt(
                  strParam.substring(4)));

              LoginHelper.saveUser(udUser, strAuthType);
            }
          }
        }

        RequestDispatcher rdDispatcher = request.getRequestDispatcher("" +
            VPSUtility.determineFileName(request,
                                         "/jsp/admImportUser") + ".jsp");
        rdDispatcher.forward(request, response);
      } else if (strAction.equals("upload")) {
        UploadFile upfUpload = null;
        HashMap hmUpload = null;

        DbHelper dbHelper = null;
        try {
          InputStream is = request.getInputStream();
          // The whole request body is parsed as multipart form data. Any failure is logged and
          // reported as an invalid parameter before anything is saved.
          hmUpload = new MultipartParser().parse(is, request.getContentType());
          is.close();
        } catch (Exception e) {
          VPSLogger.log(e);

          JspHelper.sendError(request, response,
                              vpsMessageObject.ERROR_TITLE,
                              vpsMessageObject.MSG_INVALID_PARAMETER, false);
          return;
        }

        upfUpload = (UploadFile) hmUpload.get("userFile");

        if (upfUpload == null) { // no file
          JspHelper.sendError(request, response,
                              vpsMessageObject.ERROR_TITLE,
                              vpsMessageObject.MSG_INVALID_PARAMETER, false);
          return;
        }

        // The file bytes are decoded as ISO-8859-1, which turns each byte into exactly one
        // character, and the text is then split on commas.
        CSVTokenizer tkUser = new CSVTokenizer(new String(upfUpload.
            getFileContent(),
            "ISO-8859-1"),
                                               ',');

        try {
          dbHelper = DbHelper.getInstance();

          String strToken = null;
          // The limit is checked before every row unless LICENSE_MODE is CONCURRENT_USER_MODE.
          // Reaching it throws VPSException, which the outer handler reports as the user-limit
          // error; rows saved before that point stay saved.
          int nLimit =  VPSUtility.myDecrypt(VPSConfig.getMaxUsers(), 18);

          while ( (strToken = tkUser.nextToken()) != null) {
            if(!"CONCURRENT_USER_MODE".equals(VPSConfig.getAttribute("LICENSE_MODE"))){
              if( dbHelper.getUserCount() >= nLimit ){
                throw new VPSException("Exceed max host limitation");
              }	
            }

            // An empty first field is treated as a blank line and skipped.
            if (strToken.length() == 0) {
              tkUser.skipLF();
              continue;
            }

            // Fields are read in a fixed order: id, password, display name, mail, groups,
            // location, phone, mobile, IM address, IM flag, IM friend and IM register id.
            String strUserID = strToken;
            String strPassword = tkUser.nextToken();
            String strDisplayName = tkUser.nextToken();
            String strMail = tkUser.nextToken();
            String strGroup = tkUser.nextToken();
            String strLocation = tkUser.nextToken();
            String strPhone = tkUser.nextToken();
            String strMobile = tkUser.nextToken();
            String strIMAddress = tkUser.nextToken();
            String strEnableIM = tkUser.nextToken();
            String strIMFriend = tkUser.nextToken();
            String strIMRegisterId = tkUser.nextToken();

            // An empty IM address is stored as an empty string, and an empty IM flag defaults to
            // 1.
            if (strIMAddress == null || strIMAddress.length() == 0) {
              strIMAddress = "";
            }

            if (strEnableIM == null || strEnableIM.length() == 0) {
              strEnableIM = "1";
            }

            // Moves to the next line, so any fields beyond the twelve read above are ignored.
            tkUser.skipLF();

            // A missing display name falls back to the user id, and a missing mail, location or
            // phone falls back to an empty string.
            UserInfo uiUser = new UserInfo();
            uiUser.set(UserInfo.USER_ID, strUserID);
            uiUser.set(UserInfo.FIRST_NAME,
                       (strDisplayName == null) ? strUserID : strDisplayName);
            uiUser.set(UserInfo.EMAIL, (strMail == null) ? "" : strMail);
            uiUser.set(UserInfo.CERTIFICATE, (strLocation == null) ? "" : strLocation);
            uiUser.set(UserInfo.PHONE, (strPhone == null) ? "" : strPhone);
            uiUser.set(8, strMobile);
            uiUser.set(UserInfo.ACTIVE, strIMAddress);
            uiUser.set(UserInfo.USER_SOURCE, strEnableIM);
            uiUser.set(UserInfo.USER_PRIVILEGES, strIMFriend);
            uiUser.set(UserInfo.AUTH_TYPE, strIMRegisterId);


            // A blank password is replaced by a generated one before it is encoded.
            if (strPassword == null || strPassword.length() == 0) {
              strPassword = VPSUtility.genPassword();
            }

            String strEncPW = null;
            // A password starting with {MD} is stored as given, without the prefix; for example
            // {MD}abc stores abc.
            if(strPassword.startsWith("{MD}")){
              strEncPW = strPassword.substring(4);                    
            }else{
              // Any EXTERNAL_CRYPTO_ALG value other than null, empty, 0 or N selects encryption
              // with CUSTOMER_CRYPTO_KEY. A failure there ends the upload with a ServletException.
              // All other cases use the built-in routine below.
              if(VPSConfig.getAttribute("EXTERNAL_CRYPTO_ALG") != null
                  && !"".equals(VPSConfig.getAttribute("EXTERNAL_CRYPTO_ALG"))  && !"0".equals(VPSConfig.getAttribute("EXTERNAL_CRYPTO_ALG"))
                  && !"N".equals(VPSConfig.getAttribute("EXTERNAL_CRYPTO_ALG"))){
                String strCP = VPSConfig.getAttribute("CUSTOMER_CRYPTO_KEY");

                try {
                  strEncPW = Encryptogram.encryptOp(strPassword, strCP);
                }catch(Exception e){
                  e.printStackTrace();
                  throw new ServletException(e);
                }
              }else{
                strEncPW = VPSUtility.myCrypto(
                    100,
                    strPassword, "123456",
                    20);
              }
            }

            uiUser.set(UserInfo.PASSWORD, strEncPW);
            // Users imported from a CSV file are always stored with user type 1.
            uiUser.set(UserInfo.USER_TYPE, "1");
            dbHelper.saveUser(uiUser);

            ArrayList alGroups = new ArrayList();

            // The group field lists group names separated by |. Names with no matching group are
            // skipped. assignGroups runs for every row, with an empty list when the field is
            // absent.
            if (strGroup != null) {
              String[] arrGroup = strGroup.split("\\|");

              for (int i = 0; i < arrGroup.length; i++) {
                GroupInfo giGroup = dbHelper.
                                    getGroupByName(arrGroup[i]);
                if (giGroup != null) {
                  alGroups.add(giGroup.get(GroupInfo.GROUP_ID));
                }
              }
            }

            dbHelper.assignGroups(strUserID, alGroups);
          }
        } finally {
          if (dbHelper != null) {
            dbHelper.close();
          }
        }

        RequestDispatcher rdDispatcher = request.getRequestDispatcher("" +
            VPSUtility.determineFileName(request, "/jsp/admImportUser") + ".jsp");
        rdDispatcher.forward(request, response);
      }
    }catch(VPSException e){
      JspHelper.sendError(request, response,
                          vpsMessageObject.ERROR_TITLE,
                          vpsMessageObject.MSG_ADM_EXCEED_USER_LIMIT, false);
      return;    
    }
    catch (IOException ie) {
      JspHelper.sendError(request, response,
                          vpsMessageObject.ERROR_TITLE,
                          ie.getMessage(), false);
      return;    }
  }
}
