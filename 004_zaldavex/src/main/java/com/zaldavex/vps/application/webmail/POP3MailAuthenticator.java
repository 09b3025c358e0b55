/*
 * Incoming authenticator for POP3 accounts: it passes the user name and password to
 * MailAuthenticator and supplies JavaMail's "pop3" store, which MailServer.connect then connects
 * and opens INBOX on.
 */
package com.zaldavex.vps.application.webmail;

import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;

public class POP3MailAuthenticator extends MailAuthenticator {

    public POP3MailAuthenticator() {
    }

    /**
     * 
     * @param username -
     *            user name for the pop3Server
     * @param password -
     *            password fo the pop3Server
     * 
     */
    public POP3MailAuthenticator(String username, String password) {
        super(username, password);
    }

    /**
     * get the pop Store -- pop
     * 
     * @param session -
     *            mail session
     * @return pop Store
     * @throws NoSuchProviderException
     */
    protected Store getStore(Session session) throws javax.mail.NoSuchProviderException {
        return session.getStore("pop3");
    }

}
