/*
 * Wraps an OutputStream and XORs every written byte with the keystream of one Rc4Cipher before
 * passing it on. Writes go through a new buffer, so the caller's array is never changed. The
 * keystream moves forward per byte, so the peer must read the bytes in the same order.
 */
package com.zaldavex.httpsocket.util;

import java.io.IOException;
import java.io.OutputStream;

public class CipherOutputStream2 extends OutputStream {
	private OutputStream out;
	private Rc4Cipher cipher;	
	private byte[] inByte = new byte[1];
	private byte[] outByte = new byte[1];	
	
	public CipherOutputStream2(OutputStream out, byte[] cipherKey){
		this(out, cipherKey, Rc4Cipher.MODE_DECRYPT);
	}
	
	public CipherOutputStream2(OutputStream out, byte[] cipherKey, int cipherMode){
		this.out = out;

		cipher = new Rc4Cipher();
		
		if(cipherMode == Rc4Cipher.MODE_ENCRYPT)
			cipher.initEncrypt(cipherKey);
		else
			cipher.initDecrypt(cipherKey);
	}
	
	public void close() throws IOException {
		out.close();
	}
	
	public void flush() throws IOException {
		out.flush();
	}
	
	public void write(byte[] bytes) throws IOException {
		byte[] tmp = new byte[bytes.length];
		cipher.processInto(bytes, 0, bytes.length, tmp, 0);
		out.write(tmp);
	}

	public void write(byte[] bytes, int off, int len) throws IOException {
		byte[] tmp = new byte[len];
		// Only len bytes from off are transformed into a buffer starting at 0, so out receives
		// exactly len bytes.
		cipher.processInto(bytes, off, len, tmp, 0);
		out.write(tmp);
	}

	public void write(int b) throws IOException {
		inByte[0] = (byte)b;
		cipher.processInto(inByte, 0, 1, outByte, 0);
		out.write(outByte[0]);
	}
}
