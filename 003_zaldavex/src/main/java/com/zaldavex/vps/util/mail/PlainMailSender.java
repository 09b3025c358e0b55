/*
 * Sends subject and body text supplied by the caller, with no files involved. fillMessage sets
 * them with the current date and wraps the body in a single UTF-8 part.
 */
package com.zaldavex.vps.util.mail;

import java.io.IOException;
import java.util.Date;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

public class PlainMailSender extends AbstractMailSender {

    public PlainMailSender(String recipients, String body,
        String subject) {

        super(recipients, body, subject);
    }

    
    protected void fillMessage(Message msg) throws IOException, MessagingException {
        msg.setSubject(subject);
        msg.setSentDate(new Date());
        MimeBodyPart mbp = new MimeBodyPart();
        mbp.setText(body, "UTF-8");
        Multipart mp = new MimeMultipart();
        mp.addBodyPart(mbp);
        msg.setContent(mp);
    }

}
