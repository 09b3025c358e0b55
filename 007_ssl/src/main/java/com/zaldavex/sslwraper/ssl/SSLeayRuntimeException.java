/*
 * Unchecked exception; the server socket factory throws it when context creation fails.
 */
package com.zaldavex.sslwraper.ssl;

public class SSLeayRuntimeException extends java.lang.RuntimeException
{
    public SSLeayRuntimeException()
   {
	super();
   }
    public SSLeayRuntimeException(String s)
   {
	super(s);
   }
}
