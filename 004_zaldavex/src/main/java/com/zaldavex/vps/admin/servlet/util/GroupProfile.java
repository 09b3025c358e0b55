/*
 * Prepares the group profile form. A new group gets a blank record marked active; an existing one
 * is loaded with the ids of its servers. Either way "action" tells the JSP whether to submit
 * "groupAdd" or "groupMod", then the request is forwarded to the profile JSP.
 */
package com.zaldavex.vps.admin.servlet.util;

import com.zaldavex.vps.admin.util.JspHelper;
import com.zaldavex.vps.util.VPSLogger;
import com.zaldavex.vps.util.VPSMessage;
import com.zaldavex.vps.util.VPSUtility;
import com.zaldavex.vps.util.db.DbHelper;
import com.zaldavex.vps.util.db.GroupInfo;
import com.zaldavex.vps.util.db.ServerInfo;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class handles 'GroupProfile' action for AdmServlet.
*/
public class GroupProfile implements ActionHandler{

	public void handleIt(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException{

		DbHelper db = null;

		VPSMessage vpsMessageObject = VPSUtility.getVpsMessageObject(request);

		try{
			db = DbHelper.getInstance();

			String action = request.getParameter("action");
			// The "groupAdd" action needs no id, and the new record starts with status "Y".
			if("groupAdd".equals(action)){
				GroupInfo group = new GroupInfo();
				group.set(GroupInfo.STATUS, "Y");
				request.setAttribute("action", "groupAdd");
				request.setAttribute("groupEntry", group);
			}else{
				String key = request.getParameter("id");

				if(key == null){
					JspHelper.sendError(request, response,
											vpsMessageObject.ERROR_TITLE,
											vpsMessageObject.MSG_INVALID_PARAMETER, false);
					return;
				}
				
				// Trimming the id means surrounding spaces do not cause a not-found error.
				key = key.trim();

				GroupInfo group = db.getGroup(key);
				ArrayList serverEntry = db.getServersByGroup(key, null);

				ArrayList servers = new ArrayList();
				for(int i=0; i<serverEntry.size(); i++){
					// Only each server's SERVER_ID is kept, so "serverEntry" holds ids rather than
					// ServerInfo records.
					servers.add(((ServerInfo)serverEntry.get(i)).get(ServerInfo.SERVER_ID));
				}

				// The server list is read before this check. An unknown id ends with an error
				// naming the key, HTML-escaped because it comes straight from the request.
				if( group == null){
					JspHelper.sendError(request, response,
											vpsMessageObject.ERROR_TITLE,
											"'"+escapeHtml(key)+"' "+ vpsMessageObject.DOES_NOT_EXIST, false);
					return;
				}

				request.setAttribute("action", "groupMod");
				request.setAttribute("groupEntry", group);
				request.setAttribute("serverEntry", servers);
			}

			String TARGET_URL = "/jsp/"
				+VPSUtility.determineFileName(request, "admGroupProfile")+".jsp";
			request.getRequestDispatcher(TARGET_URL).forward(request, response);
		}catch(com.zaldavex.vps.util.db.DbException e){
			VPSLogger.log(e);
			JspHelper.sendError(request, response, e);
		}finally{
			if(db != null) db.close();
		}
	}

	/**
	 * Replaces the five HTML special characters with entities in a single pass and copies all
	 * other characters unchanged; for example "a<b" becomes "a&lt;b".
	 */
	private static String escapeHtml(String s){
		StringBuffer sb = new StringBuffer(s.length());
		for(int i = 0; i < s.length(); i++){
			char c = s.charAt(i);
			switch(c){
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
