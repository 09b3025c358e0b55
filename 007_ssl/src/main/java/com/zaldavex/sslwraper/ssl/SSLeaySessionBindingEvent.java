package com.zaldavex.sslwraper.ssl;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionBindingEvent;

/**
 * Sent to a value bound into or unbound from an SSLeaySession.
 */
public class SSLeaySessionBindingEvent extends SSLSessionBindingEvent
{
 public SSLeaySessionBindingEvent(SSLSession session,String name)
 {
  super(session,name);
 }
}
