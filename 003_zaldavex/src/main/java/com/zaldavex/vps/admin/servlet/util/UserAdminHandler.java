/*
 * Dispatches administrative user-management requests, chosen by the cmd parameter, to private
 * handlers. These handlers create, delete, log out, edit and re-password users, and issue, store
 * and revoke their X.509 certificates and approve bound hardware. Each handler takes a
 * DatabaseManager from getInstance and closes it in a finally block, so every path releases it,
 * including a DbException, which handle catches, logs and turns into an error page. Handlers
 * finish by forwarding to the AdmServlet user list, rendering a localized JSP, or writing a short
 * body straight to the response. Validation failures go through JspHelper.sendError and return
 * early. Certificate commands share generateUserCert, which signs a fresh key with the CA from
 * KeyStoreManager and packs both into PKCS12 bytes.
 */
package com.zaldavex.vps.admin.servlet.util;

import com.elvivik.crypto.Encryptogram;
import com.zaldavex.vps.admin.util.CertificateGenerator;
import com.zaldavex.vps.admin.util.JspHelper;
import com.zaldavex.vps.admin.util.KeyStoreManager;
import com.zaldavex.vps.util.ActionMessages;
import com.zaldavex.vps.util.DebugScheme;
import com.zaldavex.vps.util.LogConfig;
import com.zaldavex.vps.util.StringUtil;
import com.zaldavex.vps.util.SystemConfig;
import com.zaldavex.vps.util.UserList;
import com.zaldavex.vps.util.db.DatabaseManager;
import com.zaldavex.vps.util.db.DbException;
import com.zaldavex.vps.util.db.UserHardware;
import com.zaldavex.vps.util.db.UserInfo;
import com.zaldavex.vps.util.mail.ActivationNotifier;
import com.zaldavex.vps.util.mail.NewUserNotifier;
import com.zaldavex.vps.util.mail.PasswordChangeNotifier;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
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
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import sun.misc.BASE64Encoder;

/**
 * Holds no fields, so every call works only from the request, the database manager and static
 * configuration.
 */
public class UserAdminHandler implements Action {
	/** process request */
	public void handle(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		try {
			// A missing cmd gets the same invalid-command page as an unknown one.
			String command = request.getParameter("cmd");
			ActionMessages message = StringUtil.getMessages(request);
			if (command == null) {
				JspHelper.sendError(
					request,
					response,
					message.errorTitle,
					message.invalidCommand,
					false);
				return;
			}
			// The command is known to be non-null here, so the mixed command.equals and
			// literal.equals forms behave the same; any name not listed reaches the final else.
			if (command.equals("userAdd"))
				addUser(request, response);
			else if (command.equals("userDel"))
				deleteUsers(request, response);
			else if (command.equals("userLogout"))
				logoutUsers(request, response);
			else if (command.equals("userPW"))
				changePassword(request, response);
			else if (command.equals("userMod"))
				modifyUser(request, response);
			else if (command.equals("userGroup"))
				showUserGroup(request, response);
			else if (command.equals("userCert"))
				updateUserCert(request, response);
			else if ("CreateCert".equals(command))
				createCert(request, response);
			else if ("IssueUserCert".equals(command))
				issueUserCert(request, response);
			else if ("RevokeCert".equals(command))
				revokeCert(request, response);
			else if ("UpdateHardwareId".equals(command))
				updateHardwareId(request, response);
			else
				JspHelper.sendError(
					request,
					response,
					message.errorTitle,
					message.invalidCommand,
					false);
		} catch (DbException e) {
			// Only DbException is handled here; a ServletException or IOException from a handler,
			// such as a failed password encryption, goes on to the container.
			LogConfig.printError(e);
			JspHelper.sendError(request, response, e);
		}
	}

