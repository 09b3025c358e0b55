package com.zaldavex.vpnclient;

import com.zaldavex.core.config.ConfigMap;
import com.zaldavex.core.net.TunnelConnector;
import com.zaldavex.core.net.TunnelException;
import com.zaldavex.util.StreamUtil;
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
    private int boundPort;

    private ServerSocket tcpServer;
    private DatagramSocket udpSocket;
    private InputStream input;
    private OutputStream output;
    private boolean debug;

    public PortForwarder(URL url, int mode, int port, String connection, boolean useEphemeralPort, boolean debug) {
	this.url = url;
	this.mode = mode;
	this.port = port;
	this.boundPort = port;
	this.useEphemeralPort = useEphemeralPort;
	this.debug = debug;

	ConfigMap cm = new ConfigMap(connection);
	String otherProp = cm.getProperty("PLUGIN");
	if(mode == TCP_MODE){
	    otherProp += ":" + port + ":T";
	}else if(mode == UDP_MODE){
	    otherProp += ":" + port + ":U";
	}
	cm.put("PLUGIN", otherProp);
	this.config = cm.toString();
    }

    public void run(){

	if(mode == TCP_MODE){
	    while(!interrupted()){
		try{
		    if(port == 21){
			new FtpProxyHandler(tcpServer.accept(), url, config, getName(), debug).start();
		    }else if(port == 20){
			
		    }else{
			Socket appSocket = tcpServer.accept();
			new ConnectionRelay(appSocket, url, config, debug).start();
		    }
		}catch(IOException ioe){
		    ioe.printStackTrace();
		}
	    }
	}else{
	    byte[] buf = new byte[256];
	    byte[] sizeBuf = new byte[4];
	    try{
		while(!interrupted()){
		    DatagramPacket packet = new DatagramPacket(buf, buf.length);
		    udpSocket.receive(packet);

		    // Write UDP packet as TCP stream to server.
		    StreamUtil.writeInt(packet.getLength(), sizeBuf, 0);
		    output.write(sizeBuf);
		    output.write(packet.getData());output.flush();

		    // Read stream from server as UDP packet to client.
		    if(input.read(sizeBuf) <= 0) break;
		    int len = StreamUtil.readInt(sizeBuf, 0);
		    input.read(buf, 0, len);

		    // Send out UDP packet to client.
		    if(len > 0){
			InetAddress clientAddress = packet.getAddress();
			String hostName = clientAddress.getHostName();
			String hostAddress = clientAddress.getHostAddress();
			int clientPort = packet.getPort();
			DatagramPacket packet2 = new DatagramPacket(buf, len, clientAddress, clientPort);
			udpSocket.send(packet2);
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

		TunnelConnector connector = new TunnelConnector(url, config);
		connector.setDebug(debug);
		Socket s = connector.connect();
		input = s.getInputStream();
		output = s.getOutputStream();
	    }
	
	}catch(IOException ioe){
	    ioe.printStackTrace();

	    return false;
	}

	return true;
    }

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
	}
    }
}
