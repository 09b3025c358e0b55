/*
 * The subclass supplies subject and body in fillMessage. send does the shared work: it reads the
 * mail server, credentials and admin address from SystemConfig, builds a JavaMail session and
 * addresses the message. There are two construction modes. One resolves template and subject file
 * paths under the data directory beneath catalina.home, the other takes body and subject text
 * directly. Fields set by the constructors are read later by fillMessage.
 */
package com.zaldavex.vps.util.mail;

import com.zaldavex.vps.util.DebugScheme;
import com.zaldavex.vps.util.SystemConfig;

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

/**
 *   Utility class for sending emails.  Email templates and subjects
 * are read from files in the data directory.
 *
 *   Recipients of emails are always bcc, that is blind carbon copy.
 * Smtp host name, port and authentication settings to use when
 * sending mails are retrieved from the system configuration.  If
 * admin email is provided, it is set as 'from' address.
 *
 *   When caller of this abstract class is ready, it should call
 * method send().  It will then call "fillMessage()" for the caller to
 * format the message properly.  After the caller has formatted the
 * message, it will use JavaMail api to send out the message.  Any
 * exceptions thrown are passed on to the caller of send() method.
 */

public abstract class AbstractMailSender {

    /**
     * Path to data directory where email templates are stored. 
     */
    private final static String dataDir =
        System.getProperty("catalina.home") +
        System.getProperty("file.separator") + "data" +
        System.getProperty("file.separator");

    /**
     * Administrator email address.  From address of all the outgoing
     * emails is set to this email address. 
     */
    protected String adminEmail;


    /**
     * Comma-separated address list; send splits it on commas and each part becomes one BCC
     * address.
     */
    protected String recipients;

    /**
     * Full path of the body template, made of dataDir plus the name passed in; it stays null with
     * the direct-text constructor.
     */
    protected String bodyTemplatePath;

    protected String date;

    /**
     * Body and subject text for the direct-text mode; they stay empty in template mode, where
     * subclasses read their text from files.
     */
    protected String body = "";

    protected String subject = "";

    /**
     * Full path of the file of tagged subject lines that template subclasses search.
     */
    protected String subjectFilePath = "";


    protected boolean templateEnabled = false;


    /**
     * Construct email sender.
     *
     * @param recipients comma-delimited email addresses of recipients.
     *
     * @param bodyTemplateName email template to use when sending emails.
     *
     * @param subjectFileName file name holding the message subjects.
     *
     * @param templateEnabled if true, body is a template else it is
     * not.
     */
    public AbstractMailSender(String recipients, String bodyTemplateName,
        String subjectFileName, boolean templateEnabled) {

        this.recipients = recipients;
        bodyTemplatePath = new StringBuffer().append(dataDir)
            .append(bodyTemplateName).toString();
        subjectFilePath = new StringBuffer().append(dataDir).append(subjectFileName)
            .toString();
        this.templateEnabled = templateEnabled;
        adminEmail = SystemConfig.getSetting("SYS_ADM_EMAIL");
    }


    /**
     * Direct-text mode sets no template or subject file paths, so it suits only subclasses that
     * use body and subject as given.
     */
    public AbstractMailSender(String recipients, String body,
        String subject) {
        this.recipients = recipients;
        this.body = body;
        this.subject = subject;
        adminEmail = SystemConfig.getSetting("SYS_ADM_EMAIL");
    }


    /**
     * Send a message via email.  AbstractMailSender will
     * automatically call fillMessage() to let caller format    
     * the email message. 
     *
     * @exception IOException if email server is not supported.
     */
    public void send() throws IOException, MessagingException {

        // MAIL_SERVER holds a host with an optional port after a colon. A missing or blank value
        // stops sending with an IOException before any session is built.
        String mailserver = SystemConfig.getSetting("MAIL_SERVER");

        if ((mailserver == null) || (mailserver.trim().length() == 0)) {
            throw new IOException("Send mail is not supported");
        }

        // Example: mailhost:587 gives host mailhost and port 587. With no colon, or an empty port
        // after it, mail.smtp.port is left unset and JavaMail uses its default.
        String[] arr = mailserver.split(":");
        String stmp = arr[0];
        String port = arr.length > 1 ? arr[1] : null;

        String user = SystemConfig.getSetting("MAIL_USER");
        String pwd = SystemConfig.getSetting("MAIL_PWD");

        Properties prop = new Properties();
        prop.put("mail.transport.protocol", "smtp");
        prop.put("mail.smtp.host", stmp);
        
        if ((port != null) && (! "".equals(port))) {
            prop.put("mail.smtp.port", port);
        }

        // The admin address becomes both the default From header and the SMTP envelope sender.
        if (adminEmail != null) {
            prop.put("mail.from", adminEmail);
            prop.put("mail.smtp.from", adminEmail);
        }

        if (DebugScheme.isDebugEnabled()) {
            prop.put("mail.debug", "true");
        }

        Session sess = null;

        // Authentication is turned on only when both user and password are non-blank; otherwise
        // the session is built without an authenticator.
        if ((user == null) || (pwd == null) || (user.trim().length() == 0) ||
            (pwd.trim().length() == 0)) {
            sess = Session.getInstance(prop);
        } else {            
            prop.put("mail.smtp.auth", "true");

            if (DebugScheme.isDebugEnabled()) {
                // The debug line shows the user name but prints asterisks in place of the
                // password.
                System.out.println(new StringBuffer()
                    .append("=========== Set authenticator(")
                    .append(user).append(",").append("****")
                    .append(") ================").toString());
            }

            // Local Authenticator that gives the configured credentials to JavaMail when the
            // server asks for them.
            final class MailAuthenticator extends Authenticator {

                String user;
                String password;
                
                public MailAuthenticator(String user, String password) {
                    this.user = user;
                    this.password = password;
                }
                
                protected PasswordAuthentication
                    getPasswordAuthentication() {
                    return new PasswordAuthentication(user, password);
                }
            }

            Authenticator auth = new MailAuthenticator(user, pwd);
            sess = Session.getInstance(prop, auth);
        }

        MimeMessage msg = new MimeMessage(sess);
        msg.setFrom(new InternetAddress(adminEmail));

        // send emails to recipients as bcc
        String[] recipientsArr = recipients.split(",");
        // One InternetAddress per comma-separated entry. A malformed entry throws
        // AddressException, a MessagingException, which leaves send before anything goes out.
        InternetAddress[] addresses = new InternetAddress[recipientsArr.length];

        for (int i = 0; i < recipientsArr.length; i++) {
            addresses[i] = new InternetAddress(recipientsArr[i]);
        }

        msg.addRecipients(Message.RecipientType.BCC, addresses);
        msg.setHeader("content-type", "text/plain");

        // Runs after sender, recipients and header are in place, so subclasses only add subject,
        // date and content. Anything they throw propagates and no mail is sent.
        fillMessage(msg);

        Transport.send(msg);
    }


    /**
     * Let caller fill the body of the message that will be sent out.
     * It will use any templates defined by the actual caller, and any
     * email build information provided thru class constructor.
     *
     * @param msg to be used to fill in the body of the object the
     * same type.
     *
     */
    protected abstract void fillMessage(Message msg) throws IOException,
        MessagingException; 
    
}
