package com.zaldavex.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

public class IoHelper {
	private static final char[] HEX_CHARS = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/**
	 * Helper method; close input stream and ignore exceptions.
	 * 
	 * @param in
	 *            stream to close
	 */
	public static void closeInputStream(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException dontCare) {
			}
		}
	}

	/**
	 * Helper method; close output stream and ignore exceptions.
	 * 
	 * @param out
	 *            stream to close
	 */
	public static void closeOutputStream(OutputStream out) {
		if (out != null) {
			try {
				out.close();
			} catch (IOException dontCare) {
			}
		}
	}

	/**
	 * Helper method; close socket and ignore exceptions.
	 * 
	 * @param socket
	 */
	public static void closeSocket(Socket socket) {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException dontCare) {
			}
		}
	}

	/**
	 * Consume and ignore rest of input stream.
	 * 
	 * @param in
	 * @exception IOException
	 */
	public static void exhaustInputStream(InputStream in) throws IOException {
		byte[] buffer = new byte[1024];
		// Loops until read returns -1, so it blocks while a live stream stays open.
		while (in.read(buffer) >= 0) {
		}
	}

	/**
	 * Read the rest of the stream; null if no data was read.
	 */
	public static byte[] readFully(InputStream in) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		transferData(in, baos);
		baos.close();
		// An empty stream gives null, not an empty array.
		if (baos.size() == 0) {
			return null;
		}
		return baos.toByteArray();
	}

	/**
	 * Read into the buffer; sets exe[0] if the read fails before rethrowing.
	 */
	public static int read(InputStream in, byte[] b, boolean[] exe)
			throws IOException {
		try {
			return in.read(b);
		} catch (IOException e) {
			// exe must have at least one element; it is left untouched when the read succeeds.
			exe[0] = true;
			throw e;
		}
	}

	/**
	 * Transfer data between input and output streams until EOF on input.
	 * 
	 * @param in
	 *            stream to read data
	 * @param out
	 *            stream to write data
	 * @exception IOException
	 */
	public static void transferData(InputStream in, OutputStream out)
			throws IOException {
		transferData(in, out, 2048);
	}

	/**
	 * Transfer data between input and output streams until EOF on input.
	 * 
	 * @param in
	 *            stream to read data
	 * @param out
	 *            stream to write data
	 * @param bufferSize
	 *            preferred buffer size
	 * @throws IOException
	 */
	public static void transferData(InputStream in, OutputStream out,
			int bufferSize) throws IOException {
		// bufferSize must be positive. A zero-length read returns 0 every time, so EOF is never
		// seen.
		byte buffer[] = new byte[bufferSize];
		int byteCount = 0;
		while ((byteCount = in.read(buffer)) >= 0) {
			out.write(buffer, 0, byteCount);
		}
	}

	/**
	 * Helper method; Get ascii-encoded byte array for given string.
	 * 
	 * @param s
	 *            source string to encode
	 * @return byte array for specified string, or null if the encoding is
	 *         not supported.
	 */
	public static byte[] getAsciiBytes(String s) {
		try {
			// Every Java platform must support US-ASCII, so the null return is not reached.
			// Characters outside it become '?'.
			return s.getBytes("US-ASCII");
		} catch (UnsupportedEncodingException uee) {
		}

		return null;
	}

	/**
	 * Read raw, unbuffered line from <code>in</code> until LF. All characters
	 * up to and including the LF are returned.
	 * <p>
	 * Note: Returns null only if EOF at beginning of invocation. Otherwise,
	 * returns at least the LF, but may return all data read until EOF if no LF
	 * is found.
	 * 
	 * @param in
	 *            input stream
	 * @return byte array, or null if EOF is encountered at beginning of method
	 *         invocation
	 * @exception IOException
	 */
	public static byte[] readRawLine(InputStream in) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int ch;
		// Reads one byte per read(), so nothing after the LF is taken from in.
		while ((ch = in.read()) >= 0) {
			baos.write(ch);
			if (ch == '\n') {
				break;
			}
		}
		if (baos.size() == 0) {
			return null;
		}
		return baos.toByteArray();
	}

	/**
	 * Read ISO-8859-1 encoded line from <code>in</code> until LF. Characters
	 * up to but not including the trailing LF or CRLF are returned.
	 * <p>
	 * Note: Returns null only if EOF at beginning of invocation. Otherwise,
	 * may return all data read until EOF if no LF is found.
	 * 
	 * @param in
	 *            input stream
	 * @return String representing line, or null if EOF at start of method
	 *         invocation.
	 */
	public static String readLine(InputStream in) throws IOException {
		byte[] rawline = readRawLine(in);
		if (rawline == null) {
			return null;
		}

		int delta = 0;
		int pos = rawline.length;
		// Strips the LF, then a CR just before it: "AB\r\n" (length 4) gives delta 2 and "AB". A
		// lone CR, or a line ended by EOF, keeps all its bytes.
		if (pos > 0 && rawline[pos - 1] == '\n') {
			delta++;
			if (pos > 1 && rawline[pos - 2] == '\r') {
				delta++;
			}
		}

		return new String(rawline, 0, pos - delta, "ISO-8859-1");
	}

	/**
	 * Convert byte array to string using Java representation for hex.
	 * 
	 * @param stream
	 *            byte array containing byte data
	 * @return string containing printable byte data
	 */
	public static String toHexString(byte[] stream) {
		return toHexString(stream, 0, stream.length);
	}

	/**
	 * Convert byte array to string using Java representation for hex.
	 * 
	 * @param stream
	 *            source byte array containing byte data
	 * @param start
	 *            offset into stream where conversion should start
	 * @param length
	 *            number of bytes to convert
	 * @return string containing printable byte data
	 */
	public static String toHexString(byte[] stream, int start, int length) {
		if (stream == null) {
			return null;
		}

		StringBuffer sb = new StringBuffer();
		// start + length must not exceed stream.length.
		for (int i = start; i < start + length; i++) {
			// Masking before the shift stops negative bytes from sign-extending: byte 0xAB (-85)
			// gives 0xA0 >> 4 = 10, then 11, so "AB".
			int highBits = stream[i] & 0x000000F0;
			int high = highBits >> 4;
			int low = stream[i] & 0x0000000F;
			sb.append(HEX_CHARS[high]);
			sb.append(HEX_CHARS[low]);
		}

		return sb.toString();
	}

	/**
	 * Convert hex string to series of byte values
	 * 
	 * @param hexString
	 *            string encoding a set of byte values in hexadecimal form
	 * @exception NumberFormatException
	 * @return byte array
	 */
	public static byte[] toByteArray(String hexString)
			throws NumberFormatException {
		int nextPos = 0;
		int length = hexString.length();
		if ((length % 2) != 0) {
			throw new NumberFormatException("Invalid Hex String");
		}
		// Each pair of hex digits, in either case, becomes one byte: "0AFF" gives {0x0A, (byte)
		// 0xFF}.
		byte[] bytearray = new byte[length / 2];
		for (int i = 0; i < (length / 2); i++, nextPos += 2) {
			bytearray[i] = (byte) (Integer.parseInt(hexString.substring(nextPos,
					nextPos + 2), 16));
		}

		return bytearray;
	}

	/**
	 * Reads an 32-bit signed value from a byte array
	 * 
	 * @param b
	 *            source byte array
	 * @param p
	 *            starting position in array to read
	 */
	public static int readInt(byte[] b, int p) {
		// Big-endian. The top byte shifted by 24 sets the sign, so FF FF FF FE gives -2 and 00 00
		// 01 02 gives 258.
		return (((b[p] & 0xFF) << 24) + ((b[p + 1] & 0xFF) << 16)
				+ ((b[p + 2] & 0xFF) << 8) + (b[p + 3] & 0xFF));
	}

	/**
	 * Writes a 32-bit signed value to a byte array
	 * 
	 * @param b
	 *            target byte array
	 * @param p
	 *            starting position in array to write
	 */
	public static void writeInt(int value, byte[] b, int p) {
		// Most significant byte first, matching readInt; needs four bytes from p. 258 writes 00 00
		// 01 02.
		b[p++] = (byte) (value >>> 0x18 & 0xFF);
		b[p++] = (byte) (value >>> 0x10 & 0xFF);
		b[p++] = (byte) (value >>> 0x08 & 0xFF);
		b[p++] = (byte) (value & 0xFF);
	}

	/**
	 * Reads a 16-bit unsigned value from a byte array
	 * 
	 * @param b
	 *            source byte array
	 * @param p
	 *            starting position in array to read
	 */
	public static int readUnsignedShort(byte[] b, int p) {
		// Two bytes, big-endian, never negative: FF FE gives 65534.
		return (((b[p] & 0xFF) << 8) + ((b[p + 1] & 0xFF) << 0)) & 0xFFFF;
	}

	/**
	 * Writes a 16-bit value to a byte array
	 * 
	 * @param b
	 *            target byte array
	 * @param p
	 *            starting position in array to write
	 */
	public static void writeShort(short value, byte[] b, int p) {
		// The short is sign-extended to int but masked to one byte, so -2 writes FF FE, which
		// readUnsignedShort reads back as 65534.
		b[p++] = (byte) (value >>> 0x08 & 0xFF);
		b[p++] = (byte) (value & 0xFF);
	}
}
