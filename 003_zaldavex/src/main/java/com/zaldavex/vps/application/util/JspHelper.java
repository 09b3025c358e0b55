/*
 * Builds the server-side parts of the portal's JSP pages, mostly by writing JavaScript assignments
 * and calls such as oneHost(...) into the page through a JspWriter. A typical handler first calls
 * validateSession, reads the logged-in user from the "USERINFO" session attribute through
 * getUserId and getUserType, then opens a DbHelper, queries it and closes it in a finally block.
 * Database failures are logged and routed to sendErrorPage, which forwards to an error JSP. The
 * file-sharing handlers share a "WORKGROUPS" map in the HTTP session: appWorkgroups fills it, then
 * appHosts, appShares and appFiles walk it in that order. writeChallenge and the connection
 * handlers keep per-login and per-connection secrets in the session or in saved host and server
 * rows.
 */
package com.zaldavex.vps.application.util;

import com.elvivik.mobile.GetPasswd;
import com.zaldavex.httpsocket.util.ConnInfo;
import com.zaldavex.io.IoHelper;
import com.zaldavex.vps.application.servlet.util.AppLogin;
import com.zaldavex.vps.application.webmail.EmailEntry;
import com.zaldavex.vps.application.webmail.MailKey;
import com.zaldavex.vps.http.VPSSession;
import com.zaldavex.vps.http.VPSSessionManager;
import com.zaldavex.vps.neighborhood.AccessDenyException;
import com.zaldavex.vps.neighborhood.Host;
import com.zaldavex.vps.neighborhood.NetworkPlace;
import com.zaldavex.vps.neighborhood.Share;
import com.zaldavex.vps.neighborhood.SharedFile;
import com.zaldavex.vps.neighborhood.Workgroup;
import com.zaldavex.vps.util.DebugScheme;
import com.zaldavex.vps.util.ExternalAuthentication;
import com.zaldavex.vps.util.ServerDefinition;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.VPSLogger;
import com.zaldavex.vps.util.VPSUtility;
import com.zaldavex.vps.util.db.BookmarkInfo;
import com.zaldavex.vps.util.db.DbException;
import com.zaldavex.vps.util.db.DbHelper;
import com.zaldavex.vps.util.db.FavoriteInfo;
import com.zaldavex.vps.util.db.GroupInfo;
import com.zaldavex.vps.util.db.HostInfo;
import com.zaldavex.vps.util.db.LogInfo;
import com.zaldavex.vps.util.db.ServerInfo;
import com.zaldavex.vps.util.db.UserInfo;
import com.zaldavex.vps.util.db.UserServer;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Random;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;

/**
 * Stateless collection of static helpers; every method takes what it needs from the request, the
 * session, VPSConfig or DbHelper, so nothing is kept between calls.
 */
public class JspHelper {
    /**
     * Picks the JSP to include inside the main frame, and the result must stay under /jsp/ with no
     * parent-directory step.
     */
    public static final String getIncludePage(HttpServletRequest request)
            throws IOException {
        // A request attribute set by forwarding code wins over the "inc" query parameter.
        String page = (String) request.getAttribute("inc");
        if (page == null || page.trim().length() == 0)
            page = request.getParameter("inc");

        // Any value that is blank, outside /jsp/, or contains "..", such as "/jsp/../x.jsp", is
        // replaced by the resolved AppContent page plus ".jsp".
        if (page == null || page.trim().length() == 0 || !page.startsWith("/jsp/") || page.indexOf("..") >= 0)
            page = VPSUtility.determineFileName(request, "/jsp/AppContent") + ".jsp";

        return page;
    }

