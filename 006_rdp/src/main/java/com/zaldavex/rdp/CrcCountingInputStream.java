/*
 * Passes reads through to the wrapped stream while adding each byte actually returned to a CRC-32
 * and to a byte count. Callers read these back and restart them with reset.
 */
package com.zaldavex.rdp;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

final class CrcCountingInputStream extends FilterInputStream {
    private CRC32 crc = new CRC32();
    private int count = 0;
    private byte skipBuffer[] = new byte[0];

    public CrcCountingInputStream(InputStream is) {
        super(is);
    }

    public long getChecksum() {
        return crc.getValue();
    }

    /**
     * Restarts the count and checksum instead of repositioning the stream.
     */
    public void reset() {
        count = 0;
        crc.reset();
    }

    public int getCount() {
        return count;
    }

    public int read() throws IOException {
        int b = in.read();
        if (b >= 0) {
            crc.update(b);
            count++;
        }
        return b;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int c = in.read(b, off, len);
        if (c > 0) {
            crc.update(b, off, c);
            count += c;
        }
        return c;
    }

    /**
     * Skipped bytes are read into a reusable buffer so that they still feed the checksum and the
     * count.
     */
    public long skip(long n) throws IOException {
        if (skipBuffer.length < n) {
            skipBuffer = new byte[(int) n];
        }
        return read(skipBuffer, 0, (int) n);
    }
}
