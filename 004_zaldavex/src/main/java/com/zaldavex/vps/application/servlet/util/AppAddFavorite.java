/*
 * Stores a new bookmark for the logged-in user and then shows the main page again. It reads the
 * user id and the favoriteName and favoriteUrl parameters, takes a fresh id from the database
 * helper, saves the favorite under that id and links it to the user, then forwards to the AppMain
 * JSP with a Result header of true. A DbException is logged and turned into an error page, and the
 * helper is closed on every path.
 */
package com.zaldavex.vps.application.servlet.util;

import com.zaldavex.vps.application.util.JspHelper;
import com.zaldavex.vps.util.VPSLogger;
import com.zaldavex.vps.util.VPSUtility;
import com.zaldavex.vps.util.db.DbException;
import com.zaldavex.vps.util.db.DbHelper;
import com.zaldavex.vps.util.db.FavoriteInfo;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AppAddFavorite {

    public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        String myRet;
        RequestDispatcher rd;
        DbHelper dbHelperObj = null;

        // Without a user id, or without a favorite name, the method returns with no response
        // written and nothing saved.
        String userId = JspHelper.getUserId(request);
        if ( userId == null ) {
            return;
        }


        String myName = request.getParameter("favoriteName");
        // Only the name is checked, so a favorite can be stored with a null URL.
        String myUrl  = request.getParameter("favoriteUrl");
        if ( myName == null ) {
            return;
        }

        try {
            dbHelperObj = DbHelper.getInstance();
            String myId = dbHelperObj.getNextId();

            // Fields: 0 = id, 1 = name, 2 = url
            FavoriteInfo fav = new FavoriteInfo();
            fav.set(FavoriteInfo.FAVORITE_ID, myId);
            fav.set(FavoriteInfo.FAVORITE_NAME, myName);
            fav.set(FavoriteInfo.FAVORITE_URL, myUrl);

            // The record is saved first and then linked to the user, and both calls use the same
            // myId generated above.
            dbHelperObj.saveFavorite(fav);
            dbHelperObj.assignFavorite(userId, myId);

            myRet = VPSUtility.determineFileName(request, "/jsp/AppMain") + ".jsp";
            rd = request.getRequestDispatcher(myRet);
            // The header is set before the forward so that it goes out with the response the JSP
            // writes.
            response.setHeader("Result", "true");
            rd.forward(request, response);

        } catch(DbException e) {
            VPSLogger.log(e);
            JspHelper.sendErrorPage(request, response,e.getMessage());
            return;

        } finally {
            if ( dbHelperObj != null ) {
                dbHelperObj.close();
            }
        }

    }
}
