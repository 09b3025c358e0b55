/*
 * Carries out the group commands that the admin servlet routes here, selected by the "cmd"
 * parameter. These create, modify and delete groups, set a group's servers and members, add and
 * remove bookmarks, and send email. Most branches read form fields, open a DbHelper, write their
 * changes, close the helper in a finally block and forward to a list or form page. Selections
 * arrive as parameter names rather than values: a checkbox named "sel_<id>" or "del_<id>"
 * contributes the id after its four-character prefix.
 */
package com.zaldavex.vps.admin.servlet.util;

import com.zaldavex.vps.admin.util.JspHelper;
import com.zaldavex.vps.util.DebugScheme;
import com.zaldavex.vps.util.VPSLogger;
import com.zaldavex.vps.util.VPSMessage;
import com.zaldavex.vps.util.VPSUtility;
import com.zaldavex.vps.util.db.BookmarkInfo;
import com.zaldavex.vps.util.db.DbHelper;
import com.zaldavex.vps.util.db.GroupInfo;
import com.zaldavex.vps.util.db.UserInfo;
import com.zaldavex.vps.util.mail.SendEmailToUsers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is called by the AdmServlet to perform action on group entry.
 */
public class GroupAction implements ActionHandler{


	public GroupAction(){

	}

	/**
	 * A missing or unknown command gets the no-action error page. A DbException from any branch is
	 * logged and shown as an error page here, while ServletException and IOException reach the
	 * caller.
	 */
	public void handleIt(HttpServletRequest req, HttpServletResponse resp)
		throws ServletException, IOException{
		try{
			String cmd = req.getParameter("cmd");
			VPSMessage vpsMessageObject = VPSUtility.getVpsMessageObject(req);
			if(cmd == null){
				JspHelper.sendError(req, resp,
									  vpsMessageObject.ERROR_TITLE,
									  vpsMessageObject.MSG_ADM_NO_ACTION_CMD, false);
				return;
			}

			if(cmd.equals("groupAdd")){
				doAddGroup(req, resp);
			}else if(cmd.equals("groupDel")){
				doDeleteGroup(req, resp);
			}else if(cmd.equals("groupMod")){
				doModifyProfile(req, resp);
			}else if(cmd.equals("bookmarkAdd")){
				doAddBookmark(req, resp);
			}else if(cmd.equals("bookmarkDel")){
				doDelBookmark(req, resp);
			}else if(cmd.equals("sendEmail")){
				doSendEmail(req, resp);
			}else if(cmd.equals("groupPriv")){
				doGroupPriv(req, resp);
			}else if(cmd.equals("addUser")){
				doGroupUser(req, resp);	
			}else{
				JspHelper.sendError(req, resp,
									  vpsMessageObject.ERROR_TITLE,
									  vpsMessageObject.MSG_ADM_NO_ACTION_CMD, false);
				return;
			}
		}catch(com.zaldavex.vps.util.db.DbException e){
			VPSLogger.log(e);
			JspHelper.sendError(req, resp, e);
		}
	}

/***************************************************************************
 * For 'Add Group' action
 **/
	private void doAddGroup(HttpServletRequest req, HttpServletResponse resp)
		throws com.zaldavex.vps.util.db.DbException, ServletException, IOException{

		VPSMessage vpsMessageObject = VPSUtility.getVpsMessageObject(req);
		String groupName = req.getParameter("groupName");
		String groupDesc = req.getParameter("groupDesc");
		String filesharing = req.getParameter("filesharing");
		String remoteControl = req.getParameter("remoteControl");
		String apps = req.getParameter("apps");
		String active = req.getParameter("active");
		
		// The name is the only required field; a missing description is stored as null.
		if(groupName == null){
			JspHelper.sendError(req, resp,
									  vpsMessageObject.ERROR_TITLE,
									  vpsMessageObject.MSG_INVALID_PARAMETER, false);
			return;
		}

		
		DbHelper db = null;
		try{
			db  = DbHelper.getInstance();

			//make sure that there is no group with this group name.
			GroupInfo exist = db.getGroupByName(groupName);
			
			// Group names stay unique: a name already in use stops here with an error before any
			// id is taken or anything is written.
			if(exist != null){
				JspHelper.sendError(req, resp,
										vpsMessageObject.ERROR_TITLE,
										vpsMessageObject.MSG_ADM_GROUP_ALREADY_EXIST, false);
				return;
			}
			
			GroupInfo groupInfo = new GroupInfo();
			// The id from db.getNextId() keys both the saved group and the server assignment
			// below.
			String gId = db.getNextId();
			groupInfo.set(GroupInfo.GROUP_ID, gId);
			groupInfo.set(GroupInfo.GROUP_NAME, groupName);			
			groupInfo.set(GroupInfo.GROUP_DESCRIPTION, groupDesc);
			groupInfo.set(GroupInfo.GROUP_TYPE, "1");			
			String groupPriv = null; 
			// Builds the feature list as comma-separated codes in fixed order: "1" file sharing,
			// "2" remote control, "3" applications. A box counts only when its value is exactly
			// "on"; file sharing plus applications gives "1,3", and none leaves null.
			if("on".equals(filesharing)){
				groupPriv = "1";
			}
			if("on".equals(remoteControl)){
				if(groupPriv == null) groupPriv = "2";
				else groupPriv = groupPriv + ",2";
			}
			if("on".equals(apps)){
				if(groupPriv == null) groupPriv = "3";
				else groupPriv = groupPriv + ",3";
			}
			
			groupInfo.set(GroupInfo.GROUP_FEATURE,  groupPriv);						
			groupInfo.set(GroupInfo.STATUS, "on".equals(active)?"Y":"N");			
			db.saveGroup(groupInfo);

			//Now check for the servers selected.
			Enumeration e = req.getParameterNames();

			ArrayList servers = new ArrayList();
			
			// Each "sel_<serverId>" parameter marks a chosen server; "sel_42" adds "42". With
			// none, assignServers receives an empty list.
			while(e.hasMoreElements()){
				String paramName = (String)e.nextElement();
				if(paramName.startsWith("sel_")){
					servers.add(paramName.substring(4));
				}
			}

			db.assignServers(gId, servers);
		}finally{
			if(db != null) db.close();
		}
		req.getRequestDispatcher("/servlet/AdmServlet?handler=GroupMgr").forward(req, resp);
    }

/***************************************************************************
 * For 'Delete Group' action
 **/
	
