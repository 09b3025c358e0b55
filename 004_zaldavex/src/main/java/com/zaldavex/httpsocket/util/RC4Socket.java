/*
 * A Socket that delegates to an already connected socket and exposes RC4-wrapped versions of its
 * streams. Callers read and write plaintext while ciphertext crosses the wire. Each direction gets
 * its own cipher instance from the same key, so the two keystreams advance independently. Both
 * ends must use the same key: each end's output keystream then matches the peer's input keystream
 * byte for byte. Address, port and option calls forward to the wrapped socket.
 */
package com.zaldavex.httpsocket.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

public class RC4Socket extends Socket {
    /**
     * The superclass part comes from the implicit no-argument Socket constructor and is never
     * connected, so each supported call is forwarded to this socket instead.
     */
    private Socket sock;
    private RC4InputStream is;
    private RC4OutputStream os;
    
    public RC4Socket(Socket sock, byte[] key) throws SocketException, IOException {
        this(sock, key, true);
    }
    
    /**
     * The streams are taken from sock here, so sock must already be connected.
     * Socket.getInputStream throws if it is not.
     */
    public RC4Socket(Socket sock, byte[] key, boolean initiator) throws SocketException, IOException {
        this.sock = sock;
        
        // the streams decrypt what is read and encrypt what is written
        if (initiator) {
            // initiator only swaps the mode constants. Both modes run the same key schedule, so
            // either branch builds the same pair of ciphers.
            this.is = new RC4InputStream(sock.getInputStream(), key, RC4.ENCRYPT);
            this.os = new RC4OutputStream(sock.getOutputStream(), key, RC4.DECRYPT);
        } else {
            this.is = new RC4InputStream(sock.getInputStream(), key, RC4.DECRYPT);
            this.os = new RC4OutputStream(sock.getOutputStream(), key, RC4.ENCRYPT);
        }
    }
   
    /* 
     * @see java.net.Socket#close()
     */
    public synchronized void close() throws IOException {
        // Closing the wrapped socket also closes its streams, and so the streams beneath the RC4
        // wrappers.
        this.sock.close();
    }

    /* 
     * @see java.net.Socket#getInetAddress()
     */
    public InetAddress getInetAddress() {
        return this.sock.getInetAddress();
    }

    /* 
     * @see java.net.Socket#getInputStream()
     */
    public InputStream getInputStream() throws IOException {
        // Returns the same wrapper every time, so all readers share one keystream position.
        return this.is;
    }

    /* 
     * @see java.net.Socket#getLocalAddress()
     */
    public InetAddress getLocalAddress() {
        return this.sock.getLocalAddress();
    }

    /* 
     * @see java.net.Socket#getLocalPort()
     */
    public int getLocalPort() {
        return this.sock.getLocalPort();
    }
    
    /* 
     * @see java.net.Socket#getOutputStream()
     */
    public OutputStream getOutputStream() throws IOException {
        // Returns the same wrapper every time, so all writers share one keystream position.
        return this.os;
    }

    /* 
     * @see java.net.Socket#getPort()
     */
    public int getPort() {
        return this.sock.getPort();
    }

    /* 
     * @see java.net.Socket#getSoLinger()
     */
    public int getSoLinger() throws SocketException {
        return this.sock.getSoLinger();
    }

    /* 
     * @see java.net.Socket#getSoTimeout()
     */
    public synchronized int getSoTimeout() throws SocketException {
        return this.sock.getSoTimeout();
    }

    /* 
     * @see java.net.Socket#getTcpNoDelay()
     */
    public boolean getTcpNoDelay() throws SocketException {
        return this.sock.getTcpNoDelay();
    }

    /* 
     * @see java.net.Socket#setSoLinger(boolean, int)
     */
    public void setSoLinger(boolean on, int linger) throws SocketException {
        this.sock.setSoLinger(on, linger);
    }

    /* 
     * @see java.net.Socket#setSoTimeout(int)
     */
    public synchronized void setSoTimeout(int timeout) throws SocketException {
        this.sock.setSoTimeout(timeout);
    }

    /* 
     * @see java.net.Socket#setTcpNoDelay(boolean)
     */
    public void setTcpNoDelay(boolean on) throws SocketException {
        this.sock.setTcpNoDelay(on);
    }

    public String toString() {
        return "RC4Socket";
    }
    
}
