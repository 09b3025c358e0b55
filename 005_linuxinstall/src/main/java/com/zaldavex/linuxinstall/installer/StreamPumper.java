/*
 * Copies an input stream to an output stream on its own thread until the input ends.
 * CommandExecutor starts one for a process's standard error and joins it before reading what was
 * collected.
 */
package com.zaldavex.linuxinstall.installer;

import java.io.InputStream;
import java.io.OutputStream;

/**
* A thread class that copies an input stream to an output stream
* until the end of the input stream.
*
*/
class StreamPumper extends Thread {

    private InputStream in;
    private OutputStream out;

    /**
    * Creates a new instance of StreamPumper
    */
    StreamPumper(InputStream is, OutputStream os) {
        in = is;
        out = os;
    }

    public void run() {
        try {
            int c = 0;
            // Reads up to 16384 bytes at a time and flushes after each write. Any exception is
            // printed and ends the copy.
            byte data[] = new byte[0x4000];
            while ((c = in.read(data)) != -1) {
                out.write(data, 0, c);
                out.flush();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
