/*
 * Opens a tunneled web connection for a logged-in user and answers with an HTML page whose onload
 * script sends the browser to the tunnel host. When auto-discovery is on, the target comes from a
 * typed URL or a favorite. Otherwise it comes from a database server record, which may add an SSO
 * login prefix and allow, block or extra-host lines. Each target becomes a ConnectionInfo with a
 * root path derived by miniMD5. A new VPS session gets the server list, default context, client IP
 * and credentials, and its id travels in the redirect URL; the HTTP session must already hold
 * USERINFO and USERID_L.
 */
package com.zaldavex.vps.application.servlet.handlers;

import com.zaldavex.common.StreamUtil;
import com.zaldavex.vps.application.util.AccessLog;
import com.zaldavex.vps.application.util.JspHelper;
import com.zaldavex.vps.http.ConnectionInfo;
import com.zaldavex.vps.http.ConnectionParam;
import com.zaldavex.vps.http.SessionManager;
import com.zaldavex.vps.http.VPSSession;
import com.zaldavex.vps.util.ActionMessages;
import com.zaldavex.vps.util.LogConfig;
import com.zaldavex.vps.util.StringUtil;
import com.zaldavex.vps.util.SystemConfig;
import com.zaldavex.vps.util.UserList;
import com.zaldavex.vps.util.db.DatabaseManager;
import com.zaldavex.vps.util.db.DbException;
import com.zaldavex.vps.util.db.ServerInfo;
import com.zaldavex.vps.util.db.UserInfo;
import com.zaldavex.vps.util.db.UserServer;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.regex.Matcher;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ServerConnect {
    
    /**
     * Returns with no output when no target parameter is given. A DbException produces an error
     * page instead, and the database handle is closed only when the database branch opened it.
     */
    public void handle(HttpServletRequest req, HttpServletResponse resp)
        throws java.io.IOException, ServletException {
            
        String userId = JspHelper.getUserId(req);
        ActionMessages am = StringUtil.getMessages(req);
        // Read without a null check; its value 2 is used below as the user's password for
        // placeholder substitution, the session attribute and the AES key.
        UserInfo userInfo = (UserInfo) req.getSession().getAttribute("USERINFO");
        
        DatabaseManager dm = null;
        try {
            ConnectionInfo ci = null;
            String csoAddr, serverAddress = null;
            int idx;
            String ssoServer, ssoPort, ssoEnabled, favMark, ssoUser, ssoPwd, serverStr, serverSpec, serverProtocol;
            ArrayList al = new ArrayList();
            // The list is handed to the ConnectionParam before any entry exists; ConnectionInfo
            // entries are appended to al afterwards.
            ConnectionParam cp = new ConnectionParam(al);
            
            String autoDiscoverServer = SystemConfig.getSetting("AUTODISCOVER_SERVER");
            // Only the exact string "true" selects auto-discovery; any other setting, including
            // null, uses the serverId lookup.
            if ("true".equals(autoDiscoverServer)) {
                serverSpec = req.getParameter("serverUrl");
                favMark = null;
                // The favoriteMark parameter is a fallback used only when serverUrl is missing or
                // empty.
                if (serverSpec == null || "".equals(serverSpec)) {
                    favMark =  req.getParameter("favoriteMark");
                    if (favMark == null || "".equals(favMark)) {
                        return;
                    } else {
                        serverSpec = favMark;
                    }
                }
                
                serverSpec = serverSpec.trim();
                // Placeholders are substituted through asLiteralReplacement so that $ or \ in the
                // user id or password is inserted as typed.
                serverSpec = serverSpec.replaceAll("%RAP_USER%", asLiteralReplacement(userId));
                serverSpec = serverSpec.replaceAll("%RAP_PASSWORD%", asLiteralReplacement(userInfo.getValue(2)));
                
                if (!serverSpec.toLowerCase().startsWith("http")) {
                    serverStr = "http://" + serverSpec;
                } else {
                    serverStr = serverSpec.substring(0, 5).toLowerCase()
                        + serverSpec.substring(5);
                }
                try {
                    // The URL object is built only to reject malformed input with message 114; it
                    // is not used afterwards.
                    URL url = new URL(serverStr);
                } catch (Exception mde) {
                    JspHelper.sendErrorPage(req, resp, am.messageText114);
                    return;
                }
                
                serverProtocol = "WWW";
                String hostAddress = serverStr;
                // the scheme separator may appear plain, escaped once or escaped twice
                idx = serverStr.indexOf("://");
                int idx2 = serverStr.indexOf(":\\/\\/");
                int idx3 = serverStr.indexOf(":\\\\\\/\\\\\\/");
                // A ConnectionInfo is created only when a separator is found after position 0. The
                // offsets 3, 5 and 9 are the lengths of the plain, once-escaped and twice-escaped
                // separators, and the last argument is the matching escape prefix.
                if (idx > 0 || idx2 > 0 || idx3 > 0) {
                    if (idx > 0) {
                        hostAddress = StringUtil.stripProtocol(serverStr, idx, 3, "");
                    } else if (idx2 > 0) {
                        hostAddress = StringUtil.stripProtocol(serverStr, idx2, 5, "\\");
                    } else if (idx3 > 0) {
                        hostAddress = StringUtil.stripProtocol(serverStr, idx3, 9, "\\\\\\");
                    }
                    // The root path is derived from hostAddress, the result of stripProtocol,
                    // while the ConnectionInfo is given the full serverStr.
                    String serverRootPath = "/A92304"
                        + StringUtil.miniMD5(100
                        , hostAddress, "tunneling"
                        , 20);
                    ci = new ConnectionInfo(serverRootPath, serverStr);
                    // In this branch serverAddress is used only for the access log line.
                    serverAddress = ci.getLowerCaseUrl();
                    al.add(ci);
                }
            } else {
                String serverId = req.getParameter("serverId");
                if (serverId == null) {
                    return;
                }
                // Opened only in this branch, which is why the finally block checks dm for null.
                dm = DatabaseManager.getInstance();
                ServerInfo serverInfo = dm.getServer(serverId);
                if (serverInfo == null) {
                    JspHelper.sendErrorPage(req, resp, am.messageText120);
                    return;
                }
                ssoEnabled = SystemConfig.getSetting("ENABLE_SSO");
                ssoServer = SystemConfig.getSetting("SSO_SERVER");
                ssoPort = SystemConfig.getSetting("SSO_PORT");
                csoAddr = new StringBuffer("https://").append(ssoServer)
                    .append(":").append(ssoPort).append("/cas/login?service=").toString();
                serverAddress = serverInfo.getValue(1);
                
                String serverUri = serverInfo.getValue(4).trim();
                String blackWhiteList = serverInfo.getValue(10);
                
                serverProtocol = serverInfo.getValue(2);
                // Computed from the trimmed URI before any SSO prefix is added, so turning SSO on
                // does not change the root path.
                String serverRootPath = "/A92304"
                    + StringUtil.miniMD5(100
                    , serverUri, "tunneling", 20);
                
                // SSO counts as enabled for any setting other than null, empty, "0" or "false".
                if (ssoEnabled != null && !"".equals(ssoEnabled)
                    && !"0".equals(ssoEnabled)
                    && !"false".equals(ssoEnabled)) {
                    serverUri = csoAddr + serverUri;
                }
                
                // Two-step flow: a request without "continue" is forwarded to the localized
                // AppSSOPassword page, and the follow-up request with "continue" carries ssoUser
                // and ssoPwd.
                if (serverUri.contains("%RAP_SSO_USER%")) {
                    String continueLogin = req.getParameter("continue");
                    if (continueLogin == null) {
                        RequestDispatcher rd = req.getRequestDispatcher(
                            StringUtil.getLocalePath(req, "/jsp/AppSSOPassword")+".jsp");
                        rd.forward(req, resp);
                        return;
                    }
                    
                    ssoUser = req.getParameter("ssoUser");
                    ssoPwd = req.getParameter("ssoPwd");
                    
                    serverUri = serverUri.replaceAll("%RAP_SSO_USER%", asLiteralReplacement(ssoUser));
                    serverUri = serverUri.replaceAll("%RAP_SSO_PASSWORD%", asLiteralReplacement(ssoPwd));
                    
                    // Stores the user key (userInfo value 0), the server id, the SSO user and, if
                    // given, the encrypted SSO password.
                    UserServer userServer = new UserServer();
                    userServer.setValue(0
                        , userInfo.getValue(0));
                    userServer.setValue(1, serverId);
                    if (ssoUser != null) {
                        userServer.setValue(2, ssoUser);
                    }
                    if (ssoPwd != null) {
                        try {
                            // The AES key is the 16-byte MD5 digest of the user's password in
                            // UTF-8, so AES-128 is used. The ciphertext is stored in the form
                            // produced by StreamUtil.encode.
                            MessageDigest md5 = MessageDigest.getInstance("MD5");
                            byte[] thedigest = md5.digest(userInfo.getValue(2).getBytes("UTF-8"));
                            SecretKeySpec skc = new SecretKeySpec(thedigest, "AES");
                            Cipher cipher = Cipher.getInstance("AES");
                            cipher.init(Cipher.ENCRYPT_MODE, skc);
                            
                            byte[] cipherByte = cipher.doFinal(ssoPwd.getBytes("UTF-8"));
                            userServer.setValue(3
                                , StreamUtil.encode(cipherByte));
                        } catch (GeneralSecurityException gse) {
                        }
                    }
                    // Saved even when ssoPwd is null, in which case value 3 is left unset.
                    dm.saveUserServer(userServer);
                }
                
                // Runs after the SSO substitution, so the user placeholders are also filled inside
                // text that came from the SSO prefix or parameters.
                serverUri =  serverUri.replaceAll("%RAP_USER%", asLiteralReplacement(userId));
                serverUri =  serverUri.replaceAll("%RAP_PASSWORD%", asLiteralReplacement(userInfo.getValue(2)));
                
                ci = new ConnectionInfo(serverRootPath, serverUri);
                al.add(ci);
                
                // Lines are split on CRLF. For example "ALLOW:/app\r\nBLOCK:/admin\r\nhost2" adds
                // "/app" to the white list, "/admin" to the black list and a ConnectionInfo for
                // host2. The prefixes are tested on the untrimmed line, while the blank test and
                // extra hosts use the trimmed one.
                if (blackWhiteList != null) {
                    String sp[] = blackWhiteList.split("\r\n");
                    for (idx = 0; idx < sp.length; idx++) {
                        String whiteBlackListItem = sp[idx].trim();
                        if (whiteBlackListItem.length() == 0) {
                            continue;
                        } else if (sp[idx].startsWith("ALLOW:")) {
                            cp.getWhiteList().add(sp[idx].substring(6));
                        } else if (sp[idx].startsWith("BLOCK:")) {
                            cp.getBlackList().add(sp[idx].substring(6));
                        } else {
                            serverRootPath = "/A92304" +
                                StringUtil.miniMD5(100
                                , whiteBlackListItem, "tunneling"
                                , 20);
                            al.add(new ConnectionInfo(serverRootPath, whiteBlackListItem));
                        }
                    }
                }
            }

            //Save VPSSession to HttpSession
            SessionManager sessionManager = SessionManager.getInstance();
            // The fresh VPS session is registered on the UserList kept in the HTTP session under
            // USERID_L, which must be present.
            VPSSession vsession = sessionManager.findOrCreateSession(null, true);
            HttpSession httpSession = req.getSession();
            UserList ul = (UserList) httpSession.getAttribute("USERID_L");
            ul.addVpsSession(vsession);
            
            String clientIpAddress = req.getRemoteAddr();
            // If the request names an open VPS session, that session's REMOTE_IP replaces the
            // request's address and the session is tagged with this user id.
            String vpSessionId = JspHelper.getVpsSessionId(req);
            if (vpSessionId != null) {
                VPSSession oldSession = sessionManager.openSession(vpSessionId);
                if (oldSession != null) {
                    clientIpAddress = (String) oldSession.getAttribute("REMOTE_IP");
                    oldSession.setAttribute("RAP_USER", userId);
                }
            }
            vsession.setAttribute("SERVER_LIST", cp);
            // ci holds the target ConnectionInfo, never an extra host from the list, because those
            // are added without being assigned to ci.
            vsession.setAttribute("DEFAULT_SERVER", ci.getContext());
            vsession.setAttribute("REMOTE_IP", clientIpAddress);
            vsession.setAttribute("RAP_USER", userId);
            vsession.setAttribute("RAP_PASSWORD", userInfo.getValue(2));
            
            if ("EXCHANGE".equals(serverProtocol)) {
                vsession.setAttribute("EXCHANGE_SERVER", serverProtocol);
            }
            
            resp.setContentType("text/html; charset=ISO-8859-1");
            PrintWriter out = resp.getWriter();
            String URL = "<HTML><HEAD></HEAD><BODY onload='javascript:location=\""
                + SystemConfig.getSetting("TUNNEL_PROTOCOL") + "://\" + location.hostname + \"";
            if (!"443".equals(SystemConfig.getSetting("TUNNEL_PORT"))) {
                URL = URL + ":" + SystemConfig.getSetting("TUNNEL_PORT");
            }
            URL = URL + ci.getContext() + ci.getRequestUri();
            // Chooses "&" when the request URI already has a query string, so the appended
            // parameters stay in one query.
            if (ci.getRequestUri().indexOf("?") >= 0) {
                URL = URL + "&";
            } else {
                URL = URL + "?";
            }
            URL = URL + "webServerLink=firstLink&ZALDAVEX_CMD="
                + vsession.getId() + "\"'></BODY></HTNL>";
            out.println(URL);
            
            AccessLog.writeLogLine(userId + " from " + clientIpAddress
                + " Connect to Web Server: "  + serverAddress);
            // Keeps a direct reference under "vpsSession" in addition to the entry added to the
            // UserList.
            httpSession.setAttribute("vpsSession", vsession);
            
            sessionManager.destroySession(vsession);
        } catch (DbException de) {
            // The error page shows the exception's own message text.
            LogConfig.printError(de);
            JspHelper.sendErrorPage(req, resp, de.getMessage());
        } finally {
            if (dm != null) {
                dm.close();
            }
        }
    }

    // Quotes a value so replaceAll inserts it literally; null is passed through unchanged
    private static String asLiteralReplacement(String value) {
        // For example a$1 becomes a\$1, so replaceAll emits a$1 instead of reading $1 as a group
        // reference.
        return value == null ? null : Matcher.quoteReplacement(value);
    }
}
