/*
 * Exposes a native SSL session, identified by an int, through the standard SSLSession interface.
 * Identifier, cipher, protocol, times and peer certificate strings come from native calls.
 * Application values live in a Dictionary supplied by native code, with bind and unbind
 * notifications for listener values. addThisReference in the constructor and removeThisReference
 * in finalize bracket each wrapper's life. Local certificates, local principal and peer port are
 * not available and return null or -1.
 */
package com.zaldavex.sslwraper.ssl;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionBindingListener;
import javax.net.ssl.SSLSessionContext;
import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

public class SSLeaySession implements SSLSession
{

 protected int session;
 protected Hashtable dummyApplicationData = new Hashtable();
 protected SSLeaySessionContext context;
 protected boolean invalidated = false;

 protected SSLeaySession(int sess,SSLeaySessionContext ctx)
 {
  context=ctx;
  session=sess;
  addThisReference();
 }
 public native byte[] getId();

 public native String getCipherSuite();

 protected native void doInvalidate();

 protected native String[] getPeerCertificateChainString()
	 throws SSLPeerUnverifiedException;

 protected synchronized native Dictionary applicationData();

 private native String doGetProtocol();

 private native long doGetCreationTime();

 private native long doGetLastAccessedTime();

 private native void addThisReference();
 private native void removeThisReference();

 //
 // Values implementing SSLSessionBindingListener are notified
 // of bind and unbind events.
 //
 public void putValue(String name,Object value)
 {
  // Both name and value must be non-null, also because the value is then used as a monitor.
  if ( (value == null) || 
       (name == null) )
   throw new java.lang.IllegalArgumentException();
   // This critical section only keys the object monitor to the
   // value being placed into the table; it does not make the
   // table operation and the notification atomic.
   synchronized (value){
    // A value already stored under the same name is replaced without a valueUnbound call to it.
    applicationData().put(name,value);
    try
           {
	     Class cls = 
		    Class.forName("javax.net.ssl.SSLSessionBindingListener");
	     // If the listener class cannot be loaded, the value is stored but no valueBound event is
	     // sent.
	     if (cls.isInstance(value))
	     {
		SSLeaySessionBindingEvent bindingEvent = 
		new SSLeaySessionBindingEvent(this,name);
		((SSLSessionBindingListener)value).valueBound(bindingEvent);
	     }
	   }
	   catch (ClassNotFoundException dontcare)
	   {
	   };
   }
 }


 public Object getValue(String name)
 {
  return(applicationData().get(name));
 }


 public String[] getValueNames()
 {
  synchronized (applicationData())
  {
   // The array is sized from size() and then filled in key order, all while holding the table's
   // monitor.
   int attributeCnt = applicationData().size();
   Enumeration attrs = applicationData().keys();
   String [] names = new String[attributeCnt];
   int insertAt = 0;
   while (attrs.hasMoreElements())
   {
    String key = (String)attrs.nextElement();
    names[insertAt++]=key;
   }
   return names;
  }
 }


 public void removeValue(String name)
 {
  if (name == null)
    throw new IllegalArgumentException();

   // Removing a missing name yields null, which isInstance rejects, so nothing is notified.
   Object value=applicationData().remove(name);
    try
           {
	     Class cls = 
		    Class.forName("javax.net.ssl.SSLSessionBindingListener");
	     if (cls.isInstance(value))
	     {
		SSLeaySessionBindingEvent bindingEvent = 
		new SSLeaySessionBindingEvent(this,name);
		((SSLSessionBindingListener)value).valueUnbound(bindingEvent);
	     }
	   }
	   catch (ClassNotFoundException dontcare)
	   {	       
	   };
 }

 public SSLSessionContext getSessionContext()
 {
  return(context);
 }


 public X509Certificate[] getPeerCertificateChain()
     throws SSLPeerUnverifiedException
 {
   // A null chain becomes empty. Entries after the first that fail to parse are dropped, so the result can be
   // shorter than the chain.
   String []certs = getPeerCertificateChainString();
   if (certs == null)
       certs = new String[0];
   Vector certEntries = new Vector();
   try {
       for (int i=0; i < certs.length; i++)
       {
	       try {
	   certEntries.addElement(
	     new SSLeayCertificate(certs[i].getBytes()));
	   } catch (CertificateException ignore) {
	       // Only a bad first certificate fails the call; the outer catch rewraps that exception,
	       // keeping its message.
	       if (i == 0)
	           throw new SSLPeerUnverifiedException(ignore.getMessage());
	   };
       }
   }catch (Exception badX509)
   {
    throw new SSLPeerUnverifiedException(badX509.getMessage());
   }
   X509Certificate [] returnCerts = 
       new X509Certificate[certEntries.size()];
   for (int i = 0; i < certEntries.size(); i++)
       returnCerts[i] = (X509Certificate)certEntries.elementAt(i);
   return returnCerts;
 }

