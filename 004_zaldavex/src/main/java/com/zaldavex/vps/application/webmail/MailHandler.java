/*
 * Serves one webmail HTTP request: after the session check, the "handler" parameter picks an
 * action that logs in to a mail server, lists or deletes messages, shows one message, builds and
 * sends mail, or manages uploaded attachments. The connected MailServer is kept in the HTTP
 * session under MAIL_SERVER and every other action reads it from there, so login has to happen
 * first; the folder name is kept under FOLDER. Outgoing attachments are staged as files in the
 * server's attachment folder and tracked by an EmailEntry under MAIL_ATTACH_CACHE, which
 * showAttachment creates, upload and remove edit, composeMail sends and clears, and showFolder
 * discards. Results reach the user by forwarding to JSP pages or through error pages that link
 * back to the login page.
 */
package com.zaldavex.vps.application.webmail;

import com.zaldavex.vps.application.util.JspHelper;
import com.zaldavex.vps.util.MultipartParser;
import com.zaldavex.vps.util.UploadFile;
import com.zaldavex.vps.util.VPSLogger;
import com.zaldavex.vps.util.VPSMessage;
import com.zaldavex.vps.util.VPSUtility;
import com.zaldavex.vps.util.db.DbException;
import com.zaldavex.vps.util.db.DbHelper;
import com.zaldavex.vps.util.db.ServerInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Transport;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * An instance is bound to the request and response given to its constructor; every action reads
 * parameters from and writes output to that one pair.
 */
public class MailHandler {
    private HttpServletRequest req;

    private HttpServletResponse resp;

    public MailHandler(HttpServletRequest request, HttpServletResponse response) {
        this.req = request;
        this.resp = response;
    }

    /**
     * Returns at once, doing nothing more here, when JspHelper.validateSession reports false.
     */
    public void handleIt() throws ServletException, IOException {
        if (!JspHelper.validateSession(req, resp)) {
            return;
        }
        // The encoding is set before the first getParameter call because a request's character
        // encoding only applies to parameters read after it is set; outgoing subject and body are
        // also encoded as GBK.
        req.setCharacterEncoding("GBK");
        try {
            // Several commands share one method: showReplyMail, showReplyAllMail and
            // showForwardMail all call showMessage with the command, mailCompose, doReplyMail and
            // doForwardMail all send through composeMail, and cancelAttachment and doneAttachment
            // both just return to the compose page. A missing or unknown handler gets the
            // BAD_COMMAND error page.
            String cmd = req.getParameter("handler");            
            if ("mailLogin".equals(cmd)) {
                doLogin();
            } else if ("mailLogout".equals(cmd)) {
                doLogout();
            } else if ("mailFolder".equals(cmd)) {
                showFolder();
            } else if ("mailDelete".equals(cmd)) {
                deleteMail();
            } else if ("mailShow".equals(cmd)) {
                showMail();
            } else if ("showComposeMail".equals(cmd)) {
                showComposeMail();
            } else if ("mailCompose".equals(cmd)) { // submit on compose page
                composeMail(cmd);
            } else if ("mailAttach".equals(cmd)) {
                downloadAttachement();
            } else if ("showReplyMail".equals(cmd)) { // reply: show message on compose page 
                showMessage(cmd);
            } else if ("showReplyAllMail".equals(cmd)) { // replyAll: show message on compose page
                showMessage(cmd);
            } else if ("doReplyMail".equals(cmd)) {
                composeMail(cmd);
            } else if ("showForwardMail".equals(cmd)) {
                showMessage(cmd);
            } else if ("doForwardMail".equals(cmd)) {
                composeMail(cmd);
            } else if ("showAttachment".equals(cmd)) {
                showAttachment();
            } else if ("uploadAttachment".equals(cmd)) {
                uploadAttachment();
            } else if ("removeAttachment".equals(cmd)) {
                removeAttachment();
            } else if ("cancelAttachment".equals(cmd)) {
                backToMessage();
            } else if ("doneAttachment".equals(cmd)) {
                backToMessage();
            }
            else {
                VPSMessage tmpVpsMessage = VPSUtility.getVpsMessageObject(req);
                String tmpUrl = new StringBuffer().append(VPSUtility.determineFileName(req, "/rap/jsp/webmail/MailLogin"))
                                                  .append(".jsp").toString();
                JspHelper.sendErrorPageNoFrame(req, resp, tmpVpsMessage.BAD_COMMAND, tmpUrl);                                
            }
        } catch (Exception e) {
            // Any exception escaping an action, including number parsing errors on msgId, is
            // logged and its message shown on an error page whose link leads to the login page.
            VPSLogger.log(e);
            String tmpUrl = new StringBuffer().append(VPSUtility.determineFileName(req, "/rap/jsp/webmail/MailLogin"))
                                               .append(".jsp").toString();
            JspHelper.sendErrorPageNoFrame(req, resp, e.getMessage(), tmpUrl);
        }
    }