	private void doDeleteGroup(HttpServletRequest req, HttpServletResponse resp)
		throws com.zaldavex.vps.util.db.DbException, ServletException, IOException{

		Enumeration e = req.getParameterNames();

		DbHelper db = null;
		try{
			db = DbHelper.getInstance();

			if(e != null){
				while(e.hasMoreElements()){
					String paramName = (String)e.nextElement();
					// Each "del_<groupId>" parameter deletes that group; with none, nothing
					// changes and the list is still shown.
					if(paramName.startsWith("del_")){
						db.deleteGroup(paramName.substring(4));
					}
				}
			}
		}finally{
			if(db != null) db.close();
		}
		req.getRequestDispatcher("/servlet/AdmServlet?handler=GroupMgr").forward(req, resp);

	}

/***************************************************************************
 * For 'Modify Profile' action
 **/
	private void doModifyProfile(HttpServletRequest req, HttpServletResponse resp)
		throws com.zaldavex.vps.util.db.DbException, ServletException, IOException{

		VPSMessage vpsMessageObject = VPSUtility.getVpsMessageObject(req);

		String groupId = req.getParameter("groupId");

		// An empty groupId is rejected as well as a missing one, since it keys the record loaded
		// below.
		if(groupId == null || groupId.length() == 0){
			JspHelper.sendError(req, resp,
									  vpsMessageObject.ERROR_TITLE,
									  vpsMessageObject.MSG_INVALID_PARAMETER, false);
			return;

		}
		
		String groupName = req.getParameter("groupName");
		String groupDesc = req.getParameter("groupDesc");		
		String filesharing = req.getParameter("filesharing");
		String remoteControl = req.getParameter("remoteControl");
		String apps = req.getParameter("apps");	
		String active = req.getParameter("active");
		
		if(groupName == null ){
			JspHelper.sendError(req, resp,
									  vpsMessageObject.ERROR_TITLE,
									  vpsMessageObject.MSG_INVALID_PARAMETER, false);
			return;
		}

		DbHelper db = null;
		try {
			db = DbHelper.getInstance();
			
			// Starting from the stored record keeps any field this form does not set; only id,
			// name, description, type, features and status are overwritten.
			GroupInfo groupInfo = db.getGroup(groupId);
			groupInfo.set(GroupInfo.GROUP_ID, groupId);
			groupInfo.set(GroupInfo.GROUP_NAME, groupName);
			groupInfo.set(GroupInfo.GROUP_DESCRIPTION, groupDesc);
			groupInfo.set(GroupInfo.GROUP_TYPE, "1");
			
			String groupPriv = null;
			// Same feature encoding as in doAddGroup: "1", "2" and "3" in that order,
			// comma-joined, or null when no box is "on".
			if("on".equals(filesharing)){
				groupPriv = "1";
			}
			if("on".equals(remoteControl)){
				if(groupPriv == null) groupPriv = "2";
				else groupPriv = groupPriv + ",2";
			}
			if("on".equals(apps)){
				if(groupPriv == null) groupPriv = "3";
				else groupPriv = groupPriv + ",3";
			}

			groupInfo.set(GroupInfo.GROUP_FEATURE,  groupPriv);						
			
			groupInfo.set(GroupInfo.STATUS, "on".equals(active)?"Y":"N");			

			db.saveGroup(groupInfo);

			//Now check for the servers selected.
			Enumeration e = req.getParameterNames();

			ArrayList servers = new ArrayList();
			
			while(e.hasMoreElements()){
				String paramName = (String)e.nextElement();
				if(paramName.startsWith("sel_")){
					servers.add(paramName.substring(4));
				}
			}

			db.assignServers(groupId, servers);


		} finally {
			if(db != null) db.close();
		}

		req.getRequestDispatcher("/servlet/AdmServlet?handler=GroupMgr").forward(req, resp);
	}

/***************************************************************************
 * For 'Group Privilege' action
 **/
    private void doGroupPriv(HttpServletRequest req, HttpServletResponse resp)
		throws com.zaldavex.vps.util.db.DbException, ServletException, IOException{
		
		String groupId = req.getParameter("groupId");
		String ref = req.getParameter("referer");
		
		DbHelper db = null;
		try{
			VPSMessage vpsMessageObject = VPSUtility.getVpsMessageObject(req);
			db = DbHelper.getInstance();
			// Loads up to 1000 servers from row 0 for the privilege page, before the group id is
			// checked.
			ArrayList servers = db.getServers(0, 1000, null);
			
			req.setAttribute("serverEntry", servers);

			// Coming from the add-group form (referer "groupAdd") there is no group yet, so only
			// other referers need a groupId.
			if(! "groupAdd".equals(ref)){
				if(groupId == null || groupId.length() == 0){
					JspHelper.sendError(req, resp,
											  vpsMessageObject.ERROR_TITLE,
											  vpsMessageObject.MSG_INVALID_PARAMETER, false);
					return;
				}

			}
			String TARGET_URL = "/jsp/"
			+VPSUtility.determineFileName(req, "admGroupPriv")+".jsp";
			
			req.getRequestDispatcher(TARGET_URL).forward(req, resp);
		}finally{
			if(db != null) db.close();
		}
	}
	
/***************************************************************************
 * For 'Add User To Group' action
 **/
	private void doGroupUser(HttpServletRequest req, HttpServletResponse resp)
		throws com.zaldavex.vps.util.db.DbException, ServletException, IOException{
		
		String groupId = req.getParameter("groupId");
		String groupName = req.getParameter("groupName");
		// "users" lists every user number shown on the form; "sel_<userNo>" marks those to keep in
		// the group. Without "users" the method returns at once, writing no response.
		String[] users = req.getParameterValues("users");
		if(users == null) return;
		ArrayList allUserNos = new ArrayList(users.length);
				
		for(int i = 0; i<users.length; i++){
			allUserNos.add(users[i]);
		}

		DbHelper db = null;
		try{
			db = DbHelper.getInstance();

			ArrayList userNosToAdd = new ArrayList();
			Enumeration e = req.getParameterNames();
			if(e!=null){
				while(e.hasMoreElements()){
					String pName = (String)e.nextElement();
					if(pName.startsWith("sel_")){
						userNosToAdd.add(pName.substring(4));
					}
				}
			}
			
			// Membership is stored by user id, so user numbers are first resolved to UserInfo
			// records and their USER_ID values collected.
			ArrayList list = db.getUsersByNo(allUserNos);
			ArrayList allUserNames = new ArrayList();
			for(int i = 0; i<list.size(); i++) {
				allUserNames.add(((UserInfo)list.get(i)).get(UserInfo.USER_ID));
			}
			
			// All users shown are unassigned before the selected ones are assigned again; swapping
			// the steps would drop the selected users too. Users 5, 6 and 7 shown with only
			// "sel_6" leaves 6 assigned and removes 5 and 7; members not shown are untouched.
			db.unAssignUsers(groupId, allUserNames);

			list = db.getUsersByNo(userNosToAdd);
			ArrayList userNameList = new ArrayList();
			for(int i = 0; i<list.size(); i++) {
				userNameList.add(((UserInfo)list.get(i)).get(UserInfo.USER_ID));
			}

			db.assignUsers(groupId, userNameList);
			
			String TARGET_URL = "/servlet/AdmServlet?handler=GroupProfile"+
				"&id="+groupId+"&groupName="+groupName;
			
			req.getRequestDispatcher(TARGET_URL).forward(req, resp);

		}finally{
			if(db != null) db.close();
		}
	}

/********************************************************************
 * For 'Email' action
 */
	private void doSendEmail(HttpServletRequest req, HttpServletResponse resp)
		throws com.zaldavex.vps.util.db.DbException, ServletException, IOException{
		String to = req.getParameter("to");
		String subject = req.getParameter("subject");
		String body = req.getParameter("body");

		VPSMessage vpsMessageObject = VPSUtility.getVpsMessageObject(req);

		SendEmailToUsers sendemail = null;
		// The forward is inside the try, so a failure building or sending the mail, or forwarding,
		// ends on the warning page with the email-failure message.
		try{
			sendemail = new SendEmailToUsers(to, body, subject);
			sendemail.sendMail();
			req.getRequestDispatcher("/servlet/AdmServlet?handler=GroupMgr").forward(req, resp);
		}catch(Exception e){
			if(DebugScheme.isDebugEnabled()){
				e.printStackTrace();
			}
			String message = vpsMessageObject.MSG_EMAIL_FAIL;

			JspHelper.sendError(req, resp, vpsMessageObject.WARNING_TITLE,
										message, false);
		}
	}

/********************************************************************
 * For 'Create Bookmark' action
 */
	
