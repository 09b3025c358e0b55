/*
 * Serves the webmail pages for one servlet request. handleRequest checks the session, reads the
 * "handler" parameter and dispatches to one private action, and each action ends by forwarding to
 * a localized JSP or sending an error page. Login connects a MailServer and stores it in the
 * session under MAIL_SERVER. Every later action reads it back from there and falls back to the
 * login error page when it is absent. Composing with attachments spans several requests:
 * showAttachmentPage caches a draft EmailEntry under MAIL_ATTACH_CACHE, uploads and removals edit
 * its file list and the files in the server's attachment directory, and sendMail attaches those
 * files before dropping the cache, as listFolder also does.
 */
package com.zaldavex.vps.application.webmail;

import com.zaldavex.vps.application.util.JspHelper;
import com.zaldavex.vps.util.ActionMessages;
import com.zaldavex.vps.util.LogConfig;
import com.zaldavex.vps.util.MultipartFormParser;
import com.zaldavex.vps.util.StringUtil;
import com.zaldavex.vps.util.TempFileStream;
import com.zaldavex.vps.util.db.DatabaseManager;
import com.zaldavex.vps.util.db.DbException;
import com.zaldavex.vps.util.db.ServerInfo;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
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
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 邮件相关操作请求处理类
 * 
 */
public class WebmailHandler {
	
	/**
	 * Every action reads parameters, session and output through these two fields, so an instance
	 * is tied to the request it was built with.
	 */
	private HttpServletRequest request;
	private HttpServletResponse response;
	
	public WebmailHandler(HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
		this.response = response;
	}
	
	/**
	 * 邮件模块请求处理入口, 对各种请求进行分发处理
	 */
	public void handleRequest() throws ServletException, IOException {

		// When the session check fails nothing more is written here, so the response is whatever
		// validateSession produced.
		if (!JspHelper.validateSession(request, response)) {
            return;
        }
		
		// 接收页面提交的中文汉字编码
        request.setCharacterEncoding("GBK");
        try {

        	// The handler name and every form field are read only after the GBK encoding is set
        	// above, since a request's character encoding applies only to parameters read after it
        	// is set.
        	String handler = request.getParameter("handler");

        	// 邮件服务登陆请求
			if ("mailLogin".equals(handler)) {
				login();
				
			// 邮件服务注销请求	
			} else if ("mailLogout".equals(handler)) {
				logout();
				
			// 列出邮件文件夹请求
			} else if ("mailFolder".equals(handler)) {
				listFolder();
				
			// 邮件删除请求	
			} else if ("mailDelete".equals(handler)) {
				// Login and a successful delete both end by rendering the folder list through
				// listFolder.
				deleteMails();
				
			// 查看文信息请求	
			} else if ("mailShow".equals(handler)) {
				showMail();
				
			// 撰写新邮件请求	
			} else if ("showComposeMail".equals(handler)) {
				showComposeMail();
				
			// 发送邮件请求	
			} else if ("mailCompose".equals(handler)) {
				// Plain compose, reply and forward all submit through sendMail. The handler name
				// is passed along so that only doForwardMail attaches the original message.
				sendMail(handler);
				
			// 邮件中附件下载请求	
			} else if ("mailAttach".equals(handler)) {
				downloadAttachment();
				
			// 邮件回复请求	
			} else if ("showReplyMail".equals(handler)) {
				// The three show variants share one method, which differs only in the message type
				// it sets on the entry.
				showReplyOrForward(handler);
				
			// 全部邮件回复请求	
			} else if ("showReplyAllMail".equals(handler)) {
				showReplyOrForward(handler);
				
			// 执行邮件回复请求	
			} else if ("doReplyMail".equals(handler)) {
				sendMail(handler);
				
			// 邮件转发请求	
			} else if ("showForwardMail".equals(handler)) {
				showReplyOrForward(handler);
				
			// 执行邮件转发请求	
			} else if ("doForwardMail".equals(handler)) {
				sendMail(handler);
				
			// 显示附件窗口页面请求	
			} else if ("showAttachment".equals(handler)) {
				showAttachmentPage();
				
			// 上传附件请求	
			} else if ("uploadAttachment".equals(handler)) {
				uploadAttachment();
				
			// 删除已上传附件请求	
			} else if ("removeAttachment".equals(handler)) {
				removeAttachment();
				
			// 附件处理结束，返回信件撰写页面
			} else if ("cancelAttachment".equals(handler)) {
				// Cancel and done both just re-show the compose page. Neither touches
				// MAIL_ATTACH_CACHE, which stays in the session until a send or a folder listing
				// clears it.
				returnToCompose();
			} else if ("doneAttachment".equals(handler)) {
				returnToCompose();
			} else {
				// A missing or unknown handler value gets the generic error page, linking back to
				// the login page.
				ActionMessages msg = StringUtil.getActionMessages(request);
				String backPage = new StringBuffer()
						.append(StringUtil.getLocalizedPage(request, "/rap/jsp/webmail/MailLogin")).append(".jsp").toString();
				JspHelper.sendErrorPageNoFrame(request, response, 
		        		msg.messageText05, backPage);
			}
			
		// 捕捉系统异常, 具体处理类产生的应用异常在具体处理类中处理	
        } catch (Exception ex) {
        	// Any exception escaping an action ends here, for example a MessagingException from
        	// the mail store or a NumberFormatException from a non-numeric msgId. It is logged and
        	// its message is shown on the error page.
        	LogConfig.printError(ex);
			String backPage = new StringBuffer()
					.append(StringUtil.getLocalizedPage(request, "/rap/jsp/webmail/MailLogin")).append(".jsp").toString();
	        JspHelper.sendErrorPageNoFrame(request, response, 
	        		ex.getMessage(), backPage);
        }
		
	}