    /**
     * Validates the login form, looks up the server record by serverId, connects a new MailServer
     * with the given credentials and sender, stores it in the session and then shows the folder
     * list. The DbHelper is closed in the finally block on every path, including the early
     * returns.
     */
    private void doLogin() throws ServletException, IOException, DbException, MessagingException {
        VPSMessage tmpVpsMessage = VPSUtility.getVpsMessageObject(req);

        String userId = req.getParameter("userId");
        String tmpPassword = req.getParameter("password");
        String tmpSender = req.getParameter("sender");
        String tmpServerId = req.getParameter("serverId");
        // The error page link carries serverId back to the login page so the same server stays
        // selected on retry.
        String tmpUrl = new StringBuffer().append(VPSUtility.determineFileName(req, "/rap/jsp/webmail/MailLogin"))
                                               .append(".jsp?serverId=")
                                               .append(tmpServerId)                                               
                                               .toString();
                                               
        // Trimming happens inside the condition, so later code uses the trimmed values, e.g. " bob
        // " becomes "bob"; an all-blank field counts as missing. The sender is not checked and may
        // reach MailServer as null.
        if (userId == null || ((userId = userId.trim()).length() == 0)
         || tmpServerId == null || ((tmpServerId = tmpServerId.trim()).length() == 0)
         || tmpPassword == null || ((tmpPassword = tmpPassword.trim()).length() == 0)) {
            JspHelper.sendErrorPageNoFrame(req, resp, tmpVpsMessage.BAD_COMMAND, tmpUrl);
            return;
        }

        DbHelper dbHelper = null;
        try {
            dbHelper = DbHelper.getInstance();
            ServerInfo server = dbHelper.getServer(tmpServerId);
            // An unknown serverId gets the same BAD_COMMAND page as missing fields.
            if (server == null) {
                JspHelper.sendErrorPageNoFrame(req, resp, tmpVpsMessage.BAD_COMMAND, tmpUrl);
                return;
            }

            MailServer mailServer = new MailServer(server, userId, tmpPassword, tmpSender);
            try {
                // Only a MessagingException from connect is turned into the login error page;
                // other failures propagate to handleIt's generic handler.
                mailServer.connect();
            }
            catch (MessagingException e) {
                JspHelper.sendErrorPageNoFrame(req, resp, tmpVpsMessage.MSG_LOGIN_ERR, tmpUrl);                
                return;       
            }
            HttpSession session = req.getSession(false);
            // The server is stored only after connect succeeds, so this path never puts an
            // unconnected MailServer into the session.
            session.setAttribute("MAIL_SERVER", mailServer);
            showFolder();
        } finally {
            if (dbHelper != null) {
                dbHelper.close();
            }
        }
    }

    /**
     * Logout only removes the session attribute; it forwards nothing and writes no response here,
     * and calls nothing on the MailServer.
     */
    private void doLogout() throws IOException, DbException, ServletException {
        HttpSession session = req.getSession(false);
        session.removeAttribute("MAIL_SERVER");
    }

