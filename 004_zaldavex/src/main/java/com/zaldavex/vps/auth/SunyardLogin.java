/*
 * Passes logins to the native doLogin of the "sunyard" library, which is loaded at class
 * initialisation and must be on java.library.path. Server, port and secret come from the
 * constructor's map; native code 2 becomes 0 and any other code becomes 1.
 */
package com.zaldavex.vps.auth;

import com.zaldavex.vps.util.DebugScheme;

import java.util.Map;

public class SunyardLogin implements PamLogin {

	private String server;
	private int port;
	private String sharedSecret;
	
	static {
		System.loadLibrary("sunyard");
	}
	
	public SunyardLogin(Map<String, String> authParam) {
		server = authParam.get("SERVER");
		try {
			port = Integer.parseInt(authParam.get("PORT"));
		} catch (Exception e) {
			// A missing or non-numeric PORT falls back to 1812.
			port = 1812;
		}
		sharedSecret = authParam.get("SHARED_SECRET");
	}
	
	public native int doLogin(String userName, String password, 
			String sharedSecret, String server, int port);

	public int login(String userName, String password) {
		int ret = doLogin(userName, password, sharedSecret, server, port);
		if (ret == 2) {
			return 0;
		}
		if (DebugScheme.isDebugEnabled()) { 
			System.out.println("Login failed. Return code = " + ret);
		}
		return 1;
	}
}
