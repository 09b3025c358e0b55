/*
 * Dispatches each admin servlet request to a handler chosen by the exact value of the "handler"
 * request parameter. Login and Logout run at once. Every other known name is first mapped to a new
 * ActionHandler; then the session is checked through JspHelper, a no-cache header is added unless
 * the request is AdmViewFile, ExportDatabase or UserAction with cmd IssueUserCert, and finally the
 * handler's handleIt runs. A missing or unrecognised name produces the bad-command error page, and
 * no handler runs.
 */
package com.zaldavex.vps.admin.util;

import com.zaldavex.vps.admin.servlet.util.ActionHandler;
import com.zaldavex.vps.admin.servlet.util.AdminHandler;
import com.zaldavex.vps.admin.servlet.util.AuthenticationType;
import com.zaldavex.vps.admin.servlet.util.ConfigAuth;
import com.zaldavex.vps.admin.servlet.util.ConfigSSO;
import com.zaldavex.vps.admin.servlet.util.ConfigSecurID;
import com.zaldavex.vps.admin.servlet.util.DeleteFiles;
import com.zaldavex.vps.admin.servlet.util.DeleteLogs;
import com.zaldavex.vps.admin.servlet.util.DownloadLog;
import com.zaldavex.vps.admin.servlet.util.ExportDatabase;
import com.zaldavex.vps.admin.servlet.util.GroupAction;
import com.zaldavex.vps.admin.servlet.util.GroupMgr;
import com.zaldavex.vps.admin.servlet.util.GroupProfile;
import com.zaldavex.vps.admin.servlet.util.HostHandler;
import com.zaldavex.vps.admin.servlet.util.HostList;
import com.zaldavex.vps.admin.servlet.util.HostMgr;
import com.zaldavex.vps.admin.servlet.util.HostProfile;
import com.zaldavex.vps.admin.servlet.util.ImportUser;
import com.zaldavex.vps.admin.servlet.util.LicenseProfile;
import com.zaldavex.vps.admin.servlet.util.Login;
import com.zaldavex.vps.admin.servlet.util.Logout;
import com.zaldavex.vps.admin.servlet.util.NetworkInterfaceAction;
import com.zaldavex.vps.admin.servlet.util.PolicyAction;
import com.zaldavex.vps.admin.servlet.util.Reboot;
import com.zaldavex.vps.admin.servlet.util.RemoteRapAction;
import com.zaldavex.vps.admin.servlet.util.RemoteRapMgr;
import com.zaldavex.vps.admin.servlet.util.RemoteRapProfile;
import com.zaldavex.vps.admin.servlet.util.RouteAction;
import com.zaldavex.vps.admin.servlet.util.ServerAction;
import com.zaldavex.vps.admin.servlet.util.ServerMgr;
import com.zaldavex.vps.admin.servlet.util.ServerProfile;
import com.zaldavex.vps.admin.servlet.util.SysConfig;
import com.zaldavex.vps.admin.servlet.util.SystemAction;
import com.zaldavex.vps.admin.servlet.util.SystemInit;
import com.zaldavex.vps.admin.servlet.util.SystemShutdown;
import com.zaldavex.vps.admin.servlet.util.UpdateCert;
import com.zaldavex.vps.admin.servlet.util.UpdateLicense;
import com.zaldavex.vps.admin.servlet.util.UserAction;
import com.zaldavex.vps.admin.servlet.util.UserLog;
import com.zaldavex.vps.admin.servlet.util.UserMgr;
import com.zaldavex.vps.admin.servlet.util.UserProfile;
import com.zaldavex.vps.util.VPSMessage;
import com.zaldavex.vps.util.VPSUtility;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The class has no fields and does all its work in the constructor, so each construction handles
 * exactly one request and nothing carries over between requests.
 */
public class AdminRequestRouter {