	/**
	 * @param request HttpServletRequest.
	 * @param response HttpServletResponse.
	 */
	private void addUser(
		HttpServletRequest request,
		HttpServletResponse response)
		throws DbException, ServletException, IOException {
		// The localized message bundle supplies every title and text passed to sendError below.
		ActionMessages message = StringUtil.getMessages(request);
		String userId = request.getParameter("userId");
		String userName = request.getParameter("userName");
		String email = request.getParameter("email");
		String phone = request.getParameter("phone");
		String expire = request.getParameter("expiration");
		String active = request.getParameter("active");
		// The plaintext is generated before any check so that the same value is both stored in
		// field 2 and mailed to the user, or shown to the admin if mailing fails.
		String password = StringUtil.generatePassword();
		// A checked checkbox sends "on"; any other value, including an absent parameter, stores
		// "0".
		String mobileAuth = ("on".equals(request.getParameter("mobileAuth")))? "1" : "0";
		String deviceLimits = request.getParameter("hardwareBinding");
		
		// validate user id
		if (userId == null || userId.equals("")) {
			JspHelper.sendError(
				request,
				response,
				message.errorTitle,
				message.userIdRequired,
				false);
			return;
		}
		// validate user id format
		if (!StringUtil.isValidUserId(userId)) {
			String msg = message.userLabel + " '" + userId + "' "
					+ message.isInvalid;
			JspHelper.sendError(
				request,
				response,
				message.errorTitle,
				msg,
				false);
			return;
		}
		// e-mail address is required
		if (email == null) {
			JspHelper.sendError(
				request,
				response,
				message.errorTitle,
				message.emailRequired,
				false);
			return;
		}
		// The name may be left blank, but it is stored as an empty string, not null.
		if (userName == null)
			userName = "";
		// if we have expiration date info, validate it
		if (expire != null && expire.length() > 0) {
			// validate date format
			try {
				// Only whether the text parses matters; the original string, not the parsed date,
				// is what goes into field 8.
				SimpleDateFormat formatter
					= new SimpleDateFormat("yyyy-MM-dd");
				formatter.parse(expire);
			} catch (Exception e) {
				JspHelper.sendError(
					request,
					response,
					message.errorTitle,
					message.invalidDate,
					false);
				return;
			}
		}
		// construct a user object
		String id = userId;
		// Field 1 holds the user id, which deleteUsers later reads back to delete by id.
		UserInfo user = new UserInfo();;

		user.setField(1, id);
		user.setField(4, userName);
		user.setField(6, email);
		user.setField(7, phone);
		user.setField(8, expire);
		user.setField(15, "1");
		user.setField(12, mobileAuth);
		user.setField(17, deviceLimits);
		// The active flag is kept as Y or N; modifyUser compares the stored N with a newly checked
		// box to decide on an activation mail.
		user.setField(18, "on".equals(active) ? "Y" : "N");
		String encryptPasswd;
		// Storage rule shared with changePassword: hash when EXTERNAL_CRYPTO_ALG is unset, empty,
		// "0" or "N"; any other value means reversible encryption with CUSTOMER_CRYPTO_KEY.
		if(SystemConfig.getValue("EXTERNAL_CRYPTO_ALG") == null || "".equals(SystemConfig.getValue("EXTERNAL_CRYPTO_ALG")) || "0".equals(SystemConfig.getValue("EXTERNAL_CRYPTO_ALG")) || "N".equals(SystemConfig.getValue("EXTERNAL_CRYPTO_ALG"))) {
		    user.setField(2, StringUtil.hashPassword(100, password, "123456", 20));
		}
		else {
			// get customer key
			String key = SystemConfig.getValue("CUSTOMER_CRYPTO_KEY");
			try {
				encryptPasswd = Encryptogram.encryptOp(password,key);
			} 
			catch (Exception e) { 
				e.printStackTrace();
				// Wrapping in ServletException stops the add before any database work, since the
				// user is saved only further down.
				throw new ServletException("Password encryption failed", e);
			}
			user.setField(2, encryptPasswd);
		}
		user.setField(11,"1");

		// add a user to the repository
		DatabaseManager aux = null;
		try {
			// get database manager
			aux = DatabaseManager.getInstance();
			// check whether the user exists
			UserInfo userInfo = aux.getUser(id);
			if (userInfo != null) {
			JspHelper.sendError(
				request,
				response,
				message.errorTitle,
				message.userExists,
				false);
				return;
			}
			// check whether the maximum count of user has been exceeded
			else if (!("CONCURRENT_USER_MODE".equals(SystemConfig.getValue("LICENSE_MODE"))) 
				&& (aux.countSequences() >= StringUtil.getLicenseValue(SystemConfig.getLicense(), 18))) {
				JspHelper.sendError(
					request,
					response,
					message.errorTitle,
					message.userLimitExceeded,
					false);
				return;
			}
			// The user row is saved before groups are assigned, so assignGroups always refers to
			// an existing id.
			aux.saveUser(user);
			// associate the user with the selected subject
			Enumeration parameters = request.getParameterNames();
			ArrayList associations = new ArrayList();
			while (parameters.hasMoreElements()) {
				String name = (String) parameters.nextElement();
				if (name.startsWith("sel_"))
					associations.add(name.substring(4));
			}
			// save user group info in the repository
			aux.assignGroups(id, associations);
			// OK: user is added, send email
		} finally {
			// The connection is closed before mailing, so a slow or failed mail send never holds
			// it.
			if (aux != null)
				aux.close();
		}
		try {
			// Template and subject file names are the localized base names with .txt appended.
			String emailRegister
				= StringUtil.getLocalizedName(request, "newuser")
					+ ".txt";
			String emailSubject
				= StringUtil.getLocalizedName(request, "subjects")
					+ ".txt";
			NewUserNotifier notify
				= new NewUserNotifier(
					email,
					emailRegister,
					id,
					password,
					emailSubject);
			notify.send();
			// redirect the browser back to the user list page
			RequestDispatcher dispatcher =
				request.getRequestDispatcher(
					"/servlet/AdmServlet?handler=UserMgr");
			dispatcher.forward(request, response);
		}
		catch (Exception e) {
			if (DebugScheme.isDebugEnabled())
				e.printStackTrace();
			String msg = message.mailUserLabel + " '" + id + "' "
					+ message.addedWithPassword
					+ password + ", " + message.mailNotSent;
			JspHelper.sendError(
				request,
				response,
				message.warningTitle,
				msg,
				"/servlet/AdmServlet?handler=UserMgr",
				false);
		}
	}

