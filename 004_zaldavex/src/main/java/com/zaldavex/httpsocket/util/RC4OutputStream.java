/*
 * Wraps an OutputStream so that every byte is xored with an RC4 keystream from the given key
 * before it is written. This keeps the cipher in step with the count of bytes written. The result
 * always goes into a separate buffer, so the caller's array is not modified. flush and close pass
 * through.
 */
package com.zaldavex.httpsocket.util;

import java.io.IOException;
import java.io.OutputStream;

public class RC4OutputStream extends OutputStream {
	private OutputStream os;
	
	private RC4 rc4;
	
	private byte[] src = new byte[1];
	
	private byte[] dest = new byte[1];
	
	public RC4OutputStream(OutputStream os, byte[] key) {
		// The default mode differs from RC4InputStream's, but both modes set up the same
		// keystream.
		this(os, key, RC4.DECRYPT);
	}

	public RC4OutputStream(OutputStream os, byte[] key, int cipherMode) {
		this.os = os;
		this.rc4 = new RC4();
		if (cipherMode == RC4.ENCRYPT) {
			this.rc4.engineInitEncrypt(key);
		} else {
			this.rc4.engineInitDecrypt(key);
		}
	}

	/* 
	 * @see java.io.OutputStream#close()
	 */
	public void close() throws IOException {
		this.os.close();
	}
	
	/* 
	 * @see java.io.OutputStream#flush()
	 */
	public void flush() throws IOException {
		this.os.flush();
	}
	
	/* 
	 * @see java.io.OutputStream#write(byte[])
	 */
	public void write(byte[] b) throws IOException {
		byte[] buf = new byte[b.length];
		this.rc4.crypt(b, 0, b.length, buf, 0); // crypt(byte[] in, int inOffset, int inLen, byte[] out, int outOffset)
		this.os.write(buf);
	}
	
	/* 
	 * @see java.io.OutputStream#write(byte[], int, int)
	 */
	public void write(byte[] b, int off, int len) throws IOException {
		// Only b[off..off+len-1] is crypted. buf holds exactly len bytes, so the wrapped stream
		// gets the whole result in one write.
		byte[] buf = new byte[len];
		this.rc4.crypt(b, off, len, buf, 0); // crypt(byte[] in, int inOffset, int inLen, byte[] out, int outOffset)
		this.os.write(buf);
	}
	
	/* 
	 * @see java.io.OutputStream#write(int)
	 */
	public void write(int b) throws IOException {
		this.src[0] = (byte) b;
		this.rc4.crypt(src, 0, 1, dest, 0);
		// The byte cast drops the top 24 bits of b, as OutputStream.write(int) specifies.
		this.os.write(this.dest[0]);
	}

}
