package com.zaldavex.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads no more than contentLength bytes of the underlying stream. close() reads what is left of
 * those bytes, so the next message can be read, and leaves the underlying stream open.
 */
public class ContentLengthInputStream extends InputStream {
	private InputStream in;
	private long contentLength;
	private long pos = 0;
	private boolean closed = false;

	public ContentLengthInputStream(InputStream in, int contentLength) {
		this.in = in;
		this.contentLength = contentLength;
	}

	public int read() throws IOException {
		if (closed) {
			throw new IOException("Attempted read from closed stream.");
		}
		if (pos >= contentLength) {
			return -1;
		}
		int b = in.read();
		if (b >= 0) {
			pos++;
		}
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (closed) {
			throw new IOException("Attempted read from closed stream.");
		}
		if (pos >= contentLength) {
			return -1;
		}
		if (pos + len > contentLength) {
			len = (int) (contentLength - pos);
		}
		int count = in.read(b, off, len);
		if (count > 0) {
			pos += count;
		}
		return count;
	}

	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	public long skip(long n) throws IOException {
		long length = Math.min(n, contentLength - pos);
		length = in.skip(length);
		if (length > 0) {
			pos += length;
		}
		return length;
	}

	public int available() throws IOException {
		if (closed) {
			return 0;
		}
		return (int) Math.min(in.available(), contentLength - pos);
	}

	public void close() throws IOException {
		if (!closed) {
			try {
				IoHelper.exhaustInputStream(this);
			} finally {
				closed = true;
			}
		}
	}
}
