/*
 * Implements the RC4 stream cipher. initKey runs the key schedule over the 256-entry permutation
 * and resets both indices. crypt then XORs the input with the keystream. initKey must be called
 * first. Because i, j and sbox carry over between calls, successive crypt calls continue a single
 * keystream, and the same call both encrypts and decrypts.
 */
package com.zaldavex.vps.util;

public class Rc4Cipher
{
  
  private final int[] sbox = new int[256];
  private int i, j;

  public void crypt (byte[] in, int inOffset, int len, byte[] out, int outOffset)
  {
    int t;
    for (int n = 0; n < len; n++)
    {
      i = (i + 1) & 0xff;
      j = (sbox[i] + j) & 0xff;
      t = sbox[i];
      sbox[i] = sbox[j];
      sbox[j] = t;
      t = (sbox[i] + sbox[j]) & 0xff;
      // Each input byte is read before its output byte is written, so in and out may be the same
      // array at the same offset.
      out[outOffset++] = (byte)(in[inOffset++] ^ sbox[t]);
    }
  }

  public void initKey (byte[] keyData)
  {
    byte[] key = keyData;
  	if (key == null || key.length == 0)
  	{
  	  key = "1234567890abcdefgh".getBytes();
  	}
    int keyIdx = 0;
    int t = 0;
    j = 0;
    i = 0;
    
    for (int n = 0; n < 256; n++)
      sbox[n] = n;
    for (int n = 0; n < 256; n++)
    {
      // + binds tighter than &, so the sum of the key byte, the entry and t is reduced modulo 256.
      t = (key[keyIdx] & 0xff) + sbox[n] + t & 0xff;
      int tmp = sbox[n];
      sbox[n] = sbox[t];
      sbox[t] = tmp;
      // The key repeats cyclically; a 16-byte key, for example, is used 16 times over the 256
      // steps.
      keyIdx = (keyIdx + 1) % key.length;
    }
  }
}
