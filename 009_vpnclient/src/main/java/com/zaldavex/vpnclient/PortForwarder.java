/*
 * Listens on one local port and relays its traffic through a tunnel to the server; there is one
 * instance per configured port and protocol. The constructor adds the port and a T or U flag to
 * the PLUGIN property of the connection string, so every tunnel opened with that config is tied to
 * this port. bind must run before run: it opens the local TCP server socket or UDP socket on the
 * given address, and in UDP mode it also opens the single tunnel. run then either hands each
 * accepted TCP client to its own relay thread or passes UDP datagrams over the tunnel one request
 * and one reply at a time. closeSockets releases what bind opened, and bind calls it first, so
 * binding again to another address starts fresh.
 */
package com.zaldavex.vpnclient;

import com.zaldavex.httpsocket.util.ConnInfo;
import com.zaldavex.io.IoHelper;
import com.zaldavex.net.tunnel.TunnelConnector;
import com.zaldavex.net.tunnel.TunnelException;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

public class PortForwarder extends Thread{
    public static final int TCP_MODE = 1;
    public static final int UDP_MODE = 2;

    private Thread worker;
    private URL url;
    private String config;
    private int mode;
    private int port;
    private boolean useEphemeralPort;
    private String bindAddress;
    /**
     * Starts equal to port. bind replaces it with the system-chosen port when useEphemeralPort is
     * set, so a value different from port tells callers there was a port conflict.
     */
    private int boundPort;

    private ServerSocket tcpServer;
    private DatagramSocket udpSocket;
    private Socket tunnel;
    private DataInputStream input;
    private OutputStream output;
    private boolean debug;

    public PortForwarder(URL url, int mode, int port, String connection, boolean useEphemeralPort, boolean debug) {
	this.url = url;
	this.mode = mode;
	this.port = port;
	this.boundPort = port;
	this.useEphemeralPort = useEphemeralPort;
	this.debug = debug;

	ConnInfo connInfo = new ConnInfo(connection);
	String plugin = connInfo.getProperty("PLUGIN");
	if(mode == TCP_MODE){
	    // For example, a PLUGIN of "X" with port 8080 in TCP mode becomes "X:8080:T".
	    plugin += ":" + port + ":T";
	}else if(mode == UDP_MODE){
	    plugin += ":" + port + ":U";
	}
	connInfo.put("PLUGIN", plugin);
	this.config = connInfo.toString();
    }

    public void run(){

	if(mode == TCP_MODE){
	    while(!interrupted()){
		try{
		    // Port 21 goes to an FTP-aware handler. VpnManager drops port 20 from its TCP list, so
		    // the empty branch is not reached through it.
		    if(port == 21){
			new FtpProxyHandler(tcpServer.accept(), url, config, getName(), debug).start();
		    }else if(port == 20){
			
		    }else{
			Socket appSocket = tcpServer.accept();
			// Each accepted connection gets its own relay thread, so this loop can return at once
			// to accept the next client.
			new ConnectionRelay(appSocket, url, config, debug).start();
		    }
		}catch(IOException ioe){
		    ioe.printStackTrace();
		}
	    }
	}else{
	    // 65536 bytes holds any UDP payload, and the same buffer is reused for the reply.
	    byte[] buf = new byte[65536];
	    byte[] sizeBuf = new byte[4];
	    try{
		while(!interrupted()){
		    DatagramPacket packet = new DatagramPacket(buf, buf.length);
		    udpSocket.receive(packet);

		    // Write UDP packet as TCP stream to server.
		    IoHelper.writeInt(packet.getLength(), sizeBuf, 0);
		    // The frame is a 4-byte length followed by the datagram bytes. The loop then blocks on
		    // the reply before receiving again, so requests and replies pair up one to one.
		    output.write(sizeBuf);
		    output.write(packet.getData(), 0, packet.getLength());output.flush();

		    // Read stream from server as UDP packet to client: the length counts the 4-byte
		    // address and 2-byte port of the answering service ahead of the datagram.
		    input.readFully(sizeBuf);
		    int len = IoHelper.readInt(sizeBuf, 0);
		    input.readFully(buf, 0, len);
		    // For a 106-byte frame, len becomes 100 and bytes 6 to 105 move to the front. A frame
		    // of 6 bytes or fewer leaves nothing to send.
		    len -= 6;
		    System.arraycopy(buf, 6, buf, 0, Math.max(len, 0));

		    // Send out UDP packet to client.
		    if(len > 0){
			// The reply goes back to the address and port the request came from.
			InetAddress clientAddress = packet.getAddress();
			String hostName = clientAddress.getHostName();
			int clientPort = packet.getPort();
			DatagramPacket reply = new DatagramPacket(buf, len, clientAddress, clientPort);
			udpSocket.send(reply);
		    }

		}
	    }catch(IOException ioe){
		ioe.printStackTrace();
	    }
	}

    }

    public int getPort(){
	return port;
    }

    public String getBindAddress(){
	return bindAddress;
    }

    public int getBoundPort(){
	return boundPort;
    }

    public boolean bind(String localIp) throws TunnelException{
	bindAddress = localIp;

	closeSockets();

	try{
	    if(mode == TCP_MODE){
		InetAddress ia = InetAddress.getByName(localIp);
		// Port 0 makes the system pick a free port; this path is used when the requested port is
		// already listening locally.
		if(useEphemeralPort){
		    tcpServer = new ServerSocket(0, 0, ia);
		    boundPort = tcpServer.getLocalPort();
		}else{
		    tcpServer = new ServerSocket(port, 0, ia);
		}
	    }else{
		if(useEphemeralPort){
		    udpSocket = new DatagramSocket(0, InetAddress.getByName(localIp));
		    boundPort = udpSocket.getLocalPort();
		}else{
		    udpSocket = new DatagramSocket(port, InetAddress.getByName(localIp));
		}

		// UDP opens one tunnel here and reuses it for every datagram, whereas TCP relays open
		// their own tunnel per connection.
		TunnelConnector connector = new TunnelConnector(url, config);
		connector.setDebug(debug);
		tunnel = connector.connect();
		input = new DataInputStream(tunnel.getInputStream());
		output = tunnel.getOutputStream();
	    }
	
	}catch(IOException ioe){
	    ioe.printStackTrace();

	    // Any failure, such as a taken port or a failed tunnel connection, returns false so the
	    // caller can try another address.
	    return false;
	}

	return true;
    }

    /**
     * Closes and nulls only the resources of the current mode, so it may be called more than once
     * or before bind.
     */
    public void closeSockets(){
	if(mode == TCP_MODE){
	    try{
		if(tcpServer != null) tcpServer.close();
	    }catch(IOException ioe){
		System.out.println("Close server socket failed.");
	    }
	    tcpServer = null;
	}else{
	    try{
		if(udpSocket != null) udpSocket.close();
	    }catch(Exception e){
		System.out.println("Close server socket failed.");
	    }
	    udpSocket = null;
	    IoHelper.closeSocket(tunnel);
	    tunnel = null;
	}
    }
}
