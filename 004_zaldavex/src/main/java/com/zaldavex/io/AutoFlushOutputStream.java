package com.zaldavex.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that flushes the underlying stream after every write.
 */
public class AutoFlushOutputStream extends FilterOutputStream {
    /**
     * Constructor
     * 
     */
    public AutoFlushOutputStream(OutputStream out) {
        // Only the three write methods below add flushing; everything else is
        // FilterOutputStream's.
        super(out);
    }
    /**
     * Write the specified byte array to this output stream.  This overrides
     * the write() method from OutputStream by implicitly calling flush().
     * 
     * @param b the data to be written
     * @exception java.io.IOException if an I/O error occurs.
     */
    public void write(byte[] b) throws IOException {
        // FilterOutputStream passes this on to write(byte[], int, int) below, so the flushes there
        // happen as well.
        super.write(b);
        super.flush();
    }
    /**
     * Writes len bytes to this output stream, starting at offset off. This
     * overrides the write() method from OutputStream by implicitly calling
     * flush().
     * 
     * @param b the data to be written
     * @param off the start offset in the data
     * @param len the number of bytes to write.
     * @exception java.io.IOException if an I/O error occurs.
     */
    public void write(byte[] b, int off, int len) throws IOException {
        // FilterOutputStream writes the range one byte at a time through write(int), which this
        // class overrides. So every byte is flushed before this last flush.
        super.write(b, off, len);
        super.flush();
    }
    /**
     * Writes the specified byte to this output stream. If b is negative, then
     * only the 8 low-order bits of b are written.  This overrides the write()
     * method from OutputStream by implicitly calling flush().
     * 
     * @param b the byte.
     * @exception java.io.IOException if an I/O error occurs.
     */
    public void write(int b) throws IOException {
        super.write(b);
        super.flush();
    }

    /**
     * super.close() flushes, then closes the wrapped stream.
     */
    public void close() throws IOException {
        super.close();
    }
}