    /**
     * Builds an EmailEntry for message number msgId with sender, subject, sent date, size, To
     * list, body text and attachment names, then forwards to the MailMessage page under
     * EMAIL_ENTRY.
     */
    private void showMail() throws MessagingException, IOException, ServletException {    	    
        HttpSession session = req.getSession(false);
        String tmpUrl = new StringBuffer().append(VPSUtility.determineFileName(req, "/rap/jsp/webmail/MailLogin"))
        								  .append(".jsp")
        								  .toString();
        MailServer mailServer = (MailServer) session.getAttribute("MAIL_SERVER");
        if (mailServer == null) {
        	VPSMessage tmpVpsMessage = VPSUtility.getVpsMessageObject(req);
            JspHelper.sendErrorPageNoFrame(req, resp, tmpVpsMessage.BAD_COMMAND, tmpUrl);
            return;
        }
        int msgId = Integer.parseInt(req.getParameter("msgId"));
        Message message = mailServer.getMessage(msgId);
        String from = "";
        if (message.getFrom() != null) {
            from = message.getFrom()[0].toString();
        }
        // Sender and subject pass through VPSUtility.outputReplace before reaching the page; the
        // body text does not.
        from = VPSUtility.outputReplace(from);
        String subjectStr = VPSUtility.outputReplace(message.getSubject());
        // Only the sent date is used here; unlike showFolder there is no fallback to the received
        // date.
        Date receivedDate = message.getSentDate();
        int size = message.getSize();
        EmailEntry emailEntry = new EmailEntry(msgId, from, subjectStr, VPSUtility.date2String(receivedDate),
                                               size, mailServer.getAttachmentFolder());
        emailEntry.setRecipient(InternetAddress.toString(message.getRecipients(Message.RecipientType.TO)));

        
        Multipart mp = null;
        try {
        	// A non-multipart message makes the cast fail, and the catch then treats the whole
        	// content as a String body.
        	mp = (Multipart)message.getContent();
        }
        catch (Exception e) {
        	emailEntry.setBodyContent((String)message.getContent());
        }
        if (mp != null) {
        	int count = mp.getCount();
        	for (int i = 0; i < count; i++) {
        		Part bp = mp.getBodyPart(i);
        		// Parts without a disposition are taken as body text; parts marked attachment or
        		// inline are listed as attachments.
        		String flag = bp.getDisposition();        		
        		if (flag == null) {
        			MimeBodyPart mbp = (MimeBodyPart)bp;
        			// For a nested multipart only its text/plain subparts are used as body, and
        			// continue skips the plain-part handling below so the container itself is
        			// never read as text.
        			if (mbp.isMimeType("multipart/*")) {
        				Multipart inner = (Multipart) mbp.getContent();
        				for (int j = 0; j < inner.getCount(); j++) {
        					if (inner.getBodyPart(j).isMimeType("text/plain")) {
        						emailEntry.setBodyContent((String) inner.getBodyPart(j).getContent());
        					}
        				}
        				continue;
        			}
        			// HTML and GIF parts are skipped. Other parts are read through getInputStream,
        			// which undoes the transfer encoding, and the bytes are decoded with the
        			// part's charset parameter mapped to a Java charset name by
        			// MimeUtility.javaCharset, e.g. "text/plain; charset=gb2312"; with no charset
        			// parameter the platform default is used.
        			if (!mbp.isMimeType("text/html") && !mbp.isMimeType("image/gif")) {                               
                           InputStream in = bp.getInputStream();
                           BufferedInputStream bufIn = new BufferedInputStream(in);
                           String charset = new ContentType(bp.getContentType()).getParameter("charset");
                           emailEntry.setBodyContent(charset == null ? new String(bufIn.readAllBytes())
                                   : new String(bufIn.readAllBytes(), MimeUtility.javaCharset(charset)));
                           bufIn.close();
                       }        	        
            	} else if (flag.equals(Part.ATTACHMENT) || flag.equals(Part.INLINE)) {
            		emailEntry.addAttFileName(bp.getFileName());
            		emailEntry.setFlag("ATTACHMENT", true);
            	}
        	}
        }
        req.setAttribute("EMAIL_ENTRY", emailEntry);
        StringBuffer stringbuffer = new StringBuffer();
        String fileName = VPSUtility.determineFileName(req, "MailMessage");
        stringbuffer.append("/jsp/webmail/")
                    .append(fileName)
                    .append(".jsp");
        RequestDispatcher rd = req.getRequestDispatcher(stringbuffer.toString());
        rd.forward(req, resp);
    }

    /**
     * Forwards to an empty compose page; no session lookup or form data is involved.
     */
    private void showComposeMail() throws MessagingException, IOException, ServletException {
    	 StringBuffer stringbuffer = new StringBuffer();
         String fileName = VPSUtility.determineFileName(req, "MailCompose");
         stringbuffer.append("/jsp/webmail/")
                     .append(fileName)
                     .append(".jsp");
         RequestDispatcher rd = req.getRequestDispatcher(stringbuffer.toString());
         rd.forward(req, resp);
    }

