/*
 * Maps a protocol name to the matching MailAuthenticator subclass and passes the username and
 * password to it; the class cannot be instantiated.
 */
package com.zaldavex.vps.application.webmail;

/**
 * Creates the mail authenticator for the given protocol.
 */
public class MailAuthenticatorFactory
{
    private MailAuthenticatorFactory()
    {
    }
    
    public static MailAuthenticator newMailAuthenticatorInstance(String protocol, String username, String password)
    {
        // The match is exact and case-sensitive, so "pop3" gives null, and a null protocol throws
        // NullPointerException.
        if (protocol.equals("POP3"))
        {
            return new POP3MailAuthenticator(username, password);
        }
        else if (protocol.equals("IMAP"))
        {
            return new IMAPMailAuthenticator(username, password);
        }
        else if (protocol.equals("SMTP"))
        {
            return new SMTPMailAuthenticator(username, password);
        }
        else
        {
            // Callers must check for null when the protocol is not POP3, IMAP or SMTP.
            return null;
        }
    }
}
