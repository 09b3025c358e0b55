/*
 * Fills the password-change notice from a UTF-8 template, substituting the date, recipient list,
 * admin address, user ID and new password. The subject comes from the NNNNNCHANGEPW line of the
 * subjects file, and the body is one UTF-8 text part inside a multipart.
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

public class PasswordChangeEmail extends AbstractEmail {

    private String userID;
    private String passWd;

    public PasswordChangeEmail(String emailsAddrs, String fileName, String userID, String passWd, String subjectsFileName) {
        super(emailsAddrs, fileName, subjectsFileName, true);
        this.userID = userID;
        this.passWd = passWd;
    }

    /**
     * Both the template and the subjects file are opened again on every send, so edits to them
     * take effect without a restart.
     */
    @Override
    protected void processData(final Message msg) throws IOException, MessagingException {
        // Read all the text and send it as a message.
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"));
        String line = null;
        StringBuffer source = new StringBuffer();
        // CRLF is appended after each line read, so the body keeps the template's lines in mail
        // line endings.
        while ((line = br.readLine()) != null) {
            line = line.replaceAll("ZZZZDATE", dateStr);
            line = line.replaceAll("ZZZZEMAIL", emailAddrs);
            line = line.replaceAll("ZZZZADMIN", admMaster);
            line = line.replaceAll("ZZZZUSERID", userID);
            // Unlike the replaceAll calls, replace takes the password literally, so a $ or \ in it
            // reaches the mail unchanged.
            line = line.replace("ZZZZPASSWD", passWd);
            source.append(line + "\r\n");
        }
        br.close();

        // Get title from subjects file
        br = new BufferedReader(new InputStreamReader(new FileInputStream(subjectsFileName), "UTF-8"));
        line = null;
        String title = null;
        // The last line that starts with NNNNNCHANGEPW wins; the rest of the line, trimmed,
        // becomes the subject.
        while ((line = br.readLine()) != null) {
            if (line.startsWith("NNNNNCHANGEPW")) {
                title = line.substring("NNNNNCHANGEPW".length()).trim();
            }
        }
        br.close();
        msg.setSubject(title);

        msg.setSentDate(new Date()); // ... Set the sent date.

        MimeBodyPart mbp = new MimeBodyPart(); // Now create the body part.
        mbp.setText(source.toString(), "UTF-8");

        Multipart mp = new MimeMultipart();
        mp.addBodyPart(mbp); // Add the body part.

        msg.setContent(mp);
    }
}
