/*
 * Output stream that sends bytes through an SSLeayHandle, turning SSL errors into plain
 * IOExceptions.
 */
package com.zaldavex.sslwraper.ssl;

import java.io.IOException;
import java.io.OutputStream;

import javax.net.ssl.SSLException;

public class SSLeayOutputStream extends OutputStream {

    /* One-byte buffer */
    private byte[] buf = new byte[1];
	
    private SSLeayHandle handle;

    public SSLeayOutputStream(SSLeayHandle h) {
	handle = h;
    }

    public void write(int arg)  throws IOException  {
	// The cast keeps the low 8 bits, e.g. 0x141 is written as 0x41.
	buf[0] = (byte) arg;
	write(buf, 0, 1);
    }

    public void write(byte b[], int off, int len) throws IOException {

	// Zero length returns without calling the native write.
	if (len == 0)
	    return;

	/*
	 * Write through the native handle; SSLExceptions
	 * are rethrown as IOExceptions.
	 */
	try {
	    handle.writeBytes(b, off, len);
	} catch (SSLException e) {
	    throw new IOException("SSL:" + e.getMessage());
	}
	
    }


}
