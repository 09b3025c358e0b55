/*
 * Mails a user the new password after it was changed. fillMessage fills the body template's tokens
 * for date, recipients, admin address, user id and password. It takes the subject from the
 * subject-file line tagged NNNNNCHANGEPW and sends the body as one UTF-8 text part.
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
 *   eMail to forgetful user telling them that the password has been
 * changed for them.
 *
 */

public class PasswordChangeNotifier extends AbstractMailSender {
    private String userId;
    /**
     * Inserted as is into the body, so the mail carries the password in plain text.
     */
    private String password;

    public PasswordChangeNotifier(String recipients, String bodyTemplateName,
        String userId, String password, String subjectFileName) {

        super(recipients, bodyTemplateName, subjectFileName, true);
        this.userId = userId;
        this.password = password;
    }


    protected void fillMessage(Message msg) throws IOException,
        MessagingException {

        BufferedReader br = new BufferedReader(new InputStreamReader(
            new FileInputStream(bodyTemplatePath), "UTF-8"));
        String s = null;

        // perpare message body
        StringBuffer sb = new StringBuffer();

        while ((s = br.readLine()) != null) {
            // quoteReplacement keeps $ and backslash in the password and other values literal;
            // without it replaceAll could throw or drop characters.
            s = s.replaceAll("ZZZZDATE", Matcher.quoteReplacement(date))
                .replaceAll("ZZZZEMAIL", Matcher.quoteReplacement(recipients))
                .replaceAll("ZZZZADMIN", Matcher.quoteReplacement(adminEmail))
                .replaceAll("ZZZZUSERID", Matcher.quoteReplacement(userId))
                .replaceAll("ZZZZPASSWD", Matcher.quoteReplacement(password));
            // Lines are rejoined with CRLF regardless of the template's own line endings.
            sb.append(s + "\r\n");
        }

        br.close();

        // prepare message subject line
        s = null;
        br = new BufferedReader(new InputStreamReader(
            new FileInputStream(subjectFilePath), "UTF-8"));
        String subject = null;

        while ((s = br.readLine()) != null) {
            // The last tagged line wins and the text after the tag is trimmed; if none matches the
            // subject is null.
            if (s.startsWith("NNNNNCHANGEPW")) {
                subject = s.substring("NNNNNCHANGEPW".length()).trim();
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
