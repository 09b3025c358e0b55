/*
 * Builds one syslog-style line from a fixed priority tag, the current time, the local host name
 * and a "RapLog:" tag followed by the message. It sends the line as a single UTF-8 UDP datagram to
 * the configured host and port, on a new socket opened and closed for each call.
 */
package com.zaldavex.vps.util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Helper class to send UDP datagram to a Syslog server on host
 * and port
 * 
 *
 */
public class SyslogAgent
{
  private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMM dd HH:mm:ss");
  private int port;
  private String host;
  
  public SyslogAgent (String host, int port)
  {
    this.host = host;
    this.port = port;
  }
  
  public void sendLog (String message)
  throws IOException
  {
    StringBuffer text = new StringBuffer("<110>");
    text.append(DATE_FORMAT.format(new Date()));
    // Days below 10 format as "05". Index 9 is the first day digit after "<110>" and the month and
    // space, so "<110>Mar 05" becomes "<110>Mar  5".
    if (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) < 10)
      text.replace(9, 10, " ");      
    String sourceHost = "rap";
    // If the local host name lookup fails, the line keeps the fallback "rap".
    try { sourceHost = java.net.InetAddress.getLocalHost().getHostName(); }
    catch (Exception e) { }
    text.append(" ").append(sourceHost).append(" ");
    text.append("RapLog:");
    text.append(message);
      
    byte[] bytes = text.toString().getBytes("UTF-8");
    // Failures to resolve the host or to send the datagram reach the caller as IOException.
    InetAddress addr = InetAddress.getByName(host);
    DatagramPacket dgram = new DatagramPacket(bytes, bytes.length, addr, port);
    DatagramSocket datagramSocket = new DatagramSocket();
    datagramSocket.send(dgram);
    datagramSocket.close();
  }

}
