/*
 * Builds an account-activation mail. fillMessage reads the body template line by line and replaces
 * tokens with the date, recipient list, admin address and user id. It then takes the subject from
 * the subject-file line tagged NNNNNACTIVEUSER. The body goes out as a single UTF-8 text part of a
 * multipart message.
 */
package com.zaldavex.vps.util.mail;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.regex.Matcher;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

/**
 *   Class to send email to activate user's account. 
 */

public class ActivationNotifier extends AbstractMailSender {
    String userId;

    public ActivationNotifier(String recipients, String bodyTemplateName,
        String userId, String subjectFileName) {

        super(recipients, bodyTemplateName, subjectFileName, true);
        this.userId = userId;
    }

    
    protected void fillMessage(Message msg) throws IOException,
        MessagingException {

        BufferedReader br = new BufferedReader(new InputStreamReader(
            new FileInputStream(bodyTemplatePath), "UTF-8"));
        String s = null;

        // perpare message body
        StringBuffer sb = new StringBuffer();

        while ((s = br.readLine()) != null) {
            // quoteReplacement keeps $ and backslash in the values literal, so replaceAll does not
            // read them as group references.
            s = s.replaceAll("ZZZZDATE", Matcher.quoteReplacement(date))
                .replaceAll("ZZZZEMAIL", Matcher.quoteReplacement(recipients))
                .replaceAll("ZZZZADMIN", Matcher.quoteReplacement(adminEmail))
                .replaceAll("ZZZZUSERID", Matcher.quoteReplacement(userId));
            // Template lines are rejoined with CRLF, whatever line ending the file used.
            sb.append(s + "\r\n");
        }

        br.close();

        // prepare message subject line
        s = null;
        br = new BufferedReader(new InputStreamReader(
            new FileInputStream(subjectFilePath), "UTF-8"));
        String subject = null;

        // Every line is scanned, so the last tagged line wins and its text after the tag is
        // trimmed; if no line matches, the subject is null.
        while ((s = br.readLine()) != null) {
            if (s.startsWith("NNNNNACTIVEUSER")) {
                subject = s.substring("NNNNNACTIVEUSER".length()).trim();
            }
        }

        br.close();

        msg.setSubject(subject);
        msg.setSentDate(new Date());

        MimeBodyPart mbp = new MimeBodyPart();
        mbp.setText(sb.toString(), "UTF-8");
        Multipart mp = new MimeMultipart();
        mp.addBodyPart(mbp);
        msg.setContent(mp);
    }
    
}
