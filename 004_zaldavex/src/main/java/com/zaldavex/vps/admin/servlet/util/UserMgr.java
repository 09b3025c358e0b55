/*
 * Serves the filtered, paged user list. The cmd parameter first updates session state: SetFilter
 * stores a new UserFilter built from request parameters, ClearFilter removes it, and any other
 * value keeps the stored filter. The page number is remembered in UserPage the same way. The
 * filter's condition string then drives both the user count and the page query. Each listed user
 * is paired with a host count before the result goes to the admUserMgr JSP.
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
import java.util.LinkedHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class UserMgr implements ActionHandler {

	public void handleIt(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		HttpSession session = request.getSession(false);
		String cmd = request.getParameter("cmd");
		if ("SetFilter".equals(cmd)) {
			UserFilter userFilter = new UserFilter();
			userFilter.setUserId(request.getParameter("userId"));
			userFilter.setGroupName(request.getParameter("groupName"));
			userFilter.setPhone(request.getParameter("phone"));
			userFilter.setFullName(request.getParameter("fullName"));
			userFilter.setEmail(request.getParameter("email"));
			userFilter.setUserSource(request.getParameter("userSource"));
			userFilter.setAuthType(request.getParameter("authType"));
			userFilter.setActive(request.getParameter("active"));
			// Setting a new filter does not reset UserPage, so the previously chosen page still
			// applies to the new results.
			session.setAttribute("UserFilter", userFilter);
		} else if ("ClearFilter".equals(cmd))
			session.removeAttribute("UserFilter");
		String pgNum = request.getParameter("pg");
		if (pgNum == null)
			pgNum = (String) session.getAttribute("UserPage");
		else
			session.setAttribute("UserPage", pgNum);
		int rowPerPage = VPSConfig.getRowPerPage();
		int pg = 0;
		try {
			pg = Integer.parseInt(pgNum) - 1;
		} catch (NumberFormatException ignore) {
		}
		// A missing or unparsable page number leaves pg at 0, which gives startIndex 0.
		int startIndex = pg * rowPerPage;
		DbHelper dbHelper = null;
		try {
			dbHelper = DbHelper.getInstance();
			UserFilter userFilter = (UserFilter) session.getAttribute("UserFilter");
			// With no UserFilter in the session, a null filter is passed to the count and page
			// queries.
			String filter = null;
			if (userFilter != null)
				filter = userFilter.getFilter();
			int hostCount;
			// LinkedHashMap keeps users in the order getUsers returned them; each UserInfo key
			// maps to its host count.
			LinkedHashMap userEntry = new LinkedHashMap();
			int totalRecords = dbHelper.getUserCount(filter);
			if (totalRecords > 0) {
				// A start beyond the data is pulled back to the last full window. For example, 50
				// records, 20 per page and startIndex 60 give 30, so rows 30 to 49 show; a
				// negative result is clamped to 0.
				if (startIndex > totalRecords) {
					startIndex = totalRecords - rowPerPage;
					if (startIndex < 0)
						startIndex = 0;
				}
				ArrayList userList = dbHelper.getUsers(filter, startIndex, rowPerPage);
				for (int i = 0; i < userList.size(); i++) {
					UserInfo uInfo = (UserInfo) userList.get(i);
					String userType = uInfo.get(UserInfo.USER_TYPE);
					String userId = uInfo.get(UserInfo.USER_ID);
					String ownerId = uInfo.get(UserInfo.MASTER_USER);
					// user type "2" counts hosts together with its owner id
					if ("2".equals(userType))
						hostCount = dbHelper.getHostCount(ownerId, userId);
					else
						hostCount = dbHelper.getHostCount(userId);
					userEntry.put(uInfo, new Integer(hostCount));
				}
			}
			// With no records, nPage is 0 and the map is empty. iPage reflects any adjusted
			// startIndex: 30 at 20 per page rounds up to page 3.
			request.setAttribute("nPage", "" + (int) Math.ceil((double) totalRecords / (double) rowPerPage)); 
            request.setAttribute("iPage", "" + (int) (Math.ceil((double) startIndex / (double) rowPerPage) + 1)); 
			request.setAttribute("userEntry", userEntry);
			request.getRequestDispatcher( "/jsp/" + VPSUtility.determineFileName(request, "admUserMgr") + ".jsp").forward(request, response);
		} catch (DbException e) {
			VPSLogger.log(e);
			JspHelper.sendError(request, response, e);
		} finally {
			if (dbHelper != null)
				dbHelper.close();
		}
	}
}