    /**
     * Streams one attachment of message msgId to the response as application/octet-stream, picked
     * by its position among the message's attachment and inline parts.
     */
    private void downloadAttachement() throws MessagingException, IOException, ServletException {
    	// The content type is set first so it is in place before anything is written to the output
    	// stream.
    	resp.setContentType("application/octet-stream");
		HttpSession httpsession = req.getSession(false);
		String tmpUrl = new StringBuffer().append(VPSUtility.determineFileName(req, "/rap/jsp/webmail/MailLogin"))
										   .append(".jsp")
										   .toString();
		MailServer mailServer = (MailServer) httpsession.getAttribute("MAIL_SERVER");
		if(mailServer == null)
        {
			VPSMessage vpsMessage = VPSUtility.getVpsMessageObject(req);
			JspHelper.sendErrorPageNoFrame(req, resp, vpsMessage.BAD_COMMAND, tmpUrl);
            return;
        }
		int msgId = Integer.parseInt(req.getParameter("msgId"));
		int attFileIndex = Integer.parseInt(req.getParameter("attFileIndex"));
		Message message = mailServer.getMessage(msgId);
		Multipart multipart = (Multipart)message.getContent();
		Part part = null;
		// n counts only attachment or inline parts and is compared before it is incremented, and
		// the loop stops once part is set. For parts [body, attachment A, inline B] with
		// attFileIndex 1: at A the test is 0 == 1 and n becomes 1; at B it is 1 == 1, so B is
		// chosen.
		for (int i = 0, n = 0; i < multipart.getCount() && part == null; i++) {
			String d = multipart.getBodyPart(i).getDisposition();
			if (d != null && (d.equals(Part.ATTACHMENT) || d.equals(Part.INLINE)) && n++ == attFileIndex) {
				part = multipart.getBodyPart(i);
			}
		}
		String flag = part.getDisposition();
    	if (flag != null && (flag.equals(Part.ATTACHMENT) || flag.equals(Part.INLINE))) {
    		OutputStream outputstream = resp.getOutputStream();
    		// The part's DataHandler writes the decoded content straight to the response, and the
    		// stream is closed afterwards.
    		part.getDataHandler().writeTo(outputstream);
    		outputstream.flush();
    		outputstream.close();
    	}
    	
    }

	/**
	 * Captures the compose form (to, cc, bcc, subject, body and msgId) into a new EmailEntry
	 * stored as MAIL_ATTACH_CACHE, then forwards to the MailAttach page. Each call replaces any
	 * earlier cached entry, so the compose state survives while the user moves between the
	 * attachment and compose pages.
	 */
	private void showAttachment() throws IOException, ServletException {
	
	        String tmp = req.getParameter("msgId");
	        // msgId stays -1 when the parameter is missing or not a number, because the parse
	        // error is swallowed.
	        int msgId = -1;
	        try {
	            msgId = Integer.parseInt(tmp);
	        }
	        catch (Exception e) {}
	        String to = req.getParameter("to");
	        String cc = req.getParameter("cc");
	        String bcc = req.getParameter("bcc");
	        String subject = req.getParameter("subject");
	        if (subject == null) {
	            subject = "";
	        }
	        String body = req.getParameter("body");
	        if (body == null) {
	            body = "";
	        }
	
	        HttpSession session = req.getSession(false);
			String tmpUrl = new StringBuffer().append(VPSUtility.determineFileName(req, "/rap/jsp/webmail/MailLogin"))
											   .append(".jsp")
											   .toString();
	        MailServer mailServer = (MailServer) session.getAttribute("MAIL_SERVER");
	        if (mailServer == null)
	        {
	        	VPSMessage vpsMessage = VPSUtility.getVpsMessageObject(req);
	        	JspHelper.sendErrorPageNoFrame(req, resp, vpsMessage.BAD_COMMAND, tmpUrl);
	            return;
	        }

	        // Sender and date are null and size is 0 because this entry only carries the draft;
	        // the attachment folder comes from the logged-in server.
	        EmailEntry emailEntry = new EmailEntry(msgId, null, subject, null, 0,mailServer.getAttachmentFolder());
	        emailEntry.setRecipient(to);
	        emailEntry.setCc(cc);
	        emailEntry.setBcc(bcc);
	        emailEntry.setBodyContent(body);
	        req.getSession(false).setAttribute("MAIL_ATTACH_CACHE", emailEntry);
	        
	        StringBuffer stringbuffer = new StringBuffer();
	        String fileName = VPSUtility.determineFileName(req, "MailAttach");
	        stringbuffer.append("/jsp/webmail/")
	                    .append(fileName)
	                    .append(".jsp");
	        RequestDispatcher rd = req.getRequestDispatcher(stringbuffer.toString());
	        rd.forward(req, resp);
	        
	    }

