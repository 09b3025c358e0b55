/*
 * Implements an SSLSocket whose record layer is an SSLeayHandle built from an
 * SSLeaySessionContext. The public connecting constructors resolve the host and delegate to the
 * protected one, which connects through the SSLSocket superclass and then creates the handle. The
 * handshake runs when startHandshake is called, or lazily on the first getInputStream or
 * getOutputStream. It picks client or server mode from useClientMode, records the peer address in
 * the session and notifies registered HandshakeCompletedListeners. The streams, cipher queries and
 * close all go through the same handle.
 */
package com.zaldavex.sslwraper.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Vector;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public class SSLeaySocket extends SSLSocket 
{
	/**
	 * Static, so setTrustManager affects every socket in the JVM.
	 */
	private static SSLeayTrustManager trustManager;
	protected SSLeayHandle handle;
	protected SSLeaySessionContext context;
        private InputStream in;
        private OutputStream out;
        /**
         * Set once the first handshake attempt begins; the stream getters use it to avoid starting
         * the handshake again.
         */
        private boolean handshakeStarted;
        /**
         * Defaults are client mode, no required client authentication and session creation
         * allowed.
         */
        private boolean useClientMode = true;
        private boolean needClientAuth = false;
        /**
         * Holds HandshakeCompletedListener entries without duplicates; they are called in the
         * order added.
         */
        private Vector listeners;
        private boolean enableSessionCreation = true;
        
        public static void setTrustManager(SSLeayTrustManager trustManager) {
               SSLeaySocket.trustManager = trustManager;
        }

        public static SSLeayTrustManager getTrustManager() {
                return trustManager;
        }
        protected static boolean doVerifyUntrustedCertificate(String peer, int port) {
                
        	return false;
        }

        
	
	public SSLeaySocket(SSLeaySessionContext context) 
	{
		if(context == null) return;
                useClientMode=true;
		handshakeStarted=false;
                listeners=new Vector();
                this.context=context;
        	try 
                {
                        // Creates the native handle; an IOException from it is rethrown unchecked,
                        // keeping only its message.
                        setupHandle();
                } 
                catch(IOException e)
                {
                        throw new SSLeayRuntimeException(e.getMessage());
                }        
       }

        public SSLeaySocket(String host,int port,SSLeaySessionContext context)
		throws UnknownHostException, IOException 
        {
		// Resolves the name first, so an unknown host fails with UnknownHostException before any
		// connection attempt.
		this(InetAddress.getByName(host),port,context);
        }
	public SSLeaySocket(InetAddress host,int port,SSLeaySessionContext context) 
		throws IOException 
        {
		// A null local address and port 0 let the socket bind any local address and an ephemeral
		// port.
		this(host,port,null,0,context);
        }

	public  SSLeaySocket(String host, int port, InetAddress localAddr,  int localPort,SSLeaySessionContext context) 
		throws IOException 
        {
		this(InetAddress.getByName(host),port,localAddr,localPort,context);
        }

	/**
	 * For Internal use ONLY!
	 */
        protected SSLeaySocket(InetAddress host,int port, InetAddress localAddr,int localPort,
        SSLeaySessionContext context)
                        throws IOException 
        {
		// The superclass constructor connects before the context check runs, so a null context is
		// reported only after the connection exists.
		super(host,port,localAddr,localPort);
        	if(context == null)
        		throw new IllegalArgumentException("SSLeaySocket.init(): ctx is null");
	        
	  	handshakeStarted = false;
                this.context=context;
                setNeedClientAuth(false);
                setUseClientMode(true);
                listeners=new Vector();
		try 
                {
                	setupHandle();
		} 
                catch(IOException e)
		{
			throw new SSLeayRuntimeException(e.getMessage());
		}
        }

	public SSLSession getSession()
	{
		// Delegates to the handle; toString treats a null result as not connected.
		return handle.getSession();
	}
		
       public void close() throws IOException {
     	   // The handle is closed before the underlying socket.
     	   handle.close();
     	   super.close();
       }

       public InputStream getInputStream() throws IOException {
     	   // The first call runs the handshake; later calls skip it because handshakeStarted is
     	   // already set.
     	   if(!handshakeStarted)
     	   {
     	   	startHandshake();
     	   }
     	   // One stream object is created and then reused for the life of the socket.
     	   if(in == null) in=new SSLeayInputStream(handle);
     	   	return in;
     	   
       }

       public OutputStream getOutputStream() throws IOException {
     	   if(!handshakeStarted)
     	   {
     	   	startHandshake();
     	   }
     	   if(out==null) out=new SSLeayOutputStream(handle);
     	   	return out;
       }

	public void setUseClientMode(boolean mode) 
	{
		useClientMode=mode;
	}
	public boolean getUseClientMode() 
	{
		return useClientMode;
	}

       
    public synchronized void startHandshake(SSLeaySession session)
            throws IOException, SSLException {
      		// Session installation and transport setup happen only on the first call; a later call
      		// repeats only the policy and handshake steps.
      		if(!handshakeStarted)
      		{
      			if(session != null)
                        {
      				// A supplied session is installed on the handle; with none, session creation
      				// must be enabled or the call fails before transport is enabled.
      				handle.setSession(session);
                        }
      			else if(!getEnableSessionCreation())
                        {
      				throw new SSLException("Session Creation Not Enabled");
                        }
      			handle.enableTransport();
      		}
                // Set before the handshake is attempted, so a failed handshake still counts as
                // started and the stream getters do not retry it.
                handshakeStarted=true;
      		try
      		{
                       	// The verification policy is taken from the current mode and client-auth
                       	// flag on every call, so changes made before startHandshake take effect.
                       	handle.setVerificationPolicy(getUseClientMode(), getNeedClientAuth());
      			if(getUseClientMode()){
      				handle.clientHandshake();
                        }
      			else {
        			handle.serverHandshake();
                        }
      		}
      		catch(SSLException e)
     		  {
                        	e.printStackTrace();
             		// The SSLException is rethrown as an IOException prefixed with "SSL:", so
             		// callers catching SSLException will not see it here.
             		throw new IOException("SSL:"+e.getMessage());
		}
		// Stores the peer's textual IP address in the session under "host" once the handshake has
		// succeeded.
		getSession().putValue("host",getInetAddress().getHostAddress());
                // Listeners run synchronously on the handshaking thread, after the session has
                // been updated.
                notifyListeners();
    }

    public void startHandshake() throws IOException, SSLException {
    	
    	startHandshake(null);
     }
	
     private void notifyListeners() 
     {
      		// One event carrying the current session is shared by all listeners.
      		SSLeayHandshakeCompletedEvent event = 
      			new SSLeayHandshakeCompletedEvent(this,getSession());
      		Enumeration l = listeners.elements();
      		
      		HandshakeCompletedListener listener = null; 
     		
     		while(l.hasMoreElements()) 
     		{
       			listener = (HandshakeCompletedListener) l.nextElement();
       			listener.handshakeCompleted(event);
     		}
     }


	/**
	 * Returns true if we will reject the connection if the remote
	 * party doesn't authenticate themselves.
	 */
	public boolean getNeedClientAuth()
	{
		return needClientAuth;
	}


	public void setNeedClientAuth(boolean b)
	{
		needClientAuth = b;
	}

	void setupHandle() throws IOException
	{
                // An existing handle is kept, so calling this more than once creates only one
                // handle.
                if(handle !=null)
                       return;

                try 
                {
                      this.handle=new SSLeayHandle(this, context);
                }
                catch(SSLException e)
                {
			// The native SSLException is wrapped as an IOException with an "SSL:" prefix.
			throw new IOException("SSL:"+e.getMessage());
                }
	}
   
        public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
                synchronized(listeners) {
                     // Adding a listener that is already present does nothing, and removal
                     // likewise skips a listener that is absent.
                     if(!listeners.contains(listener))
                         listeners.addElement(listener);
                }
        }


        public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
                synchronized(listeners) {
                      if(listeners.contains(listener))
                             listeners.removeElement(listener);
                }
        }


		public String[] getSupportedCipherSuites()
		{
			// Supported suites come from the shared context, while enabled suites are per socket
			// and go through the handle.
			return context.getSupportedCipherSuites();
		}
		public String[] getEnabledCipherSuites()
		{
			return handle.getEnabledCipherSuites();
		}
		public void setEnabledCipherSuites(String[] suites)
			throws IllegalArgumentException
		{
			handle.setEnabledCipherSuites(suites);
		}

        public String getPeerName() throws SSLException {

               // Without a handle there is no peer to ask; otherwise the peer's DN comes from the
               // handle.
               if(handle ==null) throw new SSLException("Handshake not performed");
              
               return handle.getPeerDN();
        }

        public void setEnableSessionCreation(boolean flag)
        {
              enableSessionCreation=flag;
        }

        public boolean getEnableSessionCreation()
        {
              return enableSessionCreation;
        }


        public void finalize() {
			// Closes the socket on collection, discarding any exception because finalize has no
			// caller to report it to.
			try {close();} catch(Exception e){}
        }

        public String toString()
        {
                SSLSession s;
                StringBuffer b = new StringBuffer();
                b.append("\nSOCKET PARAMETERS\n\n");

                b.append("Cipher suites enabled for this socket:\n  ");
                String[] enabledSuites = getEnabledCipherSuites();
                // Each suite is prefixed with ":", so {"A","B"} is printed as ":A:B".
                for(int i=0;i<enabledSuites.length;i++)
                        b.append(":"+enabledSuites[i]);

                b.append("\nSocket uses client mode (true/false):");
                b.append(getUseClientMode()+"\n");

                b.append("\nSocket requires peer authentication (true/false):");
                b.append(getNeedClientAuth()+"\n");
                s = getSession();
               if(s==null)
                        b.append("\nSocket not connected (no sesion)\n");
               else
               {
                        b.append("\nSESSION INFORMATION\n\n");
                        b.append(s.toString());
               }
                return b.toString();
}


           public void setEnabledProtocols(String[] protocols) {

		}

           public String[] getSupportedProtocols() {
                return null;
}

           public String[] getEnabledProtocols() {
                 return null;
}

	   public void setWantClientAuth(boolean flag) {
		
	   }

	   public boolean getWantClientAuth() {
		  return true;

	   }



}
