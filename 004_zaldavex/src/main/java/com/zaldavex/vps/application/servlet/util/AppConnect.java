/*
 * Sets up a tunneled web connection for the logged-in user and answers with a small HTML page that
 * sends the browser into the tunnel. The target comes from one of two places. If auto-discovery is
 * configured, it comes from a request parameter. Otherwise it comes from a stored server record
 * looked up by id, which can add an SSO login, extra URLs and ALLOW/BLOCK rules. Each target
 * becomes a ConnectionInfo keyed by a context derived from its URL, and all are gathered in the
 * list held by a ConnectionParam. That object, the user's credentials and the client address go
 * onto a VPS session, which is linked to the user's list, written into the redirect and handed to
 * the session manager.
 */
package com.zaldavex.vps.application.servlet.util;

import com.zaldavex.io.IoHelper;
import com.zaldavex.vps.application.util.AppLogger;
import com.zaldavex.vps.application.util.JspHelper;
import com.zaldavex.vps.http.ConnectionInfo;
import com.zaldavex.vps.http.ConnectionParam;
import com.zaldavex.vps.http.VPSSession;
import com.zaldavex.vps.http.VPSSessionManager;
import com.zaldavex.vps.util.UserList;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.VPSLogger;
import com.zaldavex.vps.util.VPSMessage;
import com.zaldavex.vps.util.VPSUtility;
import com.zaldavex.vps.util.db.DbException;
import com.zaldavex.vps.util.db.DbHelper;
import com.zaldavex.vps.util.db.ServerInfo;
import com.zaldavex.vps.util.db.UserInfo;
import com.zaldavex.vps.util.db.UserServer;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class AppConnect {

    /**
     * Reads the user id and message bundle, and takes the UserInfo from the HTTP session attribute
     * "USERINFO". That attribute is read unguarded, because both paths use its password. Only
     * DbException is caught here; other failures propagate to the caller.
     */
    public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        DbHelper dbHelperObj = null;

        String myRet;

        String userId = JspHelper.getUserId(request);
        VPSMessage messageObj = VPSUtility.getVpsMessageObject( request );

        UserInfo userObj = (UserInfo) request.getSession().getAttribute("USERINFO");


        try {

            String currentUrl = null;
            String urlString  = null;

            String strProtocol = null;
            String host = null;
            String context = null;
            String uri = null;
            ConnectionInfo        connectionInfoObj      = null;

            // Entries are added to this list after it has been given to ConnectionParam, and the
            // ConnectionParam is later stored on the VPS session as SERVER_LIST.
            ArrayList connectionInfoList =  new ArrayList();
            ConnectionParam connectionParamObj = new ConnectionParam(connectionInfoList);

            String autoDiscoverServer = VPSConfig.getAttribute("AUTODISCOVER_SERVER");
            // Only the exact string "true" selects the parameter path; a null or any other value
            // uses the stored-server path.
            if ( "true".equals(autoDiscoverServer) ) {
                // The server URL is passed in thru HTTP parameter

                String suppliedServer = request.getParameter("serverUrl");
                // serverUrl wins over favoriteMark; when both are missing or empty the method
                // returns without writing any response.
                if ( suppliedServer == null || "".equals(suppliedServer) ) {
                    suppliedServer = request.getParameter("favoriteMark");
                    if ( suppliedServer == null || "".equals(suppliedServer) ) {
                        return;
                    }
                }

                // Placeholders are replaced before the URL check, so the check sees the
                // substituted text.
                String tmpSupplied = VPSUtility.replaceString(VPSUtility.replaceString(suppliedServer.trim(), "%RAP_USER%", userId, true), "%RAP_PASSWORD%", userObj.get(UserInfo.PASSWORD), true);
                suppliedServer = tmpSupplied;

                if ( !tmpSupplied.toLowerCase().startsWith("http") ) {
                    suppliedServer = "http://" + tmpSupplied;
                } else {
                    suppliedServer = tmpSupplied.substring( 0, 5).toLowerCase() + tmpSupplied.substring(5);
                }

                try {
                    // The URL object is built only as a syntax check and then discarded; a
                    // malformed value sends the invalid-URL error page.
                    new URL(suppliedServer);
                } catch(Exception se) {
                    JspHelper.sendErrorPage(request, response, messageObj.MSG_ADM_INVALID_SERVER_URL);
                    return;
                }

                strProtocol = "WWW";

                String tmpUrl = suppliedServer;

                // Three spellings of the separator are searched: plain, each slash escaped by one
                // backslash, and each slash escaped by three; the skip lengths 3, 5 and 9 passed
                // below equal the lengths of those separators, and they are tried in that order.
                int ndx = tmpUrl.indexOf("://");
                int ndx1 = tmpUrl.indexOf(":\\/\\/");
                int ndx2 = tmpUrl.indexOf(":\\\\\\/\\\\\\/");

                if ( ndx > 0 || ndx1 > 0 || ndx2 > 0 ) {

                    if ( ndx > 0 ) {

                        host = VPSUtility.getServerName(tmpUrl, ndx, 3, "");
                    } else if ( ndx1 > 0 ) {

                        host = VPSUtility.getServerName(tmpUrl, ndx1, 5, "\\");
                    } else if ( ndx2 > 0 ) {

                        host = VPSUtility.getServerName(tmpUrl, ndx2, 9, "\\\\\\");
                    }

                    context = "/A92304";
                    // The context is the fixed prefix followed by the myCrypto result for the
                    // host, so it depends on the host only, not on the path.
                    uri = VPSUtility.myCrypto(100, host, "tunneling", 20);

                    context = context + uri;

                    urlString = suppliedServer;

                    connectionInfoObj = new ConnectionInfo(context, urlString);
                    // urlString serves only the log line at the end.
                    urlString = connectionInfoObj.getUrlString();

                    connectionInfoList.add(connectionInfoObj);

                } 

            } else {

                String serverIdStr = request.getParameter("serverId");
                // A missing serverId returns silently, while an unknown one gets an error page.
                if ( serverIdStr == null  )  {
                    return;
                }
                // The DbHelper is only obtained on this path; on the other path it stays null and
                // the finally block skips closing it.
                dbHelperObj = DbHelper.getInstance();
                ServerInfo serverObj = dbHelperObj.getServer( serverIdStr );

                if ( serverObj ==  null ) {
                    JspHelper.sendErrorPage(request, response, messageObj.MSG_ADM_NO_SERVER_EXISTS);
                    return;
                }



                    // Server exist.

                    String sso_enable = VPSConfig.getAttribute("ENABLE_SSO");
                    String sso_server = VPSConfig.getAttribute("SSO_SERVER");
                    String port_sso = VPSConfig.getAttribute("SSO_PORT");
                    String cas_server = "https://"+sso_server+":"+port_sso+"/cas/login?service=";

                    // On this path the log line records the server's name, not its URL.
                    urlString = serverObj.get(ServerInfo.SERVER_NAME);
                    String tmpUrl = serverObj.get(ServerInfo.SERVER_URL).trim();
                    String extraInfo = serverObj.get(ServerInfo.EXTRA_INFO);
                    strProtocol = serverObj.get(ServerInfo.SERVER_TYPE);

                    context = "/A92304";
                    // The context is computed before the CAS prefix is added, so turning SSO on or
                    // off does not change it.
                    uri = VPSUtility.myCrypto(100, tmpUrl, "tunneling", 20);

                    context = context + uri;

                    if ( sso_enable != null && !"".equals(sso_enable) )  {
                        if( !"0".equals(sso_enable) && !"false".equals(sso_enable) )  {
                            tmpUrl = cas_server+tmpUrl;
                        }
                    }

                    connectionInfoObj = null;


                    // This is a two-step flow: without a "continue" parameter the request is
                    // forwarded to the AppSSOPassword page, and a later request carrying
                    // "continue" supplies ssoUser and ssoPwd.
                    if ( tmpUrl.contains("%RAP_SSO_USER%"))  {
                        // Ask for the SSO credentials unless the user has already chosen to continue
                        String myCont = request.getParameter("continue");
                        if ( myCont == null ) {
                            myRet = VPSUtility.determineFileName( request,"/jsp/AppSSOPassword" ) +".jsp";
                            request.getRequestDispatcher(myRet).forward(request, response);
                            return;
                        }
                        // At this point, user has selected "continue"
                        // Put SSO loginId and password into the URL
                        String userIdSso = request.getParameter("ssoUser");
                        String userPwdSso = request.getParameter("ssoPwd");
                        tmpUrl = VPSUtility.replaceString(VPSUtility.replaceString(tmpUrl, "%RAP_SSO_USER%", userIdSso, true), "%RAP_SSO_PASSWORD%", userPwdSso, true);

                        // Save SSO login id and encrypted password
                        UserServer userServerObj = new UserServer();
                        // The UserServer record is keyed by the user's number and the server id.
                        userServerObj.set(UserServer.USER_NO, userObj.get(UserInfo.USER_NO));
                        userServerObj.set(UserServer.SERVER_ID, serverIdStr);
                        if ( userIdSso != null ) {
                            userServerObj.set(UserServer.SSO_USER, userIdSso);
                        }

                        // Encrypt the given password with AES, keyed by the MD5 of the user's password, and save.
                        if ( userPwdSso != null ) {

                            try {
                            // The key is the 16-byte MD5 digest of the user's password, so this is
                            // 128-bit AES with the provider's default mode and padding, and the
                            // ciphertext is stored as hex. On a GeneralSecurityException SSO_PWD
                            // stays unset, but the record is still saved.
                            MessageDigest digest = MessageDigest.getInstance("MD5");
                            byte[] bytes = digest.digest(userObj.get(UserInfo.PASSWORD).getBytes("UTF-8"));

                            SecretKeySpec k = new SecretKeySpec(bytes, "AES");
                            Cipher  userTunnelCipher = Cipher.getInstance("AES");
                            userTunnelCipher.init(Cipher.ENCRYPT_MODE, k);

                            String encryptedPass = IoHelper.toHexString(userTunnelCipher.doFinal(userPwdSso.getBytes("UTF-8")));
                            userServerObj.set(UserServer.SSO_PWD, encryptedPass);
                            } catch(GeneralSecurityException gse) {

                            }

                        }
                        // The record is saved even when neither ssoUser nor ssoPwd was sent.
                        dbHelperObj.saveUserServer(userServerObj);
                    }
                   connectionInfoObj = null;
                   // User and password placeholders are filled in after the SSO ones, and the
                   // result is the main connection.
                   currentUrl = VPSUtility.replaceString(VPSUtility.replaceString(tmpUrl, "%RAP_USER%", userId, true), "%RAP_PASSWORD%", userObj.get(UserInfo.PASSWORD), true);
                   connectionInfoObj = new ConnectionInfo(context,currentUrl);

                   connectionInfoList.add(connectionInfoObj);

                   if ( extraInfo != null ) {
                       // Lines are split on CRLF and blank ones are skipped. A line starting with
                       // a six-character "ALLOW:" or "BLOCK:" prefix goes, minus the prefix, to
                       // the white or black list; for example "ALLOW:*.host" adds "*.host".
                       String extraLines[] = extraInfo.split("\r\n");
                       for (int ndx=0; ndx < extraLines.length; ndx++) {
                           String eachUrl = extraLines[ndx].trim();
                           if ( eachUrl.length() == 0 )  {
                               continue;
                           }
                           // Check whether AllowAccess prefix
                           if ( extraLines[ndx].startsWith("ALLOW:") ) {
                               connectionParamObj.getWhiteList().add( extraLines[ndx].substring(6));
                               continue;
                           } else if ( extraLines[ndx].startsWith("BLOCK:")  ) {
                               connectionParamObj.getBlackList().add( extraLines[ndx].substring(6));
                               continue;
                           }
                           connectionInfoObj = null;

                           String tempContext = "/A92304";
                           String tempUri = VPSUtility.myCrypto(100, eachUrl, "tunneling", 20);

                           tempContext = tempContext + tempUri;

                           // Each remaining line becomes its own ConnectionInfo, with a context
                           // derived from that URL.
                           connectionInfoObj = new ConnectionInfo(tempContext, eachUrl);
                           connectionInfoList.add(connectionInfoObj);
                       }
                   }

            }


            VPSSession vpsSessionObj = VPSSessionManager.getInstance().getSession(null, true);

            HttpSession session = request.getSession();
            // The "USERID_L" UserList must already be in the HTTP session.
            UserList userList = (UserList) session.getAttribute("USERID_L");
            userList.addVpsSession(vpsSessionObj);

            String remoteIp = request.getRemoteAddr();

            String oldSessionId = JspHelper.getVpsSessionId(request);
            // If the manager still holds an earlier VPS session, its stored REMOTE_IP replaces the
            // request address, and that old session's RAP_USER is set to the current user.
            if ( oldSessionId != null ) {
                VPSSession oldSessionObj = VPSSessionManager.getInstance().getSession(oldSessionId);
                if ( oldSessionObj != null ) {
                    remoteIp = (String) oldSessionObj.getAttribute("REMOTE_IP");
                    oldSessionObj.setAttribute("RAP_USER", userId);
                }
            }

            vpsSessionObj.setAttribute("SERVER_LIST", connectionParamObj);
            // connectionInfoObj is the last entry added: the supplied URL, or on the stored-server
            // path the last extra URL if there is one, otherwise the main URL. That entry drives
            // both DEFAULT_SERVER and the redirect.
            vpsSessionObj.setAttribute("DEFAULT_SERVER", connectionInfoObj.getContext());
            vpsSessionObj.setAttribute("REMOTE_IP", remoteIp);
            vpsSessionObj.setAttribute("RAP_USER", userId);
            vpsSessionObj.setAttribute("RAP_PASSWORD", userObj.get(UserInfo.PASSWORD));

            // On the auto-discover path strProtocol is always "WWW", so EXCHANGE_SERVER is only
            // set for stored servers of type EXCHANGE.
            if ( "EXCHANGE".equals(strProtocol) ) {

                vpsSessionObj.setAttribute("EXCHANGE_SERVER", strProtocol);
            }

            response.setContentType("text/html; charset=ISO-8859-1");
            PrintWriter out = response.getWriter();

            // The page's onload script builds the URL in the browser from its own hostname, giving
            // "<TUNNEL_PROTOCOL>://<hostname>[:<TUNNEL_PORT>]<context><initialUri>?webServerLink=firstLink&ZALDAVEX_CMD=<session
            // id>".
            currentUrl = "<HTML><HEAD></HEAD><BODY onload='javascript:location=\""+VPSConfig.getAttribute("TUNNEL_PROTOCOL")+"://\" + location.hostname + \"";
            // The port is left out only when TUNNEL_PORT is exactly "443".
            if("443".equals(VPSConfig.getAttribute("TUNNEL_PORT"))) {
            } else {
                currentUrl+= ":" + VPSConfig.getAttribute("TUNNEL_PORT");
            }

            currentUrl+= connectionInfoObj.getContext()+connectionInfoObj.getInitialUri();
            // If the initial URI already has a query string, the extra parameters are appended
            // with "&" instead of "?".
            if(connectionInfoObj.getInitialUri().indexOf("?") >= 0) {
                currentUrl+= "&";
            } else {
                currentUrl+= "?";
            }
            currentUrl+= "webServerLink=firstLink&"+"ZALDAVEX_CMD"+"=";
            currentUrl+= vpsSessionObj.getId()+"\"'></BODY></HTNL>";

            out.println(currentUrl);

            AppLogger.setUsersRecordToFile(userId+" from "+remoteIp+" Connect to Web Server: "+urlString);

            // The VPS session is stored on the HTTP session and sent to the manager only after the
            // page has been written.
            session.setAttribute("vpsSession", vpsSessionObj);
            VPSSessionManager.getInstance().sendSession(vpsSessionObj);

         } catch(DbException e) {
             // A database error is logged and shown to the user as an error page containing its
             // message.
             VPSLogger.log(e);
             JspHelper.sendErrorPage(request, response,e.getMessage());
             return;

         } finally {
             // The helper is closed on every exit, including the early returns inside the try.
             if ( dbHelperObj != null ) {
                 dbHelperObj.close();
             }
         }
    }

}
