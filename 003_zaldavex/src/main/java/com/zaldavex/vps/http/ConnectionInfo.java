/*
 * Describes one backend target keyed by a context string: it parses the URL, keeps a copy without
 * the scheme separator, and opens a plain or TLS socket to its host and port. connect() caches the
 * socket in a transient field and reuses it until it is closed or a renewal is asked for; close()
 * releases it.
 */
package com.zaldavex.vps.http;

import com.zaldavex.common.StreamUtil;
import com.zaldavex.vps.util.DebugScheme;
import com.zaldavex.vps.util.StringUtil;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocket;

public class ConnectionInfo implements Serializable {
	public static final int connectTimeout = 60000;
	
	private static final long serialVersionUID = 5784814478737576929L;
	/**
	 * Stays null when the constructor's string is not a valid URL, because the
	 * MalformedURLException is swallowed.
	 */
	private URL url;
	private String context;
	private String urlString; 
	
	/**
	 * Transient, so a deserialized instance has no socket and connect() opens a new one.
	 */
	private transient Socket socket;
	private static final SocketFactory socketFactory = 
		StringUtil.getSocketFactory();
	
	private static int idCounter = 0;
	private int connectionId;
	
	public ConnectionInfo (String context, String url) {
		synchronized (getClass()){
			// Incremented under a lock on getClass(), so ids count up from 0 in construction
			// order.
			connectionId = idCounter ++;
		}
		this.context = context;
		try {
			this.url = new URL(url);	
		}
		catch (MalformedURLException e) { /* ignore */ }
		
		// Strip the scheme separator "://", also in its escaped forms
		urlString = url;
		int index1 = urlString.indexOf("://");
		int index2 = urlString.indexOf(":\\/\\/");
		int index3 = urlString.indexOf(":\\\\\\/\\\\\\/");
		if (index1 > 0 || index2 > 0 || index3 > 0) {
			if (index1 > 0) {
				urlString = StringUtil.replaceRange(urlString, index1, 3, "");	
			}
			else {
				if (index2 > 0) {
					urlString = StringUtil.replaceRange(urlString, index2, 5, "");
				}
				else {
					urlString = StringUtil.replaceRange(urlString, index3, 9, "");
				}
			}
		}
		
	}
	
	public String getContext(){
		return this.context;
	}
	
	public String getLowerCaseUrl(){
		return urlString.toLowerCase();
	}
	
	public String getHost(){
		return url.getHost();	
	}
	public String getPath(){
		return url.getPath();	
	}
	public int getPort(){
		return url.getPort() < 0 ? url.getDefaultPort():url.getPort();
	}
	public String getProtocol(){
		return url.getProtocol();
	}
	public boolean isHttps(){
		return "https".equalsIgnoreCase(url.getProtocol());
	}
	public String getRequestUri(){
		String uri = url.getPath();
		if (url.getQuery() != null) {
			uri += "?" + url.getQuery();
		}
		return uri.length() == 0 ? "/" : uri;
	}
	public Socket connect(DebugLog debugLog, boolean renew) {
		if (renew && socket != null) {
			StreamUtil.closeQuietly(socket);
			socket = null;
		}
		// A cached socket is returned unchanged unless it has been closed.
		if (socket == null || socket.isClosed()){
			try {
				InetSocketAddress inetSocketAddress = new InetSocketAddress(getHost(), getPort());
				
				if ("https".equalsIgnoreCase(url.getProtocol()) ){					
					socket = socketFactory.createSocket();
					socket.connect(inetSocketAddress, connectTimeout);
					((SSLSocket) socket).startHandshake();
				}
				else {
					socket = new Socket();
					socket.connect(inetSocketAddress, connectTimeout);
				}
				socket.setTcpNoDelay(true);
				socket.setReuseAddress(true);				
			}
			catch (Exception e) {
				// Any connect or handshake failure yields null, so callers must check the result;
				// the dump is written only when the debug low bits are set.
				if (DebugScheme.getLowBits() > 0) {
					debugLog.writeDump(e);
				}
				socket = null;
				return null;
			}			
		}
		return socket;
	}
	public void close() {
		try {
			if ( socket != null) {
				socket.close();
			}
		}
		catch (IOException e) { /* ignore */}
	}
	public int getId(){
		return this.connectionId;
	}
	/**
	 * Equality and hashCode use only the context, so two instances with different URLs but the
	 * same context are equal.
	 */
	public boolean equals(Object obj){
		if (obj instanceof ConnectionInfo) {
			ConnectionInfo ci = (ConnectionInfo)obj;
			return this.context.equals(ci.getContext());
		}
		else {
			return false;
		}
	}
	
	public int hashCode(){
		return this.context.hashCode();
	}
}
