/*
 * Reads big-endian 32-bit values as unsigned longs by masking the widened int, so an int of -1
 * reads as 4294967295.
 */
package com.zaldavex.rdp;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

final class UnsignedDataInputStream extends DataInputStream {
    public UnsignedDataInputStream(InputStream is) {
        super(is);
    }

    public static long toUnsigned(int i) {
        return 0xFFFFFFFFL & (long) i;
    }

    public long readUnsignedInt() throws IOException {
        return toUnsigned(readInt());
    }
}
