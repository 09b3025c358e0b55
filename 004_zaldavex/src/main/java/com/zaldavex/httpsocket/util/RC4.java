/*
 * Implements the RC4 stream cipher. makeKey turns the key into a permutation of 0..255. For each
 * byte, crypting steps two indices through the permutation, swaps two entries and xors the input
 * with a looked-up entry. Encrypting and decrypting are the same operation. The permutation and
 * indices carry over between crypt calls, so consecutive calls continue one keystream, and one
 * instance serves one stream direction. An init method has to set a key before crypting.
 */
package com.zaldavex.httpsocket.util;

/**
 * The RC4 stream cipher.
 */

public final class RC4 {
	public static final int UNINITIALIZED = 0;
	public static final int ENCRYPT = 1;
	public static final int DECRYPT = 2;
	private static final int BLOCK_SIZE = 1;
	/**
	 * The permutation, rebuilt by makeKey and changed on every byte crypted.
	 */
	private int[] sBox;

	/**
	 * x and y are the two stream indices. makeKey resets them to 0, and masking with 0xFF keeps
	 * them in 0..255.
	 */
	private int x;
	private int y;

	/**
	 * Records which init ran; the cipher itself never reads it.
	 */
	private int state;

	private String cipherName = "RC4";

	public RC4() {
		sBox = new int[256];
	}

	/**
	 * Cloning is refused, so keystream state can't be copied into a second instance.
	 */
	public final Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	public int engineBlockSize() {
		return BLOCK_SIZE;
	}

	public void engineInitEncrypt(byte[] key) {
		makeKey(key);
		state = ENCRYPT;
	}

	public void engineInitDecrypt(byte[] key) {
		makeKey(key);
		state = ENCRYPT;
	}

	protected int engineUpdate(byte[] in, int inOffset, int inLen, byte[] out,
			int outOffset) {
		if (inLen < 0)
			throw new IllegalArgumentException("inLen < 0");
		// If the output range overlaps the input range in the same array, the input is copied out
		// first. For example, with in == out, inOffset 0 and outOffset 1, the write to out[1]
		// would otherwise overwrite in[1] before it is read.
		if (in == out
				&& ((outOffset >= inOffset && outOffset < (inOffset + inLen)) || (inOffset >= outOffset && inOffset < (outOffset + inLen)))) {
			byte[] buf = new byte[inLen];
			System.arraycopy(in, inOffset, buf, 0, inLen);
			in = buf;
			inOffset = 0;
		}
		rc4(in, inOffset, inLen, out, outOffset);
		return inLen;
	}

	private void rc4(byte in[], int inOffset, int inLen, byte out[], int outOffset) {
		for (int i = 0; i < inLen; ++i) {
			x = (x + 1) & 0xFF;
			y = (sBox[x] + y) & 0xFF;

			// swap
			int tmp = sBox[x];
			sBox[x] = sBox[y];
			sBox[y] = tmp;

			// xor with the key stream byte
			int k = (sBox[x] + sBox[y]) & 0xFF;
			out[outOffset++] = (byte) (in[inOffset++] ^ sBox[k]);
		}
	}

	private void makeKey(byte[] key) {
		y = 0;
		x = 0;
		for (int i = 0; i < 256; ++i)
			sBox[i] = i;
		// Key schedule: for each i, j adds the next key byte (read unsigned) and sBox[i], then the
		// two entries swap. A 5-byte key is used at positions 0..4 repeatedly. An empty key fails
		// with an index exception at key[0].
		for (int i = 0, j = 0, keyIndex = 0; i < 256; ++i) {
			j = (j + (key[keyIndex] & 0xFF) + sBox[i]) & 0xFF;

			// swap
			int tmp = sBox[i];
			sBox[i] = sBox[j];
			sBox[j] = tmp;
			keyIndex = (keyIndex + 1) % key.length;
		}
	}

	public final String getAlgorithm() {
		return cipherName;
	}

	public final int getState() {
		return state;
	}

	/**
	 * Returns a new array of length bytes and advances the keystream by length.
	 */
	public final byte[] crypt(byte[] in, int offset, int length) {
		byte[] buf = new byte[length];
		engineUpdate(in, offset, length, buf, 0);
		return buf;
	}

	public final byte[] crypt(byte[] in) {
		byte[] buf = new byte[in.length];
		engineUpdate(in, 0, in.length, buf, 0);
		return buf;
	}

	public final void crypt(byte[] in, int inOffset, int inLen, byte[] out,
			int outOffset) {
		engineUpdate(in, inOffset, inLen, out, outOffset);
	}
}
