/*
 * Runs the login servlet flow. handleRequest picks a path from the HTTP method and the cmd,
 * askPhoneNumber, cellPhone and RecoverPW parameters: a redirect to index.jsp, a post-login
 * forward, a phone-number step, a mobile password check, the password recovery page, or a full
 * password login. The password login checks a challenge kept in the HTTP session and looks up the
 * vps session. It then checks credentials, hardware binding, the active flag, the expiry date,
 * duplicate logins and the user limit, stores the UserInfo, and either forwards to the main page
 * or writes connection headers for a desktop client. preLogin runs similar checks for a user named
 * by the CN of the vps session's client principal, and can add or sync that user from LDAP. The
 * session attributes are shared state: USERID_L ties the session to a UserList entry that
 * logoutCurrentUser clears, and USERINFO-X holds a user between the password step and the mobile
 * step.
 */
package com.zaldavex.vps.application.servlet.util;

import com.zaldavex.httpsocket.util.ConnInfo;
import com.zaldavex.vps.application.util.AppLogger;
import com.zaldavex.vps.application.util.JspHelper;
import com.zaldavex.vps.auth.LdapLogin;
import com.zaldavex.vps.auth.LoginHelper;
import com.zaldavex.vps.auth.MobileLogin;
import com.zaldavex.vps.auth.UserData;
import com.zaldavex.vps.http.VPSSession;
import com.zaldavex.vps.http.VPSSessionManager;
import com.zaldavex.vps.util.ApacheSessionHelper;
import com.zaldavex.vps.util.Authentication;
import com.zaldavex.vps.util.DebugScheme;
import com.zaldavex.vps.util.UserList;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.VPSException;
import com.zaldavex.vps.util.VPSLogger;
import com.zaldavex.vps.util.VPSMessage;
import com.zaldavex.vps.util.VPSUtility;
import com.zaldavex.vps.util.db.DbException;
import com.zaldavex.vps.util.db.DbHelper;
import com.zaldavex.vps.util.db.ServerInfo;
import com.zaldavex.vps.util.db.UserHardware;
import com.zaldavex.vps.util.db.UserInfo;

import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Holds no fields; every call works only on the request, its HTTP session and shared objects such
 * as VPSSessionManager, UserList, VPSConfig and DbHelper.
 */
public class AppLogin
{
	
	public AppLogin()
	{
	}

