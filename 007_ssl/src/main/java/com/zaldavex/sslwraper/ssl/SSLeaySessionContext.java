/*
 * Wraps a native SSL context, loaded through a JNI library, behind the SSLSessionContext interface
 * and keeps a Java-side table of its sessions. Cipher, identity and caching settings go straight
 * to native methods, with the string-array cipher form joined into a colon-delimited list first.
 * The session table is filled only by cache-change notifications.
 * dispatchCacheChangeEventNotification finds the registered context by its int context value and
 * calls cacheChanged, which adds or removes an SSLeaySession under a key built from its id bytes.
 * getSession and getIds read that same table.
 */
package com.zaldavex.sslwraper.ssl;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

public class SSLeaySessionContext implements SSLSessionContext 
{
	/**
	 * Static, so one value is shared by every context in the JVM.
	 */
	protected static SSLeayTrustManager trustManager;
	protected SSLeayContextPolicy contextPolicy;
        /**
         * Maps SessionIdContainer keys to SSLeaySession values; its monitor also guards the
         * updates made in cacheChanged and invalidateTimeoutSessions.
         */
        protected Hashtable sessionHash;
        /**
         * Integer key under which this context is registered for cache-change notifications;
         * dispatch callers must pass the same value as contextIndex to reach this instance.
         */
        protected int context;
	/**
	 * Registry of contexts keyed by context value, static so the dispatch method can reach a
	 * context from an int alone; a second context with an equal value replaces the first.
	 */
	private static Dictionary cacheChangedListeners = new Hashtable();
	
	static 
        {
		// Runs once when the class is initialized, so the native methods have their library loaded
		// before any instance exists.
		System.loadLibrary("wraper");
		
	}

	public native String[] getDefaultCipherSuites();

	public native String[] getSupportedCipherSuites();

	public native void addTrustedCACerts(String certPEMString,String certPath) throws SSLeayCAException;
	protected native int[] getSessionOpaquePointers();
	protected native  void doSetUserIdentity(String certFile, String keyFile) throws SSLeayIdentityException;
	private native void doSetCipherSuites( String ciphers);
	private native void doSetCachingMode(boolean enabled,boolean autoInvalidate,int sessionTimeout);
	private native void doInvalidateTimeoutSessions();
	private native void doSetDefaultCiphers(String ciphers,int numberOfCiphers);
	private native void setup() throws SSLException;
	private native void cleanup();


	public SSLeaySessionContext(SSLeayContextPolicy policy)
				 throws SSLException 
        {
		// A null policy is rejected before any native setup happens.
		if(policy==null)
			throw new IllegalArgumentException(
				"SSLeaySessionContext.<init>: illegal null parameter");
		
		contextPolicy=policy;
		
		sessionHash = new Hashtable();
		// Native setup runs before the policy is applied and before registration, so both act on a
		// context that has been set up.
		setup();
		
            	try 
            	{
                	policy.applyTo(this);
                

            	} 
            	catch(Exception e) 
                {
              
            	}
			// Registration uses the context value as it stands after setup; a notification
			// carrying a different index would not reach this instance.
			addCacheChangedEventListener(this);
	}

        /**
         * Builds a context around a given context value without calling setup, applying the policy
         * or registering for notifications, so its session table stays empty unless cacheChanged
         * is called on it directly.
         */
        protected SSLeaySessionContext(int context, SSLeayContextPolicy cp)
        {
              contextPolicy=cp;
	      this.context = context;
              sessionHash = new Hashtable();
       }


	public  SSLeayContextPolicy  getContextPolicy()
	{
		
		return contextPolicy;
		
	}
	
	public void setContextPolicy(SSLeayContextPolicy policy)
	{
	
		contextPolicy = policy;
	
	}

	/**
	 * @param autoInvalidate drop timed-out sessions from the cache as it goes
	 * @param sessionTimeout session lifetime in seconds, 0 for the native default
	 */
	public   void setCachingMode(boolean enabled,boolean autoInvalidate,int sessionTimeout) 
	{
		doSetCachingMode(enabled,autoInvalidate,sessionTimeout);
	}
	
	public  void setUserIdentity(
		String certPEMString,String keyPEMString) throws SSLeayIdentityException 
	{
		
		doSetUserIdentity(certPEMString,keyPEMString);
	
	}

	/**
	 * @return an enumeration over the sesion ids that this context knows
	 */
	public Enumeration getIds()
	{
		
		Enumeration keys = sessionHash.keys();
		return new SessionIdEnumeration(keys);
		
	}

	/**
	* @param sessionId the id for the desired session
	* @return a Session object or null, if it does not exist.
	*/
	public synchronized SSLSession getSession(byte[] sessionId) 
	{
		 // Wraps the raw bytes so the lookup uses string-based equality and hashing rather than
		 // array identity; an unknown id yields null.
		 SessionIdContainer s_container
		 = new SessionIdContainer(sessionId);
		
		 SSLSession sess = (SSLeaySession) sessionHash.get(s_container);
		 return sess;
	}

       public void setSessionTimeout(int seconds)
       {
    }

    public int getSessionTimeout()
    {
        return 0;
    }

    public void setSessionCacheSize(int size)
    {

    }