	private void doAddBookmark(HttpServletRequest req, HttpServletResponse resp)
		throws com.zaldavex.vps.util.db.DbException, ServletException, IOException{
		
		String groupId = req.getParameter("groupId");
		String groupName = req.getParameter("groupName");
		String bName = req.getParameter("bName");
		String bUrl = req.getParameter("bUrl");
		
		VPSMessage vpsMessageObject = VPSUtility.getVpsMessageObject(req);
		
		// Without a bookmark name nothing is saved and no response is written.
		if(bName == null) {
			return;
		}
		
		DbHelper db = null;
		
		try{
			db = DbHelper.getInstance();

			String id = db.getNextId();
			
			BookmarkInfo bInfo = new BookmarkInfo();

			bInfo.set(BookmarkInfo.BOOKMARK_ID, id);
			bInfo.set(BookmarkInfo.BOOKMARK_NAME, bName);
			bInfo.set(BookmarkInfo.BOOKMARK_URL, bUrl);			
			// The bookmark is saved first and then linked to the group by its new id.
			db.saveBookmark(bInfo);
			
			db.assignBookmark(groupId, id);

			String TARGET_URL = "/jsp/"
			+VPSUtility.determineFileName(req, "admGroupBookmark")+".jsp"+
				"?groupId="+groupId+"&groupName="+groupName;

			req.getRequestDispatcher(TARGET_URL).forward(req, resp);

		}catch(Exception e){
			if(DebugScheme.isDebugEnabled()){
				e.printStackTrace();
			}
			String message = e.getMessage();
			JspHelper.sendError(req, resp, vpsMessageObject.WARNING_TITLE,
										message, false);
		}finally{
			if(db != null) db.close();
		}
	}

/********************************************************************
 * For 'Delete Bookmark' action
 */
	
	private void doDelBookmark(HttpServletRequest req, HttpServletResponse resp)
		throws com.zaldavex.vps.util.db.DbException, ServletException, IOException{
		String groupId = req.getParameter("groupId");
		String groupName = req.getParameter("groupName");

		Enumeration e = req.getParameterNames();

		DbHelper db = null;

		try{
			db = DbHelper.getInstance();

			if(e != null){
				while(e.hasMoreElements()){
					String paramName = (String)e.nextElement();
					if(paramName.startsWith("del_")){
						// Each "del_<bookmarkId>" is looked up first and deleted only if found;
						// unknown ids are skipped.
						BookmarkInfo bInfo = db.getBookmark(paramName.substring(4));
						if(bInfo != null){
							db.deleteBookmark(bInfo.get(BookmarkInfo.BOOKMARK_ID));
						}
					}
				}
			}
		}finally{
			if(db != null) db.close();
		}

		String TARGET_URL = "/jsp/"
			+VPSUtility.determineFileName(req, "admGroupBookmark")+".jsp"+
			"?groupId="+groupId+"&groupName="+groupName;

		req.getRequestDispatcher(TARGET_URL).forward(req, resp);
	}
}