	/**
	 * Every branch ends by forwarding, sending an error page or setting headers, and then returns
	 * at once, so only one response is produced. A DbException thrown anywhere in the
	 * password-login try block, including from sendRecoverPage and mobileLogin, is logged and
	 * shown as an error page.
	 */
	public void handleRequest(HttpServletRequest request,
			HttpServletResponse response
		) throws IOException, ServletException {
		
		// Only cmd "PostLogin" gets its own branch; language is copied into the session on both
		// success paths.
		final String cmd			= request.getParameter("cmd");
		final String language		= request.getParameter("Language");
		// set vps current host name parameter setting
		VPSConfig.CURRENT_HOSTNAME = request.getParameter("currentHostName");
		
		// if http method is GET, redirect to "index.jsp", but for the desktop client (appType),
		// which logs in by GET
		if ( ("GET".equals(request.getMethod())) && (!"PostLogin".equals(cmd))
				&& request.getParameter("appType") == null ) {
			// Clears the UserList link of the current session before sending the browser back, so
			// a plain GET here logs the session out. Example: a GET with no cmd and no appType
			// lands here, while a GET carrying appType goes on to the password login below.
			logoutCurrentUser(request.getSession());
			RequestDispatcher rd =  request.getRequestDispatcher("/index.jsp");
			response.setHeader("Reason", "Invalid Command.");
			rd.forward( request, response );
			return;
			// if not login success yet, redirect to "index.jsp"
		}else if ("PostLogin".equals(cmd)){
			// PostLogin checks no password and no challenge. It needs only a user id from
			// JspHelper and a live vps session, then records the login and forwards to AppMain.
			final HttpSession session = request.getSession();
			final String userId = JspHelper.getUserId(request);
			// A missing user id is treated like an expired form and sent back to index.jsp.
			if ( userId == null ) {
				RequestDispatcher rd =  request.getRequestDispatcher("/index.jsp");
				response.setHeader("Reason", "Time out.");
				rd.forward( request, response );
				return;
			}
			
			// retrieve vps session id
			final String vpsSessionId = JspHelper.getVpsSessionId(request);
			// retrieve vps session from vps session manager
			if ( vpsSessionId == null ) {
				response.setHeader("Reason", "Invalid vps session id.");
				JspHelper.sendErrorPage(request, response, "Invalid vps session id.");
				return;
			}
			// An id that is present but no longer known to the manager gives null, which gets its
			// own Reason header.
			final VPSSession vpsSession = VPSSessionManager.getInstance().findSession( vpsSessionId );
			if ( vpsSession == null ) {
				response.setHeader("Reason", "Invalid vps session.");
				JspHelper.sendErrorPage(request, response, "Invalid vps session.");
				return;
			}
			// The address logged and stored is the one kept in the vps session, not one read from
			// this request.
			String remoteIp = (String)vpsSession.getAttribute("REMOTE_IP");
			session.setAttribute("LANGUAGE", language);
			session.setAttribute("REMOTE_IP", remoteIp);
			AppLogger.logRecord(userId, "", remoteIp, "Login");
			AppLogger.setUsersRecordToFile(userId + " from " + remoteIp + " Login " );
			// determineFileName picks the JSP base name for this request; the ".jsp" suffix is
			// added here.
			String jsp = VPSUtility.determineFileName(request, "/jsp/AppMain");
			RequestDispatcher rd = request.getRequestDispatcher(jsp + ".jsp");
			// forward request to the main page
			rd.forward(request, response);
	        return;
		}
		
		// Parameters of the password login. hardwareId is not final because it may be shortened to
		// 20 characters below.
		final String userid 		= request.getParameter("userid");
		final String password 	= request.getParameter("password");
		final String signature 	= request.getParameter("signature");
		final String challenge 	= request.getParameter("challenge");
		final String cellPhone 	= request.getParameter("cellPhone");
		final String appType 	= request.getParameter("appType");
		final String askPhoneNumber = request.getParameter("askPhoneNumber");
		String hardwareId	= request.getParameter("hardwareId");
		
		// Supplies the message texts used for the error pages below.
		VPSMessage vpsMessageObject = VPSUtility.getVpsMessageObject(request);
		
		try{
			final HttpSession session = request.getSession();
		    // The posted challenge must equal the one stored in the HTTP session. Failing that, it
		    // must equal a non-empty FIXED_CHALLENGE setting, or the request is sent back to
		    // index.jsp as a timeout. Example: with session challenge "abc", a posted "abc"
		    // passes, and a posted "xyz" passes only if FIXED_CHALLENGE is "xyz".
		    final String sessionChallenge = (String)session.getAttribute( "challenge" );
		    if ( sessionChallenge == null || !sessionChallenge.equals(challenge) ){
				String fixedChallenge = VPSConfig.getAttribute("FIXED_CHALLENGE");
				if (fixedChallenge == null || "".equals(fixedChallenge) || !fixedChallenge.equals(challenge)) {
				    RequestDispatcher rd = request.getRequestDispatcher("/index.jsp");
					response.setHeader("Reason", "Time out.");
					rd.forward( request, response );
					return;
				}
	        }
		    
		    // The two mobile steps run before the challenge is removed below, so the same
		    // challenge still passes the check above on each of their requests. Both depend on a
		    // user left in USERINFO-X by an earlier password step.
		    if (("true").equals(askPhoneNumber)) {
		    	askPhoneNumber(request, response, session);
		    	return;
		    }
		    
		    if (("true").equals(cellPhone)) {
		    	mobileLogin(request, response, session, password);
		    	return;
		    }
		    
//		  retrieve vps session id
			final String vpsSessionId = JspHelper.getVpsSessionId(request);
//		  retrieve vps session from vps session manager
			if ( vpsSessionId == null ) {
				response.setHeader("Reason", "Invalid vps session id.");
				JspHelper.sendErrorPage(request, response, "Invalid vps session id.");
				return;
			}
			final VPSSession vpsSession = VPSSessionManager.getInstance().findSession( vpsSessionId );
			if ( vpsSession == null ) {
				response.setHeader("Reason", "Invalid vps session.");
				JspHelper.sendErrorPage(request, response, "Invalid vps session.");
				return;
			}
			String remoteIp = (String)vpsSession.getAttribute("REMOTE_IP");
			
			// Removing the challenge makes it single use: resubmitting the same form falls into
			// the timeout branch unless FIXED_CHALLENGE matches. USERINFO-X and USERINFO are
			// dropped so that an unfinished mobile step or an earlier user does not carry into
			// this attempt.
			session.removeAttribute( "challenge" );
			session.removeAttribute( "USERINFO-X" );
			session.removeAttribute( "USERINFO" );

//			clear previous user data
			logoutCurrentUser(session);

//			reset password
			if ( request.getParameter("RecoverPW") != null && request.getParameter("RecoverPW").equals("Submit")) {
				// RecoverPW=Submit runs no authentication and only shows the recovery page; a
				// missing userid gets the empty-user-id error instead. Both branches return.
				if ( userid != null ){
					sendRecoverPage(request, response, userid);
				} else {
			        JspHelper.sendErrorPage(request, response, vpsMessageObject.MSG_USER_ID_EMPT);
					return;
				}
			    return;
			}
			// get userid and password
			if ( userid != null && password != null ){
				// Login runs only when both userid and password are present; if either is missing,
				// this block is skipped and no response is written here.
				final String pwd = password;
				final Authentication authentication = VPSConfig.getAuthentication();
				UserInfo userInfo = null;

				// login check
				try {
					// Any VPSException from doLogin is reported with the exceed-user-limit message
					// and the session is invalidated; a null result is an ordinary login failure.
					userInfo = LoginHelper.doLogin(userid, pwd, challenge, signature);
				} catch (VPSException e) {
					JspHelper.sendErrorPage(request, response, vpsMessageObject.MSG_ADM_EXCEED_USER_LIMIT);
					invalidateSession(session);
					return;
				}
				if (userInfo == null) {
					response.setHeader("Reason", "Login failed.");
					JspHelper.sendErrorPage(request, response, vpsMessageObject.MSG_LOGIN_ERR);
					invalidateSession(session);
					return;
				}
				
				// Applies only when the HARDWARE_BINDING feature is on and the user's own flag is
				// "Y". The posted id is cut to 20 characters, so a 25-character id matches a
				// stored id equal to its first 20 characters. Only a record with status "2" lets
				// the login through. With no match, a record with status "1" is saved and the
				// login is still refused. A missing or empty hardwareId is refused without saving
				// anything.
				if (authentication.isEnabled("HARDWARE_BINDING") && "Y".equals(userInfo.get(UserInfo.HARDWARE_BINDING))) {
					boolean foundHd = false;
					if (hardwareId != null && hardwareId.length() > 0) {
						if (hardwareId.length() > 20 ) {
							hardwareId = hardwareId.substring(0, 20);
						}
						DbHelper db = null;
						try {
							// The handle is closed in finally on every path, including the error
							// return.
							db = DbHelper.getInstance();
							// an approved hardware record has status "2"
							for (UserHardware uh : db.getHardwaresByUser(userInfo.get(UserInfo.USER_NO))) {
								if ("2".equals(uh.get(UserHardware.STATUS))
										&& uh.get(UserHardware.HARDWARE_ID).equals(hardwareId)) {
									foundHd = true;
									break;
								}
							}
							// insert a record of user hardware id to the database
							if (!foundHd) {
								UserHardware uh = new UserHardware();
								uh.set(UserHardware.USER_NO, userInfo.get(UserInfo.USER_NO));
								uh.set(UserHardware.HARDWARE_ID, hardwareId);
								uh.set(UserHardware.STATUS, "1");
								db.saveUserHardware(uh);
							}
						} catch (DbException e) {
							VPSLogger.log(e);
					        JspHelper.sendErrorPage(request, response, e.getMessage());
							invalidateSession(session);
							return;
						} finally {
							if (db != null) {
								db.close();
							}
						}
					}
					if (!foundHd) {
						response.setHeader("Reason", "HardwareId mismatch.");
						JspHelper.sendErrorPage(request, response, vpsMessageObject.MSG_HARDWARE_MISMATCH);
						invalidateSession(session);
						return;
					}
				}
				// Runs after the hardware step, so a status "1" hardware record can be saved even
				// for a user who is then refused as inactive.
				if (!"Y".equals(userInfo.get(UserInfo.ACTIVE))) {
					response.setHeader("Reason", "User disabled.");
					JspHelper.sendErrorPage(request, response, vpsMessageObject.MSG_USR_DISABLED);
					invalidateSession(session);
					return;
				}
				
				// The value at index 8 is parsed as a yyyy-MM-dd date.
				String expDate = userInfo.get(8);
				
				// An empty or missing value means no expiry. The date parses to the first moment
				// of that day in the default time zone, so a login on the named day itself is
				// already refused as expired. An unparseable value gives the invalid-date message.
				if (expDate != null && expDate.length() > 0) {
					try {
						final SimpleDateFormat h = new SimpleDateFormat("yyyy-MM-dd");
						final Date exptime = h.parse(expDate);
						final Date now = new Date();
						if (exptime.before(now)) {
							response.setHeader("Reason", "User expired.");
							invalidateSession(session);
							JspHelper.sendErrorPage(request, response, vpsMessageObject.MSG_USR_EXPIRED);
							return;
						}
					} catch (Exception e) {
						response.setHeader("Reason", "Expiration date error.");
						invalidateSession(session);
						JspHelper.sendErrorPage(request, response, vpsMessageObject.MSG_ADM_INVALID_DATE);
						return;
					}
				}
				
				// check user
				final UserList userList = UserList.getUserList(userid);
				// isSameSession turns false only when this user's UserList entry has both a
				// session id and a session, and that id differs from this request's session. A
				// user with no entry, or with an entry for this same session, passes.
				boolean isSameSession = true;
				if (userList != null && userList.getHttpSessionId() != null && userList.getHttpSession() != null) {
					if (!userList.getHttpSessionId().equals(session.getId()))
						isSameSession = false;
					else
						isSameSession = true;
				}
				
				if (!isSameSession) {
					// A missing or empty policy, "0", or "N" in any case keeps the first login and
					// rejects this one with AlreadyLogin. Any other value ends the older session,
					// removes its UserList entry and lets this login continue.
					String policy = VPSConfig.getAttribute("LOGIN_POLICY_FIFO");
					if(policy == null || "".equals(policy) || "0".equals(policy) 
						|| "N".equalsIgnoreCase(policy)) {
//						 clear previous user data
						session.removeAttribute( "USERINFO" );
						logoutCurrentUser(session);
						response.setHeader("AlreadyLogin", "true");
						JspHelper.sendErrorPage(request, response, vpsMessageObject.MSG_ALREDY_LOGIN);
						return;
					} else {
						try {
							// An IllegalStateException while ending the older session is ignored,
							// so this login still goes on.
							HttpSession dupSession = userList.getHttpSession();
							if (dupSession != null && !"".equals(dupSession)) {
								dupSession.removeAttribute("USERINFO");
								logoutCurrentUser(dupSession);
								invalidateSession(dupSession);
								response.setHeader("AlreadyLogin", "true");
							} else {
								System.out.println("Warning: session is missing.");
							}
						} catch (IllegalStateException e) {
							
						}
						UserList.removeUserList(userid);
						System.out.println("Remove the session of the same user (" + userid + ") who is logging on !!");
					}
				}
				
				// The new UserList entry is stored before the limit check, and the limit branch
				// clears it again through logoutCurrentUser.
				session.setAttribute("USERID_L", new UserList(userid, remoteIp, session));
				session.setAttribute("LANGUAGE", language);
				session.setAttribute("REMOTE_IP", remoteIp);					

				// myDecrypt turns the configured maximum into a user count; the limit is that
				// count times the number of cluster members reported by ApacheSessionHelper.
				final int decrypt = 
					VPSUtility.myDecrypt(VPSConfig.getMaxUsers(), 18);
				int count = UserList.getUserListCount();
				ApacheSessionHelper apacheSessionHelper = ApacheSessionHelper.getInstance();
				int numberOfMembers = apacheSessionHelper.getClusterMembers();
				
				// Example: a decoded maximum of 10 with 3 members refuses a login once count
				// reaches 30. A count of 0 or 1 never refuses, whatever the maximum.
				if ( (count > 1) && ( count >= (decrypt * numberOfMembers) )) {
//					 clear previous user data
					session.removeAttribute("USERINFO");
					logoutCurrentUser(session);
					response.setHeader("Reason", "Exceed user limit.");
					JspHelper.sendErrorPage(request, response, 
						vpsMessageObject.MSG_ADM_EXCEED_USER_LIMIT);
					return;
				}
				
				// With CELL_PHONE on and the user's AUTH_TYPE "1", the login stops here. The user
				// is parked in USERINFO-X and USERINFO stays unset, so a later request must return
				// with askPhoneNumber or cellPhone. Without a stored phone the page asks for one;
				// otherwise MobileLogin sends a password and the page asks for it.
				if ( authentication.isEnabled( "CELL_PHONE" ) ){
					if ( "1".equals( userInfo.get(UserInfo.AUTH_TYPE) ) ){
						session.setAttribute("USERINFO-X", userInfo);

				    	// check if phone number exists
				    	final String phoneNumber = userInfo.get(UserInfo.PHONE);
				    	if (phoneNumber == null || phoneNumber.length() <= 0) {
				    		// ask user to submit phone number
			    			request.setAttribute("ASK_CELL_PHONE", "1");
				    		String jsp = VPSUtility.determineFileName(request, "/jsp/AppLogin");
				    		RequestDispatcher rd = request.getRequestDispatcher(jsp + ".jsp");
				    		rd.forward( request, response );
				    		return;
				    	}
				    	else {
				    		// send password to mobile handset
				    		final MobileLogin mobileLogin = new MobileLogin(userid, phoneNumber, false);
				    		mobileLogin.sendPassword();
				    		request.setAttribute("CELL_PHONE", "1");
				    		String jsp = VPSUtility.determineFileName(request, "/jsp/AppLogin");
				    		RequestDispatcher rd = request.getRequestDispatcher(jsp + ".jsp");
				    		rd.forward( request, response );
				    		return;
				    	}
						
					}
	
				}
				// set session attributes 
				userInfo.set(UserInfo.PASSWORD, password);
				// For the password path, USERINFO is set only here, after every check has passed,
				// and it carries the password just entered.
				session.setAttribute("USERINFO", userInfo);
				AppLogger.logRecord(userid, "", remoteIp, "Login");
				AppLogger.setUsersRecordToFile( userid + " from " + remoteIp + " Login " );
				// Any appType means a desktop client: it gets connection data in headers from
				// handleHelmClient instead of a page, plus a Login header.
				if (appType != null) {
					final boolean encrypt = "true".equals(request.getParameter("encrypt"));
					handleHelmClient(response, appType, userid, encrypt);
					response.setHeader("Login", "true");
					return;
				}
				String jsp = VPSUtility.determineFileName(request, "/jsp/AppMain");
				RequestDispatcher rd = request.getRequestDispatcher(jsp + ".jsp");
				// forward request to the main page
				rd.forward(request, response);
			}
		}catch ( DbException e ){
			VPSLogger.log( e );
	        JspHelper.sendErrorPage(request, response, e.getMessage());
	        return;
		}
	}

