/*
 * Message-only SSLException that applyTo catches around setUserIdentity.
 */
package com.zaldavex.sslwraper.ssl;

import javax.net.ssl.SSLException;

public class SSLeayIdentityException extends SSLException
{
    public SSLeayIdentityException(String s)
   {
	super(s);
   }
}
