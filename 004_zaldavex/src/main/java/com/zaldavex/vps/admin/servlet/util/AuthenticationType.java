/*
 * Applies the admin form that turns each authentication method and single sign-on on or off,
 * counting a checkbox as enabled only when its value is "on". A changed SSO flag is processed
 * first. The handler then requires at least one primary method and checks that each enabled
 * directory method already has server settings. It writes every flag to the shared Authentication
 * object, saves the configuration, restarts the system if SSO processing succeeded, and forwards
 * to a result page.
 */
package com.zaldavex.vps.admin.servlet.util;

import com.zaldavex.vps.admin.util.JspHelper;
import com.zaldavex.vps.util.Authentication;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.VPSMessage;
import com.zaldavex.vps.util.VPSUtility;
import com.zaldavex.vps.util.auth.AdAuthentication;
import com.zaldavex.vps.util.auth.CustomAuthentication;
import com.zaldavex.vps.util.auth.DbAuthentication;
import com.zaldavex.vps.util.auth.LdapAuthentication;
import com.zaldavex.vps.util.auth.RadiusAuthentication;
import com.zaldavex.vps.util.auth.SecurIdAuthentication;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AuthenticationType implements ActionHandler {
	public void handleIt(HttpServletRequest request, 
			HttpServletResponse response) 
			throws ServletException, IOException {
		
		boolean enableDB = 
			"on".equals(request.getParameter("enableDB"));
		boolean enableAD =
			"on".equals(request.getParameter("enableAD"));
		boolean enableLDAP = 
			"on".equals(request.getParameter("enableLDAP"));
		boolean enableRADIUS = 
			"on".equals(request.getParameter("enableRADIUS"));
		boolean enableRSA = 
			"on".equals(request.getParameter("enableRSA"));
		boolean enableCellPhone = "on".equals(request.getParameter("enableCellPhone"));
		boolean enableHardwareBinding = "on".equals(request.getParameter("enableHardwareBinding"));
		boolean enableCustom = "on".equals(request.getParameter("enableCustom"));
		String extraAuthType = request.getParameter("externalAuthName");
		VPSMessage vpsMessageObject = VPSUtility.getVpsMessageObject(request);
		
		String ssoFlag = request.getParameter("enableSSO");
		boolean check = false;
		boolean need2BeRestarted = false; //flag need to restart system
		// An absent or empty enableSSO leaves the SSO setting untouched.
		if(ssoFlag !=null && !"".equals(ssoFlag)) {

			// SSO requires database authentication
			if("1".equals(ssoFlag) && !enableDB) {
				JspHelper.sendError(request, response, 
						vpsMessageObject.ERROR_TITLE,
						vpsMessageObject.MSG_ADM_INVALID_PARAMETER, false);
				return;
			}
			// processSSO runs only when the flag differs from the stored ENABLE_SSO, so for an
			// unchanged value check stays false and no restart follows.
			if(!ssoFlag.equals(VPSConfig.getAttribute("ENABLE_SSO"))){
				
				check = VPSConfig.processSSO(ssoFlag); 
				if("1".equals(ssoFlag) && check) {
					need2BeRestarted = true;
					
					//configure the cas properties
					VPSConfig.configCASProperties(
							VPSConfig.getAttribute("SSO_SERVER"),
							VPSConfig.getAttribute("SSO_PORT"));
				}
				
			}
			// ENABLE_SSO is stored only after processSSO succeeds; if processing fails, the old
			// value is kept while the remaining settings still apply.
			if(check) {
				VPSConfig.setAttribute("ENABLE_SSO", ssoFlag);
			}
			
		}
		
		// Cell phone, hardware binding and custom flags alone do not satisfy this rule; at least
		// one of database, AD, LDAP, RADIUS or RSA must be on.
		if (!enableDB && !enableAD && !enableLDAP
				&& !enableRADIUS && !enableRSA) {
			JspHelper.sendError(request, response, 
					vpsMessageObject.ERROR_TITLE,
					vpsMessageObject.MSG_ADM_INVALID_PARAMETER, false);
			return;
		}
		Authentication authObj = VPSConfig.getAuthentication();
		DbAuthentication dbAuth = authObj.getDb();
		AdAuthentication adAuth = authObj.getAd();
		LdapAuthentication ldapAuth = authObj.getLdap();
		RadiusAuthentication radiusAuth = authObj.getRadius();
		SecurIdAuthentication securIdAuth = authObj.getSecurId();
		CustomAuthentication customAuth = authObj.getCustom();
		// These checks read server settings already saved through ConfigAuth, not the form, so a
		// method must be configured before it can be enabled; an early return here skips
		// saveConfig and the restart.
		if (enableAD) {
			if (adAuth.getServer() == null
					|| adAuth.getServer().length() == 0
					|| adAuth.getRealm() == null
					|| adAuth.getRealm().length() == 0) {
				JspHelper.sendError(request, response, 
						vpsMessageObject.ERROR_TITLE,
						vpsMessageObject.MSG_ADM_INVALID_PARAMETER, false);
				return;
			}
		}
		if (enableLDAP) {
			if (ldapAuth.getServer() == null
					|| ldapAuth.getServer().length() == 0
					|| ldapAuth.getPort() == 0) {
				JspHelper.sendError(request, response, 
						vpsMessageObject.ERROR_TITLE,
						vpsMessageObject.MSG_ADM_INVALID_PARAMETER, false);
				return;
			}
		}
		if (enableRADIUS) {
			if (radiusAuth.getServer() == null
					|| radiusAuth.getServer().length() == 0
					|| radiusAuth.getPort() == 0) {
				JspHelper.sendError(request, response, 
						vpsMessageObject.ERROR_TITLE,
						vpsMessageObject.MSG_ADM_INVALID_PARAMETER, false);
				return;
			}
		}
		if (enableCustom) {
			if (customAuth.getAttribute("SERVER") == null
					|| customAuth.getAttribute("SERVER").length() == 0) {
				JspHelper.sendError(request, response, 
						vpsMessageObject.ERROR_TITLE,
						vpsMessageObject.MSG_ADM_INVALID_PARAMETER, false);
				return;
			}
		}
		// Every flag is written, including the disabled ones, so unchecked boxes turn their
		// methods off.
		dbAuth.setEnabled(enableDB);
		if (enableDB) {
			// externalAuthName is read as type:name; with "otp:tokens" the type becomes "otp" and
			// the name "tokens", while a value with no colon, or with the colon first, clears both
			// fields.
			if (extraAuthType != null && extraAuthType.indexOf(":") > 0) {
				String[] nameAndType = extraAuthType.split(":");
				dbAuth.setExtraAuthType(nameAndType[0]);
				dbAuth.setExtraAuthName(nameAndType[1]);
			} else {
				dbAuth.setExtraAuthType(null);
				dbAuth.setExtraAuthName(null);
			}
		}
		adAuth.setEnabled(enableAD);
		ldapAuth.setEnabled(enableLDAP);
		radiusAuth.setEnabled(enableRADIUS);
		securIdAuth.setEnabled(enableRSA);
		customAuth.setEnabled(enableCustom);
		authObj.setCellPhoneEnabled(enableCellPhone);
		authObj.setHardwareBindingEnabled(enableHardwareBinding);
		
		VPSConfig.saveConfig();
		
		// restart when the SSO setting has been changed
		if(check){
			VPSUtility.restartSys();
		}
		
		String targetUrl = VPSUtility.determineFileName(request,
					"/jsp/admAuthType")
			+ ".jsp";
		
		
		// Only when SSO was turned on does the forward go to another page instead of the
		// authentication type page.
		if(need2BeRestarted) {
			
			targetUrl = VPSUtility.determineFileName(request,
					"")
			+ "";
			
		}
		
		RequestDispatcher dispatcher = request.getRequestDispatcher(
				targetUrl);
		dispatcher.forward(request, response);
	}
}
