/*
 * Removes a stored host chosen by the hostId parameter and then forwards to the main page. The
 * helper is closed before the forward, and a DbException sends the error page and returns, so the
 * forward runs only after a successful delete.
 */
package com.zaldavex.vps.application.servlet.util;

import com.zaldavex.vps.application.util.JspHelper;
import com.zaldavex.vps.util.VPSLogger;
import com.zaldavex.vps.util.VPSUtility;
import com.zaldavex.vps.util.db.DbException;
import com.zaldavex.vps.util.db.DbHelper;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AppDeleteTargetPC {

    public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws  ServletException, IOException {

        RequestDispatcher rd;

        // hostId is not checked here and goes straight to deleteHost.
        String hostId = request.getParameter("hostId");

        DbHelper dbHelper = null;

        try {

            dbHelper = DbHelper.getInstance();

            dbHelper.deleteHost( hostId );

        } catch(DbException e) {

            VPSLogger.log(e);

            JspHelper.sendErrorPage(request, response,e.getMessage());
            return;

        } finally {

            if ( dbHelper != null ) {
                dbHelper.close();
            }
        }

        String jsp = "/jsp/AppMain";
        // A trailing "?" with nothing after it is appended, so the target is the AppMain JSP with
        // an empty query string.
        String myRet = VPSUtility.determineFileName( request, jsp )+".jsp?";
        rd = request.getRequestDispatcher(myRet);
        rd.forward(request, response);

   }

}