    public int getSessionCacheSize()
    {
        return 0;
    }

	
	/**
	 * sets the "preferred" ciphers as ColonDelimitedList
	 * 
	 * @param ciphers A colon-delimited list of cipher suites for the context
	 */
	public void setDefaultCipherSuites(String ciphers) 
		throws IllegalArgumentException 
	{
		// A null list returns without calling the native method.
		if(ciphers==null) return;
		StringTokenizer st = new StringTokenizer(ciphers,":");
		// StringTokenizer skips empty tokens, so "A:B:C" counts 3 and "A::B" counts 2; the count
		// goes to the native call alongside the unchanged string.
		int N = st.countTokens();
		doSetDefaultCiphers(ciphers,N);
	}
	public void setDefaultCipherSuites(String[] ciphers) 
	{
		if(ciphers==null) return;
		StringBuffer s = new StringBuffer();
		
		for(int i = 0;i<ciphers.length;i++) 
                {
			// Colons go only between entries: {"A","B"} becomes "A:B" with count 2, and an empty
			// array gives an empty string with count 0.
			if(i!=0){ s.append(":");				}
			s.append(ciphers[i]);
		}
		
		doSetDefaultCiphers (s.toString(),ciphers.length);
	}

	public void invalidateTimeoutSessions()
	{
		// Holding the sessionHash monitor keeps cacheChanged updates from other threads out while
		// the native invalidation runs.
		synchronized(sessionHash) 
                {
			doInvalidateTimeoutSessions();
		}
	}

	protected void finalize()
	{
		// Native cleanup is tied to finalization, so it runs only when the garbage collector
		// finalizes this context.
		cleanup();
	}

	///////////////////////////////////////////////////////////////////////
	//             ID Enumeration Class
	///////////////////////////////////////////////////////////////////////
	static class SessionIdEnumeration implements Enumeration 
	{
		Enumeration scn;
	
		SessionIdEnumeration(Enumeration e)
		{
			scn = e;
		}
		
		public boolean hasMoreElements()
		{ return scn.hasMoreElements(); }
		
		/**
		 * Unwraps each key back to the byte array it was built from, so callers get raw ids rather
		 * than containers.
		 */
		public Object nextElement()
		{ return  ((SessionIdContainer) 
			   scn.nextElement()).getId(); 
		}
	};

	///////////////////////////////////////////////////////////////////////
	//             Session cache changed events
	///////////////////////////////////////////////////////////////////////
	static void addCacheChangedEventListener(SSLeaySessionContext m) 
	{
	    	// Boxing the int makes it a Hashtable key; equal values map to the same entry.
	    	cacheChangedListeners.put(new Integer(m.context),m);
	}

	static void removeCacheChangeEventListener(SSLeaySessionContext m)
	{
	    	cacheChangedListeners.remove(new Integer(m.context));
	}

	static void dispatchCacheChangeEventNotification(
		int contextIndex,int session,int reason) 
	{
		Integer c = new Integer(contextIndex);
		SSLeaySessionContext sc = 
				(SSLeaySessionContext) cacheChangedListeners.get(c);
		// Notifications for an index with no registered context are dropped.
		if(sc!=null) sc.cacheChanged(new CacheChangedEvent(session,reason));

	}

	///////////////////////////////////////////////////////////////////////
static class CacheChangedEvent 
	{
		/**
		 * Codes compared with reason in cacheChanged; any other reason leaves the session table
		 * unchanged.
		 */
		int SESSION_ADDED = 1;
		int SESSION_REMOVED = 2;
		int session;
		int reason ;
		CacheChangedEvent(int session,int reason) {
			this.session = session;
			this.reason = reason;
				}
	}
	void cacheChanged(CacheChangedEvent e)
	{  	
		synchronized(sessionHash) 
                { 
			if(e.reason == e.SESSION_ADDED ) 
                	{
				
	    			// A new SSLeaySession is built around the native session value so its id can
	    			// be read for the key.
	    			SSLeaySession sess = new SSLeaySession(e.session,this);
			 	SessionIdContainer s_container
		 			= new SessionIdContainer(sess.getId());
				sessionHash.put(s_container,sess);
			}
			else if(e.reason == e.SESSION_REMOVED)
			{
	    			// Removal builds a fresh session object only to derive its key; equality on
	    			// the id string finds the stored entry even though the object differs.
	    			SSLeaySession sess = new SSLeaySession(e.session,this);
			 	SessionIdContainer s_container
		 			= new SessionIdContainer(sess.getId());
				sessionHash.remove(s_container);
			}
		}
	}

	///////////////////////////////////////////////////////////////////////
	//             Container for Session Ids
	///////////////////////////////////////////////////////////////////////
	class SessionIdContainer {
		String stringId;
		byte[] byteId;
		SessionIdContainer(byte[] id) {
			// The bytes become a String with the platform default charset; equal byte arrays
			// always decode to equal strings, so equal ids land on the same entry.
			stringId = new String(id);
			byteId = id;
		}
		public boolean equals(Object other)
		{
			return stringId.equals(
				((SessionIdContainer) other).stringId);
		}
		public int hashCode() {
			return stringId.hashCode();
		}
		public byte[] getId()
		{	return byteId; }
		public String toString()
		{	return stringId; }
	}

}
