/*
 * Holds one user's connection to a mail server for the length of an HTTP session: server info,
 * credentials, the From address and two authenticators, one for reading and one for sending.
 * connect opens a store for the incoming protocol and opens INBOX read-write; getMessages,
 * getMessage and getEmailEntry then read from that folder. createMessage builds an outgoing
 * message in its own SMTP session. Session, store, inbox and the attachment folder are transient,
 * so they exist only on the live object. When the object is unbound from the session, closeAll
 * closes the folder and store and removes the temporary attachment folder.
 */
package com.zaldavex.vps.application.webmail;

import com.zaldavex.vps.util.StringUtil;
import com.zaldavex.vps.util.db.ServerInfo;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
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

public class MailServer implements Serializable, HttpSessionBindingListener
{
	private static final long serialVersionUID = -8391572225105576879L;

    /** 服务器信息。
     *
     */
    private ServerInfo server;

    /** 邮件服务器用户名。
     *
     */
    private String userName;

    /** 使用此邮箱的密码。
     *
     */
    private String password;
    /**
     * The From address for outgoing mail; when null or empty, createMessage uses userName instead.
     */
    private String sender;

    /** 接收邮件的传送对话。
     *
     * 本成员不作为会话对象保存，因而声明为transient
     */
    private transient Session session;
    private transient Store store;
    private transient Folder inbox;

    /**
     * inMailAuthenticator opens the store for reading mail; outMailAuthenticator authenticates the
     * SMTP session used to send.
     */
    private MailAuthenticator inMailAuthenticator;
    private MailAuthenticator outMailAuthenticator;

    /** 邮件附件的缓存目录。
     *
     * 本成员不作为会话对象保存，因而声明为transient
     */
    private transient File attachDir;

    /** 缺省构造函数。
     *
     */
    public MailServer()
    {
    }

    /** 带参数的构造函数。
     * @param s 邮件服务器。
     * @param userName 邮件服务器用户名。
     * @param password 密码。
     * @param email 发邮件时显示的发件人地址。
     */
    public MailServer (ServerInfo s, String userName, String password, String email)
    {
        server = s;

        this.userName = userName;
        this.password = password;

        this.sender = email;
        // Field 2 of the server info selects the incoming authenticator type through the factory,
        // in the same way "SMTP" selects the outgoing one.
        inMailAuthenticator = MailAuthenticatorFactory.createAuthenticator (server.getField(2), this.userName, this.password);
        outMailAuthenticator = MailAuthenticatorFactory.createAuthenticator ("SMTP", this.userName, this.password);
    }

    /** 创建一个邮件。
     *
     * @return 已经填充的邮件。
     * @throws MessagingException 如果邮件创建错误，抛出该异常。
     */
    public MimeMessage createMessage() throws MessagingException
    {
        Properties props = new Properties();

        // Field 4 serves as the SMTP host here and as the store host in connect.
        props.put ("mail.smtp.host", server.getField (4));
        props.put ("mail.smtp.auth", "true");

        Session s = Session.getInstance (props, outMailAuthenticator);
        MimeMessage msg = new MimeMessage (s);

        String sendr = sender == null || sender.length() == 0 ? userName : sender;

        if (sendr.indexOf("@") < 0)
            sendr += "@" + server.getField (4).trim();

		msg.setFrom (new InternetAddress (sendr));
        msg.setSentDate (new Date ());

        return msg;
    }

    /** 连接邮件服务器。
     *
     * @throws MessagingException 连接错误异常。
     */
    public void connect() throws MessagingException
    {
        try
        {
            // The mail session gets empty properties; connection details are passed to
            // store.connect below.
            session = Session.getInstance (new Properties (), inMailAuthenticator);
            store = inMailAuthenticator.openStore (session);

            String hostAddr = server.getField (4);
            int port = Integer.parseInt (server.getField (5));

            // A negative port in field 5 lets the store use its protocol's default port.
            if (port < 0)
                store.connect (hostAddr, userName, password);
            else
                store.connect (hostAddr, port, userName, password);

            inbox = store.getFolder ("INBOX");
            inbox.open (Folder.READ_WRITE);
        }
        catch (MessagingException ex)
        {
            // On failure, everything is closed before the exception is rethrown, so no half-open
            // store remains; this also removes the attachment folder.
            closeAll();

            throw ex;
        }
    }

