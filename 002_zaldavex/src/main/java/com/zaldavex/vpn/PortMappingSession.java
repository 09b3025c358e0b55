package com.zaldavex.vpn;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import com.zaldavex.ntlm.ProxyConnector;
import com.zaldavex.ntlm.TunnelException;
import com.zaldavex.util.StreamUtils;

public class PortMappingSession {
    private URL serverUrl;
    private String listeners;
    private String connection;
    private String hostName;
    private boolean debug;
    private boolean running;
    private boolean portsChanged;

    private String hostsFile;
    private String hostsTag;

    private String localAddress;
    private boolean hostIsIp;
    private ArrayList sessions = new ArrayList();

    public PortMappingSession(URL serverUrl, String listeners, String connection, String hostName, boolean debug) {
        this.serverUrl = serverUrl;
        this.listeners = listeners;
        this.connection = connection;
        this.hostName = hostName;
        this.debug = debug;
    }

    public String startMapping() throws TunnelException, IOException {
        // Initialize hosts file related variables
        hostsFile = getHostsFilePath();
        hostIsIp = isIpAddress(hostName);

        // Find ports already in use on this machine
        HashMap[] mappedPorts = getListeningPorts();

        // Split the TCP and UDP port lists
        int pos = listeners.indexOf('|');
        String tcpString, udpString = null;
        if (pos>0) {
            tcpString = listeners.substring(0, pos);
            udpString = listeners.substring(pos + 1);
        } else
            tcpString = listeners;

        StringTokenizer parser = new StringTokenizer(tcpString, ";");
        ArrayList tcpPorts = new ArrayList();

        while (parser.hasMoreTokens()) {
            String t = parser.nextToken();
            if (!"20".equals(t))
                tcpPorts.add(t);
        }

        ArrayList udpPorts = new ArrayList();

        if (udpString!=null) {
            parser = new StringTokenizer(udpString, ";");
            while (parser.hasMoreTokens()) {
                udpPorts.add(parser.nextToken());
            }
        }

        localAddress = chooseLocalAddress(tcpPorts, udpPorts, mappedPorts);

        if (localAddress==null) {
            System.out.println("Cannot start listener.");
            throw new IOException("Cannot start listener.");
        }

        // Start listener threads
        startThreads();

        // Verify that the proxy connector can reach the server
        Socket s = null;
        try {
            ProxyConnector con = new ProxyConnector(serverUrl, connection);
            s = con.connect();
        } catch (IOException e) {
            if (debug)
                e.printStackTrace();

            // Throw the failure back to the caller
            throw new IOException(Messages.messageText11);
        } finally {
            StreamUtils.close(s);
        }

        // Build instruction string
        StringBuffer sb = new StringBuffer();

        // Check whether any listener had to use another local port
        for (int i=0; i<sessions.size(); i++) {
            PortListener session = (PortListener)sessions.get(i);

            if (session.getPort()!=session.getLocalPort()) {
                portsChanged = true;
                break;
            }
        }

        try {
            updateHostsFile(true);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (portsChanged) {
            sb.append(Messages.messageText13).append("\r\n");
        } else {
            if (hostIsIp) {
                sb.append(Messages.messageText14).append(localAddress).append(Messages.messageText15).append("\r\n");
            } else {
                sb.append(Messages.messageText16).append("\r\n\r\n");
            }
        }

        // Instruction 2
        sb.append(Messages.messageText17).append("\r\n");
        for (int i=0; i<sessions.size(); i++) {
            PortListener session = (PortListener)sessions.get(i);

            sb.append("\t").
               append(hostName).append(":").append(session.getPort()).
               append("\t-->\t").append(localAddress).append(":").append(session.getLocalPort()).
               append("\r\n");
        }

        running = true;

        if (debug)
            System.out.println(sb.toString());

        return sb.toString();
    }

    public void stopMapping() {
        // Remove the mapping entry from hosts file
        try {
            updateHostsFile(false);
        } catch (IOException e) {
            e.printStackTrace();
        }

        for (int i=0; i<sessions.size(); i++) {
            PortListener session = (PortListener)sessions.get(i);
            session.close();
        }

        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean hasPortChanges() {
        return portsChanged;
    }

    public ConnectionInfo snapshot() {
        ConnectionInfo info = new ConnectionInfo(hostName, localAddress);
        ArrayList list = new ArrayList(sessions.size());

        for (int i=0; i<sessions.size(); i++) {
            PortListener session = (PortListener)sessions.get(i);
            list.add(new int[] {session.getPort(), session.getLocalPort()});
        }

        info.setEntries(list);
        return info;
    }

    // Get hosts file full path
    private String getHostsFilePath() {
        if (System.getProperty("os.name").startsWith("Windows")) {
            try {
                Process p = Runtime.getRuntime().exec("cmd /c echo %windir%");
                p.waitFor();
                InputStream is = p.getInputStream();
                byte[] buf = new byte[is.available()];
                is.read(buf);
                is.close();

                String windir = new String(buf, "UTF-8");
                if (windir.endsWith("\r\n"))
                    windir = windir.substring(0, windir.length()-2);
                return windir + "\\system32\\drivers\\etc\\hosts";
            } catch (Exception e) {
                return "C:\\windows\\system32\\drivers\\etc\\hosts";
            }
        } else {
            return "/etc/hosts";
        }
    }

    // Collect the ports already listening on all interfaces
    private HashMap[] getListeningPorts() {
        HashMap tcpPorts = new HashMap();
        HashMap udpPorts = new HashMap();

        HashMap[] maps = new HashMap[2];
        maps[0] = tcpPorts;
        maps[1] = udpPorts;

        if (System.getProperty("os.name").startsWith("Windows")) {
            try {
                Process p = Runtime.getRuntime().exec("netstat -an");
                BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String line = null;
                while ((line=in.readLine())!=null) {
                    if (line.startsWith("  TCP    ")) {
                        String addrPort = line.substring(9, Math.min(24, line.length())).trim();
                        if (addrPort.startsWith("0.0.0.0:")) {
                            String port = addrPort.substring(8);
                            tcpPorts.put(port, port);
                        }
                    } else if (line.startsWith("  UDP    ")) {
                        String addrPort = line.substring(9, Math.min(24, line.length())).trim();
                        if (addrPort.startsWith("0.0.0.0:")) {
                            String port = addrPort.substring(8);
                            udpPorts.put(port, port);
                        }
                    }
                }
                in.close();
                p.waitFor();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return maps;
    }

    private boolean isIpAddress(String addr) {
        // Validate hostname to see if it is an IP address
        StringTokenizer parser = new StringTokenizer(addr, ".");
        if (parser.countTokens()!=4)
            return false;

        int d;
        for (int i=0; i<4; i++) {
            try {
                d = Integer.parseInt(parser.nextToken());
                if (d<0 || d>255)
                    return false;
            } catch (Exception e) {
                return false;
            }
        }

        return true;
    }

    // Add or remove the local address entry in the hosts file
    private void updateHostsFile(boolean add) throws IOException {
        if (hostIsIp) {
            int pos = localAddress.lastIndexOf('.');
            hostsTag = "rap_" + localAddress.substring(pos+1);
        } else
            hostsTag = hostName;

        if (add) {
            if (!isHostsToken(hostsTag))
                throw new IOException("Invalid host name: " + hostsTag.trim());

            // Append a tag to host file
            PrintWriter out = new PrintWriter(new FileWriter(hostsFile, true));
            out.println("\r\n" + localAddress + "\t" + hostsTag);
            out.close();
        } else {
            // Bak up hosts file
            File oriFile = new File(hostsFile);
            File bakFile = new File(hostsFile + ".bak");
            bakFile.delete();
            oriFile.renameTo(bakFile);

            // Open hosts file for read
            BufferedReader in = new BufferedReader(new FileReader(bakFile));

            PrintWriter out = null;
            boolean done = false;
            try {
                // Create a writer fot new hosts file output
                out = new PrintWriter(new FileWriter(hostsFile));

                // Write the other lines in orignial hosts file out
                String line;
                boolean blank = false;
                while ((line=in.readLine())!=null) {
                    if (line.trim().length()==0) {
                        if (blank)
                            continue;
                        blank = true;
                    } else
                        blank = false;

                    if (!line.trim().startsWith(localAddress + "\t" + hostsTag))
                        out.println(line);
                }
                done = true;
            } finally {
                if (out!=null)
                    out.close();
                try {
                    in.close();
                } finally {
                    if (!done) {
                        // Restore the original hosts file
                        oriFile.delete();
                        bakFile.renameTo(oriFile);
                    }
                }
            }

            bakFile.delete();
        }
    }

    // A hosts file entry is one line of whitespace-separated fields, '#' starts a comment
    private static boolean isHostsToken(String s) {
        for (int i=0; i<s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c) || Character.isISOControl(c) || c=='#')
                return false;
        }
        return true;
    }

    private String chooseLocalAddress(ArrayList tcpPorts,
                               ArrayList udpPorts,
                               HashMap[] mappedPorts
                               ) throws TunnelException {
        // Loop through all of port listeners to find
        // an available local address
        PortListener session;
        int port;
        String localPort;

        for (int i=0; i<tcpPorts.size(); i++) {
            localPort = (String)tcpPorts.get(i);
            port = Integer.parseInt(localPort);

            // Setting up TCP listener
            session = new PortListener(serverUrl,
                                       PortListener.TYPE_TCP,
                                       port,
                                       connection,
                                       mappedPorts[0].get(localPort)!=null,
                                       debug);
            sessions.add(session);
        }

        // Setting up UPD listener
        for (int i=0; i<udpPorts.size(); i++) {
            localPort = (String)udpPorts.get(i);
            port = Integer.parseInt(localPort);

            session = new PortListener(serverUrl,
                                       PortListener.TYPE_UDP,
                                       port,
                                       connection,
                                       mappedPorts[1].get(localPort)!=null,
                                       debug);
            sessions.add(session);
        }

        for (int i=1; i<255; i++) {
            boolean success = true;
            String localAddr = "127.10.0." + i;

            if (udpPorts.size()>0)
                localAddr = "127.0.0.1";

            for (int j=0; j<sessions.size(); j++) {
                session = (PortListener)sessions.get(j);
                if (!(success = session.bind(localAddr)))
                    break;
            }

            if (success) {
                return localAddr;
            } else {
                if (udpPorts.size()>0)
                    break;
            }
        }

        return null;
    }

    private void startThreads() {
        for (int i=0; i<sessions.size(); i++) {
            PortListener session = (PortListener)sessions.get(i);
            new Thread(session).start();
        }
    }
}
