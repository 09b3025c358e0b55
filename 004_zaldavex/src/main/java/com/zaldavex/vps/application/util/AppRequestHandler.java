/*
 * Routes one request to a handler object by its "handler" parameter, doing all the work in the
 * constructor. A missing value or "Relay" goes to AppRelay after a session check. ResetPwd, Login,
 * Logout and UserRegister run without a session. Every other action needs
 * JspHelper.validateSession to pass first, and the constructor simply returns if it fails. Names
 * that match nothing get the BAD_COMMAND error page. The "Connect" action is also gated by a
 * number decoded from VPSConfig.getMaxHostsPerUser().
 */
package com.zaldavex.vps.application.util;

import com.zaldavex.vps.application.servlet.util.AppAddFavorite;
import com.zaldavex.vps.application.servlet.util.AppAuthentication;
import com.zaldavex.vps.application.servlet.util.AppConnect;
import com.zaldavex.vps.application.servlet.util.AppDelFavorite;
import com.zaldavex.vps.application.servlet.util.AppDeleteTargetPC;
import com.zaldavex.vps.application.servlet.util.AppGetFile;
import com.zaldavex.vps.application.servlet.util.AppLogin;
import com.zaldavex.vps.application.servlet.util.AppLogout;
import com.zaldavex.vps.application.servlet.util.AppPasswd;
import com.zaldavex.vps.application.servlet.util.AppProfile;
import com.zaldavex.vps.application.servlet.util.AppRedir;
import com.zaldavex.vps.application.servlet.util.AppRelay;
import com.zaldavex.vps.application.servlet.util.AppResetPw;
import com.zaldavex.vps.application.servlet.util.AppSubuserMgmt;
import com.zaldavex.vps.application.servlet.util.AppTargetPC;
import com.zaldavex.vps.application.servlet.util.AppToFavorite;
import com.zaldavex.vps.application.servlet.util.AppUploadFile;
import com.zaldavex.vps.application.servlet.util.AppWakeOnLane;
import com.zaldavex.vps.application.servlet.util.UserRegister;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.VPSMessage;
import com.zaldavex.vps.util.VPSUtility;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AppRequestHandler {

    public AppRequestHandler(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        final String ctrlHandler = request.getParameter("handler");
        // This value is decoded on every request but only read in the Connect branch below.
        final int vcrdLimitUserHosts = VPSUtility.myDecrypt(VPSConfig.getMaxHostsPerUser(), 20);
        // A null handler is treated the same as "Relay", so a request with no handler parameter
        // still needs a valid session.
        if (ctrlHandler == null || "Relay".equals(ctrlHandler)) {
            //validate session before relaying
            if (!JspHelper.validateSession(request, response)) {
                // When validation fails, nothing more is written here; the response is left as
                // validateSession left it.
                return;
            }
            new AppRelay().handleRequest(request, response);
            return;
        }
        //below actions don't need to validate session
        if ("ResetPwd".equals(ctrlHandler)) {
            //perform reset password
            new AppResetPw().handleRequest(request, response);
            // These checks must come before the general session check, because callers that are
            // logging in, registering or resetting a password have no session yet.
            return;
        }
        if ("Login".equals(ctrlHandler)) {
            //perform login operation
            new AppLogin().handleRequest(request, response);
            return;
        }
        if ("Logout".equals(ctrlHandler)) {
            //perform logout operation
            new AppLogout().handleRequest(request, response);
            return;
        }
        if ("UserRegister".equals(ctrlHandler)) {
            //perform user register
            new UserRegister().handleRequest(request, response);
            return;
        }

        // validate session
        if (!JspHelper.validateSession(request, response)) {
            // Every action from here on needs a valid session.
            return;
        }
        if (!"GetFile".equals(ctrlHandler)) {
            // Every session-checked action except GetFile gets a no-cache header. GetFile sets its
            // own content type further down.
            response.setHeader("Cache-Control", "no-cache");
        }
        if ("deleteTargetPC".equals(ctrlHandler)) { //delete an old target PC machine
            new AppDeleteTargetPC().handleRequest(request, response);
        } else if("Download".equals(ctrlHandler)) {
        	// The main page is forwarded with an inc parameter naming the download page. If
        	// determineFileName returned both names unchanged, the target would be
        	// "/jsp/AppMain.jsp?inc=/jsp/AppDownload.jsp".
        	String path = VPSUtility.determineFileName(request, "/jsp/AppMain")+".jsp?inc=";
        	RequestDispatcher rd = request.getRequestDispatcher(path + VPSUtility.determineFileName(request, "/jsp/AppDownload") + ".jsp");
        	rd.forward(request, response);
        } else if ("showTargetPC".equals(ctrlHandler)) {
            new AppTargetPC().handleRequest(request, response);
        } else if ("toFavorite".equals(ctrlHandler)) {
            new AppToFavorite().handleRequest(request, response);
        } else if ("addFavorite".equals(ctrlHandler)) { //add a favorite
            new AppAddFavorite().handleRequest(request, response);
        } else if ("deleteFavorite".equals(ctrlHandler)) { //delete a favorite
            new AppDelFavorite().handleRequest(request, response);
        } else if ("changePasswd".equals(ctrlHandler)) {
            //perform password change
            new AppPasswd().handleRequest(request, response);
        } else if ("Profile".equals(ctrlHandler)) { //perform user profile edit
            new AppProfile().handleRequest(request, response);
        } else if ("Redir".equals(ctrlHandler)) {
            new AppRedir().handleRequest(request, response);
        } else if ("WakeOnLane".equals(ctrlHandler)) {//wake on lan of remote machine
            new AppWakeOnLane().handleRequest(request, response);
        } else if ("SubuserMgmt".equals(ctrlHandler)) {//subuser management
            new AppSubuserMgmt().handleRequest(request, response);
        } else if (vcrdLimitUserHosts > 199 || !"Connect".equals(ctrlHandler)) {
            if ("Authentication".equals(ctrlHandler)) {
                new AppAuthentication().handleRequest(request, response);
            } else if ("GetFile".equals(ctrlHandler)) {
                response.setContentType("application/octect-stream");
                // The content type is set before AppGetFile runs, so the handler writes its body
                // under this type.
                new AppGetFile().handleRequest(request, response);
            } else if ("UploadFile".equals(ctrlHandler)) {
                new AppUploadFile().handleRequest(request, response);
            } else {
                final VPSMessage m = VPSUtility.getVpsMessageObject(request);
                // This is the fallback for any handler name not matched above.
                JspHelper.sendErrorPage(request, response, m.BAD_COMMAND);
            }
        } else {
            //perform a connect request
            new AppConnect().handleRequest(request, response);
        }
    }


}