 public Certificate[] getLocalCertificates()
 {
   // Null rather than an empty array, so callers must check for null.
   return null;
 }

 public Certificate[] getPeerCertificates()
     throws SSLPeerUnverifiedException
 {
   // Unlike getPeerCertificateChain, a null chain is an error here, and any certificate that fails
   // to parse fails the whole call.
   String []certs = getPeerCertificateChainString();
   if (certs == null)
       throw new SSLPeerUnverifiedException("Peer sent no certificates");
   Certificate []returnCerts = new Certificate[certs.length];
   try {
       CertificateFactory factory = CertificateFactory.getInstance("X.509");
       // Each string is turned into bytes with the platform's default charset before X.509
       // parsing.
       for (int i=0; i < certs.length; i++)
	   returnCerts[i] = factory.generateCertificate(
	     new ByteArrayInputStream(certs[i].getBytes()));
   } catch (java.security.cert.CertificateException badX509)
   {
    throw new SSLPeerUnverifiedException(badX509.getMessage());
   }
   return returnCerts;
 }
 
 public String getProtocol() { return doGetProtocol(); }

 public String getPeerHost() {
     // The peer host is whatever was stored under the application value "host"; null if nothing
     // was put.
     return (String)this.getValue("host");
 }

 public long getCreationTime()
 {
  // The native value is scaled by 1000, turning seconds into milliseconds, e.g. 90 becomes 90000.
  return doGetCreationTime()*1000L;
 }

 public long getLastAccessedTime()
 {
  return doGetLastAccessedTime()*1000L;
 }

 public void invalidate()
 {
  // isValid reflects only this object's flag; another wrapper for the same native session keeps
  // reporting valid.
  invalidated=true;
  doInvalidate();
 }

 public boolean isValid()
 {
  return !invalidated;
 }

 /**
  * The subject of the first certificate of the peer's chain.
  */
 public java.security.Principal getPeerPrincipal()
     throws SSLPeerUnverifiedException
 {
  X509Certificate[] peerCerts = getPeerCertificateChain();
  // An empty chain, including one that came back null from native code, is reported as unverified
  // instead of indexing past the end.
  if (peerCerts.length == 0)
   throw new SSLPeerUnverifiedException("Peer sent no certificates");
  return peerCerts[0].getSubjectDN();
 }

 public java.security.Principal getLocalPrincipal()
 {
  return null;
 }

 /**
  * The peer's port is not kept with the native session.
  */
 public int getPeerPort()
 {
  return -1;
 }

 // Largest TLS record payload, and that payload with the record header, padding and MAC.
 public int getApplicationBufferSize()
 {
  return 16384;
 }

 public int getPacketBufferSize()
 {
  // 16384 + 2048 + 5 = 18437 bytes.
  return 16384+2048+5;
 }
 public void finalize()
 {
  removeThisReference();
 }

 public String toString()
 {
  byte id[];
  StringBuffer result = new StringBuffer();
  result.append("Cipher suite for all connections:");
  result.append(getCipherSuite()+"\n");
  result.append("Session creation time:");
  result.append((new Date(getCreationTime())+"\n"));
  result.append("Certificate of the peer:\n\n");
  try
  {
   X509Certificate[]peerCerts = getPeerCertificateChain();
   if (peerCerts.length == 0)
   {
    result.append("Peer sent no certificates\n");
   }
   else
   { result.append(peerCerts[0]+"\n"); }
  }
  catch(SSLPeerUnverifiedException e)
  {
   result.append("Peer unverified (exception)\n");
  }
  id = getId();
  result.append(" Session Id Length:"+id.length+"\n");
  result.append(" Session Id Contents: ");
  for (int i=0;i<id.length;i++)
  {
   // Id bytes are appended as signed decimals without separators, e.g. {1,-2} gives "1-2".
   result.append(""+id[i]);
  }
  result.append("\n");
  result.append("Peer Host: "+getPeerHost());
  return(result.toString());
 }
}
