/*
 * Checks host reachability by opening and then closing a TCP connection. isHostOnline picks the
 * port by the host's field 8: a value of 6 uses RDP_PORT with a plain socket, anything else uses
 * VPS_PORT with a socket from StringUtil's factory, both with a 2-second connect timeout.
 * isPortOpen tests any host and port with a 15-second timeout.
 */
package com.zaldavex.vps.application.util;

import com.zaldavex.vps.util.DebugScheme;
import com.zaldavex.vps.util.StringUtil;
import com.zaldavex.vps.util.SystemConfig;
import com.zaldavex.vps.util.db.HostInfo;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

/**
 * Check whether a host was online.
 */

public class HostProbe {

	public static boolean isHostOnline(HostInfo hostInfo) {
		int port;
		Socket socket = null;
		try {
			String ip = hostInfo.getValue(4);
			InetAddress ipAddr = InetAddress.getByName(ip);

			if (!"6".equals(hostInfo.getValue(8))) {
				port = Integer.parseInt(SystemConfig.getSetting("VPS_PORT"));

				socket = StringUtil.getSocketFactory().createSocket();
				SocketAddress remoteAddress = new InetSocketAddress(ipAddr, port);
				try {
					// Only a timeout is handled here; a refused connection, unknown host or
					// unparsable port setting reaches the outer catch, which also returns false.
					socket.connect(remoteAddress, 2000);
				} catch (SocketTimeoutException e1) {
					if (DebugScheme.isDebugEnabled()) {
						System.out.println(new StringBuffer().append(ip).append(" is not online.").toString());
					}
					return false;
				}
			} else {
				port = Integer.parseInt(SystemConfig.getSetting("RDP_PORT"));

				socket = new Socket();
				SocketAddress remoteAddress = new InetSocketAddress(ipAddr, port);

				try {
					socket.connect(remoteAddress, 2000);
				} catch (SocketTimeoutException e) {
					return false;
				}
			}
			return true;
		} catch (Exception ex) {
			if (DebugScheme.isDebugEnabled()) {
				ex.printStackTrace();
			}
			return false;
		} finally {
			// The socket is closed on every path, including the early returns after a timeout, and
			// close errors are ignored.
			if (socket != null) {
				try {
					socket.close();
				} catch (Exception e) {
					;
				}
			}
		}
	}

	public static boolean isPortOpen(String host, int port) {
		try {
			InetAddress ipAddr = InetAddress.getByName(host);
			SocketAddress remoteAddress = new InetSocketAddress(ipAddr, port);
			Socket socket = new Socket();

			socket.connect(remoteAddress, 15000);
			socket.close();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
}