	/** delete users from the repository */
	private void deleteUsers(
		HttpServletRequest request,
		HttpServletResponse response)
		throws DbException, ServletException, IOException {

		// The container returns a raw Enumeration, hence the unchecked cast to
		// Enumeration<String>.
		@SuppressWarnings("unchecked")
		Enumeration<String> parameters = request.getParameterNames();
		DatabaseManager aux = null;
		try {
			aux = DatabaseManager.getInstance();
			if (parameters != null) {
				@SuppressWarnings("unchecked")
				Iterator<String> parameterIterator = Collections.list(parameters).iterator();
				while (parameterIterator.hasNext()) {
					String parameter = parameterIterator.next();

					// Checkboxes named del_ followed by a user number select users; the number is
					// resolved to a record first, because deleteUser takes the id from field 1.
					if (parameter.startsWith("del_")) {
						UserInfo user =
							aux.getUserByNo(parameter.substring(4));
						// Numbers that match no user are skipped without an error.
						if (user != null)
							aux.deleteUser(user.getField(1));
					}
				}
			}
		} finally {
			if (aux != null)
				aux.close();
		}

		// redirect the browser back to the user list page
		RequestDispatcher dispatcher =
			request.getRequestDispatcher(
				"/servlet/AdmServlet?handler=UserMgr");
		// The forward happens after the finally block, so the list page is built after this
		// connection is closed.
		dispatcher.forward(request, response);
	}

	/** logout selected users */
	private void logoutUsers(
		HttpServletRequest request,
		HttpServletResponse response)
		throws DbException, ServletException, IOException {
		// Several userId values may be posted at once; none at all just returns to the list.
		String selectedUser[] = request.getParameterValues("userId");
		if (selectedUser != null) {
			for (int i = 0; i < selectedUser.length; i++) {
                // Only users currently held by UserList have sessions to close.
                UserList user = UserList.findUser(selectedUser[i]);
                if (user != null) {
                    // OK: user found, close all its VPS sessions
                    user.closeVpsSessions();
                    // let's attempt to close the HTTP session, to prevent
                    // it from using it in future...
                    try {
                        // invalidate throws IllegalStateException on a session that is already
                        // invalid, which is why that exception is ignored below.
                        HttpSession session = user.getHttpSession();
                        if (session != null)
                            session.invalidate();
                        else {
                            System.out.println ("Warning: session is missing.");
                        }
                    } catch (IllegalStateException ise) {}; // ignore
                }
                // close this user in all cases
				UserList.removeUser(selectedUser[i]);
			}
		}
		// redirect the browser back to the user list page
		RequestDispatcher dispatcher =
			request.getRequestDispatcher("/servlet/AdmServlet?handler=UserMgr");
		dispatcher.forward(request, response);
	}

