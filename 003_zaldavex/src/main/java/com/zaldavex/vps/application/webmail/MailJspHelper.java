/*
 * Writes JavaScript statements into webmail JSP pages, built from EmailEntry objects that earlier
 * code placed in request attributes or in the session, and forwards mail errors to an error page.
 * Most public helpers first call JspHelper.validateSession and return without output when it
 * fails. Message views prefer an entry cached in the session under ATTACH_CACHE_KEY over the
 * request's ENTRY_KEY entry. Most text values pass through jsEscape before being placed in
 * single-quoted JavaScript literals, and message bodies become HTML lines through toBrLines.
 * sendErrorPage stores the error text in the MSG request attribute that mailError reads back.
 */
package com.zaldavex.vps.application.webmail;

import com.zaldavex.vps.application.util.JspHelper;
import com.zaldavex.vps.util.StringUtil;
import com.zaldavex.vps.util.db.DatabaseManager;
import com.zaldavex.vps.util.db.DbException;
import com.zaldavex.vps.util.db.ServerInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;

/**
 * All members are static; each public helper takes the page's request, response and JspWriter and
 * writes its output directly.
 */
public class MailJspHelper
{
    public static void mailError (HttpServletRequest request,
                                  HttpServletResponse response,
                                  JspWriter out) throws IOException, ServletException
    {
        // The MSG attribute set by sendErrorPage on a forwarded request takes precedence, and the
        // MSG request parameter is only a fallback.
        String msg = (String)request.getAttribute ("MSG");

        if (msg == null)
            msg = request.getParameter ("MSG");

        // The value is written as a double-quoted JavaScript string through StringUtil.encode with
        // the GBK charset name; msg can still be null here when neither source is set.
        out.println ("msg=\"" + StringUtil.encode(msg,"GBK") + "\";");
    }

    public static void mailList (HttpServletRequest request,
                                 HttpServletResponse response,
                                 JspWriter out) throws IOException, ServletException
    {
        // Returns with no output when JspHelper.validateSession rejects the request.
        if (!JspHelper.validateSession (request, response))
            return;

        // The rows come from the request attribute MAIL_LIST_KEY, so output depends on earlier
        // code having stored that array on this same request.
        EmailEntry [] emailList =
            (EmailEntry[])
                request.getAttribute (MailSessionKeys.MAIL_LIST_KEY);

        String folder = (String) request.getSession (false).getAttribute (MailSessionKeys.FOLDER_KEY);

        out.println ("folder = '" + folder + "';");

        for (int i = 0; i < emailList.length; i++)
        {
            EmailEntry entry = emailList [i];
            // A missing date becomes an empty string so the generated call always gets a string
            // literal.
            String date = entry.getDate() == null ? "" : entry.getDate();
            int size = entry.getSize();

            // Integer division rounds down and the +1 lifts the result, so 2500 becomes 3, and
            // both 0 and 999 become 1; the number is then shown with a K suffix.
            size = size / 1000 + 1;

            // Each entry becomes one oneMail(id, sender, subject, date, size) call, with the
            // numeric id written unquoted.
            out.println ("oneMail(" + entry.getMailId() + ",'" + jsEscape (entry.getSender()) + "','" + jsEscape (entry.getSubject()) + "','" +
                         jsEscape (date) + "','" + size + "K" + "');");
        }
    }

    public static void mailShowLogin (HttpServletRequest request,
                                      HttpServletResponse response,
                                      JspWriter out) throws IOException, ServletException
    {
        if (!JspHelper.validateSession (request, response))
            return;

        // An explicit serverId parameter wins; otherwise the id is field 0 of the ServerInfo
        // belonging to the MailServer stored in the session.
        String serverId = request.getParameter ("serverId");

        if (serverId == null)
        {
            MailServer server = (MailServer)request.getSession (false).getAttribute (MailSessionKeys.SERVER_KEY);

            if (server != null)
            {
                ServerInfo serverInfo = server.getServerInfo();
                serverId = serverInfo.getField (0);
            }
        }

        // With no id from either source nothing is written.
        if (serverId == null)
            return;

        String serverName = null;

        DatabaseManager db = null;

        // Field 1 of the database server record is the display name; a DbException is dropped,
        // leaving serverName null for StringUtil.toDisplayString.
        try
        {
            db = DatabaseManager.getInstance ();
            ServerInfo server = db.getServer (serverId);

            serverName = server.getField (1);
        }
        catch (DbException ex)
        {
        }
        finally
        {
            // db is non-null only once getInstance succeeded, and it is closed whether or not the
            // lookup threw.
            if (db != null)
                db.close();
        }

        out.println ("serverId='" + jsEscape (serverId) + "';");
        out.println ("serverName='" + StringUtil.toDisplayString (serverName) + "';");
    }

