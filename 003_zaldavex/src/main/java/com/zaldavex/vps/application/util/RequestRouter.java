/*
 * Dispatches a request by its handler parameter to a per-action handler, doing all the work inside
 * the constructor, so creating a RequestRouter is the whole routing step. ResetPwd, Login, Logout
 * and UserRegister run without a session check. Every other named action must pass
 * JspHelper.validateSession, gets a no-cache header unless it is GetFile, and is matched in an
 * if-else chain; unknown actions get an error page. A missing handler or Relay goes to
 * RelayServlet after the same session check.
 */
package com.zaldavex.vps.application.util;

import com.zaldavex.vps.application.servlet.handlers.AddFavoriteServlet;
import com.zaldavex.vps.application.servlet.handlers.AuthenticationServlet;
import com.zaldavex.vps.application.servlet.handlers.DeleteFavoriteServlet;
import com.zaldavex.vps.application.servlet.handlers.DeleteTargetPcServlet;
import com.zaldavex.vps.application.servlet.handlers.FavoriteDispatch;
import com.zaldavex.vps.application.servlet.handlers.FileDownloadServlet;
import com.zaldavex.vps.application.servlet.handlers.HostWakeup;
import com.zaldavex.vps.application.servlet.handlers.LoginHandler;
import com.zaldavex.vps.application.servlet.handlers.LogoutServlet;
import com.zaldavex.vps.application.servlet.handlers.PasswordChange;
import com.zaldavex.vps.application.servlet.handlers.ProfileServlet;
import com.zaldavex.vps.application.servlet.handlers.RedirServlet;
import com.zaldavex.vps.application.servlet.handlers.RelayServlet;
import com.zaldavex.vps.application.servlet.handlers.ResetPwdServlet;
import com.zaldavex.vps.application.servlet.handlers.ServerConnect;
import com.zaldavex.vps.application.servlet.handlers.ShowTargetPcServlet;
import com.zaldavex.vps.application.servlet.handlers.SubuserMgmtServlet;
import com.zaldavex.vps.application.servlet.handlers.UploadFileServlet;
import com.zaldavex.vps.application.servlet.handlers.UserRegisterServlet;
import com.zaldavex.vps.util.ActionMessages;
import com.zaldavex.vps.util.StringUtil;
import com.zaldavex.vps.util.SystemConfig;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RequestRouter {

    public RequestRouter(HttpServletRequest request, HttpServletResponse response) throws ServletException,
                                                                                  IOException {
        String action = request.getParameter("handler");
        // Taken from the license suffix through StringUtil.getIntOrDefault with 20 as the default;
        // it gates only the Connect action below.
        int allowedConnections = StringUtil.getIntOrDefault(SystemConfig.getLicenseSuffix(), 20);
        // A null handler and Relay both skip this branch and reach the relay path at the end.
        if ((action != null) && !"Relay".equals(action)) {
            // These actions are available without a valid session
            if ("ResetPwd".equals(action)) {
                new ResetPwdServlet().handle(request, response);
                return;
            }
            if ("Login".equals(action)) {
                new LoginHandler().handle(request, response);
                return;
            }
            if ("Logout".equals(action)) {
                new LogoutServlet().handle(request, response);
                return;
            }
            if ("UserRegister".equals(action)) {
                new UserRegisterServlet().process(request, response);
                return;
            }

            // On a false result the router returns here and writes nothing more, leaving the
            // response as validateSession left it.
            if (!JspHelper.validateSession(request, response)) { return; }

            // GetFile is the only action left without this no-cache header.
            if (!"GetFile".equals(action)){
            	response.setHeader("Cache-Control", "no-cache");
            } 
            
            if ("deleteTargetPC".equals(action)) {
                new DeleteTargetPcServlet().handle(request, response);
            } else if ("Download".equals(action)) {
                // Download forwards to the AppMain page with the download page path passed as the
                // inc query parameter, both resolved through StringUtil.getPagePath.
                String rapPath = StringUtil.getPagePath(request, "/jsp/AppMain");
                request.getRequestDispatcher(rapPath + ".jsp?inc="
    					+ StringUtil.getPagePath(request, "/jsp/AppDownload") + ".jsp").forward(
    					request, response);
            } else if ("showTargetPC".equals(action)) {
                new ShowTargetPcServlet().handle(request, response);
            } else if ("toFavorite".equals(action)) {
                new FavoriteDispatch().handle(request, response);
            } else if ("addFavorite".equals(action)) {
                new AddFavoriteServlet().handle(request, response);
            } else if ("deleteFavorite".equals(action)) {
                new DeleteFavoriteServlet().process(request, response);
            } else if ("changePasswd".equals(action)) {
                new PasswordChange().handle(request, response);
            } else if ("Profile".equals(action)) {
                new ProfileServlet().handle(request, response);
            } else if ("Redir".equals(action)) {
                new RedirServlet().handle(request, response);
            } else if ("WakeOnLane".equals(action)) {
                new HostWakeup().handle(request, response);
            } else if ("SubuserMgmt".equals(action)) {
                new SubuserMgmtServlet().handle(request, response);
            } else if ((allowedConnections <= 199) && "Connect".equals(action)) {
                new ServerConnect().handle(request, response);
            } else if ("Authentication".equals(action)) {
                new AuthenticationServlet().handle(request, response);
            } else if ("GetFile".equals(action)) {
                // The content type is set before the download handler runs, so it is in place
                // before any body is written.
                response.setContentType("application/octect-stream");
                new FileDownloadServlet().handle(request, response);
            } else if ("UploadFile".equals(action)) {
                new UploadFileServlet().handle(request, response);
            } else {
                // Unknown handler values, and Connect when it is blocked, end here with
                // messageText05.
                ActionMessages messages = StringUtil.getMessages(request);
                JspHelper.sendErrorPage(request, response, messages.messageText05);
            }
            // Every action in this branch returns here, so none of them reaches the relay path
            // below.
            return;
        }

        // Relay and requests with no handler parameter still need a valid session before
        // RelayServlet runs.
        if (!JspHelper.validateSession(request, response)) { return; }
        new RelayServlet().handle(request, response);
    }
}
