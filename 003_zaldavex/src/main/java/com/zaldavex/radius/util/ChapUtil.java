package com.zaldavex.radius.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/** CHAP helpers (RFC 1994, RFC 2865 section 2.2): random challenges and identifiers, and the MD5 response. */
public class ChapUtil {

    private final SecureRandom random = new SecureRandom();

    public ChapUtil() {
    }

    public byte[] getNextChapChallenge(final int p_length) {

        byte[] challenge = new byte[p_length];
        random.nextBytes(challenge);
        return challenge;
    }

    public byte getNextChapIdentifier() {

        return (byte) random.nextInt(256);
    }

    /** MD5(identifier + password + challenge), the 16 bytes of a CHAP-Password after its identifier. */
    public static byte[] chapEncrypt(final byte p_identifier, final byte[] p_password, final byte[] p_challenge) {

        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(p_identifier);
            md5.update(p_password);
            md5.update(p_challenge);
            return md5.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

} // End class ChapUtil
