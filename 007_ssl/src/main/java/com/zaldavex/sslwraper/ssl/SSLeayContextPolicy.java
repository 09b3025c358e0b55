/*
 * Builds the settings for a session context from a Properties set, then pushes them into an
 * SSLeaySessionContext through applyTo. The constructor first picks mode defaults. Server mode
 * turns caching on, requires identity and leaves CA optional. Client mode turns caching off,
 * requires CA and leaves identity optional, and invalidation is on in both. It then fixes file
 * paths under catalina.home/data, reads ciphers and timeout, and lets exact "on"/"off" and
 * "true"/"false" property values override the defaults. Setters can change any value after
 * construction, and applyTo reads the current values while holding the context's lock.
 */
package com.zaldavex.sslwraper.ssl;

import java.io.File;
import java.util.Properties;

public class SSLeayContextPolicy
{

    public static boolean SERVER_MODE = true;
    public static boolean CLIENT_MODE = false;
    public static boolean CACHING_ON = true;
    public static boolean CACHING_OFF = false;
    public static boolean INVALIDATION_ON = true;
    public static boolean INVALIDATION_OFF = false;
    public int DEFAULT_TIMEOUT = 0;
    private String caFile;
    private String caPath;
    private String certFile;
    private String keyFile;
    private String ciphers;
    private boolean operationMode;
    private boolean caching;
    private boolean invalidation;
    private int timeoutSeconds;
    private boolean requireCA;
    private boolean identityRequired;

    public SSLeayContextPolicy(boolean operationMode, Properties properties)
    {
       this.operationMode = operationMode;
       if (operationMode == SERVER_MODE)
       {
	 caching = CACHING_ON;
	 invalidation = INVALIDATION_ON;
	 identityRequired = true;
	 requireCA = false;
       }
       else
       {
         requireCA = true;
	 caching = CACHING_OFF;
	 invalidation = INVALIDATION_ON;
	 identityRequired = false;
       }

       // Identity and CA files live in the "data" directory under catalina.home
       String catalinaHome=properties.getProperty("catalina.home");
       // If catalina.home is unset, getProperty returns null and the path starts with the text
       // null; e.g. home /opt/x on Unix gives /opt/x/data/, then /opt/x/data/cert, /opt/x/data/key
       // and /opt/x/data/ca.
       String dataDir=catalinaHome+File.separator+"data"+File.separator;
       String certfile=dataDir+"cert";
       String keyfile=dataDir+"key";
       String cafile=dataDir+"ca";
       // getEnv is evaluated on every construction, but its result is used only when cipher_list
       // is absent.
       String cipherList=properties.getProperty("cipher_list",getEnv("SSL_CIPHERS"));
       // Both paths are non-null here, so the cert/key consistency check in setUserIdentity cannot
       // throw; the CA path is the data directory itself.
       setUserIdentity(certfile, keyfile);
       setTrustedCACerts(cafile, dataDir);
       setCipherSuites(cipherList);
       String timeout = properties.getProperty("session_timeout");
       // A missing or non-numeric session_timeout makes parseInt throw, leaving 0; e.g. "300"
       // gives 300 and "5m" gives 0.
       try
       {
 	  timeoutSeconds=Integer.parseInt(timeout);
       }
       catch(Exception e)
       {
	  timeoutSeconds=0;
       }
       String useInvalidation = properties.getProperty("use_invalidation");
       // Only exact lower-case values override; "ON" or any other text keeps the mode default.
       if("off".equals(useInvalidation))
	  invalidation = INVALIDATION_OFF;
       else if("on".equals(useInvalidation))
	  invalidation = INVALIDATION_ON;
       String useCaching = properties.getProperty("use_caching");
       if("on".equals(useCaching))
	  caching = CACHING_ON;
       else if("off".equals(useCaching))
	  caching = CACHING_OFF;
       String identity = null;
       // Server and client modes read different property names; only the exact strings true and
       // false change the default, so e.g. "yes" leaves it as it was.
       if(operationMode==SERVER_MODE){
           identity=properties.getProperty("serverIdentityRequired");
       }else{
           identity=properties.getProperty("clientIdentityRequired");
       }
       if (identity != null && "true".equals(identity) ) 
           identityRequired = true;
       else if (identity != null && "false".equals(identity) ) 
           identityRequired = false;
       String ca=null;
       if(operationMode==SERVER_MODE){
           ca=properties.getProperty("serverCARequired");
       }else{
           ca=properties.getProperty("clientCARequired");
       }
       if (ca != null && "true".equals(ca) ) 
           requireCA = true;
       else if (ca != null && "false".equals(ca) ) 
           requireCA = false;
    }

