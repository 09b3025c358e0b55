package com.zaldavex.vps.application.servlet;

import com.zaldavex.vps.application.util.AppRequestHandler;
import com.zaldavex.vps.util.ApacheSessionHelper;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The user portal: /servlet/AppServlet?handler=NAME, and /servlet/AppServlet/PATH for the relay
 * to a registered PC. AppRequestHandler picks the handler.
 */
public class AppServlet extends HttpServlet
{
    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);
        // the portal's session manager, through which UserList finds a user's HTTP session
        try {
            ApacheSessionHelper.getInstance(config);
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    public void doGet(HttpServletRequest req, HttpServletResponse res)
                       throws IOException, ServletException
    {
        new AppRequestHandler(req, res);
    }

    public void doPost(HttpServletRequest req, HttpServletResponse res)
                       throws IOException, ServletException
    {
        new AppRequestHandler(req, res);
    }
}
