/*
 * Prepares the user profile form, either blank for a new user or filled for an existing one, and
 * forwards it to the admUserProfile JSP. With action=userAdd it supplies an empty UserInfo marked
 * active and a host count of 0. Otherwise it loads the user named by the id parameter, that user's
 * host count and group ids, and flags the form as userMod. A missing id or an unknown user ends in
 * an error page instead of the form.
 */
package com.zaldavex.vps.admin.servlet.util;

import com.zaldavex.vps.admin.util.JspHelper;
import com.zaldavex.vps.util.VPSLogger;
import com.zaldavex.vps.util.VPSMessage;
import com.zaldavex.vps.util.VPSUtility;
import com.zaldavex.vps.util.db.DbException;
import com.zaldavex.vps.util.db.DbHelper;
import com.zaldavex.vps.util.db.GroupInfo;
import com.zaldavex.vps.util.db.UserInfo;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UserProfile implements ActionHandler {

	public void handleIt(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		DbHelper dbHelper = null;
		VPSMessage msg = VPSUtility.getVpsMessageObject(request);
		try {
			dbHelper = DbHelper.getInstance();
			if ("userAdd".equals(request.getParameter("action"))) {
				UserInfo uInfo = new UserInfo();
				uInfo.set(UserInfo.ACTIVE, "Y");
				request.setAttribute("HOST_COUNT", "0");
				request.setAttribute("action", "userAdd");
				request.setAttribute("userEntry", uInfo);
			} else {
				String userId = VPSUtility.inputEncode(request.getParameter("id"));
				// A null encoded id stops before any lookup; the early return still runs the
				// finally block, which closes the helper.
				if (userId == null) {
					JspHelper.sendError(request, response, msg.ERROR_TITLE, msg.MSG_ADM_NO_USER_ID, false);
					return;
				}
				// Surrounding whitespace is removed before the lookup, and the error message below
				// shows the trimmed id.
				userId = userId.trim();
				UserInfo uInfo = dbHelper.getUser(userId);
				if (uInfo == null) {
					JspHelper.sendError(request, response, msg.ERROR_TITLE, msg.USER_ID + " '" + userId + "' " + msg.DOES_NOT_EXIST, false);
					return;
				}
				int hostCount = dbHelper.getHostCount(userId);
				// The arguments 0 and 100 follow the start-index and row-count pattern that the
				// other paged queries use.
				ArrayList groupList = dbHelper.getGroups(userId, 0, 100);
				// Group records are reduced to their GROUP_ID values and exposed to the JSP as
				// selGroupEntry.
				ArrayList selGroupEntry = new ArrayList();
				for (int i = 0; i < groupList.size(); i++) {
					GroupInfo gInfo = (GroupInfo) groupList.get(i);
					selGroupEntry.add(gInfo.get(GroupInfo.GROUP_ID));
				}
				request.setAttribute("HOST_COUNT", "" + hostCount);
				request.setAttribute("action", "userMod");
				request.setAttribute("userEntry", uInfo);
				request.setAttribute("selGroupEntry", selGroupEntry);
			}
			request.getRequestDispatcher( "/jsp/" + VPSUtility.determineFileName(request, "admUserProfile") + ".jsp").forward(request, response);
		} catch (DbException e) {
			VPSLogger.log(e);
			JspHelper.sendError(request, response, e);
		} finally {
			if (dbHelper != null)
				dbHelper.close();
		}
	}
}