	    /**
	     * Needs both the logged-in server and the cached draft. The multipart request body is
	     * parsed, the file field "attachfile" is moved into the server's attachment folder, and
	     * its base name is appended to the draft's attachment list before the MailAttach page is
	     * shown again.
	     */
	    private void uploadAttachment() throws IOException, ServletException {
	        HttpSession session = req.getSession(false);
			String tmpUrl = new StringBuffer().append(VPSUtility.determineFileName(req, "/rap/jsp/webmail/MailLogin"))
											   .append(".jsp")
											   .toString();
	        MailServer mailServer = (MailServer) session.getAttribute("MAIL_SERVER");
	        if (mailServer == null)
	        {
	        	VPSMessage vpsMessage = VPSUtility.getVpsMessageObject(req);
	        	JspHelper.sendErrorPageNoFrame(req, resp, vpsMessage.BAD_COMMAND, tmpUrl);
	            return;
	        }
	        EmailEntry emailEntry = (EmailEntry) session.getAttribute("MAIL_ATTACH_CACHE");
	        if (emailEntry == null)
	        {
	        	VPSMessage vpsMessage = VPSUtility.getVpsMessageObject(req);
	        	JspHelper.sendErrorPageNoFrame(req, resp, vpsMessage.BAD_COMMAND, tmpUrl);
	            return;
	        }
	
	        File tmpDir = mailServer.getAttachmentFolder();
	
	        // The upload fields are taken from the parser's map, not from request parameters, so
	        // both the file and its client-side name come from fileMap.
	        ServletInputStream inputStream = req.getInputStream();
	        String contentType = req.getContentType();
	        MultipartParser parser = null;
	        HashMap fileMap = null;
	        try {
	            parser = new MultipartParser();
	            fileMap = parser.parse(inputStream, contentType);
	        }
	        catch (Exception e) {
	            VPSLogger.log(e);
	            JspHelper.sendErrorPageNoFrame(req, resp, e.getMessage(), tmpUrl);
	            return;
	        }
	        // When no "attachfile" field is present nothing is stored and the attachment page is
	        // simply shown again.
	        UploadFile uploadFile = (UploadFile) fileMap.get("attachfile");
	        String attFilename = "";
	        if (uploadFile != null) {
	            attFilename = (String) fileMap.get("name");
	
	            // Client paths are cut at the last backslash and then at the last slash, so
	            // "C:\docs\a.txt" becomes "a.txt" and "/home/u/b.pdf" becomes "b.pdf".
	            int th = attFilename.lastIndexOf('\\');
	            if (th >= 0) {
	                attFilename = attFilename.substring(th + 1);
	            }
	            int tmpIndex = attFilename.lastIndexOf('/');
	            if (tmpIndex >= 0) {
	                attFilename = attFilename.substring(tmpIndex + 1);
	            }
	            // An empty name, "." or ".." is rejected before anything is moved into the
	            // attachment folder.
	            if (attFilename.length() == 0 || attFilename.equals(".") || attFilename.equals("..")) {
	                VPSMessage vpsMessage = VPSUtility.getVpsMessageObject(req);
	                JspHelper.sendErrorPageNoFrame(req, resp, vpsMessage.BAD_COMMAND, tmpUrl);
	                return;
	            }
	            // The cleaned name is set before the move and is the same name recorded in the
	            // draft, which removeAttachment and composeMail later join to the attachment
	            // folder.
	            uploadFile.setOriginalFileName(attFilename);
	            uploadFile.moveFile(tmpDir);
	            emailEntry.addAttFileName(attFilename);
	        }
	        StringBuffer stringbuffer = new StringBuffer();
	        String fileName = VPSUtility.determineFileName(req, "MailAttach");
	        stringbuffer.append("/jsp/webmail/")
	                    .append(fileName)
	                    .append(".jsp");
	        RequestDispatcher rd = req.getRequestDispatcher(stringbuffer.toString());
	        rd.forward(req, resp);
	    }
	    
