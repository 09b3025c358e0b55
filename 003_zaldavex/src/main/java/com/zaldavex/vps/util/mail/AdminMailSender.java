/*
 * Sends body text passed in by the caller and takes only the subject from the subject-file line
 * tagged NNNNNTOADMIN. It uses the template constructor so that subjectFilePath is resolved under
 * the data directory.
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

public class AdminMailSender extends AbstractMailSender {
    /**
     * Ready-made body text, sent as it is with no placeholder replacement.
     */
    private String body2;

    public AdminMailSender(String recipients, String body2,
        String subjectFileName) {

        super(recipients, (String)null, subjectFileName, true);
        this.body2 = body2;
    }

    
    protected void fillMessage(Message msg) throws IOException,
        MessagingException {

        BufferedReader br = new BufferedReader(new InputStreamReader(
            new FileInputStream(subjectFilePath), "UTF-8"));
        String s = null;

        // prepare message subject line
        String subject = null;

        // The last tagged line wins and its text after the tag is trimmed; with no tagged line the
        // subject stays null.
        while ((s = br.readLine()) != null) {
            if (s.startsWith("NNNNNTOADMIN")) {
                subject = s.substring("NNNNNTOADMIN".length()).trim();
            }
        }

        br.close();

        msg.setSubject(subject);
        msg.setSentDate(new Date());

        MimeBodyPart mbp = new MimeBodyPart();
        mbp.setText(body2, "UTF-8");
        Multipart mp = new MimeMultipart();
        mp.addBodyPart(mbp);
        msg.setContent(mp);
    }
}