	/*
	 * Servlet router that calls the ActionHandler selected by the name passed in the handler field
	 */
	public AdminRequestRouter(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException 
	{
		// The handler parameter is the only routing key, and names are matched case-sensitively
		// with equals, so "login" does not match "Login".
		String handlerName = request.getParameter("handler");
		
		// A missing handler parameter gets the generic bad-command error page and the constructor
		// stops without touching any handler.
		if (handlerName == null) {
			VPSMessage vpsMsg = VPSUtility.getVpsMessageObject(request);
			JspHelper.sendError(request, response, vpsMsg.ERROR_TITLE, vpsMsg.BAD_COMMAND, true);
			return;
		}
		
		// Login and Logout are dispatched before the session check further down, so they run
		// without a valid session; moving them below that check would make logging in impossible.
		if ("Login".equals(handlerName)) {
			new Login().handleIt(request, response);
			return;
		} else if ("Logout".equals(handlerName)) {
			new Logout().handleIt(request, response);
			return;
		}
		
		// Handle types for normal operation where user is logged in
		ActionHandler action = null;
		// Each match builds a fresh handler instance, so handlers never share per-request state
		// through this router. Some request names differ from the class they select (Quota picks
		// LicenseProfile, UpdateQuota picks UpdateLicense, AdmViewFile picks DownloadLog); the
		// strings are what callers send, so renaming a class need not change them.
		if ("AdmAction".equals(handlerName))
			action = new AdminHandler();
		else if ("AdmUpdateCert".equals(handlerName))
			action = new UpdateCert();
		else if ("DeleteFiles".equals(handlerName))
			action = new DeleteFiles();
		else if ("AdmViewFile".equals(handlerName))
			action = new DownloadLog();
		else if ("ConfigAuth".equals(handlerName))
			action = new ConfigAuth();
		else if ("ConfigSSO".equals(handlerName))
			action = new ConfigSSO();
		else if ("ConfigSecurID".equals(handlerName))
			action = new ConfigSecurID();
		else if ("ExportDatabase".equals(handlerName))
			action = new ExportDatabase();
		else if ("HostAction".equals(handlerName))
			action = new HostHandler();
		else if ("AuthType".equals(handlerName))
			action = new AuthenticationType();
		else if ("HostList".equals(handlerName))
			action = new HostList();
		else if ("HostMgr".equals(handlerName))
			action = new HostMgr();
		else if ("HostProfile".equals(handlerName))
			action = new HostProfile();
		else if ("ImportUser".equals(handlerName))
			action = new ImportUser();
		else if ("PolicyAction".equals(handlerName))
			action = new PolicyAction();
		else if ("Quota".equals(handlerName))
			action = new LicenseProfile();
		else if ("Reboot".equals(handlerName))
			action = new Reboot();
		else if ("RouteAction".equals(handlerName))
			action = new RouteAction();
		else if ("ServerAction".equals(handlerName))
			action = new ServerAction();
		else if ("ServerMgr".equals(handlerName))
			action = new ServerMgr();
		else if ("ServerProfile".equals(handlerName))
			action = new ServerProfile();
		else if ("SystemAction".equals(handlerName))
			action = new SystemAction();
		else if ("SystemInit".equals(handlerName))
			action = new SystemInit();
		else if ("NetworkInterfaceAction".equals(handlerName))
			action = new NetworkInterfaceAction();
		else if ("UpdateQuota".equals(handlerName))
			action = new UpdateLicense();
		else if ("UserAction".equals(handlerName))
			action = new UserAction();
		else if ("UserLog".equals(handlerName))
			action = new UserLog();
		else if ("UserMgr".equals(handlerName))
			action = new UserMgr();
		else if ("UserProfile".equals(handlerName))
			action = new UserProfile();
		else if ("GroupAction".equals(handlerName))
			action = new GroupAction();
		else if ("GroupMgr".equals(handlerName))
			action = new GroupMgr();
		else if ("GroupProfile".equals(handlerName))
			action = new GroupProfile();
		else if ("DeleteLogs".equals(handlerName))
			action = new DeleteLogs();
		else if ("SystemShutdown".equals(handlerName))
			action = new SystemShutdown();
		else if ("SysConfig".equals(handlerName))
			action = new SysConfig();
		else if ("RemoteRapMgr".equals(handlerName))
			action = new RemoteRapMgr();
		else if ("RemoteRapProfile".equals(handlerName))
			action = new RemoteRapProfile();
		else if ("RemoteRapAction".equals(handlerName))
			action = new RemoteRapAction();
		else {
			// Call for an invalid action has been triggered
			VPSMessage vpsMsg = VPSUtility.getVpsMessageObject(request);
			// Unknown names are rejected before the session check, so an unrecognised handler gets
			// the same bad-command response whether or not the session is valid.
			JspHelper.sendError(request, response, vpsMsg.ERROR_TITLE, vpsMsg.BAD_COMMAND, true);
			return;
		}
		
		// Validate session before processing
		if (!JspHelper.validateJspSession(request, response)) {
			// Any response for an invalid session is left to validateJspSession; the router only
			// stops here so that no handler runs.
			return;
		}
		
		// cmd is read here only for the caching decision below; the handlers read their own
		// parameters.
		String cmd = request.getParameter("cmd");
		// Disable caching for all requests except these ones
		if (!"AdmViewFile".equals(handlerName) && !"ExportDatabase".equals(handlerName)  &&
			 !("UserAction".equals(handlerName) && "IssueUserCert".equals(cmd))) {
			// Only three request kinds skip this header: AdmViewFile, ExportDatabase, and
			// UserAction when cmd is IssueUserCert. For example, UserAction with any other cmd
			// still gets no-cache.
			response.setHeader("Cache-Control", "no-cache");
		}
		
		// The header is set before handleIt so it is already in place when the handler writes the
		// response; a header set after the response is committed has no effect in the servlet API.
		action.handleIt(request, response);		
	}
}
