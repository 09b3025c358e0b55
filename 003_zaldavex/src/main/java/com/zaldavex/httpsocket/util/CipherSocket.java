/*
 * Wraps a connected Socket, giving it a CipherInputStream and a CipherOutputStream2 keyed with the
 * same key, and passes addresses, ports, timeouts, linger, no-delay and close to the wrapped
 * socket. Both streams are made once in the constructor and returned on every call, so all callers
 * share one keystream position per direction. Each direction has its own Rc4Cipher, so the two
 * sides stay in step only while every byte written on one side is read on the other, in order,
 * from the start.
 */
package com.zaldavex.httpsocket.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

public class CipherSocket extends Socket {
	private Socket socket;
	private CipherInputStream cipherInput;	
	private CipherOutputStream2 cipherOutput;

	public CipherSocket(Socket socket, byte[] key) throws SocketException, IOException {
		this(socket, key, true);
	}
	
	public CipherSocket(Socket socket, byte[] key, boolean isClient) throws SocketException, IOException {
		this.socket = socket;
		
		// isClient only swaps the mode constants; both init methods run the same key setup, so the
		// bytes produced are the same either way.
		if(isClient == true){
			cipherInput = new CipherInputStream(socket.getInputStream(), key, Rc4Cipher.MODE_ENCRYPT);
			cipherOutput = new CipherOutputStream2(socket.getOutputStream(), key, Rc4Cipher.MODE_DECRYPT);
		}
		else{
			cipherInput = new CipherInputStream(socket.getInputStream(), key, Rc4Cipher.MODE_DECRYPT);
			cipherOutput = new CipherOutputStream2(socket.getOutputStream(), key, Rc4Cipher.MODE_ENCRYPT);
		}
	}
	
	public synchronized void close() throws IOException {
		// Closing the wrapped socket also closes the streams under both cipher streams.
		socket.close();
	}

	public InetAddress getInetAddress() {
		return socket.getInetAddress();
	}

	public InputStream getInputStream() throws IOException {
		return cipherInput;
	}
	
	public InetAddress getLocalAddress() {
		return socket.getLocalAddress();
	}
	
	public int getLocalPort() {
		return socket.getLocalPort();
	}
	
	public OutputStream getOutputStream() throws IOException {
		return cipherOutput;
	}

	public int getPort() {
		return socket.getPort();
	}
	
	public int getSoLinger() throws SocketException {
		return socket.getSoLinger();
	}
	
	public synchronized int getSoTimeout() throws SocketException {
		return socket.getSoTimeout();
	}
	
	public boolean getTcpNoDelay() throws SocketException {
		return socket.getTcpNoDelay();
	}

	public void setSoLinger(boolean on, int timeout) throws SocketException {
		socket.setSoLinger(on, timeout);
	}
	
	public synchronized void setSoTimeout(int timeout) throws SocketException {
		socket.setSoTimeout(timeout);
	}
	
	public void setTcpNoDelay(boolean on) throws SocketException {
		socket.setTcpNoDelay(on);
	}
	
	public String toString(){
		// A fixed label rather than the peer address.
		return "RC4Socket";
	}
}
