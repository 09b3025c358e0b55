package com.zaldavex.vps.auth;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * 向 JAAS 登录模块提供用户名和密码
 */
public class VPSCallbackHandler implements CallbackHandler {
	private String username;
	private char[] password;

	public VPSCallbackHandler(String username, char[] password) {
		this.username = username;
		this.password = password;
	}

	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		for (int i = 0; i < callbacks.length; i++) {
			if (callbacks[i] instanceof NameCallback) {
				((NameCallback)callbacks[i]).setName(username);
			} else if (callbacks[i] instanceof PasswordCallback) {
				((PasswordCallback)callbacks[i]).setPassword(password);
			} else {
				throw new UnsupportedCallbackException(callbacks[i]);
			}
		}
	}
}