	/**
	 * 邮件服务登陆处理方法
	 */
	private void login () throws ServletException, IOException, DbException, MessagingException {
		ActionMessages msg = StringUtil.getActionMessages(request);
		String userId = request.getParameter("userId");
		String password = request.getParameter("password");
		String sender = request.getParameter("sender");
		String serverId = request.getParameter("serverId");
		// The back link carries the raw serverId, because it is built before the check below trims
		// it.
		String backPage = new StringBuffer()
				.append(StringUtil.getLocalizedPage(request, "/rap/jsp/webmail/MailLogin")).append(".jsp?serverId=").append(serverId).toString();

		// Each field is trimmed in place as part of the test, so a value made only of spaces
		// counts as missing. The password is trimmed too before use. sender is not checked and may
		// be null.
		if (userId == null || (userId = userId.trim()).length() == 0 
				|| serverId == null || (serverId = serverId.trim()).length() == 0 
				|| password == null || (password = password.trim()).length() == 0) {
			JspHelper.sendErrorPageNoFrame(request, response, 
					msg.messageText05, backPage);
			return;
		}
		
		DatabaseManager dm = null;
		try {
			
			// The database is needed only to look up server settings by id. The finally block
			// closes it on every path, including the early returns and any exception thrown by
			// listFolder.
			dm = DatabaseManager.getInstance();
			ServerInfo info = dm.getServer(serverId);
			if (info == null) {
				JspHelper.sendErrorPageNoFrame(request, response, 
						msg.messageText05, backPage);
				return;
			}
			
			// MailServer receives the trimmed user id and password and the sender exactly as
			// submitted.
			MailServer mailServer = new MailServer(info, userId, password, sender);
			
			// A failed connect is reported with its own message rather than reaching
			// handleRequest's generic catch, and nothing is stored in the session.
			try {
				mailServer.connect();
			} catch (MessagingException ex) {
				JspHelper.sendErrorPageNoFrame(request, response, 
						msg.messageText23, backPage);
				return;
			}
			
			// This must precede listFolder, which reads MAIL_SERVER back from the session rather
			// than taking it as an argument.
			request.getSession(false).setAttribute("MAIL_SERVER", mailServer);
			
			listFolder();
			
		} finally {
			
			if (dm != null) {
				dm.close();
			}
		}
	}
	
	/**
	 * 邮件服务注销处理方法
	 */
	private void logout() throws IOException, DbException, ServletException {
		// Once MAIL_SERVER is gone, every later mail action falls back to the login error page.
		// This method itself writes no response.
		HttpSession session = request.getSession(false);
		session.removeAttribute("MAIL_SERVER");
	}
	

