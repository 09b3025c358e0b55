package com.zaldavex.vps.http;

/**
 * The status line of a response, "HTTP-Version SP Status-Code SP Reason-Phrase"; toString()
 * gives the line as it was read.
 */
public class ResponseLine {
	private final String line;
	private final String httpVersion;
	private final int statusCode;
	private final String reasonPhrase;

	public ResponseLine(String line) throws HttpException {
		if (line == null || !startsWithHTTP(line)) {
			throw new HttpException("Status-Line '" + line + "' does not start with HTTP");
		}
		String s = line.trim();
		int at = s.indexOf(' ');
		if (at <= 0) {
			throw new HttpException("Unable to parse HTTP-Version from the status line: '" + line + "'");
		}
		this.httpVersion = s.substring(0, at).toUpperCase();
		while (at < s.length() && s.charAt(at) == ' ') {
			at++;
		}
		int to = s.indexOf(' ', at);
		if (to < 0) {
			to = s.length();
		}
		try {
			this.statusCode = Integer.parseInt(s.substring(at, to));
		} catch (NumberFormatException e) {
			throw new HttpException("Unable to parse status code from status line: '" + line + "'");
		}
		this.reasonPhrase = to < s.length() ? s.substring(to + 1).trim() : "";
		this.line = line;
	}

	public static boolean startsWithHTTP(String s) {
		int at = 0;
		while (at < s.length() && Character.isWhitespace(s.charAt(at))) {
			at++;
		}
		return s.regionMatches(true, at, "HTTP", 0, 4);
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getHttpVersion() {
		return httpVersion;
	}

	public String getReasonPhrase() {
		return reasonPhrase;
	}

	public String toString() {
		return line;
	}
}
