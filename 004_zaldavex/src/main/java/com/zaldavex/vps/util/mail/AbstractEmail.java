/*
 * Builds and sends plain-text mail through SMTP settings read from VPSConfig, and leaves the
 * subject, date and body to subclasses. A caller builds a subclass in one of two ways: with
 * template and subjects file names resolved under the server data folder, or with ready content
 * and a subject. The caller then calls sendMail. sendMail reads the mail server, optional port and
 * credentials, builds a Session, sets the sender and BCC recipients, passes the message to
 * processData and sends it. The protected fields are the shared state that subclasses read while
 * they fill the message.
 */
package com.zaldavex.vps.util.mail;

import com.zaldavex.vps.util.DebugScheme;
import com.zaldavex.vps.util.VPSConfig;

import java.io.IOException;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public abstract class AbstractEmail {
	/**
	 * Resolves to the data folder under catalina.home and ends in a separator, so file names can
	 * be appended directly.
	 */
	private static final String DATA_PATH =  System.getProperty("catalina.home") + System.getProperty("file.separator") + "data" + System.getProperty("file.separator");	
	protected String admMaster;
	protected String emailAddrs;
	protected String fileName;
	protected String dateStr;
	protected String content = "";
	protected String subject = "";
	protected String subjectsFileName = "";
	
	/** mail will be send automatically */
	protected boolean autoEmail = false;
	
	public AbstractEmail(String emailsAddrs, String fileName, String subjectsFileName, boolean autoEmail) {
		this.emailAddrs = emailsAddrs;
		// Retrieve mail content template
		this.fileName = DATA_PATH + fileName;
		this.subjectsFileName = DATA_PATH + subjectsFileName;
		this.autoEmail = autoEmail;
		admMaster = VPSConfig.getAttribute("SYS_ADM_EMAIL");
	}
	
	/**
	 * Used when content and subject are already known; fileName stays null and subjectsFileName
	 * stays empty, so subclasses built this way must not read template files.
	 */
	public AbstractEmail(String emailsAddrs, String content, String subject) {
		this.emailAddrs = emailsAddrs;
		this.content = content;
		this.subject = subject;
		admMaster = VPSConfig.getAttribute("SYS_ADM_EMAIL");

	}
	
	public void sendMail() throws IOException, MessagingException {
		// Mail server is configured as "host" or "host:port".
		String host = VPSConfig.getAttribute("MAIL_SERVER");
		if (host == null || host.trim().length() == 0)
			throw new IOException("Send mail is not supported");
		
		// For "smtp.host:2525" this gives host "smtp.host" and port "2525"; with no colon the port
		// is empty, so mail.smtp.port is left unset and JavaMail uses its default.
		String[] h = host.split(":");
		host = h[0];
		String port = (h.length > 1 ? h[1] : "");
		String smtpUsername = VPSConfig.getAttribute("MAIL_USER");
		String smtpPassword = VPSConfig.getAttribute("MAIL_PWD");
		Properties props = new Properties();
		props.put("mail.transport.protocol", "smtp");
		props.put("mail.smtp.host", host);
		if (port != null && ! "".equals(port))
			props.put("mail.smtp.port", port);

		// mail.smtp.from sets the SMTP envelope sender, which is separate from the From header set
		// on the message below.
		if (admMaster != null) {
			props.put("mail.from", admMaster);
			props.put("mail.smtp.from", admMaster);
		}
		if (DebugScheme.isDebugEnabled())
			props.put("mail.debug", "true");

		// Get the Session.
		Authenticator auth = null;
		Session session = null;
		// Authentication is turned on only when both the user and the password are non-blank after
		// trimming; otherwise the session is created with no authenticator and mail.smtp.auth is
		// not set.
		if (smtpUsername != null && smtpPassword != null && smtpUsername.trim().length() != 0 && smtpPassword.trim().length() != 0) {
			// authentication
			props.put("mail.smtp.auth", "true");
			if (DebugScheme.isDebugEnabled())
				System.out.println("=========== Set authenticator(" + smtpUsername + ") ================");

			final class MailAuthenticator extends Authenticator {
				String smtpUsername;
				String smtpPassword;

				public MailAuthenticator(String smtpUsername, String smtpPassword) {
					this.smtpUsername = smtpUsername;
					this.smtpPassword = smtpPassword;
				}

				/**
				 * JavaMail calls this when the server asks for a login, and it returns the
				 * configured credentials.
				 */
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(smtpUsername, smtpPassword);
				}
			}

			auth = new MailAuthenticator(smtpUsername, smtpPassword);
			session = Session.getInstance(props, auth);
		} else {
			session = Session.getInstance(props);
		}
			
		MimeMessage msg = new MimeMessage(session);
		msg.setFrom(new InternetAddress(admMaster));

		// Parse the specified addresses.
		String[] addresses = emailAddrs.split(",");
		InternetAddress[] toAddrs = new InternetAddress[addresses.length];
		for (int i = 0; i < addresses.length; i++)
			toAddrs[i] = new InternetAddress(addresses[i]);

		// All recipients go to BCC.
		msg.addRecipients(Message.RecipientType.BCC, toAddrs);
		msg.setHeader("content-type", "text/plain");
		// processData runs after the sender and recipients are set and before sending, so
		// subclasses only need to set the subject, the date and the content.
		processData(msg);
		Transport.send(msg); // send message
	}

	/**
	 * Must set the subject, sent date and content on the given message; any exception it throws
	 * propagates out of sendMail and stops the send.
	 */
	protected abstract void processData(final Message msg) throws IOException, MessagingException;
}
