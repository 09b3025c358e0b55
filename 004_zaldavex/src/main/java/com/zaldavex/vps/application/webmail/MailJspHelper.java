/*
 * Builds JavaScript statements and HTML fragments for webmail JSP pages. It reads request
 * attributes set by earlier processing and session attributes such as the folder, the mail server
 * and a cached message under MAIL_ATTACH_CACHE. Most public methods first call
 * JspHelper.validateSession and write nothing when it fails. mailProcessMessage routes the message
 * page: a cached message wins, and otherwise the message type of the request's EmailEntry selects
 * show, reply or forward output. sendErrorPage stores text under "MSG" and forwards to an error
 * JSP, and mailError prints that attribute back as a script assignment.
 */
package com.zaldavex.vps.application.webmail;

import com.zaldavex.vps.application.util.JspHelper;
import com.zaldavex.vps.util.VPSUtility;
import com.zaldavex.vps.util.db.DbException;
import com.zaldavex.vps.util.db.DbHelper;
import com.zaldavex.vps.util.db.ServerInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;

public class MailJspHelper {

    /**
     * print error to Web Page
     */
    public static void mailError(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException,
            ServletException {

        // The request attribute is checked first, so text stored by sendErrorPage before
        // forwarding wins over a "MSG" query parameter of the same name.
        String msg = (String) request.getAttribute("MSG");
        if (msg == null) {
            msg = request.getParameter("MSG");
        }
        out.println("msg=\"" + VPSUtility.outputReplace(msg, "GBK") + "\";");

    }

    /**
     * Emits the current folder name, then one oneMail(id, sender, subject, date, size) call per
     * entry of the EmailEntry array stored under MAIL_MAIL_LIST_KEY; that attribute must be set
     * before this runs.
     */
    public static void mailList(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException,
            ServletException {

        // check session for validation
        if (!JspHelper.validateSession(request, response)) {
            return;
        }

        EmailEntry emails[] = (EmailEntry[]) request
                .getAttribute(MailKey.MAIL_MAIL_LIST_KEY);
        // getSession(false) does not create a session; it relies on validateSession having passed.
        HttpSession session = request.getSession(false);
        String folder = (String) session.getAttribute(MailKey.MAIL_FOLDER);
        out.println("folder = '" + folder + "';");
        for (int i = 0; i < emails.length; i++) {
            int size;
            EmailEntry one = emails[i];
            String date = (one.getDate() == null) ? "" : one.getDate();
            // Size is shown in whole K using integer division plus one, so 0 and 999 bytes both
            // give 1K, 1000 gives 2K and 2500 gives 3K.
            size = one.getSize() / 1000 + 1;

            out.println("oneMail(" + one.getMailId() + ",'" + one.getSender()
                    + "','" + one.getSubject() + "','" + date + "','" + size
                    + "K" + "');");

        }
    }

    /**
     * Writes serverId and serverName script variables for the login form, taking the id from the
     * request or, failing that, from the session's MailServer.
     */
    public static void mailShowLogin(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException,
            ServletException {
        // check session for validation
        if (!JspHelper.validateSession(request, response)) {
            return;
        }

        // check if this is setup
        String serverId = request.getParameter("serverId");
        // maybe if refresh, probably, server id not exits in request, but it
        // exits in session
        if (serverId == null) {
            // On a refresh the id may be missing from the request, so the MailServer kept in the
            // session supplies it from its ServerInfo.
            HttpSession session = request.getSession(false);
            MailServer mailServer = (MailServer) session
                    .getAttribute(MailKey.MAIL_SERVER_KEY);
            if (mailServer != null) {
                serverId = mailServer.getServerInfo().get(ServerInfo.SERVER_ID);
            }
        }
        // With no id from either place, nothing is written.
        if (serverId == null) {
            return;
        }

        String serverName = null;
        DbHelper dbHelper = null;
        try {
            // get server name
            dbHelper = DbHelper.getInstance();
            ServerInfo si = dbHelper.getServer(serverId);
            serverName = si.get(ServerInfo.SERVER_NAME);

        } catch (DbException e) {
            // do nothing here
        } finally {
            // Closing in finally releases the DbHelper whether or not the lookup succeeded.
            if (dbHelper != null) {
                dbHelper.close();
            }
        }

        out.println("serverId='" + VPSUtility.outputReplace(serverId) + "';");
        out.println("serverName='" + VPSUtility.outputReplace(serverName)
                + "';");

    }

    /**
     * Chooses which message output the page receives, and at most one of the helper methods runs
     * per call.
     */
    public static void mailProcessMessage(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException,
            ServletException {
        // check session for validation
        if (!JspHelper.validateSession(request, response)) {
            return;
        }

        //check if the cache is empty
        HttpSession session = request.getSession(false);
        EmailEntry cachedEmail = (EmailEntry) session
                .getAttribute(MailKey.MAIL_ATTACH_CACHE);
        // A cached message in the session takes precedence over any EmailEntry in the request.
        if (cachedEmail != null) {
            showCacheMail(request, response, out);
            return;
        }

        // get the message from the request
        EmailEntry oneMail = (EmailEntry) request
                .getAttribute(MailKey.EMAIL_ENTRY);

        // if this is not set, then set to show messag
        if (oneMail != null) {
            String msgType = oneMail.getMsgType();
            if (msgType.equals("showMsg")) {
                // "replyMsg" and "replyAllMsg" share one method, which checks the type again to
                // decide whether recipients are added; unknown types write nothing.
                mailShowMessage(request, response, out);
            } else if (msgType.equals("replyMsg")
                    || msgType.equals("replyAllMsg")) {
                mailReplyMessage(request, response, out);
            } else if (msgType.equals("forwardMsg")) {
                mailForwardMessage(request, response, out);
            } else {
                // nothing here
            }
            
        } else {
            // Without a request entry mailShowMessage is still called, but it reads the same
            // attribute and returns without output.
            mailShowMessage(request, response, out);
        }

    }

    /**
     * Returns the raw body text. It returns "" when validation fails, when there is no message, or
     * when the body is null, so callers never receive null.
     */
    public static String mailGetMessageContent(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException,
            ServletException {
        // check session for validation
        if (!JspHelper.validateSession(request, response)) {
            return "";
        }

        HttpSession session = request.getSession(false);
        String content = "";
        
        EmailEntry cachedMail = (EmailEntry) session
                .getAttribute(MailKey.MAIL_ATTACH_CACHE);
        // Uses the same precedence as mailProcessMessage: the cached message first, then the
        // request's EmailEntry.
        if (cachedMail != null) {
            content = cachedMail.getBodyContent();
            content = (content == null) ? "" : content;
        } else {
            // get the message from the request
            EmailEntry mail = (EmailEntry) request
                    .getAttribute(MailKey.EMAIL_ENTRY);
            
            if (mail != null) {
                content = mail.getBodyContent();
                content = (content == null) ? "" : content;
            }
        }
        
        return content;
    }

    public static String mailGetMessageContentInMsgBody(
            HttpServletRequest request, HttpServletResponse response,
            JspWriter out) throws IOException, ServletException {

        // The body is turned into line-wrapped HTML; this is safe to pass because
        // mailGetMessageContent never returns null.
        return mailOutputReplace(mailGetMessageContent(request, response, out));

    }

    /**
     * Lists attachments only from the session cache; without a cached message nothing is written.
     */
    public static void mailGetAttachment(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException,
            ServletException {
        if (!JspHelper.validateSession(request, response)) {
            return;
        }

        EmailEntry cachedMail = (EmailEntry) request.getSession().getAttribute(
                MailKey.MAIL_ATTACH_CACHE);

        if (cachedMail == null)
            return;

        String fileName = null;
        for (int i = 0; i < cachedMail.getAttFileCount(); i++) {
            fileName = VPSUtility.outputReplace(cachedMail.getAttFileName(i));
            // The loop index i is passed as the attachment's position, from 0 to getAttFileCount()
            // - 1.
            out.println("oneAttachFile(" + i + ",'" + fileName + "');");
        }
    }

    private static void mailShowMessage(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException,
            ServletException {

        EmailEntry email = (EmailEntry) request
                .getAttribute(MailKey.EMAIL_ENTRY);
        // without an email entry there is nothing to show
        if (email == null) {
            return;
        }

        String date = (email.getDate() == null) ? "" : email.getDate();
        int no = email.getMailId();
        String sender = email.getSender();
        String subject = email.getSubject();
        String recipient = VPSUtility.outputReplace(email.getRecipient());

        // Arguments are message(No, sender, subject, date, recipient); a null date is sent as an
        // empty string.
        out.println("message(" + no + ",'" + sender + "','" + subject + "','"
                + date + "', '" + recipient + "');");
        out.println("msgType='" + email.getMsgType() + "';");

        String fileName = null;

        for (int i = 0; i < email.getAttFileCount(); i++) {
            fileName = VPSUtility.outputReplace(email.getAttFileName(i));
            out.println("oneAttachFile(" + i + ",'" + fileName + "');");
        }
    }

    private static void mailReplyMessage(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException,
            ServletException {

        EmailEntry email = (EmailEntry) request
                .getAttribute(MailKey.EMAIL_ENTRY);

        // without an email entry there is nothing to set
        if (email == null) {
            return;
        }

        int no = email.getMailId();
        String sender = email.getSender();
        String subject = email.getSubject();
        // replyTo starts as the sender alone; for "replyAllMsg" a non-empty recipient list is
        // appended, so sender "a@x" and recipients "b@y" give "a@x, b@y".
        String replyTo = (sender);

        if (email.getMsgType().equals("replyAllMsg")) {
            String recipient = email.getRecipient();
            if (recipient != null && !recipient.equals("")) {
                replyTo += ", " + VPSUtility.outputReplace(recipient);
            }
        }

        /*
         * parameter to this message : message(No, sender, subject, date,
         * replyTo)
         */
        out.println("message(" + no + ",'" + sender + "','" + subject + "', "
                + "null" + ", '" + replyTo + "');");
        // The date slot is the literal null, which distinguishes reply output from the show output
        // above.
        out.println("msgType='" + email.getMsgType() + "';");

    }

    private static void mailForwardMessage(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException,
            ServletException {

        EmailEntry email = (EmailEntry) request
                .getAttribute(MailKey.EMAIL_ENTRY);

        // without an email entry there is nothing to set
        if (email == null) {
            return;
        }

        int no = email.getMailId();
        String sender = email.getSender();
        String subject = email.getSubject();

        // A forward has no prefilled recipients, so the replyTo slot is an empty string.
        out.println("message(" + no + ",'" + sender + "','" + subject + "', "
                + "null" + ", '" + "" + "')");
        out.println("msgType='" + email.getMsgType() + "';");

        // Clears the body on the shared request entry, so a later mailGetMessageContent call in
        // the same request returns "" for a forward. mailProcessMessage must therefore run before
        // the body is fetched.
        email.setBodyContent("");
    }

    /**
     * Writes the cached draft back to the page: cached=true, an empty date, cc and bcc only when
     * they are non-null, and its attachment list.
     */
    private static void showCacheMail(HttpServletRequest request,
            HttpServletResponse response, JspWriter out) throws IOException,
            ServletException {
        EmailEntry cachedEmail = (EmailEntry) request
                .getSession(false).getAttribute(MailKey.MAIL_ATTACH_CACHE);
        if (cachedEmail == null) {
            return;
        }

        int no = cachedEmail.getMailId();
        String sender = cachedEmail.getSender();
        String subject = cachedEmail.getSubject();
        String recipient = VPSUtility.outputReplace(cachedEmail.getRecipient());
        // The cached flag lets the page tell restored draft data apart from a message read from
        // the server.
        out.println("cached=true;");
        out.println("message(" + no + ",'" + VPSUtility.outputReplace(sender) + "','" + VPSUtility.outputReplace(subject)
                + "', '', '" + recipient + "');");
        out.println("msgType='" + cachedEmail.getMsgType() + "';");

        String cc = cachedEmail.getCc();
        String bcc = cachedEmail.getBcc();

        if (cc != null) {
            out.println("cc='" + VPSUtility.outputReplace(cc) + "';");
        }
        if (bcc != null) {
            out.println("bcc='" + VPSUtility.outputReplace(bcc) + "';");
        }

        for (int i = 0; i < cachedEmail.getAttFileCount(); i++) {
            out
                    .println("oneAttachFile(" + i + ",'"
                            + VPSUtility.outputReplace(cachedEmail.getAttFileName(i))
                            + "');");
        }

    }

    /**
     * Converts text to HTML by wrapping each line in <br>…</br>, and empty input gives "".
     */
    private static String mailOutputReplace(String s) {

        String html = "";

        // readLine splits on \n, \r or \r\n, so every line-ending style yields the same lines.
        BufferedReader in = new BufferedReader(new StringReader(s));
        String line;
        try {
            while ((line = in.readLine()) != null) {
                // '&' is replaced before '<' so the "&lt;" produced is not escaped again; "a<b &
                // c" becomes "<br>a&lt;b &amp; c</br>".
                html = html + "<br>" + line.replace("&", "&amp;").replace("<", "&lt;") + "</br>";
            }
        } catch (Exception ev) {
            // Calling close on a BufferedReader more than once has no further effect, so the
            // repeated closes here and below do not fail.
            try {
                in.close();
            } catch (Exception ev0) {

            }
        } finally {
            try {
                in.close();
            } catch (Exception ev0) {

            }
        }
        try {
            in.close();
        } catch (Exception ev) {

        }
        return html;
    }

    /**
     * Passes a null link, so a visitor with no logged-in user is sent back to "/index.jsp".
     */
    public static void sendErrorPage(HttpServletRequest request,
            HttpServletResponse response, String errorMessage) {
        sendErrorPage(request, response, errorMessage, null);
    }

    /**
     * Send an error page msg, using link as the link back from the error page
     * when no user is logged in
     */
    public static void sendErrorPage(HttpServletRequest request,
            HttpServletResponse response, String errorMessage, String link) {
        try {
            // \r\n is replaced first so a two-character line break becomes one <BR>; "a\r\nb"
            // gives "a<BR>b" and not "a<BR><BR>b".
            errorMessage = errorMessage.replaceAll("\r\n", "<BR>").replaceAll(
                    "\r", "<BR>").replaceAll("\n", "<BR>");
            request.setAttribute("MSG", errorMessage);
            // Without a user id the frameless application error page is used together with a LINK
            // attribute; a logged-in user gets the webmail MailError page instead.
            if (JspHelper.getUserId(request) == null) {
                // determineFileName receives the base path without an extension, and ".jsp" is
                // appended to its result.
                String jspFileName = VPSUtility.determineFileName(request,
                        "/jsp/AppErrorNoFrame")
                        + ".jsp";
                if (link == null) {
                    link = "/index.jsp";
                }
                request.setAttribute("LINK", link);
                request.getRequestDispatcher(jspFileName).forward(request,
                        response);
                return;
            } else {
                String jspFileName = VPSUtility.determineFileName(request,
                        "/jsp/webmail/MailError")
                        + ".jsp";
                request.getRequestDispatcher(jspFileName).forward(request,
                        response);
            }
        } catch (Exception ev) {
            // do nothing
        }
    }

}