	/**
	 * 查看邮件内容处理方法
	 */
	private void showMail() throws MessagingException, IOException, ServletException {

		HttpSession session = request.getSession(false);
		String loginUrl = new StringBuffer()
				.append(StringUtil.getLocalizedPage(request, "/rap/jsp/webmail/MailLogin")).append(".jsp").toString();
		MailServer mailServer = (MailServer) session.getAttribute("MAIL_SERVER");
		if (mailServer == null) {
			ActionMessages msg = StringUtil.getActionMessages(request);
			JspHelper.sendErrorPageNoFrame(request, response, 
					msg.messageText05, loginUrl);
			return;
		}
		
		// msgId is the server message number that listFolder put in each entry. A missing or
		// non-numeric value throws into the generic error handler.
		int index = Integer.parseInt(request.getParameter("msgId"));
		Message message = mailServer.getMessage(index);
		
		String from = "";
		// Only the first From address is used. With no From header, the empty string is what gets
		// decoded.
		if ((message.getFrom()) != null)
			from = message.getFrom()[0].toString();
		
		from = StringUtil.decodeText(from);
		String subject = StringUtil.decodeText(message.getSubject());
		java.util.Date sentDate = message.getSentDate();
		int size = message.getSize();
		// size is the raw size reported by the store, not the length of the decoded body.
		EmailEntry entry = new EmailEntry(index, from, subject, StringUtil.formatDate(sentDate), size, mailServer.getAttachDir());
		// All To addresses are joined into one string by InternetAddress.toString.
		entry.setRecipient(InternetAddress.toString(message.getRecipients(Message.RecipientType.TO)));
		
		Multipart multipart = null;
		// If the content is not a Multipart, the cast throws ClassCastException. The catch then
		// treats the content as a String body, and that cast throws again if the content is some
		// other object.
		try {
			
			multipart = (Multipart)(message.getContent());
			
		} catch (Exception ex) {
			// 非多部分邮件，内容按纯文本处理
	        entry.setBodyContent ((String) (message.getContent()));
		}
		
		// Parts are walked in order and each qualifying text part overwrites the body, so when
		// several qualify the last one wins.
		if (multipart != null) {
			int count = multipart.getCount();
			for (int i = 0; i < count; i ++) {

				Part part = multipart.getBodyPart(i);
				String disposition = part.getDisposition();

				// A part with no disposition is treated as message body rather than as an
				// attachment.
				if (disposition == null) { // content
					MimeBodyPart mimePart = (MimeBodyPart) part;
					// A nested multipart contributes only its text/plain parts, again with the
					// last one winning. Its other parts are skipped and it is not scanned for
					// attachments.
					if (mimePart.isMimeType("multipart/*")) {
						Multipart inner = (Multipart) mimePart.getContent();
						for (int j = 0; j < inner.getCount(); j++) {
							if (inner.getBodyPart(j).isMimeType("text/plain")) {
								entry.setBodyContent((String) inner.getBodyPart(j).getContent());
							}
						}
						continue;
					}
					// Top-level HTML and GIF parts are skipped. Any other undisposed part is read
					// whole into memory and decoded with the charset named in its Content-Type,
					// mapped to a Java charset name. Without a charset, the platform default is
					// used.
					if (!mimePart.isMimeType("text/html") && !mimePart.isMimeType("image/gif")) {
						// processing message content...
						InputStream is = part.getInputStream();
						BufferedInputStream bis = new BufferedInputStream(is);
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						// Reads in 4096-byte chunks until read returns -1. A 10,000-byte part
						// takes three reads of 4096, 4096 and 1808 bytes.
						byte[] buffer = new byte[4096];
						int n;
						while ((n = bis.read(buffer)) != -1) {
							bos.write(buffer, 0, n);
						}
						String charset = new ContentType(part.getContentType()).getParameter("charset");
						entry.setBodyContent(charset == null ? bos.toString() : bos.toString(MimeUtility.javaCharset(charset)));
						bis.close();

					}
				} else if (disposition.equals(Part.ATTACHMENT) ||
						disposition.equals(Part.INLINE))  {
					// processing attachments...
					entry.addAttachment(part.getFileName());
					// The name added above sits at the position that downloadAttachment reaches by
					// counting attachment and inline parts in the same order, so the nth name here
					// matches attFileIndex n.
					entry.setMailFlag("ATTACHMENT", true);
				}
			} // processing multipart one by one
		}
		
		// The message page reads the entry from this request attribute, so it is set before
		// forwarding.
		request.setAttribute("EMAIL_ENTRY", entry);
		String jsp = StringUtil.getLocalizedPage(request, "MailMessage");
		request.getRequestDispatcher(new StringBuffer()
			.append("/jsp/webmail/").append(jsp).append(".jsp").toString()).forward(request, response);
	}
	
