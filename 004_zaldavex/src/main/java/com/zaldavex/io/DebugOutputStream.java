/*
 * Wraps an output stream and copies each written byte into an in-memory buffer and, when one was
 * given, a second stream, before passing it on to the wrapped stream. getDebugData drains the
 * buffer, and setEnabled pauses copying while writes still go through.
 */
package com.zaldavex.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that records all data written, in memory and optionally to a
 * second output stream.
 */
public class DebugOutputStream extends OutputStream {

	private OutputStream out;

	private ByteArrayOutputStream recorded = new ByteArrayOutputStream();
	private OutputStream debugOutput;
	private boolean enable;

	/**
	 * Constructor for DebugOutputStream
	 */
	public DebugOutputStream(OutputStream out) {
		this.out = out;
		enable = true;
	}

	/**
	 * Constructor for DebugOutputStream
	 */
	public DebugOutputStream(OutputStream out, OutputStream debugOutput) {
		this.out = out;
		this.debugOutput = debugOutput;
		enable = true;
	}

	public void write(byte[] b) throws IOException {
		// Recording happens before forwarding, so bytes are kept even if the write to out then
		// throws.
		if (enable) {
			recorded.write(b);
			if (debugOutput != null) {
				debugOutput.write(b);
			}
		}

		out.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		if (enable) {
			recorded.write(b, off, len);
			if (debugOutput != null) {
				debugOutput.write(b, off, len);
			}
		}

		out.write(b, off, len);
	}

	public void write(int b) throws IOException {
		if (enable) {
			recorded.write(b);
			if (debugOutput != null) {
				debugOutput.write(b);
			}
		}

		out.write(b);
	}

	public void close() throws IOException {
		recorded.close();
		out.close();
		if (debugOutput != null) {
			debugOutput.close();
		}
	}

	/**
	 * Returns all bytes recorded since the previous call, then clears the buffer; two calls in a
	 * row give an empty second array.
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
