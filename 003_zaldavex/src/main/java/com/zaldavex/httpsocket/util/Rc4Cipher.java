/*
 * Keeps RC4 state, a 256-entry permutation sBox and the indices i and j, and XORs data with the
 * keystream it produces. An init call runs setupKey to rebuild the permutation from a key; after
 * that every processed byte moves the state forward, so one instance gives one continuous stream
 * and each call continues where the last one stopped. Encrypting and decrypting are the same XOR,
 * so running output through a second instance keyed the same way gives back the input.
 */
package com.zaldavex.httpsocket.util;

public final class Rc4Cipher {
	public static final int MODE_NONE = 0;		
	public static final int MODE_ENCRYPT = 1;
	public static final int MODE_DECRYPT = 2;	

	/*
	 * 사용할 알고리즘의 기본값
	 */		
	private static final int DEFAULT_MODE = MODE_ENCRYPT;		
	
	/*
	 * 기본 S 값
	 */	
	private int sBox[];
	/**
	 * Positions carried from one call to the next, which is what makes successive calls one
	 * continuous stream.
	 */
	private int i;
	private int j;	
	
	/*
	 * 보안 서비스가 초기화되었는지를 가리킨다.
	 */		
	private int initialized;
	
	
	/*
	 * 사용하는 알고리즘 이름
	 */		
	private String algorithmName = "RC4";	
	
	
	public Rc4Cipher(){
		this.sBox = new int[256];
	}

	public final Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}
	
	/*
	 * 보안 서비스 초기화
	 */	
	public void initEncrypt(byte[] key){
		setupKey(key);
		initialized = MODE_ENCRYPT;
	}
	
	public void initDecrypt(byte[] key){
		setupKey(key);
		initialized = MODE_ENCRYPT;
	}	
	
	/*
	 * 보안 서비스를 수행한다.
	 */
	protected int processBytes(byte[] in, int off, int len, byte[] out, int outOff) {
		if (len < 0)
			throw new IllegalArgumentException("inLen < 0");

		int init = isInitialized();
		
		// 값 수정이 일어나는 버퍼가 동일한지 여부를 검사한다.
		// 동일할 경우 복사본을 만들어서 처리한다.
		if (in == out && (outOff >= off && outOff < off + len ||  off >= outOff && off < outOff + len)) {
			byte[] temp = new byte[len];
			System.arraycopy(in, off, temp, 0, len);
			in = temp;
			off= 0;
		}
		
		crypt(in, off, len, out, outOff);

		return len;
	}

	private void crypt(byte[] in, int off, int len, byte[] out, int outOff) {
		for(int n = 0; n < len; n++)
		{
			i = (i+1) & 255;
			// One keystream step: i moves by one, j adds sBox[i], the two entries swap, and their
			// sum mod 256 picks the key byte.
			j = (sBox[i] + j) & 255;

			int temp = sBox[i];
			sBox[i] = sBox[j];
			sBox[j] = temp;

			int pos = (sBox[i] + sBox[j]) & 255;

			out[outOff++] = (byte)(in[off++] ^ sBox[pos]);
		}
	}	

	/*
	 * 암호화 알고리즘의 KEY를 설정한다.
	 */	
	private void setupKey(byte[] key){
		// Resetting i and j along with the permutation makes a later init start a fresh stream.
		i = j = 0;

		for (int n = 0; n < 256; n++){
			sBox[n] = n;
		}

		int len = key.length;
		int pos = 0;
		int temp2 = 0;

		for (int n = 0; n < 256; n++){
			// Masking makes negative key bytes count as 128..255. pos wraps round the key, so a
			// 16-byte key is used 16 times over the 256 steps; an empty key throws
			// ArrayIndexOutOfBoundsException here.
			temp2 = ((key[pos] & 0xFF) + sBox[n] + temp2) & 255;
			swap(sBox, n, temp2);

			if (++pos >= len){
				pos = 0;
			}						
		}
	}

	private void swap(int box[], int i, int k){
		int temp = box[i];
		box[i] = box[k];
		box[k] = temp;
	}

	/*
	 * 기본 모드를 반환한다.
	 */	
	public int getDefaultMode(){
		return DEFAULT_MODE;
	}	
	
	/*
	 * 사용되는 알고리즘 정보를 조회한다.
	 */
	public final String getAlgorithmName(){
		return algorithmName;
	}	
	
	/*
	 * 서비스 초기화 여부를 검사한다.
	 */
	public final int isInitialized(){
		return initialized;
	}	
	
	/*
	 * 보안 서비스를 수행한다.
	 */
	public final byte[] transform(byte[] input, int inputOffset, int inputLen){
		byte[] output = new byte[inputLen];
		processBytes(input, inputOffset, inputLen, output, 0);
		return output;		
	}
	
	public final byte[] transformAll(byte[] input){
		byte[] output = new byte[input.length];		
		processBytes(input, 0, input.length, output, 0);
		return output;		
	}
	
	public final void processInto(byte[] samples, int samplesOffset, int samplesLen, byte[] outputSamples, int outputSamplesOffset){
		processBytes(samples, samplesOffset, samplesLen, outputSamples, outputSamplesOffset);
	}
	
}
