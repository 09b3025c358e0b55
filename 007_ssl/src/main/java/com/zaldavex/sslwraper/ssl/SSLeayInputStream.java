package com.zaldavex.sslwraper.ssl;

import java.io.IOException;
import java.io.InputStream;

public class SSLeayInputStream extends InputStream {


    /* One-byte buffer */
    private byte[] buf = new byte[1];

    SSLeayHandle handle;
    
    private SSLeayInputStream(){
    }

    public SSLeayInputStream(SSLeayHandle h) {
	handle = h;
    }

    /**
     * The 0xff mask returns the byte in the range 0 to 255 instead of sign-extending it; -1 at
     * the end of the stream.
     */
    public int read() throws IOException {
	if (read(buf, 0, 1) < 0)
	    return -1;
	return buf[0] & 0xff;
    }


    public int read(byte[] data, int off, int len) throws IOException {
	/*
	 * Read through the native handle; errors are
	 * rethrown as IOExceptions prefixed with "SSL:".
	 */
	try {
	    return handle.readBytes(data, off, len);
	} catch (IOException e) {
	    throw new IOException("SSL:" + e.getMessage());
	}
    }
    
	

}
