package com.zaldavex.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Closes the wrapped stream as soon as its end is read, and only once. What close means is up to
 * the wrapped stream: the length and chunk readers of a message read the rest of the message and
 * leave the connection open.
 */
public class AutoCloseInputStream extends FilterInputStream {
	private boolean open = true;

	public AutoCloseInputStream(InputStream in) {
		super(in);
	}

	public int read() throws IOException {
		if (!open) {
			return -1;
		}
		int b = super.read();
		if (b < 0) {
			close();
		}
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (!open) {
			return -1;
		}
		int count = super.read(b, off, len);
		if (count < 0) {
			close();
		}
		return count;
	}

	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	public int available() throws IOException {
		return open ? super.available() : 0;
	}

	public void close() throws IOException {
		if (open) {
			open = false;
			super.close();
		}
	}
}
