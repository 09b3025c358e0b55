package com.zaldavex.vps.application.servlet;

import com.zaldavex.vps.application.webmail.MailHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Webmail: /servlet/MailServlet?handler=mailLogin|mailFolder|mailShow|... ; MailHandler does the
 * command.
 */
public class MailServlet extends HttpServlet
{
    public void doGet(HttpServletRequest req, HttpServletResponse res)
                       throws IOException, ServletException
    {
        new MailHandler(req, res).handleIt();
    }

    public void doPost(HttpServletRequest req, HttpServletResponse res)
                       throws IOException, ServletException
    {
        new MailHandler(req, res).handleIt();
    }
}
