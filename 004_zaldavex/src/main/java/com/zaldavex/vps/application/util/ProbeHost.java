/*
 * Checks whether a host is reachable by opening a TCP connection and closing it again, without
 * sending any data. getHostStatus picks the port and the socket kind from the host's HOST_TYPE and
 * VPSConfig. getPing connects to a given address and port with a longer timeout.
 */
package com.zaldavex.vps.application.util;

import com.zaldavex.vps.util.DebugScheme;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.VPSUtility;
import com.zaldavex.vps.util.db.HostInfo;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class ProbeHost {




    /**
     * Returns false on any failure, such as an unresolvable IP, a VPS_PORT or RDP_PORT setting
     * that is not a number, a refused connection or a timeout. The finally block closes the socket
     * on every path.
     */
    public static boolean getHostStatus(final HostInfo host) {
        Socket hostSocket = null;
        try {
            String ipaddr = host.get(HostInfo.IP);
            final InetAddress hostAddress = InetAddress.getByName(ipaddr);

            // protocol "6" is probed with a plain socket, all others over SSL
            if(!"6".equals(host.get(HostInfo.HOST_TYPE))) {
            	int port = Integer.parseInt(VPSConfig.getAttribute("VPS_PORT"));
            	// connect on an SSL socket only opens TCP; the handshake starts on first I/O,
            	// which never happens here, so success means the port accepted a connection.
            	hostSocket = VPSUtility.getSSLSocketFactory().createSocket();
            	final InetSocketAddress link = new InetSocketAddress(hostAddress, port);
            	try {
            		// Only a timeout prints the offline message in debug mode; other connect
            		// errors reach the outer catch and print a stack trace instead.
            		hostSocket.connect(link, 2000);
            	} catch (final SocketTimeoutException ste) {
            		if (DebugScheme.isDebugEnabled()) {
            			System.out.println(new StringBuffer().append(ipaddr).append(" is not online.").toString());
            		}
            		return false;
            	}
            } else {
            	int port = Integer.parseInt(VPSConfig.getAttribute("RDP_PORT"));
            	hostSocket = new Socket();
            	final InetSocketAddress link = new InetSocketAddress(hostAddress, port);
            	try {
            		hostSocket.connect(link, 2000);
            	} catch (final SocketTimeoutException ste) {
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
            if (hostSocket != null) {
                try {
                    hostSocket.close();
                } catch (final Exception ex) {
                   // do nothing
                }
            }
        }
    }

    public static boolean getPing(String hostAddress, int port) {
    	try {
			final InetAddress hostIp = InetAddress.getByName(hostAddress);
			final InetSocketAddress link = new InetSocketAddress(hostIp, port);
			final Socket hostSocket = new Socket();
			// This waits up to 15,000 ms, against 2,000 ms in getHostStatus. Any exception,
			// including a resolution failure or a timeout, returns false.
			hostSocket.connect(link, 15000);
			hostSocket.close();
		} catch (Exception ex) {
			return false;
		}
		return true;
    }

}
