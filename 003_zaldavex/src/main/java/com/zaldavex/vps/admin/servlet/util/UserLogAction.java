/*
 * Shows one page of a user's log entries. The page number comes from the pg parameter or, if that
 * is absent, from the LogPage session attribute, where each explicit pg is remembered for later
 * requests. The action counts the user's log rows, fetches the rows for that page, looks up the
 * user's name, and forwards everything to the admUserLog JSP along with the page count and current
 * page.
 */
package com.zaldavex.vps.admin.servlet.util;

import com.zaldavex.vps.admin.util.JspHelper;
import com.zaldavex.vps.util.LogConfig;
import com.zaldavex.vps.util.StringUtil;
import com.zaldavex.vps.util.SystemConfig;
import com.zaldavex.vps.util.db.DatabaseManager;
import com.zaldavex.vps.util.db.DbException;
import com.zaldavex.vps.util.db.UserInfo;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This is a user log action class. It is responsible for passing the user logs
 * to the JSP page.
 * 
 */
public class UserLogAction implements Action {
  public UserLogAction() {
  }

  /**
   * This method passes one page of the user log entries to the JSP page.
   * 
   * @param request
   *          The servlet request.
   * @param response
   *          The servlet response.
   * @exception ServletException
   *              Servlet error.
   * @exception IOException
   *              IO error.
   */
  public void handle(final HttpServletRequest request,
      final HttpServletResponse response) throws IOException, ServletException {
    final String p = request.getParameter("pg");
    final String uid = StringUtil.sanitize(request.getParameter("id"));
    final HttpSession session = request.getSession(false);
    String page;
    if (p == null) {
      page = (String) session.getAttribute("LogPage");
    } else {
      page = p;
      session.setAttribute("LogPage", page);
    }
    final int pageSize = SystemConfig.getRowsPerPage();
    int pageNo = 0;
    try {
      // Page numbers are 1-based in the request and 0-based here; a missing or non-numeric value
      // leaves pageNo at 0, the first page.
      pageNo = Integer.parseInt(page) - 1;
    } catch (NumberFormatException n) {
      /* default to the first page */
    }
    // With 20 rows per page, page 3 gives pageNo 2 and offset 40.
    final int offset = pageSize * pageNo;
    DatabaseManager dbmgr = null;
    try {
      dbmgr = DatabaseManager.getInstance();
      final int count = dbmgr.getLogCount(uid);
      final ArrayList logEntry = dbmgr.getLogs(uid, offset, pageSize);
      UserInfo uentry;
      uentry = dbmgr.getUser(uid);
      // Value 4 of the user record is what is passed on as USER_NAME.
      final String userName = (String) uentry.getValue(4);
      // Pages round up, so 45 rows at 20 per page gives 3; iPage converts the offset back to the
      // 1-based number shown.
      final int nPages = (int) Math.ceil((double) count / (double) pageSize);
      final int iPage = (int) (Math.ceil((double) offset / (double) pageSize) + 1);
      request.setAttribute("nPage", "" + nPages);
      request.setAttribute("iPage", "" + iPage);
      request.setAttribute("userLogEntry", logEntry);
      request.setAttribute("USER_NAME", userName);
      request.setAttribute("USER_ID", uid);
      request.getRequestDispatcher(
          "/jsp/" + StringUtil.getJspName(request, "admUserLog") + ".jsp").forward(
          request, response);
    } catch (DbException e) {
      LogConfig.printError(e);
      JspHelper.sendError(request, response, e);
    } finally {
      if (dbmgr != null) {
        dbmgr.close();
      }
    }
  }
}
