/*
 * Message-only SSLException that applyTo catches around addTrustedCACerts.
 */
package com.zaldavex.sslwraper.ssl;

import javax.net.ssl.SSLException;

public class SSLeayCAException extends SSLException
{
    public SSLeayCAException(String s)
   {
	super(s);
   }
}
