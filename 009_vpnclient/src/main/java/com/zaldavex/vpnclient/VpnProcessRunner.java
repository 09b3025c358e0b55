package com.zaldavex.vpnclient;

import java.io.File;
import java.io.InputStream;

/**
 * class VpnProcessRunner inherits java.lang.Thread, it invokes an
 * external command to run the vpn outgoing connection.
 *
 */
class VpnProcessRunner
    extends Thread {

  /**
   * local port the vpn process connects to
   */
  private int port;

  /**
   * native process (helmvpn) that runs the vpn network connection
   */
  private Process process;

  /**
   * vpn process run in verbose logging mode or not
   */
  private boolean verbose;

  /**
   * constructor.
   *
   * @param port int
   * @param verbose boolean
   */
  public VpnProcessRunner(int port, boolean verbose) {
    this.port = port;
    this.verbose = verbose;
  }

  public void run() {

    int errorCode;
    try {
      // double the backslashes in the path handed to helmvpn
      String installPath = (VpnClient.installDir + File.separator).replaceAll("\\\\",
          "\\\\\\\\");

      Runtime rt = Runtime.getRuntime();

      // The size must equal the arguments added below. That is 20 in the base set, and verbose
      // adds "--log" and its path for 22.
      String[] cmds = new String[verbose ? 22 : 20];
      int i = 0;
      cmds[i++] = VpnClient.installDir + File.separator + VpnClient.HELMVPN_EXE;

      cmds[i++] = "--client";
      cmds[i++] = "--dev";
      cmds[i++] = "tap";
      cmds[i++] = "--proto";
      cmds[i++] = "tcp-client";
      // helmvpn connects to the local port passed to the constructor.
      cmds[i++] = "--remote";
      cmds[i++] = "localhost";
      cmds[i++] = "" + this.port;

      cmds[i++] = "--nobind";

      cmds[i++] = "--ca";
      cmds[i++] = installPath + "ca.crt";
      cmds[i++] = "--cert";
      cmds[i++] = installPath + "client.crt";
      cmds[i++] = "--key";
      cmds[i++] = installPath + "client.key";

      cmds[i++] = "--verb";
      if (this.verbose) {
        cmds[i++] = "6";
        cmds[i++] = "--mute";
        cmds[i++] = "20";
        cmds[i++] = "--log";
        cmds[i++] = installPath + "log.txt";
      }
      else {
        cmds[i++] = "0";
        cmds[i++] = "--mute";
        cmds[i++] = "0";
      }

      if (this.verbose) {
        StringBuffer b = new StringBuffer();
        for (int j = 0; j < cmds.length; j++) {
          b.append(cmds[j]);
          b.append(" ");
        }
        System.out.println(b.toString());
      }

      process = rt.exec(cmds);
      InputStream in = process.getInputStream();
      int countRead = 0;

      byte[] cb = new byte[2048];
      // Output is drained to EOF so the child cannot block on a full pipe. It is echoed only when
      // verbose, and waitFor runs after the stream ends.
      while ( (countRead = in.read(cb)) >= 0) {
        if (this.verbose) {
          System.out.write(cb, 0, countRead);
          System.out.println("read return data line =" + cb.toString());
        }
      }
      in.close();
      errorCode = process.waitFor();
      // Only negative exit codes are reported, and only when verbose.
      if (errorCode < 0) {
        if (this.verbose) {
          System.out.println("Failed to start helmvpn, errorCode: " + errorCode);
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      System.out.println(e.toString());
    }

  }

  /**
   * Stop vpn process.
   */
  public void stopProcess() {
    try {
      // process is null until run has started it, so an early call does nothing.
      if (this.process != null) {
        this.process.destroy();
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }

  }
}
