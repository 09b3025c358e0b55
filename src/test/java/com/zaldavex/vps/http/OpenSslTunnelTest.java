package com.zaldavex.vps.http;

import static org.junit.jupiter.api.Assertions.*;

import com.zaldavex.vps.BehindTheChecks;
import com.zaldavex.vps.util.VPSConfig;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;

/**
 * The tunnel on 007's OpenSSL listener (TUNNEL_PROTOCOL https, SSL_SOCKET OPENSSL), its
 * certificate files data/cert, data/key and data/ca made with the openssl command.
 */
public class OpenSslTunnelTest {

	@Test
	void servesThePortalOverTheOpenSslListener() throws Exception {
		BehindTheChecks.freshSettings();
		Path data = BehindTheChecks.install().resolve("data");
		Process p = new ProcessBuilder("openssl", "req", "-x509", "-newkey", "ec", "-pkeyopt", "ec_paramgen_curve:prime256v1",
				"-nodes", "-keyout", "key", "-out", "cert", "-subj", "/CN=127.0.0.1", "-days", "2")
				.directory(data.toFile()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
		Files.copy(data.resolve("cert"), data.resolve("ca"));
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		try (InputStream in = Files.newInputStream(data.resolve("cert"))) {
			trust.setCertificateEntry("tunnel", CertificateFactory.getInstance("X.509").generateCertificate(in));
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		tmf.init(trust);
		SSLContext client = SSLContext.getInstance("TLS");
		client.init(null, tmf.getTrustManagers(), null);
		VPSConfig.setAttribute("TUNNEL_PROTOCOL", "https");
		VPSConfig.setAttribute("SSL_SOCKET", "OPENSSL");
		// the portal that the tunnel forwards /rap to is at localhost:8805
		Tomcat tomcat = BehindTheChecks.startServer(8805);
		int port = Integer.parseInt(VPSConfig.getAttribute("TUNNEL_PORT"));
		String request = "GET /rap/index.jsp HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\nConnection: close\r\n\r\n";
		try {
			assertEquals(8805, tomcat.getConnector().getLocalPort(), "port 8805 is taken");
			String[] login = TunnelTest.send(client, port, request);
			assertTrue(login[0].startsWith("HTTP/1.1 200"), login[0]);
			assertTrue(login[1].contains("action=\"" + HttpProcessor.SYSTEM_CONTEXT + "/rap/servlet/AppServlet?handler=Login\""), login[1]);
		} finally {
			tomcat.stop();
			tomcat.destroy();
			for (String f : new String[] { "cert", "key", "ca" }) {
				Files.delete(data.resolve(f));
			}
			BehindTheChecks.freshSettings();
		}
	}
}
