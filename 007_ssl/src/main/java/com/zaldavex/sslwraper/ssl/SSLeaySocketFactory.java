/*
 * Creates SSLeaySocket instances over one shared session context, building a client-mode context
 * lazily when none was given. Every createSocket call ensures the context exists and applies its
 * policy once per factory. It then connects the socket and runs its handshake through setSSLPolicy
 * before returning it. The context is transient, and deserialization clears it so that the next
 * use builds a fresh one.
 */
package com.zaldavex.sslwraper.ssl;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SSLeaySocketFactory extends SSLSocketFactory implements Serializable 
{

	/**
	 * Transient, so serialization skips it; it stays null until the constructor or initContext
	 * sets it.
	 */
	protected transient SSLeaySessionContext context;
	/**
	 * Records whether this factory has applied the context policy, so it is applied only once.
	 */
	private boolean userIdentitySet = false;	

	public SSLeaySocketFactory(SSLeaySessionContext ctx)
	{
		if(ctx == null)
			throw new IllegalArgumentException("context cannot be null in SSLeayFactory constructor");
		context = ctx;
		userIdentitySet = false;
		
		}

	public SSLeaySocketFactory()
	{
	
	
	context   = null;
	userIdentitySet  = false;
	
	}

	private synchronized void initContext()
	{
		// Synchronized lazy build, so concurrent first callers create only one context.
		if(context!=null)
			return;
		try{
		context = new SSLeaySessionContext(
			new SSLeayContextPolicy(SSLeayContextPolicy.CLIENT_MODE));
			}
			catch(SSLException e)
			{
		// The checked SSLException becomes an unchecked exception with a fixed message, dropping
		// the original one.
		throw new SSLeayRuntimeException("Could not create context");
		
			}
		
	}
	public SSLeaySessionContext getSessionContext()
	{
		initContext();
		return context;
	}


	private synchronized void setUserIdentity() throws SSLeayIdentityException, SSLeayCAException {

		if(userIdentitySet)
						return;

		// Relies on initContext having already run; every createSocket calls it first.
		context.getContextPolicy().applyTo(context);
		userIdentitySet = true;
	}

	public Socket createSocket(String host, int port) 
		throws UnknownHostException,IOException
        {
		initContext();
		setUserIdentity();
		SSLeaySocket ret = new SSLeaySocket(host,port,context);
		setSSLPolicy(ret);
		return ret;
	}

	public Socket createSocket(InetAddress host, int port) 
		throws IOException
        {
		initContext();
		setUserIdentity();
		SSLeaySocket ret =new SSLeaySocket(host,port,context);
		setSSLPolicy(ret);
		return ret;
	}

	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) 
		throws IOException, UnknownHostException
        {
		initContext();
		setUserIdentity();
		SSLeaySocket ret =new SSLeaySocket(host,port,localHost,localPort,context);
		setSSLPolicy(ret);
		return ret;
	}

	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, 
	int localPort)
		throws IOException
        {
		initContext();
		setUserIdentity();
		SSLeaySocket ret =new SSLeaySocket(address,port,localAddress,localPort,context);
		setSSLPolicy(ret);
		return ret;
	}

	/* UNSUPPORTED */
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return null;

	}

	/**
	 * Starts the handshake on a newly created socket.
	 * @param socket The socket to start the handshake on
	 */

	protected void setSSLPolicy(SSLSocket socket) throws IOException
	{
		// Subclasses can override this to change what happens to each new socket; here the
		// handshake runs at once, and any failure propagates out of createSocket.
		socket.startHandshake();
	}

	public void setDefaultCipherSuites(String[] suites)
	{
		initContext();
		context.setDefaultCipherSuites(suites);
	}

	public String[] getSupportedCipherSuites()
	{
		initContext();
		return context.getSupportedCipherSuites();
	}

	public String[] getDefaultCipherSuites()
	{
		initContext();
		return context.getDefaultCipherSuites();
	}

	//read in as a serialized object
	private void readObject(ObjectInputStream s) 
		throws IOException,ClassNotFoundException
	{
		s.defaultReadObject();
		//complete setup with factors that cannot
		//be serialized.		
		context = null;
		userIdentitySet = false;
	}
}