	/**
	 * 撰写新邮件显示处理方法
	 */
	private void showComposeMail() throws MessagingException, IOException, ServletException {
		// Shows an empty compose page; no session state is read or cleared.
		String jsp = StringUtil.getLocalizedPage(request, "MailCompose");
		request.getRequestDispatcher(new StringBuffer()
			.append("/jsp/webmail/").append(jsp).append(".jsp").toString()).forward(request, response);
	}
	
	/**
	 * 邮件附件下载处理方法
	 */
	private void downloadAttachment() throws MessagingException, IOException, ServletException {

		response.setContentType("application/octect-stream");
		HttpSession session = request.getSession(false);
		String loginUrl = new StringBuffer()
				.append(StringUtil.getLocalizedPage(request, "/rap/jsp/webmail/MailLogin")).append(".jsp").toString();
		MailServer mailServer = (MailServer) session.getAttribute("MAIL_SERVER");
		if (mailServer == null) {
			ActionMessages msg = StringUtil.getActionMessages(request);
			JspHelper.sendErrorPageNoFrame(request, response, 
					msg.messageText05, loginUrl);
			return;
		}
		
		// Both parameters must be numeric. attFileIndex is zero-based and counts only parts whose
		// disposition is attachment or inline.
		int index = Integer.parseInt(request.getParameter("msgId"));
		int attFileIndex = Integer.parseInt(request.getParameter("attFileIndex"));
		Message message = mailServer.getMessage(index);
		Multipart multipart = (Multipart) message.getContent();
		
		Part part = null;
		// n advances only for attachment or inline parts, and the loop stops once part is set.
		// With parts [body, attachment, inline], attFileIndex 1 skips i=0, moves n from 0 to 1 at
		// i=1, and matches at i=2, where n++ yields 1.
		for (int i = 0, n = 0; i < multipart.getCount() && part == null; i++) {
			String d = multipart.getBodyPart(i).getDisposition();
			if (d != null && (d.equals(Part.ATTACHMENT) || d.equals(Part.INLINE)) && n++ == attFileIndex)
				part = multipart.getBodyPart(i);
		}
		
		String disposition = part.getDisposition();

		if (disposition != null &&
			(disposition.equals(Part.ATTACHMENT) ||
				disposition.equals(Part.INLINE))) {
			// Now we write the attachment to the response
			OutputStream out = response.getOutputStream();
			// Writes the part's decoded content directly to the servlet output stream, then closes
			// it, which ends the response.
			part.getDataHandler().writeTo(out);
			out.flush();
			out.close();
		} 

	}
	
	/**
	 * 显示附件窗口页面处理方法
	 */
	private void showAttachmentPage() throws IOException, ServletException {
		
		String str = request.getParameter("msgId");
		// A missing or non-numeric msgId is ignored and leaves -1.
		int msgId = -1;
		try {
			msgId = Integer.parseInt(str);
		} catch (Exception ignore) {
		}

		// The compose form's current fields are copied into the cached entry. to, cc and bcc may
		// stay null, while subject and body default to empty.
		String recipient = request.getParameter("to");
		String cc = request.getParameter("cc");
		String bcc = request.getParameter("bcc");
		String subject = request.getParameter("subject");
		if (subject == null) subject = "";
		String bodyContent = request.getParameter("body");
		if (bodyContent == null) bodyContent = "";
		
		// 从SESSION中获取当前已连接邮服务器信息
		HttpSession session = request.getSession(false);
		String loginUrl = new StringBuffer()
				.append(StringUtil.getLocalizedPage(request, "/rap/jsp/webmail/MailLogin")).append(".jsp").toString();
		MailServer mailServer = (MailServer) session.getAttribute("MAIL_SERVER");
		if (mailServer == null) {
			ActionMessages ResBundle = StringUtil.getActionMessages(request);
			JspHelper.sendErrorPageNoFrame(request, response, 
					ResBundle.messageText05, loginUrl);
			return;
		}
		
		// Sender, date and size stay empty. The upload, remove and send actions use only this
		// entry's attachment list and the form fields set below.
		EmailEntry mailEntry = new EmailEntry(
				msgId, null, subject, null, 0,
				mailServer.getAttachDir());
		mailEntry.setRecipient(recipient);
		mailEntry.setCc(cc);
		mailEntry.setBcc(bcc);
		mailEntry.setBodyContent(bodyContent);
		// Replaces any earlier MAIL_ATTACH_CACHE entry with this new one.
		request.getSession(false).setAttribute("MAIL_ATTACH_CACHE", mailEntry);

		String JSP_PAGEMAILATTACH = StringUtil.getLocalizedPage(request, "MailAttach");
		request.getRequestDispatcher(new StringBuffer()
				.append("/jsp/webmail/").append(JSP_PAGEMAILATTACH).append(".jsp").toString())
					.forward(request, response);		
	}
	
