/*
 * Copies one stream to another on its own thread until end of stream or any error, which is
 * ignored. It flushes after every chunk and mirrors each chunk to an optional dump stream. It
 * always closes the given socket when it stops.
 */
package com.zaldavex.vpnclient;

import com.zaldavex.io.IoHelper;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

class StreamPump
    extends Thread {
  private InputStream is;
  private OutputStream os;
  private Socket sock;
  private OutputStream dbg;

  StreamPump(InputStream is, OutputStream os, Socket sock, OutputStream dbg) {
    this.is = is;
    this.os = os;
    this.sock = sock;
    this.dbg = dbg;
  }

  public void run() {
    try {
      byte cb[] = new byte[16384];
      int rc;
      while ( (rc = is.read(cb)) != -1) {
        os.write(cb, 0, rc);
        os.flush();
        if (dbg != null) {
          dbg.write(cb, 0, rc);
        }
      }
    }
    catch (Exception ee) {
    }
    finally {
      IoHelper.closeSocket(sock);
    }
  }
}