    /** 获取邮件服务器信息。
     *
     * @return 邮件服务信息。
     */
    public ServerInfo getServerInfo()
    {
        return server;
    }

    /** 邮件发送或接收过程中的消息列表。
     *
     * @return 邮件消息列表。
     * @throws MessagingException 如果邮件消息列表获取错误，抛出该异常。
     */
    public Message[] getMessages() throws MessagingException
    {
        if (inbox != null)
            return inbox.getMessages();
        else
            return null;
    }

    /** 根据邮件ID，获取邮件信息。
     *
     * @param mailId 邮件的ID。
     * @return 根据邮件ID获取到的邮件信息。
     * @throws MessagingException 如果根据邮件ID获取邮件信息出错，抛出该异常。
     */
    public Message getMessage (int mailId) throws MessagingException
    {
        if (inbox != null)
            return inbox.getMessage (mailId);
        else
            return null;
    }

    /** 根据邮件信息，获取邮件条目的基本信息。
     *
     * @param mailId 邮件的ID。
     * @return 邮件条目信息。
     * @throws MessagingException 如果根据邮件ID获取邮件条目信息出错，抛出该异常。
     */
    public EmailEntry getEmailEntry (int mailId) throws MessagingException
    {
        // mailId is a message number in INBOX, and JavaMail numbers messages from 1.
        Message message = inbox.getMessage (mailId);

        int id = message.getMessageNumber();
        String sender = "";

        if (message.getFrom() != null)
        	sender = message.getFrom() [0].toString();

        sender = StringUtil.toDisplayString (sender);

        String subject = StringUtil.toDisplayString (message.getSubject());
        Date  date = message.getSentDate();

        // When there is no sent date, the received date is used instead.
        if (date == null)
            date = message.getReceivedDate();

        int size = message.getSize();

        // Passes the attachment folder to the entry so its session unbinding can delete files
        // there; if getAttachDir has not run yet, the folder is null and the entry deletes
        // nothing.
        return new EmailEntry (id, sender, subject, StringUtil.formatDate(date), size, attachDir);
    }

    /** 获取用于邮件附件存放的目录。
     *
     * @return 用于邮件附件存放的目录。
     * @throws IOException 如果创建目录出错。
     */
    public File getAttachDir() throws IOException
    {
        if (attachDir == null)
        {
            File tempDir = new File (System.getProperty ("java.io.tmpdir"));

            // The folder is created on first use under java.io.tmpdir, with a prefix of "att" plus
            // field 0; being transient, it is created again after deserialization.
            attachDir = Files.createTempDirectory (tempDir.toPath (), "att" + server.getField (0)).toFile ();
        }

        return attachDir;
    }

    /** 关闭目前打开的INBOX，然后重新打开之。
     *
     */
    public void reopenInbox() throws MessagingException
    {
        if (inbox != null)
        {
            try
            {
                // close(true) expunges messages marked as deleted; a close failure is ignored so
                // the folder is still reopened.
                inbox.close (true);
            }
            catch (Exception ex)
            {
            }
        }

        inbox = store.getFolder ("INBOX");
        inbox.open (Folder.READ_WRITE);
    }

    /** 接口方法实现。什么都不做。
     *
     * @param event 接口方法参数。
     */
    public void valueBound (HttpSessionBindingEvent event)
    {
    }

    /** 接口方法实现。关闭所有连接，注销邮件服务器时用。
     *
     * @param event 接口方法参数。
     */
    public void valueUnbound (HttpSessionBindingEvent event)
    {
        closeAll();
    }

    private void closeAll()
    {
        if (inbox != null)
        {
            try
            {
                // close(false) closes without expunging, so messages marked as deleted stay on the
                // server.
                inbox.close (false);
            }
            catch (MessagingException ex)
            {
            }

            inbox = null;
        }

        if (store != null)
        {
            try
            {
                store.close();
            }
            catch (MessagingException ex)
            {
            }

            store = null;
        }

        if (attachDir != null)
        {
            // Files are deleted first because File.delete cannot remove a non-empty directory;
            // only the top level of the folder is cleared.
            File [] listFiles = attachDir.listFiles();

            if (listFiles != null)
            {
                for (int i = 0; i < listFiles.length; i++)
                    listFiles [i].delete();
            }

            attachDir.delete();
        }
    }
}
