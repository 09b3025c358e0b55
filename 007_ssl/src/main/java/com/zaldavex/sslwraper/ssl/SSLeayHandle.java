/*
 * Wraps one native connection bound to a Java socket and a session context; the streams call
 * readBytes and writeBytes on it, and getSession turns the native session number into an
 * SSLeaySession. The constructor runs native setup immediately, so a failure there escapes from
 * construction.
 */
package com.zaldavex.sslwraper.ssl;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLException;

public class SSLeayHandle {
    /*
     * Handle for an SSLeay connection.  The native state is released
     * by close() when the handle is finalized.
     */
    private int connection;
    private SSLeaySessionContext context;
    private Socket sock;
	
    public SSLeayHandle(Socket aSocket, SSLeaySessionContext ctx)
	    throws SSLException
    {
	context = ctx;
	sock = aSocket;
	// context and sock are assigned first so they are already set by the time native setup runs.
	setup();
    }


    protected native int doGetSession();

    public SSLeaySession getSession()
    {
	int session = doGetSession();
	// Each call builds a new SSLeaySession wrapper, even for the same native session.
	SSLeaySession ssession = new SSLeaySession(session,context);
	return (ssession);
    }

    public native String[] getEnabledCipherSuites();
    public void setEnabledCipherSuites(String[] cipherSuites)
    {
	if (cipherSuites == null) {
	    // Null means the context's default list; suites are joined with colons, e.g. {"A","B"}
	    // becomes "A:B" and an empty array becomes an empty string.
	    cipherSuites = context.getDefaultCipherSuites();
	}
	StringBuffer suites = new StringBuffer();
	for (int i = 0; i < cipherSuites.length; i++) {
	    if (i != 0)
	    suites.append(":");
	    suites.append(cipherSuites[i]);
	}
	doSetEnabledCipherSuites(suites.toString());
    }

    public void setSession(SSLeaySession session)
    {
	doSetSession(session);
    }
    
    private native void doSetSession(SSLeaySession session);
    native void doSetEnabledCipherSuites(String suites);
    native void doEnableTransport(Socket socket, int type)
	throws SSLException;
	
    void enableTransport()
	throws SSLException
    {
	doEnableTransport(sock, 2);
    }

    native void setup()
	throws SSLException;

    native void clientHandshake()
	throws SSLException;

    native void serverHandshake()
	throws SSLException;
    
    native void setVerificationPolicy(
	boolean requireCA, boolean requireIdentity);


    native void writeBytes(byte[] buf, int offset, int length)
	throws IOException, SSLException;
	
     native int readBytes(byte[] buf, int offset, int length)
	throws IOException, SSLException;

    native void close();

    native String getPeerDN();

    public void finalize()
    {
	close();
    }
 
}
