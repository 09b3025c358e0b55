package com.zaldavex.helmclient;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.zaldavex.net.tunnel.TunnelException;
import com.zaldavex.ntlm.ProxyAuthenticator;
import com.zaldavex.vps.BehindTheChecks;
import com.zaldavex.vps.application.UserPortalTest;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.VPSUtility;
import com.zaldavex.vps.util.db.DbHelper;
import com.zaldavex.vps.util.db.GroupInfo;
import com.zaldavex.vps.util.db.ServerInfo;
import com.zaldavex.vpnclient.PortForwarder;
import com.zaldavex.vpnclient.VpnClient;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JTextField;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The desktop client's login, port mapping, password change and proxy settings against the
 * running server: the web tunnel (HTTPS, on 127.0.0.1) in front of the portal at localhost:8805,
 * and the relay, both started by StartupServlet. The client's dialogs need a display (xvfb-run).
 */
class HelmClientTest {
	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	static Tomcat tomcat;
	static ServerSocket echo;
	static String tunnelPort;
	static String relayPort;
	static String server;

	@TempDir
	static Path installDir;

	@BeforeAll
	static void start() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "the client's dialogs need a display (xvfb-run)");
		BehindTheChecks.install();
		BehindTheChecks.freshSettings();
		VPSConfig.setAttribute("TUNNEL_PROTOCOL", "https");
		// StartupServlet starts the tunnel and the relay; the tunnel forwards /rap to localhost:8805
		tomcat = BehindTheChecks.startServer(8805);
		assertEquals(8805, tomcat.getConnector().getLocalPort(), "port 8805 is taken");
		tunnelPort = VPSConfig.getAttribute("TUNNEL_PORT");
		relayPort = VPSConfig.getAttribute("RELAY_PORT");
		VpnClient.installDir = installDir.resolve("client").toString();
		echo = new ServerSocket(0, 5, LOOPBACK);
		serve(echo, s -> s.getInputStream().transferTo(s.getOutputStream()));
		server = "127.0.0.1:" + tunnelPort;
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket(LOOPBACK, Integer.parseInt(tunnelPort))) {
				break;
			} catch (IOException notYet) {
				Thread.sleep(100);
			}
		}
	}

	@AfterAll
	static void stop() throws Exception {
		if (tomcat != null) {
			echo.close();
			tomcat.stop();
			tomcat.destroy();
			BehindTheChecks.freshSettings();
		}
	}

	@BeforeEach
	void settings() throws Exception {
		noProxy();
		BehindTheChecks.freshSettings();
		VPSConfig.setAttribute("TUNNEL_PROTOCOL", "https");
		VPSConfig.setAttribute("TUNNEL_PORT", tunnelPort);
		VPSConfig.setAttribute("RELAY_PORT", relayPort);
		BehindTheChecks.setQuota(VPSConfig.QUOTA_MAX_USERS, 1000);
	}

	@AfterEach
	void noQuota() throws Exception {
		BehindTheChecks.setQuota(VPSConfig.QUOTA_MAX_USERS, 0);
		noProxy();
	}

	static void noProxy() throws Exception {
		for (String p : new String[] { "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort",
				"javaplugin.proxy.config.list", "http.userName", "http.password", "http.realm" }) {
			System.clearProperty(p);
		}
		// the proxy probe is kept for the process
		Field probe = ProxyAuthenticator.class.getDeclaredField("needsAuth");
		probe.setAccessible(true);
		probe.set(null, null);
	}

	interface Handler {
		void handle(Socket s) throws Exception;
	}

	static void serve(ServerSocket listener, Handler handler) {
		new Thread(() -> {
			try {
				while (true) {
					Socket s = listener.accept();
					new Thread(() -> {
						try (s) {
							handler.handle(s);
						} catch (Exception e) {
						}
					}).start();
				}
			} catch (Exception e) {
			}
		}).start();
	}

	static void pump(InputStream in, OutputStream out) {
		new Thread(() -> {
			try {
				in.transferTo(out);
			} catch (Exception e) {
			}
		}).start();
	}

	static String line(InputStream in) throws Exception {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') {
			sb.append((char) c);
		}
		return c < 0 && sb.length() == 0 ? null : sb.toString().trim();
	}

	/** A portal user who may use one client-server application: the TCP echo service. */
	static void userWithApplication(String user, String password) throws Exception {
		DbHelper db = DbHelper.getInstance();
		try {
			UserPortalTest.addUser(user, password);
			ServerInfo srv = new ServerInfo();
			srv.set(ServerInfo.SERVER_ID, db.getNextId());
			srv.set(ServerInfo.SERVER_NAME, "echo-" + user);
			srv.set(ServerInfo.SERVER_TYPE, "CLIENT_SERVER");
			srv.set(ServerInfo.SERVER_URL, "127.0.0.1");
			srv.set(ServerInfo.SERVER_PORT, String.valueOf(echo.getLocalPort()));
			// as the admin page saves an application with no extra ports: tcp|udp|start page
			srv.set(ServerInfo.EXTRA_INFO, "||");
			db.saveServer(srv);
			GroupInfo group = new GroupInfo();
			group.set(GroupInfo.GROUP_ID, db.getNextId());
			group.set(GroupInfo.GROUP_NAME, "g-" + user);
			group.set(GroupInfo.STATUS, "Y");
			db.saveGroup(group);
			db.assignServers(group.get(GroupInfo.GROUP_ID), new ArrayList<String>(Arrays.asList(srv.get(ServerInfo.SERVER_ID))));
			db.assignGroup(user, group.get(GroupInfo.GROUP_ID));
		} finally {
			db.close();
		}
	}

	static ServerLogin login(String user, String password) throws Exception {
		ServerLogin login = new ServerLogin(null, "CLIENT_SERVER");
		assertEquals(0, login.login(server, user, password));
		return login;
	}

	@Test
	void clientLogsInThroughTheTunnelAndForwardsAMappedPort() throws Exception {
		userWithApplication("helm1", "pw1");
		ServerLogin login = login("helm1", "pw1");
		assertTrue(login.isLoggedIn());
		assertFalse(login.isAlreadyLoggedIn());
		assertEquals(echo.getLocalPort() + ";|", login.getListeners());
		assertEquals("127.0.0.1", login.getHostName());
		// VpnManager maps each listener so (its hosts file entry is left out here)
		PortForwarder pf = new PortForwarder(new URL("https://" + server + "/rap/jsp/"), PortForwarder.TCP_MODE,
				echo.getLocalPort(), login.getConnStr(), true, false);
		assertTrue(pf.bind("127.0.0.1"));
		new Thread(pf).start();
		try (Socket app = new Socket(LOOPBACK, pf.getBoundPort())) {
			app.getOutputStream().write("mapped\n".getBytes());
			assertEquals("mapped", new BufferedReader(new InputStreamReader(app.getInputStream())).readLine());
		} finally {
			pf.closeSockets();
		}
	}

	@Test
	void loginRefusesAWrongPasswordAndASecondClient() throws Exception {
		userWithApplication("helm2", "pw2");
		ServerLogin wrong = login("helm2", "bad");
		assertFalse(wrong.isLoggedIn());
		assertNull(wrong.getConnStr());
		assertTrue(login("helm2", "pw2").isLoggedIn());
		ServerLogin second = login("helm2", "pw2");
		assertTrue(second.isAlreadyLoggedIn());
	}

	@Test
	void passwordIsChangedAfterTheClientsOwnLoginAgain() throws Exception {
		userWithApplication("helm3", "old3");
		ServerLogin login = login("helm3", "old3");
		// ConnectDialog.changePassword logs in again with the same client, then changes the password
		assertEquals(0, login.login(server, "helm3", "old3"));
		assertFalse(login.isAlreadyLoggedIn());
		assertFalse(login.changePassword(server, "wrong", "new3"));
		assertTrue(login.changePassword(server, "old3", "new3"));
		DbHelper db = DbHelper.getInstance();
		try {
			assertTrue(VPSUtility.checkPassword("new3", db.getUser("helm3").get(2)));
		} finally {
			db.close();
		}
	}

	/**
	 * A proxy on 127.0.0.1 that asks for scheme's credentials (also on the client's probe) before
	 * it CONNECTs; the Proxy-Authorization values it was sent go to seen.
	 */
	static ServerSocket proxy(String scheme, List<String> seen) throws Exception {
		ServerSocket listener = new ServerSocket(0, 5, LOOPBACK);
		serve(listener, c -> {
			InputStream in = c.getInputStream();
			OutputStream out = c.getOutputStream();
			String challenge = scheme.equals("Digest") ? "Digest realm=\"px\", nonce=\"n0nce\", qop=\"auth\", algorithm=MD5"
					: scheme.equals("Basic") ? "Basic realm=\"px\"" : "NTLM";
			for (String request = line(in); request != null; request = line(in)) {
				String auth = null;
				for (String h = line(in); h != null && h.length() > 0; h = line(in)) {
					if (h.startsWith("Proxy-Authorization: ")) {
						auth = h.substring(21);
					}
				}
				seen.add(request + " " + auth);
				String[] target = request.split(" ")[1].split(":");
				if (request.startsWith("CONNECT ") && auth != null && accepted(scheme, auth, request.split(" ")[1])) {
					out.write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes());
					Socket t = new Socket(target[0], Integer.parseInt(target[1]));
					pump(t.getInputStream(), out);
					in.transferTo(t.getOutputStream());
					return;
				}
				if (auth != null && auth.startsWith("NTLM ")) {
					challenge = "NTLM " + Base64.getEncoder().encodeToString(new Type2Message(
							new Type1Message(Base64.getDecoder().decode(auth.substring(5))), "12345678".getBytes(), "DOM").toByteArray());
				}
				out.write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: " + challenge
						+ "\r\nContent-Length: 0\r\n\r\n").getBytes());
				if (request.startsWith("GET ")) {
					return;
				}
			}
		});
		return listener;
	}

	static boolean accepted(String scheme, String auth, String uri) throws Exception {
		if (scheme.equals("Basic")) {
			return auth.equals("BASIC " + Base64.getEncoder().encodeToString("pxuser:pxpass".getBytes()));
		}
		if (scheme.equals("NTLM")) {
			if (!auth.startsWith("NTLM ")) {
				return false;
			}
			byte[] token = Base64.getDecoder().decode(auth.substring(5));
			if (token[8] != 3) {
				return false;
			}
			Type3Message type3 = new Type3Message(token);
			return "pxuser".equals(type3.getUser()) && "CORP".equals(type3.getDomain())
					&& "WORKSTATION".equals(type3.getWorkstation()) && type3.getNTResponse().length > 0;
		}
		Map<String, String> p = new HashMap<String, String>();
		for (String part : auth.substring("Digest ".length()).split(", ")) {
			String[] kv = part.split("=", 2);
			p.put(kv[0], kv[1].replace("\"", ""));
		}
		String ha1 = md5("pxuser:px:pxpass");
		String ha2 = md5("CONNECT:" + uri);
		return uri.equals(p.get("uri")) && md5(ha1 + ":n0nce:" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2)
				.equals(p.get("response"));
	}

	static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes())) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	/** The proxy settings as the user gives them in the client's Option dialog. */
	static void proxySettings(String host, String port) throws Exception {
		ProxyDialog dialog = new ProxyDialog();
		for (String[] f : new String[][] { { "proxyField", host }, { "portField", port } }) {
			Field field = ProxyDialog.class.getDeclaredField(f[0]);
			field.setAccessible(true);
			((JTextField) field.get(dialog)).setText(f[1]);
		}
		Field ok = ProxyDialog.class.getDeclaredField("okButton");
		ok.setAccessible(true);
		((JButton) ok.get(dialog)).doClick();
		dialog.dispose();
	}

	@Test
	void proxySettingsAreSavedAndTheLoginAnswersTheProxysChallenge() throws Exception {
		for (String scheme : new String[] { "Basic", "Digest", "NTLM" }) {
			userWithApplication("helm4" + scheme, "pw4");
			List<String> seen = new ArrayList<String>();
			try (ServerSocket proxy = proxy(scheme, seen)) {
				proxySettings("127.0.0.1", String.valueOf(proxy.getLocalPort()));
				Properties saved = new Properties();
				// the client names its settings file the Windows way: beside client/, in the temporary folder
				try (FileInputStream in = new FileInputStream(VpnClient.installDir + "\\conf.properties")) {
					saved.load(in);
				}
				assertEquals(String.valueOf(proxy.getLocalPort()), saved.getProperty("port"));
				assertEquals("127.0.0.1", System.getProperty("https.proxyHost"));
				System.setProperty("http.userName", "pxuser");
				System.setProperty("http.password", "pxpass");
				System.setProperty("http.realm", "CORP");
				assertTrue(login("helm4" + scheme, "pw4").isLoggedIn(), scheme + " " + seen);
				assertEquals("GET http://" + server + "/TEST HTTP/1.0 null", seen.get(0), "the probe");
				assertTrue(seen.get(seen.size() - 1).toUpperCase().startsWith(("CONNECT " + server + " HTTP/1.0 " + scheme).toUpperCase()),
						seen.toString());
				noProxy();
			}
		}
	}

	@Test
	void proxyRefusingTheCredentialsEndsTheLogin() throws Exception {
		List<String> seen = new ArrayList<String>();
		try (ServerSocket proxy = proxy("Basic", seen)) {
			proxySettings("127.0.0.1", String.valueOf(proxy.getLocalPort()));
			System.setProperty("http.userName", "pxuser");
			System.setProperty("http.password", "wrong");
			assertThrows(TunnelException.class, () -> login("nobody", "pw"));
			assertNull(System.getProperty("http.password"), "refused credentials are dropped");
			proxySettings("", "");
			assertNull(System.getProperty("https.proxyHost"));
		}
	}
}
