/*
 * Contract for the admin actions: each one takes the servlet request and answers it through the
 * given response.
 */
package com.zaldavex.vps.admin.servlet.util;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ActionHandler {
	public void handleIt(HttpServletRequest request, HttpServletResponse response) 
			throws ServletException, IOException;
}