	    /**
	     * Removes the attachment at position "unattach" from the cached draft: the file of that
	     * name is deleted from the attachment folder and the entry dropped from the list. A blank
	     * or non-numeric index gets the BAD_COMMAND page.
	     */
	    private void removeAttachment() throws IOException, ServletException {
		        HttpSession session = req.getSession(false);
				String tmpUrl = new StringBuffer().append(VPSUtility.determineFileName(req, "/rap/jsp/webmail/MailLogin"))
												   .append(".jsp")
												   .toString();
		        MailServer mailServer = (MailServer) session.getAttribute("MAIL_SERVER");
		        if (mailServer == null)
		        {
		        	VPSMessage vpsMessage = VPSUtility.getVpsMessageObject(req);
		        	JspHelper.sendErrorPageNoFrame(req, resp, vpsMessage.BAD_COMMAND, tmpUrl);
		            return;
		        }
		
		        String tmp = req.getParameter("unattach");
		        if(tmp == null || (tmp = tmp.trim()).length() == 0)
		        {
		        	VPSMessage vpsMessage = VPSUtility.getVpsMessageObject(req);
		            JspHelper.sendErrorPageNoFrame(req, resp, vpsMessage.BAD_COMMAND, tmpUrl);
		            return;
		        }
		        int index = -1;
		        try
		        {
		            index = Integer.parseInt(tmp);
		        }
		        catch(Exception e)
		        {
		        	VPSMessage vpsMessage = VPSUtility.getVpsMessageObject(req);
		            JspHelper.sendErrorPageNoFrame(req, resp, vpsMessage.BAD_COMMAND, tmpUrl);
		            return;
		        }

		        EmailEntry emailEntry = (EmailEntry) session.getAttribute("MAIL_ATTACH_CACHE");

		        // Without a cached draft nothing is removed and the attachment page is shown
		        // again.
		        if(emailEntry != null) {
		            String attFileName = emailEntry.getAttFileName(index);
		            File tmpDir = mailServer.getAttachmentFolder();
		            File delFile = new File(tmpDir, attFileName);
		            // The boolean result of delete is ignored, so the name is removed from the
		            // list even if the file could not be deleted.
		            delFile.delete();
		            emailEntry.removeAttFileName(index);
		        }
		        StringBuffer stringbuffer = new StringBuffer();
		        String fileName = VPSUtility.determineFileName(req, "MailAttach");
		        stringbuffer.append("/jsp/webmail/")
		                    .append(fileName)
		                    .append(".jsp");
		        RequestDispatcher rd = req.getRequestDispatcher(stringbuffer.toString());
		        rd.forward(req, resp);
	    }

