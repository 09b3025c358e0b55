/*
 * Holds one mail message's details for the webmail pages: header fields, body text, message type,
 * named flags and a list of attachment file names. Entries are built from a message number,
 * sender, subject, date, size and an attachment folder, or filled through setters, then stored as
 * request or session attributes. The message type picks how MailJspHelper renders the entry: show,
 * reply, reply to all or forward. Attachment names are relative to the temporary folder, and when
 * the entry is removed from an HTTP session, the files with those names in that folder are
 * deleted.
 */
package com.zaldavex.vps.application.webmail;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * 用以保存一个邮件条目的信息
 */
public class EmailEntry implements Serializable, HttpSessionBindingListener
{
	private static final long serialVersionUID = -3107200229555772687L;

    /**
     * The four MSG_ constants are the message types that MailJspHelper.mailProcessMessage compares
     * against to choose between showing, replying, replying to all and forwarding.
     */
    public static final String MSG_SHOW = "showMsg";

    public static final String MSG_REPLY = "replyMsg";

    public static final String MSG_REPLY_ALL = "replyAllMsg";

    public static final String MSG_FORWARD = "forwardMsg";

	/** 附件标记。此标记为<code>true</code>，表明本邮件有附件。
	 *
	 */
	public static final String ATTACHMENT_FLAG = "ATTACHMENT";

	private int mailId;
    private String sender;
	private String subject;
    private String date;
	private int size;
    private String recipient;
    private String cc;
    private String bcc;
    /**
     * A new entry is shown as a plain message unless setMsgType changes this default.
     */
    private String msgType = MSG_SHOW;
    private String bodyContent;

    /** 附件文件所属的临时目录。
     *
     */
    private File mailTmpFolder;

    /** 附件文件名列表，不是直接的文件列表。
     *
     */
	private ArrayList attFileNameList;
	/**
	 * Maps flag names to Boolean values; both constructors seed ATTACHMENT_FLAG as false before
	 * any other flag is set.
	 */
	private HashMap mailFlags;

    /** 缺省构造函数。
     *
     */
    public EmailEntry()
    {
    	mailFlags = new HashMap();
        mailFlags.put (ATTACHMENT_FLAG, Boolean.FALSE);
    }

    /**
     * 带参数的构造函数。
     * @param mailId 该邮件的ID。
     * @param sender 该邮件的发件人。
     * @param subject 该邮件的主题。
     * @param date 该邮件发出或收到的日期。
     * @param size 该邮件的大小。
     * @param attachDir 附件所在的目录。
     */
    public EmailEntry (int mailId, String sender, String subject, String date, int size, File attachDir)
    {
    	// Runs the default constructor first, so mailFlags exists and ATTACHMENT_FLAG is seeded
    	// for entries built this way too.
    	this();
        this.mailId = mailId;
        this.sender = sender;
        this.subject = subject;
        this.date = date;
        this.size = size;
        mailTmpFolder = attachDir;
    }

    /** 设置该邮件的发件人。
     *
     * @param sender 该邮件的发件人。
     */
    public void setSender (String sender)
    {
        this.sender = sender;
    }

	/** 获取该邮件的发件人。
     *
     * @return 该邮件发件人的字符串。
     */
    public String getSender ()
    {
        return sender;
    }

    /** 设置该邮件的主题。
      *
      * @param subject 该邮件的主题。
      */
    public void setSubject (String subject)
    {
        this.subject = subject;
    }

     /** 获取该邮件的主题。
      *
      * @return 该邮件主题的字符串。
      */
    public String getSubject()
    {
        // Trims the subject and stores the trimmed text back into the field; a null or blank
        // subject becomes "[none]", so "  " is saved and returned as "[none]" and later calls see
        // the stored value.
        if (subject == null || (subject = subject.trim()).length() == 0)
            subject = "[none]";
        return subject;
    }

    /** 设置邮件的日期。
     * @param date 邮件的日期。
     */
    public void setDate (String date)
    {
        this.date = date;
    }

    /** 获取邮件的日期。
     *
     * @return 邮件的日期字符串。
     */
    public String getDate()
    {
        return date;
    }

    /** 设置邮件的大小。
     *
     * @param size 邮件的大小，以字节为单位。
     */
    public void setSize (int size)
    {
        this.size = size;
    }

