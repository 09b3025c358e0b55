package com.zaldavex.vps.admin.util;

import com.zaldavex.vps.admin.servlet.util.Action;
import com.zaldavex.vps.admin.servlet.util.AdminAction;
import com.zaldavex.vps.admin.servlet.util.AdminSettingsServlet;
import com.zaldavex.vps.admin.servlet.util.AdminUpdateCertAction;
import com.zaldavex.vps.admin.servlet.util.AdminViewFileAction;
import com.zaldavex.vps.admin.servlet.util.AuthTypeAction;
import com.zaldavex.vps.admin.servlet.util.ConfigAuthAction;
import com.zaldavex.vps.admin.servlet.util.ConfigSecurIdAction;
import com.zaldavex.vps.admin.servlet.util.ConfigSsoAction;
import com.zaldavex.vps.admin.servlet.util.DeleteFilesAction;
import com.zaldavex.vps.admin.servlet.util.DeleteLogsAction;
import com.zaldavex.vps.admin.servlet.util.FirewallPolicyServlet;
import com.zaldavex.vps.admin.servlet.util.GroupAction;
import com.zaldavex.vps.admin.servlet.util.GroupMgrAction;
import com.zaldavex.vps.admin.servlet.util.GroupProfileAction;
import com.zaldavex.vps.admin.servlet.util.HostAction;
import com.zaldavex.vps.admin.servlet.util.HostListAction;
import com.zaldavex.vps.admin.servlet.util.HostMgrAction;
import com.zaldavex.vps.admin.servlet.util.HostProfileAction;
import com.zaldavex.vps.admin.servlet.util.ImportUserAction;
import com.zaldavex.vps.admin.servlet.util.LoginAction;
import com.zaldavex.vps.admin.servlet.util.LogoutAction;
import com.zaldavex.vps.admin.servlet.util.NetworkInterfaceAction;
import com.zaldavex.vps.admin.servlet.util.QuotaAction;
import com.zaldavex.vps.admin.servlet.util.ReloadMessagesAction;
import com.zaldavex.vps.admin.servlet.util.RemoteRapAction;
import com.zaldavex.vps.admin.servlet.util.RemoteRapMgrAction;
import com.zaldavex.vps.admin.servlet.util.RemoteRapProfileAction;
import com.zaldavex.vps.admin.servlet.util.RouteAction;
import com.zaldavex.vps.admin.servlet.util.ServerAction;
import com.zaldavex.vps.admin.servlet.util.ServerMgrAction;
import com.zaldavex.vps.admin.servlet.util.ServerProfileAction;
import com.zaldavex.vps.admin.servlet.util.SystemAction;
import com.zaldavex.vps.admin.servlet.util.SystemInitAction;
import com.zaldavex.vps.admin.servlet.util.SystemShutdownAction;
import com.zaldavex.vps.admin.servlet.util.UpdateQuotaAction;
import com.zaldavex.vps.admin.servlet.util.UserAdminHandler;
import com.zaldavex.vps.admin.servlet.util.UserExportAction;
import com.zaldavex.vps.admin.servlet.util.UserLogAction;
import com.zaldavex.vps.admin.servlet.util.UserMgrAction;
import com.zaldavex.vps.admin.servlet.util.UserProfileAction;
import com.zaldavex.vps.util.ActionMessages;
import com.zaldavex.vps.util.StringUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AdminRequestRouter {

	/*
	 * Servlet router that calls the Action selected by the name passed in the handler field
	 */
	public AdminRequestRouter(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException 
	{
		String handlerName = request.getParameter("handler");
		
		if (handlerName == null) {
			ActionMessages actMsg = StringUtil.buildMessages(request);
			JspHelper.sendError(request, response, actMsg.messageText01, actMsg.messageText05, true);
			return;
		}
		
		if ("Login".equals(handlerName)) {
			new LoginAction().handle(request, response);
			return;
		} else if ("Logout".equals(handlerName)) {
			new LogoutAction().handle(request, response);
			return;
		}
		
		// Handle types for normal operation where user is logged in
		Action action = null;
		if ("AdmAction".equals(handlerName))
			action = new AdminAction();
		else if ("AdmUpdateCert".equals(handlerName))
			action = new AdminUpdateCertAction();
		else if ("DeleteFiles".equals(handlerName))
			action = new DeleteFilesAction();
		else if ("AdmViewFile".equals(handlerName))
			action = new AdminViewFileAction();
		else if ("ConfigAuth".equals(handlerName))
			action = new ConfigAuthAction();
		else if ("ConfigSSO".equals(handlerName))
			action = new ConfigSsoAction();
		else if ("ConfigSecurID".equals(handlerName))
			action = new ConfigSecurIdAction();
		else if ("ExportDatabase".equals(handlerName))
			action = new UserExportAction();
		else if ("HostAction".equals(handlerName))
			action = new HostAction();
		else if ("AuthType".equals(handlerName))
			action = new AuthTypeAction();
		else if ("HostList".equals(handlerName))
			action = new HostListAction();
		else if ("HostMgr".equals(handlerName))
			action = new HostMgrAction();
		else if ("HostProfile".equals(handlerName))
			action = new HostProfileAction();
		else if ("ImportUser".equals(handlerName))
			action = new ImportUserAction();
		else if ("PolicyAction".equals(handlerName))
			action = new FirewallPolicyServlet();
		else if ("Quota".equals(handlerName))
			action = new QuotaAction();
		else if ("Reboot".equals(handlerName))
			action = new ReloadMessagesAction();
		else if ("RouteAction".equals(handlerName))
			action = new RouteAction();
		else if ("ServerAction".equals(handlerName))
			action = new ServerAction();
		else if ("ServerMgr".equals(handlerName))
			action = new ServerMgrAction();
		else if ("ServerProfile".equals(handlerName))
			action = new ServerProfileAction();
		else if ("SystemAction".equals(handlerName))
			action = new SystemAction();
		else if ("SystemInit".equals(handlerName))
			action = new SystemInitAction();
		else if ("NetworkInterfaceAction".equals(handlerName))
			action = new NetworkInterfaceAction();
		else if ("UpdateQuota".equals(handlerName))
			action = new UpdateQuotaAction();
		else if ("UserAction".equals(handlerName))
			action = new UserAdminHandler();
		else if ("UserLog".equals(handlerName))
			action = new UserLogAction();
		else if ("UserMgr".equals(handlerName))
			action = new UserMgrAction();
		else if ("UserProfile".equals(handlerName))
			action = new UserProfileAction();
		else if ("GroupAction".equals(handlerName))
			action = new GroupAction();
		else if ("GroupMgr".equals(handlerName))
			action = new GroupMgrAction();
		else if ("GroupProfile".equals(handlerName))
			action = new GroupProfileAction();
		else if ("DeleteLogs".equals(handlerName))
			action = new DeleteLogsAction();
		else if ("SystemShutdown".equals(handlerName))
			action = new SystemShutdownAction();
		else if ("SysConfig".equals(handlerName))
			action = new AdminSettingsServlet();
		else if ("RemoteRapMgr".equals(handlerName))
			action = new RemoteRapMgrAction();
		else if ("RemoteRapProfile".equals(handlerName))
			action = new RemoteRapProfileAction();
		else if ("RemoteRapAction".equals(handlerName))
			action = new RemoteRapAction();
		else {
			// Call for an invalid action has been triggered
			ActionMessages actMsg = StringUtil.buildMessages(request);
			JspHelper.sendError(request, response, actMsg.messageText01, actMsg.messageText05, true);
			return;
		}
		
		// Validate session before processing
		if (!JspHelper.validateJspSession(request, response)) {
			return;
		}
		
		String cmd = request.getParameter("cmd");
		// Disable caching for all requests except these ones
		if (!"AdmViewFile".equals(handlerName) && !"ExportDatabase".equals(handlerName)  &&
			 !("UserAction".equals(handlerName) && "IssueUserCert".equals(cmd))) {
			response.setHeader("Cache-Control", "no-cache");
		}
		
		action.handle(request, response);		
	}
}