	/**
	 * 上传附件处理方法
	 */
	private void uploadAttachment() throws IOException, ServletException {
		
		// 从SESSION中获取当前已连接邮服务器信息	
		HttpSession session = request.getSession(false);
		String loginUrl = new StringBuffer()
				.append(StringUtil.getLocalizedPage(request, "/rap/jsp/webmail/MailLogin")).append(".jsp").toString();
		MailServer mailServer = (MailServer) session.getAttribute("MAIL_SERVER");
		if (mailServer == null) {
			ActionMessages ResBundle = StringUtil.getActionMessages(request);
			JspHelper.sendErrorPageNoFrame(request, response, 
					ResBundle.messageText05, loginUrl);
			return;
		}
		// Uploading needs the cache that showAttachmentPage creates. Without it, the request is
		// rejected with the login error page.
		EmailEntry mailEntry = (EmailEntry) session.getAttribute("MAIL_ATTACH_CACHE");
		if (mailEntry == null) {
			ActionMessages ResBundle = StringUtil.getActionMessages(request);
			JspHelper.sendErrorPageNoFrame(request, response, 
					ResBundle.messageText05, loginUrl);
			return;
		}
		File dir = mailServer.getAttachDir();

		// 获取上传文件
		ServletInputStream in = request.getInputStream();
		// The body is parsed by MultipartFormParser rather than read with getParameter, so the
		// form's fields come back in paramMap. The raw input stream can be consumed only once.
		String tmpContentType = request.getContentType();
		HashMap paramMap = null;
		try {
			paramMap = (new MultipartFormParser())
						.parseMultipart(in, tmpContentType);
		} catch (Exception ex) {
			LogConfig.printError(ex);
			JspHelper.sendErrorPageNoFrame(request, response, 
					ex.getMessage(), loginUrl);
			return;
		}
		
		//处理上传文件内容
		TempFileStream fs = (TempFileStream) paramMap.get("attachfile");
		// The name stays empty when no file part was sent, and then nothing is added to the list
		// below.
		String filename = "";

		if (fs != null)
		{
			// The submitted name may be a full client path. Everything up to the last backslash,
			// then up to the last slash, is cut off, so "C:\docs\a.txt" becomes "a.txt" and
			// "x/../b.pdf" becomes "b.pdf".
			filename = (String) paramMap.get("name");
			int wstart = filename.lastIndexOf('\\');
			if(wstart >= 0)
			filename = filename.substring(wstart+1);
			wstart = filename.lastIndexOf('/');
			if(wstart >= 0)
			filename = filename.substring(wstart+1);
			// After that stripping, the names "." and ".." are rejected, because they would refer
			// to the directory itself or its parent.
			if (filename.equals(".") || filename.equals("..")) {
				ActionMessages ResBundle = StringUtil.getActionMessages(request);
				JspHelper.sendErrorPageNoFrame(request, response, 
						ResBundle.messageText05, loginUrl);
				return;
			}
			// The temporary upload takes the stripped name and is moved into the server's
			// attachment directory. sendMail and removeAttachment later find it there by that
			// name.
			fs.setName(filename);
			fs.moveTo(dir); 
		}
		
		// Only the bare file name is recorded. Its position in the entry's list is the index that
		// removeAttachment receives as unattach.
		if (filename.length() > 0)
			mailEntry.addAttachment(filename);
		String JSP_PAGEMAILATTACH = StringUtil.getLocalizedPage(request, "MailAttach");
		request.getRequestDispatcher(new StringBuffer()
				.append("/jsp/webmail/").append(JSP_PAGEMAILATTACH).append(".jsp").toString())
					.forward(request, response);				
	}
	