    public static void mailProcessMessage (HttpServletRequest request,
                                           HttpServletResponse response,
                                           JspWriter out) throws IOException, ServletException
    {
        if (!JspHelper.validateSession (request, response))
            return;

        HttpSession session = request.getSession (false);
        // A message cached in the session overrides the request entry, and showCachedMessage
        // handles it entirely.
        EmailEntry cacheEntry = (EmailEntry) session.getAttribute (MailSessionKeys.ATTACH_CACHE_KEY);

        if (cacheEntry != null)
        {
            showCachedMessage (request, response, out);
            return;
        }

        EmailEntry entry = (EmailEntry) request.getAttribute (MailSessionKeys.ENTRY_KEY);

        // With no request entry showMessage is still called, but it writes nothing because it
        // reads the same missing attribute.
        if (entry != null)
        {
            // The type picks the writer: MSG_SHOW shows, MSG_REPLY and MSG_REPLY_ALL reply,
            // MSG_FORWARD forwards; any other type writes nothing.
            String msgType = entry.getMsgType();

            if (msgType.equals (EmailEntry.MSG_SHOW))
                showMessage (request, response, out);
            else if (msgType.equals (EmailEntry.MSG_REPLY) ||
                     msgType.equals (EmailEntry.MSG_REPLY_ALL))
                replyMessage (request, response, out);
            else if (msgType.equals (EmailEntry.MSG_FORWARD))
                forwardMessage (request, response, out);
        }
        else
            showMessage (request, response, out);
    }

    /**
     * Returns the body text and never null: an empty string when the session check fails, when no
     * entry exists, or when the body is null. The session cache is checked before the request
     * entry, in the same order as mailProcessMessage.
     */
    public static String mailGetMessageContent (HttpServletRequest request,
                                                HttpServletResponse response,
                                                JspWriter out) throws IOException, ServletException
    {
        if (!JspHelper.validateSession (request, response))
            return "";

        HttpSession session = request.getSession (false);
        String text = "";

        EmailEntry cached = (EmailEntry) session.getAttribute (MailSessionKeys.ATTACH_CACHE_KEY);

        if (cached != null)
            text = cached.getBodyContent() == null ? "" : cached.getBodyContent();
        else
        {
            EmailEntry entry = (EmailEntry) request.getAttribute (MailSessionKeys.ENTRY_KEY);

            if (entry != null)
            {
                text = entry.getBodyContent();

                if (text == null)
                    text = "";
            }
        }

        return text;
    }

    public static String mailGetMessageContentInMsgBody (HttpServletRequest request,
                                                  HttpServletResponse response,
                                                  JspWriter out) throws IOException, ServletException
    {
        // mailGetMessageContent never returns null, so toBrLines always gets a readable string.
        String text = mailGetMessageContent (request, response, out);

        return toBrLines (text);
    }

