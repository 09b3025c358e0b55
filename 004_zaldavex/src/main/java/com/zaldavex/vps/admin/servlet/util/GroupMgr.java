/*
 * Shows one page of the group list: it chooses the page, loads that slice of groups and forwards
 * to the group JSP with paging attributes.
 */
package com.zaldavex.vps.admin.servlet.util;

import com.zaldavex.vps.admin.util.JspHelper;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.VPSLogger;
import com.zaldavex.vps.util.VPSUtility;
import com.zaldavex.vps.util.db.DbHelper;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This class is used by AdmServlet to handle 'GroupMgr' action.
*/
public class GroupMgr implements ActionHandler{

	public void handleIt(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException{

		String page = request.getParameter("pg");

		HttpSession session = request.getSession(false);

		// Without "pg" the page stored in the session under "GroupPage" is reused; with it, the
		// value is stored for later visits.
		if(page == null){
			page = (String)session.getAttribute("GroupPage");
		}else{
			session.setAttribute("GroupPage", page);
		}

		int nRowPerPage = VPSConfig.getRowPerPage();
				
		int nPage = 0;

		// When no page is known, parseInt(null) throws NumberFormatException and page one is used.
		try{
			nPage = Integer.parseInt(page)-1;
		}catch(NumberFormatException e){
			// a missing or malformed page number means the first page
		}

		// With 10 rows per page and pg "3": nStart is 20, iPage is ceil(20/10)+1 = 3, and 25
		// groups give nPage ceil(2.5) = 3.
		int nStart = nRowPerPage * nPage;

		DbHelper db = null;
		
		try{
			db = DbHelper.getInstance();
			int ngroups = db.getGroupCount();
			ArrayList groupEntry = db.getGroups(nStart, nRowPerPage);

			request.setAttribute("nPage", ""+
								 ((int)(Math.ceil(((double)ngroups/nRowPerPage)))));
			request.setAttribute("iPage", ""+
								 ((int)(Math.ceil(((double)nStart/nRowPerPage)) + 1)));
			request.setAttribute("groupEntry", groupEntry);

			String TARGET_URL = "/jsp/"
				+VPSUtility.determineFileName(request, "admGroupMgr")+".jsp";
			request.getRequestDispatcher(TARGET_URL).forward(request, response);
		}catch(com.zaldavex.vps.util.db.DbException e){
			VPSLogger.log(e);
			JspHelper.sendError(request, response, e);
		}finally{
			if(db != null) db.close();
		}
	}
}
