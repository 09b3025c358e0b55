package com.zaldavex.vps.application.webmail;

import java.io.Serializable;

import javax.mail.Authenticator;
import javax.mail.NoSuchProviderException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;

/**
 * Base of the mail authenticators: answers the mail session with the user name and password
 * of the mail account, and lets each protocol open its own store.
 * It is kept in the MailServer of the HTTP session, so it is serializable.
 */
public abstract class MailAuthenticator extends Authenticator implements Serializable {

    private static final long serialVersionUID = 1L;

    private String username;

    private String password;

    public MailAuthenticator() {
    }

    /**
     * @param username -
     *            user name for the mail server
     * @param password -
     *            password for the mail server
     */
    public MailAuthenticator(String username, String password) {
        this.username = username;
        this.password = password;
    }

    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(username, password);
    }

    /**
     * Opens the store of the protocol in the given mail session.
     * 
     * @param session -
     *            mail session
     * @return the store, or null when the protocol has no store
     * @throws NoSuchProviderException
     */
    protected abstract Store getStore(Session session) throws NoSuchProviderException;

}
