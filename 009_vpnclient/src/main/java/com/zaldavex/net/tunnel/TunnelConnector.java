package com.zaldavex.net.tunnel;

import com.zaldavex.httpsocket.util.ConnInfo;
import com.zaldavex.httpsocket.util.RC4Socket;
import com.zaldavex.io.DebugSocket;
import com.zaldavex.io.IoHelper;
import com.zaldavex.ntlm.CredentialsDialog;
import com.zaldavex.ntlm.ProxyAuthenticator;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.security.cert.X509Certificate;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.swing.JOptionPane;

/**
 * Opens a connection to the server, through the HTTP proxy that the JVM's proxy properties name
 * (CONNECT), and, for a connection string (ConnInfo), through the server's relay: it sends the
 * PLUGIN line, reads the relay's answer and, when the string holds ENCRYPT, wraps the socket in
 * RC4 with that key. The wire format is in com.zaldavex.vps.relay.RelayServer.
 */
public class TunnelConnector {
    private String host;
    private int port;
    private ConnInfo info;
    private boolean debug;
    private boolean dumpTraffic;

    /**
     * The relay of the server of url, on the RELAY_PORT of connStr.
     */
    public TunnelConnector(URL url, String connStr) {
	this.host = url.getHost();
	this.info = new ConnInfo(connStr);
	String relayPort = info.getProperty(ConnInfo.RELAY_PORT);
	this.port = relayPort != null ? Integer.parseInt(relayPort.trim())
		: url.getPort() > 0 ? url.getPort() : url.getDefaultPort();
    }

    /**
     * A plain connection to host:port.
     */
    public TunnelConnector(String host, int port) {
	this.host = host;
	this.port = port;
    }

    public void setDebug(boolean debug) {
	this.debug = debug;
    }

    public void setDumpTraffic(boolean dumpTraffic) {
	this.dumpTraffic = dumpTraffic;
    }

    public Socket connect() throws IOException, TunnelException {
	return connectWith(false, info != null);
    }

    /**
     * @param ssl TLS over the connection (the server's certificate is self-signed)
     * @param relay send the PLUGIN line of the connection string and read the relay's answer
     */
    public Socket connectWith(boolean ssl, boolean relay) throws IOException, TunnelException {
	String[] proxy = findProxy(ssl);
	Socket s;
	if (proxy != null) {
	    ProxyAuthenticator auth = new ProxyAuthenticator(host, port, proxy[0], Integer.parseInt(proxy[1]), debug);
	    String request = "CONNECT " + host + ":" + port + " HTTP/1.0\r\nHost: " + host + ":" + port + "\r\n";
	    if (auth.checkProxyAuth()) {
		s = proxyLogin(auth, request, proxy);
	    } else {
		s = new Socket(proxy[0], Integer.parseInt(proxy[1]));
		OutputStream out = s.getOutputStream();
		out.write((request + "\r\n").getBytes("ISO-8859-1"));
		out.flush();
		readAnswer(s, "proxy " + proxy[0] + ":" + proxy[1]);
	    }
	} else if (dumpTraffic) {
	    s = new DebugSocket(host, port, System.getProperty("java.io.tmpdir") + File.separator + "tunnel");
	} else {
	    s = new Socket(host, port);
	}
	if (ssl) {
	    s = trustAll().getSocketFactory().createSocket(s, host, port, true);
	    ((SSLSocket) s).startHandshake();
	}
	if (relay) {
	    String plugin = info.getProperty(ConnInfo.PLUGIN);
	    if (debug) {
		System.out.println("Tunnel to " + host + ":" + port + " " + plugin);
	    }
	    OutputStream out = s.getOutputStream();
	    out.write((plugin + "\r\n").getBytes("ISO-8859-1"));
	    out.flush();
	    readAnswer(s, "relay " + host + ":" + port);
	    if (info.getContentKey() != null) {
		s = new RC4Socket(s, info.getContentKey(), true);
	    }
	}
	return s;
    }

