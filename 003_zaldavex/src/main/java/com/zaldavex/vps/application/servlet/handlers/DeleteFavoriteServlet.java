/*
 * Deletes one of the signed-in user's favorites, chosen by the FavoriteList request parameter, and
 * then forwards to the main application page. The user's favorites are loaded, and the id is
 * deleted only when it matches one of them. A Result header of true is set before the forward. A
 * database error is logged and answered with an error page.
 */
package com.zaldavex.vps.application.servlet.handlers;

import com.zaldavex.vps.application.util.JspHelper;
import com.zaldavex.vps.util.LogConfig;
import com.zaldavex.vps.util.StringUtil;
import com.zaldavex.vps.util.db.DatabaseManager;
import com.zaldavex.vps.util.db.DbException;
import com.zaldavex.vps.util.db.FavoriteInfo;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles the deleteFavorite request.
 */
public class DeleteFavoriteServlet {

    public void process(HttpServletRequest request, HttpServletResponse response) throws IOException,
                                                                                 ServletException {
        String userId = JspHelper.getUserId(request);

        // With no user id, the method returns without writing any response or forwarding.
        if (userId == null) return;
        String parameter = request.getParameter("FavoriteList");

        DatabaseManager db = null;
        try {
            db = DatabaseManager.getInstance();
            ArrayList favorites = db.getFavorites(userId);
            for (int i = 0; i < favorites.size(); i++) {
                // Checking the id against this user's own list means a favorite id outside that
                // list is never deleted.
                if (((FavoriteInfo) favorites.get(i)).getValue(FavoriteInfo.COL_FAVORITE_ID).equals(parameter)) {
                    // The loop does not stop at a match, so every entry with an equal id calls
                    // deleteFavorite.
                    db.deleteFavorite(parameter);
                }
            }

            RequestDispatcher dispatcher = request.getRequestDispatcher(StringUtil.getPagePath(request, "/jsp/AppMain")
                                                                        + ".jsp");
            response.setHeader("Result", "true");
            dispatcher.forward(request, response);

        } catch (DbException e) {
            LogConfig.printError(e);
            JspHelper.sendErrorPage(request, response, e.getMessage());
            return;
        } finally {
            // The null check covers getInstance throwing before db was assigned.
            if (db != null) {
                db.close();
            }
        }
    }
}
