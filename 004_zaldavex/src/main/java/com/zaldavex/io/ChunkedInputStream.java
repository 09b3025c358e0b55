package com.zaldavex.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads one message in HTTP chunked transfer coding ("size[;ext] CRLF data CRLF ... 0 CRLF
 * [trailers] CRLF") from the underlying stream and gives its data; read() returns -1 at the end
 * of the message. reset() makes the stream ready for the next message on the same underlying
 * stream. close() reads the rest of the current message but leaves the underlying stream open.
 */
public class ChunkedInputStream extends InputStream {
	private InputStream in;
	private int chunkSize;
	private int pos;
	private boolean bof = true;
	private boolean eof = false;
	private boolean closed = false;

	public ChunkedInputStream(InputStream in) {
		if (in == null) {
			throw new IllegalArgumentException("InputStream parameter may not be null");
		}
		this.in = in;
	}

	public int read() throws IOException {
		byte[] one = new byte[1];
		return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (closed) {
			throw new IOException("Attempted read from closed stream.");
		}
		if (eof) {
			return -1;
		}
		if (pos >= chunkSize) {
			nextChunk();
			if (eof) {
				return -1;
			}
		}
		len = Math.min(len, chunkSize - pos);
		int count = in.read(b, off, len);
		if (count < 0) {
			throw new IOException("Unexpected end of chunked stream");
		}
		pos += count;
		return count;
	}

	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	public int available() throws IOException {
		if (eof || closed) {
			return 0;
		}
		return Math.min(in.available(), chunkSize - pos);
	}

	/**
	 * Makes the stream ready to read the next chunked message of the underlying stream.
	 */
	public void reset() {
		bof = true;
		eof = false;
		closed = false;
		chunkSize = 0;
		pos = 0;
	}

	/**
	 * Reads to the end of the current message; the underlying stream stays open.
	 */
	public void close() throws IOException {
		if (!closed) {
			try {
				if (!eof) {
					IoHelper.exhaustInputStream(this);
				}
			} finally {
				eof = true;
				closed = true;
			}
		}
	}

	private void nextChunk() throws IOException {
		if (!bof) {
			// the CRLF after the data of the previous chunk
			String crlf = IoHelper.readLine(in);
			if (crlf == null || crlf.length() != 0) {
				throw new IOException("CRLF expected at end of chunk");
			}
		}
		chunkSize = readChunkSize();
		bof = false;
		pos = 0;
		if (chunkSize == 0) {
			eof = true;
			// trailer headers up to the empty line
			String line;
			while ((line = IoHelper.readLine(in)) != null && line.length() > 0) {
			}
		}
	}

	private int readChunkSize() throws IOException {
		String line = IoHelper.readLine(in);
		if (line == null) {
			throw new IOException("Chunked stream ended unexpectedly");
		}
		int separator = line.indexOf(';');
		if (separator >= 0) {
			line = line.substring(0, separator);
		}
		try {
			return Integer.parseInt(line.trim(), 16);
		} catch (NumberFormatException e) {
			throw new IOException("Bad chunk size: " + line);
		}
	}
}
