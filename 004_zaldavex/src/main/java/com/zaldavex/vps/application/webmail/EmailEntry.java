/*
 * Holds one mail's header fields, body, reply or forward mode, flags and the names of its
 * attachment files. Callers fill it through the setters and read it back through the getters.
 * While it is bound to an HttpSession it does nothing, but when it is unbound it deletes each
 * listed attachment file from its mail temp folder.
 */
package com.zaldavex.vps.application.webmail;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/** 
 * Email Entry Object for the Webmail Application.
 * This object can be tracked by HttpSession; when it is unbound from the session,
 * the attachment files it created in the mail temp folder are deleted.
 */
public class EmailEntry implements Serializable, HttpSessionBindingListener
{
    private static final long serialVersionUID = -3107200229555772687L;
    /**
     * Values for msgType; a new entry starts as MSG_TYPE_SHOW until setMsgType changes it.
     */
    public static final String MSG_TYPE_SHOW = "showMsg";
    public static final String MSG_TYPE_REPLY = "replyMsg";
    public static final String MSG_TYPE_REPLY_ALL = "replyAllMsg";
    public static final String MSG_TYPE_FORWARD = "forwardMsg";
    /**
     * Flag name that the no-arg constructor seeds with false, so the attachment flag exists before
     * anything sets it.
     */
    public static final String MAIL_HAS_ATTACHMENT_KEY = "ATTACHMENT";
    /* Message ID */
    private int mailId; 
    private String sender;
    private String subject;
    private String date;
    private int size;
    private String recipient;
    private String cc;
    private String bcc;
    private String msgType = MSG_TYPE_SHOW;
    private String bodyContent;
    private File mailTmpFolder;
    private ArrayList<String> attFileNameList; // List of file names of the attached files
    /**
     * Flags keyed by name; setFlag overwrites any earlier value under the same name.
     */
    private HashMap<String, Boolean> mailFlags = new HashMap<String, Boolean>(); // Flags for this mail

    public EmailEntry()
    {
        mailFlags.put(MAIL_HAS_ATTACHMENT_KEY, false);
    }

    public EmailEntry(int mailId, String sender, String subject, String date, int size, File mailTmpFolder)
    {
        // Runs the no-arg constructor first so the attachment flag is seeded here too.
        this();
        this.mailId = mailId;
        this.sender = sender;
        this.subject = subject;
        this.date = date;
        this.size = size;
        this.mailTmpFolder = mailTmpFolder;
    }

    public void setSender(String sender)
    {
        this.sender = sender;
    }

    public String getSender()
    {
        return sender;
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    public String getSubject()
    {

        // Trims and stores the result back into the field, so later reads see the cleaned value: "
        // Hi " becomes "Hi", and null or blank becomes "[none]".
        if (subject == null || (subject = subject.trim()).length() == 0)
        {
            subject = "[none]";
        }

        return subject;
    }

    public void setDate(String date)
    {
        this.date = date;
    }

    public String getDate()
    {
        return date;
    }

    public void setSize(int size)
    {
        this.size = size;
    }

    public int getSize()
    {
        return size;
    }

    public void setMailId(int mailId)
    {
        this.mailId = mailId;
    }

    public int getMailId()
    {
        return mailId;
    }

    public void setRecipient(String recipient)
    {
        this.recipient = recipient;
    }

    public String getRecipient()
    {
        return recipient;
    }

    public void setCc(String cc)
    {
        this.cc = cc;
    }

    public String getCc()
    {
        return cc;
    }

    public void setBcc(String bcc)
    {
        this.bcc = bcc;
    }

    public String getBcc()
    {
        return bcc;
    }

    public void setBodyContent(String bodyContent)
    {
        this.bodyContent = bodyContent;
    }

    public String getBodyContent()
    {
        return bodyContent;
    }

    public void setFlag(String name, boolean value)
    {
        mailFlags.put(name, Boolean.valueOf(value));
    }

    public boolean getFlag(String name)
    {
        // A name that was never set returns false instead of null, which avoids unboxing a null.
        Boolean flag = mailFlags.get(name);

        if (flag != null)
        {
            return flag;
        }
        else
        {
            return false;
        }
    }

    public void addAttFileName(String fileName)
    {
        // The list is created on first add; until then the count is 0 and lookups return null.
        if (attFileNameList == null)
        {
            attFileNameList = new ArrayList<String>();
        }

        attFileNameList.add(fileName);
    }

    public String getAttFileName(int index)
    {
        // Returns null only when no name was ever added; otherwise an out-of-range index throws
        // from ArrayList.
        return (attFileNameList == null ? null : attFileNameList.get(index));
    }

    public void removeAttFileName(int index)
    {
        // Does nothing if no list exists; with a list, an out-of-range index throws.
        if (attFileNameList != null)
            attFileNameList.remove(index);
    }
    
    public int getAttFileCount()
    {
        return (attFileNameList == null ? 0 : attFileNameList.size());
    }

    public void setMsgType(String msgType)
    {
        this.msgType = msgType;
    }

    public String getMsgType()
    {
        return msgType;
    }

    public void valueUnbound(HttpSessionBindingEvent evt)
    {
        // Without a folder or any names there is nothing to clean up.
        if (mailTmpFolder == null || attFileNameList == null)
            return;

        // Delete all files created in the mailTmpFolder
        for (int i = 0; i < attFileNameList.size(); i++)
        {
            String fileName = attFileNameList.get(i);
            // Each name is resolved inside mailTmpFolder; delete returns false rather than
            // throwing, so a file that is already gone is simply skipped.
            new File(mailTmpFolder, fileName).delete();
        }
    }

    /**
     * Binding needs no action; file cleanup is tied only to unbinding.
     */
    public void valueBound(HttpSessionBindingEvent evt)
    {
    }
}
