package com.zaldavex.vps;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A browser session for the tests: keeps its cookies, follows no redirect, 127.0.0.1 only. */
public class Browser {
	private final CookieManager cookies = new CookieManager();
	private final HttpClient client = HttpClient.newBuilder().cookieHandler(cookies).build();
	private final String base;
	public HttpResponse<String> last;

	public Browser(int port) {
		base = "http://127.0.0.1:" + port;
	}

	/** Sets a cookie for the server, as the web tunnel sets its session cookie. */
	public void cookie(String name, String value) {
		HttpCookie cookie = new HttpCookie(name, value);
		cookie.setPath("/");
		cookie.setVersion(0);
		cookies.getCookieStore().add(URI.create(base), cookie);
	}

	public String get(String path) throws Exception {
		return send(HttpRequest.newBuilder(URI.create(base + path)).GET());
	}

	/** Posts form fields given as name, value, name, value, ... */
	public String post(String path, String... fields) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(URLEncoder.encode(fields[i], StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
		}
		return send(HttpRequest.newBuilder(URI.create(base + path))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString())));
	}

	/** Posts a multipart form: one file, then text fields given as name, value, ... */
	public String multipart(String path, String fileField, String fileName, String content, String... fields)
			throws Exception {
		String boundary = "----b" + System.nanoTime();
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fields[i])
					.append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
		}
		body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fileField)
				.append("\"; filename=\"").append(fileName).append("\"\r\nContent-Type: application/octet-stream\r\n\r\n")
				.append(content).append("\r\n--").append(boundary).append("--\r\n");
		return send(HttpRequest.newBuilder(URI.create(base + path))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofString(body.toString())));
	}

	public String send(HttpRequest.Builder request) throws Exception {
		last = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
		return last.body();
	}

	/** The value of a JavaScript variable that a page's JspHelper call wrote: name = '...'; */
	public static String jsVar(String page, String name) {
		Matcher m = Pattern.compile("\\b" + Pattern.quote(name) + "\\s*=\\s*'([^']*)';").matcher(page);
		return m.find() ? m.group(1) : null;
	}
}