	/** change user's password */
	private void changePassword(
		HttpServletRequest request,
		HttpServletResponse response)
		throws DbException, ServletException, IOException {

	    // The container decoded the parameter as ISO-8859-1, one char per byte; getting those
	    // bytes back and decoding them as GBK rebuilds multi-byte names, so a two-byte GBK
	    // character that arrived as two Latin-1 chars becomes one char again.
	    String userId = new String(request.getParameter("userId").getBytes("ISO-8859-1"), "GBK");
		// A new password is generated for every request, replacing whatever the user had.
		String password = StringUtil.generatePassword();;
		UserInfo user = null;
		ActionMessages message = StringUtil.getMessages(request);

		if (userId == null || userId.equals("")) {
			JspHelper.sendError(
				request,
				response,
				message.errorTitle,
				message.userIdRequired,
				false);
			return;
		}
		// The id is trimmed only after the empty check, and the trimmed form is used for the
		// lookup and the mail.
		userId = userId.trim();
		// try to find the user
		DatabaseManager aux = null;
		String email = null;
		try {
			aux = DatabaseManager.getInstance();
			user = aux.getUser(userId);
			if (user == null) {
				String msg = message.userLabel + " '" + userId 
							+ "' " + message.notFound;
				JspHelper.sendError(
					request,
					response,
					message.errorTitle,
					msg,
					false);
				return;
			}
			// The email is read from field 6 while the record is loaded, because the record is not
			// used after the connection closes.
			email = (String)user.getField(6);
			// user info updated already, update database
			String encryptPasswd;
			// Same hash-or-encrypt rule as addUser, writing into field 2.
			if(SystemConfig.getValue("EXTERNAL_CRYPTO_ALG") == null || "".equals(SystemConfig.getValue("EXTERNAL_CRYPTO_ALG")) || "0".equals(SystemConfig.getValue("EXTERNAL_CRYPTO_ALG")) || "N".equals(SystemConfig.getValue("EXTERNAL_CRYPTO_ALG"))) {
			    user.setField(2, StringUtil.hashPassword(100, password, "123456", 20));
			}
			else {
				// get customer key
				String key = SystemConfig.getValue("CUSTOMER_CRYPTO_KEY");
				try {
					encryptPasswd = Encryptogram.encryptOp(password,key);
				} 
				catch (Exception e) { 
					e.printStackTrace();
					throw new ServletException("Password encryption failed", e);
				}
				user.setField(2, encryptPasswd);
			}
			aux.saveUser(user);
		} finally {
			if (aux != null)
				aux.close();
		}
		// Mailing happens after the database is closed; the new password is already saved even if
		// the mail fails.
		try {
			String emailPwChange = StringUtil.getLocalizedName(request, "pwchange") + ".txt";
			String emailSubject = StringUtil.getLocalizedName(request, "subjects") + ".txt";
			PasswordChangeNotifier notify
				= new PasswordChangeNotifier(
					email,
					emailPwChange,
					userId,
					password,
					emailSubject);
			notify.send();
			// OK: password changed, send email and notify the admin
			JspHelper.sendError(
				request,
				response,
				message.infoTitle,
				message.passwordChanged,
				false);
		}
		catch (Exception e) {
			// The id is turned back into the one-char-per-byte form it arrived in before it is put
			// into the warning text.
			String msg = message.mailUserLabel + " '" + new String(userId.getBytes("GBK"), "ISO-8859-1") + "' "
				+ message.passwordChangedTo 
				+ password + ", " + message.mailNotSent;
			JspHelper.sendError(
				request,
				response,
				message.warningTitle,
				msg,
				false);
		}
	}

