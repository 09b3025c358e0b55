/*
 * Forwards a signed-in user to the main page, which is given the favorites page as its include
 * target. When the request carries no user id, the method returns and writes nothing.
 */
package com.zaldavex.vps.application.servlet.handlers;

import com.zaldavex.vps.application.util.JspHelper;
import com.zaldavex.vps.util.LogConfig;
import com.zaldavex.vps.util.StringUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FavoriteDispatch {
    public FavoriteDispatch() {
    }
    
    public void handle(HttpServletRequest req, HttpServletResponse resp)
        throws java.io.IOException, ServletException {
        
        if (JspHelper.getUserId(req) == null) {
            return;
        }
        
        String favoriteURL = req.getParameter("favoriteUrl");

        try {
            // Both page paths go through the request's locale. The main page receives the
            // favorites page as its inc parameter: the AppMain path plus ".jsp?inc=", then the
            // AppFavorite path plus ".jsp".
            String basepgm = StringUtil.getLocalePath(req, "/jsp/AppMain") + ".jsp?inc=";
            req.getRequestDispatcher(basepgm + StringUtil.getLocalePath(req, "/jsp/AppFavorite") + ".jsp")
                .forward(req, resp);
        } catch (Exception e) {
            // Any failure while resolving or forwarding is logged first and then shown to the user
            // as an error page carrying the exception message.
            LogConfig.printError(e);
            JspHelper.sendErrorPage(req, resp, e.getMessage());
        }
    }
}
