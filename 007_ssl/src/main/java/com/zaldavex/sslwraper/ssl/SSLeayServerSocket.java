/*
 * Server socket whose accept returns SSLeaySocket objects sharing one session context. Per-socket
 * settings (client mode, client auth, session creation, cipher list) are stored here and copied
 * onto every accepted socket, and by default accept also runs the handshake before returning.
 * Protocol and want-client-auth methods are inert: they return null or false, and setting them
 * does nothing.
 */
package com.zaldavex.sslwraper.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLServerSocket;

public class SSLeayServerSocket extends SSLServerSocket 
{
    protected SSLeaySessionContext context = null;

    // Settings applied to each accepted socket
    private boolean useClientMode = false;
    private boolean needClientAuth = false;
    private boolean enableSessionCreation = true;
    private String[] enabledCipherSuites = null;
    private boolean enableAcceptHandshake = true;

    public SSLeayServerSocket(int port, SSLeaySessionContext ctx)
    throws IOException
    {
       // Backlog 50 and a null address, which makes the underlying ServerSocket bind on all local
       // addresses.
       this(port,50,(InetAddress)null,ctx);
    }
    public SSLeayServerSocket(int port,int backlog,SSLeaySessionContext ctx)
    throws IOException
    {
       this(port,backlog,(InetAddress)null,ctx);
    }

    public SSLeayServerSocket(int port, int backlog, InetAddress inetAddr,
    SSLeaySessionContext ctx) throws IOException
    {
	super(port,backlog, inetAddr);
	if (ctx == null)
	{
	 throw new IllegalArgumentException("SSLeayServerSocket.init:ctx is null");
	}
	context = ctx;
	// The enabled list starts as the context's default list at construction;
	// setEnabledCipherSuites later replaces it for future accepts.
	enabledCipherSuites = ctx.getDefaultCipherSuites();
	enableSessionCreation = true;
	useClientMode = false;
	needClientAuth = false;
    }
        
    public Socket accept() throws IOException
    {
	 SSLeaySocket s = new SSLeaySocket(context);
	 // implAccept fills the new socket with the accepted connection before any settings are copied
	 // onto it.
	 super.implAccept(s);
	 s.setUseClientMode(useClientMode);
	 s.setNeedClientAuth(needClientAuth);
	 s.setEnableSessionCreation(enableSessionCreation);
	 s.setEnabledCipherSuites(enabledCipherSuites);
	 // With the handshake on, handshake failures surface from accept itself; turning it off leaves
	 // the handshake to the caller.
	 if (enableAcceptHandshake)
	   s.startHandshake();
	 return s;
    }

    public void setUseClientMode(boolean flag)
    {
	useClientMode=flag;
    }
    public boolean getUseClientMode()
    {
	 return useClientMode;
    }
    public void setNeedClientAuth(boolean flag)
    {
	 needClientAuth=flag;
    }
    public boolean getNeedClientAuth()
    {
	 return needClientAuth;
    }
    public String[] getSupportedCipherSuites()
    {
	 return context.getSupportedCipherSuites();
    }
    public void setEnabledCipherSuites(String[] suites)
    {
	 enabledCipherSuites=suites;
    }
    public String[] getEnabledCipherSuites()
    {
	return (enabledCipherSuites);
    }
    public void setEnableSessionCreation(boolean flag)
    {
	 enableSessionCreation=flag;
    }
    public boolean getEnableSessionCreation()
    {
	 return enableSessionCreation;
    }
    public void setEnableAcceptHandshake(boolean flag)
    {
        enableAcceptHandshake=flag;
    }
    public boolean getEnabelAcceptHandshake()
    {
        return enableAcceptHandshake;
    }
    public void setWantClientAuth(boolean want) {}
    public boolean getWantClientAuth() { return false;}


    public String [] getSupportedProtocols() { return null;}
    public String [] getEnabledProtocols(){return null;}
    public void setEnabledProtocols(String[] protocols){}
}
