/*
 * Shows one page of log entries for a single user. The page number comes from the pg parameter;
 * when pg is absent it comes from the LogPage session attribute, which is updated whenever pg is
 * given, so a return visit keeps the last position. The log count, the page of entries and the
 * user's first name are all read through one DbHelper. They are put on the request with the page
 * totals, and the request is forwarded to the admUserLog JSP.
 */
package com.zaldavex.vps.admin.servlet.util;

import com.zaldavex.vps.admin.util.JspHelper;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.VPSLogger;
import com.zaldavex.vps.util.VPSUtility;
import com.zaldavex.vps.util.db.DbException;
import com.zaldavex.vps.util.db.DbHelper;
import com.zaldavex.vps.util.db.UserInfo;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class UserLog implements ActionHandler {

	public void handleIt(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		String pgNum = request.getParameter("pg");
		String userId = VPSUtility.inputEncode(request.getParameter("id"));
		HttpSession session = request.getSession(false);
		if (pgNum == null)
			pgNum = (String) session.getAttribute("LogPage");
		else
			session.setAttribute("LogPage", pgNum);
		int rowPerPage = VPSConfig.getRowPerPage();
		int pg = 0;
		// A missing or non-numeric page leaves pg at 0, the first page; pg=3 with 20 rows per page
		// gives startIndex 40.
		try {
			pg = Integer.parseInt(pgNum) -1;
		} catch (NumberFormatException ignore) {
		}
		int startIndex = pg * rowPerPage;
		DbHelper dbHelper = null;
		try {
			dbHelper = DbHelper.getInstance();
			int totalRecords = dbHelper.getLogCount(userId);
			ArrayList logEntry = dbHelper.getLogs(userId, startIndex, rowPerPage);
			UserInfo uInfo = dbHelper.getUser(userId);
			String userName = uInfo.get(UserInfo.FIRST_NAME);
			// nPage rounds up, so 45 records at 20 per page give 3 pages; iPage turns startIndex
			// back into a 1-based page number.
			request.setAttribute("nPage", "" + (int) Math.ceil((double) totalRecords / (double) rowPerPage)); 
            request.setAttribute("iPage", "" + (int) (Math.ceil((double) startIndex / (double) rowPerPage) + 1)); 
			request.setAttribute("userLogEntry", logEntry);
			request.setAttribute("USER_NAME", userName);
			request.setAttribute("USER_ID", userId);
			request.getRequestDispatcher( "/jsp/" + VPSUtility.determineFileName(request, "admUserLog") + ".jsp").forward(request, response);
		} catch (DbException e) {
			// Database failures are logged and produce an error page instead of the JSP.
			VPSLogger.log(e);
			JspHelper.sendError(request, response, e);
		} finally {
			if (dbHelper != null)
				dbHelper.close();
		}
	}
}
