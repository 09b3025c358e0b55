package com.zaldavex.vpn;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import com.zaldavex.ntlm.ProxyConnector;
import com.zaldavex.ntlm.TunnelException;
import com.zaldavex.rc4.ProxyConfig;
import com.zaldavex.util.StreamUtils;

public class PortListener extends Thread {
    public static final int TYPE_TCP = 1;
    public static final int TYPE_UDP = 2;

    private Thread worker;
    private URL serverUrl;
    private String config;
    private int protocol;
    private int port;
    private boolean ephemeral;
    private String bindAddress;
    private int localPort;
    private ServerSocket tcpServer;
    private DatagramSocket udpSocket;
    private InputStream tunnelIn;
    private OutputStream tunnelOut;
    private boolean debug;

    public PortListener(URL serverUrl, int protocol, int port, String config, boolean ephemeral, boolean debug) {
        this.serverUrl = serverUrl;
        this.protocol = protocol;
        this.port = port;
        this.localPort = port;
        this.ephemeral = ephemeral;
        this.debug = debug;

        // Setup config input parameter
        ProxyConfig cfg = new ProxyConfig(config);
        String pluginConfig = cfg.getProperty("PLUGIN");

        if (protocol==TYPE_TCP)
            pluginConfig = pluginConfig + ":" + port + ":T";
        else if (protocol==TYPE_UDP)
            pluginConfig = pluginConfig + ":" + port + ":U";
        cfg.put("PLUGIN", pluginConfig);
        this.config = cfg.toString();
    }

    public void run() {
        if (protocol==TYPE_TCP) {
            while (!this.interrupted()) {
                try {
                    if (port==21) {
                        // Intercept FTP command channel
                        new FtpProxyHandler(tcpServer.accept(),
                                             serverUrl,
                                             config,
                                             getName(),
                                             debug).start();
                    } else if (port==20) {
                        // This is a pseudo port for active FTP mapping
                    } else {
                        // Create relay thread for all the other TCP traffic
                        Socket s = tcpServer.accept();
                        new SocketRelayThread(s, serverUrl, config, debug).start();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            byte[] inBuf = new byte[256];
            byte[] tmp4 = new byte[4];

            try {
                while (!interrupted()) {
                    DatagramPacket p = new DatagramPacket(inBuf, inBuf.length);
                    udpSocket.receive(p);

                    // Forward requests through the tunnel and collect
                    // the responses
                    StreamUtils.putInt(p.getLength(), tmp4, 0);
                    tunnelOut.write(tmp4);
                    tunnelOut.write(p.getData());
                    tunnelOut.flush();

                    // Get response and send it back to original host
                    if (tunnelIn.read(tmp4)<=0)
                        break;
                    int rspLen = StreamUtils.getInt(tmp4, 0);
                    tunnelIn.read(inBuf, 0, rspLen);

                    if (rspLen>0) {
                        InetAddress destAddr = p.getAddress();
                        String destHostName = destAddr.getHostName();
                        String destIp = destAddr.getHostAddress();
                        int destPort = p.getPort();
                        DatagramPacket p1 = new DatagramPacket(inBuf, rspLen, destAddr, destPort);
                        udpSocket.send(p1);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public int getPort() {
        return port;
    }

    public String getBindAddress() {
        return bindAddress;
    }

    public int getLocalPort() {
        return localPort;
    }

    public boolean bind(String addr) throws TunnelException {
        bindAddress = addr;

        // Close the port first
        close();

        try {
            if (protocol==TYPE_TCP) {
                if (ephemeral) {
                    tcpServer = new ServerSocket(0, 0, InetAddress.getByName(addr));
                    localPort = tcpServer.getLocalPort();
                } else
                    tcpServer = new ServerSocket(port, 0, InetAddress.getByName(addr));
            } else {
                if (ephemeral) {
                    udpSocket = new DatagramSocket(0, InetAddress.getByName(addr));
                    localPort = udpSocket.getLocalPort();
                } else
                    udpSocket = new DatagramSocket(port, InetAddress.getByName(addr));
                // Setup a tunnel connection
                ProxyConnector conn = new ProxyConnector(serverUrl, config);
                conn.setDebug(debug);
                Socket s = conn.connect();
                tunnelIn = s.getInputStream();
                tunnelOut = s.getOutputStream();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public void close() {
        if (protocol==TYPE_TCP) {
            try {
                if (tcpServer!=null)
                    tcpServer.close();
            } catch (IOException e) {
                System.out.println("Close server socket failed.");
            }
            tcpServer = null;
        } else {
            try {
                if (udpSocket!=null)
                    udpSocket.close();
            } catch (Exception e) {
                System.out.println("Close server socket failed.");
            }
            udpSocket = null;
        }
    }
}