	/** modify user's profile */
	private void modifyUser(
		HttpServletRequest request,
		HttpServletResponse response)
		throws DbException, ServletException, IOException {

	    // Same GBK re-decoding of the id as changePassword.
	    String userId = new String(request.getParameter("userId").getBytes("ISO-8859-1"), "GBK");
		String userName = request.getParameter("userName");
		String email = request.getParameter("email");
		String phone = request.getParameter("phone");
		String expire = request.getParameter("expiration");
		String active = request.getParameter("active");
		// As in addUser, only "on" gives "1"; it is applied only when mobile authentication is
		// enabled.
		String mobileAuth = ("on".equals(request.getParameter("mobileAuth")))? "1" : "0";
		String deviceLimits = request.getParameter("hardwareBinding");
		DatabaseManager aux = null;
		UserInfo user = null;
		ActionMessages message = StringUtil.getMessages(request);

		if (userId == null || userId.equals("")) {
			JspHelper.sendError(
				request,
				response,
				message.errorTitle,
				message.userIdRequired,
				false);
			return;
		}
		// if we have expiration date info, validate it
		if (expire != null && expire.length() > 0) {
			// validate date format
			try {
				SimpleDateFormat formatter
					= new SimpleDateFormat("yyyy-MM-dd");
				formatter.parse(expire);
			} catch (Exception e) {
				JspHelper.sendError(
					request,
					response,
					message.errorTitle,
					message.invalidDate,
					false);
				return;
			}
		}
		// The id is trimmed after the empty and date checks, then used for the lookup and group
		// assignment.
		userId = userId.trim();
		// try to find the user
		try {
			aux = DatabaseManager.getInstance();
			user = aux.getUser(userId);
			// user info updated already, update database
			String oldFlag = user.getField(18);
			user.setField(4, userName);
			user.setField(6, email);
			user.setField(7, phone);
			user.setField(8, expire);
			user.setField(17, deviceLimits);
			user.setField(18, "on".equals(active) ? "Y" : "N");
			// When mobile authentication is disabled, field 12 keeps its stored value instead of
			// being reset.
			if (SystemConfig.getAuthentication().isMobileAuthEnabled())
				user.setField(12, mobileAuth);
			aux.saveUser(user);
			// associate  users with groups
			Enumeration parameters = request.getParameterNames();
			ArrayList associations = new ArrayList();
			while (parameters.hasMoreElements()) {
				String parameter = (String) parameters.nextElement();
				if (parameter.startsWith("sel_")) {
					associations.add(parameter.substring(4));
				}
			}
			// save user group info in the repository
			aux.assignGroups(userId, associations);
			// The mail goes only when a user stored as N is now checked active; editing an already
			// active user, or deactivating one, sends nothing.
			if ("N".equals(oldFlag)
					&& "on".equals(active))	{
				// Activation nofification needed
				try {
					String activeUser
						= StringUtil.getLocalizedName(request, "activeuser")
							+ ".txt";
					String emailSubject
						= StringUtil.getLocalizedName(request, "subjects")
							+ ".txt";
					ActivationNotifier notify
						= new ActivationNotifier(
							email,
							activeUser,
							userId,
							emailSubject);
					notify.send();
					// OK: user becomes activated, send email
				}
				catch (Exception e) {
					if (DebugScheme.isDebugEnabled())
						e.printStackTrace();
					String msg = message.mailUserLabel + " '" + userId + "' "
							+ message.activated + ", " + message.mailNotSent;
					JspHelper.sendError(
						request,
						response,
						message.warningTitle,
						msg,
						"/servlet/AdmServlet?handler=UserMgr",
						false);
					return;
				}
			}
		} finally {
			if (aux != null)
				aux.close();
		}
		// redirect the browser back to the user list page
		RequestDispatcher dispatcher =
			request.getRequestDispatcher("/servlet/AdmServlet?handler=UserMgr");
		// Reached for every successful edit, with or without an activation mail.
		dispatcher.forward(request, response);
	}

