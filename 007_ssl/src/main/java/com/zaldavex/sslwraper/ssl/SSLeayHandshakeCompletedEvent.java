package com.zaldavex.sslwraper.ssl;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * Sent to the handshake listeners of an SSLeaySocket.
 */
public class SSLeayHandshakeCompletedEvent extends HandshakeCompletedEvent
{
 public SSLeayHandshakeCompletedEvent(SSLSocket socket,SSLSession session)
 {
  super(socket,session);
 }
}