    /**
     * Builds and sends a message from the compose form. The typed body is the first part;
     * doForwardMail adds the original message as a second part; then each attachment named in the
     * cached draft is added from the attachment folder in list order. "to" is required, while cc,
     * bcc, subject and body may be missing.
     */
    private void composeMail(String cmd) throws IOException, DbException, MessagingException {
        VPSMessage tmpVpsMessage = VPSUtility.getVpsMessageObject(req);
        String tmpUrl = new StringBuffer().append(VPSUtility.determineFileName(req, "/rap/jsp/webmail/MailLogin"))
        								  .append(".jsp")
        								  .toString();
        HttpSession session = req.getSession(false);
        MailServer mailServer = (MailServer) session.getAttribute("MAIL_SERVER");
        if (mailServer == null) {
            JspHelper.sendErrorPageNoFrame(req, resp, tmpVpsMessage.BAD_COMMAND, tmpUrl);
            return;
        }

        String tmpTo = req.getParameter("to");
        if(tmpTo == null || (tmpTo = tmpTo.trim()).length() == 0)
        {
            JspHelper.sendErrorPageNoFrame(req, resp, tmpVpsMessage.BAD_COMMAND, tmpUrl);
            return;
        }

        String tmpCc = req.getParameter("cc");
        String tmpBcc = req.getParameter("bcc");
        String tmpSubject = req.getParameter("subject");
        if (tmpSubject == null) {
            tmpSubject = "";
        }
        String tmpBody = req.getParameter("body");
        if (tmpBody == null) {
            tmpBody = "";
        }

        MimeMessage smtpMsg = mailServer.getSMTPMessage();
        // When the server returns no SMTP message, the method returns without sending and without
        // writing a response.
        if(smtpMsg == null)
        {
            return;
        }
        // These setRecipients calls take the raw form text, which JavaMail parses as a
        // comma-separated address list; a null cc or bcc removes that header.
        smtpMsg.setRecipients( Message.RecipientType.TO, tmpTo);
        smtpMsg.setRecipients( Message.RecipientType.CC, tmpCc);
        smtpMsg.setRecipients( Message.RecipientType.BCC, tmpBcc);
        smtpMsg.setSubject(tmpSubject, "GBK");

        BodyPart bodyContent = new MimeBodyPart();
        ((MimeBodyPart) bodyContent).setText(tmpBody, "GBK");
        Multipart mp = new MimeMultipart();
        mp.addBodyPart(bodyContent);
        
        if (cmd.equals("doForwardMail")) { // Forward-content
            String tmp = req.getParameter("msgId");
            // A forward without msgId returns before sending and writes no response; the reply
            // commands skip this block and differ from a new mail only in the page that prefilled
            // the form.
            if(tmp == null)
            {
                return;
            }
            int msgId = Integer.parseInt(tmp);
            Message message = mailServer.getMessage(msgId);
            BodyPart forwardContent = new MimeBodyPart();
            // Reusing the original's DataHandler puts the whole original content into this part.
            forwardContent.setDataHandler(message.getDataHandler());
            mp.addBodyPart(forwardContent);
        }

        EmailEntry emailEntry = (EmailEntry) session.getAttribute("MAIL_ATTACH_CACHE");
        if (emailEntry != null) {
            File attachFolder = mailServer.getAttachmentFolder();
            for(int i = 0; i < emailEntry.getAttFileCount(); i ++)
            {
                String attFileName = emailEntry.getAttFileName(i);
                // Each attachment is read from disk by its recorded name at send time, and that
                // name is also used as the part's file name.
                File attFile = new File(attachFolder, attFileName);
                BodyPart attachment = new MimeBodyPart();
                FileDataSource fds = new FileDataSource(attFile);
                attachment.setDataHandler(new DataHandler(fds));
                attachment.setFileName(attFileName);
                mp.addBodyPart(attachment);
            }
        }
        smtpMsg.setContent(mp);
        // If sending throws, the next line is never reached, so the cached draft and its
        // attachment list stay in the session.
        Transport.send(smtpMsg);
        session.removeAttribute("MAIL_ATTACH_CACHE");
        MailJspHelper.sendErrorPage(req, resp, tmpVpsMessage.MAIL_SEND_SUCESS);
    }


    /**
     * Prefills the compose page for reply, reply-all or forward: loads message msgId's entry from
     * the server, tags it with the message type the compose page reads, and forwards under
     * EMAIL_ENTRY. A missing msgId returns without any response.
     */
    private void showMessage(String cmd) throws ServletException, IOException, MessagingException {
        String tmp = req.getParameter("msgId");
        if(tmp == null)
        {
            return;
        }
        int msgId = Integer.parseInt(tmp);

        HttpSession session = req.getSession(false);
        MailServer mailServer = (MailServer) session.getAttribute("MAIL_SERVER");
        if (mailServer == null)
        {
        	VPSMessage tmpVpsMessage = VPSUtility.getVpsMessageObject(req);
            String tmpUrl = new StringBuffer().append(VPSUtility.determineFileName(req, "/rap/jsp/webmail/MailLogin"))
            								  .append(".jsp")
            								  .toString();
            JspHelper.sendErrorPageNoFrame(req, resp, tmpVpsMessage.BAD_COMMAND, tmpUrl);
            return;
        }
        EmailEntry emailEntry = mailServer.getEmailEntry(msgId);
        if (cmd.equals("showReplyAllMail")) {
            emailEntry.setMsgType("replyAllMsg");
        } else if (cmd.equals("showReplyMail")) {
            emailEntry.setMsgType("replyMsg");
        } else if (cmd.equals("showForwardMail")) {
            emailEntry.setMsgType("forwardMsg");
        }
        req.setAttribute("EMAIL_ENTRY", emailEntry);
        StringBuffer stringbuffer = new StringBuffer();
        String fileName = VPSUtility.determineFileName(req, "MailCompose");
        stringbuffer.append("/jsp/webmail/")
                    .append(fileName)
                    .append(".jsp");
        RequestDispatcher rd = req.getRequestDispatcher(stringbuffer.toString());
        rd.forward(req, resp);
    }

