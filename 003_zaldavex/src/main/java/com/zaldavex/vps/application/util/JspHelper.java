package com.zaldavex.vps.application.util;

import com.elvivik.mobile.GetPasswd;
import com.zaldavex.common.StreamUtil;
import com.zaldavex.httpsocket.util.ConnInfo;
import com.zaldavex.vps.application.servlet.handlers.LoginHandler;
import com.zaldavex.vps.application.webmail.EmailEntry;
import com.zaldavex.vps.http.SessionManager;
import com.zaldavex.vps.http.VPSSession;
import com.zaldavex.vps.neighborhood.AccessDenyException;
import com.zaldavex.vps.neighborhood.Host;
import com.zaldavex.vps.neighborhood.Share;
import com.zaldavex.vps.neighborhood.SharedFile;
import com.zaldavex.vps.neighborhood.SmbClient;
import com.zaldavex.vps.neighborhood.Workgroup;
import com.zaldavex.vps.util.AccessRules;
import com.zaldavex.vps.util.DebugScheme;
import com.zaldavex.vps.util.KeyDevice;
import com.zaldavex.vps.util.LogConfig;
import com.zaldavex.vps.util.StringUtil;
import com.zaldavex.vps.util.SystemConfig;
import com.zaldavex.vps.util.db.BookmarkInfo;
import com.zaldavex.vps.util.db.DatabaseManager;
import com.zaldavex.vps.util.db.DbException;
import com.zaldavex.vps.util.db.FavoriteInfo;
import com.zaldavex.vps.util.db.GroupInfo;
import com.zaldavex.vps.util.db.HostInfo;
import com.zaldavex.vps.util.db.LogInfo;
import com.zaldavex.vps.util.db.ServerInfo;
import com.zaldavex.vps.util.db.UserInfo;
import com.zaldavex.vps.util.db.UserServer;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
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

import sun.misc.BASE64Encoder;

public class JspHelper {
    public static final String getIncludePage(HttpServletRequest request)
            throws IOException {
        String page = (String) request.getAttribute("inc");
        if (page == null || page.trim().length() == 0)
            page = request.getParameter("inc");

        if (page == null || page.trim().length() == 0)
            page = StringUtil.resolvePath(request, "/jsp/AppContent") + ".jsp";

        return page;
    }

