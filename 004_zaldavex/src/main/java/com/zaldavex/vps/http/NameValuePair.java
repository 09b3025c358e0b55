package com.zaldavex.vps.http;

/**
 * A name with its value, as in a header or a header parameter ("charset=x").
 */
public class NameValuePair {
	private String name;
	private String value;

	public NameValuePair() {
		this(null, null);
	}

	public NameValuePair(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String toString() {
		return "name=" + name + ", value=" + value;
	}
}
