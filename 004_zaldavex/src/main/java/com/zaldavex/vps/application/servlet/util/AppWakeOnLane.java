/*
 * Sends a wake-up for a stored host on behalf of a logged-in user, then forwards to the main page
 * with the wakeup page included. The host record named by hostId supplies the MAC address and IP
 * passed to WakeOnLane.wakeup. A missing login, hostId or host returns without writing a response,
 * a database error goes to the error page, and the helper is closed in finally.
 */
package com.zaldavex.vps.application.servlet.util;

import com.zaldavex.vps.application.util.JspHelper;
import com.zaldavex.vps.util.VPSLogger;
import com.zaldavex.vps.util.VPSUtility;
import com.zaldavex.vps.util.WakeOnLane;
import com.zaldavex.vps.util.db.DbException;
import com.zaldavex.vps.util.db.DbHelper;
import com.zaldavex.vps.util.db.HostInfo;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AppWakeOnLane
{

  public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, java.io.IOException
  {
     String userId = JspHelper.getUserId(request);
     if (userId == null)
     {
        return;
     }

     String hostId = request.getParameter("hostId");
     if (hostId == null)
     {
        return;
     }

     DbHelper dbh = null;
     try
     {
        dbh = DbHelper.getInstance();
        HostInfo host = dbh.getHost(hostId);
        if (host == null)
        {
           return;
        }
        String ip = host.get(HostInfo.IP);
        // The wakeup call comes before the forward path is built; the finally block closes the
        // helper whether wakeup succeeds or throws.
        WakeOnLane.wakeup(host.get(HostInfo.MAC_ADDRESS), ip, 9);
        String forwardUrl = VPSUtility.determineFileName(request, "/jsp/AppMain");
        forwardUrl = forwardUrl + ".jsp?inc=";
        forwardUrl = forwardUrl + VPSUtility.determineFileName(request, "/jsp/AppWakeup");
        forwardUrl = forwardUrl + ".jsp";

        RequestDispatcher rd = request.getRequestDispatcher(forwardUrl);
        rd.forward(request,response);
     }
     catch(DbException e)
     {
        VPSLogger.log(e);
        JspHelper.sendErrorPage(request, response, e.getMessage());
     }
     finally
     {
       if ( dbh != null)
         dbh.close();
     }
     return;
  }
}
