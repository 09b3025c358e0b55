/*
 * Logs in to a server through a TunnelConnector using two HTTP exchanges, each on a fresh
 * connection closed after its response headers. The first GET reads the auth type, the challenge
 * and the session cookies from the response headers. The second GET sends the credentials, plus
 * for USB_KEY a signature obtained through AgentBridge and PasswordDialog. It stores the session
 * details from the response headers in fields that the getters expose. The merged cookie string
 * stays in the object, so changePassword and any later login reuse the session.
 */
package com.zaldavex.helmclient;

import com.zaldavex.net.tunnel.TunnelConnector;
import com.zaldavex.net.tunnel.TunnelException;
import com.zaldavex.io.IoHelper;

import java.awt.Dialog;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLEncoder;

/**
 *
 * 用于密码认证的登录流程
 * GET /rap/jsp/AppLogin.jsp HTTP/1.1 
 * GET /rap/servlet/AppServlet?handler=Login&RecoverPW=N&appType=...&signature=...&challenge=...&userid=...&password=... HTTP/1.1
 * 
 * changePassword
 * GET /rap/servlet/AppServlet?handler=changePasswd&Password=oldPassword&NewPW=newPassword&NewPW2=newPassword
 *
 */
public class ServerLogin {
    
    /**
     * appType is appended to the login query string without URL encoding.
     */
    private String appType;
    private String cookie;        // 服务器返回的cookie
    private String connStr;
    private String unc;
    
    /**
     * These fields, along with the strings below, are only ever set, never cleared, so after a
     * second login they may still hold values from an earlier answer.
     */
    private boolean loggedIn;
    private boolean alreadyLoggedIn;
    private boolean debugEnabled;
    private String listeners;
    private String hostName;
    
    /**
     * The same dialog is reused for every login. A PIN verified on one login lets later USB_KEY
     * logins sign without showing the dialog again.
     */
    private PasswordDialog passwordDialog;
    
    /**
     * 构造函数. 
     * @param parent 父窗口
     */
    public ServerLogin(Dialog parent, String appType) {
        this.appType = appType;
        // The dialog is modal, so requestSignature blocks the login until the user answers.
        passwordDialog = new PasswordDialog(parent, Messages.usbKeyLogin, true);
    }
       