    /**
     * Writes the user id, the user type and up to 50 log entries as oneEvent(time, event) calls
     * for the activity-log page.
     */
    public static void appLog(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException,
            ServletException {
        // When there is no logged-in session, validateSession has already forwarded to the index
        // page, so nothing more may be written.
        if (!validateSession(request, response))
            return;

        String userId = getUserId(request);
        String userType = getUserType(request);

        if (userType == null)
            userType = "1";
        out.println("userId='" + VPSUtility.outputReplace(userId) + "';");
        out.println("userType=" + userType + ";");
        DbHelper dbMgr = null;
        try {
            dbMgr = DbHelper.getInstance();
            // Asks getLogs for up to 51 rows from offset 0, but the loop below writes at most the
            // first 50. Null time or event values are written as empty strings.
            ArrayList list = dbMgr.getLogs(userId, 0, 51);
            // With 51 rows returned, maxNum is 50; with 12 rows it is 12.
            int maxNum = (list.size() > 50) ? 50 : list.size();
            for (int i = 0; i < maxNum; i++) {
                LogInfo log = (LogInfo) list.get(i);
                String visitTime = log.get(LogInfo.VISIT_TIME);
                String event = log.get(LogInfo.EVENT);
                if (event == null) {
                    event = "";
                }
                if (visitTime == null) {
                    visitTime = "";
                }
                out.println("oneEvent('" + visitTime + "','" + event
                        + "');");
            }
        } catch (DbException e) {
            VPSLogger.log(e);
            sendErrorPage(request, response, e.getMessage());
            return;
        } finally {
            if (dbMgr != null)
                dbMgr.close();
        }
    }

    /**
     * Writes the session user's profile fields (email, names, phone, security question and answer)
     * as quoted JavaScript strings, each passed through outputReplace.
     */
    public static void appProfile(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException,
            ServletException {
        if (!validateSession(request, response))
            return;

        String userId = getUserId(request);
        String userType = getUserType(request);

        if (userType == null)
            userType = "1";

        out.println("userid_m = '" + VPSUtility.outputReplace(userId) + "';");
        out.println("userType=" + userType + ";");
        // Only the exact string "true" turns on auto-discovery; "TRUE" or "1" leave it false. The
        // same test is repeated in several handlers.
        boolean autoDiscover = "true".equals(VPSConfig
                .getAttribute("AUTODISCOVER_SERVER"));
        out.println("var autoDiscover = " + autoDiscover + ";");
        DbHelper dbMgr = null;
        try {
            dbMgr = DbHelper.getInstance();
            UserInfo user = dbMgr.getUser(userId);
            out.println("email='" + VPSUtility.outputReplace(user.get(UserInfo.EMAIL))
                    + "';");
            out.println("firstname='" + VPSUtility.outputReplace(user.get(UserInfo.FIRST_NAME))
                    + "';");
            out.println("lastname='" + VPSUtility.outputReplace(user.get(UserInfo.LAST_NAME))
                    + "';");
            out.println("cellPhone='"
                    + VPSUtility.outputReplace(user.get(UserInfo.PHONE)) + "';");
            out.println("question='" + VPSUtility.outputReplace(user.get(UserInfo.QUESTION))
                    + "';");
            out.println("answer='" + VPSUtility.outputReplace(user.get(UserInfo.ANSWER))
                    + "';");
        } catch (DbException e) {
            VPSLogger.log(e);
            sendErrorPage(request, response, e.getMessage());
            return;
        } finally {
            if (dbMgr != null)
                dbMgr.close();
        }
    }
    /**
     * Writes page flags: the database-log switch, the days until the account end date,
     * auto-discovery, and whether any of the user's groups grants feature "1" (file sharing).
     * Unlike most handlers, it does not call validateSession.
     */
    public static void appEnableDBLog(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException {
        String value = VPSConfig.getAttribute("ENABLE_DB_LOG");
        // The flag is false for a missing value, an empty value, "0", "N" or "n", and true for
        // anything else, e.g. "Y" or "1".
        if (value == null || "".equals(value) || "0".equals(value) || "N".equals(value) || "n".equals(value)) {
            out.println("enableDBLog = false;");
        } else {
            out.println("enableDBLog = true;");
        }
        String userId = getUserId(request);
        String userType = getUserType(request);
        if (userType == null) {
            userType = "1";
        }
        
        DbHelper dbMgr = null;
        try {
            dbMgr = DbHelper.getInstance();
            UserInfo userInfo = dbMgr.getUser(userId);
            ArrayList groupInfos = null;

            // A type "2" user reads the groups of the account named in MASTER_USER; every other
            // type reads its own groups, up to 1000.
            if ("2".equals(userType)) {
                groupInfos = dbMgr.getGroups(userInfo.get(UserInfo.MASTER_USER), 0, 1000);
            } else {
                groupInfos = dbMgr.getGroups(userId, 0, 1000);
            }
            // Field 8 of the user row is parsed as a yyyy-MM-dd date. A parse failure clears it,
            // so the page receives an empty remainDays.
            String endDate = userInfo.get(8);
            int diff = 0;
            if ((endDate != null) && (endDate.length() > 0)) {
                try {
                    DateFormat df= new SimpleDateFormat("yyyy-MM-dd");
                    Date date1= df.parse(endDate);
                    // The difference in milliseconds is cut to whole days by integer division,
                    // which rounds toward zero. An end date 2.5 days ahead gives diff 2, and the
                    // printed remainDays is diff + 1 = 3.
                    diff = (int) ((date1.getTime() - System.currentTimeMillis())/1000L/3600/24);
                } catch(Exception e) {
                    endDate = "";
                }
            } else {
                endDate = "";
            }
            if (! "".equals(endDate)) {
                    out.println("var remainDays = " + Integer.toString(diff+1) + ";");
            } else {
                out.println("var remainDays = " + "'' ;");
            }
            
            boolean autoDiscover = "true".equals(VPSConfig.getAttribute("AUTODISCOVER_SERVER"));
            out.println("var autoDiscover = " + autoDiscover + ";");
            
            boolean fileshare = false;
            // The flag becomes true if at least one group's comma-separated GROUP_FEATURE list
            // contains "1".
            for (int i = 0; i < groupInfos.size(); ++i) {
                GroupInfo groupInfo = (GroupInfo) groupInfos.get(i);
                String apps = groupInfo.get(GroupInfo.GROUP_FEATURE);
                if (apps != null) {
                    String[] arr = apps.split(",");
                    // Arrays.binarySearch gives a defined answer only when the split values are in
                    // ascending order, as in "1,2,3".
                    if (Arrays.binarySearch(arr, "1") >= 0) {
                        fileshare = true;
                    }
                }
            }
            out.println("var filesharing = " + fileshare + ";");
        } catch (DbException e) {
            VPSLogger.log(e);
            sendErrorPage(request, response, e.getMessage());
            return;
        } finally {
            if (dbMgr != null) {
                dbMgr.close();
            }
        }
    }
    /**
     * Prepares the password-recovery page from the "userid" parameter and a "question" request
     * attribute set earlier. mailServer is true only when MAIL_SERVER is configured and non-empty.
     */
    public static void appRecoverPwd(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException {
        String userId = request.getParameter("userid");
        String question = (String) request.getAttribute("question");
        out.println("userId = '" + VPSUtility.outputReplace(userId) + "';");
        out.println("question = '" + VPSUtility.outputReplace(question) + "';");
        String mailServer = VPSConfig.getAttribute("MAIL_SERVER");
        if (mailServer != null && mailServer.length() != 0) {
            out.println("mailServer = true;");
        } else {
            out.println("mailServer = false;");
        }
    }
    /**
     * Returns true when the caller should not show the change-password redirect: when the user's
     * USER_SOURCE is "1", or after a database error has already sent the error page. Otherwise it
     * writes the user source and the external change-password URL and returns false.
     */
    public static boolean appPasswd(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException {
        String userId = getUserId(request);
        DbHelper dbMgr = null;
        try {
            dbMgr = DbHelper.getInstance();
            UserInfo userInfo = dbMgr.getUser(userId);
            String userSource = userInfo.get(UserInfo.USER_SOURCE);
            // Source "1" returns before anything is written.
            if ("1".equals(userSource)) {
                return true;
            }
            out.println("var userType = '" + userSource + "';");
            String url = null;
            // Source "2" takes the URL from the AD settings and "3" from the LDAP settings. Any
            // other source leaves url null, which becomes "".
            if ("2".equals(userSource)) {
                url = VPSConfig.getAuthentication().getAd().getDomainUrl();
            } else if ("3".equals(userSource)) {
                url = VPSConfig.getAuthentication().getLdap().getChangePasswordUrl();
            }
            if (url == null)
                url = "";
            out.println("<script language=\"javascript\">");
            out.println("var url = '" + VPSUtility.outputReplace(url) + "';");
            out.println("</script>"); 
        } catch (DbException e) {
            VPSLogger.log(e);
            sendErrorPage(request, response, e.getMessage());
            return true;
        } finally {
            if (dbMgr != null) {
                dbMgr.close();
            }
        }
        // Reached only after the script block has been written.
        return false;
    }
    
    /**
     * Writes the favorite URL passed in the request.
     */
    public static void appAddFavorite(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException,
            ServletException {
        // A missing parameter prints the literal text null between the quotes, because string
        // concatenation turns the null into "null".
        String favoriteUrl = request.getParameter("favoriteUrl");
        out.println("favoriteUrl = '"
                + (favoriteUrl == null ? null : VPSUtility.outputReplace(favoriteUrl)) + "';");
    }
    /**
     * List all the favorite.
     */
    public static void appListFavorite(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException,
            ServletException {
        // Without a session user, nothing is written and the database is not opened.
        String userId = getUserId(request);
        if (userId == null) {
            return;
        }
        DbHelper dbMgr = null;
        try {
            dbMgr = DbHelper.getInstance();
            ArrayList list = dbMgr.getFavorites(userId);
            for (int i = 0; i < list.size(); i++) {
                FavoriteInfo favorite = (FavoriteInfo) list.get(i);
                String id = favorite.get(FavoriteInfo.FAVORITE_ID);
                String title = favorite.get(FavoriteInfo.FAVORITE_NAME);
                String url = favorite.get(FavoriteInfo.FAVORITE_URL);
                out.println("oneFavorite('" + id + "','" + title + "','" + url
                        + "');");
            }
        } catch (DbException e) {
            VPSLogger.log(e);
            sendErrorPage(request, response, e.getMessage());
            return;
        } finally {
            if (dbMgr != null) {
                dbMgr.close();
            }
        }
    }

    /**
     * Writes oneBookmark(id, title, url) for every bookmark of every group the user belongs to, so
     * a bookmark shared by two groups appears twice.
     */
    public static void appListBookmark(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException,
            ServletException {
        String userId = getUserId(request);
        if (userId == null) {
            return;
        }
        DbHelper dbMgr = null;
        try {
            dbMgr = DbHelper.getInstance();
            // Only the first 200 groups, starting at offset 0, are scanned.
            ArrayList groups = dbMgr.getGroups(userId, 0, 200);
            for (int j = 0; j < groups.size(); j++) {
                GroupInfo group = (GroupInfo) groups.get(j);
                String groupId = group.get(GroupInfo.GROUP_ID);
                ArrayList list = dbMgr.getBookmarks(groupId);
                for (int i = 0; i < list.size(); i++) {
                    BookmarkInfo bookmark = (BookmarkInfo) list.get(i);
                    String id = bookmark.get(BookmarkInfo.BOOKMARK_ID);
                    String title = bookmark.get(BookmarkInfo.BOOKMARK_NAME);
                    String url = bookmark.get(BookmarkInfo.BOOKMARK_URL);
                    out.println("oneBookmark('" + id + "','" + title + "','"
                            + url + "');");
                }
            }
        } catch (DbException e) {
            VPSLogger.log(e);
            sendErrorPage(request, response, e.getMessage());
            return;
        } finally {
            if (dbMgr != null) {
                dbMgr.close();
            }
        }
    }
    /**
     * Writes remoteControlPC as true if any of the user's own groups lists feature "2". Unlike
     * appContent, it does not switch to the master account for type "2" users.
     */
    public static void getRemoteControl(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException,
            ServletException {
        String userId = getUserId(request);
        DbHelper dbMgr = null;
        try {
            dbMgr = DbHelper.getInstance();
            UserInfo userInfo = dbMgr.getUser(userId);
            ArrayList groupInfos = null;

            // The loaded userInfo is not used further; group lookup always uses the session user
            // id here.
            groupInfos = dbMgr.getGroups(userId, 0, 1000);
            boolean remoteControl = false;
            for (int i = 0; i < groupInfos.size(); ++i) {
                GroupInfo groupInfo = (GroupInfo) groupInfos.get(i);
                String apps = groupInfo.get(GroupInfo.GROUP_FEATURE);
                if (apps != null) {
                    String[] arr = apps.split(",");
                    if (Arrays.binarySearch(arr, "2") >= 0) {
                        remoteControl = true;
                    }
                }
            }
            out.println("var remoteControlPC = " + remoteControl + ";");
        } catch (DbException e) {
            VPSLogger.log(e);
            sendErrorPage(request, response, e.getMessage());
            return;
        } finally {
            if (dbMgr != null) {
                dbMgr.close();
            }
        }
    }
    /**
     * Builds the main content page: feature flags, the VPN server id, a JavaScript serverArray of
     * web-type servers, the user's hosts as oneHost calls, and the tunnel flag.
     */
    public static void appContent(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException,
            ServletException {
        if (!validateSession(request, response))
            return;
        String userId = getUserId(request);
        String userType = getUserType(request);

        DbHelper dbMgr = null;
        try {
            dbMgr = DbHelper.getInstance();

            UserInfo userInfo = dbMgr.getUser(userId);
            ArrayList srvInfos = null;
            ArrayList groupInfos = null;
            String hostId = null;
            boolean showWebServer = false;
            // The configured maximum hosts per user is passed through VPSUtility.myDecrypt with
            // 20. A result of 199 or less shows the web-server section.
            int licNum = VPSUtility.myDecrypt(VPSConfig.getMaxHostsPerUser(), 20);
            if (licNum <= 199) {
                showWebServer = true;
            }
            out.println("var showWebServer = " + showWebServer + ";");
            
            boolean autoDiscover = "true".equals(VPSConfig
                    .getAttribute("AUTODISCOVER_SERVER"));
            out.println("var autoDiscover = " + autoDiscover + ";");
            
            out
                    .println("userId = '" + VPSUtility.outputReplace(userId)
                            + "';");
            // Type "2" users see the servers and groups of their master account. Their hosts, read
            // further down, still come from getManagedHosts on their own id.
            if (userType != null && "2".equals(userType)) {
                String parentUserId = userInfo.get(UserInfo.MASTER_USER);
                srvInfos = dbMgr
                        .getServersByUser(
                                parentUserId,
                                "'WWW','EXCHANGE','VPN'");
                groupInfos = dbMgr.getGroups(parentUserId, 0, 1000);
            } else {
                srvInfos = dbMgr.getServersByUser(userId,
                        "'WWW','EXCHANGE','VPN'");
                groupInfos = dbMgr.getGroups(userId, 0, 1000);
            }
            boolean fileshare = false;
            boolean remoteControlPC = false;
            boolean apps = false;
            // A single pass sets three flags from the group feature lists: "1" for file sharing,
            // "2" for remote control and "3" for applications. As above, binarySearch expects each
            // list in ascending order.
            for (int i = 0; i < groupInfos.size(); ++i) {
                GroupInfo groupInfo = (GroupInfo) groupInfos.get(i);
                String grpApps = groupInfo.get(GroupInfo.GROUP_FEATURE);
                if (grpApps != null) {
                    String[] arr = grpApps.split(",");
                    if (Arrays.binarySearch(arr, "1") >= 0) {
                        fileshare = true;
                    }
                    if (Arrays.binarySearch(arr, "2") >= 0) {
                        remoteControlPC = true;
                    }
                    if (Arrays.binarySearch(arr, "3") >= 0) {
                        apps = true;
                    }
                }
            }
            out.println("var filesharing = " + fileshare + ";");
            out.println("var remoteControl = " + remoteControlPC + ";");
            out.println("var apps = " + apps + ";");
            // Only the first VPN server is reported. It is then removed from srvInfos so
            // serverArray lists only WWW and EXCHANGE entries.
            for (int i = 0; i < srvInfos.size(); i++) {
                ServerInfo srvInfo = (ServerInfo) srvInfos.get(i);
                String type = srvInfo.get(ServerInfo.SERVER_TYPE);
                if ("VPN".equals(type)) {
                    out.println("vpn=true;");
                    out.println("vpnId='" + srvInfo.get(ServerInfo.SERVER_ID) + "';");
                    // Removing and then breaking at once keeps the loop index from skipping or
                    // overrunning the shortened list.
                    srvInfos.remove(srvInfo);
                    break;
                }
            }
            // With auto-discovery on, the loop below is skipped and the page gets an empty
            // "serverArray = new Array();".
            StringBuffer serverArrayStr = new StringBuffer("serverArray = new Array(");
            String enableSso = VPSConfig.getAttribute("ENABLE_SSO");
            if (!autoDiscover) {
                for (int i = 0; i < srvInfos.size(); ++i) {
                    ServerInfo srvInfo = (ServerInfo) srvInfos.get(i);
                    String id = VPSUtility.outputReplace(srvInfo.get(ServerInfo.SERVER_ID));
                    String name = VPSUtility.outputReplace(srvInfo.get(ServerInfo.SERVER_NAME));
                    String url = VPSUtility.outputReplace(srvInfo.get(ServerInfo.SERVER_URL));
                    String ssoHost = VPSConfig.getAttribute("SSO_SERVER");
                    String ssoPort = VPSConfig.getAttribute("SSO_PORT");
                    if (ssoHost == null || "".equals(ssoHost))
                        ssoHost = "localhost";
                    if (ssoPort == null || "".equals(ssoPort))
                        ssoPort = "8443";
                    String ssoUrl = "https://" + ssoHost + ":" + ssoPort + "/cas/login?service=";
                    serverArrayStr.append("new oneObj('");
                    serverArrayStr.append(name);
                    serverArrayStr.append("','");
                    serverArrayStr.append(id);
                    serverArrayStr.append("','");
                    if (enableSso == null || "".equals(enableSso) || "0".equals(enableSso) || "false".equals(enableSso)) {
                        serverArrayStr.append(url);
                    } else {
                        String srvUrl = srvInfo.get(ServerInfo.SERVER_URL);
                        serverArrayStr.append(ssoUrl + URLEncoder.encode(srvUrl == null ? "" : srvUrl, "UTF-8"));
                    }
                    // Entries are joined with "'), " and the last one closes with "')". Two
                    // servers produce new Array(new oneObj('a','1','u1'), new
                    // oneObj('b','2','u2'));
                    if (i != srvInfos.size()-1) {
                        serverArrayStr.append("'), ");
                    } else {
                        serverArrayStr.append("')");
                    }
                }
            }
            serverArrayStr.append(");");
            out.println(serverArrayStr.toString());
            ArrayList hosts = null;
            // hostId keeps the last host's id after the loop, but it is not used afterwards.
            if (userType != null && "2".equals(userType)) {
                hosts = dbMgr.getManagedHosts(userId);
            } else {
                hosts = dbMgr.getHosts(userId);
            }
            for (int i = 0; i < hosts.size(); i++) {
                HostInfo hostInfo = (HostInfo) hosts.get(i);
                hostId = hostInfo.get(HostInfo.HOST_ID);
                String hostType = hostInfo.get(HostInfo.HOST_TYPE);
                String name = VPSUtility.outputReplace(hostInfo.get(HostInfo.HOST_DESC));
                out.println("oneHost('" + hostId + "','" + name + "','"
                        + hostType + "');");
            }
            // Only the exact value "1" allows tunnelling.
            String allowTunnel = VPSConfig.getAttribute("ALLOW_TUNNEL");
            if ("1".equals(allowTunnel)) {
                out.println("allowTunnel = " + true + ";");
            } else {
                out.println("allowTunnel = " + false + ";");
            }
        } catch (DbException e) {
            VPSLogger.log(e);
            sendErrorPage(request, response, e.getMessage());
            return;
        } finally {
            if (dbMgr != null)
                dbMgr.close();
        }
    }

    /**
     * Shared body of the per-protocol pages. serverTypes is a comma list of single-quoted type
     * names, passed unchanged to getServersByUser. Each match is written as oneServer(id, name,
     * type) with all three values escaped.
     */
    private static void writeServers(HttpServletRequest request,
            HttpServletResponse response, JspWriter out, String serverTypes)
            throws IOException, ServletException {
        if (!validateSession(request, response))
            return;

        String userId = getUserId(request);
        String userType = getUserType(request);
        DbHelper dbMgr = null;
        try {
            dbMgr = DbHelper.getInstance();

            UserInfo userInfo = dbMgr.getUser(userId);
            ArrayList srvInfos = null;
            // As in appContent, type "2" users list their master account's servers.
            if ("2".equals(userType)) {
                srvInfos = dbMgr.getServersByUser(userInfo.get(UserInfo.MASTER_USER), serverTypes);
            } else {
                srvInfos = dbMgr.getServersByUser(userId, serverTypes);
            }
            for (int i = 0; i < srvInfos.size(); i++) {
                ServerInfo srvInfo = (ServerInfo) srvInfos.get(i);
                String id = VPSUtility.outputReplace(srvInfo.get(ServerInfo.SERVER_ID));
                String name = VPSUtility.outputReplace(srvInfo.get(ServerInfo.SERVER_NAME));
                String type = VPSUtility.outputReplace(srvInfo.get(ServerInfo.SERVER_TYPE));
                out.println("oneServer('" + id + "','" + name + "','" + type
                        + "');");
            }
        } catch (DbException e) {
            VPSLogger.log(e);
            sendErrorPage(request, response, e.getMessage());
            return;
        } finally {
            if (dbMgr != null)
                dbMgr.close();
        }
    }

    /**
     * Each of the following wrappers only chooses the server types to list. TELNET and SSH share
     * one page.
     */
    public static void appTelnet(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException,
            ServletException {
        writeServers(request, response, out, "'TELNET','SSH'");
    }

    public static void appFtp(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException,
            ServletException {
        writeServers(request, response, out, "'FTP'");
    }

    public static void appTermialServer(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException,
            ServletException {
        writeServers(request, response, out, "'TERMINAL_SERVER'");
    }

    public static void appVirtualClient(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException,
            ServletException {
        writeServers(request, response, out, "'CLIENT_SERVER'");
    }

    public static void appGenericClientServer(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException,
            ServletException {
        writeServers(request, response, out, "'GENERIC_CS'");
    }

    public static void appMailServer(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException,
            ServletException {
        writeServers(request, response, out, "'POP3','IMAP'");
    }

    /**
     * Only enforces a logged-in session; nothing is written to the page.
     */
    public static void appVideoServer(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException,
            ServletException {
        if (!validateSession(request, response))
            return;

    }
    
    /**
     * Expects forwarding code to have set a HostInfo under "host" and a status string under
     * "status". A missing "host" attribute fails at the first hostInfo.get.
     */
    public static void appTargetPC(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException,
            ServletException {
        if (!validateSession(request, response))
            return;

        HostInfo hostInfo = (HostInfo) request.getAttribute("host");
        // connected is written without quotes, so it appears in the script as the raw attribute
        // text, for example true or false.
        String connected = (String) request.getAttribute("status");
        String hostId = hostInfo.get(HostInfo.HOST_ID);
        String hostType = hostInfo.get(HostInfo.HOST_TYPE);
        String hostDesc = VPSUtility.outputReplace(hostInfo.get(HostInfo.HOST_DESC));
        out.println("userType='" + getUserType(request) + "';");
        out.println("hostId='" + hostId + "';");
        out.println("hostType='" + hostType + "';");
        out.println("hostDesc='" + hostDesc + "';");
        out.println("connected=" + connected + ";");
    }
    
    /**
     * Renders the message and link set by sendErrorPage. A direct request can supply the message
     * through the MSG parameter instead.
     */
    public static void appError(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException,
            ServletException {
        // The attribute set by sendErrorPage takes priority over the parameter.
        String msg = (String) request.getAttribute("MSG");
        if (msg == null)
            msg = request.getParameter("MSG");
        boolean autoDiscover = "true".equals(VPSConfig
                .getAttribute("AUTODISCOVER_SERVER"));
        out.println("var autoDiscover = " + autoDiscover + ";");
        String link = (String) request.getAttribute("LINK");

        // The message is placed in double quotes and passed to outputReplace with its extra flag
        // set to true. The link is written as given.
        out.println("msg=\"" + VPSUtility.outputReplace(msg, true) + "\";");
        out.println("link='" + link + "';");
    }

    /**
     * Builds the connection string for a remote-desktop session to one of the user's hosts. Each
     * call creates a new per-host token and saves it on the host row before the string is built.
     */
    public static void appRdp(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException,
            ServletException {
        if (!validateSession(request, response))
            return;

        DbHelper dbMgr = null;
        try {
            String hostId = request.getParameter("hostId");
            dbMgr = DbHelper.getInstance();
            String ownerId = getUserId(request);
            // Type "2" users may open hosts from getManagedHosts; others only hosts from getHosts.
            // hostId must equal one of those HOST_ID values.
            ArrayList ownHosts = "2".equals(getUserType(request))
                    ? dbMgr.getManagedHosts(ownerId) : dbMgr.getHosts(ownerId);
            boolean owned = false;
            for (int i = 0; i < ownHosts.size(); i++) {
                if (hostId != null && hostId.equals(((HostInfo) ownHosts.get(i)).get(HostInfo.HOST_ID)))
                    owned = true;
            }
            // A missing or foreign hostId ends here with an access-denied page, and no token is
            // written.
            if (!owned) {
                sendErrorPage(request, response, "Access denied.");
                return;
            }
            HostInfo hostInfo = dbMgr.getHost(hostId);
            // A random double rendered as text is turned by myCrypto into a 32-length token, which
            // becomes the host's SECRET_KEY.
            Random rand = new SecureRandom();
            String token = VPSUtility.myCrypto(100, rand.nextDouble() + "", "123acb", 32);
            String hostType = hostInfo.get(HostInfo.HOST_TYPE);
            String width = hostInfo.get(HostInfo.SCREEN_WIDTH);
            String height = hostInfo.get(HostInfo.SCREEN_HEIGHT);
            // The token must be saved before it signs the host id below, because the other end can
            // only check the signature against the stored SECRET_KEY.
            hostInfo.set(HostInfo.SECRET_KEY,token);
            dbMgr.saveHost(hostInfo);
            // placeholder key
            byte[] key = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            // The plugin string has four colon-separated parts: the VPS session id, the encoded
            // literal "RDP", the encoded host id, and the host id signed with the new token.
            VPSSession vpsSession = VPSSessionManager.getInstance().getSession(null, true);
            String sessionId = vpsSession.getId();
            
            String plugin = sessionId + ":" + VPSUtility.fixKeyEnc(key, "RDP", true) + ":" + VPSUtility.fixKeyEnc(key, hostId, true) + ":" + VPSUtility.myCrypto(100, hostId, token, 32);
            String relayPort = VPSConfig.getAttribute("RELAY_PORT");
            ConnInfo connInfo = new ConnInfo();
            connInfo.setProperty("PLUGIN", plugin);
            connInfo.setProperty("RELAY_PORT", relayPort);
            
            out.println("connStr = '" + connInfo.toString() + "';");
            // The window is sized a little larger than the host screen: width 1024 and height 768
            // become 1033 and 788. A non-numeric size throws NumberFormatException.
            out.println("width_m = '" + (Integer.parseInt(width) + 9) + "';");
            out.println("height_m = '" + (Integer.parseInt(height) + 20) + "';");
            out.println("hostType = '" + hostType + "';");
            
        } catch (DbException e) {
            VPSLogger.log(e);
            sendErrorPage(request, response, e.getMessage());
            return;
        } finally {
            if (dbMgr != null)
                dbMgr.close();
        }
    }
    
    /**
     * Builds the connection string for a server reached through the relay, plus type-specific page
     * values. CLIENT_SERVER, VPN and GENERIC_CS keep a stable secret; every other type gets a new
     * one on each call.
     */
    public static void appSinglePortServer(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException,
            ServletException {
        if (!validateSession(request, response))
            return;

        DbHelper dbMgr = null;
        try {
            String serverId = request.getParameter("serverId");
            dbMgr = DbHelper.getInstance();
            ServerInfo srvInfo = dbMgr.getServer(serverId);

            // 16 random bytes become a 32-character hex secret.
            SecureRandom random = new SecureRandom();
            byte secretBytes[] = new byte[16];
            random.nextBytes(secretBytes);
            String secretStr = VPSUtility.toHexString(secretBytes);
            String serverType = srvInfo.get(ServerInfo.SERVER_TYPE);

            // For other types, the new secret replaces SERVER_KEY on every call, so the last
            // generated connection string is the only one matching the stored key.
            if (!"CLIENT_SERVER".equals(serverType) && !"VPN".equals(serverType) && !"GENERIC_CS".equals(serverType)) {
                srvInfo.set(ServerInfo.SERVER_KEY, secretStr);
                dbMgr.saveServer(srvInfo);
            } else {
                // For the three long-lived types, a stored key is reused; a new one is saved only
                // when the column is null or empty.
                String oldSecret = srvInfo.get(ServerInfo.SERVER_KEY); 
                if (oldSecret == null || oldSecret.length() == 0) {
                    srvInfo.set(ServerInfo.SERVER_KEY, secretStr);
                    dbMgr.saveServer(srvInfo);
                } else {
                    secretStr = oldSecret;
                }
                if ("CLIENT_SERVER".equals(serverType)) {
                    String optionStr = srvInfo.get(ServerInfo.EXTRA_INFO);
                    String originalUrl = "";
                    // The pipe is escaped because split takes a regular expression.
                    String[] options = optionStr.split("\\|");
                    if (options.length > 0) {
                        out.println("tcpPorts='" + options[0] + "';");
                    }
                    if (options.length > 1) {
                        out.println("udpPorts='" + options[1] + "';");
                    }
                    if (options.length > 2) {
                        originalUrl = options[2];
                        if (originalUrl == null || originalUrl == "") {
                            out.println("startwebpage = 'false';");
                        } else {
                            out.println("originalUrl = '" + originalUrl + "';");
                            out.println("startwebpage = 'true';");
                        }
                    } else {
                        out.println("startwebpage = 'false';");
                    }
                } 
                // VPN reads CRLF-separated EXTRA_INFO lines. The last line starting with "UNC:"
                // supplies the escaped text after that prefix, and no such line leaves unc empty.
                if ("VPN".equals(serverType)) {
                    String optionStr = srvInfo.get(ServerInfo.EXTRA_INFO);
                    String[] lines;
                    String unc = "";
                    if (optionStr != null){
                        lines = optionStr.split("\r\n");
                        for (int j = 0; j < lines.length; j++) {
                            if (lines[j].startsWith("UNC:"))
                                unc = VPSUtility.outputReplace(lines[j].substring(4));
                        }
                    }
                    out.println("unc='" + unc + "';");
                } else if ("GENERIC_CS".equals(serverType)) {
                    String optionStr = srvInfo.get(ServerInfo.EXTRA_INFO);
                    ServerDefinition rules = new ServerDefinition(optionStr, serverType);
                    UserInfo userInfo = (UserInfo) request.getSession()
                            .getAttribute("USERINFO");
                    ArrayList urls = rules.getUrls();
                    for (int k = 0; k < urls.size(); k++) {
                        String[] array = ((String) urls.get(k)).split("=");
                        String menuName = VPSUtility.outputReplace(array[0]);
                        String serviceUrl = menuName;
                        if (array.length > 1) {
                            // The session user's id and stored password are substituted into the
                            // URL before it is escaped for output.
                            array[1] = VPSUtility.replaceString(array[1], "%RAP_USER%", userInfo.get(UserInfo.USER_ID), true);
                            array[1] = VPSUtility.replaceString(array[1], "%RAP_PASSWORD%", userInfo.get(UserInfo.PASSWORD), true);
                            serviceUrl = VPSUtility.outputReplace(array[1]);
                        }
                        out.println("oneServer('" + menuName + "', '" + serviceUrl + "');");
                    }
                    out.println("filter='" + rules.toBinary() + "';");
                }
            }
            
            // The plugin string has the same four-part form as in appRdp: session id, encoded
            // server type, encoded server id, and the server id signed with the secret chosen
            // above.
            String relayPort = VPSConfig.getAttribute("RELAY_PORT");
            VPSSession vpsSession = VPSSessionManager.getInstance().getSession(null, true);
            String sessionId = vpsSession.getId();
            ConnInfo connInfo = new ConnInfo();
            // placeholder key
            byte[] key = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            String plugin = sessionId + ":" + VPSUtility.fixKeyEnc(key, serverType, true) + ":" + VPSUtility.fixKeyEnc(key, serverId, true) + ":" + VPSUtility.myCrypto(100, serverId, secretStr, 32);
            // With encrypt=true, the secret is also passed to the client as ENCRYPT, and a fifth
            // part, the encoded literal "encrypt", is appended to the plugin string.
            if ("true".equals(request.getParameter("encrypt"))) {
                connInfo.setProperty("ENCRYPT", secretStr);
                plugin = plugin + ":" + VPSUtility.fixKeyEnc(key, "encrypt", true);
            }
            // For CLIENT_SERVER the listener spec is SERVER_PORT + ";" + tcp + "|" + udp. Port
            // 3389 with "80,443|53" gives "3389;80,443|53".
            if ("CLIENT_SERVER".equals(serverType)) {
                String optionStr = srvInfo.get(ServerInfo.EXTRA_INFO);
                String ports[] = optionStr.split("\\|");
                String tcpPorts = "";
                String udpPorts = "";
                if (ports.length > 0) {
                    tcpPorts = ports[0];
                }
                if (ports.length > 1) {
                    udpPorts = ports[1];
                }
                String listenPort = srvInfo.get(ServerInfo.SERVER_PORT) + ";" + tcpPorts + "|"  + udpPorts;
                String hostName = srvInfo.get(ServerInfo.SERVER_URL);
                out.println("listeners = '" + listenPort + "';");
                out.println("hostName='" + hostName + "';");
            } 
            connInfo.setProperty("PLUGIN", plugin);
            connInfo.setProperty("RELAY_PORT", relayPort);
            out.println("connStr = '" + connInfo.toString() + "';");
            out.println("userName = '" + getUserId(request) + "';");
            out.println("serverType = '" + serverType + "';");
            // The debug flag is written only when debug mode is on; otherwise the page's own
            // default stays in effect.
            if (DebugScheme.isDebugEnabled())
                out.println("debug = 1;");
        } catch (DbException e) {
            VPSLogger.log(e);
            sendErrorPage(request, response, e.getMessage());
            return;
        } finally {
            if (dbMgr != null)
                dbMgr.close();
        }
    }

    /**
     * Lists the session user's sub-users as oneUser(id, first name, host count).
     */
    public static void appSubusers(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException,
            ServletException {
        if (!validateSession(request, response))
            return;

        String userId = getUserId(request);
        String userType = getUserType(request);

        out.println("userid_m='" + VPSUtility.outputReplace(userId) + "';");
        out.println("userType=" + userType + ";");

        DbHelper dbMgr = null;
        try {
            dbMgr = DbHelper.getInstance();
            // Sub-users are looked up under the session user, whatever the user type.
            ArrayList users = dbMgr.getSubuserList(userId);
            for (int i = 0; i < users.size(); i++) {
                UserInfo user = (UserInfo) users.get(i);
                String subuserId = user.get(UserInfo.USER_ID);
                String displayName = VPSUtility.outputReplace(user.get(UserInfo.FIRST_NAME));
                // This two-argument overload is called with the owner and the sub-user, unlike the
                // one-argument form in appSubuserProfile.
                int hostCount = dbMgr.getHostCount(userId, subuserId);
                out.println("oneUser('" + VPSUtility.outputReplace(subuserId)
                        + "','" + displayName + "','" + hostCount + "');");
            }
        } catch (DbException e) {
            VPSLogger.log(e);
            sendErrorPage(request, response, e.getMessage());
            return;
        } finally {
            if (dbMgr != null)
                dbMgr.close();
        }
    }

    /**
     * Get a profile for a sub-user
     * 
     */
    public static void appSubuserProfile(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException,
            ServletException {
        // Writes the action and, except for "userAdd", the details of one sub-user that must
        // belong to the session user.
        if (!validateSession(request, response))
            return;

        // The written statement has no trailing semicolon, so the page relies on the line break to
        // end it.
        String action = request.getParameter("action");
        out.println("action = '" + (action == null ? null : VPSUtility.outputReplace(action)) + "'");
        // For "userAdd" the form starts empty, so no user is loaded.
        if (action.equals("userAdd"))
            return;

        String subuserId = request.getParameter("subuserid");
        DbHelper dbMgr = null;
        try {
            dbMgr = DbHelper.getInstance();
            // Ownership is checked against the session user's own sub-user list before any of the
            // requested user's data is read.
            ArrayList ownSubusers = dbMgr.getSubuserList(getUserId(request));
            boolean isOwnSubuser = false;
            for (int i = 0; i < ownSubusers.size(); i++) {
                if (subuserId != null && subuserId.equals(((UserInfo) ownSubusers.get(i)).get(UserInfo.USER_ID)))
                    isOwnSubuser = true;
            }
            // A missing or unrelated subuserid ends with an access-denied page.
            if (!isOwnSubuser) {
                sendErrorPage(request, response, "Access denied.");
                return;
            }
            UserInfo user = dbMgr.getUser(subuserId);
            // The active flag is written as the text 'true' only when ACTIVE is exactly "Y".
            int hostCount = dbMgr.getHostCount(subuserId);
            out.println("vUser('"
                    + (subuserId == null ? null : VPSUtility.outputReplace(subuserId)) + "','"
                    + VPSUtility.outputReplace(user.get(UserInfo.FIRST_NAME)) + "', '"
                    + VPSUtility.outputReplace(user.get(UserInfo.EMAIL)) + "', '"
                    + (user.get(UserInfo.ACTIVE).equals("Y")) + "', '" + hostCount
                    + "');");
        } catch (DbException e) {
            VPSLogger.log(e);
            sendErrorPage(request, response, e.getMessage());
            return;
        } finally {
            if (dbMgr != null)
                dbMgr.close();
        }
    }

    /**
     * Writes the session user's hosts and an optional list of sub-user names, placed in the
     * request as "SUB_USER_LIST" by earlier code.
     */
    public static void appUserHosts(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException,
            ServletException {
        if (!validateSession(request, response))
            return;

        String userId = getUserId(request);
        DbHelper dbMgr = null;
        try {
            dbMgr = DbHelper.getInstance();
            // The user's own hosts are always used here, even for type "2" users.
            ArrayList hosts = dbMgr.getHosts(userId);
            for (int i = 0; i < hosts.size(); i++) {
                HostInfo host = (HostInfo) hosts.get(i);
                String hostId = host.get(HostInfo.HOST_ID);
                String desc = VPSUtility.outputReplace(host.get(HostInfo.HOST_DESC));
                // The admin flag is written as 0 for every host.
                int isAdmin = 0;
                out.println("oneHost('" + hostId + "','" + desc + "', "
                        + isAdmin + ");");
            }

            // The list is expected to hold plain strings, and iUser is set to its length before
            // the aUsers entries are filled.
            ArrayList subUsers = (ArrayList) request
                    .getAttribute("SUB_USER_LIST");
            if (subUsers != null) {
                out.println("iUser=" + subUsers.size() + ";");
                for (int i = 0; i < subUsers.size(); i++) {
                    String user = (String) subUsers.get(i);
                    out.println("aUsers[" + i + "]='" + user + "';");
                }
            }
        } catch (DbException e) {
            VPSLogger.log(e);
            sendErrorPage(request, response, e.getMessage());
            return;
        } finally {
            if (dbMgr != null)
                dbMgr.close();
        }
    }

    /**
     * Get all workgroups and put into session
     */
    public static void appWorkgroups(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException,
            ServletException {
        // Without a logged-in session, nothing is refreshed or written.
        if (!validateSession(request, response))
            return;
        try {
            HttpSession session = request.getSession();

            // The map is created once per session and kept there, so later calls to appHosts,
            // appShares and appFiles find the same Workgroup objects. A LinkedHashMap keeps the
            // refresh order for listing.
            HashMap workgroups = (HashMap) session.getAttribute("WORKGROUPS");
            if (workgroups == null) {
                workgroups = new LinkedHashMap();
                session.setAttribute("WORKGROUPS", workgroups);
            }

            // An access-denied result here is dropped, so the page simply lists no workgroups; the
            // other file-sharing handlers instead forward to the authentication page.
            NetworkPlace.refreshWorkgroups(workgroups);
            Iterator i = workgroups.keySet().iterator();
            // Each workgroup's numeric id is the CRC32 of its UTF-8 name. The checksum is reset
            // before each name, so ids do not depend on listing order.
            CRC32 crc32 = new CRC32();
            long crc = 0;
            while (i.hasNext()) {
                String wkgrpName = (String) i.next();
                crc32.reset();
                crc32.update(wkgrpName.getBytes("UTF-8"));
                crc = crc32.getValue();
                out.println("oneWorkgroup(" + crc + ",'"
                        + VPSUtility.outputReplace(wkgrpName) + "');");
            }
        } catch (AccessDenyException e) {
        }
    }

    /**
     * Get all hosts of a workgroup and put into session.
     */
    public static void appHosts(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException,
            ServletException {
        // Requires a "workgroup" parameter naming an entry already stored by appWorkgroups. An
        // unknown name gives a null Workgroup, which fails at the next call.
        if (!validateSession(request, response))
            return;

        try {
            String workgroupName = request.getParameter("workgroup");
            if (workgroupName == null)
                return;

            HashMap workgroups = (HashMap) request.getSession().getAttribute(
                    "WORKGROUPS");
            if (workgroups == null)
                return;
            Workgroup workgroup = (Workgroup) workgroups.get(workgroupName);
            // The host list is refreshed on the Workgroup object held in the session, so appShares
            // reads the refreshed hosts.
            NetworkPlace.refreshHostList(workgroup);

            CRC32 crc32 = new CRC32();
            String hostName;
            // The CRC32 of the workgroup name alone gives the same workgroupId as in
            // appWorkgroups.
            byte[] bytes = workgroupName.getBytes("UTF-8");
            crc32.update(bytes);
            out.println("workgroupId=" + crc32.getValue() + ";");
            out.println("workgroupName='"
                    + VPSUtility.outputReplace(workgroupName) + "';");

            // Each host id is the CRC32 of the workgroup bytes followed by the host bytes,
            // computed from a reset checksum. The same value is printed as hostId by appShares and
            // appFiles.
            Iterator i = workgroup.getHostList().keySet().iterator();
            while (i.hasNext()) {
                hostName = (String) i.next();
                crc32.reset();
                crc32.update(bytes);
                crc32.update(hostName.getBytes("UTF-8"));
                out.println("oneHost(" + crc32.getValue() + ",'"
                        + VPSUtility.outputReplace(hostName) + "');");
            }
        } catch (AccessDenyException e) {
            // go to re-authorize
            String uri = VPSUtility.determineFileName(request,
                    "/jsp/filesharing/AppAuthentication")
                    + ".jsp";
            // The referer tells the authentication page where to return once new credentials are
            // accepted.
            request.setAttribute("referer", "/jsp/filesharing/AppHosts");
            try {
                request.getRequestDispatcher(uri).forward(request, response);
            } catch (ServletException t) {
            }
        }
    }

    // Get all shares of a host and put into session
    public static void appShares(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException,
            ServletException {
        if (!validateSession(request, response))
            return;

        // Needs both names and a WORKGROUPS map built earlier. Any missing value ends the call
        // silently with nothing written.
        try {
            String workgroupName = request.getParameter("workgroup");
            String hostName = request.getParameter("host");
            if (workgroupName == null || hostName == null)
                return;

            HashMap workgroups = (HashMap) request.getSession().getAttribute(
                    "WORKGROUPS");
            if (workgroups == null)
                return;
            Workgroup workgroup = (Workgroup) workgroups.get(workgroupName);
            // A host name not refreshed by appHosts gives null here.
            Host host = workgroup.getHostList().get(hostName);
            NetworkPlace.refreshShareList(host);

            CRC32 crc32 = new CRC32();
            byte[] wkgrpNameBytes = workgroupName.getBytes("UTF-8");
            byte[] hostNameBytes = hostName.getBytes("UTF-8");
            crc32.update(wkgrpNameBytes);
            out.println("workgroupId=" + crc32.getValue() + ";");
            out.println("workgroupName='"
                    + VPSUtility.outputReplace(workgroupName) + "';");
            // The checksum is not reset, so hostId covers workgroup then host bytes, matching the
            // host id from appHosts.
            crc32.update(hostNameBytes);
            out.println("hostId=" + crc32.getValue() + ";");
            out.println("hostName='" + VPSUtility.outputReplace(hostName) + "';");

            String shareName;
            Iterator i = host.getShareList().keySet().iterator();
            while (i.hasNext()) {
                shareName = (String) i.next();
                // Each share id is the CRC32 of the workgroup, host and share name bytes in that
                // order.
                crc32.reset();
                crc32.update(wkgrpNameBytes);
                crc32.update(hostNameBytes);
                crc32.update(shareName.getBytes("UTF-8"));
                out.println("oneShare(" + crc32.getValue() + ",'"
                        + VPSUtility.outputReplace(shareName) + "');");
            }
        } catch (AccessDenyException e) {
            // go to re-authorize
            String uri = VPSUtility.determineFileName(request,
                    "/jsp/filesharing/AppAuthentication")
                    + ".jsp";
            request.setAttribute("referer", "/jsp/filesharing/AppShares");
            try {
                request.getRequestDispatcher(uri).forward(request, response);
            } catch (ServletException t) {
            }
        }
    }

    // Get all files under the given path of a share
    public static void appFiles(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException,
            ServletException {
        if (!validateSession(request, response))
            return;

        try {
            String workgroupName = request.getParameter("workgroup");
            String hostName = request.getParameter("host");
            String shareName = request.getParameter("share");
            String path = request.getParameter("path");
            if (workgroupName == null || hostName == null || shareName == null
                    || path == null)
                return;

            HashMap workgroups = (HashMap) request.getSession().getAttribute(
                    "WORKGROUPS");
            if (workgroups == null)
                return;
            // Each level is looked up in the objects cached in the session. Only the file list
            // itself is fetched fresh for the share and path.
            Workgroup workgroup = (Workgroup) workgroups.get(workgroupName);
            Host host = workgroup.getHostList().get(hostName);
            Share share = (Share) host.getShareList().get(shareName);
            // An AccessDenyException from here or from the lookups is handled below by forwarding
            // to the authentication page.
            ArrayList files = NetworkPlace.getFileList(share, path);

            CRC32 crc32 = new CRC32();
            byte[] workgroupNameBytes = workgroupName.getBytes("UTF-8");
            byte[] hostNameBytes = hostName.getBytes("UTF-8");
            byte[] shareNameBytes = shareName.getBytes("UTF-8");
            byte[] pathBytes = path.getBytes("UTF-8");
            crc32.update(workgroupNameBytes);
            out.println("workgroupId=" + crc32.getValue() + ";");
            out.println("workgroupName='"
                    + VPSUtility.outputReplace(workgroupName) + "';");
            crc32.update(hostNameBytes);
            out.println("hostId=" + crc32.getValue() + ";");
            out.println("hostName='" + VPSUtility.outputReplace(hostName) + "';");
            crc32.update(shareNameBytes);
            out.println("shareId=" + crc32.getValue() + ";");
            out.println("shareName='" + VPSUtility.outputReplace(shareName)
                    + "';");
            // Ids build on one running checksum: workgroupId covers the workgroup bytes, hostId
            // adds the host, shareId adds the share, and pathId adds the path.
            crc32.update(pathBytes);
            out.println("pathId='" + crc32.getValue() + "';");
            out.println("path='" + VPSUtility.outputReplace(path) + "';");

            SharedFile file;
            for (int i = 0; i < files.size(); i++) {
                file = (SharedFile) files.get(i);
                // Only folders get an id, because only they can be opened as a further path.
                if (file.isDirectory())// Folder
                {
                    String fileName = file.getFileName();
                    crc32.reset();
                    crc32.update(workgroupNameBytes);
                    crc32.update(hostNameBytes);
                    crc32.update(shareNameBytes);
                    crc32.update(pathBytes);
                    // A folder id is the CRC32 of all four parts plus a backslash and the folder
                    // name. It therefore equals the pathId printed when appFiles is called with
                    // the path set to the parent path, a backslash and that name.
                    crc32.update(("\\" + fileName).getBytes("UTF-8"));
                    out.println("oneFolder(" + crc32.getValue() + ",'"
                            + VPSUtility.outputReplace(fileName) + "','"
                            + file.getAttribute() + "','" + file.getSize()
                            + "','" + file.getDate() + "');");
                } else {
                    // The file name is escaped, but attribute, size and date are written as
                    // returned by SharedFile.
                    out.println("oneFile('"
                            + VPSUtility.outputReplace(file.getFileName())
                            + "','" + file.getAttribute() + "','"
                            + file.getSize() + "','" + file.getDate() + "');");
                }
            }
        } catch (AccessDenyException e) {
            // go to re-authorize
            String uri = VPSUtility.determineFileName(request,
                    "/jsp/filesharing/AppAuthentication")
                    + ".jsp";
            request.setAttribute("referer", "/jsp/filesharing/AppFiles");
            try {
                request.getRequestDispatcher(uri).forward(request, response);
            } catch (ServletException t) {
            }
        }
    }

    /**
     * Writes the user id and the install-debug flag for the Linux install page.
     */
    public static void appLinuxInstall(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException,
            ServletException {
        if (!validateSession(request, response))
            return;
        String userId = getUserId(request);
        out.println("userId = '" + VPSUtility.outputReplace(userId) + "';");
        out.println("debug = '" + DebugScheme.isDebugInstallEnabled() + "';");
    }
    
    /**
     * Writes the saved single-sign-on user name and password for one server, decrypting the
     * password with a key derived from the session user's own password.
     */
    public static void appSSOPassword(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException, ServletException {
        if (!validateSession(request, response))
            return;
        
        // The session user is read directly from "USERINFO"; validateSession above guarantees that
        // it is present.
        UserInfo userInfo = (UserInfo) request.getSession().getAttribute("USERINFO");
        String serverId = request.getParameter("serverId");
        DbHelper dbMgr = null;

        try {
            dbMgr = DbHelper.getInstance();
            // With no saved row, an empty UserServer is used so the lookups below still run.
            UserServer server = dbMgr.getUserServer(userInfo.get(UserInfo.USER_NO), serverId);
            if (server == null)
                server = new UserServer();

            String ssoUser = server.get(UserServer.SSO_USER);
            String ssoPwd = server.get(UserServer.SSO_PWD);

            // An empty or missing stored password is written unchanged.
            if (ssoPwd != null && ssoPwd.length() > 0) {
                try {
                    // MD5 yields 16 bytes, which form an AES-128 key. Changing the user's login
                    // password makes older stored SSO passwords undecryptable.
                    byte[] digest = MessageDigest.getInstance("MD5").digest(userInfo.get(UserInfo.PASSWORD).getBytes("UTF-8"));
                    SecretKeySpec skeySpec = new SecretKeySpec(digest, "AES");
                    Cipher cipher = Cipher.getInstance("AES");
                    cipher.init(Cipher.DECRYPT_MODE, skeySpec);
                    // If decryption fails, the GeneralSecurityException is dropped and the stored
                    // form is written instead of the plain text.
                    byte[] decrypted = cipher.doFinal(IoHelper.toByteArray(ssoPwd));
                    ssoPwd = new String(decrypted, "UTF-8");
                } catch (GeneralSecurityException e) {
                }
            }
            
            out.println("serverId = '" + (serverId == null ? null : VPSUtility.outputReplace(serverId)) + "';");
            out.println("ssoUser = '" + VPSUtility.outputReplace(ssoUser) + "';");
            out.println("ssoPwd = '" + VPSUtility.outputReplace(ssoPwd) + "';");

        } catch (DbException ex) {
            // just ignore exception
        } finally {
            // After a DbException nothing has been written yet, so the page receives none of the
            // three values.
            if (dbMgr != null)
                dbMgr.close();
        }
    }
    
    /**
     * Writes one oneMail(id, sender, subject, date, size) call per entry in the message array
     * stored in the request under MAIL_MAIL_LIST_KEY. A missing array fails at inbox.length.
     */
    public static void mailInbox(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException, ServletException {
        if (!validateSession(request, response))
            return;
        EmailEntry[] inbox = (EmailEntry[]) request.getAttribute(MailKey.MAIL_MAIL_LIST_KEY);
        String serverId = request.getParameter("serverId");
        out.println("serverId = '" + (serverId == null ? null : VPSUtility.outputReplace(serverId)) + "';");
        // The mail id and size are written as bare numbers, while sender, subject and date are
        // quoted and escaped. A null date is written as an empty string.
        for (int i = 0; i < inbox.length; i++) {
            EmailEntry mail = inbox[i];
            String date = mail.getDate() == null ? "" : mail.getDate();
            out.println("oneMail(" + mail.getMailId() + "," + 
                        "'" + VPSUtility.outputReplace(mail.getSender()) + "',"
                      + "'" + VPSUtility.outputReplace(mail.getSubject()) + "',"
                      + "'" + VPSUtility.outputReplace(date) + "'," 
                      + mail.getSize() 
                      + ");");
        }
    }
        
    /**
     * Gatekeeper used by most page handlers. When it returns false the response has already been
     * forwarded, so the caller must return without writing.
     */
    public static boolean validateSession(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Passing false keeps an anonymous request from creating a new session just by being
        // checked.
        HttpSession session = request.getSession(false);
        if (session == null || session.getAttribute("USERINFO") == null) {
            // Without a session or a "USERINFO" attribute, the request is forwarded to the index
            // page.
            request.getRequestDispatcher("/index.jsp").forward(request, response);
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * Returns null both without a session and without "USERINFO", so callers cannot tell the two
     * cases apart.
     */
    public static String getUserId(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        if (session == null)
            return null;

        UserInfo userInfo = (UserInfo) session.getAttribute("USERINFO");
        if (userInfo == null)
            return null;

        return userInfo.get(UserInfo.USER_ID);
    }
    
    /**
     * Escaped form of getUserId for direct insertion into pages.
     */
    public static String getEncodedUserId(HttpServletRequest request) {
        String userId = getUserId(request);

        return VPSUtility.outputReplace(userId);
    }
    
    /**
     * Returns null when LOOK_FEEL is not configured, and the escaped value otherwise.
     */
    public static String getLookFeel(HttpServletRequest request) {
        String lookFeel = VPSConfig.getAttribute("LOOK_FEEL");
        if (lookFeel == null)
            return null;

        return VPSUtility.outputReplace(lookFeel);
    }
    
    /**
     * Reads USER_TYPE the same way getUserId reads the id. Several handlers treat a null result as
     * type "1".
     */
    public static String getUserType(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        if (session == null)
            return null;

        UserInfo userInfo = (UserInfo) session.getAttribute("USERINFO");
        if (userInfo == null)
            return null;

        return userInfo.get(UserInfo.USER_TYPE);
    }
    
    /**
     * Returns the value of the first cookie with the fixed name checked below, or null when there
     * is no cookie or no match.
     */
    public static String getVpsSessionId(HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        String sessionId = null;
        if (cookies == null)
            return sessionId;
        for (int i = 0; i < cookies.length; i++) {
            if ("HELM$ESSIONID".equals(cookies[i].getName())) {
                sessionId = cookies[i].getValue();
                
                // Anything from the first "/" onward is dropped: a value of "abc123/node1" gives
                // "abc123".
                int idx = sessionId.indexOf("/");
                if (idx >= 0) {
                    sessionId = sessionId.substring(0, idx);
                }
                
                break;
            }
        }
        
        return sessionId;
    }
    
    /**
     * Delegates to a new AppLogin. The session and writer arguments are not used.
     */
    public static boolean preLogin(HttpServletRequest request,
            HttpServletResponse response, HttpSession session,
            JspWriter out) throws IOException, ServletException {
        return new AppLogin().preLogin(request, response);
    }
    /**
     * Returns the configured background colour, or "#273558" when it is missing or empty.
     */
    public static String getBgColor() {
        String bgColor = VPSConfig.getAttribute("CUSTOM_BG_COLOR");
        if (bgColor == null || bgColor.length() == 0) {
            bgColor = "#273558";
        }
        return bgColor;
    }

    /**
     * Prepares the login page: creates a fresh challenge, writes the authentication options as
     * script values and headers, and on a logout request ends both the VPS session and the HTTP
     * session.
     */
    public static void writeChallenge(HttpServletRequest request,
            HttpServletResponse response, HttpSession session,
            JspWriter out) throws IOException, ServletException {
        // 32 random bytes Base64-encode to a 44-character challenge. It is saved in the session
        // before it is written, so the login check can compare against it.
        SecureRandom random = new SecureRandom();
        byte[] nBytes = new byte[32];
        random.nextBytes(nBytes);
        String challenge = Base64.getEncoder().encodeToString(nBytes);
        
        // save challenge to session
        session.setAttribute("challenge", challenge);   

        // The key id is written only when configured.
        String keyId = VPSConfig.getAttribute("USBKEY_ID");
        if (keyId != null)
            out.println("keyid = '" + keyId + "';");
        
        // A configured FIXED_CHALLENGE replaces only the value given to the page script. The
        // session attribute and the "challenge" header still carry the random one.
        String fixedChallenge = VPSConfig.getAttribute("FIXED_CHALLENGE");
        if (fixedChallenge != null && !"".equals(fixedChallenge))
            out.println("challenge = '" + fixedChallenge + "';");
        else
            out.println("challenge = '" + challenge + "';");
        boolean autoDiscover = "true".equals(VPSConfig
                .getAttribute("AUTODISCOVER_SERVER"));
        out.println("var autoDiscover = " + autoDiscover + ";");
        String authType = null;
        String authName = null;
        if (VPSConfig.getAuthentication().isEnabled("DB")) {
            authType = VPSConfig.getAuthentication().getDb().getExtraAuthType();
            authName = VPSConfig.getAuthentication().getDb().getExtraAuthName();
        }
        // no cache
        response.setHeader("Cache-Control", "no-cache");

        // Headers are set after output has started, so they take effect only if the JspWriter has
        // not yet committed the response.
        response.setHeader("challenge", challenge);                        
        if (authType != null)
            response.setHeader("authType", authType);
        if (authName != null)
            response.setHeader("authName", authName);
            
        // The request attributes act as flags: any non-null value counts as true.
        boolean cellPhoneLogin = request.getAttribute("CELL_PHONE") == null ? false : true;
        out.println("var authType = '" + (authType == null ? "" : authType) + "';");
        out.println("var authName = '" + (authName == null ? "" : authName) + "';");
        out.println("var cellPhoneLogin = " + cellPhoneLogin + ";");
        out.println("var askPhoneNumber = " + (request.getAttribute("ASK_CELL_PHONE") == null ? false : true) + ";");
        out.println("var clientAuthSucceeded = " + (request.getAttribute("ClientAuthSucceeded") == null ? false : true) + ";");
        out.println("var hardwareBinding = " + VPSConfig.getAuthentication().isEnabled("HARDWARE_BINDING") + ";");
        // Phone login expects the pending user under "USERINFO-X"; a "relogin" parameter sets the
        // flag passed to GetPasswd to 1.
        if(cellPhoneLogin){
        	int reLogin = request.getParameter("relogin") != null ? 1 : 0;
        	UserInfo userInfo = (UserInfo)session.getAttribute("USERINFO-X");
        	String userId = userInfo.get(UserInfo.USER_ID);
        	out.println("var msgCode = " + (new GetPasswd(userId, reLogin).getMessageFlag()) + ";");
        }
        // Logout runs only when client authentication succeeded and handler=Logout.
        if (request.getAttribute("ClientAuthSucceeded") != null
                && "Logout".equals(request.getParameter("handler"))) {
            out.println("closeWindow = true;");
            
            String vpsSessionId = request.getParameter("id");
            // An empty id parameter, or the text "null", falls back to the session cookie.
            if (vpsSessionId == null || vpsSessionId.length() == 0 || "null".equals(vpsSessionId)) {
                vpsSessionId = getVpsSessionId(request);
            }
            
            // An unknown id or an already-invalid VPS session is ignored, so logout continues to
            // the HTTP session.
            if (vpsSessionId != null) {
                VPSSession vpsSession = VPSSessionManager.getInstance().findSession(vpsSessionId);
                if (vpsSession != null) {
                    try {
                        vpsSession.invalidate();
                    } catch (IllegalStateException e) {}
                }
            }
            // The HTTP session is invalidated last, because the VPS lookup above does not depend
            // on it and the session cannot be used after this.
            session.invalidate();
        }
    }
    
    /**
     * Writes the HTML plugin markup for the configured extra authentication device. If none
     * matches and hardware binding is on, it writes the USB-key device's markup.
     */
    public static void writePlugin(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException, ServletException {
        String type = VPSConfig.getAuthentication().getDb().getExtraAuthType();
        String name = VPSConfig.getAuthentication().getDb().getExtraAuthName();
               
        boolean found = false;
        ExternalAuthentication usbKeyDevice = null; 
        // The loop remembers the last "USB_KEY" device seen before it stops, and stops at the
        // first device whose type and name both match the configuration.
        ArrayList devices = VPSConfig.getSupportedAuth();
        for (int i = 0; i < devices.size(); ++i) {
            ExternalAuthentication keyDevice = (ExternalAuthentication) devices.get(i);
            
            if ("USB_KEY".equals(keyDevice.getType())) {
                usbKeyDevice = keyDevice;
            }
            
            // A match needs both configured values to be non-null.
            if (type != null && name != null && type.equals(keyDevice.getType()) && name.equals(keyDevice.getName())) {
                out.println(keyDevice.getPlugin("/rap"));
                found = true;
                break;
            }
        }
        
        // The fallback uses the USB-key device found in the full scan, because without a match the
        // loop never breaks early.
        if (!found) {
            if (VPSConfig.getAuthentication().isEnabled("HARDWARE_BINDING")) {
                out.println(usbKeyDevice.getPlugin("/rap"));
            }
        }
    }

    /**
     * Shortcut for sendErrorPage with no link, which uses the default link for the current login
     * state.
     */
    public static void sendErrorPage(HttpServletRequest request,
            HttpServletResponse response, String msg) {
        sendErrorPage(request, response, msg, null);
    }

    /**
     * Forwards to the frameless error page with the message turned into HTML line breaks. The link
     * defaults to "/rap/index.jsp".
     */
    public static void sendErrorPageNoFrame(HttpServletRequest request,
            HttpServletResponse response, String msg, String link) {
        try {
            // "\r\n" is replaced first so a Windows line end becomes one <BR> instead of two;
            // "a\r\nb" becomes "a<BR>b". A null msg ends in the catch block with nothing
            // forwarded.
            msg = msg.replaceAll("\r\n", "<BR>").replaceAll("\r", "<BR>")
                    .replaceAll("\n", "<BR>");
            request.setAttribute("MSG", msg);
            String dispatchPath = VPSUtility.determineFileName(request,
                    "/jsp/AppErrorNoFrame") + ".jsp";
            // The caller's link is used unchanged when given.
            if (link == null)
                link = "/rap/index.jsp";
            request.setAttribute("LINK", link);
            request.getRequestDispatcher(dispatchPath).forward(request, response);
        } catch (Exception e) {
        }
    }

    /**
     * Chooses the error page by login state. A guest gets the frameless page linking to the login
     * page; a logged-in user gets the error page inside the main frame through its inc parameter.
     * Any failure, including a committed response, is silently dropped.
     */
    public static void sendErrorPage(HttpServletRequest request,
            HttpServletResponse response, String msg, String link) {
        try {
            msg = msg.replaceAll("\r\n", "<BR>").replaceAll("\r", "<BR>")
                    .replaceAll("\n", "<BR>");
            request.setAttribute("MSG", msg);
            String language = request.getParameter("Language");
            // Without a session user, there is no main frame to return to.
            if (getUserId(request) == null) {
                String dispatchPath = VPSUtility.determineFileName(request,
                        "/jsp/AppErrorNoFrame") + ".jsp";
                if (link == null) {
                    // Only Language=en picks the English login page; every other value, or none,
                    // uses the default.
                    if ("en".equals(language)) {
                        link = "/rap/jsp/AppLogin_en.jsp";
                    } else {
                        link = "/rap/jsp/AppLogin.jsp";
                    }
                }
                request.setAttribute("LINK", link);
                request.getRequestDispatcher(dispatchPath).forward(request, response);
                return;
            }
            // If determineFileName returns its base unchanged, mainPage is
            // "/jsp/AppMain.jsp?inc=".
            String mainPage = VPSUtility
                    .determineFileName(request, "/jsp/AppMain")
                    + ".jsp?inc=";
            // A given link becomes the inc target of the main page; "/jsp/AppLog.jsp" becomes
            // "/rap/jsp/AppMain.jsp?inc=/jsp/AppLog.jsp".
            if (link == null) {
                link = "/rap" + mainPage;
            } else {
                link = "/rap" + mainPage + link;
            }
            request.setAttribute("LINK", link);
            // The dispatch path carries the error JSP as the inc query parameter. The forwarded
            // request therefore exposes it as a parameter, which getIncludePage accepts because it
            // starts with /jsp/.
            String dispatchPath = mainPage
                    + VPSUtility.determineFileName(request, "/jsp/AppError") + ".jsp";
            request.getRequestDispatcher(dispatchPath).forward(request, response);
        } catch (Exception e) {
        }
    }

}
