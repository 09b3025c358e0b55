package com.zaldavex.vps.application.webmail;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.zaldavex.vps.BehindTheChecks;
import com.zaldavex.vps.Browser;
import com.zaldavex.vps.application.UserPortalTest;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.VPSMessage_en;
import com.zaldavex.vps.util.db.DbHelper;
import com.zaldavex.vps.util.db.ServerInfo;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Webmail from the portal, against GreenMail's SMTP (port 25, as the code sends), POP3 and IMAP. */
class WebmailTest {
	static Tomcat tomcat;
	static GreenMail mail;
	static String pop3, imap;

	@BeforeAll
	static void start() throws Exception {
		tomcat = BehindTheChecks.startServer(0);
		BehindTheChecks.freshSettings();
		BehindTheChecks.setQuota(VPSConfig.QUOTA_MAX_USERS, 1000);
		int pop3Port = BehindTheChecks.freePort(), imapPort = BehindTheChecks.freePort();
		mail = new GreenMail(new ServerSetup[] { new ServerSetup(25, "127.0.0.1", "smtp"),
				new ServerSetup(pop3Port, "127.0.0.1", "pop3"), new ServerSetup(imapPort, "127.0.0.1", "imap") });
		mail.start();
		mail.setUser("erin@127.0.0.1", "erin", "mail-pw");
		mail.setUser("finn@127.0.0.1", "finn", "mail-pw");
		DbHelper db = DbHelper.getInstance();
		db.checkUpdate();
		pop3 = server(db, "POP3", pop3Port);
		imap = server(db, "IMAP", imapPort);
	}

	static String server(DbHelper db, String type, int port) throws Exception {
		ServerInfo s = new ServerInfo();
		s.set(ServerInfo.SERVER_ID, db.getNextId());
		s.set(ServerInfo.SERVER_NAME, type + " mail");
		s.set(ServerInfo.SERVER_TYPE, type);
		s.set(ServerInfo.SERVER_URL, "127.0.0.1");
		s.set(ServerInfo.SERVER_PORT, String.valueOf(port));
		s.set(ServerInfo.PUBLIC_ACCESS, "Y");
		s.set(ServerInfo.STATUS, "Y");
		db.saveServer(s);
		return s.get(ServerInfo.SERVER_ID);
	}

	@AfterAll
	static void stop() throws Exception {
		BehindTheChecks.setQuota(VPSConfig.QUOTA_MAX_USERS, 0);
		mail.stop();
		tomcat.stop();
		tomcat.destroy();
	}

	/**
	 * Logs a new portal user in (one login each: a second login of the same user is the
	 * duplicate-login rule's), as the web tunnel's session cookies and the login page lead a browser.
	 */
	static Browser portal(String user) throws Exception {
		UserPortalTest.addUser(user, "pw-" + user);
		Browser b = Browser.throughTunnel(tomcat.getConnector().getLocalPort());
		UserPortalTest.login(b, user, "pw-" + user);
		return b;
	}

	static void deliver(String subject, String text, String attachment) throws Exception {
		Session session = Session.getInstance(new Properties());
		MimeMessage m = new MimeMessage(session);
		m.setFrom(new InternetAddress("finn@127.0.0.1"));
		m.setRecipients(Message.RecipientType.TO, "erin@127.0.0.1");
		m.setSubject(subject);
		Multipart mp = new MimeMultipart();
		MimeBodyPart body = new MimeBodyPart();
		body.setText(text);
		mp.addBodyPart(body);
		if (attachment != null) {
			MimeBodyPart att = new MimeBodyPart();
			att.setText(attachment);
			att.setFileName("notes.txt");
			att.setDisposition(MimeBodyPart.ATTACHMENT);
			mp.addBodyPart(att);
		}
		m.setContent(mp);
		mail.getManagers().getUserManager().getUser("erin").deliver(m);
	}

	@Test
	void showsABodyInItsOwnCharset() throws Exception {
		MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
		m.setFrom(new InternetAddress("finn@127.0.0.1"));
		m.setRecipients(Message.RecipientType.TO, "erin@127.0.0.1");
		m.setSubject("latin1 note");
		Multipart mp = new MimeMultipart();
		MimeBodyPart body = new MimeBodyPart();
		body.setText("Gr\u00fc\u00dfe", "ISO-8859-1");
		mp.addBodyPart(body);
		m.setContent(mp);
		mail.getManagers().getUserManager().getUser("erin").deliver(m);
		Browser b = portal("reader" + System.nanoTime() % 100000);
		String list = b.post("/rap/servlet/MailServlet?handler=mailLogin", "userId", "erin", "password", "mail-pw",
				"serverId", imap);
		String msgId = list.replaceAll("(?s).*oneMail\\((\\d+),'[^']*','latin1 note'.*", "$1");
		assertTrue(b.get("/rap/servlet/MailServlet?handler=mailShow&msgId=" + msgId).contains("Gr\u00fc\u00dfe"));
		b.get("/rap/servlet/MailServlet?handler=mailLogout");
	}

