package com.zaldavex.rdp;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * One-block DES (8 bytes a call) with the key bit order of VNC: the bits of each key byte are
 * mirrored before use. The viewer and the Linux installer's VNC password file both use it.
 */
public class DesCipher {
    private Cipher encryptor;
    private Cipher decryptor;

    public DesCipher(byte[] key) {
        byte[] mirrored = new byte[8];
        for (int i = 0; i < 8; i++) {
            mirrored[i] = (byte) (Integer.reverse(key[i] & 255) >>> 24);
        }
        try {
            SecretKeySpec spec = new SecretKeySpec(mirrored, "DES");
            encryptor = Cipher.getInstance("DES/ECB/NoPadding");
            encryptor.init(Cipher.ENCRYPT_MODE, spec);
            decryptor = Cipher.getInstance("DES/ECB/NoPadding");
            decryptor.init(Cipher.DECRYPT_MODE, spec);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public void encrypt(byte[] in, int inOffset, byte[] out, int outOffset) {
        crypt(encryptor, in, inOffset, out, outOffset);
    }

    public void decrypt(byte[] in, int inOffset, byte[] out, int outOffset) {
        crypt(decryptor, in, inOffset, out, outOffset);
    }

    private static void crypt(Cipher cipher, byte[] in, int inOffset, byte[] out, int outOffset) {
        try {
            cipher.doFinal(in, inOffset, 8, out, outOffset);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