    public SSLeayContextPolicy(boolean operationMode)
    {
	  this(operationMode, System.getProperties());
    }

    public boolean getOperationMode()
    {
        return operationMode;
    }

    public void setUseCaching(boolean flag)
    {
	caching=flag;
    }
    public boolean getUseCaching()
    {
        return caching;
    }

    public boolean getUseInvalidation()
    {
        return invalidation;
    }

    public void setUseInvalidation(boolean flag)
    {
	invalidation=flag;
    }

    public int getSessionTimeout()
    {
        return timeoutSeconds;
    }

    public void setSessionTimeout(int secs)
    {
	 timeoutSeconds=secs;
    }
    //
    // Setters and Getters on individual class members
    //
    public void setTrustedCACerts(String file,String dir)
    {
	caFile=file;
	caPath=dir;
    }

    public String getTrustedCAFile()
    {
        return caFile;
    }

    public String getTrustedCAPath()
    {
        return caPath;
    }

    public void setCipherSuites(String cipherSuite)
    {
	ciphers=cipherSuite;
    }

    public String getCipherSuites()
    {
    	return ciphers;
    }

    public void setUserIdentity(String certFile,String keyFile)
    {
        // Cert and key must be set or cleared together; passing exactly one null throws, passing
        // both null clears the identity.
        if ( (keyFile == null && certFile != null) ||
	(keyFile != null && certFile  == null) )
    	throw new IllegalArgumentException ("key and cert file inconsistence");
        this.keyFile=keyFile;
        this.certFile=certFile;
    }

    public String getUserCertFile()
    {
        return certFile;
    }

    public String getUserKeyFile()
    {
        return keyFile;
    }

    public void setTrustedCARequired(boolean require)
    {
        requireCA=require;
    }

    public boolean getTrustedCARequired()
    {
        return requireCA;
    }

    public void setIdentityRequired(boolean required)
    {
        identityRequired=required;
    }

    public boolean getIdentityRequired()
    {
        return identityRequired;
    }

    //
    // Applies this policy to a session context; CA and identity
    // failures are only rethrown when they are required.
    //

    public void applyTo(SSLeaySessionContext ctx)
	throws SSLeayIdentityException,
	       IllegalArgumentException,
	       SSLeayCAException
    {
        if (ctx == null)
            throw new IllegalArgumentException();
	// Holding the context's monitor keeps two applyTo calls on one context from interleaving their
	// steps.
	synchronized (ctx) {
	 ctx.setDefaultCipherSuites(getCipherSuites());
       try
       {
	   ctx.addTrustedCACerts(getTrustedCAFile(),getTrustedCAPath());
       }
       catch (SSLeayCAException e)
       {
	// A CA failure is swallowed unless CA is required; when it is rethrown, caching and identity
	// are never applied because the method exits here.
	if(getTrustedCARequired())
	 throw e;
       }
	 ctx.setCachingMode(getUseCaching(),getUseInvalidation(),getSessionTimeout());
	   try {
	       ctx.setUserIdentity(getUserCertFile(),getUserKeyFile());
	   }
	   catch (SSLeayIdentityException e) {
	    // Identity failure is fatal only when identity is required; otherwise the context keeps
	    // the ciphers, CA and caching already set.
	    if(getIdentityRequired())
	     throw e;
	   }
    }
    }
    private native String getEnv(String key);    
}
