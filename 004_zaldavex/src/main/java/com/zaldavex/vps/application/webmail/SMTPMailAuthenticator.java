/*
 * Authenticator for outgoing mail, given by MailServer.getSMTPMessage to the SMTP session so that
 * sending can log in; getStore returns null because sending needs no store, so MailServer.connect
 * would receive a null store if this were used for incoming mail.
 */
package com.zaldavex.vps.application.webmail;

import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;

public class SMTPMailAuthenticator extends MailAuthenticator {

    public SMTPMailAuthenticator() {
    }

    /**
     * 
     * @param username -
     *            user name for the SMTP server
     * @param password -
     *            password fo the SMTP server
     * 
     */
    public SMTPMailAuthenticator(String username, String password) {
        super(username, password);
    }

    /**
     * SMTP has no mail store
     * 
     * @param session -
     *            mail session, in this type, useless
     * @return null, in this type, useless
     * @throws NoSuchProviderException
     */
    protected Store getStore(Session session)
            throws javax.mail.NoSuchProviderException {
        // for SMTP, there is no store here;
        return null;
    }

}