    /** 获取邮件的大小。
     *
     * @return 邮件的大小，以字节为单位。
     */
    public int getSize()
    {
        return size;
    }

    /** 设置邮件的ID。
     *
     * @param mailId 邮件的ID。
     */
    public void setMailId (int mailId)
    {
        this.mailId = mailId;
    }

    /** 获取邮件的ID。
     *
     * @return 邮件的ID。
     */
    public int getMailId()
    {
        return mailId;
    }

    public void setRecipient (String recipient)
    {
        this.recipient = recipient;
    }

    public String getRecipient()
    {
        return recipient;
    }

    public void setCc (String cc)
    {
        this.cc = cc;
    }

    public String getCc()
    {
        return cc;
    }

    public void setBcc (String bcc)
    {
        this.bcc = bcc;
    }

    public String getBcc()
    {
        return bcc;
    }

    public void setBodyContent (String text)
    {
        bodyContent = text;
    }

    public String getBodyContent()
    {
        return bodyContent;
    }

	public void setMailFlag (String key, boolean value)
	{
		// The boolean is autoboxed to Boolean, the type isFlagSet casts back to; setting an
		// existing key overwrites its value.
		mailFlags.put (key, value);
	}

	/** 判断某项标记是否设置。
	 * @param key 标记的关键字。
	 * @return 如果该标记在列表中已经设置并且值为<code>true</code>，返回<code>true</code>，否则返回<code>false</code>。
	 *
	 */
	public boolean isFlagSet (String key)
	{
		// Keys that were never set give null here, so unknown flags count as not set.
		Boolean value = (Boolean)mailFlags.get (key);
		if (value != null)
			return value.booleanValue();

		return false;
	}

    /** 添加一个附件文件到本邮件的附件列表里。
     * @param attFileName 附件文件的文件名。
     */
    public void addAttachment (String attFileName)
    {
        // The list is created on the first add; until then the count is 0 and getAttachment
        // returns null.
        if (attFileNameList == null)
            attFileNameList = new ArrayList();

        attFileNameList.add (attFileName);
    }

    /** 根据索引，获取一个附件文件的名字。
     * @param index 附件文件的索引。
     * @return 附件文件名字符串。如果还没有附件列表，返回null。
     */
    public String getAttachment (int index)
    {
        if (attFileNameList == null)
            return null;

        // An index outside 0..count-1 makes ArrayList throw IndexOutOfBoundsException.
        return (String)attFileNameList.get (index);
    }

    /** 从附件列表里移除一个附件文件。
     * @param index 附件文件的索引。
     */
    public void removeAttachment (int index)
    {
        // Removing shifts every later attachment down one index, so indices held by a page become
        // stale.
        if (attFileNameList != null)
            attFileNameList.remove (index);
    }

    /** 获取附件列表里附件文件的个数。
     *
     * @return 附件文件的个数。
     */
    public int getAttachmentCount()
    {
        if (attFileNameList == null)
            return 0;

        return attFileNameList.size();
    }

    /** 设置消息的类型。
     *
     * @param msgType 设置消息的类型。
     */
    public void setMsgType (String msgType)
    {
        this.msgType = msgType;
    }

    /** 获取消息的类型。
     *
     * @return 消息类型字符串。
     */
    public String getMsgType()
    {
        return msgType;
    }

    /** 接口函数，不做处理。
     *
     * @param event 对象结合事件。
     */
    public void valueBound (HttpSessionBindingEvent event)
    {
    }

    /** 接口函数，当从会话中被解除联系时，删除临时文件。
     *
     * @param event 对象结合事件。
     */
    public void valueUnbound (HttpSessionBindingEvent event)
    {
        // Nothing is deleted without a folder to resolve names against or without any recorded
        // attachment.
        if (mailTmpFolder == null || attFileNameList == null)
            return;

        for (int i = 0; i < attFileNameList.size(); i++)
        {
            String attFileName = (String)attFileNameList.get (i);
            // The list keeps only names, so each one is resolved against mailTmpFolder here.
            File file = new File (mailTmpFolder, attFileName);

            // The result of delete is ignored; a file that cannot be deleted stays on disk and the
            // loop continues.
            file.delete();
        }
    }
}