	/**
	 * Logs in the user named by the client principal of the vps session.
	 */
	public boolean preLogin(HttpServletRequest request,
			HttpServletResponse response
		) throws IOException, ServletException {
		final VPSMessage vpsMessageObject = VPSUtility.getVpsMessageObject(request);
		final HttpSession session = request.getSession();
		
		// A session that already holds USERINFO-X is in the middle of the mobile step; it is left
		// as is and true is returned without any checks.
		if (session.getAttribute( "USERINFO-X" ) != null) {
			return true;
		}

		 // clear previous user data
		 session.removeAttribute( "USERINFO" );
		 // Drops any earlier user before the principal is examined, even when nothing below ends
		 // up logging anyone in.
		 logoutCurrentUser(session);
		 
		 final String vpsSessionId = JspHelper.getVpsSessionId(request);
		 // With no vps session id, or a principal with no CN, nothing is stored and true is
		 // returned.
		 if (vpsSessionId != null) {
			final VPSSession vpsSession = VPSSessionManager.getInstance().findSession(vpsSessionId);
			if ( vpsSession == null ) {
				response.setHeader("Reason", "Invalid vps session.");
				JspHelper.sendErrorPage(request, response, "Invalid vps session.");
				return false;
			}
			final String clientPrincipal = (String)vpsSession.getAttribute("CLIENT_PRINCIPAL");
			final String remoteIp = (String)vpsSession.getAttribute("REMOTE_IP");
			final String userID = extractUserId(clientPrincipal);
			if (userID != null) {
				DbHelper db = null;
				UserInfo userInfo = null;
				try {
					db = DbHelper.getInstance();
					userInfo = db.getUser(userID);
				} catch (DbException e) {
					VPSLogger.log(e);
					JspHelper.sendErrorPage(request, response, e.getMessage());
					return false;
				} finally {
					if (db != null) {
						db.close();
					}
				}
				if (userInfo == null) {
					// With AUTO_ADD_USER set, an unknown user is created. If SYNC_LDAP_USER is
					// set, LDAP data is looked up first by the raw id and then by its inputEncode
					// form. If nothing is found, a UserData whose user name and display name are
					// both the id is used.
					if ("true".equalsIgnoreCase(VPSConfig.getAttribute("AUTO_ADD_USER"))) {
						UserData ud = null;
						if ("true".equalsIgnoreCase(VPSConfig.getAttribute("SYNC_LDAP_USER"))) {
							final LdapLogin ldapLogin = new LdapLogin();
							ud = ldapLogin.find(userID);
							if (ud == null) {
								final String encodedUid = VPSUtility.inputEncode(userID);
								ud = ldapLogin.find(encodedUid);
							}
						}
						if (ud == null) {
							ud = new UserData();
							ud.setUserName(userID);
							ud.setDisplayName(userID);
						}
						// add a user into database
						try {
							userInfo = LoginHelper.saveUser(ud, "1");
						} catch (VPSException e) {
							JspHelper.sendErrorPage(request, response, e.getMessage());
							invalidateSession(session);
							return false;
						}
					} else {
						JspHelper.sendErrorPage(request, response, vpsMessageObject.MSG_USER_NOT_EXIST);
						return false;
					}
				} else if ("true".equalsIgnoreCase(VPSConfig.getAttribute("SYNC_LDAP_USER"))) {
					// sync user information from LDAP
					final LdapLogin ldapLogin = new LdapLogin();
					// An existing user is refreshed from LDAP with the same two-step lookup; if
					// LDAP has no entry, the database record is kept unchanged.
					UserData ud = ldapLogin.find(userID);
					if (ud == null) {
						final String encodedUid = VPSUtility.inputEncode(userID);
						ud = ldapLogin.find(encodedUid);
					}
					if (ud != null) {
						try {
							userInfo = LoginHelper.saveUser(ud, "1");
						} catch (VPSException e) {
							JspHelper.sendErrorPage(request, response, e.getMessage());
							invalidateSession(session);
							return false;
						}
					}
				}

				// The same active and expiry rules as the password login apply, but this path sets
				// no Reason header for a disabled user.
				if (!"Y".equals(userInfo.get(UserInfo.ACTIVE))) {
					JspHelper.sendErrorPage(request, response, vpsMessageObject.MSG_USR_DISABLED);
					invalidateSession(session);
					return false;
				}
				
				String expDate = userInfo.get(8);
				
				if (expDate != null && expDate.length() > 0) {
					try {
						final SimpleDateFormat h = new SimpleDateFormat("yyyy-MM-dd");
						final Date exptime = h.parse(expDate);
						final Date now = new Date();
						if (exptime.before(now)) {
							response.setHeader("Reason", "User expired.");
							invalidateSession(session);
							JspHelper.sendErrorPage(request, response, vpsMessageObject.MSG_USR_EXPIRED);
							return false;
						}
					} catch (Exception e) {
						response.setHeader("Reason", "Expiration date error.");
						invalidateSession(session);
						JspHelper.sendErrorPage(request, response, vpsMessageObject.MSG_ADM_INVALID_DATE);
						return false;
					}
				}
				
				// check user
				final UserList userList = UserList.getUserList(userID);
				boolean isSameSession = true;
				if (userList != null && userList.getHttpSessionId() != null && userList.getHttpSession() != null) {
					if (!userList.getHttpSessionId().equals(session.getId()))
						isSameSession = false;
					else
						isSameSession = true;
				}
				
				// Unlike handleRequest, rejecting the new login here also invalidates the current
				// session. The older session is invalidated without calling logoutCurrentUser on
				// it.
				if (!isSameSession) {
					String policy = VPSConfig.getAttribute("LOGIN_POLICY_FIFO");
					if(policy == null || "".equals(policy) || "0".equals(policy) 
						|| "N".equalsIgnoreCase(policy)) {
						// reject the new login
						response.setHeader("AlreadyLogin", "true");
						invalidateSession(session);
				        JspHelper.sendErrorPage(request, response, vpsMessageObject.MSG_ALREDY_LOGIN);
						return false;
					} else {
						try {
							HttpSession dupSession = userList.getHttpSession();
							if (dupSession != null && !"".equals(dupSession)) {
								response.setHeader("AlreadyLogin", "true");
								invalidateSession(dupSession);
							} else {
								System.out.println("Warning: session is missing.");
							}
						} catch (IllegalStateException e) {
							
						}					
						UserList.removeUserList(userID);
						System.out.println("Remove the session of the same user (" + userID + ") who is logging on !!");						
					}	
				}
				
				session.setAttribute("USERID_L", new UserList(userID, remoteIp, session));
				session.setAttribute("REMOTE_IP", remoteIp);

				// This limit is not multiplied by cluster members. Example: a decoded maximum of
				// 10 refuses a login once count reaches 10.
				final int count = UserList.getUserListCount();
				if ( (count > 1) && ( count >=
					VPSUtility.myDecrypt(VPSConfig.getMaxUsers(), 18) )) {
					// clear previous user data
					session.removeAttribute("USERINFO");
					logoutCurrentUser(session);
					response.setHeader("Reason", "Exceed user limit.");
					JspHelper.sendErrorPage(request, response, vpsMessageObject.MSG_ADM_EXCEED_USER_LIMIT);
					return false;
				}
				
				// No hardware-binding or cell-phone step applies here; ClientAuthSucceeded tells
				// the forwarded page that this path succeeded.
				session.setAttribute("USERINFO", userInfo);
				request.setAttribute("ClientAuthSucceeded", "true");
				AppLogger.logRecord(userID, "", remoteIp, "Login");
				AppLogger.setUsersRecordToFile( userID + " from " + remoteIp + " Login " );
			}
		}
		return true;
	}

