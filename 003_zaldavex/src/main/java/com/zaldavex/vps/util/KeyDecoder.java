/*
 * Builds a PKCS-8 structure by hand-encoding DER. wrapPkcs8 wraps the key bytes in an OCTET STRING
 * and builds the algorithm identifier from the RSA OID and a NULL parameter. It then joins
 * version, identifier and key into an outer SEQUENCE. Each encoder sizes its output first with
 * lengthOctetCount or base128Size, then fills tag, length and content; writeLength and
 * writeBase128 return the next write offset so callers can chain them. No state is kept between
 * calls.
 */
package com.zaldavex.vps.util;

/**
 * Wraps the encoded bytes of a raw PKCS-1 RSA private key into a
 * PKCS-8 PrivateKeyInfo structure, using BER/DER encoding.
 */

public final class KeyDecoder {

    /**
     * The pkcs8 oid for a RSA key.
     */
    private static final int[] rsaOid = {1, 2, 840, 113549, 1, 1, 1};

    /**
     * The pkcs8 null param value for a RSA key.
     */
    private static final byte[] nullParams = {5, 0};
    
    /**
     * Object constructor.
     */
    public KeyDecoder() {
    }

    /**
     * Return the pkcs8 info for a given key.  This is literally the
     * encoded value of the struct:
     *
     * PrivateKeyInfo ::= SEQUENCE {
     *    version Version,
     *    privateKeyAlgorithm PrivateKeyAlgorithmIdentifier,
     *    privateKey PrivateKey,
     *    attributes [0]  IMPLICIT Attributes OPTIONAL
     * }
     *
     * Version ::= INTEGER
     *
     * PrivateKeyAlgorithmIdentifier ::= AlgorithmIdentifier
     * PrivateKey ::= OCTET STRING
     * Attributes ::= SET OF Attribute
     *
     * @param data the encoded bytes of a raw PKCS-1 private key.
     *
     * @return the encoded PKCS-8 key structure, or null if unable
     * to wrap.
     */
    public byte[] wrapPkcs8(byte[] data) {
        // A null key yields null rather than an exception, the same as the other encoders.
        if (data == null) {
            return null;
        }

        byte[] privateKey = encodeOctetString(data);
        byte[] rsa = encodeOid(rsaOid);
        // DER INTEGER of length 1 holding 0, the version field.
        byte[] version = {2, 1, 0};
        // encodeSequence stops at the first null entry, so one array is reused. The null at index
        // 2 limits the algorithm identifier to two elements, and the null at index 3 limits the
        // outer sequence to three.
        byte[][] arr = new byte[4][];
        arr[0] = rsa;
        arr[1] = nullParams;
        arr[2] = null;
        byte[] algoid = encodeSequence(arr);
        arr[0] = version;
        arr[1] = algoid;
        arr[2] = privateKey;
        arr[3] = null;
        byte[] pkcs8 = encodeSequence(arr);

        return pkcs8;
    }

    /**
     * Returns a byte array containing the BER/DER encoding of the
     * specified object ID.
     *
     * @param data The object ID to encode.
     *
     * @return A byte array containing the BER/DER encoding of the
     * specified object ID, or null if unable to encode the OID.
     */
    private byte[] encodeOid(int[] data) {
        if (data == null) {
            return null;
        }

        // The first two arcs share one content byte (40 times the first plus the second), so
        // counting starts at 1 and the loop adds the rest. For the RSA arcs, 840 needs 2 bytes,
        // 113549 needs 3 and each 1 needs 1, giving 9 content bytes and an 11-byte result.
        int len = 1;

        for (int i = 2; i < data.length; i++) {
            len += base128Size(data[i]);
        }

        // Total size is content plus length octets plus the one tag byte; writeLength always
        // starts writing at index 1, right after the tag.
        byte[] ret = new byte[len +
            lengthOctetCount(len) + 1];
        ret[0] = (byte) 0x6;

        int off = writeLength(ret, len);
        ret[off++] = (byte) (40 * data[0] + data[1]);
        
        for (int i = 2; i < data.length; i++) {
            off = writeBase128(data[i], ret, off);
        }

        return ret;
    }

    /**
     * Returns a byte array containing the BER/DER encoding of a byte
     * string containing the specified byte array.
     *
     * @param data The byte array to encode.
     *
     * @return A byte array containing the BER/DER encoding of a byte
     * string containing the specified byte array, or null if unable
     * to encode the byte array.
     */
    private byte[] encodeOctetString(byte[] data) {
        if (data == null) {
            return null;
        }

        int totallen = data.length + lengthOctetCount(data.length) + 1;
        byte[] ret = new byte[totallen];
        ret[0] = (byte) 0x4;

        int off = writeLength(ret, data.length);

        // Checks that the header writeLength produced is exactly the size allocated for it, so the
        // content copied next fills the array to its end.
        if ((ret.length - data.length) != off) {
            return null;
        }

        System.arraycopy(data, 0, ret, off, data.length);

        return ret;
    }

