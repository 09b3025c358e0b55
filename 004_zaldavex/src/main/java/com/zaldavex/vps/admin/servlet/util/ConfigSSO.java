/*
 * Applies the single sign-on server and port from the admin form to the system configuration, then
 * restarts the system and reports the result on a message page. The port goes to SystemInit and is
 * stored only when it differs from the saved SSO_PORT. The CAS properties and the server are
 * written on every call, and saveConfig persists everything before restartSys runs.
 */
package com.zaldavex.vps.admin.servlet.util;

import com.zaldavex.vps.admin.util.JspHelper;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.VPSMessage;
import com.zaldavex.vps.util.VPSUtility;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConfigSSO implements ActionHandler {

	/* (non-Javadoc)
	 * @see com.zaldavex.vps.admin.servlet.util.ActionHandler#handleIt(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public void handleIt(HttpServletRequest req, HttpServletResponse resp)
			throws IOException, ServletException {
		
		String sso_Server = req.getParameter("sso_SERVER");
		String sso_Port = req.getParameter("sso_PORT");

		VPSMessage vpsMessageObject = VPSUtility.getVpsMessageObject(req);
		try{
			// The comparison skips SystemInit.updateSSOPort when the port is unchanged, so
			// resubmitting the same port only rewrites the server settings.
			if(!sso_Port.equals(VPSConfig.getAttribute("SSO_PORT"))){
				SystemInit.updateSSOPort(sso_Port);				
				VPSConfig.setAttribute("SSO_PORT", sso_Port);
			}
			
			VPSConfig.configCASProperties(sso_Server, sso_Port);
			VPSConfig.setAttribute("SSO_SERVER", sso_Server);
			VPSConfig.saveConfig();			

			// Restart comes only after saveConfig has returned without an exception.
			VPSUtility.restartSys();
			
			String url = VPSUtility.determineFileName(req, "/jsp/admAuthType");
			url +=".jsp";
			
			// sendError also shows the success message here, with a link back to the
			// authentication-type page.
			JspHelper.sendError(req, resp, vpsMessageObject.SUCCESS_TITLE,
					vpsMessageObject.MSG_ADM_CONFIG_SSO_OK, 
					url, false);
		} catch(Exception e){
			// Any exception from the steps above, restart included, shows its own message on the
			// error page.
			JspHelper.sendError(req, resp, vpsMessageObject.ERROR_TITLE, e
					.getMessage(), false);
		}
	}
	
}
