/*
 * Sends a caller-supplied subject and content unchanged to the comma-separated recipients, using
 * the constructor that reads no files; the body is one UTF-8 text part.
 */
package com.zaldavex.vps.util.mail;

import java.io.IOException;
import java.util.Date;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

public class SendEmailToUsers extends AbstractEmail {
	public SendEmailToUsers(String emailsAddrs, String content, String subject) {
		super(emailsAddrs, content, subject);
	}
	
	protected void processData(final Message msg) throws IOException, MessagingException {
		// No file is read here, so this step can only fail with MessagingException.
		msg.setSubject(this.subject);
		msg.setSentDate(new Date()); // ... Set the sent date.
		
		MimeBodyPart mbp = new MimeBodyPart(); // Now create the body part.
		mbp.setText(this.content,"UTF-8");

		Multipart mp = new MimeMultipart();
		mp.addBodyPart(mbp); // Add the body part.

		msg.setContent(mp);
	}
}
