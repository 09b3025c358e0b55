/*
 * Ends the user's VPS session and HTTP session, then redirects. The VPS session id comes from the
 * id parameter, or from JspHelper when that parameter is missing, empty or the text "null". The
 * session the manager finds for that id is invalidated.
 */
package com.zaldavex.vps.application.servlet.util;

import com.zaldavex.vps.application.util.JspHelper;
import com.zaldavex.vps.http.VPSSession;
import com.zaldavex.vps.http.VPSSessionManager;
import com.zaldavex.vps.util.UserList;
import com.zaldavex.vps.util.VPSUtility;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class AppLogout {

    public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {


        // getSession(false) creates no session, so a visitor without one is redirected to
        // /rap/index.jsp instead of the login page.
        HttpSession session = request.getSession(false);

        String vpsSessionId = request.getParameter("id");
        if ( vpsSessionId == null || vpsSessionId.length() == 0 || "null".equals(vpsSessionId) ) {
            vpsSessionId = JspHelper.getVpsSessionId(request);
        }

        if ( vpsSessionId != null ) {

            VPSSession vpsSessionObj = VPSSessionManager.getInstance().findSession(vpsSessionId);
            if ( vpsSessionObj != null  ) {
                try {
                    // An IllegalStateException from an already invalidated session is ignored so
                    // the rest of the logout still runs.
                    vpsSessionObj.invalidate();
                } catch(IllegalStateException e) {
                }
            }

        }

        String url;

        if ( session != null ) {

            UserList userList = (UserList) session.getAttribute("USERID_L");
            if ( userList != null ) {
                // Sessions listed in USERID_L are cleared before the HTTP session is invalidated,
                // while that attribute can still be read.
                userList.clearSessions();
            }

           url = VPSUtility.determineFileName( request, "/rap/jsp/AppLogin" )+".jsp?handler=Logout";

           try {
                session.invalidate();
            } catch(IllegalStateException e) {
            }

        } else {
            url = "/rap/index.jsp";
        }

       response.sendRedirect(url);


    }

}
