package com.zaldavex.vps.application.servlet;

import com.zaldavex.vps.application.util.AppRequestHandler;
import com.zaldavex.vps.util.ApacheSessionHelper;

import java.io.IOException;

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
    /** The portal's session manager is the one VPS sessions open their HTTP sessions in. */
    public void init() throws ServletException
    {
        try
        {
            ApacheSessionHelper.getInstance(getServletConfig());
        }
        catch (Exception e)
        {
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