    public static void mailGetAttachment (HttpServletRequest request,
                                          HttpServletResponse response,
                                          JspWriter out) throws IOException, ServletException
    {
        if (!JspHelper.validateSession (request, response))
            return;

        // Only the session-cached message is listed, one oneAttachFile(index, name) call per
        // attachment; without a cache nothing is written.
        EmailEntry cached = (EmailEntry) request.getSession().getAttribute (MailSessionKeys.ATTACH_CACHE_KEY);

        if (cached == null)
            return;

        for (int  i = 0; i < cached.getAttachmentCount(); i++)
        {
            String attName = cached.getAttachment (i);

            out.println ("oneAttachFile(" + i + ",'" + attName + "');");
        }
    }
    /**
     * Writes a message(id, sender, subject, date, recipient) call for the request entry, then its
     * type, then one oneAttachFile call per attachment indexed from 0.
     */
    private static void showMessage (HttpServletRequest request,
                                     HttpServletResponse response,
                                     JspWriter out) throws IOException, ServletException
    {
        EmailEntry entry =(EmailEntry) request.getAttribute (MailSessionKeys.ENTRY_KEY);

        if (entry != null)
        {
            String date = entry.getDate() == null ? "" : entry.getDate();
            int mailId = entry.getMailId();
            String sender = entry.getSender();
            String subject = entry.getSubject();
            String recipient = entry.getRecipient();

            out.println ("message(" + mailId + ",'" + jsEscape (sender) + "','" + jsEscape (subject) +
                         "','" + jsEscape (date) + "', '" + jsEscape (recipient) + "');");
            out.println ("msgType='" + entry.getMsgType() + "';");

            for (int  i = 0; i < entry.getAttachmentCount(); i++)
            {
                String attName = entry.getAttachment (i);

                out.println ("oneAttachFile(" + i + ",'" + jsEscape (attName) + "');");
            }
        }
    }

    /**
     * The reply goes to the original sender; for MSG_REPLY_ALL the original recipients are
     * appended, so sender A with recipients B, C gives "A, B, C". The date argument is the
     * JavaScript null literal.
     */
    private static void replyMessage (HttpServletRequest request,
                                      HttpServletResponse response,
                                      JspWriter out) throws IOException, ServletException
    {
        EmailEntry entry = (EmailEntry) request.getAttribute (MailSessionKeys.ENTRY_KEY);

        if (entry != null)
        {
            int mailId = entry.getMailId();
            String sender = entry.getSender();
            String subject = entry.getSubject();
            String recipient = sender;

            if (entry.getMsgType().equals (EmailEntry.MSG_REPLY_ALL))
            {
                String to = entry.getRecipient();

                // A null or empty recipient list leaves just the sender, so no trailing comma
                // appears.
                if (to != null && to.length() != 0)
                    recipient += ", " + to;
            }

            out.println ("message(" + mailId + ",'" + jsEscape (sender) + "','" + jsEscape (subject) + "', null, '" + jsEscape (recipient) + "');");
            out.println ("msgType='" + entry.getMsgType() + "';");
        }
    }

    /**
     * Writes the forward header with a null date and an empty recipient, since the forward's
     * recipients are chosen by the user.
     */
    private static void forwardMessage (HttpServletRequest request,
                                        HttpServletResponse response,
                                        JspWriter out) throws IOException, ServletException
    {
        EmailEntry entry = (EmailEntry) request.getAttribute (MailSessionKeys.ENTRY_KEY);

        if (entry != null)
        {
            int mailId = entry.getMailId();
            String sender = entry.getSender();
            String subject = entry.getSubject();

            out.println ("message(" + mailId + ",'" + sender + "','" + subject + "', null, '')");
            out.println ("msgType='" + entry.getMsgType() + "';");

            // This clears the body on the same request attribute that mailGetMessageContent reads,
            // so calling that after this on the same request yields an empty string.
            entry.setBodyContent ("");
        }
    }

    /**
     * Sets cached=true first, passes an empty string as the date, adds cc and bcc assignments only
     * when those fields are non-null, and lists the cached attachments.
     */
    private static void showCachedMessage (HttpServletRequest request,
                                          HttpServletResponse response,
                                          JspWriter out) throws IOException, ServletException
    {
        EmailEntry cached = (EmailEntry) request.getSession (false).getAttribute (MailSessionKeys.ATTACH_CACHE_KEY);

        if (cached != null)
        {
            int mailId = cached.getMailId();
            String sender = cached.getSender();
            String subject = cached.getSubject();
            String recipient = cached.getRecipient();

            out.println ("cached=true;");
            out.println ("message(" + mailId + ",'" + jsEscape (sender) + "','" + jsEscape (subject) + "', '', '" + jsEscape (recipient) + "');");
            out.println ("msgType='" + cached.getMsgType() + "';");

            String cc = cached.getCc();
            String bcc = cached.getBcc();

            if (cc != null)
                out.println ("cc='" + jsEscape (cc) + "';");

            if (bcc != null)
                out.println ("bcc='" + jsEscape (bcc) + "';");

            for (int  i = 0; i < cached.getAttachmentCount(); i++)
                out.println ("oneAttachFile(" + i + ",'" + jsEscape (cached.getAttachment(i)) + "');");
        }
    }

