/*
 * Loads one server definition and forwards it to the profile page as serverEntry. VPN requests
 * ignore the id and use the first stored VPN server, creating and saving a default one when none
 * exists, so that branch always yields a record. Other types look the server up by the encoded id
 * parameter. The DbHelper is closed in finally on every path.
 */
package com.zaldavex.vps.admin.servlet.util;

import com.zaldavex.vps.admin.util.JspHelper;
import com.zaldavex.vps.util.VPSLogger;
import com.zaldavex.vps.util.VPSMessage;
import com.zaldavex.vps.util.VPSUtility;
import com.zaldavex.vps.util.db.DbException;
import com.zaldavex.vps.util.db.DbHelper;
import com.zaldavex.vps.util.db.ServerInfo;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <P>
 * This class is responsible for handling request for user client/server
 * definition
 * </P>
 * 
 */
public class ServerProfile implements ActionHandler {

  /**
   * <P>
   * This method handle the request for client/server definition
   * </P>
   * 
   * @param request the request passed to this method
   * @param response the response returned by this method
   * @throws ServletException
   * @throws IOException
   */
  public void handleIt(HttpServletRequest request, HttpServletResponse response) throws
      ServletException, IOException {
    String id = VPSUtility.inputEncode(request.getParameter("id"));
    String serverType = request.getParameter("serverType");
    VPSMessage msg = VPSUtility.getVpsMessageObject(request);
    DbHelper db = null;
    try {
      ServerInfo server = null;
      db = DbHelper.getInstance();
      if ("VPN".equals(serverType)) {
        // getServers takes an offset, a count and a quoted type literal, the same form ServerMgr
        // builds, so this asks for at most one VPN row.
        ArrayList arr = db.getServers(0, 1, "'VPN'");
        if (arr.size() == 0) {
          //need to add one
          server = new ServerInfo();
          // The default record gets a new id and is saved right away, so later requests find it
          // instead of creating another.
          server.set(ServerInfo.SERVER_ID, db.getNextId());
          server.set(ServerInfo.SERVER_NAME, "OnDemand Tunneling");
          server.set(ServerInfo.SERVER_DESC, "Access Intranet");
          server.set(ServerInfo.SERVER_TYPE, "VPN");
          server.set(ServerInfo.STATUS, "Y");
          db.saveServer(server);
        }
        else {
          server = (ServerInfo) arr.get(0);
        }
      }
      else {
        // Only the non-VPN branch needs an id, and a missing one is reported with the
        // no-server-name message.
        if (id == null) {
          JspHelper.sendError(request, response, msg.ERROR_TITLE, msg.MSG_ADM_NO_SERVER_NAME,
                              false);
          return;
        }
        server = db.getServer(id);
      }
      // A failed lookup names the requested id in the message; the VPN branch never reaches this
      // check with null.
      if (server == null) {
        JspHelper.sendError(request, response, msg.ERROR_TITLE,
                            msg.SERVER + " '" + id + "' " + msg.DOES_NOT_EXIST, false);
        return;
      }

      request.setAttribute("serverEntry", server);
      RequestDispatcher rd = request.getRequestDispatcher("/jsp/" +
                                                          VPSUtility.determineFileName(request,
          "admServerProfile") + ".jsp");
      rd.forward(request, response);
    }
    catch (DbException ex) {
      // Database errors are logged and shown through the generic error page, and the finally block
      // still closes the helper.
      VPSLogger.log(ex);
      JspHelper.sendError(request, response, ex);
    }
    finally {
      if (db != null) {
        db.close();
      }
    }
  }
}
