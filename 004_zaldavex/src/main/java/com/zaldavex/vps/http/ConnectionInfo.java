/*
 * Describes one back-end server, named by a context and a URL, and owns the socket to it. The
 * constructor assigns a process-wide id, parses the URL for host, port, path and protocol, and
 * keeps a normalised copy of the URL text made by VPSUtility.getServerName. getSocket opens or
 * reuses a plain or TLS socket, and close releases it. Equality and hashing use only the context,
 * so two instances with the same context but different URLs count as equal.
 */
package com.zaldavex.vps.http;

import com.zaldavex.io.IoHelper;
import com.zaldavex.vps.util.DebugScheme;
import com.zaldavex.vps.util.VPSUtility;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocket;

public class ConnectionInfo implements Serializable {

	private static final long serialVersionUID = 5784814478737576929L;
	public static final int SERVER_CONNECTION_TIMEOUT = 60000;
	private static final SocketFactory SOCKET_FACTORY = VPSUtility
			.getSSLSocketFactory();
	
	/**
	 * Shared by all instances and incremented under the class lock in the constructor, so ids are
	 * unique within one class loader.
	 */
	private static int counter = 0;
	
	private int connectionId;
	private String context;
	/**
	 * Transient, so after deserialization it is null and getSocket reconnects on the next call.
	 */
	private transient Socket target;
	private String urlString;
	
	private URL url;
	
	public ConnectionInfo(String context, String urlString) {
		synchronized (getClass()) {
			connectionId = counter++;
		}
		this.context = context;
		// A malformed URL leaves url null, while urlString is still stored and normalised.
		try {
			this.url = new URL(urlString);
		} catch (MalformedURLException e) {
		}
		this.urlString = urlString;
		// the scheme separator may appear plain or with escaped slashes
		int ind1 = urlString.indexOf("://");
		int ind2 = urlString.indexOf(":\\/\\/");
		int ind3 = urlString.indexOf(":\\\\\\/\\\\\\/");
		// Each scheme form is passed with its separator length (3, 5 or 9 characters) and the
		// escape text before each slash. An index of 0 or -1 means no scheme, and the text is kept
		// as given.
		if (ind1 > 0 || ind2 > 0 || ind3 > 0) {
			if (ind1 > 0) {
				this.urlString = VPSUtility.getServerName(this.urlString, ind1,
						3, "");
			} else if (ind2 > 0) {
				this.urlString = VPSUtility.getServerName(this.urlString, ind2,
						5, "\\");
			} else {
				this.urlString = VPSUtility.getServerName(this.urlString, ind3,
						9, "\\\\\\");
			}
		}
	}
	
	public String getContext() {
		return context;
	}

	public String getUrlString() {
		// Lower-cased on every read; the stored text keeps its case.
		return urlString.toLowerCase();
	}
	
	public String getHost() {
		return url.getHost();
	}
	
	public String getPath() {
		return url.getPath();
	}

	public int getPort() {
		return url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
	}

	public String getProtocol() {
		return url.getProtocol();
	}
	
	public boolean isSecureProtocol() {
		return "https".equalsIgnoreCase(url.getProtocol());
	}
	
	public String getInitialUri() {
		String result = url.getPath();
		if (url.getQuery() != null) {
			result = result + "?" + url.getQuery();
		}
		return result.length() == 0 ? "/" : result;
	}
	
	/**
	 * With needNew the current socket is closed first; otherwise an open socket is reused. A TLS
	 * socket completes its handshake before being returned, and both kinds wait up to
	 * SERVER_CONNECTION_TIMEOUT ms to connect. On failure the error is logged only when the HTTP
	 * debug level is above 0, and null is returned, so callers must check for null.
	 */
	public Socket getSocket(DebugLog log, boolean needNew) {
		if (needNew && target != null) {
			IoHelper.closeSocket(target);
			target = null;
		}
		if (target == null || target.isClosed()) {
			try {
				InetSocketAddress addr = 
					new InetSocketAddress(url.getHost(), getPort());
				if ("https".equalsIgnoreCase(url.getProtocol())) {
					target = SOCKET_FACTORY.createSocket();
					target.connect(addr, SERVER_CONNECTION_TIMEOUT);
					((SSLSocket)target).startHandshake();
				} else {
					target = new Socket();
					target.connect(addr, SERVER_CONNECTION_TIMEOUT);
				}
				target.setTcpNoDelay(true);
		        target.setReuseAddress(true);
			} catch (Exception e) {
				if (DebugScheme.getHttpDebugLevel() > 0) {
					log.dumpToFile(e);
				}
				target = null;
			}
		}
		return target;
	}
	
	public void close() {
		try {
			if (target != null) {
				target.close();
			}
		} catch (IOException e) {
		}
	}
	
	public int getConnectionId() {
		return connectionId;
	}
	
	@Override
	public boolean equals(Object oth) {
		if (oth instanceof ConnectionInfo) {
			return this.context.equals(((ConnectionInfo)oth).getContext());
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return context.hashCode();
	}
}