    public static void appLog(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException,
            ServletException {
        if (!validateSession(request, response))
            return;

        String userId = getUserId(request);
        String userType = getUserType(request);

        if (userType == null)
            userType = "1";
        out.println("userId='" + StringUtil.escapeForJs(userId) + "';");
        out.println("userType=" + userType + ";");
        DatabaseManager dbMgr = null;
        try {
            dbMgr = DatabaseManager.getInstance();
            ArrayList list = dbMgr.searchLogs(userId, 0, 51);
            int maxNum = (list.size() > 50) ? 50 : list.size();
            for (int i = 0; i < maxNum; i++) {
                LogInfo log = (LogInfo) list.get(i);
                String eventStatus = log.getValue(3);
                String eventTime = log.getValue(4);
                if (eventTime == null) {
                    eventTime = "";
                }
                if (eventStatus == null) {
                    eventStatus = "";
                }
                out.println("oneEvent('" + eventStatus + "','" + eventTime
                        + "');");
            }
        } catch (DbException e) {
            LogConfig.printError(e);
            sendErrorPage(request, response, e.getMessage());
            return;
        } finally {
            if (dbMgr != null)
                dbMgr.disconnect();
        }
    }

    public static void appProfile(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException,
            ServletException {
        if (!validateSession(request, response))
            return;

        String userId = getUserId(request);
        String userType = getUserType(request);

        if (userType == null)
            userType = "1";

        out.println("userid_m = '" + StringUtil.escapeForJs(userId) + "';");
        out.println("userType=" + userType + ";");
        boolean autoDiscover = "true".equals(SystemConfig
                .getSetting("AUTODISCOVER_SERVER"));
        out.println("var autoDiscover = " + autoDiscover + ";");
        DatabaseManager dbMgr = null;
        try {
            dbMgr = DatabaseManager.getInstance();
            UserInfo user = dbMgr.findUserByName(userId);
            out.println("email='" + StringUtil.escapeForJs(user.getValue(6))
                    + "';");
            out.println("firstname='" + StringUtil.escapeForJs(user.getValue(4))
                    + "';");
            out.println("lastname='" + StringUtil.escapeForJs(user.getValue(3))
                    + "';");
            out.println("cellPhone='"
                    + StringUtil.escapeForJs(user.getValue(7)) + "';");
            out.println("question='" + StringUtil.escapeForJs(user.getValue(9))
                    + "';");
            out.println("answer='" + StringUtil.escapeForJs(user.getValue(10))
                    + "';");
        } catch (DbException e) {
            LogConfig.printError(e);
            sendErrorPage(request, response, e.getMessage());
            return;
        } finally {
            if (dbMgr != null)
                dbMgr.disconnect();
        }
    }
    public static void appEnableDBLog(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException {
        String value = SystemConfig.getSetting("ENABLE_DB_LOG");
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
        
        DatabaseManager dbMgr = null;
        try {
            dbMgr = DatabaseManager.getInstance();
            UserInfo userInfo = dbMgr.findUserByName(userId);
            ArrayList groupInfos = null;

            if ("2".equals(userType)) {
                groupInfos = dbMgr.getGroupsPageByName(userInfo.getValue(13), 0, 1000);
            } else {
                groupInfos = dbMgr.getGroupsPageByName(userId, 0, 1000);
            }
            String endDate = userInfo.getValue(8);
            int diff = 0;
            if ((endDate != null) && (endDate.length() > 0)) {
                try {
                    DateFormat df= new SimpleDateFormat("yyyy-MM-dd");
                    Date date1= df.parse(endDate);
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
            
            boolean autoDiscover = "true".equals(SystemConfig.getSetting("AUTODISCOVER_SERVER"));
            out.println("var autoDiscover = " + autoDiscover + ";");
            
            boolean fileshare = false;
            for (int i = 0; i < groupInfos.size(); ++i) {
                GroupInfo groupInfo = (GroupInfo) groupInfos.get(i);
                String apps = groupInfo.getValue(4);
                if (apps != null) {
                    String[] arr = apps.split(",");
                    if (Arrays.binarySearch(arr, "1") >= 0) {
                        fileshare = true;
                    }
                }
            }
            out.println("var filesharing = " + fileshare + ";");
        } catch (DbException e) {
            LogConfig.printError(e);
            sendErrorPage(request, response, e.getMessage());
            return;
        } finally {
            if (dbMgr != null) {
                dbMgr.disconnect();
            }
        }
    }
    public static void appRecoverPwd(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException {
        String userId = request.getParameter("userid");
        String question = (String) request.getAttribute("question");
        out.println("userId = '" + StringUtil.escapeForJs(userId) + "';");
        out.println("question = '" + StringUtil.escapeForJs(question) + "';");
        String mailServer = SystemConfig.getSetting("MAIL_SERVER");
        if (mailServer != null && mailServer.length() != 0) {
            out.println("mailServer = true;");
        } else {
            out.println("mailServer = false;");
        }
    }
    public static boolean appPasswd(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException {
        String userId = getUserId(request);
        DatabaseManager dbMgr = null;
        try {
            dbMgr = DatabaseManager.getInstance();
            UserInfo userInfo = dbMgr.findUserByName(userId);
            String privilege = userInfo.getValue(15);
            if ("1".equals(privilege)) {
                return true;
            }
            out.println("var userType = '" + privilege + "';");
            String url = null;
            if ("2".equals(privilege)) {
                url = SystemConfig.getAuthentication().getPrimary().getUrl();
            } else if ("3".equals(privilege)) {
                url = SystemConfig.getAuthentication().getSecondary().getServiceUrl();
            }
            if (url == null)
                url = "";
            out.println("<script language=\"javascript\">");
            out.println("var url = '" + StringUtil.escapeForJs(url) + "';");
            out.println("</script>"); 
        } catch (DbException e) {
            LogConfig.printError(e);
            sendErrorPage(request, response, e.getMessage());
            return true;
        } finally {
            if (dbMgr != null) {
                dbMgr.disconnect();
            }
        }
        return false;
    }
    
    /**
     * Writes the favorite URL passed in the request.
     */
    public static void appAddFavorite(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException,
            ServletException {
        String favoriteUrl = request.getParameter("favoriteUrl");
        out.println("favoriteUrl = '"
                + (favoriteUrl == null ? null : StringUtil.escapeForJs(favoriteUrl)) + "';");
    }
    /**
     * List all the favorite.
     */
    public static void appListFavorite(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException,
            ServletException {
        String userId = getUserId(request);
        if (userId == null) {
            return;
        }
        DatabaseManager dbMgr = null;
        try {
            dbMgr = DatabaseManager.getInstance();
            ArrayList list = dbMgr.getLogsFor(userId);
            for (int i = 0; i < list.size(); i++) {
                FavoriteInfo favorite = (FavoriteInfo) list.get(i);
                String id = favorite.getValue(0);
                String title = favorite.getValue(1);
                String url = favorite.getValue(2);
                out.println("oneFavorite('" + id + "','" + title + "','" + url
                        + "');");
            }
        } catch (DbException e) {
            LogConfig.printError(e);
            sendErrorPage(request, response, e.getMessage());
            return;
        } finally {
            if (dbMgr != null) {
                dbMgr.disconnect();
            }
        }
    }

    public static void appListBookmark(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException,
            ServletException {
        String userId = getUserId(request);
        if (userId == null) {
            return;
        }
        DatabaseManager dbMgr = null;
        try {
            dbMgr = DatabaseManager.getInstance();
            ArrayList groups = dbMgr.getGroupsPageByName(userId, 0, 200);
            for (int j = 0; j < groups.size(); j++) {
                GroupInfo group = (GroupInfo) groups.get(j);
                String groupId = group.getValue(0);
                ArrayList list = dbMgr.getServersFor(groupId);
                for (int i = 0; i < list.size(); i++) {
                    BookmarkInfo bookmark = (BookmarkInfo) list.get(i);
                    String id = bookmark.getValue(0);
                    String title = bookmark.getValue(1);
                    String url = bookmark.getValue(2);
                    out.println("oneBookmark('" + id + "','" + title + "','"
                            + url + "');");
                }
            }
        } catch (DbException e) {
            LogConfig.printError(e);
            sendErrorPage(request, response, e.getMessage());
            return;
        } finally {
            if (dbMgr != null) {
                dbMgr.disconnect();
            }
        }
    }
    public static void getRemoteControl(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException,
            ServletException {
        String userId = getUserId(request);
        DatabaseManager dbMgr = null;
        try {
            dbMgr = DatabaseManager.getInstance();
            UserInfo userInfo = dbMgr.findUserByName(userId);
            ArrayList groupInfos = null;

            groupInfos = dbMgr.getGroupsPageByName(userId, 0, 1000);
            boolean remoteControl = false;
            for (int i = 0; i < groupInfos.size(); ++i) {
                GroupInfo groupInfo = (GroupInfo) groupInfos.get(i);
                String apps = groupInfo.getValue(4);
                if (apps != null) {
                    String[] arr = apps.split(",");
                    if (Arrays.binarySearch(arr, "2") >= 0) {
                        remoteControl = true;
                    }
                }
            }
            out.println("var remoteControlPC = " + remoteControl + ";");
        } catch (DbException e) {
            LogConfig.printError(e);
            sendErrorPage(request, response, e.getMessage());
            return;
        } finally {
            if (dbMgr != null) {
                dbMgr.disconnect();
            }
        }
    }
    public static void appContent(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException,
            ServletException {
        if (!validateSession(request, response))
            return;
        String userId = getUserId(request);
        String userType = getUserType(request);

        DatabaseManager dbMgr = null;
        try {
            dbMgr = DatabaseManager.getInstance();

            UserInfo userInfo = dbMgr.findUserByName(userId);
            ArrayList srvInfos = null;
            ArrayList groupInfos = null;
            String hostId = null;
            boolean showWebServer = false;
            int licNum = StringUtil.licenseCode(SystemConfig.getLicenseSuffix(), 20);
            if (licNum <= 199) {
                showWebServer = true;
            }
            out.println("var showWebServer = " + showWebServer + ";");
            
            boolean autoDiscover = "true".equals(SystemConfig
                    .getSetting("AUTODISCOVER_SERVER"));
            out.println("var autoDiscover = " + autoDiscover + ";");
            
            out
                    .println("userId = '" + StringUtil.escapeForJs(userId)
                            + "';");
            if (userType != null && "2".equals(userType)) {
                String parentUserId = userInfo.getValue(13);
                srvInfos = dbMgr
                        .getUserGroups(
                                parentUserId,
                                "'WWW','EXCHANGE','VPN'");
                groupInfos = dbMgr.getGroupsPageByName(parentUserId, 0, 1000);
            } else {
                srvInfos = dbMgr.getUserGroups(userId,
                        "'WWW','EXCHANGE','VPN'");
                groupInfos = dbMgr.getGroupsPageByName(userId, 0, 1000);
            }
            boolean fileshare = false;
            boolean remoteControlPC = false;
            boolean apps = false;
            for (int i = 0; i < groupInfos.size(); ++i) {
                GroupInfo groupInfo = (GroupInfo) groupInfos.get(i);
                String grpApps = groupInfo.getValue(4);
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
            for (int i = 0; i < srvInfos.size(); i++) {
                ServerInfo srvInfo = (ServerInfo) srvInfos.get(i);
                String type = srvInfo.getValue(2);
                if ("VPN".equals(type)) {
                    out.println("vpn=true;");
                    out.println("vpnId='" + srvInfo.getValue(0) + "';");
                    srvInfos.remove(srvInfo);
                    break;
                }
            }
            StringBuffer serverArrayStr = new StringBuffer("serverArray = new Array(");
            String enableSso = SystemConfig.getSetting("ENABLE_SSO");
            if (!autoDiscover) {
                for (int i = 0; i < srvInfos.size(); ++i) {
                    ServerInfo srvInfo = (ServerInfo) srvInfos.get(i);
                    String id = StringUtil.escapeForJs(srvInfo.getValue(0));
                    String name = StringUtil.escapeForJs(srvInfo.getValue(1));
                    String url = StringUtil.escapeForJs(srvInfo.getValue(4));
                    String ssoHost = SystemConfig.getSetting("SSO_SERVER");
                    String ssoPort = SystemConfig.getSetting("SSO_PORT");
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
                        serverArrayStr.append(ssoUrl);
                    }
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
            if (userType != null && "2".equals(userType)) {
                hosts = dbMgr.findUsersByName(userId);
            } else {
                hosts = dbMgr.getHostsMatching(userId);
            }
            for (int i = 0; i < hosts.size(); i++) {
                HostInfo hostInfo = (HostInfo) hosts.get(i);
                hostId = hostInfo.getValue(0);
                String hostType = hostInfo.getValue(8);
                String name = StringUtil.escapeForJs(hostInfo.getValue(2));
                out.println("oneHost('" + hostId + "','" + name + "','"
                        + hostType + "');");
            }
            String allowTunnel = SystemConfig.getSetting("ALLOW_TUNNEL");
            if ("1".equals(allowTunnel)) {
                out.println("allowTunnel = " + true + ";");
            } else {
                out.println("allowTunnel = " + false + ";");
            }
        } catch (DbException e) {
            LogConfig.printError(e);
            sendErrorPage(request, response, e.getMessage());
            return;
        } finally {
            if (dbMgr != null)
                dbMgr.disconnect();
        }
    }

    private static void writeServers(HttpServletRequest request,
            HttpServletResponse response, JspWriter out, String serverTypes)
            throws IOException, ServletException {
        if (!validateSession(request, response))
            return;

        String userId = getUserId(request);
        String userType = getUserType(request);
        DatabaseManager dbMgr = null;
        try {
            dbMgr = DatabaseManager.getInstance();

            UserInfo userInfo = dbMgr.findUserByName(userId);
            ArrayList srvInfos = null;
            if ("2".equals(userType)) {
                srvInfos = dbMgr.getUserGroups(userInfo.getValue(13), serverTypes);
            } else {
                srvInfos = dbMgr.getUserGroups(userId, serverTypes);
            }
            for (int i = 0; i < srvInfos.size(); i++) {
                ServerInfo srvInfo = (ServerInfo) srvInfos.get(i);
                String id = StringUtil.escapeForJs(srvInfo.getValue(0));
                String name = StringUtil.escapeForJs(srvInfo.getValue(1));
                String type = StringUtil.escapeForJs(srvInfo.getValue(2));
                out.println("oneServer('" + id + "','" + name + "','" + type
                        + "');");
            }
        } catch (DbException e) {
            LogConfig.printError(e);
            sendErrorPage(request, response, e.getMessage());
            return;
        } finally {
            if (dbMgr != null)
                dbMgr.disconnect();
        }
    }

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

    public static void appVideoServer(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException,
            ServletException {
        if (!validateSession(request, response))
            return;

    }
    
    public static void appTargetPC(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException,
            ServletException {
        if (!validateSession(request, response))
            return;

        HostInfo hostInfo = (HostInfo) request.getAttribute("host");
        String connected = (String) request.getAttribute("status");
        String hostId = hostInfo.getValue(0);
        String hostType = hostInfo.getValue(8);
        String hostDesc = StringUtil.escapeForJs(hostInfo.getValue(2));
        out.println("userType='" + getUserType(request) + "';");
        out.println("hostId='" + hostId + "';");
        out.println("hostType='" + hostType + "';");
        out.println("hostDesc='" + hostDesc + "';");
        out.println("connected=" + connected + ";");
    }
    
    public static void appError(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException,
            ServletException {
        String msg = (String) request.getAttribute("MSG");
        if (msg == null)
            msg = request.getParameter("MSG");
        boolean autoDiscover = "true".equals(SystemConfig
                .getSetting("AUTODISCOVER_SERVER"));
        out.println("var autoDiscover = " + autoDiscover + ";");
        String link = (String) request.getAttribute("LINK");

        out.println("msg=\"" + StringUtil.escapeString(msg, true) + "\";");
        out.println("link='" + link + "';");
    }

    public static void appRdp(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException,
            ServletException {
        if (!validateSession(request, response))
            return;

        DatabaseManager dbMgr = null;
        try {
            String hostId = request.getParameter("hostId");
            dbMgr = DatabaseManager.getInstance();
            HostInfo hostInfo = dbMgr.getHost(hostId);
            Random rand = new SecureRandom();
            String token = StringUtil.generateToken(100, rand.nextDouble() + "", "123acb", 32);
            String hostType = hostInfo.getValue(8);
            String width = hostInfo.getValue(9);
            String height = hostInfo.getValue(10);
            hostInfo.setValue(13,token);
            dbMgr.saveHost(hostInfo);
            // placeholder key
            byte[] key = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            VPSSession vpsSession = SessionManager.getInstance().findOrCreateSession(null, true);
            String sessionId = vpsSession.getId();
            
            String plugin = sessionId + ":" + StringUtil.encodeWithKey(key, "RDP", true) + ":" + StringUtil.encodeWithKey(key, hostId, true) + ":" + StringUtil.generateToken(100, hostId, token, 32);
            String relayPort = SystemConfig.getSetting("RELAY_PORT");
            ConnInfo connInfo = new ConnInfo();
            connInfo.setProperty("PLUGIN", plugin);
            connInfo.setProperty("RELAY_PORT", relayPort);
            
            out.println("connStr = '" + connInfo.toString() + "';");
            out.println("width_m = '" + (Integer.parseInt(width) + 9) + "';");
            out.println("height_m = '" + (Integer.parseInt(height) + 20) + "';");
            out.println("hostType = '" + hostType + "';");
            
        } catch (DbException e) {
            LogConfig.printError(e);
            sendErrorPage(request, response, e.getMessage());
            return;
        } finally {
            if (dbMgr != null)
                dbMgr.disconnect();
        }
    }
    
    public static void appSinglePortServer(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException,
            ServletException {
        if (!validateSession(request, response))
            return;

        DatabaseManager dbMgr = null;
        try {
            String serverId = request.getParameter("serverId");
            dbMgr = DatabaseManager.getInstance();
            ServerInfo srvInfo = dbMgr.getServer(serverId);

            SecureRandom random = new SecureRandom();
            byte secretBytes[] = new byte[16];
            random.nextBytes(secretBytes);
            String secretStr = StringUtil.toHex(secretBytes);
            String serverType = srvInfo.getValue(2);

            if (!"CLIENT_SERVER".equals(serverType) && !"VPN".equals(serverType) && !"GENERIC_CS".equals(serverType)) {
                srvInfo.setValue(7, secretStr);
                dbMgr.saveServer(srvInfo);
            } else {
                String oldSecret = srvInfo.getValue(7); 
                if (oldSecret == null || oldSecret.length() == 0) {
                    srvInfo.setValue(7, secretStr);
                    dbMgr.saveServer(srvInfo);
                } else {
                    secretStr = oldSecret;
                }
                if ("CLIENT_SERVER".equals(serverType)) {
                    String optionStr = srvInfo.getValue(10);
                    String originalUrl = "";
                    String[] temp = optionStr.split("\\|");
                    if (temp.length > 0) {
                        out.println("tcpPorts='" + temp[0] + "';");
                    }
                    if (temp.length > 1) {
                        out.println("udpPorts='" + temp[1] + "';");
                    }
                    if (temp.length > 2) {
                        originalUrl = temp[2];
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
                if ("VPN".equals(serverType)) {
                    String optionStr = srvInfo.getValue(10);
                    String[] lines;
                    String unc = "";
                    if (optionStr != null){
                        lines = optionStr.split("\r\n");
                        for (int j = 0; j < lines.length; j++) {
                            if (lines[j].startsWith("UNC:"))
                                unc = StringUtil.escapeForJs(lines[j].substring(4));
                        }
                    }
                    out.println("unc='" + unc + "';");
                } else if ("GENERIC_CS".equals(serverType)) {
                    String optionStr = srvInfo.getValue(10);
                    AccessRules rules = new AccessRules(optionStr, serverType);
                    UserInfo userInfo = (UserInfo) request.getSession()
                            .getAttribute("USERINFO");
                    ArrayList urls = rules.getUrls();
                    for (int k = 0; k < urls.size(); k++) {
                        String[] array = ((String) urls.get(k)).split("=");
                        String menuName = StringUtil.escapeForJs(array[0]);
                        String serviceUrl = menuName;
                        if (array.length > 1) {
                            array[1] = array[1].replaceAll("%RAP_USER%", userInfo.getValue(1));
                            array[1] = array[1].replaceAll("%RAP_PASSWORD%", userInfo.getValue(2));
                            serviceUrl = StringUtil.escapeForJs(array[1]);
                        }
                        out.println("oneServer('" + menuName + "', '" + serviceUrl + "');");
                    }
                    out.println("filter='" + rules.toBinary() + "';");
                }
            }
            
            String relayPort = SystemConfig.getSetting("RELAY_PORT");
            VPSSession vpsSession = SessionManager.getInstance().findOrCreateSession(null, true);
            String sessionId = vpsSession.getId();
            ConnInfo connInfo = new ConnInfo();
            // placeholder key
            byte[] key = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            String plugin = sessionId + ":" + StringUtil.encodeWithKey(key, serverType, true) + ":" + StringUtil.encodeWithKey(key, serverId, true) + ":" + StringUtil.generateToken(100, serverId, secretStr, 32);
            if ("true".equals(request.getParameter("encrypt"))) {
                connInfo.setProperty("ENCRYPT", secretStr);
                plugin = plugin + ":" + StringUtil.encodeWithKey(key, "encrypt", true);
            }
            if ("CLIENT_SERVER".equals(serverType)) {
                String optionStr = srvInfo.getValue(10);
                String ports[] = optionStr.split("\\|");
                String tcpPorts = "";
                String udpPorts = "";
                if (ports.length > 0) {
                    tcpPorts = ports[0];
                }
                if (ports.length > 1) {
                    udpPorts = ports[1];
                }
                String listenPort = srvInfo.getValue(5) + ";" + tcpPorts + "|"  + udpPorts;
                String hostName = srvInfo.getValue(4);
                out.println("listeners = '" + listenPort + "';");
                out.println("hostName='" + hostName + "';");
            } 
            connInfo.setProperty("PLUGIN", plugin);
            connInfo.setProperty("RELAY_PORT", relayPort);
            out.println("connStr = '" + connInfo.toString() + "';");
            out.println("userName = '" + getUserId(request) + "';");
            out.println("serverType = '" + serverType + "';");
            if (DebugScheme.isDebugEnabled())
                out.println("debug = 1;");
        } catch (DbException e) {
            LogConfig.printError(e);
            sendErrorPage(request, response, e.getMessage());
            return;
        } finally {
            if (dbMgr != null)
                dbMgr.disconnect();
        }
    }

    public static void appSubusers(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException,
            ServletException {
        if (!validateSession(request, response))
            return;

        String userId = getUserId(request);
        String userType = getUserType(request);

        out.println("userid_m='" + StringUtil.escapeForJs(userId) + "';");
        out.println("userType=" + userType + ";");

        DatabaseManager dbMgr = null;
        try {
            dbMgr = DatabaseManager.getInstance();
            ArrayList users = dbMgr.getHostsOfUser(userId);
            for (int i = 0; i < users.size(); i++) {
                UserInfo user = (UserInfo) users.get(i);
                String subuserId = user.getValue(1);
                String displayName = StringUtil.escapeForJs(user.getValue(4));
                int groupNumer = dbMgr.countUserGroups(userId, subuserId);
                out.println("oneUser('" + StringUtil.escapeForJs(subuserId)
                        + "','" + displayName + "','" + groupNumer + "');");
            }
        } catch (DbException e) {
            LogConfig.printError(e);
            sendErrorPage(request, response, e.getMessage());
            return;
        } finally {
            if (dbMgr != null)
                dbMgr.disconnect();
        }
    }

    /**
     * Get a profile for a sub-user
     * 
     */
    public static void appSubuserProfile(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException,
            ServletException {
        if (!validateSession(request, response))
            return;

        String action = request.getParameter("action");
        out.println("action = '" + (action == null ? null : StringUtil.escapeForJs(action)) + "'");
        if (action.equals("userAdd"))
            return;

        String subuserId = request.getParameter("subuserid");
        DatabaseManager dbMgr = null;
        try {
            dbMgr = DatabaseManager.getInstance();
            UserInfo user = dbMgr.findUserByName(subuserId);
            int iCount = dbMgr.countUserHosts(subuserId);
            out.println("vUser('"
                    + (subuserId == null ? null : StringUtil.escapeForJs(subuserId)) + "','"
                    + StringUtil.escapeForJs(user.getValue(4)) + "', '"
                    + StringUtil.escapeForJs(user.getValue(6)) + "', '"
                    + (user.getValue(18).equals("Y")) + "', '" + iCount
                    + "');");
        } catch (DbException e) {
            LogConfig.printError(e);
            sendErrorPage(request, response, e.getMessage());
            return;
        } finally {
            if (dbMgr != null)
                dbMgr.disconnect();
        }
    }

    public static void appUserHosts(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException,
            ServletException {
        if (!validateSession(request, response))
            return;

        String userId = getUserId(request);
        DatabaseManager dbMgr = null;
        try {
            dbMgr = DatabaseManager.getInstance();
            ArrayList hosts = dbMgr.getHostsMatching(userId);
            for (int i = 0; i < hosts.size(); i++) {
                HostInfo host = (HostInfo) hosts.get(i);
                String hostId = host.getValue(0);
                String desc = StringUtil.escapeForJs(host.getValue(2));
                int isAdmin = 0;
                out.println("oneHost('" + hostId + "','" + desc + "', "
                        + isAdmin + ");");
            }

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
            LogConfig.printError(e);
            sendErrorPage(request, response, e.getMessage());
            return;
        } finally {
            if (dbMgr != null)
                dbMgr.disconnect();
        }
    }

    /**
     * Get all workgroups and put into session
     */
    public static void appWorkgroups(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException,
            ServletException {
        if (!validateSession(request, response))
            return;
        try {
            HttpSession session = request.getSession();

            HashMap workgroups = (HashMap) session.getAttribute("WORKGROUPS");
            if (workgroups == null) {
                workgroups = new LinkedHashMap();
                session.setAttribute("WORKGROUPS", workgroups);
            }

            SmbClient.listWorkgroups(workgroups);
            Iterator i = workgroups.keySet().iterator();
            CRC32 crc32 = new CRC32();
            long crc = 0;
            while (i.hasNext()) {
                String wkgrpName = (String) i.next();
                crc32.reset();
                crc32.update(wkgrpName.getBytes("UTF-8"));
                crc = crc32.getValue();
                out.println("oneWorkgroup(" + crc + ",'"
                        + StringUtil.escapeForJs(wkgrpName) + "');");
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
            SmbClient.listHosts(workgroup);

            CRC32 crc32 = new CRC32();
            String hostName;
            byte[] bytes = workgroupName.getBytes("UTF-8");
            crc32.update(bytes);
            out.println("workgroupId=" + crc32.getValue() + ";");
            out.println("workgroupName='"
                    + StringUtil.escapeForJs(workgroupName) + "';");

            Iterator i = workgroup.getHostList().keySet().iterator();
            while (i.hasNext()) {
                hostName = (String) i.next();
                crc32.reset();
                crc32.update(bytes);
                crc32.update(hostName.getBytes("UTF-8"));
                out.println("oneHost(" + crc32.getValue() + ",'"
                        + StringUtil.escapeForJs(hostName) + "');");
            }
        } catch (AccessDenyException e) {
            // go to re-authorize
            String uri = StringUtil.resolvePath(request,
                    "/jsp/filesharing/AppAuthentication")
                    + ".jsp";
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
            Host host = (Host) workgroup.getHostList().get(hostName);
            SmbClient.listShares(host);

            CRC32 crc32 = new CRC32();
            byte[] wkgrpNameBytes = workgroupName.getBytes("UTF-8");
            byte[] hostNameBytes = hostName.getBytes("UTF-8");
            crc32.update(wkgrpNameBytes);
            out.println("workgroupId=" + crc32.getValue() + ";");
            out.println("workgroupName='"
                    + StringUtil.escapeForJs(workgroupName) + "';");
            crc32.update(hostNameBytes);
            out.println("hostId=" + crc32.getValue() + ";");
            out.println("hostName='" + StringUtil.escapeForJs(hostName) + "';");

            String shareName;
            Iterator i = host.getShareList().keySet().iterator();
            while (i.hasNext()) {
                shareName = (String) i.next();
                crc32.reset();
                crc32.update(wkgrpNameBytes);
                crc32.update(hostNameBytes);
                crc32.update(shareName.getBytes("UTF-8"));
                out.println("oneShare(" + crc32.getValue() + ",'"
                        + StringUtil.escapeForJs(shareName) + "');");
            }
        } catch (AccessDenyException e) {
            // go to re-authorize
            String uri = StringUtil.resolvePath(request,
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
            Workgroup workgroup = (Workgroup) workgroups.get(workgroupName);
            Host host = (Host) workgroup.getHostList().get(hostName);
            Share share = (Share) host.getShareList().get(shareName);
            ArrayList files = SmbClient.listFiles(share, path);

            CRC32 crc32 = new CRC32();
            byte[] workgroupNameBytes = workgroupName.getBytes("UTF-8");
            byte[] hostNameBytes = hostName.getBytes("UTF-8");
            byte[] shareNameBytes = shareName.getBytes("UTF-8");
            byte[] pathBytes = path.getBytes("UTF-8");
            crc32.update(workgroupNameBytes);
            out.println("workgroupId=" + crc32.getValue() + ";");
            out.println("workgroupName='"
                    + StringUtil.escapeForJs(workgroupName) + "';");
            crc32.update(hostNameBytes);
            out.println("hostId=" + crc32.getValue() + ";");
            out.println("hostName='" + StringUtil.escapeForJs(hostName) + "';");
            crc32.update(shareNameBytes);
            out.println("shareId=" + crc32.getValue() + ";");
            out.println("shareName='" + StringUtil.escapeForJs(shareName)
                    + "';");
            crc32.update(pathBytes);
            out.println("pathId='" + crc32.getValue() + "';");
            out.println("path='" + StringUtil.escapeForJs(path) + "';");

            SharedFile file;
            for (int i = 0; i < files.size(); i++) {
                file = (SharedFile) files.get(i);
                if (file.isDirectory())// Folder
                {
                    String fileName = file.getFileName();
                    crc32.reset();
                    crc32.update(workgroupNameBytes);
                    crc32.update(hostNameBytes);
                    crc32.update(shareNameBytes);
                    crc32.update(pathBytes);
                    crc32.update(("\\" + fileName).getBytes("UTF-8"));
                    out.println("oneFolder(" + crc32.getValue() + ",'"
                            + StringUtil.escapeForJs(fileName) + "','"
                            + file.getAttribute() + "','" + file.getSize()
                            + "','" + file.getDate() + "');");
                } else {
                    out.println("oneFile('"
                            + StringUtil.escapeForJs(file.getFileName())
                            + "','" + file.getAttribute() + "','"
                            + file.getSize() + "','" + file.getDate() + "');");
                }
            }
        } catch (AccessDenyException e) {
            // go to re-authorize
            String uri = StringUtil.resolvePath(request,
                    "/jsp/filesharing/AppAuthentication")
                    + ".jsp";
            request.setAttribute("referer", "/jsp/filesharing/AppFiles");
            try {
                request.getRequestDispatcher(uri).forward(request, response);
            } catch (ServletException t) {
            }
        }
    }

    public static void appLinuxInstall(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException,
            ServletException {
        if (!validateSession(request, response))
            return;
        String userId = getUserId(request);
        out.println("userId = '" + StringUtil.escapeForJs(userId) + "';");
        out.println("debug = '" + DebugScheme.isBit6Set() + "';");
    }
    
    public static void appSSOPassword(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException, ServletException {
        if (!validateSession(request, response))
            return;
        
        UserInfo userInfo = (UserInfo) request.getSession().getAttribute("USERINFO");
        String serverId = request.getParameter("serverId");
        DatabaseManager dbMgr = null;

        try {
            dbMgr = DatabaseManager.getInstance();
            UserServer server = dbMgr.getUserServer(userInfo.getValue(0), serverId);
            if (server == null)
                server = new UserServer();

            String ssoUser = server.getValue(2);
            String ssoPwd = server.getValue(3);

            if (ssoPwd != null && ssoPwd.length() > 0) {
                try {
                    byte[] digest = MessageDigest.getInstance("MD5").digest(userInfo.getValue(2).getBytes("UTF-8"));
                    SecretKeySpec skeySpec = new SecretKeySpec(digest, "AES");
                    Cipher cipher = Cipher.getInstance("AES");
                    cipher.init(Cipher.DECRYPT_MODE, skeySpec);
                    byte[] decrypted = cipher.doFinal(StreamUtil.decodeBase64(ssoPwd));
                    ssoPwd = new String(decrypted, "UTF-8");
                } catch (GeneralSecurityException e) {
                }
            }
            
            out.println("serverId = '" + (serverId == null ? null : StringUtil.escapeForJs(serverId)) + "';");
            out.println("ssoUser = '" + StringUtil.escapeForJs(ssoUser) + "';");
            out.println("ssoPwd = '" + StringUtil.escapeForJs(ssoPwd) + "';");

        } catch (DbException ex) {
            // just ignore exception
        } finally {
            if (dbMgr != null)
                dbMgr.disconnect();
        }
    }
    
    public static void mailInbox(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException, ServletException {
        if (!validateSession(request, response))
            return;
        EmailEntry[] inbox = (EmailEntry[]) request.getAttribute("INBOX");
        String serverId = request.getParameter("serverId");
        out.println("serverId = '" + (serverId == null ? null : StringUtil.escapeForJs(serverId)) + "';");
        for (int i = 0; i < inbox.length; i++) {
            EmailEntry mail = inbox[i];
            String date = mail.getDate() == null ? "" : mail.getDate();
            out.println("oneMail(" + mail.getMailId() + "," + 
                        "'" + mail.getSender() + "',"
                      + "'" + mail.getSubject() + "',"
                      + "'" + date + "'," 
                      + mail.getSize() 
                      + ");");
        }
    }
        
    public static boolean validateSession(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        HttpSession session = request.getSession(false);
        if (session == null || session.getAttribute("USERINFO") == null) {
            request.getRequestDispatcher("/index.jsp").forward(request, response);
            return false;
        } else {
            return true;
        }
    }
    
    public static String getUserId(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        if (session == null)
            return null;

        UserInfo userInfo = (UserInfo) session.getAttribute("USERINFO");
        if (userInfo == null)
            return null;

        return userInfo.getValue(1);
    }
    
    public static String getEncodedUserId(HttpServletRequest request) {
        String userId = getUserId(request);

        return StringUtil.escapeForJs(userId);
    }
    
    public static String getLookFeel(HttpServletRequest request) {
        String lookFeel = SystemConfig.getSetting("LOOK_FEEL");
        if (lookFeel == null)
            return null;

        return StringUtil.escapeForJs(lookFeel);
    }
    
    public static String getUserType(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        if (session == null)
            return null;

        UserInfo userInfo = (UserInfo) session.getAttribute("USERINFO");
        if (userInfo == null)
            return null;

        return userInfo.getValue(11);
    }
    
    public static String getVpsSessionId(HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        String sessionId = null;
        if (cookies == null)
            return sessionId;
        for (int i = 0; i < cookies.length; i++) {
            if ("HELM$ESSIONID".equals(cookies[i].getName())) {
                sessionId = cookies[i].getValue();
                
                int idx = sessionId.indexOf("/");
                if (idx >= 0) {
                    sessionId = sessionId.substring(0, idx);
                }
                
                break;
            }
        }
        
        return sessionId;
    }
    
    public static boolean preLogin(HttpServletRequest request,
            HttpServletResponse response, HttpSession session,
            JspWriter out) throws IOException, ServletException {
        return new LoginHandler().handle(request, response);
    }
    public static String getBgColor() {
        String bgColor = SystemConfig.getSetting("CUSTOM_BG_COLOR");
        if (bgColor == null || bgColor.length() == 0) {
            bgColor = "#273558";
        }
        return bgColor;
    }

    public static void writeChallenge(HttpServletRequest request,
            HttpServletResponse response, HttpSession session,
            JspWriter out) throws IOException, ServletException {
        SecureRandom random = new SecureRandom();
        byte[] nBytes = new byte[32];
        random.nextBytes(nBytes);
        String challenge = new BASE64Encoder().encode(nBytes);
        
        // save challenge to session
        session.setAttribute("challenge", challenge);   

        String keyId = SystemConfig.getSetting("USBKEY_ID");
        if (keyId != null)
            out.println("keyid = '" + keyId + "';");
        
        String fixedChallenge = SystemConfig.getSetting("FIXED_CHALLENGE");
        if (fixedChallenge != null && !"".equals(fixedChallenge))
            out.println("challenge = '" + fixedChallenge + "';");
        else
            out.println("challenge = '" + challenge + "';");
        boolean autoDiscover = "true".equals(SystemConfig
                .getSetting("AUTODISCOVER_SERVER"));
        out.println("var autoDiscover = " + autoDiscover + ";");
        String authType = null;
        String authName = null;
        if (SystemConfig.getAuthentication().isEnabled("DB")) {
            authType = SystemConfig.getAuthentication().getAuthConfig().getType();
            authName = SystemConfig.getAuthentication().getAuthConfig().getName();
        }
        // no cache
        response.setHeader("Cache-Control", "no-cache");

        response.setHeader("challenge", challenge);                        
        if (authType != null)
            response.setHeader("authType", authType);
        if (authName != null)
            response.setHeader("authName", authName);
            
        boolean cellPhoneLogin = request.getAttribute("CELL_PHONE") == null ? false : true;
        out.println("var authType = '" + (authType == null ? "" : authType) + "';");
        out.println("var authName = '" + (authName == null ? "" : authName) + "';");
        out.println("var cellPhoneLogin = " + cellPhoneLogin + ";");
        out.println("var askPhoneNumber = " + (request.getAttribute("ASK_CELL_PHONE") == null ? false : true) + ";");
        out.println("var clientAuthSucceeded = " + (request.getAttribute("ClientAuthSucceeded") == null ? false : true) + ";");
        out.println("var hardwareBinding = " + SystemConfig.getAuthentication().isEnabled("HARDWARE_BINDING") + ";");
        if(cellPhoneLogin){
        	int reLogin = request.getParameter("relogin") != null ? 1 : 0;
        	UserInfo userInfo = (UserInfo)session.getAttribute("USERINFO-X");
        	String userId = userInfo.getValue(1);
        	out.println("var msgCode = " + (new GetPasswd(userId, reLogin).getMessageFlag()) + ";");
        }
        if (request.getAttribute("ClientAuthSucceeded") != null
                && "Logout".equals(request.getParameter("handler"))) {
            out.println("closeWindow = true;");
            
            String vpsSessionId = request.getParameter("id");
            if (vpsSessionId == null || vpsSessionId.length() == 0 || "null".equals(vpsSessionId)) {
                vpsSessionId = getVpsSessionId(request);
            }
            
            if (vpsSessionId != null) {
                VPSSession vpsSession = SessionManager.getInstance().getSessionById(vpsSessionId);
                if (vpsSession != null) {
                    try {
                        vpsSession.invalidate();
                    } catch (IllegalStateException e) {}
                }
            }
            session.invalidate();
        }
    }
    
    public static void writePlugin(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException, ServletException {
        String type = SystemConfig.getAuthentication().getAuthConfig().getType();
        String name = SystemConfig.getAuthentication().getAuthConfig().getName();
               
        boolean found = false;
        KeyDevice usbKeyDevice = null; 
        ArrayList boxes = SystemConfig.getSupportedAuths();
        for (int i = 0; i < boxes.size(); ++i) {
            KeyDevice keyDevice = (KeyDevice) boxes.get(i);
            
            if ("USB_KEY".equals(keyDevice.getKeyType())) {
                usbKeyDevice = keyDevice;
            }
            
            if (type != null && name != null && type.equals(keyDevice.getKeyType()) && name.equals(keyDevice.getVendor())) {
                out.println(keyDevice.getPluginHtml("/rap"));
                found = true;
                break;
            }
        }
        
        if (!found) {
            if (SystemConfig.getAuthentication().isEnabled("HARDWARE_BINDING")) {
                out.println(usbKeyDevice.getPluginHtml("/rap"));
            }
        }
    }

    public static void sendErrorPage(HttpServletRequest request,
            HttpServletResponse response, String msg) {
        sendErrorPage(request, response, msg, null);
    }

    public static void sendErrorPageNoFrame(HttpServletRequest request,
            HttpServletResponse response, String msg, String link) {
        try {
            msg = msg.replaceAll("\r\n", "<BR>").replaceAll("\r", "<BR>")
                    .replaceAll("\n", "<BR>");
            request.setAttribute("MSG", msg);
            String dispath = StringUtil.resolvePath(request,
                    "/jsp/AppErrorNoFrame") + ".jsp";
            if (link == null)
                link = "/rap/index.jsp";
            request.setAttribute("LINK", link);
            request.getRequestDispatcher(dispath).forward(request, response);
        } catch (Exception e) {
        }
    }

    public static void sendErrorPage(HttpServletRequest request,
            HttpServletResponse response, String msg, String link) {
        try {
            msg = msg.replaceAll("\r\n", "<BR>").replaceAll("\r", "<BR>")
                    .replaceAll("\n", "<BR>");
            request.setAttribute("MSG", msg);
            String language = request.getParameter("Language");
            if (getUserId(request) == null) {
                String dispath = StringUtil.resolvePath(request,
                        "/jsp/AppErrorNoFrame") + ".jsp";
                if (link == null) {
                    if ("en".equals(language)) {
                        link = "/rap/jsp/AppLogin_en.jsp";
                    } else {
                        link = "/rap/jsp/AppLogin.jsp";
                    }
                }
                request.setAttribute("LINK", link);
                request.getRequestDispatcher(dispath).forward(request, response);
                return;
            }
            String mainPage = StringUtil
                    .resolvePath(request, "/jsp/AppMain")
                    + ".jsp?inc=";
            if (link == null) {
                link = "/rap" + mainPage;
            } else {
                link = "/rap" + mainPage + link;
            }
            request.setAttribute("LINK", link);
            String dispath = mainPage
                    + StringUtil.resolvePath(request, "/jsp/AppError") + ".jsp";
            request.getRequestDispatcher(dispath).forward(request, response);
        } catch (Exception e) {
        }
    }

}
