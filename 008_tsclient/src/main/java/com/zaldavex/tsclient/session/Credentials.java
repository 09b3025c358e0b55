/*
 * Exposes a session's name, a key as raw bytes and a title, and is serializable.
 */
package com.zaldavex.tsclient.session;

import java.io.Serializable;

public interface Credentials extends Serializable {
	
	public static final long serialVersionUID = 6603384152749567654L;
	
	public String getName();
	
	public byte[] getKey();
	
	public String getTitle();
	
}
