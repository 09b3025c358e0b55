/*
 * Shows one page of the server list, optionally filtered by the serverType parameter. The
 * requested page number is remembered in the session under ServerPage, so a request without pg
 * reopens the same page; the forward after an add or delete is one such request. Rows are fetched
 * from DbHelper by offset and page size, and the total page count and current page are set for the
 * JSP.
 */
package com.zaldavex.vps.admin.servlet.util;

import com.zaldavex.vps.admin.util.JspHelper;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.VPSLogger;
import com.zaldavex.vps.util.VPSUtility;
import com.zaldavex.vps.util.db.DbException;
import com.zaldavex.vps.util.db.DbHelper;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * <P>
 * This class is responsible for handling request for list of user
 * client/server definition
 * </P>
 */
public class ServerMgr implements ActionHandler {

  /**
   * <P>
   * This method handle the request for a page of the server list
   * </P>
   * 
   * @param request the request passed to this method
   * @param response the response returned by this method
   * @throws IOException
   * @throws ServletException
   */
  public void handleIt(HttpServletRequest request, HttpServletResponse response) throws
      IOException, ServletException {
    String strPage = request.getParameter("pg");
    String type = request.getParameter("serverType");
    HttpSession session = request.getSession(false);
    if (strPage == null) { //take from session
      strPage = (String)session.getAttribute("ServerPage");
    }
    else {
      session.setAttribute("ServerPage", strPage);
    }
    int rpp = VPSConfig.getRowPerPage();
    int start = 0;
    try {
      // A missing or non-numeric page leaves start at 0, which is the first page. With pg 3 and 20
      // rows per page, start becomes 2 here and then offset 40.
      start = Integer.parseInt(strPage) - 1;
    }
    catch (NumberFormatException ex) {
    }
    start *= rpp;
    DbHelper dh = null;
    try {
      dh = DbHelper.getInstance();
      int noOfRows = dh.getServerCount(type);
      ArrayList server = dh.getServers(start, rpp, quoteLiteral(type));

      // With 45 rows at 20 per page, ceil(2.25) gives 3 pages, and offset 40 gives current page
      // 40/20 + 1 = 3.
      int totalPage = (int) Math.ceil( (double) noOfRows / (double) rpp);
      request.setAttribute("nPage", "" + totalPage);
      int currentPage = (int) (Math.ceil( (double) start / (double) rpp) + 1);
      request.setAttribute("iPage", "" + currentPage);
      request.setAttribute("serverEntry", server);
      RequestDispatcher rd = request.getRequestDispatcher("/jsp/" +
                                                          VPSUtility.determineFileName(request,
          "admServerMgr") + ".jsp");
      rd.forward(request, response);
    }
    catch (DbException ex) {
      VPSLogger.log(ex);
      JspHelper.sendError(request, response, ex);
    }
    finally {
      // The helper is closed after the forward completes or after an error has been reported.
      if (dh != null) {
        dh.close();
      }
    }
  }

  /**
   * Wraps the value in single quotes and doubles any embedded quote, so it's becomes 'it''s'. A
   * null value becomes the quoted text null via String.valueOf.
   */
  private static String quoteLiteral(String value) {
    return "'" + String.valueOf(value).replaceAll("'", "''") + "'";
  }
}