	@Test
	void readReplyForwardAndDeleteOverImap() throws Exception {
		deliver("Quarterly report", "numbers inside: 1 < 2", "row1,row2");
		Browser b = portal("reader" + System.nanoTime() % 100000);
		String list = b.post("/rap/servlet/MailServlet?handler=mailLogin", "userId", "erin", "password", "mail-pw",
				"serverId", imap);
		assertTrue(list.contains("Quarterly report"), list);
		String msgId = list.replaceAll("(?s).*oneMail\\((\\d+),'[^']*','Quarterly report'.*", "$1");

		String shown = b.get("/rap/servlet/MailServlet?handler=mailShow&msgId=" + msgId);
		assertTrue(shown.contains("numbers inside: 1 &lt; 2"), shown);
		assertTrue(shown.contains("notes.txt"), shown);
		assertEquals("row1,row2", b.get("/rap/servlet/MailServlet?handler=mailAttach&msgId=" + msgId + "&attFileIndex=0"));

		assertTrue(b.get("/rap/servlet/MailServlet?handler=showReplyMail&msgId=" + msgId).contains("Quarterly report"));
		b.post("/rap/servlet/MailServlet?handler=doReplyMail", "to", "finn@127.0.0.1", "subject", "Re: Quarterly report",
				"body", "thanks");
		b.post("/rap/servlet/MailServlet?handler=doForwardMail", "msgId", msgId, "to", "finn@127.0.0.1",
				"subject", "Fw: Quarterly report", "body", "see below");
		MimeMessage[] sent = mail.getReceivedMessagesForDomain("127.0.0.1");
		assertTrue(sent.length >= 2);
		assertEquals("Re: Quarterly report", sent[sent.length - 2].getSubject());
		assertEquals("Fw: Quarterly report", sent[sent.length - 1].getSubject());
		assertEquals("erin@127.0.0.1", sent[sent.length - 1].getFrom()[0].toString());

		String after = b.post("/rap/servlet/MailServlet?handler=mailDelete", "ck_" + msgId, "on");
		assertFalse(after.contains("Quarterly report"), after);
		b.get("/rap/servlet/MailServlet?handler=mailLogout");
		assertTrue(b.get("/rap/servlet/MailServlet?handler=mailShow&msgId=1").contains(VPSMessage_en.getInstance().BAD_COMMAND));
	}

	@Test
	void composeWithAttachmentsOverPop3() throws Exception {
		deliver("hello over pop3", "plain", null);
		Browser b = portal("reader" + System.nanoTime() % 100000);
		assertTrue(b.post("/rap/servlet/MailServlet?handler=mailLogin", "userId", "erin", "password", "mail-pw",
				"serverId", pop3).contains("hello over pop3"));
		b.post("/rap/servlet/MailServlet?handler=showAttachment", "to", "finn@127.0.0.1", "subject", "two files",
				"body", "attached");
		b.upload("/rap/servlet/MailServlet?handler=uploadAttachment", "attachfile", "a.txt", "first file".getBytes(), "name", "a.txt");
		b.upload("/rap/servlet/MailServlet?handler=uploadAttachment", "attachfile", "b.txt", "second file".getBytes(), "name", "C:\\\\tmp\\\\b.txt");
		b.upload("/rap/servlet/MailServlet?handler=uploadAttachment", "attachfile", "c.txt", "dropped".getBytes(), "name", "c.txt");
		assertTrue(b.post("/rap/servlet/MailServlet?handler=removeAttachment", "unattach", "2").contains("b.txt"));
		b.get("/rap/servlet/MailServlet?handler=doneAttachment");
		int before = mail.getReceivedMessages().length;
		assertTrue(b.post("/rap/servlet/MailServlet?handler=mailCompose", "to", "finn@127.0.0.1", "subject", "two files",
				"body", "attached").contains(VPSMessage_en.getInstance().MAIL_SEND_SUCESS));
		MimeMessage sent = mail.getReceivedMessages()[before];
		Multipart parts = (Multipart) sent.getContent();
		assertEquals(3, parts.getCount());
		assertEquals("a.txt", parts.getBodyPart(1).getFileName());
		assertEquals("second file", parts.getBodyPart(2).getContent());
	}

	@Test
	void wrongMailPasswordOrNoPortalSession() throws Exception {
		Browser b = portal("reader" + System.nanoTime() % 100000);
		String refused = b.post("/rap/servlet/MailServlet?handler=mailLogin", "userId", "erin", "password", "bad",
				"serverId", pop3);
		assertTrue(refused.contains(VPSMessage_en.getInstance().MSG_LOGIN_ERR), refused);
		assertTrue(b.post("/rap/servlet/MailServlet?handler=mailCompose", "to", "x@127.0.0.1")
				.contains(VPSMessage_en.getInstance().BAD_COMMAND));
		String noSession = new Browser(tomcat.getConnector().getLocalPort())
				.get("/rap/servlet/MailServlet?handler=mailFolder");
		assertNotNull(Browser.jsVar(noSession, "challenge"), "without a portal login the login page comes back");
	}
}