    /**
     * Wraps each line of plain text in <br>...</br>. readLine splits on \n, \r or \r\n, so
     * "a\r\nb" gives <br>a</br><br>b</br>, and empty text gives an empty string.
     */
    private static String toBrLines (String text)
    {
        String result = "";
        BufferedReader reader = new BufferedReader (new StringReader (text));
        String line;

        // An exception while reading ends the loop, and the lines gathered so far are returned.
        try
        {
            do
            {
                line = reader.readLine();

                if (line != null)
                    result += "<br>" + line.replace("&", "&amp;").replace("<", "&lt;") + "</br>";
            }
            while (line != null);
        }
        catch (Exception e)
        {
        }
        finally
        {
            try
            {
                reader.close();
            }
            catch (Exception e)
            {
            }
        }

        return result;
    }

    private static String jsEscape (String s)
    {
        // String.valueOf turns null into the text "null", so a missing field shows up as null in
        // the page.
        String str = String.valueOf (s);
        StringBuffer sb = new StringBuffer (str.length());

        for (int i = 0; i < str.length(); i++)
        {
            char c = str.charAt (i);

            if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' ||
                c < 0x20 || c == '\u2028' || c == '\u2029')
                sb.append ("\\u").append (Integer.toHexString (c | 0x10000).substring (1));
            else
                sb.append (c);
        }

        return sb.toString();
    }

    /** 将邮件操作过程中的错误信息发送到错误页面（MailError.jsp）上显示。
     * 
     * @param request 请求。
     * @param response 响应。
     * @param msg 错误信息。
     */
    public static void sendErrorPage (HttpServletRequest request,
                                      HttpServletResponse response,
                                      String msg)
    {
        // Passes a null backUrl, which becomes /index.jsp only on the no-user path.
        sendErrorPage (request, response, msg, null);
    }

    /** 将邮件操作过程中的错误信息发送到错误页面（MailError.jsp）上显示。
     * 
     * @param request 请求。
     * @param response 响应。
     * @param msg 错误信息。
     * @param backUrl 错误页面返回上一页的目标。
     */
    public static void sendErrorPage (HttpServletRequest request,
                                      HttpServletResponse response,
                                      String msg,
                                      String backUrl)
    {
        // Any exception raised while building the message or forwarding is caught and dropped, so
        // the caller gets no sign that the error page was not shown.
        try
        {
            // All three line-break styles become <BR>; \r\n is replaced first so a Windows line
            // ending yields one <BR>, not two.
            request.setAttribute ("MSG", msg.replaceAll ("\r\n", "<BR>").replaceAll ("\r", "<BR>").replaceAll ("\n", "<BR>"));

            // When JspHelper.getUserId returns null, the frameless application error page is used
            // with a LINK target; otherwise the webmail MailError page is used without one.
            if (JspHelper.getUserId (request) == null)
            {
                String goJsp = StringUtil.localizePath (request, "/jsp/AppErrorNoFrame") + ".jsp";

                if (backUrl == null)
                    backUrl = "/index.jsp";

                request.setAttribute ("LINK", backUrl);
                request.getRequestDispatcher (goJsp).forward (request, response);
            }
            else
            {
                String errJsp = StringUtil.localizePath (request, "/jsp/webmail/MailError") + ".jsp";

                request.getRequestDispatcher (errJsp).forward (request, response);
            }
        }
        catch (Exception e)
        {
        }
    }
}
