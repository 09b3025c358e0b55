package com.zaldavex.io;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Socket whose streams copy all traffic to files named after the given path
 * and the current thread.
 */
public class DebugSocket extends Socket {
    private String path;
    /**
     * Constructor for DebugSocket
     */
    public DebugSocket(String host, int port, String path) throws UnknownHostException, IOException {
        // Connects at once; path is only used later to name the copy files.
        super(host, port);
        this.path = path;
    }
    /**
     * Constructor for DebugSocket
     */
    public DebugSocket(InetAddress address, int port, String path) throws UnknownHostException, IOException {
        super(address, port);
        this.path = path;
    }
    /**
     * Returns an input stream for this socket.
     * 
     * @return  a stream for reading from this socket.
     * @exception  java.io.IOException  if an I/O error occurs when creating the
     *               input stream.
     */
    public InputStream getInputStream() throws IOException {
        // Each call opens a new copy file and replaces any earlier file of that name. For path
        // "trace" on thread "main" the file is "trace_main.in". Closing the returned stream closes
        // the socket.
        return new DebugInputStream(super.getInputStream(), new FileOutputStream(path + "_" + Thread.currentThread().getName() + ".in"));
    }
    /**
     * Returns an output stream for this socket.
     * 
     * @return  an output stream for writing to this socket.
     * @exception  java.io.IOException  if an I/O error occurs when creating the
     *               output stream.
     */
    public OutputStream getOutputStream() throws IOException {
        // Uses the same naming with ".out", so repeated calls from one thread truncate the same
        // file.
        return new DebugOutputStream(super.getOutputStream(), new FileOutputStream(path + "_" + Thread.currentThread().getName() + ".out"));
    }
}
