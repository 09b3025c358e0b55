package com.zaldavex.sslwraper.ssl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The tunnel's OpenSSL listener (SSLeayServerSocketFactory over the native library wraper) with
 * JSSE clients on 127.0.0.1; its files data/cert, data/key and data/ca are made here with the
 * openssl command.
 */
class OpenSslSocketTest {
	@TempDir
	static Path home;
	static Path data;
	String savedHome;
	ServerSocket server;

	static void openssl(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = "openssl";
		System.arraycopy(args, 0, cmd, 1, args.length);
		Process p = new ProcessBuilder(cmd).directory(data.toFile()).redirectErrorStream(true).start();
		byte[] out = p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor(), new String(out));
	}

	/** A key and a certificate for subject cn, signed by ca (self-signed when ca is null). */
	static void issue(String name, String cn, String ca) throws Exception {
		openssl("req", "-newkey", "ec", "-pkeyopt", "ec_paramgen_curve:prime256v1", "-nodes",
			"-keyout", name + ".key", "-out", name + ".csr", "-subj", "/CN=" + cn);
		if (ca == null)
			openssl("x509", "-req", "-in", name + ".csr", "-key", name + ".key", "-out", name + ".crt", "-days", "2");
		else
			openssl("x509", "-req", "-in", name + ".csr", "-CA", ca + ".crt", "-CAkey", ca + ".key",
				"-CAcreateserial", "-out", name + ".crt", "-days", "2");
	}

	@BeforeAll
	static void certificates() throws Exception {
		data = Files.createDirectories(home.resolve("data"));
		issue("ca", "Test CA", null);
		issue("server", "127.0.0.1", "ca");
		Files.copy(data.resolve("ca.crt"), data.resolve("ca"));
	}

	@BeforeEach
	void identity() throws Exception {
		Files.copy(data.resolve("server.crt"), data.resolve("cert"), StandardCopyOption.REPLACE_EXISTING);
		Files.copy(data.resolve("server.key"), data.resolve("key"), StandardCopyOption.REPLACE_EXISTING);
		savedHome = System.getProperty("catalina.home");
		System.setProperty("catalina.home", home.toString());
	}

	@AfterEach
	void restore() throws Exception {
		System.setProperty("catalina.home", savedHome);
		if (server != null)
			server.close();
	}

	/** Opens the listener as HttpServer does, on 127.0.0.1. */
	SSLeayServerSocket listen() throws IOException {
		server = new SSLeayServerSocketFactory().createServerSocket(0, 5000, InetAddress.getByName("127.0.0.1"));
		return (SSLeayServerSocket) server;
	}

	/** JSSE trusting the test CA. */
	static SSLContext jsse() throws Exception {
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		try (InputStream in = new FileInputStream(data.resolve("ca.crt").toFile())) {
			trust.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		tmf.init(trust);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, tmf.getTrustManagers(), null);
		return ssl;
	}

	SSLSocket connect() throws Exception {
		SSLSocket s = (SSLSocket) jsse().getSocketFactory().createSocket("127.0.0.1", server.getLocalPort());
		s.setSoTimeout(10000);
		return s;
	}

	static <T> T await(CompletableFuture<T> f) throws Exception {
		try {
			return f.get(20, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			throw (Exception) e.getCause();
		}
	}

	@Test
	void tunnelListenerServesTlsAndAnswersSessionCalls() throws Exception {
		listen();
		byte[] sent = new byte[70000];
		new Random(1).nextBytes(sent);
		CompletableFuture<SSLSession> served = CompletableFuture.supplyAsync(() -> {
			try (Socket s = server.accept()) {
				InputStream in = s.getInputStream();
				byte[] got = in.readNBytes(sent.length);
				s.getOutputStream().write(got);
				assertEquals(-1, in.read());
				return ((SSLSocket) s).getSession();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		String suite;
		try (SSLSocket client = connect()) {
			client.getOutputStream().write(sent);
			assertArrayEquals(sent, client.getInputStream().readNBytes(sent.length));
			suite = client.getSession().getCipherSuite();
			assertEquals("CN=127.0.0.1",
				((X509Certificate) client.getSession().getPeerCertificates()[0]).getSubjectX500Principal().getName());
		}
		SSLSession session = await(served);
		assertEquals("TLSv1.3", session.getProtocol());
		assertEquals(suite, session.getCipherSuite());
		assertTrue(session.getCreationTime() > 0);
		assertThrows(SSLPeerUnverifiedException.class, session::getPeerCertificates);
	}

	@Test
	void badKeyFileStopsTheListener() throws Exception {
		Files.writeString(data.resolve("key"), "-----BEGIN PRIVATE KEY-----\nbroken\n-----END PRIVATE KEY-----\n");
		IOException e = assertThrows(IOException.class, this::listen);
		assertInstanceOf(SSLeayIdentityException.class, e);
	}

	@Test
	void peerClosingMidRecordIsAnError() throws Exception {
		listen();
		CompletableFuture<Integer> read = CompletableFuture.supplyAsync(() -> {
			try (Socket s = server.accept()) {
				return s.getInputStream().read(new byte[100]);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		try (Socket under = new Socket("127.0.0.1", server.getLocalPort())) {
			SSLSocket client = (SSLSocket) jsse().getSocketFactory().createSocket(under, "127.0.0.1",
				server.getLocalPort(), false);
			client.startHandshake();
			// An application-data record header for 100 bytes, then 10 of them and the end of the stream
			under.getOutputStream().write(Arrays.copyOf(new byte[] { 23, 3, 3, 0, 100 }, 15));
			under.shutdownOutput();
			RuntimeException e = assertThrows(RuntimeException.class, () -> await(read));
			assertTrue(e.getCause().getMessage().startsWith("SSL:"), e.getCause().getMessage());
		}
	}
}
