/*
 * Holds one user's mail account: server settings, credentials and sender address, an incoming
 * JavaMail store with INBOX open, SMTP message creation and a temporary attachment directory. The
 * constructor builds an incoming authenticator chosen by server type and an SMTP one. connect must
 * run before getMessage, getEmailEntry or expunge. The session, store, folder and attachment
 * directory are transient, so they are null after deserialization. Because the object is bound
 * into the HTTP session as a binding listener, unbinding closes the folder and store and deletes
 * the attachment files.
 */
package com.zaldavex.vps.application.webmail;

import com.zaldavex.vps.util.VPSUtility;
import com.zaldavex.vps.util.db.ServerInfo;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

public class MailServer implements Serializable, HttpSessionBindingListener {

    private static final long serialVersionUID = -8391572225105576879L;

    private ServerInfo server;

    private String userName;

    private String password;

    private String sender;

    private transient Session session;

    private transient Store store;

    private transient Folder folder;

    private MailAuthenticator inMailAuthenticator;

    private MailAuthenticator outMailAuthenticator;

    private transient File attachmentFolder;

    public MailServer() {
    }

    public MailServer(ServerInfo server, String userName, String password,
            String sender) {
        this.server = server;
        this.userName = userName;
        this.password = password;
        this.sender = sender;

        // The factory picks the incoming authenticator from SERVER_TYPE; outgoing mail always uses
        // an SMTP authenticator with the same credentials.
        inMailAuthenticator = MailAuthenticatorFactory
                .newMailAuthenticatorInstance(server.get(ServerInfo.SERVER_TYPE), userName,
                        password);

        outMailAuthenticator = MailAuthenticatorFactory
        .newMailAuthenticatorInstance("SMTP", userName,
                password);
        
    }

    /**
     * 
     * create a new MimeMessage, this will be used to send to the SMTP server
     * 
     * @return a MimeMessage to send to SMTP server
     * @throws MessagingException 
     */
    public MimeMessage getSMTPMessage() throws MessagingException {
        // Every call builds a fresh session, and SMTP uses the same SERVER_URL host as the
        // incoming server.
        Properties props = new Properties();
        props.put("mail.smtp.host", server.get(ServerInfo.SERVER_URL));
        props.put("mail.smtp.auth", "true");
        Session session = Session.getInstance(props, this.outMailAuthenticator);

        MimeMessage msg = new MimeMessage(session);

        String fromAddress = ((sender != null && sender.length() != 0) ? sender : userName);
        if (fromAddress.indexOf("@") < 0) // Append domain name if needed
            fromAddress += "@" + server.get(ServerInfo.SERVER_URL).trim();
        
        msg.setFrom(new InternetAddress(fromAddress));
        msg.setSentDate(new Date());

        return msg;
    }


    /**
     * connect to the server
     * 
     * @throws javax.mail.MessagingException
     */
    public void connect() throws MessagingException {

        try {

            // The authenticator both supplies the store type and answers authentication requests
            // for this session.
            session = Session.getInstance(new Properties()
                    , inMailAuthenticator);
            store = inMailAuthenticator.getStore(session);
            String serverAddr = server.get(ServerInfo.SERVER_URL);
            int port = Integer.parseInt(server.get(ServerInfo.SERVER_PORT));

            // a negative port means the default port of the protocol
            if (port < 0) {
                store.connect(serverAddr, userName, password);
            } else {
                store.connect(serverAddr, port, userName, password);
            }

            folder = store.getFolder("INBOX");
            // READ_WRITE is needed so that deleted messages can later be expunged.
            folder.open(Folder.READ_WRITE);

        } catch (MessagingException e) {
            // Releases any store or folder opened before the failure, and deletes the attachment
            // directory, before rethrowing.
            disconnect();
            throw e;
        }

    }

    /**
     * get the ServerInfo
     * 
     * @return the ServerInfo for this server
     */
    public ServerInfo getServerInfo() {
        return server;
    }

    /**
     * get a list of all messages in the open folder.
     * 
     * @return Message [] array of all messages, or null if no folder is open
     * @throws javax.mail.MessagingException
     */
    public javax.mail.Message[] getMessages() throws MessagingException {
        // Returns null until connect has opened a folder.
        if (folder != null) {
            return folder.getMessages();
        }

        return null;
    }

    /**
     * 
     * @param no
     * @return the message at index no
     * @throws MessagingException 
     */
    public Message getMessage(int no) throws MessagingException {
        if (folder != null) {
            return folder.getMessage(no);
        }

        return null;

    }

    /**
     * Returns an EmailEntry for the message specified by index, used by the
     * application for the email list.
     * 
     * @param i
     * @return message at index i
     * 
     * @throws MessagingException
     */
    public EmailEntry getEmailEntry(int i) throws MessagingException {

        // Uses the folder directly, so connect must have succeeded; JavaMail message numbers start
        // at 1.
        Message j = folder.getMessage(i);

        int no = j.getMessageNumber();

        String from = "";
        if (j.getFrom() != null) {
        // Only the first From address is kept; with none, the sender is an empty string.
        from = (j.getFrom())[0].toString();
        }
        from = VPSUtility.outputReplace(from);
        String subject = VPSUtility.outputReplace(j.getSubject());
        Date date = j.getSentDate();
        // The received date is used when the message carries no sent date.
        if (date == null) {
            date = j.getReceivedDate();
        }
        int size = j.getSize();
        // The entry receives the current attachmentFolder, which stays null until
        // getAttachmentFolder has been called.
        return (new EmailEntry(no, from, subject, VPSUtility.date2String(date), size,
                attachmentFolder));
    }

    public File getAttachmentFolder() throws IOException {
        if (attachmentFolder == null) {
            File tmpDir = new File(System.getProperty("java.io.tmpdir"));
            // createTempFile reserves a unique name with the prefix "att" plus the server id,
            // which also meets its three-character minimum; the file is then deleted and a
            // directory created under that name.
            attachmentFolder = File.createTempFile("att" + server.get(ServerInfo.SERVER_ID), "", tmpDir);
            attachmentFolder.delete();
            attachmentFolder.mkdir();
        }
        return attachmentFolder;
    }


    public void expunge() throws MessagingException 
    {
        if (folder!=null) 
        {
          try {
            // close(true) expunges messages marked deleted; errors are ignored because INBOX is
            // reopened below.
            folder.close(true);
            
          }
          catch (Exception e)
          {
            //do nothing here
          }        
        }
        // Needs a store from connect; reopening gives the caller a folder without the expunged
        // messages.
        folder = store.getFolder("INBOX");
        folder.open(Folder.READ_WRITE);
        
    }
    
    public void valueBound(HttpSessionBindingEvent event) {
    }

    public void valueUnbound(HttpSessionBindingEvent event) {
        // Runs when the object leaves the session, including on session invalidation.
        disconnect();
    }

    private void disconnect() {
        if (folder != null) {
            try {
                // close(false) discards deletion marks without expunging.
                folder.close(false);
            } catch (MessagingException e) {
            }
            // Nulling folder and store lets getMessages report no open folder and lets connect
            // start again.
            folder = null;
        }
        if (store != null) {
            try {
                store.close();
            } catch (MessagingException e) {
            }
            store = null;
        }
        if (attachmentFolder != null) {
            File[] files = attachmentFolder.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    // The files are deleted first because a directory must be empty before it can
                    // be deleted.
                    files[i].delete();
                }
            }
            attachmentFolder.delete();
        }
    }
}
