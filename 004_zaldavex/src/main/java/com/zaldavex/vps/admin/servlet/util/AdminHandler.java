/*
 * Handles admin profile commands selected by the cmd parameter: changing the administrator
 * password, or storing a new admin login name and email. The password path checks the old password
 * against the stored encrypted value and requires the new password to be entered twice
 * identically. It encrypts the new password, saves the configuration and forwards to a page.
 * Missing or unknown commands produce an error page through JspHelper.
 */
package com.zaldavex.vps.admin.servlet.util;

import com.elvivik.crypto.Encryptogram;
import com.zaldavex.vps.admin.util.JspHelper;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.VPSMessage;
import com.zaldavex.vps.util.VPSUtility;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AdminHandler implements ActionHandler {
	public void handleIt(HttpServletRequest request, HttpServletResponse response) 
			throws ServletException, IOException {
		String cmd = request.getParameter("cmd");
		VPSMessage vpsMessageObject = VPSUtility.getVpsMessageObject(request);
		// A missing cmd is rejected before any equals call, which would otherwise throw a
		// NullPointerException.
		if (cmd == null) {
			JspHelper.sendError(request, response, 
					vpsMessageObject.ERROR_TITLE, 
					vpsMessageObject.MSG_ADM_NO_ACTION_CMD, false);
			return;
		}
		if (cmd.equals("")) {
			String oldAdmPw = request.getParameter("password3");
			String admPassword = request.getParameter("password");
			String confirmAdmPassword = 
				request.getParameter("password2");
			// A missing old password gets the same message as a wrong one, so the page does not
			// tell the two cases apart.
			if (oldAdmPw == null) {
				JspHelper.sendError(request, response, 
						vpsMessageObject.ERROR_TITLE,
						vpsMessageObject.MSG_ADM_OLD_PW_FAIL, false);
				return;
			}
			// Both new entries must be present, non-empty and identical; for example "abc" and
			// "abd" fail here, before the old password is checked.
			if (admPassword == null 
					|| admPassword.equals("")
					|| confirmAdmPassword == null
					|| confirmAdmPassword.equals("")
					|| ! admPassword.equals(confirmAdmPassword)) {
				JspHelper.sendError(request, response,
						vpsMessageObject.ERROR_TITLE,
						vpsMessageObject.MSG_ADM_PW_UNMATCHED, false);
				return;
			}
			String cryptPassString = 
				VPSConfig.getAttribute("SYS_ADMIN_PASSWORD");
			if (!VPSUtility.checkPassword(oldAdmPw, cryptPassString)) {
				JspHelper.sendError(request, response, 
						vpsMessageObject.ERROR_TITLE,
						vpsMessageObject.MSG_ADM_OLD_PW_FAIL, false);
				return;
			}
			String encrypt;
			// The external algorithm with CUSTOMER_CRYPTO_KEY is chosen only when
			// EXTERNAL_CRYPTO_ALG is set and is not "0"; any other setting falls back to the
			// built-in routine below.
			if(VPSConfig.getAttribute("EXTERNAL_CRYPTO_ALG")!=null
			   &&!""
				.equals(VPSConfig.getAttribute("EXTERNAL_CRYPTO_ALG"))&&
				!"0".equals(VPSConfig.getAttribute("EXTERNAL_CRYPTO_ALG")) &&
				!""
				.equals(VPSConfig.getAttribute("EXTERNAL_CRYPTO_ALG"))){
				 String key=VPSConfig.getAttribute("CUSTOMER_CRYPTO_KEY");
				
				 // Any encryption failure is wrapped in a ServletException before the
				 // configuration is touched, so the stored password stays unchanged.
				 try {
					encrypt=Encryptogram.encryptOp(admPassword,
						key);
				} catch (Exception e) {
					e.printStackTrace();
					throw new ServletException(e);
				}
			}else{
			    //encrypt admPassword;
			    encrypt = VPSUtility.myCrypto(
			            100,
			            admPassword, "123456", 
			            20); 
			}
			// change property
			VPSConfig.setAttribute("SYS_ADMIN_PASSWORD", 
					encrypt);
			VPSConfig.saveConfig();
			
			RequestDispatcher dispatcher = 
				request.getRequestDispatcher(
						"" 
						+ VPSUtility.determineFileName(request, 
								"")
						+ "");
			dispatcher.forward(request, response);
		} else if (cmd.equals("")) {
			String newAdmName = request.getParameter("admLoginName");
			String newAdmMaster = request.getParameter("admMaster");
			// Values are stored as submitted, so a missing parameter passes null to setAttribute.
			VPSConfig.setAttribute("SYS_ADMIN_NAME", 
					newAdmName);
			VPSConfig.setAttribute("SYS_ADM_EMAIL", 
					newAdmMaster);
			VPSConfig.saveConfig();
			String targetUrl = "" 
						+ VPSUtility.determineFileName(request, 
								"")
						+ "";
			// sendError also renders the success page, here with SUCCESS_TITLE and a target URL to
			// continue to.
			JspHelper.sendError(request, response, 
					vpsMessageObject.SUCCESS_TITLE, 
					vpsMessageObject.MSG_ADM_MOD_ADM_PROF_OK, targetUrl, 
					false);
		} else {
			JspHelper.sendError(request, response, 
					vpsMessageObject.ERROR_TITLE, 
					vpsMessageObject.MSG_ADM_NO_ACTION_CMD, false);
			return;
		}
	}
}
