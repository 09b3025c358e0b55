/*
 * Lets a logged-in account that is not itself a sub-user create, edit, reset passwords for, delete
 * and assign hosts to the sub-user accounts it owns. handleRequest picks one private handler from
 * the cmd parameter. Each handler that touches the database opens a DbHelper, does its work and
 * closes the helper in a finally block before it builds the response. Ownership means a user
 * record's MASTER_USER equals the caller's id; modifySubuser, resetPassword, deleteSubuser and
 * assignHosts check it through isSubuserOf before changing a record. Results go back through
 * JspHelper.sendErrorPage with the subuser list page as the target, except showHosts, which
 * forwards instead.
 */
package com.zaldavex.vps.application.servlet.util;

import com.elvivik.crypto.Encryptogram;
import com.zaldavex.vps.application.util.JspHelper;
import com.zaldavex.vps.util.Authentication;
import com.zaldavex.vps.util.DebugScheme;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.VPSLogger;
import com.zaldavex.vps.util.VPSMessage;
import com.zaldavex.vps.util.VPSUtility;
import com.zaldavex.vps.util.db.DbException;
import com.zaldavex.vps.util.db.DbHelper;
import com.zaldavex.vps.util.db.HostInfo;
import com.zaldavex.vps.util.db.UserInfo;
import com.zaldavex.vps.util.mail.NewUserEmail;
import com.zaldavex.vps.util.mail.PasswordChangeEmail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class AppSubuserMgmt
{

  public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, ServletException
  {
     String creatorId = JspHelper.getUserId(request);
     String userType = JspHelper.getUserType(request);
     // A missing login, or the user type "2" that addSubuser stores for sub-users, ends the
     // request here without writing a response, so sub-users cannot manage other sub-users.
     if (creatorId == null || "2".equals(userType))
     {
        return;
     }
     // A missing or unknown cmd matches no branch and likewise writes nothing.
     String cmd = request.getParameter("cmd");

     if ( "userAdd".equals(cmd))
     {
        addSubuser(request, response, creatorId);
     }
     else if ( "userMod".equals(cmd))
     {
        modifySubuser(request, response, creatorId);
     }
     else if ( "resetPwd".equals(cmd))
     {
        resetPassword(request, response, creatorId);
     }
     else if ("ShowHosts".equals(cmd))
     {
        showHosts(request, response, creatorId);
     }
     else if ("DeleteSubuser".equals(cmd))
     {
        deleteSubuser(request, response, creatorId);
     }
     else if ("AssignHosts".equals(cmd))
     {
        assignHosts(request, response, creatorId);
     }
  }

  /**
   * Creates a sub-user owned by creatorId with a generated password, saves it in encoded form,
   * then emails the plain password. All request validation runs before any database access. An
   * existing user id or a reached licence limit stops the save. A null message after the try means
   * a newly saved user without directory authentication, and only that case sends the welcome
   * email.
   */
  private void addSubuser(HttpServletRequest request, HttpServletResponse response, String creatorId) throws ServletException, IOException
  {
    String userId = request.getParameter("userId");
    String firstname = request.getParameter("firstname");
    String email = request.getParameter("email");
    String enable = request.getParameter("enable");

    // Generated once so the same plain value is both encoded for storage and later put into the
    // email and the result message.
    String password = VPSUtility.genPassword();
    VPSMessage vpsMessage = VPSUtility.getVpsMessageObject(request);
    if (userId == null || userId.equals(""))
    {
      JspHelper.sendErrorPage(request, response, vpsMessage.MSG_ADM_NO_USER_ID);
      return;
    }

    // The checks run on the raw parameter; the trim happens later inside the try, so a padded
    // value is validated untrimmed.
    if (VPSUtility.checkLegalString(userId) == false)
    {
      JspHelper.sendErrorPage(request, response, vpsMessage.USER_ID + " '" +userId+"' " +vpsMessage.ILLEGAL_USER_ID);
      return;
    }

    // Only an absent parameter is refused; an empty email passes.
    if (email == null)
    {
      JspHelper.sendErrorPage(request, response, vpsMessage.MSG_ADM_NO_EMAIL);
      return;
    }

    if (firstname == null)
    {
      firstname = "";
    }

    String enableFlag = "N";
    // Any value other than exactly "N", including a missing parameter, enables the account.
    if (!"N".equals(enable))
    {
      enableFlag = "Y";
    }

    DbHelper dbh = null;
    String message = null;
    try
    {
      // Trimmed before it becomes the key for both the duplicate lookup and the save.
      userId = userId.trim();
      UserInfo user = new UserInfo();

      user.set(UserInfo.USER_ID, userId);
      user.set(UserInfo.FIRST_NAME, firstname);
      user.set(UserInfo.EMAIL, email);
      user.set(UserInfo.ACTIVE, enableFlag);
      user.set(UserInfo.USER_TYPE, "2");//set user to be sub-user.
      Authentication auth = VPSConfig.getAuthentication();
      // The user source is "2" when ACTIVE_DIRECTORY authentication is enabled and "1" otherwise;
      // the same check further down decides whether the email step is skipped.
      if (auth.isEnabled("ACTIVE_DIRECTORY"))
      {
        user.set(UserInfo.USER_SOURCE, "2");
      }
      else
      {
        user.set(UserInfo.USER_SOURCE, "1");
      }
      user.set(UserInfo.MASTER_USER, creatorId);

      String encodePW = null;

      // The built-in myCrypto encoding is used when EXTERNAL_CRYPTO_ALG is absent, empty, "0" or
      // "N"; any other value switches to Encryptogram with CUSTOMER_CRYPTO_KEY. resetPassword
      // repeats this exact choice, so both places must change together for passwords to be encoded
      // the same way.
      if(VPSConfig.getAttribute("EXTERNAL_CRYPTO_ALG") == null || "".equals(VPSConfig.getAttribute("EXTERNAL_CRYPTO_ALG")) || "0".equals(VPSConfig.getAttribute("EXTERNAL_CRYPTO_ALG")) || "N".equals(VPSConfig.getAttribute("EXTERNAL_CRYPTO_ALG")))
      {
         encodePW = VPSUtility.myCrypto(100, password, "123456", 20);
      }
      else
      {
         String password_key =  VPSConfig.getAttribute("CUSTOMER_CRYPTO_KEY");
         try
         {
            encodePW = Encryptogram.encryptOp(password, password_key);
         }
         catch(Exception ee)
         {
            ee.printStackTrace();
            // An encryption failure aborts the whole request as a ServletException; the finally
            // block still runs, with dbh still null at this point.
            throw new ServletException(ee);
         }
      }
      user.set(UserInfo.PASSWORD, encodePW);
      dbh = DbHelper.getInstance();

      // Duplicates are detected by lookup before saving, so an existing id gets the already-exists
      // message and nothing is written.
      UserInfo dbUser = dbh.getUser(userId);
      if (dbUser != null)
      {
        message = vpsMessage.MSG_ADM_USER_ALREADY_EXIST;
      }
      else
      {
        // The user cap applies unless LICENSE_MODE is CONCURRENT_USER_MODE, and the limit comes
        // from configuration in encoded form. Example: with a decoded limit of 10 and 10 stored
        // users, 10 >= 10 refuses the add.
        if (!"CONCURRENT_USER_MODE".equals(VPSConfig.getAttribute("LICENSE_MODE")))
        {
            int currentCount = dbh.getUserCount();
            String cMaxUsers = VPSConfig.getMaxUsers();
            int maxUsers = VPSUtility.myDecrypt(cMaxUsers, 18);
            if (currentCount >= maxUsers)
            {
              JspHelper.sendErrorPage(request, response, vpsMessage.MSG_ADM_EXCEED_USER_LIMIT);
              // Returning inside the try still runs the finally block, so the helper is closed.
              return;
            }
        }
        dbh.saveUser(user);
      }
      // Under directory authentication the success message is set here, which keeps message
      // non-null and skips the email step below.
      if (auth.isEnabled("ACTIVE_DIRECTORY"))
      {
        message = vpsMessage.MSG_ADM_ADD_NEW_USER_OK;
      }
    }
    catch (DbException e)
    {
      VPSLogger.log(e);
      JspHelper.sendErrorPage(request, response, vpsMessage.FAIL_ADD_NEW_USER + " '" + userId + "' " + vpsMessage.INTO_DB);
      return;
    }
    finally
    {
      if (dbh != null)
      {
        dbh.close();
      }
    }

    // The message first includes the plain password, so the password is still shown if sending the
    // email fails.
    if (message == null)
    {
        message = vpsMessage.MSG_ADM_ADD_NEW_USER_OK +" \"" +firstname+ "\" "+vpsMessage.MSG_PW_CHANGED+" \""+password+"\". ";
        try
        {
           String fileName = VPSUtility.determineFileName(request, "newuser")+".txt";
           String subjectFile = VPSUtility.determineFileName(request, "subjects")+".txt";
           NewUserEmail nuEmail = new NewUserEmail(email, fileName, userId, password,subjectFile);
           nuEmail.sendMail();
           // After a successful send the password is dropped from the displayed message.
           message = vpsMessage.MSG_ADM_ADD_NEW_USER_OK;

        }
        catch (Exception e)
        {
            if (DebugScheme.isDebugEnabled())
               e.printStackTrace();
            // Any exception from building or sending the email, not just a mail error, keeps the
            // password in the message and appends the email-failure note.
            message = message+vpsMessage.MSG_ADM_NEW_USER_EMAIL_FAIL;
        }
    }

    // determineFileName resolves the page path for this request before the .jsp suffix is
    // appended; every target in these handlers is built this way.
    String gotoUrl = VPSUtility.determineFileName(request, "/jsp/AppSubusers");
    gotoUrl = gotoUrl + ".jsp";
    JspHelper.sendErrorPage(request, response, message, gotoUrl);
  }

  /**
   * Updates the first name, email and enabled flag of an existing sub-user owned by creatorId. The
   * record is loaded first and saved back whole, so fields not set here, such as the password,
   * keep their stored values.
   */
  private void modifySubuser(HttpServletRequest request, HttpServletResponse response, String creatorId) throws ServletException, IOException
  {
    String userId = request.getParameter("userId");
    String firstname = request.getParameter("firstname");
    String lastname = request.getParameter("lastname");
    String email = request.getParameter("email");
    String enable = request.getParameter("enable");
    VPSMessage vpsMessage = VPSUtility.getVpsMessageObject(request);

    if (userId == null || userId.equals(""))
    {
      JspHelper.sendErrorPage(request, response, vpsMessage.MSG_ADM_NO_USER_ID);
      return;
    }

    if (VPSUtility.checkLegalString(userId) == false)
    {
      JspHelper.sendErrorPage(request, response, vpsMessage.USER_ID + " '" +userId+"' " +vpsMessage.ILLEGAL_USER_ID);
      return;
    }

    if (email == null)
    {
      JspHelper.sendErrorPage(request, response, vpsMessage.MSG_ADM_NO_EMAIL);
      return;
    }

    if (lastname == null)
    {
      lastname = "";
    }

    String enableFlag = "N";
    if (!"N".equals(enable))
    {
      enableFlag = "Y";
    }

    DbHelper dbh = null;
    try
    {
      userId = userId.trim();
      dbh = DbHelper.getInstance();
      UserInfo user = dbh.getUser(userId);
      // A missing user and a user owned by someone else both get the same does-not-exist page.
      if (!isSubuserOf(user, creatorId))
      {
        JspHelper.sendErrorPage(request, response, vpsMessage.USER_ID + " '" +userId+"' " +vpsMessage.DOES_NOT_EXIST);
        return;
      }

      // USER_TYPE and MASTER_USER are rewritten to the values the ownership check has just
      // confirmed, so this save keeps the user under the same owner.
      user.set(UserInfo.USER_ID, userId);
      user.set(UserInfo.FIRST_NAME, firstname);
      user.set(UserInfo.EMAIL, email);
      user.set(UserInfo.ACTIVE, enableFlag);
      user.set(UserInfo.USER_TYPE, "2");
      user.set(UserInfo.MASTER_USER, creatorId);

      dbh.saveUser(user);
    }
    catch (DbException e)
    {
      VPSLogger.log(e);
      JspHelper.sendErrorPage(request, response, vpsMessage.MSG_MOD_USER_PROF_FAIL);
      return;
    }
    finally
    {
      if (dbh != null)
      {
        dbh.close();
      }
    }

    String gotoUrl = VPSUtility.determineFileName(request, "/jsp/AppSubusers");
    gotoUrl = gotoUrl + ".jsp";
    JspHelper.sendErrorPage(request, response, vpsMessage.MSG_ADM_MOD_USER_PROF_OK, gotoUrl);
  }

  /** Whether user is a sub-user of creatorId's. */
  private static boolean isSubuserOf(UserInfo user, String creatorId)
  {
    // A null user, which getUser returns for an unknown id, yields false; otherwise the trimmed
    // caller id must exactly match the stored owner, case included.
    return user != null && creatorId.trim().equals(user.get(UserInfo.MASTER_USER));
  }

  /**
   * Replaces an owned sub-user's password with a newly generated one and saves the encoded form,
   * using the same encoding choice as addSubuser. It then emails the plain value and shows it in
   * the result message.
   */
  private void resetPassword(HttpServletRequest request, HttpServletResponse response, String creatorId) throws ServletException, IOException
  {
    String userId = request.getParameter("userId");
    String password = VPSUtility.genPassword();
    VPSMessage vpsMessage = VPSUtility.getVpsMessageObject(request);

    if (userId == null || userId.equals(""))
    {
      JspHelper.sendErrorPage(request, response, vpsMessage.MSG_ADM_NO_USER_ID);
      return;
    }

    String email = null;
    String firstname = null;
    DbHelper dbh = null;
    // Trimmed before the lookup; the trimmed id is also what the email and the failure message
    // use.
    userId = userId.trim();
    try
    {
      dbh = DbHelper.getInstance();
      UserInfo user = dbh.getUser(userId);
      if (!isSubuserOf(user, creatorId))
      {
        JspHelper.sendErrorPage(request, response, vpsMessage.USER_ID + " '" +userId+"' " +vpsMessage.DOES_NOT_EXIST);
        return;
      }

      // Copied out here because the record is only in scope inside the try, while the email is
      // sent after the helper is closed.
      firstname = user.get(UserInfo.FIRST_NAME);
      email = user.get(UserInfo.EMAIL);

      String encodePW = null;

      if(VPSConfig.getAttribute("EXTERNAL_CRYPTO_ALG") == null || "".equals(VPSConfig.getAttribute("EXTERNAL_CRYPTO_ALG")) || "0".equals(VPSConfig.getAttribute("EXTERNAL_CRYPTO_ALG")) || "N".equals(VPSConfig.getAttribute("EXTERNAL_CRYPTO_ALG")))
      {
         encodePW = VPSUtility.myCrypto(100, password, "123456", 20);
      }
      else
      {
         String password_key =  VPSConfig.getAttribute("CUSTOMER_CRYPTO_KEY");
         try
         {
            encodePW = Encryptogram.encryptOp(password, password_key);
         }
         catch(Exception ee)
         {
            ee.printStackTrace();
            throw new ServletException(ee);
         }
      }
      user.set(UserInfo.PASSWORD, encodePW);
      // The whole loaded record is saved back with only the password changed.
      dbh.saveUser(user);
    }
    catch (DbException e)
    {
      VPSLogger.log(e);
      JspHelper.sendErrorPage(request, response, vpsMessage.MSG_ADM_SET_NEW_PW_FAIL + " '" +userId+ "'. ");
      return;
    }
    finally
    {
      if (dbh != null)
      {
        dbh.close();
      }
    }

    // getSession(false) does not create a session, so without one the method ends after the save
    // with no page and no email.
    HttpSession session = request.getSession(false);
    if (session == null)
    {
      return;
    }

    String message = vpsMessage.USER+" "+firstname + " " +vpsMessage.MSG_PW_CHANGED + " \"" + password + "\". ";
    try
    {
       String fileName = VPSUtility.determineFileName(request, "pwchange")+".txt";
       String subjectFile = VPSUtility.determineFileName(request, "subjects")+".txt";
       PasswordChangeEmail pwChangeEmail = new PasswordChangeEmail(email, fileName, userId, password, subjectFile);
       pwChangeEmail.sendMail();
    }
    catch (Exception e)
    {
      // An email failure still shows the page; the note goes after the new password in the
      // message.
      message = message +vpsMessage.MSG_ADM_EMAIL_FAIL;
    }

    String redirectToUrl = VPSUtility.determineFileName(request, "/jsp/AppSubusers");
    redirectToUrl = redirectToUrl + ".jsp";
    JspHelper.sendErrorPage(request, response, message, redirectToUrl);
    return;
  }

  /**
   * Deletes each owned sub-user named by a request parameter of the form sub_<id>; the parameter's
   * value is ignored. Each id gets its own DbHelper, opened and closed inside the loop. Ids the
   * caller does not own are skipped silently. The first database error stops the loop, and
   * deletions already made stay in place.
   */
  private void deleteSubuser(HttpServletRequest request, HttpServletResponse response, String creatorId) throws ServletException, IOException
  {
    // delete the assigned hosts.
    Enumeration paramNames = request.getParameterNames();
    VPSMessage vpsMessage = VPSUtility.getVpsMessageObject(request);

    if (paramNames != null)
    {
       while (paramNames.hasMoreElements())
       {
          String param = (String)paramNames.nextElement();
          if ( param.startsWith("sub_") == false)
             continue;
          // Drops the four-character prefix and uses the rest as is, without trimming; for example
          // "sub_u1" gives "u1".
          String subuserId = param.substring(4);
          DbHelper dbh = null;
          try
          {
             dbh = DbHelper.getInstance();
             if (!isSubuserOf(dbh.getUser(subuserId), creatorId))
                continue;
             // Host assignments are removed before the user record itself is deleted.
             dbh.unAssignHost(subuserId);
             dbh.deleteUser(subuserId);
          }
          catch (DbException e)
          {
             VPSLogger.log(e);
             JspHelper.sendErrorPage(request, response, vpsMessage.MSG_ADM_DEL_USER_FM_DB_FAIL);
             return;
          }
          finally
          {
             if (dbh != null)
                dbh.close();
          }
       }
    }


    // The success message is shown even when every id was skipped or no sub_ parameter was sent.
    String message = vpsMessage.MSG_ADM_DEL_USER_OK;
    String gotoUrl = VPSUtility.determineFileName(request, "/jsp/AppSubusers");
    gotoUrl = gotoUrl + ".jsp";
    JspHelper.sendErrorPage(request, response, message, gotoUrl);
  }

  /**
   * Collects every parameter name starting with sub_, prefix included, into the SUB_USER_LIST
   * attribute and forwards to the main page with the user-hosts page as its inc parameter. No
   * database is read here.
   */
  private void showHosts(HttpServletRequest request, HttpServletResponse response, String creatorId) throws ServletException, IOException
  {
     Enumeration paramNames = request.getParameterNames();
     ArrayList subusers = new ArrayList();
     if (paramNames != null)
     {
        while (paramNames.hasMoreElements())
        {
           String subuserId = (String)paramNames.nextElement();
           if (subuserId.startsWith("sub_"))
              subusers.add(subuserId);
        }
     }
     request.setAttribute("SUB_USER_LIST", subusers);
     String forwardUrl = VPSUtility.determineFileName(request, "/jsp/AppMain");
     forwardUrl = forwardUrl + ".jsp";
     // The result has the form <AppMain>.jsp?inc=<AppUserHosts>.jsp, with each part resolved by
     // determineFileName.
     forwardUrl = forwardUrl +"?inc="+VPSUtility.determineFileName(request, "/jsp/AppUserHosts");
     forwardUrl = forwardUrl + ".jsp";

     RequestDispatcher rd = request.getRequestDispatcher(forwardUrl);
     rd.forward(request,response);
  }

  /**
   * Replaces the host assignments of each owned sub-user named by a sub_<id> parameter with the
   * hosts named by hst_<id> parameters that belong to the caller. Host ids are filtered once, then
   * each owned sub-user is cleared and given that list, so sending no hst_ parameters clears their
   * hosts. Example: sub_u1, hst_7 and hst_9, where only host 7 belongs to the caller, leaves u1
   * with host 7 alone.
   */
  private void assignHosts(HttpServletRequest request, HttpServletResponse response, String creatorId) throws ServletException, IOException
  {
     VPSMessage vpsMessage = VPSUtility.getVpsMessageObject(request);
     Enumeration paramNames = request.getParameterNames();
     ArrayList subusers = new ArrayList();
     ArrayList hosts = new ArrayList();
     if (paramNames != null)
     {
        while (paramNames.hasMoreElements())
        {
           String name = (String)paramNames.nextElement();
           if (name.startsWith("sub_"))
              subusers.add(name.substring(4));
           else if  (name.startsWith("hst_")) 
              hosts.add(name.substring(4));
        }
     }
     DbHelper dbh = null;
     try
     {
        dbh = DbHelper.getInstance();
        // only the caller's own hosts are assigned
        ArrayList ownHosts = new ArrayList();
        // Unknown hosts and hosts whose USER_ID is another user are dropped; the stored HOST_ID is
        // kept rather than the request text.
        for (int j=0; j < hosts.size(); j++)
        {
          HostInfo host = dbh.getHost(((String)hosts.get(j)).trim());
          if (host != null && creatorId.trim().equals(host.get(HostInfo.USER_ID)))
            ownHosts.add(host.get(HostInfo.HOST_ID));
        }
        for (int i=0; i < subusers.size(); i++)
        {
          String subuserId = ((String)subusers.get(i)).trim();
          if (!isSubuserOf(dbh.getUser(subuserId), creatorId))
            continue;
          // Clearing first makes this a replacement rather than an addition; a database error
          // partway through leaves the earlier sub-users already updated.
          dbh.unAssignHost(subuserId);
          for (int j=0; j < ownHosts.size(); j++)
          {
             dbh.assignHost(subuserId, (String)ownHosts.get(j), creatorId.trim());
          }
        }
     }
     catch (DbException e)
     {
        VPSLogger.log(e);
        JspHelper.sendErrorPage(request, response, vpsMessage.MSG_ASS_SUBUSER_HOST_FAIL);
        return;
     }
     finally
     {
        if (dbh != null)
           dbh.close();
     }

     String message = vpsMessage.MSG_ASS_SUBUSER_HOST_OK;
     String gotoUrl = VPSUtility.determineFileName(request, "/jsp/AppSubusers");
     gotoUrl = gotoUrl + ".jsp";

     JspHelper.sendErrorPage(request, response, message, gotoUrl);
  }

}
