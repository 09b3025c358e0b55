package com.zaldavex.vps.http;

import static org.junit.jupiter.api.Assertions.*;

import com.zaldavex.vps.BehindTheChecks;
import com.zaldavex.vps.admin.util.BCUtil;
import com.zaldavex.vps.admin.util.CertUtil;
import com.zaldavex.vps.util.KeyTool;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.VPSUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The web tunnel over HTTPS on 127.0.0.1: a user's context made as AppConnect makes it. */
public class TunnelTest {
	static com.sun.net.httpserver.HttpServer site;
	static String siteUrl;
	static int tunnelPort;
	static SSLContext client;

	@BeforeAll
	static void start() throws Exception {
		client = secureHome();
		site = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		siteUrl = "http://127.0.0.1:" + site.getAddress().getPort();
		site.createContext("/", x -> {
			String path = x.getRequestURI().getPath();
			byte[] body;
			if (path.equals("/redirect")) {
				x.getResponseHeaders().add("Location", siteUrl + "/target.html");
				x.sendResponseHeaders(302, -1);
				x.close();
				return;
			} else if (path.equals("/app.js")) {
				body = "c.path=\"/\"; u=\"/go?next=http%3A%2F%2Fh.example%2Fx%3Fa%3D1%26b%3D2\";".getBytes();
				x.getResponseHeaders().add("Content-Type", "application/javascript");
			} else if (path.equals("/echo")) {
				String seen = x.getRequestMethod() + " ua=" + x.getRequestHeaders().getFirst("User-Agent") + " body=";
				body = (seen + new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)).getBytes();
				x.getResponseHeaders().add("Content-Type", "text/plain");
			} else {
				body = ("<html><head><title>t</title><link href=\"" + siteUrl + "/s.css\" rel=stylesheet>"
						+ "<meta http-equiv=\"refresh\" content=\"5; url=" + siteUrl + "/m.html\"></head><body background=\"/b.gif\">"
						+ "<a href=\"" + siteUrl + "/page2.html\">abs</a> <a href=\"/rel.html\">rel</a>"
						+ "<img src=\"" + siteUrl + "/i.png\"><form action=\"" + siteUrl + "/echo\" method=post></form>"
						+ "<iframe src=\"" + siteUrl + "/f.html\"></iframe><table background=\"/t.gif\"><tr><td background=\"/c.gif\">"
						+ "</td></tr></table><applet code=A codebase=\"" + siteUrl + "/applets\"></applet>"
						+ "<video><source src=\"" + siteUrl + "/v.mp4\"></video>"
						+ "<a href=\"/go?next=http%3A%2F%2Fh.example%2Fx%3Fa%3D1%26b%3D2\">back</a>"
						+ "<script>var u = \"/js/x.js\"; c.path=\"/\";</script><!-- note --></body></html>").getBytes();
				x.getResponseHeaders().add("Content-Type", "text/html");
				x.getResponseHeaders().add("Set-Cookie", "k=v; Path=/app");
			}
			if (path.equals("/gzip.html")) {
				ByteArrayOutputStream zipped = new ByteArrayOutputStream();
				try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
					gz.write(body);
				}
				body = zipped.toByteArray();
				x.getResponseHeaders().add("Content-Encoding", "gzip");
			}
			// the chunked page is sent with chunked transfer coding (length 0)
			x.sendResponseHeaders(200, path.equals("/chunked.html") ? 0 : body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		site.start();
		restartTunnel();
	}

	/**
	 * HttpServer.restart() on a free port, once the new listener accepts: a closed listener frees
	 * its port only when its thread has left accept(), and a new one that cannot bind halts the JVM.
	 */
	public static int restartTunnel() throws Exception {
		tunnelPort = BehindTheChecks.freePort();
		VPSConfig.setAttribute("TUNNEL_PORT", String.valueOf(tunnelPort));
		HttpServer.restart();
		for (int i = 0; i < 100; i++) {
			try (java.net.Socket s = new java.net.Socket(InetAddress.getLoopbackAddress(), tunnelPort)) {
				break;
			} catch (IOException notYet) {
				Thread.sleep(100);
			}
		}
		return tunnelPort;
	}

	/**
	 * Shipped settings with the tunnel on HTTPS; the keystore that the home's server.xml names is
	 * made with the project's KeyTool. Answers a client context that trusts it.
	 */
	public static SSLContext secureHome() throws Exception {
		BehindTheChecks.freshSettings();
		Path home = BehindTheChecks.install();
		// the keystore named in the home's server.xml, made anew with the project's KeyTool
		KeyTool.main(new String[0]);
		KeyStore trust = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(home.resolve("data/vpstore").toFile())) {
			trust.load(in, "changeit".toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		tmf.init(trust);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, tmf.getTrustManagers(), null);
		VPSConfig.setAttribute("TUNNEL_PROTOCOL", "https");
		return context;
	}

	@AfterAll
	static void stop() throws Exception {
		site.stop(0);
		BehindTheChecks.freshSettings();
	}

	/** The VPS session and tunnel context of a web server, as AppConnect makes them. */
	static String[] connect(String url, String... lists) {
		String context = "/A92304" + VPSUtility.myCrypto(100, url, "tunneling", 20);
		ArrayList list = new ArrayList();
		ConnectionParam param = new ConnectionParam(list);
		ConnectionInfo conn = new ConnectionInfo(context, url);
		list.add(conn);
		for (String entry : lists) {
			if (entry.startsWith("BLOCK:")) {
				param.getBlackList().add(entry.substring(6));
			}
		}
		VPSSession session = VPSSessionManager.getInstance().getSession(null, true);
		session.setAttribute("SERVER_LIST", param);
		session.setAttribute("DEFAULT_SERVER", conn.getContext());
		session.setAttribute("REMOTE_IP", "127.0.0.1");
		session.setAttribute("RAP_USER", "alice");
		session.setAttribute("RAP_PASSWORD", "pw");
		return new String[] { session.getId(), context, conn.getInitialUri() };
	}

	/** One request over its own TLS connection; the answer's head and de-chunked body. */
	static String[] send(String request) throws IOException {
		return send(client, tunnelPort, request);
	}

	public static String[] send(SSLContext client, int tunnelPort, String request) throws IOException {
		try (SSLSocket s = (SSLSocket) client.getSocketFactory().createSocket(InetAddress.getLoopbackAddress(), tunnelPort)) {
			s.setSoTimeout(15000);
			OutputStream out = s.getOutputStream();
			out.write(request.getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			return read(s.getInputStream());
		}
	}

	static String[] read(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
			int b = in.read();
			if (b < 0) {
				break;
			}
			head.write(b);
		}
		String h = head.toString("ISO-8859-1");
		String lower = h.toLowerCase();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		int cl = lower.indexOf("\r\ncontent-length:");
		if (lower.contains("transfer-encoding: chunked")) {
			while (true) {
				String size = line(in).trim();
				int n = Integer.parseInt(size, 16);
				if (n == 0) {
					line(in);
					break;
				}
				body.write(in.readNBytes(n));
				line(in);
			}
		} else if (cl >= 0) {
			int n = Integer.parseInt(h.substring(cl + 17, h.indexOf('\r', cl + 2)).trim());
			body.write(in.readNBytes(n));
		} else if (!h.startsWith("HTTP/1.1 302") || lower.contains("connection: close")) {
			body.write(in.readAllBytes());
		}
		byte[] data = body.toByteArray();
		if (lower.contains("content-encoding: gzip")) {
			data = new GZIPInputStream(new ByteArrayInputStream(data)).readAllBytes();
		}
		return new String[] { h, new String(data, StandardCharsets.ISO_8859_1) };
	}

	static String line(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int b;
		while ((b = in.read()) >= 0 && b != '\n') {
			sb.append((char) b);
		}
		return sb.toString();
	}

	static String get(String[] c, String path, String extra) throws IOException {
		String[] answer = send("GET " + c[1] + path + " HTTP/1.1\r\nHost: 127.0.0.1:" + tunnelPort
				+ "\r\nCookie: HELM$ESSIONID=" + c[0] + c[1] + "\r\nConnection: close\r\n" + extra + "\r\n");
		return answer[0] + answer[1];
	}

	@Test
	void browsesAWebServerThroughTheTunnel() throws Exception {
		String[] c = connect(siteUrl + "/");
		String[] first = send("GET " + c[1] + c[2] + "?webServerLink=firstLink&ZALDAVEX_CMD=" + c[0]
				+ " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");
		assertTrue(first[0].startsWith("HTTP/1.1 302"), first[0]);
		assertTrue(first[0].contains("Set-Cookie: HELM$ESSIONID=" + c[0] + c[1] + "; Path=/"), first[0]);
		assertTrue(first[0].contains("Location: " + c[1] + "/?webServerLink=firstLink"), first[0]);

		String page = get(c, "/", "Accept-Encoding: gzip\r\n");
		assertTrue(page.startsWith("HTTP/1.1 200"), page);
		assertFalse(page.contains(siteUrl), page);
		for (String link : new String[] { "/page2.html", "/rel.html", "/i.png", "/echo", "/f.html", "/s.css", "/js/x.js", "/m.html",
				"/b.gif", "/t.gif", "/c.gif", "/applets", "/v.mp4" }) {
			assertTrue(page.contains(c[1] + link), link + " in " + page);
		}
		assertTrue(page.toLowerCase().contains("set-cookie: " + c[1].toLowerCase() + "k=v; path=/\r\n"), page);
		assertTrue(page.contains(c[1] + "/go?next=http%3A%2F%2Fh.example%2Fx%3Fa%3D1%26b%3D2\""), page);
		assertTrue(page.contains(".CLIENT_PATH_SETTING=\"/\";"), page);
		String js = get(c, "/app.js", "");
		assertTrue(js.contains(".CLIENT_PATH_SETTING=\"/\";"), js);
		assertTrue(js.contains(c[1] + "/go?next=http%3A%2F%2Fh.example%2Fx%3Fa%3D1%26b%3D2\""), js);

		// a context of another session from the same address: the same user's, not another's
		String[] other = connect(siteUrl + "/other/");
		String echo = "GET " + c[1] + "/echo HTTP/1.1\r\nHost: 127.0.0.1\r\nCookie: HELM$ESSIONID=" + other[0] + other[1]
				+ "\r\nConnection: close\r\n\r\n";
		assertEquals("GET ua=null body=", send(echo)[1]);
		VPSSessionManager.getInstance().findSession(other[0]).setAttribute("RAP_USER", "bob");
		String[] refused = send(echo);
		assertNotEquals("GET ua=null body=", refused[1], refused[0]);
	}

	@Test
	void rewritesRedirectsAndBodiesAndRefusesWhatItMust() throws Exception {
		String[] c = connect(siteUrl + "/", "BLOCK:" + siteUrl + "/secret");
		String moved = get(c, "/redirect", "");
		assertTrue(moved.startsWith("HTTP/1.1 302"), moved);
		assertTrue(moved.contains("\r\nLocation: " + c[1] + "/target.html\r\n"), moved);
		VPSConfig.setAttribute("AUTOLINKS", "Y");
		try {
			moved = get(c, "/redirect", "");
			assertTrue(moved.contains("\r\nLocation: " + c[1] + "/target.html\r\n"), "with AUTOLINKS too: " + moved);
		} finally {
			VPSConfig.setAttribute("AUTOLINKS", "N");
		}
		// a gzip page is unpacked, rewritten and packed again; a chunked page is rewritten and sent
		// plain to a browser that asks for no compression, whose other headers are kept
		String zipped = get(c, "/gzip.html", "Accept-Encoding: gzip\r\n");
		assertTrue(zipped.contains("<a href=\"" + c[1] + "/page2.html\">"), zipped);
		String chunked = get(c, "/chunked.html", "");
		assertTrue(chunked.contains("<a href=\"" + c[1] + "/page2.html\">"), chunked);
		assertFalse(chunked.toLowerCase().contains("content-encoding: gzip"), chunked);
		assertTrue(get(c, "/echo", "User-Agent: T1\r\n").contains("GET ua=T1"));
		// a chunked POST body reaches the server whole
		String posted = send("POST " + c[1] + "/echo HTTP/1.1\r\nHost: 127.0.0.1\r\nCookie: HELM$ESSIONID=" + c[0] + c[1]
				+ "\r\nTransfer-Encoding: chunked\r\nConnection: close\r\n\r\n5\r\nhello\r\n6\r\n world\r\n0\r\n\r\n")[1];
		assertEquals("POST ua=null body=hello world", posted);
		// two requests on one kept-alive connection
		try (SSLSocket s = (SSLSocket) client.getSocketFactory().createSocket(InetAddress.getLoopbackAddress(), tunnelPort)) {
			s.setSoTimeout(15000);
			String req = "GET " + c[1] + "/echo HTTP/1.1\r\nHost: 127.0.0.1\r\nCookie: HELM$ESSIONID=" + c[0] + c[1] + "\r\n\r\n";
			for (int i = 0; i < 2; i++) {
				s.getOutputStream().write(req.getBytes(StandardCharsets.ISO_8859_1));
				s.getOutputStream().flush();
				assertEquals("GET ua=null body=", read(s.getInputStream())[1]);
			}
		}

		assertTrue(get(c, "/secret/x.html", "").startsWith("HTTP/1.1 403"), "a blacklisted URL");
		// no valid session: the root goes to the portal's login page, other pages are refused
		String[] gone = { "nosuchsession", c[1] };
		String login = get(gone, "/", "");
		assertTrue(login.startsWith("HTTP/1.1 302") && login.contains("Location: " + HttpProcessor.SYSTEM_CONTEXT + "/rap/index.jsp"), login);
		VPSSessionManager.getInstance().findSession(c[0]).invalidate();
		assertTrue(get(c, "/page2.html", "").startsWith("HTTP/1.1 403"), "an expired session");
	}

	@Test
	void clientCertificatesAreCheckedAgainstTheCaCrl() throws Exception {
		Path home = BehindTheChecks.install();
		Object[] ca = new CertUtil(null).getCA();
		X509Certificate caCert = (X509Certificate) ca[0];
		PrivateKey caKey = (PrivateKey) ca[1];
		Files.write(home.resolve("data/ca.crl"), BCUtil.createCRL(caCert.getPublicKey(), caKey,
				caCert.getSubjectX500Principal(), BigInteger.valueOf(3), null).getEncoded());
		VPSConfig.setAttribute("CLIENT_AUTH", "true");
		restartTunnel();
		try {
			String request = "GET / HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n";
			assertTrue(answer(userContext(caCert, caKey, 2), request).startsWith("HTTP/1.1 302"), "a valid certificate");
			assertEquals("", answer(userContext(caCert, caKey, 3), request), "a revoked certificate");
			assertEquals("", answer(client, request), "no certificate");
		} finally {
			Files.delete(home.resolve("data/ca.crl"));
			VPSConfig.setAttribute("CLIENT_AUTH", "");
			restartTunnel();
		}
	}

	/** A client holding a user certificate with this serial, issued by the server's CA. */
	public static SSLContext userContext(X509Certificate caCert, PrivateKey caKey, long serial) throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair kp = kpg.generateKeyPair();
		X509Certificate cert = BCUtil.createCert(kp.getPublic(), caKey, caCert.getPublicKey(),
				caCert.getSubjectX500Principal(), "CN=user" + serial, serial, 30);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("user", kp.getPrivate(), "pw".toCharArray(), new Certificate[] { cert, caCert });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, "pw".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("ca", caCert);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		tmf.init(trust);
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return context;
	}

	/** The head of the answer, or "" when the TLS handshake is refused. */
	static String answer(SSLContext context, String request) {
		try {
			return send(context, tunnelPort, request)[0];
		} catch (IOException refused) {
			return "";
		}
	}
}
