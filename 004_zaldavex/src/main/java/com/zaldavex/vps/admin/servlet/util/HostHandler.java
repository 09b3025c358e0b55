/*
 * Deletes hosts for the admin servlet. Only "hostDel" is accepted: each "del_<hostId>" parameter
 * removes the host, or only unassigns it from the sub-user when "subUserId" is present. The host
 * list is shown afterwards; database errors are logged and shown as an error page.
 */
package com.zaldavex.vps.admin.servlet.util;

import com.zaldavex.vps.admin.util.JspHelper;
import com.zaldavex.vps.util.VPSLogger;
import com.zaldavex.vps.util.VPSMessage;
import com.zaldavex.vps.util.VPSUtility;
import com.zaldavex.vps.util.db.DbException;
import com.zaldavex.vps.util.db.DbHelper;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HostHandler implements ActionHandler{

	public HostHandler(){

	}

	public void handleIt(HttpServletRequest req, HttpServletResponse resp)
		throws ServletException, IOException{
		DbHelper db = null;

		
		try{
			String cmd = req.getParameter("cmd");
			String subUserId = req.getParameter("subUserId");

			VPSMessage vpsMessageObject = VPSUtility.getVpsMessageObject(req);
			
			if(cmd == null){
				JspHelper.sendError(req, resp,
										  vpsMessageObject.ERROR_TITLE,
										  vpsMessageObject.MSG_ADM_NO_ACTION_CMD, false);
				return;
			}
			
			// The helper is opened only after the command check, so a missing command returns
			// without touching the database.
			db = DbHelper.getInstance();

			if(cmd.equals("hostDel")){
				Enumeration e = req.getParameterNames();
				if(e!=null){
					while(e.hasMoreElements()){
						String pName = (String)e.nextElement();
						if(pName.startsWith("del_")){
							// With a subUserId the host record itself remains; without one it is
							// deleted outright.
							if(subUserId != null){
								db.unAssignHost(subUserId, pName.substring(4));
							}else{
								db.deleteHost(pName.substring(4));
							}
						}
					}
				}
			}else{
				JspHelper.sendError(req, resp,
										  vpsMessageObject.ERROR_TITLE,
										  vpsMessageObject.MSG_ADM_NO_ACTION_CMD, false);
				return;
			}

			req.getRequestDispatcher("/servlet/AdmServlet?handler=HostMgr").forward(req, resp);
		}catch(DbException e){
			VPSLogger.log(e);
			JspHelper.sendError(req, resp, e);
		}finally{
			if(db != null) db.close();
		}
	}
}
