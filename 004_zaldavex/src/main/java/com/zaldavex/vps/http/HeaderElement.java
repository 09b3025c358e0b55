package com.zaldavex.vps.http;

import java.util.ArrayList;

/**
 * One element of a header value: "name[=value] *( ; param[=value] )". Elements are separated by
 * commas outside quotes, so "text/html; charset=UTF-8" is one element with the parameter charset
 * and "gzip, chunked" are two.
 */
public class HeaderElement extends NameValuePair {
	private NameValuePair[] parameters;

	public HeaderElement(String name, String value, NameValuePair[] parameters) {
		super(name, value);
		this.parameters = parameters == null ? new NameValuePair[0] : parameters;
	}

	public NameValuePair[] getParameters() {
		return parameters;
	}

	public NameValuePair getParameterByName(String name) {
		if (name == null) {
			return null;
		}
		for (int i = 0; i < parameters.length; i++) {
			if (name.equalsIgnoreCase(parameters[i].getName())) {
				return parameters[i];
			}
		}
		return null;
	}

	public static HeaderElement[] parseElements(String headerValue) throws HttpException {
		ArrayList elements = new ArrayList();
		if (headerValue == null) {
			return new HeaderElement[0];
		}
		String[] parts = split(headerValue, ',');
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].trim().length() == 0) {
				continue;
			}
			String[] pairs = split(parts[i], ';');
			NameValuePair first = parsePair(pairs[0]);
			ArrayList params = new ArrayList();
			for (int j = 1; j < pairs.length; j++) {
				if (pairs[j].trim().length() > 0) {
					params.add(parsePair(pairs[j]));
				}
			}
			elements.add(new HeaderElement(first.getName(), first.getValue(),
					(NameValuePair[]) params.toArray(new NameValuePair[params.size()])));
		}
		return (HeaderElement[]) elements.toArray(new HeaderElement[elements.size()]);
	}

	private static NameValuePair parsePair(String s) {
		int eq = s.indexOf('=');
		if (eq < 0) {
			return new NameValuePair(s.trim(), null);
		}
		String value = s.substring(eq + 1).trim();
		if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
			value = value.substring(1, value.length() - 1);
		}
		return new NameValuePair(s.substring(0, eq).trim(), value);
	}

	/**
	 * Splits at the separator where it stands outside double quotes.
	 */
	private static String[] split(String s, char separator) {
		ArrayList parts = new ArrayList();
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"') {
				quoted = !quoted;
			} else if (c == separator && !quoted) {
				parts.add(s.substring(start, i));
				start = i + 1;
			}
		}
		parts.add(s.substring(start));
		return (String[]) parts.toArray(new String[parts.size()]);
	}
}
