package com.zaldavex.net.tunnel;

/**
 * The relay or a proxy on the way refused the tunnel. Callers catch IOException before it, so it
 * is no IOException.
 */
public class TunnelException extends Exception {

    public TunnelException(String message) {
	super(message);
    }
}