	/**
	 * 删除已上传附件处理方法
	 */
	private void removeAttachment() throws IOException, ServletException {
		
		// 从SESSION中获取当前已连接邮服务器信息
		HttpSession session = request.getSession(false);
		String loginUrl = new StringBuffer()
				.append(StringUtil.getLocalizedPage(request, "/rap/jsp/webmail/MailLogin")).append(".jsp").toString();
		MailServer mailServer = (MailServer) session.getAttribute("MAIL_SERVER");
		if (mailServer == null) {
			ActionMessages ResBundle = StringUtil.getActionMessages(request);
			JspHelper.sendErrorPageNoFrame(request, response, 
					ResBundle.messageText05, loginUrl);
			return;
		}
		
		// unattach is an index into the cached attachment list. Blank or non-numeric values are
		// rejected before any file is touched.
		String idStr = request.getParameter("unattach");
		if (idStr == null || (idStr = idStr.trim()).length() == 0) {
			ActionMessages ResBundle = StringUtil.getActionMessages(request);
			JspHelper.sendErrorPageNoFrame(request, response, 
					ResBundle.messageText05, loginUrl);
			return;
		}
		
		int id = -1;
		try {
			id = Integer.parseInt(idStr);
		} catch (Exception e) {
			ActionMessages ResBundle = StringUtil.getActionMessages(request);
			JspHelper.sendErrorPageNoFrame(request, response, 
					ResBundle.messageText05, loginUrl);
			return;
		}
		
		EmailEntry mailEntry = (EmailEntry) session.getAttribute("MAIL_ATTACH_CACHE");
		// With no cache, nothing is deleted and the attachment page is shown anyway.
		if (mailEntry != null) {
			String filename = mailEntry.getAttachment(id);
			File dir = mailServer.getAttachDir();
			// The file is deleted by name from the attachment directory, then its name is dropped
			// from the list. A failed delete is not reported.
			File file = new File(dir, filename);
			file.delete();
			mailEntry.removeAttachment(id);
		}
		
		String JSP_PAGEMAILATTACH = StringUtil.getLocalizedPage(request, "MailAttach");
		request.getRequestDispatcher(new StringBuffer()
				.append("/jsp/webmail/").append(JSP_PAGEMAILATTACH).append(".jsp").toString())
					.forward(request, response);			
	}
	
