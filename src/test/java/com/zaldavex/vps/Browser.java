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
	public final CookieManager cookies = new CookieManager();
	private final HttpClient client = HttpClient.newBuilder().cookieHandler(cookies).build();
	private final String base;
	public HttpResponse<String> last;

	public Browser(int port) {
		base = "http://127.0.0.1:" + port;
	}

	/**
	 * A browser that comes through the web tunnel: it holds the VPS session cookie the tunnel
	 * hands out (the portal's login reads that session).
	 */
	public static Browser throughTunnel(int port) {
		Browser b = new Browser(port);
		com.zaldavex.vps.http.VPSSession vps = com.zaldavex.vps.http.VPSSessionManager.getInstance()
				.getSession((String) null);
		vps.setAttribute("REMOTE_IP", "127.0.0.1");
		b.cookie(com.zaldavex.vps.http.VPSSessionManager.SESSION_COOKIE, vps.getId());
		return b;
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

	/**
	 * Uploads one file as the multipart/form-data field name, as a file input sends it, after the
	 * text fields given as name, value, ...
	 */
	public String upload(String path, String name, String fileName, byte[] content, String... fields)
			throws Exception {
		Object[] all = java.util.Arrays.copyOf(fields, fields.length + 2, Object[].class);
		all[fields.length] = name;
		all[fields.length + 1] = content;
		return multipart(path, fileName, all);
	}

	/** Posts a multipart form: name, value, ...; a byte[] value is a file of that name. */
	public String postMultipart(String path, Object... fields) throws Exception {
		return multipart(path, null, fields);
	}

	private String multipart(String path, String fileName, Object[] fields) throws Exception {
		String boundary = "----browser" + System.nanoTime();
		java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
		for (int i = 0; i < fields.length; i += 2) {
			boolean file = fields[i + 1] instanceof byte[];
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\""
					+ (file ? "; filename=\"" + (fileName != null ? fileName : fields[i])
							+ "\"\r\nContent-Type: application/octet-stream" : "")
					+ "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			body.write(file ? (byte[]) fields[i + 1] : ((String) fields[i + 1]).getBytes(StandardCharsets.UTF_8));
			body.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return send(HttpRequest.newBuilder(URI.create(base + path))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
	}

	/** The raw bytes of a download (zip, certificate). */
	public byte[] download(String path) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(base + path)).GET().build(),
				HttpResponse.BodyHandlers.ofByteArray()).body();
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
