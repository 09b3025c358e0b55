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
 * This class is used by AdmServlet to handle 'HostList' action.
*/
public class HostList implements ActionHandler{

	/**
	 * Lists one page of hosts for the user given by "id". Paging works as in GroupMgr, and the
	 * page is remembered in the session as "HostListPage".
	 */
	public void handleIt(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException{

		String page = request.getParameter("pg");
		String subUserId = request.getParameter("id");
		String masterId = request.getParameter("master");
		
		HttpSession session = request.getSession(false);

		if(page == null){
			page = (String)session.getAttribute("HostListPage");
		}else{
			session.setAttribute("HostListPage", page);
		}

		int nRowPerPage = VPSConfig.getRowPerPage();
		int nPage = 0;
		
		try{
			nPage = Integer.parseInt(page)-1;
		}catch(NumberFormatException e){
			// a missing or malformed page number means the first page
		}
		
		int nStart = nRowPerPage * nPage;
		
		DbHelper db = null;

		try{
			db = DbHelper.getInstance();

			int nHosts;
			ArrayList hostEntry = null;
			// A missing or blank "master" parameter lists the user's own hosts with getHosts; any
			// non-blank value lists the hosts that master assigned to the user, with getManagedHosts.
			if(masterId == null || masterId.trim().equals("")) {
				nHosts = db.getHostCount(subUserId);
				hostEntry = db.getHosts(subUserId, nStart, nRowPerPage);
			}else{
				nHosts = db.getHostCount(masterId, subUserId);
				hostEntry = db.getManagedHosts(subUserId, nStart, nRowPerPage);
			}

			// The page count is rounded up, so 45 hosts at 20 per page gives 3 pages, and the
			// current page is start/rows + 1.
			request.setAttribute("nPage", ""+
								 ((int)(Math.ceil(((double)nHosts/nRowPerPage)))));
			request.setAttribute("iPage", ""+
								 ((int)(Math.ceil(((double)nStart/nRowPerPage)) + 1)));
			request.setAttribute("hostEntry", hostEntry);

			String TARGET_URL = "/jsp/"
				+VPSUtility.determineFileName(request, "admHostList")+".jsp";
			request.getRequestDispatcher(TARGET_URL).forward(request, response);
		}catch(com.zaldavex.vps.util.db.DbException e){
			VPSLogger.log(e);
			JspHelper.sendError(request, response, e);
		}finally{
			if(db != null) db.close();
		}
	}
}
