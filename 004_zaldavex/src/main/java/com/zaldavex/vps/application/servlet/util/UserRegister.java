/*
 * Registers a new user from request parameters: it checks the user id, the email and an optional
 * yyyy-MM-dd date, encrypts a freshly generated password, refuses duplicate user ids or emails,
 * saves the user and adds it to the "unAuthUsers" group, creating that group if it does not exist
 * yet. It then mails the user id and plain password to the user and to the SYS_ADM_EMAIL address.
 * Finally it forwards to the English or the default purchase page, chosen by the Language
 * parameter. Each check failure sends an error page and returns before any database work. A mail
 * or forward failure sends an error page that points at a purchase page.
 */
package com.zaldavex.vps.application.servlet.util;

import com.elvivik.crypto.Encryptogram;
import com.zaldavex.vps.application.util.JspHelper;
import com.zaldavex.vps.util.DebugScheme;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.VPSMessage;
import com.zaldavex.vps.util.VPSUtility;
import com.zaldavex.vps.util.db.DbException;
import com.zaldavex.vps.util.db.DbHelper;
import com.zaldavex.vps.util.db.GroupInfo;
import com.zaldavex.vps.util.db.UserInfo;
import com.zaldavex.vps.util.mail.NewUserEmail;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UserRegister {
  public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    VPSMessage m = VPSUtility.getVpsMessageObject(request);

    String userId = request.getParameter("userId");
    String enc_adm_user_id = request.getParameter("userName");
    String email = request.getParameter("email");
    String enc_store_password = request.getParameter("phone");
    String enc_store_username= request.getParameter("expiration");
    // The password is generated once and used twice: encrypted for storage, and in plain form in
    // both mails and in the failure message, so it must exist before either step.
    String password = VPSUtility.genPassword(); // randomly generated password
    String question =  request.getParameter("question");
    String answer =  request.getParameter("answer");

    // A missing or empty user id is rejected, but an email is only checked for null, so an empty
    // email passes.
    if (userId == null || userId.equals("")) {
      JspHelper.sendErrorPage(request, response, m.MSG_ADM_NO_USER_ID);
      return;
    }
    if (!VPSUtility.checkLegalString(userId)) {
      JspHelper.sendErrorPage(request, response,  (new StringBuffer()).append(m.USER_ID).append(" '").append(userId).append("' ").append(m.ILLEGAL_USER_ID).toString());
      return;
    }

    if (email == null) {
      JspHelper.sendErrorPage(request, response, m.MSG_ADM_NO_EMAIL);
      return;
    }
    // A missing userName becomes an empty string, so FIRST_NAME is not stored as null.
    if (enc_adm_user_id == null) {
      enc_adm_user_id = "";
    }

    // A supplied value only has to parse as yyyy-MM-dd and is stored exactly as sent.
    // SimpleDateFormat is lenient by default, so an out-of-range month or day rolls over instead
    // of failing, and text after a valid prefix is ignored.
    if(enc_store_username != null && enc_store_username.length() >0 ) {
        try {  
          SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd");
          dformat.parse(enc_store_username);
        }
        catch (Exception e)
        {
          JspHelper.sendErrorPage(request, response, m.MSG_ADM_INVALID_DATE);
          return;
        }
    } else {
        try {
          SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd");
            Calendar cal = Calendar.getInstance();
            int days = VPSUtility.getDays();
            // If getDays() returns 30, this adds 30 * 86,400,000 = 2,592,000,000 ms to now. The
            // 24L makes the product long arithmetic, so large day counts do not overflow int.
            Long longtime =  new Long(cal.getTimeInMillis()+(days*24L*60*60*1000));
            
            // SimpleDateFormat.format accepts a Number and treats it as epoch milliseconds.
            enc_store_username = dformat.format(longtime); 
        }
        catch(Exception e){
           JspHelper.sendErrorPage(request, response, m.MSG_ADM_INVALID_DATE);
          return;
        }
    }
		DbHelper vcdb = null;
		UserInfo userInfo = null;
		String encPwd = null;
		try {
			String ext_crypto_alg = VPSConfig.getAttribute("EXTERNAL_CRYPTO_ALG");
			// A null, empty, "0" or "N" EXTERNAL_CRYPTO_ALG selects VPSUtility.myCrypto. Any other
			// value uses Encryptogram with CUSTOMER_CRYPTO_KEY, and an Encryptogram failure
			// becomes a ServletException.
			if (ext_crypto_alg == null || "".equals(ext_crypto_alg) || "0".equals(ext_crypto_alg) || "N".equals(ext_crypto_alg)) {
				encPwd = VPSUtility.myCrypto(100, password, "123456", 20);
			} else {
				final String cry_alg = VPSConfig.getAttribute("CUSTOMER_CRYPTO_KEY");
				try {
					encPwd = Encryptogram.encryptOp(password, cry_alg);
				} catch (final Exception e) {
					e.printStackTrace();
					throw new ServletException(e);
				}
			}
			vcdb = DbHelper.getInstance();
			// Both duplicate checks run before any write, so a rejected request leaves the
			// database unchanged.
			userInfo = vcdb.getUser(userId);
			if (userInfo != null)
			{
				JspHelper.sendErrorPage(request, response, m.MSG_ADM_USER_ALREADY_EXIST);
				return;
			}
			boolean isExiestEmail = vcdb.existEmail(email);
			if(isExiestEmail) {
				JspHelper.sendErrorPage(request, response, m.MSG_EMAIL_ALREADY_EXIST);
				return;
			}
			
			userInfo = new UserInfo();
			userInfo.set(UserInfo.USER_ID, userId);
			userInfo.set(UserInfo.FIRST_NAME, enc_adm_user_id);
			userInfo.set(UserInfo.EMAIL, email);
			userInfo.set(UserInfo.PHONE,enc_store_password);
			userInfo.set(8,enc_store_username);
			userInfo.set(UserInfo.USER_SOURCE,"1");
			userInfo.set(UserInfo.AUTH_TYPE,"0");
			userInfo.set(UserInfo.ACTIVE,"Y");
			userInfo.set(UserInfo.QUESTION,question);
			userInfo.set(UserInfo.ANSWER,answer);
			userInfo.set(UserInfo.PASSWORD, encPwd);
			userInfo.set(UserInfo.USER_TYPE,"1");
			vcdb.saveUser(userInfo);

			// The group is looked up by name. On the first registration it is created with an id
			// from getNextId, and later registrations reuse that row.
			GroupInfo groupInfo = vcdb.getGroupByName("unAuthUsers");

			if (groupInfo == null) {
				groupInfo = new GroupInfo();
				groupInfo.set(GroupInfo.GROUP_ID, vcdb.getNextId());
				groupInfo.set(GroupInfo.GROUP_NAME, "unAuthUsers");
				groupInfo.set(GroupInfo.GROUP_DESCRIPTION, "The registered users whose payment have been not proccessed");
				groupInfo.set(GroupInfo.GROUP_TYPE, "1");
				groupInfo.set(GroupInfo.GROUP_FEATURE, null);
				groupInfo.set(GroupInfo.STATUS, "Y");
				vcdb.saveGroup(groupInfo);
			}

			// The group id comes either from the fetched row or from the one just set, so both
			// paths assign the same way.
			vcdb.assignGroup(userId, groupInfo.get(GroupInfo.GROUP_ID));
    }
    catch (DbException dbe) {
			dbe.printStackTrace();
    }
    finally {
			// This runs on the early returns above as well, so the helper is closed on every path
			// that obtained it.
			if (vcdb != null) vcdb.close();
		}
		NewUserEmail adminEmail = null;
		try {
			String emailFilePath = VPSUtility.determineFileName(request, "joinIn") + ".txt"; 
			String emailSubjectPath = VPSUtility.determineFileName(request, "subjects") + ".txt";
			NewUserEmail userEmail = new NewUserEmail(email, emailFilePath, userId, password, emailSubjectPath);
			userEmail.sendMail();

			String admin = VPSConfig.getAttribute("SYS_ADM_EMAIL");

			// The admin mail reuses the same body and subject templates and the same credentials
			// as the user mail.
			adminEmail = new NewUserEmail(admin, emailFilePath, userId, password, emailSubjectPath);
			adminEmail.sendMail();

			
			RequestDispatcher rd = null;
			// Only an exact "en" picks the English page; a missing or different value falls
			// through to the default page.
			if("en".equals(request.getParameter("Language"))) {
				rd = request.getRequestDispatcher("/jsp/purchase_en.jsp");
				rd.forward(request, response);
			} else {
				rd = request.getRequestDispatcher("/jsp/purchase.jsp");
				rd.forward(request, response);
			}
			 			
		} catch (Exception ex) {
			if (DebugScheme.isDebugEnabled()) {
				ex.printStackTrace();
			}
			// Any exception from either mail or from the forward lands here, including the case
			// where the user mail was already sent. The message carries the user id, the password
			// and the admin address.
			String mailMsg = (new StringBuffer()).append(m.USER).append(" '").append(userId).append("' ").append(m.MSG_PWD_RESET_RESULT).append(password).append(", ").append(m.MSG_EMAIL_FAIL).append(m.MSG_EMAIL_ADM).append("(").append(VPSConfig.getAttribute("SYS_ADM_EMAIL")).append(")").toString();
			if("en".equals(request.getParameter("Language"))) {
				JspHelper.sendErrorPage(request, response, mailMsg, "/rap/jsp/purchase_en.jsp");
			} else {
				JspHelper.sendErrorPage(request, response, mailMsg, "/rap/jsp/purchase.jsp");
			}
		}
	}
}