    /**
     * 登录支持代理穿透, 支持单次、USB两种认证方式
     * @return 0: OK
     *         1: 用户取消
     *         其他: agent列出USB Key时的返回码
     */
    public int login(String server, String userId, String password) 
            throws IOException, TunnelException {
        // Returns 0 whenever the second exchange completes, 1 when the user cancels the PIN
        // dialog, and otherwise the non-zero listDevices result. Network failures are thrown.
        TunnelConnector connector = null;
        Socket socket = null;
        InputStream sockIn = null;
        OutputStream sockOut = null;
        try {
            connector = connector(server);
            // Boolean.getBoolean is true only when the system property "debug" is "true", ignoring
            // case. The same test switches printing of every request and header line below.
            connector.setDebug(Boolean.getBoolean("debug"));
            socket = connector.connectWith(true, false);
            
            // 获取server的认证方式与challenge
            String request = new StringBuffer()
            .append("GET /rap/jsp/AppLogin.jsp HTTP/1.1\r\n")
            .append(cookie == null ? "" : "cookie: " + cookie + "\r\n")
            .append("Accept: */*\r\n")
            .append("Accept-Language: en-us\r\n")
            .append("Accept-Encoding: gzip, deflat\r\n")
            .append("User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.2; SV1; .NET CLR 1.1.4322)\r\n")
            .append("Pragma: no-cache\r\n")
            .append("Host: ").append(hostPort(server)).append("\r\n")
            .append("Connection: close\r\n\r\n")
            .toString();
            if (Boolean.getBoolean("debug")) {
                System.out.println(request);
            }
            // A cookie header is sent only when an earlier call left a value in cookie.
            sockOut = socket.getOutputStream();
            sockOut.write(request.getBytes());
            
            sockIn = socket.getInputStream();
            String line = null;
            String challenge = null;
            String authType = null;
            String authName = null;
            StringBuffer cookies = new StringBuffer();
            // Header lines are read until the first blank line or the end of the stream, and the
            // body is never read. Prefixes match case-sensitively, so "Challenge:" would be
            // ignored.
            for (boolean isFirst = true; (line = IoHelper.readLine(sockIn)) != null && line.length() > 0;) {
                if (Boolean.getBoolean("debug")) {
                    System.out.println(line);
                }
                if (line.startsWith("challenge:")) {
                    challenge = line.substring(10).trim();
                } else if (line.startsWith("authType:")) {
                    authType = line.substring(9).trim();
                } else if (line.startsWith("authName:")) {
                    authName = line.substring(9).trim();
                } else if (line.startsWith("Set-Cookie:")) {
                    // isFirst puts "; " between cookies but not before the first one.
                    if (!isFirst) {
                        cookies.append("; ");
                    }
                    isFirst = false;
                    // Only the part before the first ';' is kept. For example, "Set-Cookie:
                    // JSESSIONID=abc; Path=/" gives " JSESSIONID=abc", and the space after the
                    // colon stays. A Set-Cookie line with no ';' is kept whole after the colon.
                    cookies.append(line.substring(11, line.indexOf(";") < 0 ? line.length() : line.indexOf(";")));
                }
            }
            // Kept in the field so changePassword and a later login send the same session cookies.
            // The tunnel sets HELM$ESSIONID on every answer, the portal its cookies once: a kept
            // cookie that this answer does not set again stays.
            if (cookie != null) {
                // For each previously kept cookie, " name=" is searched for in the new list and
                // appended only when absent, so a newly set value wins. Kept " JSESSIONID=abc;
                // HELM$ESSIONID=x" plus new " HELM$ESSIONID=y" gives " HELM$ESSIONID=y;
                // JSESSIONID=abc".
                String[] kept = cookie.split(";");
                for (int i = 0; i < kept.length; i++) {
                    String name = kept[i].trim();
                    if (cookies.indexOf(" " + name.substring(0, name.indexOf('=') + 1)) < 0) {
                        cookies.append(cookies.length() > 0 ? "; " : "").append(" ").append(name);
                    }
                }
            }
            // cookie is replaced only when the merged list is non-empty.
            if (cookies.length() > 0) {
                cookie = cookies.toString();
            }
            
            // The first connection is closed before the agent and PIN steps, so no socket stays
            // open while the user types.
            IoHelper.closeInputStream(sockIn);
            IoHelper.closeOutputStream(sockOut);
            IoHelper.closeSocket(socket);
            
            // Only the exact text "USB_KEY" takes the key path. Any other or missing authType
            // sends the password request with an empty signature.
            if ("USB_KEY".equals(authType)) {
                // 准备认证代理Agent
                AgentBridge.prepareAgent();
                // 枚举USB Key
                String[] deviceInfo = new String[3];
                int res = AgentBridge.listDevices(deviceInfo);
                // Returned before any second request is made, so no login is attempted.
                if (res != 0) {
                    return res;
                }
                passwordDialog.setDeviceName(deviceInfo[0]);
                passwordDialog.setDeviceId(deviceInfo[1]);
                passwordDialog.setDeviceInfo(deviceInfo[2]);
                passwordDialog.setChallenge(challenge);
                String signature = passwordDialog.requestSignature();
                // null from requestSignature means the user cancelled the dialog.
                if (signature == null) {
                    return 1;
                }
                // If the server sent no challenge header, challenge is null and URLEncoder.encode
                // throws NullPointerException on this branch. String.valueOf turns a null userId,
                // password or, on the password branch, challenge into the text "null".
                request = new StringBuffer()
                .append("GET /rap/servlet/AppServlet?handler=Login&RecoverPW=N&appType=").append(appType)
                .append("&signature=").append(URLEncoder.encode(signature, "ISO-8859-1"))
                .append("&challenge=").append(URLEncoder.encode(challenge, "ISO-8859-1"))
                .append("&userid=").append(URLEncoder.encode(String.valueOf(userId), "ISO-8859-1"))
                .append("&password=").append(URLEncoder.encode(String.valueOf(password), "ISO-8859-1"))
                .append(" HTTP/1.1\r\n")
                .append("cookie: ").append(cookie).append("\r\n")
                .append("Accept: */*\r\n")
                .append("Accept-Language: en-us\r\n")
                .append("Accept-Encoding: gzip, deflat\r\n")
                .append("User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.2; SV1; .NET CLR 1.1.4322)\r\n")
                .append("Pragma: no-cache\r\n")
                .append("Host: ").append(hostPort(server)).append("\r\n")
                .append("Connection: close\r\n\r\n")
                .toString();
            } else {
                // 发出登录请求
                request = new StringBuffer()
                .append("GET /rap/servlet/AppServlet?handler=Login&RecoverPW=N&appType=").append(appType)
                .append("&signature=").append("")
                .append("&challenge=").append(URLEncoder.encode(String.valueOf(challenge), "ISO-8859-1"))
                .append("&userid=").append(URLEncoder.encode(String.valueOf(userId), "ISO-8859-1"))
                .append("&password=").append(URLEncoder.encode(String.valueOf(password), "ISO-8859-1"))
                .append(" HTTP/1.1\r\n")
                .append("cookie: ").append(cookie).append("\r\n")
                .append("Accept: */*\r\n")
                .append("Accept-Language: en-us\r\n")
                .append("Accept-Encoding: gzip, deflat\r\n")
                .append("User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.2; SV1; .NET CLR 1.1.4322)\r\n")
                .append("Pragma: no-cache\r\n")
                .append("Host: ").append(hostPort(server)).append("\r\n")
                .append("Connection: close\r\n\r\n")
                .toString();
            }
            // The same connector opens a new connection for the login request.
            socket = connector.connectWith(true, false);
            if (Boolean.getBoolean("debug")) {
                System.out.println(request);
            }
            sockOut = socket.getOutputStream();
            sockOut.write(request.getBytes());
            
            sockIn = socket.getInputStream();
            line = null;
            // Each known header fills one field. For "Login:" and "AlreadyLogin:" only their
            // presence matters.
            while ((line = IoHelper.readLine(sockIn)) != null && line.length() > 0) {
                if (Boolean.getBoolean("debug")) {
                    System.out.println(line);
                }
                if (line.startsWith("Login:")) {
                    loggedIn = true;
                    continue;
                }
                if (line.startsWith("debug:")) {
                    // Boolean.valueOf is true only for "true" in any case. "debug: TRUE" gives
                    // true and "debug: yes" gives false.
                    debugEnabled = Boolean.valueOf(line.substring(6).trim()).booleanValue();
                    continue;
                }
                if (line.startsWith("connStr:")) {
                    connStr = line.substring(8).trim();
                    continue;
                }
                if (line.startsWith("UNC:")) {
                    unc = line.substring(4).trim();
                    continue;
                }
                if (line.startsWith("AlreadyLogin:")) {
                    alreadyLoggedIn = true;
                    continue;
                }
                if (line.startsWith("listeners:")) {
                    listeners = line.substring(10).trim();
                    continue;
                }
                if (line.startsWith("hostName:")) {
                    hostName = line.substring(9).trim();
                    continue;
                }
            }
        } finally {
            IoHelper.closeInputStream(sockIn);
            IoHelper.closeOutputStream(sockOut);
            IoHelper.closeSocket(socket);
        }
        // A server answer with no "Login:" header still returns 0, so callers check isLoggedIn.
        return 0;
    }
    
