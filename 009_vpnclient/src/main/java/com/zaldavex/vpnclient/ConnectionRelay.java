/*
 * Relays one accepted client socket to a tunnel opened through TunnelConnector, using one thread
 * per connection. The constructor names the thread from the local port and a running counter. run
 * opens the tunnel and starts a StreamPump that copies tunnel-to-client bytes on a second thread.
 * It then copies client-to-tunnel bytes itself until the client's end of stream. With dumping on,
 * each direction is also written to a file in the temp directory named after the thread, and the
 * finally block closes both sockets and all streams.
 */
package com.zaldavex.vpnclient;

import com.zaldavex.io.IoHelper;
import com.zaldavex.net.tunnel.TunnelConnector;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

class ConnectionRelay
    extends Thread {
  private URL remoteUrl;
  private String pluginConfig;
  private Socket clientSocket;

  /**
   * Static counter that gives each relay a distinct name suffix, e.g. vs_8080_0 and then vs_8080_1
   * for two connections on local port 8080.
   */
  private static long connectionCount;
  private boolean dumpTraffic;

  public ConnectionRelay(Socket clientSocket,
                         URL remoteUrl, String pluginConfig, boolean dumpTraffic) {
    super("vs_" + clientSocket.
          getLocalPort() + "_" + connectionCount++);
    this.clientSocket = clientSocket;
    this.remoteUrl = remoteUrl;
    this.pluginConfig = pluginConfig;
    this.dumpTraffic = dumpTraffic;
  }

  public void run() {
    InputStream clientInputStream = null;
    OutputStream clientOutputStream = null;
    Socket tunnelSocket = null;
    InputStream tunnelInputStream = null;
    OutputStream tunnelOutputStream = null;
    FileOutputStream outFile = null, inFile = null;

    try {
      if (dumpTraffic) {
        // A relay named vs_8080_3 writes vs_8080_3_out.dmp (tunnel to client, filled by the pump)
        // and vs_8080_3_in.dmp (client to tunnel).
        outFile = new FileOutputStream(System.getProperty("java.io.tmpdir")
                                + File.separator + getName() + "_out.dmp");
        inFile = new FileOutputStream(System.getProperty("java.io.tmpdir")
                                + File.separator + getName() + "_in.dmp");
      }
      clientInputStream = clientSocket.getInputStream();
      clientOutputStream = clientSocket.getOutputStream();
      TunnelConnector tc = new TunnelConnector(remoteUrl, pluginConfig);
      tc.setDumpTraffic(dumpTraffic);
      tunnelSocket = tc.connect();
      tunnelInputStream = tunnelSocket.getInputStream();
      tunnelOutputStream = tunnelSocket.getOutputStream();

      // The pump copies the reverse direction concurrently and closes the client socket when the
      // tunnel stream ends or fails.
      new StreamPump(tunnelInputStream, clientOutputStream, clientSocket, outFile).start();

      byte cb[] = new byte[16384];
      int rc;
      while ( (rc = clientInputStream.read(cb)) != -1) {
        tunnelOutputStream.write(cb, 0, rc);
        if (inFile != null) {
          inFile.write(cb, 0, rc);
        }
        // Flushing each chunk pushes the data through the tunnel without waiting for more client
        // input.
        tunnelOutputStream.flush();
      }
    }
    catch (Exception ee) {
      ee.printStackTrace();
    }
    finally {
      IoHelper.closeInputStream(clientInputStream);
      IoHelper.closeOutputStream(clientOutputStream);
      IoHelper.closeSocket(clientSocket);
      IoHelper.closeInputStream(tunnelInputStream);
      IoHelper.closeOutputStream(tunnelOutputStream);
      IoHelper.closeSocket(tunnelSocket);
      if (dumpTraffic) {
        IoHelper.closeOutputStream(inFile);
        IoHelper.closeOutputStream(outFile);
      }
    }
  }

}