    /**
     * Used for both cancel and done on the attachment page; the session is not touched, so the
     * cached draft and its staged files remain and composeMail will still attach them.
     */
    private void backToMessage() throws ServletException, IOException {
        StringBuffer stringbuffer = new StringBuffer();
        String fileName = VPSUtility.determineFileName(req, "MailCompose"); 
        stringbuffer.append("/jsp/webmail/")
                    .append(fileName)
                    .append(".jsp");
        RequestDispatcher rd = req.getRequestDispatcher(stringbuffer.toString());
        rd.forward(req, resp);
    }

    /**
     * Each request parameter named "ck_<number>" marks one message for deletion, e.g. "ck_7" flags
     * message 7 as DELETED. Expunge runs only once after the loop because it removes messages and
     * renumbers the rest, which would shift the numbers still to be processed; the folder list is
     * then shown again.
     */
    private void deleteMail() throws MessagingException, ServletException, IOException {
        HttpSession session = req.getSession(false);
        VPSMessage tmpVpsMessage = VPSUtility.getVpsMessageObject(req);
        String tmpUrl = new StringBuffer().append(VPSUtility.determineFileName(req, "/rap/jsp/webmail/MailLogin"))
        								  .append(".jsp")
        								  .toString();
        MailServer mailServer = (MailServer) session.getAttribute("MAIL_SERVER");
        if (mailServer == null) {
            JspHelper.sendErrorPageNoFrame(req, resp, tmpVpsMessage.BAD_COMMAND, tmpUrl);
            return;
        }
        Enumeration em = req.getParameterNames();
        if (em != null) {
            while (em.hasMoreElements()) {
                String entry;
                entry = (String) em.nextElement();
                if (entry.startsWith("ck_")) {
                    Message message = mailServer.getMessage(Integer.parseInt(entry.substring(3)));
                    message.setFlag(Flags.Flag.DELETED, true);
                }
            }
            mailServer.expunge();
        }
        showFolder();
    }


    /**
     * Lists the current folder's messages into an array of EmailEntry under MAIL_LIST and forwards
     * to the MailMain page. The folder comes from the "folder" parameter, otherwise from the
     * session, otherwise "Inbox", and is saved back to the session.
     */
    private void showFolder() throws MessagingException, ServletException, IOException {
        HttpSession session = req.getSession(false);
        // Showing the folder discards any cached draft, so leaving the compose flow drops the
        // staged attachment list.
        session.removeAttribute("MAIL_ATTACH_CACHE");
        MailServer mailServer = (MailServer) session.getAttribute("MAIL_SERVER");
        String tmpFolder = req.getParameter("folder");
        if(tmpFolder == null || (tmpFolder = tmpFolder.trim()).length() == 0)
        {
            tmpFolder = (String) session.getAttribute("FOLDER");
            if(tmpFolder == null || (tmpFolder = tmpFolder.trim()).length() == 0)
            {
                tmpFolder = "Inbox"; //一登录，就显示Inbox
            }
        }
        session.setAttribute("FOLDER", tmpFolder);
        Message messages[] = null;
        // Expunge runs before listing so messages already flagged DELETED are left out and the
        // numbers shown are the ones other actions will use.
        mailServer.expunge();
        messages = mailServer.getMessages();
        EmailEntry[] response_to = new EmailEntry[messages.length];
        for (int i = 0; i < messages.length; i++) {
            Message message = messages[i];
            // The message number becomes the msgId that show, delete, download and reply requests
            // send back.
            int msgId = message.getMessageNumber();
            String from = "";
            if (message.getFrom() != null) {
                from = message.getFrom()[0].toString();
            }
            from = VPSUtility.outputReplace(from);
            String subjectStr = VPSUtility.outputReplace(message.getSubject());
            Date receivedDate = message.getSentDate();
            // When a message has no sent date the received date is shown instead.
            if(receivedDate == null)
            {
                receivedDate = message.getReceivedDate();
            }
            int size = message.getSize();
            EmailEntry emailEntry = new EmailEntry(msgId, from, subjectStr, VPSUtility.date2String(receivedDate),
                                                   size, null);
            response_to[i] = emailEntry;
        }
        req.setAttribute("MAIL_LIST", response_to);
        String tmpUrl = new StringBuffer().append(VPSUtility.determineFileName(req, "/jsp/webmail/MailMain"))
        								  .append(".jsp")
        								  .toString();
        		
        RequestDispatcher rd = req.getRequestDispatcher(tmpUrl);
        rd.forward(req, resp);
    
    }
}
