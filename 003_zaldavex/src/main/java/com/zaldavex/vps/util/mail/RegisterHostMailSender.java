/*
 * Confirms a host registration by mail. The body template's tokens for recipients, admin address,
 * host id, user id and password are filled line by line. The subject file is then scanned for the
 * NNNNNREGISTERHOST line, and the body goes out as one UTF-8 text part.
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

public class RegisterHostMailSender extends AbstractMailSender {
    private String hostId;
    private String userId;
    private String password;

    public RegisterHostMailSender(String recipients, String bodyTemplateName,
        String hostId, String userId, String password, String subjectFileName) {

        super(recipients, bodyTemplateName, subjectFileName, true);
        this.hostId = hostId;
        this.userId = userId;
        this.password = password;
    }
    
    
    protected void fillMessage(Message msg) throws IOException, MessagingException {
        BufferedReader br = new BufferedReader(new InputStreamReader(
            new FileInputStream(bodyTemplatePath), "UTF-8"));
        String s = null;

        // perpare message body
        StringBuffer sb = new StringBuffer();

        while ((s = br.readLine()) != null) {
            // There is no ZZZZDATE token here, unlike the other template senders, so a date
            // placeholder in this template stays as written. quoteReplacement keeps $ and
            // backslash in the values literal.
            s = s.replaceAll("ZZZZEMAIL", Matcher.quoteReplacement(recipients))
                .replaceAll("ZZZZADMIN", Matcher.quoteReplacement(adminEmail))
                .replaceAll("ZZZZHOSTID", Matcher.quoteReplacement(hostId))
                .replaceAll("ZZZZUSERID", Matcher.quoteReplacement(userId))
                .replaceAll("ZZZZPASSWD", Matcher.quoteReplacement(password));
            // Lines are rejoined with CRLF.
            sb.append(s + "\r\n");
        }

        br.close();

        // prepare message subject line
        s = null;
        br = new BufferedReader(new InputStreamReader(
            new FileInputStream(subjectFilePath), "UTF-8"));
        String subject = null;

        while ((s = br.readLine()) != null) {
            // The last line starting with the tag wins, with its remaining text trimmed.
            if (s.startsWith("NNNNNREGISTERHOST")) {
                subject = s.substring("NNNNNREGISTERHOST".length()).trim();
            }
        }

        br.close();

        msg.setSubject(subject);

        msg.setSubject("Your PC registration with VPS is successful.");
        msg.setSentDate(new Date());

        MimeBodyPart mbp = new MimeBodyPart();
        mbp.setText(sb.toString(), "UTF-8");
        Multipart mp = new MimeMultipart();
        mp.addBodyPart(mbp);
        msg.setContent(mp);
    }
}
