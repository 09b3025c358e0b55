/*
 * Creates, updates and deletes server definitions for the admin server manager, dispatched on the
 * cmd parameter. Add and modify both go through getServerInfo, which reads and validates the form
 * and encodes type-specific settings into the extra-info field. A null result from it means the
 * request was rejected, and the caller stops. Each database step takes a DbHelper instance and
 * closes it in a finally block, and a DbException from any branch is logged and shown by handleIt.
 * Successful requests forward to the ServerMgr list, except that saving a VPN definition restarts
 * the VPN engine and shows the server types page.
 */
package com.zaldavex.vps.admin.servlet.util;

import com.zaldavex.vps.admin.util.JspHelper;
import com.zaldavex.vps.relay.Vpn;
import com.zaldavex.vps.util.ServerDefinition;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.VPSLogger;
import com.zaldavex.vps.util.VPSMessage;
import com.zaldavex.vps.util.VPSUtility;
import com.zaldavex.vps.util.db.DbException;
import com.zaldavex.vps.util.db.DbHelper;
import com.zaldavex.vps.util.db.ServerInfo;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServerAction implements ActionHandler {

  public void handleIt(HttpServletRequest request, HttpServletResponse response) throws
      ServletException, IOException {
    try {
      String cmd = request.getParameter("cmd");
      VPSMessage msg = VPSUtility.getVpsMessageObject(request);
      if (cmd == null) {
        JspHelper.sendError(request, response, msg.ERROR_TITLE, msg.MSG_ADM_NO_ACTION_CMD, false);
        return;
      }
      else if (cmd.equals("serverDel")) {
        doDeleteServer(request, response);
      }
      else if (cmd.equals("serverAdd")) {
        doAddServer(request, response);
      }
      else if (cmd.equals("serverMod")) {
        doModifyProfile(request, response);
      }
      else {
        JspHelper.sendError(request, response, msg.ERROR_TITLE, msg.MSG_ADM_NO_ACTION_CMD, false);
      }
    }
    catch (DbException ex) {
      // DbException is the only checked exception caught here; servlet and I/O exceptions
      // propagate to the caller.
      VPSLogger.log(ex);
      JspHelper.sendError(request, response, ex);
    }
  }

  private void doAddServer(HttpServletRequest request, HttpServletResponse response) throws
      ServletException, IOException, DbException {
    // A null result means getServerInfo rejected the form, so nothing is saved or forwarded here.
    ServerInfo server = getServerInfo(request, response);
    if (server == null) {
      return;
    }
    DbHelper db = null;
    try {
      db = DbHelper.getInstance();
      //add server id
      server.set(ServerInfo.SERVER_ID, VPSUtility.inputEncode(db.getNextId()));
      // The new id comes from db.getNextId and is encoded with inputEncode before saving, so every
      // add creates a new record rather than overwriting one.
      db.saveServer(server);
    }
    finally {
      // The helper is closed even if saving throws, and the exception still reaches handleIt.
      if (db != null) {
        db.close();
      }
    }
    // Forwarding through AdmServlet with handler=ServerMgr rebuilds the paged server list rather
    // than rendering a JSP directly.
    RequestDispatcher rd = request.getRequestDispatcher("/servlet/AdmServlet?handler=ServerMgr");
    rd.forward(request, response);
  }

  private void doModifyProfile(HttpServletRequest request, HttpServletResponse response) throws
      DbException, ServletException, IOException {
    // The id comes from the form, because getServerInfo never sets one. It is encoded, trimmed and
    // set on the record, so saveServer writes over that existing server.
    String id = VPSUtility.inputEncode(request.getParameter("serverId"));
    ServerInfo server = getServerInfo(request, response);
    if (server == null) {
      return;
    }

    server.set(ServerInfo.SERVER_ID, id.trim());
    DbHelper db = null;
    try {
      db = DbHelper.getInstance();
      db.saveServer(server);
    }
    finally {
      if (db != null) {
        db.close();
      }
    }
    String nextPage = null;
    // Only a VPN definition restarts the engine, calling start and then setupFirewall, before the
    // server types page is shown; every other type returns to the server list.
    if ("VPN".equals(server.get(ServerInfo.SERVER_TYPE))) {
      Vpn vpnEngine = Vpn.getInstance(true);
      vpnEngine.start();
      vpnEngine.setupFirewall();
      nextPage = "/jsp/" + VPSUtility.determineFileName(request, "admServerTypes") + ".jsp";
    }
    else {
      nextPage = "/servlet/AdmServlet?handler=ServerMgr";
    }

    RequestDispatcher rd = request.getRequestDispatcher(nextPage);
    rd.forward(request, response);
  }

  private void doDeleteServer(HttpServletRequest request, HttpServletResponse response) throws
      DbException, ServletException, IOException {
    // Every parameter named del_<id> deletes the server with that id, so del_12 removes server 12.
    Enumeration enames = request.getParameterNames();
    DbHelper db = DbHelper.getInstance();
    try {
      if (enames != null) {
        while (enames.hasMoreElements()) {
          String paramName = (String) enames.nextElement();
          if (paramName.startsWith("del_")) {
            String serverId = paramName.substring(4);
            db.deleteServer(serverId);
          }
        }
      }
    }
    finally {
      if (db != null) {
        db.close();
      }
    }

    // The list is shown again even if no del_ parameter was present.
    RequestDispatcher rd = request.getRequestDispatcher("/servlet/AdmServlet?handler=ServerMgr");
    rd.forward(request, response);
  }

  private boolean validateUrl(String url) {
    try {
      URL temp = new URL(url);
      String protocol = temp.getProtocol();
      if (protocol.toLowerCase().startsWith("http")) {
        return true;
      }
      else {
        return false;
      }
    }
    catch (IOException ex) {
      // invalid URL
    }
    return false;
  }

  /**
   * Checks run in this order: the name is present and non-empty, the URL is present unless the
   * type is GENERIC_CS, and extraInfo is at most 1900 characters as sent, before any type-specific
   * text is appended. Each of these rejections sends an error page and returns null.
   */
  private ServerInfo getServerInfo(HttpServletRequest request, HttpServletResponse response) throws
      IOException, ServletException, DbException {
    String serverName = request.getParameter("serverName");
    String serverType = request.getParameter("serverType");
    String serverDesc = request.getParameter("serverDesc");
    String serverUrl = request.getParameter("serverUrl");
    String serverPort = request.getParameter("serverPort");
    String tcpPorts = request.getParameter("tcpPorts");
    String udpPorts = request.getParameter("udpPorts");
    String dnsServer = request.getParameter("dns");
    String winsServer = request.getParameter("wins");
    String dnsSuffix = request.getParameter("dnsSuffix");
    String serverUri = request.getParameter("serverUri");
    String serverExtra = request.getParameter("extraInfo");

    // Checkbox values become flags: only the exact value on maps to Y, and anything else,
    // including absence, gives N; status is converted the same way below.
    String publicAccess = "on".equals(request.getParameter("publicAcess")) ? "Y" : "N";
    String status = request.getParameter("status");
    String fileServer = request.getParameter("unc");
    status = "on".equals(status) ? "Y" : "N";
    String webServerURL = request.getParameter("webServerURL");
    String tcpWhitelist = request.getParameter("tcpWhitelist");
    String tcpBlacklist = request.getParameter("tcpBlacklist");
    String udpWhitelist = request.getParameter("udpWhitelist");
    String udpBlacklist = request.getParameter("udpBlacklist");
    String webServerList = request.getParameter("webServerList");
    String allowTcp = request.getParameter("allowTcp");
    // TCP traffic is dropped unless allowTcp is on, and UDP follows the same choice because there
    // is no separate UDP flag.
    boolean dropTcp = !"on".equals(allowTcp);

    boolean dropUdp = dropTcp;
    int licenseCode = VPSUtility.myDecrypt(VPSConfig.getMaxHostsPerUser(), 20);
    VPSMessage msg = VPSUtility.getVpsMessageObject(request);
    if (serverName == null || serverName.length() == 0) {
      JspHelper.sendError(request, response, msg.ERROR_TITLE, msg.MSG_ADM_NO_SERVER_NAME, false);
      return null;
    }
    if (serverUrl == null && !"GENERIC_CS".equals(serverType)) {
      JspHelper.sendError(request, response, msg.ERROR_TITLE, msg.MSG_ADM_NO_SERVER_URL, false);
      return null;
    }
    if (serverExtra != null && serverExtra.length() > 1900) {
      JspHelper.sendError(request, response, msg.ERROR_TITLE, msg.MSG_INVALID_PARAMETER, false);
      return null;
    }
    // For web types, the server URL and every non-blank line of extraInfo, urlWhitelist and
    // urlBlacklist must be http URLs; list lines are split on CRLF only.
    if ("WWW".equals(serverType) || "EXCHANGE".equals(serverType)) {
      // web server types are not accepted with this license code
      if (licenseCode == 29){
        return null;
      }
      String serverAllow = request.getParameter("urlWhitelist");
      String serverBlock = request.getParameter("urlBlacklist");

      if (!validateUrl(serverUrl)) {
        JspHelper.sendError(request, response, msg.ERROR_TITLE, msg.MSG_ADM_INVALID_SERVER_URL,
                          false);
        return null;
      }

      String[] serverList = null;
      if (serverExtra != null) {
        serverList = serverExtra.split("\r\n");
        for (int i = 0; i < serverList.length; i++) {
          if (serverList[i].trim().length() == 0) {
            continue;
          }
          if (!validateUrl(serverList[i])) {
            JspHelper.sendError(request, response, msg.ERROR_TITLE,
                                msg.MSG_ADM_INVALID_SERVER_URL, false);
            return null;
          }
        }
      }
      else {
        // With no extraInfo the field starts empty, so allow and block lines can be appended to
        // it.
        serverExtra = "";
      }

      if (serverAllow != null) {
        serverList = serverAllow.split("\r\n");
        for (int i = 0; i < serverList.length; i++) {
          if (serverList[i].trim().length() == 0) {
            continue;
          }
          if (!validateUrl(serverList[i])) {
            JspHelper.sendError(request, response, msg.ERROR_TITLE,
                                msg.MSG_ADM_INVALID_SERVER_URL, false);
            return null;
          }
          else {
            serverExtra += "\r\nALLOW:" + serverList[i];
          }
        }
      }

      if (serverBlock != null) {
        serverList = serverBlock.split("\r\n");
        for (int i = 0; i < serverList.length; i++) {
          if (serverList[i].trim().length() == 0) {
            continue;
          }
          if (!validateUrl(serverList[i])) {
            JspHelper.sendError(request, response, msg.ERROR_TITLE,
                                msg.MSG_ADM_INVALID_SERVER_URL, false);
            return null;
          }
          else {
            serverExtra += "\r\nBLOCK:" + serverList[i];
          }
        }
      }
    }
    else if ("CLIENT_SERVER".equals(serverType)) {
      serverExtra = tcpPorts + "|" + udpPorts + "|" + webServerURL;
    }
    else if ("GENERIC_CS".equals(serverType)) {
      // Generic entries keep their port white and black lists in a ServerDefinition, whose getData
      // text becomes extraInfo. The URL is fixed to * because this type is not required to supply
      // one.
      ServerDefinition sd = new ServerDefinition(null, "GENERIC_CS");
      sd.setTcpWhitelist(tcpWhitelist);
      sd.setTcpBlacklist(tcpBlacklist);
      sd.setUdpWhitelist(udpWhitelist);
      sd.setUdpBlacklist(udpBlacklist);
      sd.setWebServerList(webServerList);
      sd.setDropTcp(dropTcp);
      sd.setDropUdp(dropUdp);
      serverExtra = sd.getData();
      serverUrl = "*";
    }
    else if ("VPN".equals(serverType)) {
      StringBuffer vpnInfo = new StringBuffer();
      if (serverExtra != null) {
        String[] arr = serverExtra.split("\r\n");
        for (int i = 0; i < arr.length; i++) {
          if (arr[i].trim().length() == 0) {
            continue;
          }
          vpnInfo.append("ROUTE:");
          vpnInfo.append(arr[i].trim());
          vpnInfo.append("\r\n");
        }
      }
      if (dnsSuffix != null && dnsSuffix.trim().length() > 0) {
        vpnInfo.append("DOMAIN:");
        vpnInfo.append(dnsSuffix.trim());
        vpnInfo.append("\r\n");
      }
      if (dnsServer != null && dnsServer.trim().length() > 0) {
        String[] dns = dnsServer.split(";");
        for (int i = 0; i < dns.length; i++) {
          vpnInfo.append("DNS:");
          vpnInfo.append(dns[i].trim());
          vpnInfo.append("\r\n");
        }
      }
      if (winsServer != null && winsServer.trim().length() > 0) {
        String[] wins = winsServer.split(";");
        for (int i = 0; i < wins.length; i++) {
          vpnInfo.append("WINS:");
          vpnInfo.append(wins[i].trim());
          vpnInfo.append("\r\n");
        }
      }
      if (fileServer != null && fileServer.trim().length() > 0) {
        vpnInfo.append("UNC:");
        vpnInfo.append(fileServer.trim());
        vpnInfo.append("\r\n");
      }
      serverExtra = vpnInfo.toString();
    }

    // Any other type keeps extraInfo as sent. The record carries no server id, so callers set it
    // before saving.
    ServerInfo server = new ServerInfo();
    server.set(ServerInfo.SERVER_NAME, serverName.trim());
    server.set(ServerInfo.SERVER_TYPE, serverType);
    server.set(ServerInfo.SERVER_DESC, serverDesc);
    server.set(ServerInfo.SERVER_URL, serverUrl);
    server.set(ServerInfo.SERVER_PORT, serverPort);
    server.set(ServerInfo.SERVER_URI, serverUri);
    server.set(ServerInfo.PUBLIC_ACCESS, publicAccess);
    server.set(ServerInfo.EXTRA_INFO, serverExtra);
    server.set(ServerInfo.STATUS, status);

    return server;
  }
}
