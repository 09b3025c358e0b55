package com.zaldavex.vpnclient;

import static org.junit.jupiter.api.Assertions.*;

import com.zaldavex.httpsocket.util.ConnInfo;
import com.zaldavex.net.tunnel.TunnelConnector;
import com.zaldavex.net.tunnel.TunnelException;
import com.zaldavex.vps.BehindTheChecks;
import com.zaldavex.vps.http.VPSSession;
import com.zaldavex.vps.http.VPSSessionManager;
import com.zaldavex.vps.relay.RelayServer;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.VPSUtility;
import com.zaldavex.vps.util.db.DbHelper;
import com.zaldavex.vps.util.db.ServerInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The port-forwarding applet's workers (PortForwarder, FtpProxyHandler) through the tunnel
 * connector and the server's relay, to services on 127.0.0.1. The session and the server rows are
 * made as the portal makes them (AppLogin.handleHelmClient, JspHelper.appSinglePortServer).
 */
class RelayTunnelTest {
	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	static URL url;
	static VPSSession session;
	static ServerSocket echo;
	static DatagramSocket udpEcho;

	@TempDir
	static Path ftpHome;

	@BeforeAll
	static void relay() throws Exception {
		BehindTheChecks.setSerial("0123456789ABCDEFGHIJ");
		BehindTheChecks.install();
		DbHelper.getInstance().checkUpdate();
		VPSConfig.setAttribute("RELAY_PORT", String.valueOf(BehindTheChecks.freePort()));
		new RelayServer();
		url = new URL("http://127.0.0.1/rap/jsp/");
		session = VPSSessionManager.getInstance().getSession(null, true);

		echo = new ServerSocket(0, 5, LOOPBACK);
		new Thread(() -> {
			try {
				while (true) {
					Socket s = echo.accept();
					new Thread(() -> {
						try (s) {
							s.getInputStream().transferTo(s.getOutputStream());
						} catch (Exception e) {
						}
					}).start();
				}
			} catch (Exception e) {
			}
		}).start();
		udpEcho = new DatagramSocket(0, LOOPBACK);
		new Thread(() -> {
			try {
				byte[] buf = new byte[2048];
				while (true) {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					udpEcho.receive(p);
					String answer = "re:" + new String(buf, 0, p.getLength(), StandardCharsets.ISO_8859_1);
					udpEcho.send(new DatagramPacket(answer.getBytes(StandardCharsets.ISO_8859_1), answer.length(), p.getSocketAddress()));
				}
			} catch (Exception e) {
			}
		}).start();
		for (int i = 0; i < 50; i++) {
			try (Socket probe = new Socket(LOOPBACK, Integer.parseInt(VPSConfig.getAttribute("RELAY_PORT")))) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
	}

	@AfterAll
	static void stop() throws Exception {
		echo.close();
		udpEcho.close();
	}

	/** A CLIENT_SERVER row as the admin pages save it: SERVER_PORT, EXTRA_INFO "tcp|udp|url". */
	static String server(int port, String extra, String key) throws Exception {
		DbHelper db = DbHelper.getInstance();
		try {
			ServerInfo srv = new ServerInfo();
			srv.set(ServerInfo.SERVER_ID, db.getNextId());
			srv.set(ServerInfo.SERVER_NAME, "app" + port);
			srv.set(ServerInfo.SERVER_TYPE, "CLIENT_SERVER");
			srv.set(ServerInfo.SERVER_URL, "127.0.0.1");
			srv.set(ServerInfo.SERVER_PORT, String.valueOf(port));
			srv.set(ServerInfo.SERVER_KEY, key);
			srv.set(ServerInfo.EXTRA_INFO, extra);
			db.saveServer(srv);
			return srv.get(ServerInfo.SERVER_ID);
		} finally {
			db.close();
		}
	}

	/** The connection string the portal page gives the applet. */
	static String connStr(VPSSession s, String serverId, String key, boolean encrypt) {
		byte[] zero = new byte[16];
		String plugin = s.getId() + ":" + VPSUtility.fixKeyEnc(zero, "CLIENT_SERVER", true) + ":"
			+ VPSUtility.fixKeyEnc(zero, serverId, true) + ":" + VPSUtility.myCrypto(100, serverId, key, 32);
		ConnInfo info = new ConnInfo();
		if (encrypt) {
			info.setProperty("ENCRYPT", key);
			plugin += ":" + VPSUtility.fixKeyEnc(zero, "encrypt", true);
		}
		info.setProperty("PLUGIN", plugin);
		info.setProperty("RELAY_PORT", VPSConfig.getAttribute("RELAY_PORT"));
		return info.toString();
	}

	@Test
	void tcpPortIsForwardedWithAndWithoutEncryption() throws Exception {
		String id = server(echo.getLocalPort(), "", "tcpkey0123456789");
		for (boolean encrypt : new boolean[] { false, true }) {
			PortForwarder pf = new PortForwarder(url, PortForwarder.TCP_MODE, echo.getLocalPort(),
				connStr(session, id, "tcpkey0123456789", encrypt), true, false);
			assertTrue(pf.bind("127.0.0.1"));
			new Thread(pf).start();
			try (Socket app = new Socket(LOOPBACK, pf.getBoundPort())) {
				app.getOutputStream().write("hello through the relay\n".getBytes());
				BufferedReader in = new BufferedReader(new InputStreamReader(app.getInputStream()));
				assertEquals("hello through the relay", in.readLine(), "encrypt " + encrypt);
			} finally {
				pf.closeSockets();
			}
		}
	}

	@Test
	void udpPortIsForwarded() throws Exception {
		String id = server(echo.getLocalPort(), "|" + udpEcho.getLocalPort() + "|", "udpkey");
		PortForwarder pf = new PortForwarder(url, PortForwarder.UDP_MODE, udpEcho.getLocalPort(),
			connStr(session, id, "udpkey", true), true, false);
		assertTrue(pf.bind("127.0.0.1"));
		new Thread(pf).start();
		try (DatagramSocket app = new DatagramSocket(0, LOOPBACK)) {
			app.setSoTimeout(5000);
			for (String msg : new String[] { "ping", "second datagram", "x".repeat(1500) }) {
				app.send(new DatagramPacket(msg.getBytes(), msg.length(), LOOPBACK, pf.getBoundPort()));
				DatagramPacket answer = new DatagramPacket(new byte[2048], 2048);
				app.receive(answer);
				assertEquals("re:" + msg, new String(answer.getData(), 0, answer.getLength()));
			}
		} finally {
			pf.closeSockets();
		}
	}

	@Test
	void ftpProxyReachesTheFtpServer() throws Exception {
		Files.writeString(ftpHome.resolve("hello.txt"), "file content\r\n");
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("ftpuser");
		user.setPassword("secret");
		user.setHomeDirectory(ftpHome.toString());
		user.setAuthorities(List.<Authority>of(new WritePermission()));
		factory.getUserManager().save(user);
		FtpServer ftp = factory.createServer();
		ftp.start();
		int ftpPort = ((DefaultFtpServer) ftp).getListener("default").getPort();
		String id = server(ftpPort, "", "ftpkey");
		// as PortForwarder hands it on for local port 21
		ConnInfo config = new ConnInfo(connStr(session, id, "ftpkey", false));
		config.put("PLUGIN", config.getProperty("PLUGIN") + ":" + ftpPort + ":T");

		try (ServerSocket local = new ServerSocket(0, 1, LOOPBACK);
				Socket client = new Socket(LOOPBACK, local.getLocalPort())) {
			new FtpProxyHandler(local.accept(), url, config.toString(), "ftp", false).start();
			client.setSoTimeout(10000);
			InputStream in = client.getInputStream();
			OutputStream out = client.getOutputStream();
			assertTrue(line(in).startsWith("220"));
			assertTrue(command(out, in, "USER ftpuser").startsWith("331"));
			assertTrue(command(out, in, "PASS secret").startsWith("230"));
			int dataPort = passive(command(out, in, "PASV"));

			assertTrue(command(out, in, "RETR hello.txt").startsWith("150"));
			try (Socket data = new Socket(LOOPBACK, dataPort)) {
				assertEquals("file content\r\n", new String(data.getInputStream().readAllBytes()));
			}
			assertTrue(line(in).startsWith("226"));

			assertTrue(command(out, in, "STOR up.txt").startsWith("150"));
			try (Socket data = new Socket(LOOPBACK, dataPort)) {
				data.getOutputStream().write("uploaded".getBytes());
			}
			assertTrue(line(in).startsWith("226"));
			assertEquals("uploaded", Files.readString(ftpHome.resolve("up.txt")));

			assertTrue(command(out, in, "STOR empty.txt").startsWith("150"));
			new Socket(LOOPBACK, dataPort).close();
			assertTrue(line(in).startsWith("226"));
			assertTrue(command(out, in, "NOOP").startsWith("200"));
		} finally {
			ftp.stop();
		}
	}

	@Test
	void relayRefusesForgedTokenExpiredSessionAndOtherPorts() throws Exception {
		String id = server(echo.getLocalPort(), "", "rulekey");
		// the applet's first connection: the PLUGIN alone is checked and answered
		new TunnelConnector(url, connStr(session, id, "rulekey", false)).connect().close();

		assertThrows(TunnelException.class, () -> new TunnelConnector(url, connStr(session, id, "forged", false)).connect());

		VPSSession expired = VPSSessionManager.getInstance().getSession(null, true);
		expired.invalidate();
		assertThrows(TunnelException.class, () -> new TunnelConnector(url, connStr(expired, id, "rulekey", false)).connect());

		ConnInfo other = new ConnInfo(connStr(session, id, "rulekey", false));
		other.put("PLUGIN", other.getProperty("PLUGIN") + ":" + (echo.getLocalPort() + 1) + ":T");
		assertThrows(TunnelException.class, () -> new TunnelConnector(url, other.toString()).connect());
	}

	@Test
	void tunnelGoesThroughTheHttpProxyThatIsSet() throws Exception {
		String id = server(echo.getLocalPort(), "", "proxykey");
		String conn = connStr(session, id, "proxykey", false);
		StringBuilder requests = new StringBuilder();
		try (ServerSocket proxy = new ServerSocket(0, 5, LOOPBACK)) {
			new Thread(() -> {
				try {
					for (int answer : new int[] { 200, 407 }) {
						Socket accepted = proxy.accept();
						String req = line(accepted.getInputStream());
						if (req.startsWith("GET ")) {
							// the connector's probe for proxy authentication (once a process): none asked
							accepted.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
							accepted.close();
							accepted = proxy.accept();
							req = line(accepted.getInputStream());
						}
						Socket c = accepted;
						for (; req.length() > 0; req = line(c.getInputStream())) {
							requests.append(req).append('\n');
						}
						c.getOutputStream().write(("HTTP/1.0 " + answer + " Proxy\r\n\r\n").getBytes());
						if (answer == 200) {
							String[] target = requests.toString().split(" ")[1].split(":");
							Socket t = new Socket(target[0], Integer.parseInt(target[1]));
							new Thread(() -> {
								try {
									c.getInputStream().transferTo(t.getOutputStream());
								} catch (Exception e) {
								}
							}).start();
							t.getInputStream().transferTo(c.getOutputStream());
						}
						c.close();
					}
				} catch (Exception e) {
				}
			}).start();
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
			new TunnelConnector(url, conn).connect().close();
			assertTrue(requests.toString().startsWith("CONNECT 127.0.0.1:" + VPSConfig.getAttribute("RELAY_PORT") + " HTTP/1.0"), requests.toString());
			assertThrows(TunnelException.class, () -> new TunnelConnector(url, conn).connect());
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	private static String command(OutputStream out, InputStream in, String cmd) throws Exception {
		out.write((cmd + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
		return line(in);
	}

	private static String line(InputStream in) throws Exception {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') {
			sb.append((char) c);
		}
		return sb.toString().trim();
	}

	private static int passive(String reply) {
		String[] f = reply.substring(reply.indexOf('(') + 1, reply.indexOf(')')).split(",");
		return Integer.parseInt(f[4]) * 256 + Integer.parseInt(f[5]);
	}
}
