/*
 * Holds a cookie's domain, path and secure text. isSecure is true only when that text equals
 * "secure" in any case, so null counts as not secure.
 */
package com.zaldavex.vps.http;

import java.io.Serializable;

public class CookieAttribute implements Serializable {

	private static final long serialVersionUID = 5744804278737396722L;

	private String domain;
	private String path;
	private String secure;
	
	public CookieAttribute(String domain, String path, String secure) {
		this.domain = domain;
		this.path = path;
		this.secure = secure;
	}

	public String getDomain() {
		return domain;
	}

	public String getPath() {
		return path;
	}

	public boolean isSecure() {
		return "secure".equalsIgnoreCase(secure);
	}
}
