package com.zaldavex.vps;

import java.net.CookieManager;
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
	private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	private final String base;
	public HttpResponse<String> last;

	public Browser(int port) {
		base = "http://127.0.0.1:" + port;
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

	/** Posts a multipart form: name, value, ...; a byte[] value is a file of that name. */
	public String postMultipart(String path, Object... fields) throws Exception {
		String boundary = "----browser" + System.nanoTime();
		java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
		for (int i = 0; i < fields.length; i += 2) {
			boolean file = fields[i + 1] instanceof byte[];
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\""
					+ (file ? "; filename=\"" + fields[i] + "\"\r\nContent-Type: application/octet-stream" : "")
					+ "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			body.write(file ? (byte[]) fields[i + 1] : ((String) fields[i + 1]).getBytes(StandardCharsets.UTF_8));
			body.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return send(HttpRequest.newBuilder(URI.create(base + path))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
	}

	private String send(HttpRequest.Builder request) throws Exception {
		last = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
		return last.body();
	}

	/** The value of a JavaScript variable that a page's JspHelper call wrote: name = '...'; */
	public static String jsVar(String page, String name) {
		Matcher m = Pattern.compile("\\b" + Pattern.quote(name) + "\\s*=\\s*'([^']*)';").matcher(page);
		return m.find() ? m.group(1) : null;
	}
}
