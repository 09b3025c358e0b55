/*
 * Wraps an input stream and copies each byte the caller actually receives into an in-memory buffer
 * and, when one was given, a second output stream, while returning the data unchanged.
 * getDebugData drains that buffer, and setEnabled pauses or resumes copying without affecting
 * reads.
 */
package com.zaldavex.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Input stream that records all data read, in memory and optionally to a
 * second output stream.
 */
public class DebugInputStream extends InputStream {

	private InputStream in;

	private ByteArrayOutputStream recorded = new ByteArrayOutputStream();
	private OutputStream debugOutput;
	private boolean enable;

	/**
	 * Constructor for DebugInputStream
	 */
	public DebugInputStream(InputStream in) {
		this.in = in;
		enable = true;
	}

	/**
	 * Constructor for DebugInputStream
	 */
	public DebugInputStream(InputStream in, OutputStream debugOutput) {
		this.in = in;
		this.debugOutput = debugOutput;
		enable = true;
	}

	public int read() throws IOException {
		int res = in.read();
		// A result of -1 means end of stream, so it is not recorded; otherwise it would be stored
		// as the byte 0xFF.
		if (enable && res >= 0) {
			recorded.write(res);
			if (debugOutput != null) {
				debugOutput.write(res);
			}
		}
		return res;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int res = in.read(b, off, len);
		if (enable && res >= 0) {
			// Only the res bytes actually filled are copied, not len; a 0 result copies nothing.
			recorded.write(b, off, res);
			if (debugOutput != null) {
				debugOutput.write(b, off, res);
			}
		}
		return res;
	}

	public int read(byte[] b) throws IOException {
		int res = in.read(b, 0, b.length);

		if (enable && res >= 0) {
			recorded.write(b, 0, res);
			if (debugOutput != null) {
				debugOutput.write(b, 0, res);
			}
		}

		return res;
	}

	public void close() throws IOException {
		recorded.close();
		in.close();
		if (debugOutput != null) {
			debugOutput.close();
		}
	}

	/**
	 * Returns everything recorded since the previous call and then empties the buffer, so each
	 * byte is handed out once.
	 */
	public byte[] getDebugData() {
		byte[] bytes = recorded.toByteArray();
		recorded.reset();
		return bytes;
	}

	public void setEnabled(boolean enabled) {
		enable = enabled;
	}
}
