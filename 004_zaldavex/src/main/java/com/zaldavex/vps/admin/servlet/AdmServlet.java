package com.zaldavex.vps.admin.servlet;

import com.zaldavex.vps.admin.util.AdminRequestRouter;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The admin pages' entry: /servlet/AdmServlet?handler=NAME. The request keeps
 * the container's default character decoding; the handlers decode their own
 * parameters where they need to.
 */
public class AdmServlet extends HttpServlet {

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		new AdminRequestRouter(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		new AdminRequestRouter(request, response);
	}
}
