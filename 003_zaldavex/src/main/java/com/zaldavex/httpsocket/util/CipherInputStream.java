/*
 * Wraps an InputStream and XORs every byte read with the keystream of one Rc4Cipher, keyed once in
 * the constructor. Each byte processed moves the keystream forward, so bytes must be read in the
 * order the peer wrote them. Mark, reset and close are passed straight to the wrapped stream.
 */
package com.zaldavex.httpsocket.util;

import java.io.IOException;
import java.io.InputStream;

public class CipherInputStream extends InputStream {
	private InputStream in;
	private Rc4Cipher cipher;	
	/**
	 * One-byte buffers reused by read() so it doesn't allocate on every call.
	 */
	private byte[] inByte = new byte[1];
	private byte[] outByte = new byte[1];
	
	public CipherInputStream(InputStream in, byte[] cipherKey){
		this(in, cipherKey, Rc4Cipher.MODE_ENCRYPT);
	}

	public CipherInputStream(InputStream in, byte[] cipherKey, int cipherMode){
		this.in = in;
		
		cipher = new Rc4Cipher();
		
		if(cipherMode == Rc4Cipher.MODE_ENCRYPT)
			cipher.initEncrypt(cipherKey);
		else
			cipher.initDecrypt(cipherKey);		
	}
	
	public int available() throws IOException {
		return in.available();
	}
	
	public void close() throws IOException {
		in.close();
	}

	public synchronized void mark(int readLimit){
		in.mark(readLimit);
	}
	
	public boolean markSupported() {
		return in.markSupported();
	}
	
	public int read() throws IOException {
		int result;
		
		// End of stream (-1) is returned unchanged and doesn't move the keystream.
		if((result = in.read()) < 0)
			return result;
		
		inByte[0] = (byte)result;		
		cipher.processInto(inByte, 0, 1, outByte, 0);
			
		// Masking maps the signed byte to 0..255, e.g. byte -1 becomes 255, so data is never
		// mistaken for end of stream.
		return outByte[0] & 0xFF;
	}
	
	public int read(byte[] bytes) throws IOException {
		int result;
		
		if((result = in.read(bytes)) > 0){
			byte[] tmp = new byte[result];
			System.arraycopy(bytes, 0, tmp, 0, result);
			cipher.processInto(tmp, 0, result, bytes, 0);			
		}
			
		return result;
	}

	public int read(byte[] bytes, int off, int len) throws IOException {
		int result;

		// Only the result bytes actually read are transformed, in place at off; a result of 0 or
		// -1 leaves the buffer and the keystream as they were.
		if((result = in.read(bytes, off, len)) > 0){
			byte[] tmp = new byte[result];
			System.arraycopy(bytes, off, tmp, 0, result);
			cipher.processInto(tmp, 0, result, bytes, off);			
		}

		return result;
	}
	
	public synchronized void reset() throws IOException {
		in.reset();
	}
	
	public long skip(long l) throws IOException {
		// InputStream.skip reads through read(byte[], int, int), so skipped bytes still move the
		// keystream and later bytes stay in step.
		return super.skip(l);
	}	
}