	/** show a user group */
	private void showUserGroup(
		HttpServletRequest request,
		HttpServletResponse response)
		throws DbException, ServletException, IOException {

	    // Same GBK re-decoding of the id as the other handlers.
	    String userId = new String(request.getParameter("userId").getBytes("ISO-8859-1"), "GBK");
		// A referer of userAdd marks the new-user form, where no id exists yet, so the id check
		// below is skipped.
		String referer = request.getParameter("referer");  // for new user
		DatabaseManager aux = null;
		try {
			ActionMessages message = StringUtil.getMessages(request);

			aux = DatabaseManager.getInstance();
			// retrieve info about user groups
			Collection langEntries = aux.getGroups();
			request.setAttribute("groupEntry", langEntries);
			// get the user involved, if any
			if (!"userAdd".equals(referer) && (userId == null || userId.length() == 0)) {
				JspHelper.sendError(
					request,
					response,
					message.errorTitle,
					message.userIdRequired,
					false);
				return;
			}
			// generate the result by JSP
			RequestDispatcher dispatcher =
				request.getRequestDispatcher(
					"/jsp/" + StringUtil.getLocalizedName(request, "admUserGroup") + ".jsp");
			dispatcher.forward(request, response);
		} finally {
			if (aux != null)
				aux.close();
		}
	}

	/** update the user's certificate field */
	private void updateUserCert(
		HttpServletRequest request,
		HttpServletResponse response)
		throws DbException, ServletException, IOException {

	    String userId = new String(request.getParameter("userId").getBytes("ISO-8859-1"), "GBK");
		// The certificate text is stored in field 16 exactly as posted, without parsing.
		String cert = request.getParameter("cert");
		UserInfo user = null;
		ActionMessages message = StringUtil.getMessages(request);

		if (userId == null || userId.equals("")) {
			JspHelper.sendError(
				request,
				response,
				message.errorTitle,
				message.userIdRequired,
				false);
			return;
		}
		userId = userId.trim();
		// try to find the user
		DatabaseManager aux = null;
		try {
			aux = DatabaseManager.getInstance();
			user = aux.getUser(userId);
			// user info updated already, update database
			user.setField(16, cert);
			aux.saveUser(user);
		} finally {
			if (aux != null)
				aux.close();
		}
		// After saving, the profile JSP is rendered rather than the user list.
		RequestDispatcher dispatcher =
			request.getRequestDispatcher("/jsp/" + StringUtil.getLocalizedName(request, "admUserProfile") + ".jsp");

		dispatcher.forward(request, response);
	}

	/** create user cert */
	private void createCert(
		HttpServletRequest request,
		HttpServletResponse response)
		throws DbException, ServletException, IOException {

	    String userId = new String(request.getParameter("userId").getBytes("ISO-8859-1"), "GBK");
		ActionMessages msg = StringUtil.getMessages(request);

		if (userId == null || userId.equals("")) {
			JspHelper.sendError(
					request,
					response,
					msg.errorTitle,
					msg.userIdRequired,
					false);
			return;
		}
		userId = userId.trim();

		// try to find the user
		DatabaseManager aux = null;
		try {
			aux = DatabaseManager.getInstance();
			UserInfo user = aux.getUser(userId);

			// Field 0 is parsed as a long and becomes the certificate serial; revokeCert reads the
			// same field, so its revocation entry matches this certificate.
			long serial = Long.parseLong(user.getField(0));
			// This generated password protects the PKCS12 data and is returned to the caller with
			// it.
			String passwd = StringUtil.generatePassword();
			// By position, result[0] is the PKCS12 bytes and result[1] the signed user
			// certificate.
			Object[] result = generateUserCert(userId, serial, passwd);

			BASE64Encoder encoder = new BASE64Encoder();
			byte[] pfxFile = (byte[])result[0];
			String buf = encoder.encode(pfxFile);
			// BASE64Encoder breaks its output into lines; removing CR and LF leaves the whole
			// PKCS12 as one line in the reply.
			buf = buf.replaceAll("\r", "");
			buf = buf.replaceAll("\n", ""); 
			X509Certificate cert = (X509Certificate)result[1];
			byte[] certBuf = cert.getEncoded();
			// Field 16 receives the Base64 of the DER certificate, here with line breaks kept.
			user.setField(16, encoder.encode(certBuf));
			
			// user info updated already, update database
			aux.saveUser(user);
			// The body is the password, a colon, then the one-line Base64 PKCS12.
			response.getWriter().write(passwd + ":" + buf);
		} catch (GeneralSecurityException e) {
			LogConfig.printError(e);
			JspHelper.sendError(request, response, e);
			return;
		} finally {
			if (aux != null)
				aux.close();
		}
	}