    /**
     * 修改原用户口令, 首先必须登录
     */
    public boolean changePassword(String server, String oldPassword, String newPassword) 
            throws IOException, TunnelException {
        // Needs the cookie from an earlier login. Both passwords must be non-null, because
        // URLEncoder.encode is called on them directly.
        TunnelConnector connector = null;
        Socket socket = null;
        InputStream sockIn = null;
        OutputStream sockOut = null;
        try {
            connector = connector(server);
            connector.setDebug(Boolean.getBoolean("debug"));
            socket = connector.connectWith(true, false);
            
            String request = new StringBuffer()
            .append("GET /rap/servlet/AppServlet?handler=changePasswd&Password=").append(URLEncoder.encode(oldPassword, "ISO-8859-1"))
            .append("&NewPW=").append(URLEncoder.encode(newPassword, "ISO-8859-1"))
            .append("&NewPW2=").append(URLEncoder.encode(newPassword, "ISO-8859-1"))
            .append(" HTTP/1.1\r\n")
            .append("cookie: ").append(cookie).append("\r\n")
            .append("Accept: */*\r\n")
            .append("Accept-Language: en-us\r\n")
            .append("Accept-Encoding: gzip, deflat\r\n")
            .append("User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.2; SV1; .NET CLR 1.1.4322)\r\n")
            .append("Pragma: no-cache\r\n")
            .append("Host: ").append(hostPort(server)).append("\r\n")
            .append("Connection: close\r\n\r\n")
           .toString();
            if (Boolean.getBoolean("debug")) {
                System.out.println(request);
            }
            sockOut = socket.getOutputStream();
            sockOut.write(request.getBytes());
            
            sockIn = socket.getInputStream();
            String line = null;
            boolean result = false;
            while ((line = IoHelper.readLine(sockIn)) != null && line.length() > 0) {
                if (Boolean.getBoolean("debug")) {
                    System.out.println(line);
                }
                // Any "Result:" header counts as success whatever its value. The loop stops there,
                // and reaching the end of the headers without one gives false.
                if (line.startsWith("Result:")) {
                    result = true;
                    break;
                }
            }
            return result;
        } finally {
            IoHelper.closeInputStream(sockIn);
            IoHelper.closeOutputStream(sockOut);
            IoHelper.closeSocket(socket);
        }
    }

    public void setup() throws IOException, TunnelException {
    }

    /** The server name with its port for the Host header: port 443 unless it names one. */
    private static String hostPort(String server) {
        // A colon after the first character means the name already has a port. "gw" becomes
        // "gw:443" and "gw:8443" is kept.
        return server.indexOf(':') > 0 ? server : server + ":443";
    }

    /**
     * The server's port 443, or the port that the server name carries ("host:port"), as the
     * URL that ConnectDialog builds from it does.
     */
    private static TunnelConnector connector(String server) {
        // The split is at the last colon, so "gw:8443" gives host "gw" and port 8443. Text after
        // the colon that is not a number makes parseInt throw NumberFormatException.
        int colon = server.lastIndexOf(':');
        if (colon > 0) {
            return new TunnelConnector(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1)));
        }
        return new TunnelConnector(server, 443);
    }

    /**
     * Each getter returns null or false until a login answer carries the matching header.
     */
    public String getConnStr() {
        return connStr;
    }

    public String getUnc() {
        return unc;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public boolean isAlreadyLoggedIn() {
        return alreadyLoggedIn;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public String getListeners() {
        return listeners;
    }

    public String getHostName() {
        return hostName;
    }

}
