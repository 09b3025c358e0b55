/*
 * Shows one page of the host list to the administrator. The page number comes from the pg
 * parameter or, if that is absent, from the session attribute HostPage, so later requests without
 * pg stay on the same page. That slice of hosts is read from the database together with each
 * host's owning user, and the result is forwarded to the host manager JSP. Database errors are
 * logged and shown through the error page, and the helper is closed once it has been obtained.
 */
package com.zaldavex.vps.admin.servlet.util;

import com.zaldavex.vps.admin.util.JspHelper;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.VPSLogger;
import com.zaldavex.vps.util.VPSUtility;
import com.zaldavex.vps.util.db.DbException;
import com.zaldavex.vps.util.db.DbHelper;
import com.zaldavex.vps.util.db.HostInfo;
import com.zaldavex.vps.util.db.UserInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class HostMgr implements ActionHandler {
  public void handleIt(HttpServletRequest request,
                       HttpServletResponse response) throws IOException,
      ServletException {
    String strPage = request.getParameter("pg");
    HttpSession htSession = request.getSession(false);
    // A request without pg falls back to the page stored earlier in the session, and a given pg
    // replaces the stored one.
    if (strPage == null) {
      strPage = (String) htSession.getAttribute("HostPage");
    } else {
      htSession.setAttribute("HostPage", strPage);
    }
    int nRowPerPage = VPSConfig.getRowPerPage();
    // Page numbers in the request start at 1. A missing or non-numeric value leaves nPage at 0,
    // which is the first page.
    int nPage = 0;
    try {
      nPage = Integer.parseInt(strPage) - 1;
    } catch (NumberFormatException e) {}

    // With 20 rows per page and pg=3, nPage is 2 and nOffset is 40, so rows 41 to 60 are
    // requested.
    int nOffset = nRowPerPage * nPage;
    DbHelper dbHelper = null;
    try {
      dbHelper = DbHelper.getInstance();

      int nHostCount = dbHelper.getHostCount();
      ArrayList alHost = dbHelper.getHosts(nOffset, nRowPerPage);

      // Maps each host on this page to its owning user, looked up by the host's USER_ID, for the
      // JSP's hostEntry attribute.
      HashMap hmHost = new HashMap();
      for (int i = 0; i < alHost.size(); i++) {
        HostInfo hiHost = (HostInfo) alHost.get(i);
        UserInfo uiUser = dbHelper.getUser(hiHost.get(HostInfo.USER_ID));
        hmHost.put(hiHost, uiUser);
      }

      // Total page count, rounded up: 45 hosts at 20 per page gives 3.
      request.setAttribute("nPage",
                           "" + (int) Math.ceil( ( (double) nHostCount) /
                                                 nRowPerPage));
      // The current page number is rebuilt from the offset and starts at 1: offset 40 at 20 rows
      // per page gives 3.
      request.setAttribute("iPage",
                           "" + (int) (Math.ceil( ( (double) nOffset) / nRowPerPage) + 1));
      request.setAttribute("hostEntry", hmHost);

      RequestDispatcher rdDispatcher = request.getRequestDispatcher("/jsp/" +
          VPSUtility.determineFileName(request,
                                       "admHostMgr") + ".jsp");
      rdDispatcher.forward(request, response);
    } catch (DbException e) {
      VPSLogger.log(e);
      JspHelper.sendError(request, response, e);
    } finally {
      if (dbHelper != null) {
        dbHelper.close();
      }
    }
  }
}