	/** revoke user cert */
	private void revokeCert(
		HttpServletRequest request,
		HttpServletResponse response)
		throws DbException, ServletException, IOException {

	    String userId = new String(request.getParameter("userId").getBytes("ISO-8859-1"), "GBK");
		ActionMessages msg = StringUtil.getMessages(request);

		if (userId == null || userId.equals("")) {
			JspHelper.sendError(
					request,
					response,
					msg.errorTitle,
					msg.userIdRequired,
					false);
			return;
		}
		userId = userId.trim();

		// try to find the user
		DatabaseManager aux = null;
		try {
			aux = DatabaseManager.getInstance();
			UserInfo user = aux.getUser(userId);

			// The serial comes from the same field 0 used at issue time, so the list entry targets
			// that user's certificate.
			long tmp = Long.parseLong(user.getField(0));
			BigInteger serial = BigInteger.valueOf(tmp);
			// The CA certificate and private key sign the new revocation list.
			KeyStoreManager mgr = new KeyStoreManager(null);
			Object[] result = mgr.loadCertificateAndKey();

			X509Certificate ca = (X509Certificate)result[0];
			PrivateKey caKey = (PrivateKey)result[1];
			// The list lives under data in the catalina.home directory; ca.tmp is a scratch file
			// beside it.
			File crlFile = new File(System.getProperty("catalina.home") 
					+ File.separator + "data" + File.separator + "ca.crl");
			File tmpFile = new File(System.getProperty("catalina.home") 
					+ File.separator + "data" + File.separator + "ca.tmp");
			X509CRL currentCrl = null;
			// An existing list is parsed and passed to createCrl as the previous one; on the first
			// revocation null is passed.
			if (crlFile.exists()) {
				CertificateFactory f = CertificateFactory.getInstance("X.509");
				FileInputStream tmp2 = new FileInputStream(crlFile);
				currentCrl = (X509CRL)f.generateCRL(tmp2);
				tmp2.close();
			}
			X509CRL crl = CertificateGenerator.createCrl(ca.getPublicKey(), caKey, 
					ca.getSubjectX500Principal(), serial, currentCrl);
			// The new list is fully written to the scratch file before the old file is deleted, so
			// ca.crl is never replaced by a partly written list.
			FileOutputStream fos = new FileOutputStream(tmpFile);
			fos.write(crl.getEncoded());
			fos.close();
			crlFile.delete();
			tmpFile.renameTo(crlFile);
			// set the user's certificate field to empty
			user.setField(16, "");
			
			// user info updated already, update database
			aux.saveUser(user);
		} catch (GeneralSecurityException e) {
			LogConfig.printError(e);
			JspHelper.sendError(request, response, e);
			return;
		} finally {
			if (aux != null)
				aux.close();
		}
	}

	/** update hardware id mapping */
	private void updateHardwareId(
		HttpServletRequest request,
		HttpServletResponse response)
		throws DbException, ServletException, IOException {
		String userNo = request.getParameter("userNo");
		String hwId = request.getParameter("hardwareId");
		String operation = request.getParameter("status");
		ActionMessages msg = StringUtil.getMessages(request);

		// All three parameters must be present; an empty string still counts as present.
		if (userNo == null || hwId == null || operation == null) {
			JspHelper.sendError(
					request,
					response,
					msg.errorTitle,
					msg.missingParameters,
					false);
			return;
		}

		// try to find the user
		DatabaseManager aux = null;
		try {
			aux = DatabaseManager.getInstance();
			// A user number and hardware id pair with no record is ignored, and the reply is still
			// OK.
			UserHardware hardware = aux.getUserHardware(userNo, hwId);
			if (hardware != null) {
				// Status "Add" stores "2" in field 2; any other status, whatever its text, stores
				// "1".
				if ("Add".equals(operation)) {          // Approval
					hardware.setField(2, "2");
				}
				else {
					hardware.setField(2, "1");
				}
				
				aux.saveUserHardware(hardware);
			}
		} finally {
			if (aux != null)
				aux.close();
		}
		// The plain OK body is written after the connection closes, on every path that gets past
		// the parameter check.
		response.getWriter().write("OK");
	}

