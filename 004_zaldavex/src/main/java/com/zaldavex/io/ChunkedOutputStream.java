package com.zaldavex.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes data in HTTP chunked transfer coding. Each write() call gives one chunk; finish() ends
 * the message with the last chunk "0 CRLF CRLF" and leaves the underlying stream open, so a new
 * message can follow (one with no data too). close() finishes a message still open and closes
 * the underlying stream.
 */
public class ChunkedOutputStream extends OutputStream {
	private static final byte[] CRLF = { '\r', '\n' };
	private static final byte[] ENDING = { '0', '\r', '\n', '\r', '\n' };
	private OutputStream out;
	private boolean finished = false;

	public ChunkedOutputStream(OutputStream out) {
		if (out == null) {
			throw new IllegalArgumentException("OutputStream parameter may not be null");
		}
		this.out = out;
	}

	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		if (len <= 0) {
			return;
		}
		finished = false;
		out.write(IoHelper.getAsciiBytes(Integer.toHexString(len)));
		out.write(CRLF);
		out.write(b, off, len);
		out.write(CRLF);
	}

	/**
	 * Writes the last chunk of the message; the underlying stream stays open.
	 */
	public void finish() throws IOException {
		out.write(ENDING);
		out.flush();
		finished = true;
	}

	public void flush() throws IOException {
		out.flush();
	}

	public void close() throws IOException {
		if (!finished) {
			finish();
		}
		out.close();
	}
}
