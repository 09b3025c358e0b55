/*
 * Deletes one of the current user's favorites, chosen by the FavoriteList parameter, and then
 * forwards to the main page. The id is deleted only when it matches a favorite listed for this
 * user. On success the response carries the header Result: true, and a DbException produces an
 * error page instead.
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

public class AppDelFavorite {

    public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

            String userId = JspHelper.getUserId(request);
            // Without a user id the method returns without writing any response.
            if ( userId == null ) {
                return;
            }
            String favoTarget = request.getParameter("FavoriteList");

            DbHelper dbHelperObj = null;
            try {
                dbHelperObj = DbHelper.getInstance();
                for (FavoriteInfo favorite : dbHelperObj.getFavorites(userId)) {
                    // A missing FavoriteList matches nothing, so nothing is deleted, but the main
                    // page is still shown.
                    if (favorite.get(FavoriteInfo.FAVORITE_ID).equals(favoTarget)) {
                        dbHelperObj.deleteFavorite(favoTarget);
                    }
                }

               String myRet = VPSUtility.determineFileName( request, "/jsp/AppMain" )+".jsp";
               RequestDispatcher rd = request.getRequestDispatcher(myRet);
               // The header is set whether or not anything was deleted.
               response.setHeader("Result", "true");
               rd.forward(request, response);

            } catch(DbException e) {
                VPSLogger.log(e);
                JspHelper.sendErrorPage(request, response,e.getMessage());

            } finally {
                // The helper is closed in every case.
                if ( dbHelperObj != null ) {
                    dbHelperObj.close();
                }
            }

    }
}