	/**
	 * 发送邮件处理方法
	 */
	private void sendMail(String method) throws IOException, DbException, MessagingException {
		ActionMessages msg = StringUtil.getActionMessages(request);
		String loginUrl = new StringBuffer()
				.append(StringUtil.getLocalizedPage(request, "/rap/jsp/webmail/MailLogin")).append(".jsp").toString();
		
		HttpSession session = request.getSession(false);
		MailServer mailServer = (MailServer) session.getAttribute("MAIL_SERVER");
		if (mailServer == null) {
			JspHelper.sendErrorPageNoFrame(request, response, 
					msg.messageText05, loginUrl);
			return;
		}

		String s1 = request.getParameter("to");
		// A blank To field is rejected. cc and bcc are taken as submitted, or null when absent.
		if (s1 == null || (s1 = s1.trim()).length() == 0) {
			JspHelper.sendErrorPageNoFrame(request, response, 
					msg.messageText05, loginUrl);
			return;
		}
	
		// 获取接收人信息
		String recipient = s1;
		s1 = request.getParameter("cc");
		String cc = null;
		if (s1 != null) {
			
			cc = s1;
		}
		
		s1 = request.getParameter("bcc");
		String bcc = null;
		if (s1 != null) {
			
			bcc = s1;
		}		

		// 获取信件主题及内容
		s1 = request.getParameter("subject");
		String subject;
		if (s1 == null)
			subject = "";
		else
			subject = s1;
		s1 = request.getParameter("body");
		String bodyContent;
		if (s1 == null)
			bodyContent = "";
		else
			bodyContent = s1;

		// 创建邮件MimeMessage对象
		MimeMessage mimeMessage = mailServer.createMessage();
		// When createMessage returns null, nothing is sent and this method writes no response.
		if (mimeMessage == null)
			return;
		
		// 创建邮件接收人地址对象
		mimeMessage.setRecipients(Message.RecipientType.TO, recipient);
		mimeMessage.setRecipients(Message.RecipientType.CC, cc);
		mimeMessage.setRecipients(Message.RecipientType.BCC, bcc);
		
		mimeMessage.setSubject(subject);

		// create the message part 
		MimeBodyPart mbp1 = new MimeBodyPart();

		//fill message
		mbp1.setText(bodyContent);

		// Part order is the body text first, then the forwarded original if any, then the uploaded
		// files in list order.
		Multipart mp = new MimeMultipart();
		mp.addBodyPart(mbp1);
		
		// 对于转发信件，需将原信件附加至本信件
		if (method.equals("doForwardMail")) {
			// A forward without msgId returns without sending anything.
			String msgId = request.getParameter("msgId");
			if (msgId == null)
				return;
			
			Message oldMsg = mailServer.getMessage(Integer.parseInt(msgId));
			// The new part reuses the original message's DataHandler, so the forwarded part
			// carries the original's content as its own.
			MimeBodyPart forw = new MimeBodyPart ();
			forw.setDataHandler(oldMsg.getDataHandler());
			mp.addBodyPart(forw);
			
		}
		
		// 将附件添加至邮件对象中
		EmailEntry mailEntry = (EmailEntry) session.getAttribute("MAIL_ATTACH_CACHE");
		// Attachments come only from the session cache. Each listed name is read from the
		// attachment directory at send time, so a file missing by then makes the send fail.
		if (mailEntry != null) {

			File dir = mailServer.getAttachDir();
			for (int i = 0; i < mailEntry.getAttachmentCount(); i ++) {
				String filename = mailEntry.getAttachment(i);
				File file = new File(dir, filename);
				MimeBodyPart mbp2 = new MimeBodyPart();
				FileDataSource fds = new FileDataSource(file);
				mbp2.setDataHandler(new DataHandler(fds));
				mbp2.setFileName(filename);
				mp.addBodyPart(mbp2);
			}
		
		}

        //add MimeMultipart to the message
		mimeMessage.setContent(mp);

		// 发送邮件
		Transport.send(mimeMessage);
		
		// The cache is cleared only after Transport.send returns. If sending throws, the draft and
		// its attachment list stay in the session.
		session.removeAttribute("MAIL_ATTACH_CACHE");
		    
		// The success message is shown through MailJspHelper's error-page helper.
		MailJspHelper.sendErrorPage(request, response, msg.messageText135);	
	}
	
	/**
	 * 回复邮件显示或转发邮件显示的处理方法
	 */
	private void showReplyOrForward(String method) 
		throws ServletException, IOException, MessagingException {
		
		// A missing msgId returns with no response from this method. A non-numeric one throws into
		// the generic handler.
		String id = request.getParameter("msgId");
		if (id == null)
			return;
		
		int msgId = Integer.parseInt(id);
		MailServer mailServer = (MailServer) 
			request.getSession(false).
				getAttribute("MAIL_SERVER");
		if (mailServer == null) {
			ActionMessages ResBundle = StringUtil.getActionMessages(request);
			String loginUrl = new StringBuffer()
				.append(StringUtil.getLocalizedPage(request, "/rap/jsp/webmail/MailLogin")).append(".jsp").toString();
			JspHelper.sendErrorPageNoFrame(request, response, 
					ResBundle.messageText05, loginUrl);
			return;
		}
			
		// The entry comes from MailServer for the stored message. Only msgType differs between the
		// three variants, and all of them forward to the same compose page.
		EmailEntry mailEntry = mailServer.getEmailEntry(msgId);
		if (method.equals("showReplyAllMail")) {
			
			mailEntry.setMsgType("replyAllMsg");
		} else if (method.equals("showReplyMail")) {

			mailEntry.setMsgType("replyMsg");
		} else if (method.equals("showForwardMail")) {

			mailEntry.setMsgType("forwardMsg");
		}
		
		request.setAttribute("EMAIL_ENTRY", mailEntry);
		String jsp = StringUtil.getLocalizedPage(request, "MailCompose");
		request.getRequestDispatcher(new StringBuffer()
			.append("/jsp/webmail/").append(jsp).append(".jsp").toString()).forward(request, response);		
	}

