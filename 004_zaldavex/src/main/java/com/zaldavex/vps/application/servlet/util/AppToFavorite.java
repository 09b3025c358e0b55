/*
 * Forwards a logged-in user to the main page with the favourites page set as its inc parameter;
 * without a login it returns without writing anything.
 */
package com.zaldavex.vps.application.servlet.util;

import com.zaldavex.vps.application.util.JspHelper;
import com.zaldavex.vps.util.VPSLogger;
import com.zaldavex.vps.util.VPSUtility;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AppToFavorite
{

  public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, ServletException
  {
     String userId = JspHelper.getUserId(request);
     if (userId == null)
     {
        return;
     }

     try
     {
       String forwardUrl = VPSUtility.determineFileName(request, "/jsp/AppMain");
       forwardUrl = forwardUrl + ".jsp?inc=";
       forwardUrl = forwardUrl + VPSUtility.determineFileName(request, "/jsp/AppFavorite");
       forwardUrl = forwardUrl + ".jsp";

       RequestDispatcher rd = request.getRequestDispatcher(forwardUrl);
       rd.forward(request,response);
     }
     catch(Exception e)
     {
       VPSLogger.log(e);
       JspHelper.sendErrorPage(request, response, e.getMessage());
     }
  }
}