	/**
	 * Handle reset password request
	 */
	public void sendRecoverPage(HttpServletRequest request,
			HttpServletResponse response, String userid
		) throws IOException, ServletException, DbException {
		final String userid1 = request.getParameter("userid");
		DbHelper db = null;
		try {
			// Refuses an unknown user, a user whose USER_SOURCE is "2", and a user with no secret
			// question. Otherwise the question goes into a request attribute for AppRecoverPwd.
			// The database handle is closed in finally on every path.
			db = DbHelper.getInstance();
			final UserInfo userInfo = db.getUser(userid1);
			if ( userInfo ==null ){
				JspHelper.sendErrorPage(request, response, VPSUtility.getVpsMessageObject(request).MSG_USER_NOT_EXIST);
				return;
			}
			if ("2".equals(userInfo.get(UserInfo.USER_SOURCE))) {
				JspHelper.sendErrorPage(request, response, VPSUtility.getVpsMessageObject(request).MSG_CHANG_PWD_FORBIDEN);
				return;
			}
			final String question = userInfo.get(UserInfo.QUESTION);
			if ( question == null || "".equals(question)){
				JspHelper.sendErrorPage(request, response, VPSUtility.getVpsMessageObject(request).MSG_SECRET_ANSWER_ERR);
				return;
			}
			request.setAttribute("question", question);
		    String jsp = VPSUtility.determineFileName(request, "/jsp/AppRecoverPwd");
			RequestDispatcher rd = request.getRequestDispatcher(jsp + ".jsp");
			rd.forward( request, response );
		} finally {
			if (db != null) {
				db.close();
			}
		}			
	}

