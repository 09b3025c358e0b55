/*
 * Provides the IMAP variant of MailAuthenticator, passing credentials to the parent and opening
 * stores through the session's "imap" provider.
 */
package com.zaldavex.vps.application.webmail;

import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;

/**
 * Specify the way to open IMAP store.
 *  
 */
public class IMAPMailAuthenticator extends MailAuthenticator
{

    public IMAPMailAuthenticator()
    {
        super();
    }

    public IMAPMailAuthenticator(String username, String password)
    {
        super(username, password);
    }

    protected Store getStore(Session mailSession) throws NoSuchProviderException
    {
        // Looks up the store by the protocol name "imap" in the given JavaMail session.
        return mailSession.getStore("imap");
    }

}
