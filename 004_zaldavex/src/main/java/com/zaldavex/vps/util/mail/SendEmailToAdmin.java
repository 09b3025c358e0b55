/*
 * Sends a caller-supplied text to the given recipients, with the subject taken from the
 * NNNNNTOADMIN line of the subjects file; the text is used as the body without any template.
 */
package com.zaldavex.vps.util.mail;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

public class SendEmailToAdmin extends AbstractEmail {
	/**
	 * Body text; processData's parameter has the same name, so the body is read there as this.msg.
	 */
	private String msg;
	public SendEmailToAdmin(String emailsAddrs, String msg, String subjectsFileName) {
		// A null fileName makes the template path end in the text "null", but processData never
		// reads that path.
		super(emailsAddrs, null, subjectsFileName, true);
		this.msg = msg;
	}
	
	protected void processData(final Message msg) throws IOException, MessagingException {
		// Get title from subjects file
		BufferedReader br = new BufferedReader(new InputStreamReader( new FileInputStream(subjectsFileName), "UTF-8"));
		String line = null;
		String title = null;
		// Scanning continues to the end, so the last NNNNNTOADMIN line sets the title.
		while ( (line=br.readLine()) != null ) {
			if ( line.startsWith("NNNNNTOADMIN") ) {
				title = line.substring("NNNNNTOADMIN".length()).trim();
			}
		}
		br.close();
		msg.setSubject(title);
		msg.setSentDate(new Date()); // ... Set the sent date.
		
		MimeBodyPart mbp = new MimeBodyPart(); // Now create the body part.
		mbp.setText(this.msg,"UTF-8");

		Multipart mp = new MimeMultipart();
		mp.addBodyPart(mbp); // Add the body part.

		msg.setContent(mp);
	}
}