	/** issue user cert for user */
	private void issueUserCert(
		HttpServletRequest request,
		HttpServletResponse response)
		throws DbException, ServletException, IOException {

	    String userId = new String(request.getParameter("userId").getBytes("ISO-8859-1"), "GBK");
		ActionMessages msg = StringUtil.getMessages(request);

		if (userId == null || userId.equals("")) {
			JspHelper.sendError(
					request,
					response,
					msg.errorTitle,
					msg.userIdRequired,
					false);
			return;
		}
		userId = userId.trim();

		// try to find the user
		DatabaseManager aux = null;
		try {
			aux = DatabaseManager.getInstance();
			UserInfo user = aux.getUser(userId);
			// Built by the same generator as createCert, but with the literal password shown
			// instead of a generated one, and the password is not part of the reply.
			Object[] result = generateUserCert(userId, 
					Long.parseLong(user.getField(0)),
					"password");
			
			BASE64Encoder encoder = new BASE64Encoder();
			X509Certificate cert = (X509Certificate)result[1];
			byte[] certBuf = cert.getEncoded();
			// user info updated already, update database
			user.setField(16, encoder.encode(certBuf));
			aux.saveUser(user);
			// The octet-stream type and attachment header make the browser save the bytes as
			// userId.pfx.
			response.setContentType("application/octet-stream");
			response.setHeader("Content-disposition", 
					"attachment; filename=" + userId + ".pfx"); 
			OutputStream out = response.getOutputStream();
			out.write((byte[])result[0]);
			// Closing the stream sends the whole PKCS12 download before finally closes the
			// database.
			out.close();
		} catch (GeneralSecurityException e) {
			LogConfig.printError(e);
			JspHelper.sendError(request, response, e);
			return;
		} finally {
			if (aux != null)
				aux.close();
		}
	}

	/** generate user cert */
	private Object[] generateUserCert(String userId, long serial, String passwd)
				throws GeneralSecurityException, IOException {
		// Every call creates a new 1024-bit RSA key pair, so each issue replaces the user's key.
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		KeyPair userKeyPair = kpg.generateKeyPair();
		
		// The CA certificate and key are loaded on every call rather than kept between calls.
		KeyStoreManager mgr = new KeyStoreManager(null);
		Object[] userResult = mgr.loadCertificateAndKey();
		
		X509Certificate ca = (X509Certificate)userResult[0];
		PrivateKey caKey = (PrivateKey)userResult[1];
		
		String caDN = ca.getSubjectX500Principal().getName();
		String cn = userId;
		// replace the CN of the CA subject with the user id, keep the rest of the DN
		int cnIndex = caDN.indexOf("CN=");
		// Example: a CA subject of CN=Root,O=Org with user bob gives CN=bob,O=Org; with no CN= in
		// the subject, the bare user id is used.
		if (cnIndex >= 0) {
			cn = caDN.substring(0, cnIndex + 3) + cn;
			int remainIndex = caDN.indexOf(",", cnIndex);
			if (remainIndex >= 0)
				cn += caDN.substring(remainIndex);
		}
		// The user's public key is signed with the CA key and names the CA subject as issuer; the
		// serial is the caller's value.
		X509Certificate userCert = CertificateGenerator.createCertificate(userKeyPair.getPublic(),
				caKey, ca.getPublicKey(), ca.getSubjectX500Principal(), cn, serial, 120);
		
		// Loading null creates an empty in-memory PKCS12 store that is never written to disk.
		KeyStore pfxStore = KeyStore.getInstance("PKCS12");
		pfxStore.load(null, passwd.toCharArray());
		// The key sits under alias vps with the chain user certificate then CA, so the download
		// also carries the issuing CA.
		pfxStore.setKeyEntry("vps", userKeyPair.getPrivate(), passwd.toCharArray(), 
				new X509Certificate[]{userCert, ca});
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		pfxStore.store(bos, passwd.toCharArray());
		bos.close();
		// Callers depend on this order: index 0 is the PKCS12 bytes and index 1 is the user
		// certificate.
		return new Object[]{bos.toByteArray(), userCert};
	}
}
