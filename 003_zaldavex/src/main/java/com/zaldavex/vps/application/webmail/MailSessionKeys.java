/*
 * Names the attribute keys the webmail code uses to pass the mail server, current folder, message
 * list, message entry, message type and cached outgoing mail between requests, sessions and JSP
 * helpers.
 */
package com.zaldavex.vps.application.webmail;

public interface MailSessionKeys
{
    /** 用于保存邮件服务的键值。
     *
     */
    public static final String SERVER_KEY = "MAIL_SERVER";

    /** 用于保存当前文件夹的键值。
     *
     */
    public static final String FOLDER_KEY = "FOLDER";

    /** 用以缓存附件附送邮件的键值。
     *
     */
    public static final String ATTACH_CACHE_KEY = "MAIL_ATTACH_CACHE";

    /** 用于保存邮件列表的键值。
     *
     */
    public static final String MAIL_LIST_KEY = "MAIL_LIST";

    /** 用于保存邮件条目的键值。
     *
     */
    public static final String ENTRY_KEY = "EMAIL_ENTRY";

    /** 用于保存邮件消息类型的键值。
     *
     */
    public static final String MSG_TYPE_KEY = "MSG_TYPE";
}