	/**
	 * 返回邮件撰写界面处理方法
	 */
	private void returnToCompose() throws ServletException, IOException {

		// Forwards to the compose page without reading or clearing MAIL_ATTACH_CACHE.
		String jsp = StringUtil.getLocalizedPage(request, "MailCompose");
		request.getRequestDispatcher(new StringBuffer()
				.append("/jsp/webmail/").append(jsp).append(".jsp").toString())
					.forward(request, response);
	}

	/**
	 * 删除邮件处理方法
	 */
	private void deleteMails() throws MessagingException, ServletException, IOException {
		HttpSession session = request.getSession(false);
		ActionMessages msg = StringUtil.getActionMessages(request);
		String loginUrl = new StringBuffer()
				.append(StringUtil.getLocalizedPage(request, "/rap/jsp/webmail/MailLogin")).append(".jsp").toString();
		MailServer mailServer = (MailServer) session.getAttribute("MAIL_SERVER");
		if (mailServer == null) {
			
			JspHelper.sendErrorPageNoFrame(request, response, 
					msg.messageText05, loginUrl);
			return;
		}

		// Each checked box arrives as a parameter named ck_ plus a message number; for example,
		// ck_12 flags message 12 as deleted. Other parameters such as handler are ignored.
		Enumeration paramsEnum = request.getParameterNames();
		if (paramsEnum != null) {
			
			while (paramsEnum.hasMoreElements()) {
				String es = (String) paramsEnum.nextElement();
				if (es.startsWith("ck_")) {
					// delete messages
					Message message = mailServer.getMessage(Integer.parseInt(es.substring(3)));
					message.setFlag(Flags.Flag.DELETED, true);
				}
			}
			// All flags are set before the inbox is reopened, because the numbers in the checkbox
			// names refer to the folder as it was open when the list was shown.
			mailServer.reopenInbox();
			
		}

		listFolder();
	}

	/**
	 * 列出邮件文件夹处理方法
	 */
	private void listFolder() throws MessagingException, ServletException, IOException {

		HttpSession session = request.getSession(false);
		// Showing any folder list discards a pending draft, so leaving compose for the list loses
		// the cached attachment names.
		session.removeAttribute("MAIL_ATTACH_CACHE");
		
		MailServer mailServer =
			(MailServer) session.getAttribute("MAIL_SERVER");

		// The folder comes from the request, then from the session's FOLDER, then defaults to
		// "Inbox", and the result is stored back. For example, no folder parameter and a FOLDER of
		// " Sent " gives "Sent".
		String folderName = request.getParameter("folder");
		if (folderName == null || (folderName = folderName.trim()).length() == 0) {
			folderName = (String) session.getAttribute("FOLDER");
			if (folderName == null || (folderName = folderName.trim()).length() == 0) {
				folderName = "Inbox";
			}
		}
		session.setAttribute("FOLDER", folderName);
		
		mailServer.reopenInbox();

		Message[] message = mailServer.getMessages ();

		EmailEntry[] email = new EmailEntry[message.length];
		for (int i = 0; i < message.length; i++) {

			Message m = message[i];
			// The entry keeps the server message number, not the array position, so later msgId
			// parameters match what getMessage expects.
			int index = m.getMessageNumber ();

			String from = "";
			if ((m.getFrom()) != null)
				from = m.getFrom()[0].toString();

			from = StringUtil.decodeText(from);
			String subject = StringUtil.decodeText(m.getSubject());
			java.util.Date sentDate = m.getSentDate();
			// When a message has no sent date, the received date is used. formatDate still
			// receives null if both are missing.
			if (sentDate == null) {
				sentDate = m.getReceivedDate();
			}

			int size = m.getSize();

			// List entries get no attachment directory, since the list only shows headers and
			// size.
			email[i] = new EmailEntry(
					index, from, subject, StringUtil.formatDate(sentDate),
					size, null);
		}
		
		request.setAttribute("MAIL_LIST", email);
		String JSP_PAGEMAILMAIN = StringUtil.getLocalizedPage(request, "/jsp/webmail/MailMain");
		request.getRequestDispatcher(new StringBuffer()
			.append(JSP_PAGEMAILMAIN).append(".jsp").toString()).forward(request, response);
	}
	
}