    /**
     * Returns a byte array containing the BER/DER encoding of an
     * ASN.1 sequence containing the ASN.1 objects whose encodings are
     * the given byte arrays.
     *
     * @param data The sequence of ASN.1 objects to encode.
     *
     * @return A byte array containing the BER/DER encoding of ASN.1
     * sequence containing the ASN.1 objects whose encodings are the
     * given byte arrays, or null if unable to encode the byte array.
     */
    private byte[] encodeSequence(byte[][] data) {
        if (data == null) {
            return null;
        }

        int len = 0;
        
        // Elements after the first null are ignored here and in the copy loop below, so both loops
        // always count the same elements.
        for (int i = 0; i < data.length && data[i] != null; i++) {
            len += data[i].length;
        }

        byte[] ret = new byte[len + lengthOctetCount(len) + 1];
        ret[0] = (byte) 0x30;
        int off = writeLength(ret, len);

        // Same header-size check as in encodeOctetString.
        if ((ret.length - len) != off) {
            return null;
        }

        for (int i = 0; i < data.length && data[i] != null; i++) {
            System.arraycopy(data[i], 0, ret, off, data[i].length);
            off += data[i].length;
        }

        return ret;
    }

    /**
     * Write the length of an object to the specified output buffer,
     * per BER/DER encoding rules for lengths.  Return the position to
     * the buffer for writing the next data.
     *
     * @param out output buffer on which the length octets are written.
     *
     * @param len the length to write into the buffer.
     *
     * @return the position for writing the next data into the buffer
     */
    private int writeLength(byte[] out, int len) {
        // Index 0 is left for the tag the caller has already written.
        int pos = 1;

        if (len <= 127) {
            // short form
            out[pos++] = (byte) len;
        } else {
            // long form (potentially four octets), most significant first
            int octets = lengthOctetCount(len);
            // The first length octet holds 0x80 plus the count of octets that follow. Example: len
            // 300 takes three octets, so out[1] is 0x82, out[2] is 0x01 and out[3] is 0x2C, and
            // the method returns 4.
            out[pos++] = (byte) ((octets - 1) | 0x80);

            // Fills from the last length octet backward, so the least significant byte of len
            // lands at index octets.
            for (int j = octets; j >= 2; --j) {
                out[j] = (byte) (len >>> (8 * (octets - j)));
            }

            pos = octets + 1;
        }

        return pos;
    }

    /**
     * Count the number of bytes needed to encode the given length of
     * data according to BER rules.
     *
     * @param len the length of the data.
     *
     * @return the number of bytes required to BER encode the given
     * data length.
     */
    private int lengthOctetCount(int len) {
        // The count includes the initial octet: 1 for lengths up to 127, otherwise 1 plus the
        // bytes needed for len, up to 5 for values above 16777215.
        int size = 0;

        if (len <= 127) {
            // short form, one octet
            ++size;
        } else if (len <= 255) {
            // long form, two octets
            ++size;
            ++size;
        } else if (len <= 65535) {
            // long form, three octets
            ++size;
            ++size;
            ++size;
        } else if (len <= 16777215) {
            // long form, four octets
            ++size;
            ++size;
            ++size;
            ++size;
        } else {
            // long form, five octets
            ++size;
            ++size;
            ++size;
            ++size;
            ++size;
        }

        return size;
    }

    /**
     * Calculate the number of bytes required to DER/BER encode the
     * given object identifier number.
     *
     * @param oid the object identifier number.
     *
     * @return the number of bytes required to DER/BER encode the
     * given object identifier number.
     */
    private int base128Size(int oid) {
        int size = 0;

        // Each byte carries 7 bits, so the limits are 2^7-1, 2^14-1, 2^21-1 and 2^28-1; anything
        // larger takes 5 bytes.
        if (oid <= 127) {
            ++size;
        } else if (oid <= 16383) {
            ++size;
            ++size;
        } else if (oid <= 2097151) {
            ++size;
            ++size;
            ++size;
        } else if (oid <= 268435455) {
            ++size;
            ++size;
            ++size;
            ++size;
        } else {
            ++size;
            ++size;
            ++size;
            ++size;
            ++size;
        }

        return size;
    }

    /**
     * Encode the given modified base 128 value into the specified
     * output buffer.  First, it determines how many bytes it requires
     * to DER/BER encode the value.  It then encodes the value into
     * the output buffer.  Then it returns the output buffer position
     * for telling the caller where to write next.
     *
     * @param oid a modified base 128 value.
     *
     * @param out the output buffer to write encoded bytes into.
     *
     * @param off the offset in the output buffer for writing.
     *
     * @return the output buffer offset to the byte after the last
     * encoded byte by this method.
     */
    private int writeBase128(int oid, byte[] out, int off) {
        // Every byte but the last has the high bit set to mark continuation, with the most
        // significant 7-bit group first; the byte cast drops the higher bits. Example: 840 takes 2
        // bytes, 0x86 (840 >>> 7 is 6) then 0x48 (840 & 0x7F is 72).
        int size = base128Size(oid) - 1;

        for (int i = size; i > 0; --i) {
            out[off++] = (byte) (oid >>> (7 * i) | 0x80);
        }

        out[off++] = (byte) (oid & 0x7F);

        return off;
    }
}