	/**
	 * Answers a desktop client with headers only. It uses the first server of type appType
	 * assigned to the user and builds a connStr from a new vps session, that server's connection
	 * key and RELAY_PORT. With no server, only Reason "No Privilege" is set.
	 */
	private void handleHelmClient(HttpServletResponse response, String appType, String userid, 
			boolean encrypt) throws DbException, IOException, ServletException {
		DbHelper db = null;
		try {
			db = DbHelper.getInstance();
			final StringBuffer sb = new StringBuffer();
			// appType is passed to getServersByUser as a quoted literal; for example, O'X becomes
			// 'O''X'.
			sb.append("'").append(quoteLiteral(appType)).append("'");
			final ArrayList serversInUser = db.getServersByUser(userid, sb.toString());
			if (serversInUser.size() > 0) {
				final ServerInfo serverInfo = (ServerInfo) serversInUser.get(0);
				// A fresh random 16-byte key in hex is used only when the server has no stored
				// key. It is then saved, so later logins for that server reuse the same key.
				final SecureRandom random = new SecureRandom();
				final byte bytes[] = new byte[16];
				random.nextBytes(bytes);
				String connectionKey = VPSUtility.toHexString(bytes);
				final String serverId = serverInfo.get(ServerInfo.SERVER_ID);
				final String connectionKeyInDB = serverInfo.get(ServerInfo.SERVER_KEY);
				if (connectionKeyInDB != null && connectionKeyInDB.length() != 0) {
					connectionKey = connectionKeyInDB;
				}
				else {
					serverInfo.set(ServerInfo.SERVER_KEY, connectionKey);
					db.saveServer(serverInfo);
				}
				// get UNC
				final String unixUnc = serverInfo.get(ServerInfo.EXTRA_INFO);
				// EXTRA_INFO is split into CRLF-separated lines, and each line starting with
				// "UNC:" sets the UNC header to the rest of the line. Example: "UNC:abc" gives the
				// header "abc"; if several lines match, the last one wins because setHeader
				// replaces.
				if (unixUnc != null) {
					final String[] worker = unixUnc.split("\r\n");
					for (int i=0; i<worker.length; i++) {
						if (worker[i].startsWith("UNC:")) {
							response.setHeader("UNC", worker[i].substring(4));
						}
					}
				}
				String relayPort = VPSConfig.getAttribute("RELAY_PORT");
				// The id of the vps session obtained here opens the plugin string.
				final VPSSession vpsSession = VPSSessionManager.getInstance().getSession(null, true);
				
				ConnInfo connInfo = new ConnInfo();
				// placeholder key
				byte[] KEY = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
				// Builds the plugin string as four colon-separated fields: the vps session id, the
				// encoded appType, the encoded server id, and a value from myCrypto over the
				// server id and connection key. A fifth field is added when encryption is
				// requested.
				String plugin = vpsSession.getId()+ ":" + VPSUtility.fixKeyEnc(KEY, appType, true) 
					+ ":" + VPSUtility.fixKeyEnc(KEY, serverId, true) + ":"
					+ VPSUtility.myCrypto(100, serverId, connectionKey, 32);
				// With encryption on, the connection key itself also goes into connInfo as
				// ENCRYPT.
				if (encrypt) {
					connInfo.setProperty("ENCRYPT", connectionKey);
					plugin += ":" + VPSUtility.fixKeyEnc(KEY, "encrypt", true);
				}
				connInfo.setProperty("PLUGIN", plugin);
				connInfo.setProperty("RELAY_PORT", relayPort);
				response.setHeader("connStr", connInfo.toString());
				if (DebugScheme.isDebugEnabled()) {
					response.setHeader("debug", "true");
				}
				// For CLIENT_SERVER, EXTRA_INFO is split on "|" with limit -1, so empty trailing
				// fields are kept. Example: "80,81|53|home" with SERVER_PORT 443 gives listeners
				// "443;80,81|53". A null EXTRA_INFO gives "443;|".
				if ("CLIENT_SERVER".equals(appType)) {
					final StringBuffer listeners = new StringBuffer();
					// the option field holds tcp ports|udp ports|start page
					final String[] ports = (serverInfo.get(ServerInfo.EXTRA_INFO) == null ? "" : serverInfo.get(ServerInfo.EXTRA_INFO)).split("\\|", -1);
					listeners.append(serverInfo.get(ServerInfo.SERVER_PORT)).append(";").append(ports[0]).append("|")
						.append(ports.length > 1 ? ports[1] : "");
					String hostName = serverInfo.get(ServerInfo.SERVER_URL);
					response.setHeader("listeners", listeners.toString());
					response.setHeader("hostName", hostName);
				}
			} else {
				response.setHeader("Reason", "No Privilege");
			}
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Doubles each backslash and each single quote so the value can sit inside single quotes; for
	 * example, a'b\c becomes a''b\\c.
	 */
	private static String quoteLiteral(String value) {
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * Clears the sessions held by this session's UserList entry and then unlinks it; with no
	 * entry, only the removeAttribute call runs.
	 */
	private void logoutCurrentUser(HttpSession session) {
		UserList userList = (UserList)session.getAttribute("USERID_L");

		if (userList != null) {
			userList.clearSessions();
		}
		session.removeAttribute("USERID_L");
	}
	
	/**
	 * Second step of cell-phone login, working from the user parked in USERINFO-X. A request with
	 * relogin sends a new password and shows the code page again. Otherwise a login result of 0
	 * moves the user to USERINFO, removes the challenge, saves the user record and forwards to
	 * AppMain. Any other result shows the code page again.
	 */
	private void mobileLogin(HttpServletRequest request, HttpServletResponse response, HttpSession session, String password)
		throws ServletException, DbException, IOException {
		final boolean reSend = request.getParameter("relogin") != null;
		final UserInfo userInfoX = (UserInfo)session.getAttribute("USERINFO-X");
		if (userInfoX == null) {
            RequestDispatcher rd =  request.getRequestDispatcher( "/index.jsp" );
            rd.forward( request, response );
            return;
		}
		final String userid = userInfoX.get(UserInfo.USER_ID);
		final String phoneNumber = userInfoX.get(UserInfo.PHONE);
		final MobileLogin mobileLogin = new MobileLogin(userid, phoneNumber, reSend);
		
		if (reSend) {
			mobileLogin.sendPassword();
    		request.setAttribute("CELL_PHONE", "1");
    		String jsp = VPSUtility.determineFileName(request, "/jsp/AppLogin");
    		RequestDispatcher rd = request.getRequestDispatcher(jsp + ".jsp");
    		rd.forward( request, response );
    		return;
		}

		int retCode = mobileLogin.login(userid, password);
	
		if (retCode == 0) {
			session.removeAttribute("challenge");
			session.removeAttribute("USERINFO-X");
			session.setAttribute("USERINFO", userInfoX);
			
			// The user record, including a phone number set by askPhoneNumber, is saved before the
			// vps session lookup, so it is stored even if that lookup fails.
			final String vpsSessionId = JspHelper.getVpsSessionId(request);
			if ( vpsSessionId == null ) {
				JspHelper.sendErrorPage(request, response, "Invalid vps session id.");
				return;
			}
			DbHelper db = null;
			try {
				db = DbHelper.getInstance();
				db.saveUser(userInfoX);
			} finally {
				if (db != null) {
					db.close();
				}
			}
			final VPSSession vpsSession = VPSSessionManager.getInstance().findSession( vpsSessionId );
			if ( vpsSession == null ) {
				session.removeAttribute("USERINFO");
				JspHelper.sendErrorPage(request, response, "Invalid vps session.");
				return;
			}
			final String remoteIp = (String) vpsSession.getAttribute("REMOTE_IP");
			AppLogger.logRecord(userid, "", remoteIp, "Login");
			AppLogger.setUsersRecordToFile(userid + " from " + remoteIp + " Login " );

            RequestDispatcher rd =  request.getRequestDispatcher(VPSUtility.determineFileName(request, "/jsp/AppMain") + ".jsp");
            rd.forward( request, response );
		} else {
			request.setAttribute("CELL_PHONE", "1");
			RequestDispatcher rd = request.getRequestDispatcher(VPSUtility.determineFileName(request, "/jsp/AppLogin") + ".jsp");
			rd.forward(request, response);		
		}
	}
	
	/**
	 * An empty phone number or a missing parked user sends the browser back to index.jsp.
	 * Otherwise the number is set on the session copy of USERINFO-X and reaches the database only
	 * when mobileLogin succeeds.
	 */
	private void askPhoneNumber(HttpServletRequest request, HttpServletResponse response, HttpSession session)
		throws ServletException, IOException {
		String phoneNumber = request.getParameter("phoneNumber");
		final UserInfo userInfoX = (UserInfo)session.getAttribute("USERINFO-X");
		
		if (phoneNumber == null || phoneNumber.length() == 0 || userInfoX == null) {
            RequestDispatcher rd =  request.getRequestDispatcher( "/index.jsp" );
            rd.forward( request, response );
            return;
		}

		final String userid = userInfoX.get(UserInfo.USER_ID);
		userInfoX.set(UserInfo.PHONE, phoneNumber);
		
		final MobileLogin mobileLogin = new MobileLogin(userid, phoneNumber, false);
		mobileLogin.sendPassword();
		request.setAttribute("CELL_PHONE", "1");
		RequestDispatcher rd = request.getRequestDispatcher(VPSUtility.determineFileName(request, "/jsp/AppLogin") + ".jsp");
		rd.forward(request, response);		
	}
	
	/**
	 * Splits the principal on commas, trims each part, and returns the inputDecode form of the
	 * value of the first part whose key is CN in any case. Example: "CN=user1, O=Org" gives the
	 * decoded "user1". Parts with no "=" or with "=" first are skipped, and null is returned when
	 * no CN is found.
	 */
	private String extractUserId(String name) {
		if (name != null) {
			final StringTokenizer st = new StringTokenizer(name,",");
			while(st.hasMoreTokens()) {
				final String indString = st.nextToken().trim();
				final int idx = indString.indexOf("=");
				if (idx>0)
				{
					final String key = indString.substring(0,idx);
					if ( "CN".equalsIgnoreCase(key)) {
						final String value = indString.substring(idx+1);
						return new String(VPSUtility.inputDecode(value));
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Ignores the IllegalStateException raised for a session that is already invalid, so callers
	 * can pass a session in any state.
	 */
	private void invalidateSession(HttpSession dupSession) {
		try {
			dupSession.invalidate();
		} catch (IllegalStateException e) {
			
		}
	}
}
