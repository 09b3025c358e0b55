/*
 * Wraps an InputStream so that every byte read is xored with an RC4 keystream from the given key.
 * Each read path crypts exactly the bytes the wrapped stream returned, in order. This keeps the
 * keystream aligned with the stream position however reads of different sizes are mixed.
 * Availability, close and mark calls pass straight through.
 */
package com.zaldavex.httpsocket.util;

import java.io.IOException;
import java.io.InputStream;

public class RC4InputStream extends InputStream {
	private InputStream is;
	
	private RC4 rc4;
	
	/**
	 * One-byte scratch arrays reused by read() so that no array is allocated per byte.
	 */
	private byte[] src = new byte[1];
	
	private byte[] dest = new byte[1];
	
	public RC4InputStream(InputStream is, byte[] key) {
		this(is, key, RC4.ENCRYPT);
	}
	
	/**
	 * Both init branches run the same key schedule, so cipherMode does not change the bytes
	 * produced.
	 */
	public RC4InputStream(InputStream is, byte[] key, int cipherMode) {
		this.is = is;
		this.rc4 = new RC4();
		if (cipherMode == RC4.ENCRYPT) {
			this.rc4.engineInitEncrypt(key);
		} else {
			this.rc4.engineInitDecrypt(key);
		}
	}
	
	/* 
	 * @see java.io.InputStream#available()
	 */
	public int available() throws IOException {
		return this.is.available();
	}

	/* 
	 * @see java.io.InputStream#close()
	 */
	public void close() throws IOException {
		this.is.close();
	}
	
	/* 
	 * @see java.io.InputStream#mark(int)
	 */
	public synchronized void mark(int readlimit) {
		this.is.mark(readlimit);
	}
	
	/* 
	 * @see java.io.InputStream#markSupported()
	 */
	public boolean markSupported() {
		return this.is.markSupported();
	}
	
	/* 
	 * @see java.io.InputStream#read()
	 */
	public int read() throws IOException {
		int b = this.is.read();
		// End of stream returns -1 and consumes no keystream.
		if (b < 0) {	// b < 0 indicates end of stream
			
			return b;
		}
		src[0] = (byte) b;
		this.rc4.crypt(src, 0, 1, dest, 0);
		
		// we return the first and only position in array, as an unsigned value
		return this.dest[0] & 0xFF;
	}
	
	/* 
	 * @see java.io.InputStream#read(byte[])
	 */
	public int read(byte[] b) throws IOException {
		// we return the number of bytes read
		int i = this.is.read(b);
		
		// Only the i bytes actually read are crypted. A read of 3 into a 10-byte array advances
		// the keystream by 3 and leaves b[3..9] as they were. The bytes are read from a copy and
		// written back over b[0..i-1].
		if (i > 0) {
			byte[] buf = new byte[i];
			// copy the bytes read from input to local buffer for decryption
			System.arraycopy(b, 0, buf, 0, buf.length); // arraycopy(Object src, int srcpos, Object dst, int dstpos, int len)
			
			// decrypt, putting results in the returned byte[]
			this.rc4.crypt(buf, 0, buf.length, b, 0); // crypt(byte[] in, int inOffset, int inLen, byte[] out, int outOffset)
		}
		return i;
	}
	
	/* 
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		// we return the number of bytes read
		int i = this.is.read(b,  off, len);
		
		// Same as above, offset by off: with off 4 and i 2, only b[4] and b[5] are transformed.
		if (i > 0) {
			byte[] buf = new byte[i];
			// copy the bytes read from input to local buffer for decryption
			System.arraycopy(b, off, buf, 0, buf.length); // arraycopy(Object src, int srcpos, Object dst, int dstpos, int len)
			
			// decrypt, putting results in the returned byte[]
			this.rc4.crypt(buf, 0, buf.length, b, off); // crypt(byte[] in, int inOffset, int inLen, byte[] out, int outOffset)
		}
		return i;
	}
	
	/* 
	 * @see java.io.InputStream#reset()
	 */
	public synchronized void reset() throws IOException {
		this.is.reset();
	}
	
	/* 
	 * @see java.io.InputStream#skip(long)
	 */
	public long skip(long n) throws IOException {
		// InputStream.skip reads and discards through read(byte[], int, int), so skipped bytes
		// still consume keystream and later reads stay aligned.
		return super.skip(n);
	}
	
}
