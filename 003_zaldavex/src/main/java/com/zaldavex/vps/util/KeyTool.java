/*
 * Command-line entry point. It builds a certificate subject from the local host name and has
 * CertUtil generate a self-signed certificate for it. Any failure prints its stack trace.
 */
package com.zaldavex.vps.util;

import com.zaldavex.vps.admin.util.CertUtil;

public class KeyTool
{   
  public static void main (String[] args)
	{
    try
    {
      VPSMessage msgs = VPSMessage_en.getInstance();
      String host = null;
      try { host = java.net.InetAddress.getLocalHost().getHostName();
            } catch (Exception e) { }
      // If the host name lookup fails, a fixed default name goes into the CN.
      if (host == null) host = "www.vendor.example";
	    String subject = "CN=" + host + ", OU=RAP, O=vendor.example, L=San Jose, ST=California, C=US";
       // The subject's ISO-8859-1 bytes are decoded again as GBK before the subject is given to
       // CertUtil.
       String strLocal = new String(subject.getBytes("ISO-8859-1"), "GBK");
       CertUtil mgr = new CertUtil(msgs);
       mgr.generateSelfSigned(strLocal);
    }
    catch (Exception e) { e.printStackTrace(); }
  }
}