    /**
     * CONNECT through a proxy that asks for credentials: those kept from an earlier answer
     * (http.userName, http.password, http.realm: the domain for NTLM; ProxyDialog drops them with
     * the proxy), else the user's answer to a CredentialsDialog. Refused ones are dropped.
     */
    private Socket proxyLogin(ProxyAuthenticator auth, String request, String[] proxy)
	    throws IOException, TunnelException {
	String user = System.getProperty("http.userName");
	String password = System.getProperty("http.password");
	String domain = System.getProperty("http.realm", "");
	if (user == null || password == null) {
	    CredentialsDialog dialog = new CredentialsDialog(JOptionPane.getRootFrame(), "Proxy Authentication",
		    proxy[0] + ":" + proxy[1], auth.getRealm(), auth.getScheme(), true);
	    dialog.setVisible(true);
	    // isCancelled() stays true when the dialog is cancelled or closed
	    if (dialog.isCancelled()) {
		throw new TunnelException("Proxy authentication cancelled.");
	    }
	    user = dialog.getUserName();
	    password = new String(dialog.getPassword());
	    domain = dialog.getDomain();
	}
	auth.sendRequest(request);
	if (!auth.connect(user, domain, password, "CONNECT", host + ":" + port)) {
	    auth.closeStreams();
	    System.getProperties().remove("http.userName");
	    System.getProperties().remove("http.password");
	    throw new TunnelException("Proxy authentication failed: " + proxy[0] + ":" + proxy[1]);
	}
	System.setProperty("http.userName", user);
	System.setProperty("http.password", password);
	System.setProperty("http.realm", domain);
	return auth.getSocket();
    }

    /**
     * Reads an HTTP answer up to its empty line; anything but 200 closes the socket.
     */
    private void readAnswer(Socket s, String peer) throws IOException, TunnelException {
	InputStream in = s.getInputStream();
	String status = IoHelper.readLine(in);
	if (debug) {
	    System.out.println(peer + ": " + status);
	}
	String line;
	while ((line = IoHelper.readLine(in)) != null && line.length() > 0) {
	}
	String[] fields = status == null ? new String[0] : status.split(" ");
	if (fields.length < 2 || !"200".equals(fields[1])) {
	    IoHelper.closeSocket(s);
	    throw new TunnelException("Connection refused by " + peer + ": " + status);
	}
    }

    /**
     * {host, port} of the proxy that ProxyDialog sets, or null.
     */
    private static String[] findProxy(boolean ssl) {
	String scheme = ssl ? "https" : "http";
	String h = System.getProperty(scheme + ".proxyHost");
	String p = System.getProperty(scheme + ".proxyPort");
	String list = System.getProperty("javaplugin.proxy.config.list");
	if ((h == null || p == null) && list != null) {
	    String[] entries = list.split(",");
	    for (int i = 0; i < entries.length; i++) {
		if (entries[i].startsWith(scheme + "=")) {
		    String hp = entries[i].substring(scheme.length() + 1);
		    int colon = hp.lastIndexOf(':');
		    if (colon > 0) {
			h = hp.substring(0, colon);
			p = hp.substring(colon + 1);
		    }
		}
	    }
	}
	if (h == null || h.length() == 0 || p == null || p.length() == 0) {
	    return null;
	}
	return new String[] {h, p};
    }

    /**
     * Every certificate is taken: the server's is self-signed.
     */
    private static SSLContext trustAll() throws IOException {
	TrustManager tm = new X509TrustManager() {
	    public void checkClientTrusted(X509Certificate[] chain, String authType) {
	    }
	    public void checkServerTrusted(X509Certificate[] chain, String authType) {
	    }
	    public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	    }
	};
	try {
	    SSLContext ctx = SSLContext.getInstance("TLS");
	    ctx.init(null, new TrustManager[] {tm}, null);
	    return ctx;
	} catch (Exception e) {
	    throw new IOException("TLS: " + e.getMessage());
	}
    }
}
