/*
 * Forwards to the admShutdown JSP chosen by determineFileName, and only after that forward returns
 * calls VPSUtility.shutdownSystem, so the shutdown page is dispatched first.
 */
package com.zaldavex.vps.admin.servlet.util;

import com.zaldavex.vps.util.VPSUtility;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SystemShutdown implements ActionHandler {
	public void handleIt(HttpServletRequest request, HttpServletResponse response) 
		throws java.io.IOException, ServletException {
		request.getRequestDispatcher(  
				"/jsp/" + VPSUtility.determineFileName(request, "admShutdown") + ".jsp"	
				).forward(request, response);
		VPSUtility.shutdownSystem();
	}
}
