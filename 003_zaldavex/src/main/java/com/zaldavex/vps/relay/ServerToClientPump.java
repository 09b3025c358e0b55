/*
 * Copies bytes from input to output on its own thread in 16 KiB chunks, flushing each chunk, until
 * the input ends or an I/O error occurs. It logs how the copy stopped and closes the socket on
 * every exit path.
 */
package com.zaldavex.vps.relay;

import com.zaldavex.io.StreamUtil;
import com.zaldavex.vps.util.LogConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Server并行进行的Server to Client方向的IO
 */
class ServerToClientPump extends Thread {
    private InputStream input;
    private OutputStream output;
    private Socket socket;
    
    ServerToClientPump(InputStream input, OutputStream output, Socket socket) {
        this.input = input;
        this.output = output;
        this.socket = socket;
    }
    
    public void run() {
        
        // One-element array passed to readChunk as an out-flag; the catch uses it to tell a failed
        // read from a failed write.
        boolean[] readFailedFlag = {false};
        Logger logger = LogConfig.configureLogger();
        
        try {
            int size = 0;
            byte[] buffer = new byte[16 * 1024];
            
            while ((size = StreamUtil.readChunk(input, buffer, readFailedFlag)) != -1) {
                output.write(buffer, 0, size);
                output.flush();
            }
            // stream closed: either due to normal close operation or unplanned
            // socket error.
            logger.log(Level.SEVERE, "Connection closed by server.");
        } catch (IOException ioex) {
            if (readFailedFlag[0]) {
                logger.log(Level.SEVERE, "Read from server failed.");
            } else {
                logger.log(Level.SEVERE, "Write to client failed.");
            }
        } finally {
            StreamUtil.closeSocket(socket);
        }
    }
}
