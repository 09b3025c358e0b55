package com.zaldavex.vps.relay;

import com.zaldavex.httpsocket.util.RC4;
import com.zaldavex.httpsocket.util.RC4Socket;
import com.zaldavex.io.ChunkedInputStream;
import com.zaldavex.io.ChunkedOutputStream;
import com.zaldavex.io.IoHelper;
import com.zaldavex.vps.http.VPSSession;
import com.zaldavex.vps.http.VPSSessionManager;
import com.zaldavex.vps.util.DebugScheme;
import com.zaldavex.vps.util.ServerDefinition;
import com.zaldavex.vps.util.VPSAccessControl;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.VPSLogger;
import com.zaldavex.vps.util.VPSUtility;
import com.zaldavex.vps.util.db.DbHelper;
import com.zaldavex.vps.util.db.HostInfo;
import com.zaldavex.vps.util.db.ServerInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The relay for the applets and the desktop client, listening on RELAY_PORT of the loopback
 * address. It starts itself.
 * <p>
 * Wire format (the clients' tunnel connector speaks it):
 * <ul>
 * <li>client: when it comes through an HTTP proxy, an HTTP request line and headers up to an
 * empty line; then one line <code>PLUGIN "\r\n"</code>, PLUGIN being the value the portal put
 * into the connection string: <code>vpsSessionId:enc(type):enc(id):token[:enc("encrypt")]</code>,
 * to which port forwarding appends <code>:port:T</code> or <code>:port:U</code> (without them the
 * relay checks the line, answers and closes). enc is
 * VPSUtility.fixKeyEnc with the all-zero key, as hex; the FTP proxy puts "A32D69" as type.
 * token is myCrypto(100, id, key, 32), key being SERVERS.SERVER_KEY (HOSTS.SECRET_KEY for RDP).
 * RDP reaches the registered host at its IP and RDP_PORT, where the portal probes it.</li>
 * <li>server: <code>HTTP/1.0 200 OK</code> and an empty line, then the relayed data; or
 * <code>HTTP/1.0 403 Forbidden</code> and an empty line, and the connection is closed.</li>
 * <li>with "encrypt", everything after the answer is RC4 with the connection key as key.</li>
 * <li>relayed data: TCP as it is, both ways; UDP: the client sends a 4-byte length and the
 * datagram, the server sends back the 10-byte header of UdpThread (length, address, port) and the
 * datagram; FTP: chunked messages as FtpHandler reads and writes them.</li>
 * </ul>
 */
public class RelayServer extends Thread {
	static final String FTP_TYPE = "A32D69";
	private static final byte[] KEY = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
	/** The remote-control port of a registered Linux PC (RegisterServlet's LinuxRegister probe, the installer's vncserver). */
	private static final int DEFAULT_RDP_PORT = 8803;
	private static final int MAX_LINE = 8192;

	private ServerSocket server;
	private Logger logger = VPSLogger.getRelayLogger();

	public RelayServer() {
		super("RelayServer");
		setDaemon(true);
		start();
	}

	public void run() {
		try {
			int port = Integer.parseInt(VPSConfig.getAttribute("RELAY_PORT").trim());
			server = new ServerSocket(port, 100);
			logger.info("Relay listening on port " + port);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Relay not started: RELAY_PORT", e);
			return;
		}
		while (!server.isClosed()) {
			try {
				final Socket client = server.accept();
				new Thread("Relay " + client.getRemoteSocketAddress()) {
					public void run() {
						serve(client);
					}
				}.start();
			} catch (IOException e) {
				logger.log(Level.WARNING, "Relay accept failed", e);
			}
		}
	}

	private void serve(Socket client) {
		Socket target = null;
		try {
			client.setSoTimeout(60000);
			InputStream in = client.getInputStream();
			String line = readLine(in);
			if (line != null && line.indexOf(" HTTP/") > 0) {
				// request through an HTTP proxy: skip the headers
				String header;
				while ((header = readLine(in)) != null && header.length() > 0) {
				}
				line = readLine(in);
			}
			String[] fields = line == null ? new String[0] : line.trim().split(":");
			Target t = fields.length >= 4 ? check(fields) : null;
			OutputStream out = client.getOutputStream();
			if (t == null) {
				logger.warning("Relay refused " + client.getRemoteSocketAddress());
				out.write("HTTP/1.0 403 Forbidden\r\n\r\n".getBytes("ISO-8859-1"));
				out.flush();
				return;
			}
			out.write("HTTP/1.0 200 OK\r\n\r\n".getBytes("ISO-8859-1"));
			out.flush();
			if (t.port <= 0) {
				// PLUGIN without a port: the applet's check of its connection string, no relay
				return;
			}
			client.setSoTimeout(0);
			if (t.key != null) {
				client = new RC4Socket(client, t.key.getBytes("ISO-8859-1"), false);
			}
			if (DebugScheme.isDebugRelayEnabled()) {
				logger.info("Relay " + t.type + " to " + t.host + ":" + t.port + (t.udp ? " UDP" : ""));
			}
			if (FTP_TYPE.equals(t.type)) {
				relayFtp(client, t);
			} else if (t.udp) {
				relayUdp(client, t);
			} else {
				target = new Socket(t.host, t.port);
				new ReaderThread(target.getInputStream(), client.getOutputStream(), client).start();
				IoHelper.transferData(client.getInputStream(), target.getOutputStream());
			}
		} catch (Exception e) {
			if (DebugScheme.isDebugRelayEnabled()) {
				logger.log(Level.INFO, "Relay ended", e);
			}
		} finally {
			IoHelper.closeSocket(target);
			IoHelper.closeSocket(client);
		}
	}

	private void relayFtp(Socket client, Target t) throws IOException {
		FtpHandler ftp = new FtpHandler(t.host, t.port);
		try {
			ChunkedInputStream input = new ChunkedInputStream(client.getInputStream());
			ChunkedOutputStream output = new ChunkedOutputStream(client.getOutputStream());
			output.write(ftp.init());
			output.finish();
			output.flush();
			while (ftp.process(input, output)) {
			}
		} finally {
			ftp.close();
		}
	}

	private void relayUdp(Socket client, Target t) throws IOException {
		DatagramSocket udp = new DatagramSocket();
		try {
			InetAddress address = InetAddress.getByName(t.host);
			new UdpThread(client.getOutputStream(), udp).start();
			InputStream in = client.getInputStream();
			byte[] size = new byte[4];
			while (readFully(in, size) == 4) {
				int len = IoHelper.readInt(size, 0);
				if (len < 0 || len > 65507) {
					break;
				}
				byte[] data = new byte[len];
				if (readFully(in, data) != len) {
					break;
				}
				udp.send(new DatagramPacket(data, len, address, t.port));
			}
		} finally {
			udp.close();
		}
	}

	/**
	 * The target of a valid PLUGIN, or null.
	 */
	private Target check(String[] fields) {
		VPSSession session = VPSSessionManager.getInstance().findSession(fields[0]);
		if (session == null || !session.isValid()) {
			return null;
		}
		String type = FTP_TYPE.equals(fields[1]) ? FTP_TYPE : decode(fields[1]);
		String id = decode(fields[2]);
		String token = fields[3];
		int next = 4;
		boolean encrypt = fields.length > next && "encrypt".equals(decode(fields[next]));
		if (encrypt) {
			next++;
		}
		int port = -1;
		boolean udp = false;
		if (fields.length >= next + 2) {
			try {
				port = Integer.parseInt(fields[next]);
			} catch (NumberFormatException e) {
				return null;
			}
			udp = "U".equals(fields[next + 1]);
		}
		if (type == null || id == null) {
			return null;
		}
		DbHelper db = null;
		try {
			db = DbHelper.getInstance();
			Target t = new Target();
			t.type = type;
			t.udp = udp;
			String secret;
			if ("RDP".equals(type)) {
				HostInfo host = db.getHost(id);
				if (host == null) {
					return null;
				}
				secret = host.get(HostInfo.SECRET_KEY);
				t.host = host.get(HostInfo.IP);
				t.port = port > 0 ? port : intSetting("RDP_PORT", DEFAULT_RDP_PORT);
			} else {
				ServerInfo srv = db.getServer(id);
				if (srv == null || !(type.equals(srv.get(ServerInfo.SERVER_TYPE)) || FTP_TYPE.equals(type))) {
					return null;
				}
				secret = srv.get(ServerInfo.SERVER_KEY);
				if ("VPN".equals(type)) {
					t.host = "localhost";
					t.port = Vpn.VPN_PORT;
				} else {
					t.host = hostOf(srv.get(ServerInfo.SERVER_URL));
					t.port = port;
					if (port > 0 && !portAllowed(srv, type, t.host, port, udp)) {
						return null;
					}
				}
			}
			if (secret == null || secret.length() == 0
					|| !VPSUtility.myCrypto(100, id, secret, 32).equals(token)) {
				return null;
			}
			if (encrypt) {
				t.key = secret;
			}
			return t;
		} catch (Exception e) {
			logger.log(Level.WARNING, "Relay check failed", e);
			return null;
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * CLIENT_SERVER and the FTP proxy reach the ports the server lists (SERVER_PORT and the
	 * listeners in EXTRA_INFO); GENERIC_CS reaches what its access rules allow.
	 */
	private static boolean portAllowed(ServerInfo srv, String type, String host, int port, boolean udp)
			throws IOException {
		if (port <= 0 || port > 65535) {
			return false;
		}
		if ("GENERIC_CS".equals(type)) {
			ServerDefinition rules = new ServerDefinition(srv.get(ServerInfo.EXTRA_INFO), type);
			VPSAccessControl acl = udp
				? new VPSAccessControl(rules.getUdpWhitelist(), rules.getUdpBlacklist())
				: new VPSAccessControl(rules.getTcpWhitelist(), rules.getTcpBlacklist());
			return acl.isAllowed(InetAddress.getByName(host).getHostAddress(), port);
		}
		String[] ports = (srv.get(ServerInfo.SERVER_PORT) + ";" + srv.get(ServerInfo.EXTRA_INFO)).split("[^0-9]+");
		for (int i = 0; i < ports.length; i++) {
			if (String.valueOf(port).equals(ports[i])) {
				return true;
			}
		}
		return false;
	}

	private static String hostOf(String url) throws IOException {
		if (url == null) {
			throw new IOException("No server address");
		}
		url = url.trim();
		return url.indexOf("://") > 0 ? new URL(url).getHost() : url;
	}

	private static int intSetting(String name, int dft) {
		try {
			return Integer.parseInt(VPSConfig.getAttribute(name).trim());
		} catch (Exception e) {
			return dft;
		}
	}

	/**
	 * Reverse of VPSUtility.fixKeyEnc(KEY, text, true).
	 */
	private static String decode(String hex) {
		try {
			RC4 rc4 = new RC4();
			rc4.engineInitDecrypt(KEY);
			return new String(rc4.crypt(IoHelper.toByteArray(hex)), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	private static int readFully(InputStream in, byte[] buf) throws IOException {
		int n = 0;
		int r;
		while (n < buf.length && (r = in.read(buf, n, buf.length - n)) > 0) {
			n += r;
		}
		return n;
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuffer sb = new StringBuffer();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') {
			if (sb.length() >= MAX_LINE) {
				throw new IOException("Line too long");
			}
			if (c != '\r') {
				sb.append((char) c);
			}
		}
		return c < 0 && sb.length() == 0 ? null : sb.toString();
	}

	private static class Target {
		String type;
		String host;
		int port;
		boolean udp;
		String key;
	}
}
