/*
 * Names under which the webmail code shares objects: the mail server, the folder and the
 * attachment cache are kept in the HTTP session, while the mail list and the current EmailEntry
 * travel as request attributes.
 */
package com.zaldavex.vps.application.webmail;

/**
 * this is used to store all key related to mail. The key is stored in the mail
 * session.
 */
public interface MailKey {
    /**
     * the MailServer object of the user, stored in the session
     */
    public static final String MAIL_SERVER_KEY = "MAIL_SERVER";

    /**
     * string save the folder for the list put in the mail list
     */
    public static final String MAIL_FOLDER = "FOLDER";

    /**
     * the EmailEntry cached in the session while composing a message with
     * attachments
     */
    public static final String MAIL_ATTACH_CACHE = "MAIL_ATTACH_CACHE";

    public static final String MAIL_MAIL_LIST_KEY = "MAIL_LIST";

    public static final String EMAIL_ENTRY = "EMAIL_ENTRY";

    public static final String MAIL_TYPE = "MSG_TYPE";

}
