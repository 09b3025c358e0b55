/*
 * Acts as an FTP server for a local client and carries its session over a tunnel, turning each
 * command line into a tagged message. run rewrites the PLUGIN entry of the plugin configuration,
 * opens the tunnel through chunked streams and relays the server greeting. PORT and PASV are
 * answered locally and only decide where the data connection goes. Transfer commands are sent with
 * a G or P prefix, and their data is copied between the tunnel and a local data socket. Every
 * other line is sent with a C prefix and its reply relayed, with reset called before each further
 * tunnel block is read.
 */
package com.zaldavex.vpnclient;

import com.zaldavex.httpsocket.util.ConnInfo;
import com.zaldavex.io.ChunkedInputStream;
import com.zaldavex.io.ChunkedOutputStream;
import com.zaldavex.io.IoHelper;
import com.zaldavex.net.tunnel.TunnelConnector;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.StringTokenizer;

class FtpProxyHandler
    extends Thread {
  private URL remoteUrl;
  private String pluginConfig, sessionName;
  private Socket clientSocket;

  private static byte[] crlf = {
      0x0D, 0x0A};
  /**
   * Order sets the branch below: index 0 PORT, 1 PASV, 2-4 downloads, 5-8 uploads; any other
   * index, or ftpCommands.length when nothing matches, is forwarded as a plain command.
   */
  private final static String[] ftpCommands = {
      "PORT", "PASV", "RETR", "LIST", "NLST",
      "STOR", "STOU", "APPE", "ALLO", "USER",
      "PASS", "ACCT", "CWD", "CDUP", "SMNT",
      "REIN", "QUIT", "TYPE", "STRU", "MODE",
      "REST", "RNFR", "RNTO", "ABOR", "DELE",
      "RMD", "MKD", "PWD", "SITE", "SYST",
      "STAT", "HELP", "NOOP"};
  private boolean passiveMode = true;
  /**
   * Holds the port from the last PORT command, or the local listener's port after PASV.
   */
  private int dataPort = 20;
  private String dataAddress;
  private ServerSocket passiveListener;

  private boolean dumpTraffic;

  public FtpProxyHandler(Socket clientSocket, URL remoteUrl,
      String pluginConfig, String sessionName, boolean dumpTraffic) {
    super("FtpHandler");
    this.clientSocket = clientSocket;
    this.remoteUrl = remoteUrl;
    this.pluginConfig = pluginConfig;
    this.sessionName = sessionName;
    this.dumpTraffic = dumpTraffic;
  }

  public void run() {
    BufferedReader clientReader = null;
    OutputStream clientOutputStream = null;
    Socket tunnelSocket = null;
    ChunkedInputStream tunnelInputStream = null;
    ChunkedOutputStream tunnelOutputStream = null;
    FileOutputStream outFile = null, inFile = null;
    int commandIndex;
    String command;

    try {
      if (dumpTraffic) {
        outFile = new FileOutputStream(System.getProperty("java.io.tmpdir")
                                + File.separator + sessionName + "outbound.dmp");
        inFile = new FileOutputStream(System.getProperty("java.io.tmpdir")
                                + File.separator + sessionName + "inbound.dmp");
      }
      // ISO-8859-1 maps each byte to one char, so commands are re-encoded byte for byte when sent
      // to the tunnel.
      clientReader = new BufferedReader(new InputStreamReader(clientSocket.
                                   getInputStream(),
                                   "ISO-8859-1"));
      clientOutputStream = clientSocket.getOutputStream();

      ConnInfo m = new ConnInfo(pluginConfig);
      String plugin = (String) m.get("PLUGIN");
      // With fewer than two colons, substring throws and the session ends through the catch
      // below.
      int firstColon = plugin.indexOf(":");
      // For PLUGIN "x:y:z" the colons are at 1 and 3, giving "x:" + "A32D69" + ":z" =
      // "x:A32D69:z".
      int secondColon = plugin.indexOf(":", firstColon + 1);
      // replace the part between the first two colons with A32D69
      m.put("PLUGIN", plugin.substring(0, firstColon + 1) + "A32D69" +
            plugin.substring(secondColon));
      pluginConfig = m.toString();
      // The tunnel is opened with the rewritten configuration.
      tunnelSocket = new TunnelConnector(remoteUrl, pluginConfig).connect();
      tunnelInputStream = new ChunkedInputStream(tunnelSocket.getInputStream());
      tunnelOutputStream = new ChunkedOutputStream(tunnelSocket.getOutputStream());

      // read first response
      IoHelper.transferData(tunnelInputStream, clientOutputStream);
      clientOutputStream.flush();

      // readLine strips the line end; the relay's FTP client adds "\r\n" to each command. A null
      // ends the loop when the client closes.
      while ( (command = clientReader.readLine()) != null) {
        // which command?
        for (commandIndex = 0; commandIndex < ftpCommands.length; commandIndex++) {
          // Matching is a case-sensitive prefix test, so a lowercase "retr f" matches nothing and
          // is forwarded with the C prefix.
          if (command.startsWith(ftpCommands[commandIndex])) {
            break;
          }
        }

        // FTP client sent "PORT?"
        if (commandIndex == 0) {
          String[] stringparts = new String[6];
          StringTokenizer st = new StringTokenizer(command.substring(4).trim(),
              ",");
          for (int i = 0; i < stringparts.length; i++) {
            stringparts[i] = st.nextToken();
          }
          dataAddress = stringparts[0] + "." + stringparts[1] + "." +
              stringparts[2] + "." + stringparts[3];
          dataPort = (Integer.parseInt(stringparts[4]) << 8) +
              Integer.parseInt(stringparts[5]);
          passiveMode = false;
          // Switching to active mode drops any passive listener, so a later PASV opens a new one.
          try {
            if (passiveListener != null) {
              passiveListener.close();
            }
          }
          catch (IOException uncleanShutdown) {}
          passiveListener = null;
          clientOutputStream.write("200 PORT command successful.\r\n".getBytes());
          clientOutputStream.flush();
          continue;
        }
        // FTP client sent "PASV?"
        else if (commandIndex == 1) {
          passiveMode = true;
          // An existing listener is kept across repeated PASV commands; a new one tries port 20
          // first and falls back to a free port chosen by the system.
          if (passiveListener == null) {
            dataPort = 20;
            try {
              passiveListener = new ServerSocket(dataPort);
            }
            catch (IOException se) {
              try {
                passiveListener = new ServerSocket(0);
              }
              catch (IOException ex) {
                System.out.println("Could not create listener.");
                throw ex;
              }
              dataPort = passiveListener.getLocalPort();
            }
          }
          clientOutputStream.write(("227 Entering Passive Mode (127,0,0,1," +
                                     ( (dataPort >> 8) & 0xff) + "," + (dataPort & 0xff) + ")\r\n").getBytes());
          clientOutputStream.flush();
          continue;
        }
        // RETR, LIST, NLST
        else if (commandIndex >= 2 && commandIndex <= 4) {
          // Downloads send G plus the command as one finished chunk sequence, relay the
          // preliminary reply, copy the next tunnel block to the data socket, then relay the final
          // reply.
          tunnelOutputStream.write( ("G" + command).getBytes("ISO-8859-1"));
          tunnelOutputStream.finish();
          tunnelOutputStream.flush();
          tunnelInputStream.reset();
          IoHelper.transferData(tunnelInputStream, clientOutputStream);
          clientOutputStream.flush();
          tunnelInputStream.reset();
          Socket dataSocket = null;
          // In passive mode this blocks until the client connects. In active mode it connects to
          // the address and port of the PORT command.
          if (passiveMode) {
            dataSocket = passiveListener.accept();
          }
          else {
            dataSocket = new Socket(dataAddress, dataPort);
          }
          OutputStream nextOs = dataSocket.getOutputStream();
          IoHelper.transferData(tunnelInputStream, nextOs);
          // Closing the data socket marks the end of the transferred data for the client.
          nextOs.close();
          dataSocket.close();
          tunnelInputStream.reset();
          IoHelper.transferData(tunnelInputStream, clientOutputStream);
          clientOutputStream.flush();
          continue;
        }
        // STOR, STOU, APPE, ALLO
        else if (commandIndex >= 5 && commandIndex <= 8) {
          // Uploads mirror downloads with P: after the preliminary reply, the data socket's
          // contents go up as their own finished chunk sequence before the final reply is relayed.
          tunnelOutputStream.write( ("P" + command).getBytes("ISO-8859-1"));
          tunnelOutputStream.finish();
          tunnelOutputStream.flush();
          tunnelInputStream.reset();
          IoHelper.transferData(tunnelInputStream, clientOutputStream);
          clientOutputStream.flush();
          Socket dataSocket = null;
          if (passiveMode) {
            dataSocket = passiveListener.accept();
          }
          else {
            dataSocket = new Socket(dataAddress, dataPort);
          }
          InputStream nextIs = dataSocket.getInputStream();
          IoHelper.transferData(nextIs, tunnelOutputStream);
          tunnelOutputStream.finish();
          tunnelOutputStream.flush();
          nextIs.close();
          dataSocket.close();
          tunnelInputStream.reset();
          IoHelper.transferData(tunnelInputStream, clientOutputStream);
          clientOutputStream.flush();
          continue;
        }

        // if system gets down here, send a normal command to the tunnelled ftp
        // server
        tunnelOutputStream.write( ("C" + command).getBytes("ISO-8859-1"));
        tunnelOutputStream.finish();
        tunnelOutputStream.flush();
        tunnelInputStream.reset();
        IoHelper.transferData(tunnelInputStream, clientOutputStream);
        clientOutputStream.flush();
      }

    }
    catch (Exception ee) {
      // Any failure, including a malformed PORT or a tunnel error, ends the whole session.
      ee.printStackTrace();
    }
    finally {
      try {
        if (clientReader != null) {
          clientReader.close();
        }
      }
      catch (IOException ignore) {}
      IoHelper.closeOutputStream(clientOutputStream);
      IoHelper.closeSocket(clientSocket);
      IoHelper.closeInputStream(tunnelInputStream);
      IoHelper.closeOutputStream(tunnelOutputStream);
      IoHelper.closeSocket(tunnelSocket);
      try {
        if (passiveListener != null) {
          passiveListener.close();
        }
      }
      catch (IOException ignore) {}
      if (dumpTraffic) {
        IoHelper.closeOutputStream(inFile);
        IoHelper.closeOutputStream(outFile);
      }
    }
  }

}
