/*
 * Creates SSLeayServerSocket objects over one lazily built server-mode context. Every create call
 * first ensures the context exists and applies the context's own policy once. It then builds the
 * socket and passes it to the overridable setSSLPolicy hook, which does nothing here. After
 * deserialization the context is rebuilt from system properties, since it is transient.
 */
package com.zaldavex.sslwraper.ssl;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocketFactory;

public class SSLeayServerSocketFactory extends SSLServerSocketFactory
implements Serializable
{
 protected transient SSLeaySessionContext context;
 private boolean userIdentitySet = false;

 public SSLeayServerSocketFactory()
 { context = null;
 }

 public SSLeayServerSocketFactory(SSLeaySessionContext ctx)
 { context = ctx;
 }

 private synchronized void initContext()
 {
  try {
   if (context==null)
   {
    context = new SSLeaySessionContext(new SSLeayContextPolicy(SSLeayContextPolicy.SERVER_MODE));
   }
  } catch(SSLException e)
  {
   	e.printStackTrace();
	// A checked SSLException from context creation is printed and rethrown unchecked, so getters
	// without throws clauses can call initContext.
	throw new SSLeayRuntimeException("Could not create context");
  }
 }


 private synchronized void setUserIdentity() throws SSLeayIdentityException,SSLeayCAException
 {
  // The flag is set only after applyTo returns, so a failed apply is retried on the next create
  // call.
  if (userIdentitySet)
   return;

  context.getContextPolicy().applyTo(context);
  userIdentitySet = true;
 }


 public SSLeaySessionContext getSessionContext()
 {
  initContext();
  return context;
 }



 public ServerSocket createServerSocket(int port)
 throws IOException
 { initContext();
  setUserIdentity();
  SSLeayServerSocket s = new SSLeayServerSocket(port,context);
  setSSLPolicy(s);
  return s;
 }

 public ServerSocket createServerSocket(int port,int backlog)
 throws IOException
 { 
  initContext();
  setUserIdentity();
  SSLeayServerSocket s = new SSLeayServerSocket(port,backlog,context);
  setSSLPolicy(s);
  return s;
 }

 public ServerSocket createServerSocket(int port,int backlog,InetAddress ifs)
 throws IOException
 {
  initContext();
  setUserIdentity();
  SSLeayServerSocket s = new SSLeayServerSocket(port,backlog,ifs,context);
  setSSLPolicy(s);
  return s;
 }


 public String[] getDefaultCipherSuites()
 {
  initContext();
  return context.getDefaultCipherSuites();
 }


 public String[] getSupportedCipherSuites()
 {
  initContext();
  return context.getSupportedCipherSuites();
 }


 public void setDefaultCipherSuites(String[] cipherSuiteList)
 {
  initContext();
  context.setDefaultCipherSuites(cipherSuiteList);
 }


 protected void setSSLPolicy(SSLeayServerSocket socket){}


 private void readObject(ObjectInputStream in)
 throws IOException, ClassNotFoundException
 { in.defaultReadObject();
   // Clearing both fields forces a new context and a fresh policy apply on first use, even if the
   // factory was built with a context.
   context = null;
   userIdentitySet = false;
}

}
