/*
 * Shows the detail page for one host. It looks up the host named by hostId, probes whether the
 * host responds, and stores the HostInfo and the status (as the text "true" or "false") in request
 * attributes. It then forwards to the main page with the target-PC page included. A missing hostId
 * or an unknown host ends the request without writing a response, and a database error goes to the
 * error page.
 */
package com.zaldavex.vps.application.servlet.util;

import com.zaldavex.vps.application.util.JspHelper;
import com.zaldavex.vps.application.util.ProbeHost;
import com.zaldavex.vps.util.VPSLogger;
import com.zaldavex.vps.util.VPSUtility;
import com.zaldavex.vps.util.db.DbException;
import com.zaldavex.vps.util.db.DbHelper;
import com.zaldavex.vps.util.db.HostInfo;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AppTargetPC
{

  public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, ServletException
  {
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
         return;
        
       request.setAttribute("host", host);
       boolean status = ProbeHost.getHostStatus(host);
       request.setAttribute("status", ""+status);
       String forwardUrl = VPSUtility.determineFileName(request, "/jsp/AppMain");
       forwardUrl = forwardUrl + ".jsp?inc=";
       forwardUrl = forwardUrl + VPSUtility.determineFileName(request, "/jsp/AppTargetPC");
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
       // Runs after the forward has returned, so the helper stays open while the page renders.
       if (dbh != null)
          dbh.close();
     }
     
  }
}
