/*
 * Sets up local port forwarding for a tunnel session. connect parses the listener ports and binds
 * every forwarder on one loopback address. It starts each forwarder on its own thread, opens one
 * socket to the server as a check, and appends a hosts-file line mapping a name to that address.
 * It then returns a report. disconnect removes that line and closes the forwarder sockets. The two
 * methods share forwarders, boundIp, hostsTag and hostsFilePath, so connect must run first.
 */
package com.zaldavex.vpnclient;

import com.zaldavex.io.IoHelper;
import com.zaldavex.net.tunnel.TunnelConnector;
import com.zaldavex.net.tunnel.TunnelException;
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

public class VpnManager{
    private URL url;
    private String listeners;
    private String connection;
    private String hostName;
    private boolean debug;

    private String localAddresses;
    private String remoteAddresses;
    private boolean connected;
    private boolean portConflict;
    private String hostsFilePath;
    private String hostsTag;
    private String boundIp;
    private boolean hostIsIp;

    /**
     * Holds PortForwarder objects, filled by chooseLocalIp: TCP ports first, then UDP, each in
     * listener order.
     */
    private ArrayList forwarders = new ArrayList();

    public VpnManager(URL url, String listeners, String connection, String hostName, boolean debug){
	this.url = url;
	this.listeners = listeners;
	this.connection = connection;
	this.hostName = hostName;
	this.debug = debug;
    }

    public String connect() throws TunnelException, java.io.IOException{

	hostsFilePath = findHostsFile();
	hostIsIp = isValidIpv4(hostName);
	HashMap[] assignedPorts = scanListeningPorts();

	String tcpListeners = null;
	String udpListeners = null;
	// The listener format is "tcp;tcp|udp;udp". For example, "80;443|53" gives TCP "80;443" and
	// UDP "53". Only an index above 0 splits the string, so a leading '|' leaves the whole string
	// as the TCP list.
	int pipeIndex = listeners.indexOf('|');
	if(pipeIndex > 0){
	    tcpListeners = listeners.substring(0, pipeIndex);
	    udpListeners = listeners.substring(pipeIndex + 1);
	}else{
	    tcpListeners = listeners;
	}
	StringTokenizer t = new StringTokenizer(tcpListeners, ";");
	ArrayList tcpPorts = new ArrayList();
	while(t.hasMoreTokens()){
	    String s = t.nextToken();
	    // Port 20 is dropped from the TCP list.
	    if(!"20".equals(s)){
		tcpPorts.add(s);
	    }
	}
	ArrayList udpPorts = new ArrayList();
	if(udpListeners != null){
	    t = new StringTokenizer(udpListeners, ";");
	    while(t.hasMoreTokens()){
		String s = t.nextToken();
		udpPorts.add(s);
	    }
	}

	// chooseLocalIp creates and binds the forwarders; it returns null when no candidate address
	// let all of them bind.
	boundIp = chooseLocalIp(tcpPorts, udpPorts, assignedPorts);

	if(boundIp == null){
	    System.out.println("Cannot start listener.");
	    throw new java.io.IOException("Cannot start listener.");
	}

	// Forwarders are started only after binding succeeded, and before the server is contacted.
	startForwarders();

	/* Connect to server. */
	Socket s = null;
	try{
	    TunnelConnector connector = new TunnelConnector(url, connection);
	    s = connector.connect();
	}catch(java.io.IOException ioe){
	    if(debug) ioe.printStackTrace();
	    throw new java.io.IOException(Messages.serverSetupFailed);
	}finally{
	    // s never outlives this block. A failure is rethrown as an IOException carrying
	    // Messages.serverSetupFailed, and the original trace is printed only in debug mode.
	    IoHelper.closeSocket(s);
	}

	StringBuffer b = new StringBuffer();
	StringBuffer sb = new StringBuffer();
	StringBuffer sb2 = new StringBuffer();
	for(int i=0; i<forwarders.size(); i++){
	    PortForwarder pf = (PortForwarder)forwarders.get(i);
	    // A conflict means a forwarder ended up on a port other than the one requested.
	    if(pf.getPort() != pf.getBoundPort()){
		portConflict = true;
		break;
	    }
	}
	/* Without its hosts file entry the host name does not resolve: the address is to be used. */
	boolean hostsUpdated = true;
	// A hosts-file failure is not fatal; it only switches the report to telling the user to
	// connect by address.
	try{
	    updateHostsFile(true);
	}catch(java.io.IOException ioe){
	    ioe.printStackTrace();
	    hostsUpdated = false;
	}
	if(portConflict){
	    /* Port conflict occurred. */
	    b.append(Messages.portConflictMessage + "\r\n");
	}else{
	    // Message priority: a port conflict first, then a bare IP host or a missing hosts entry,
	    // otherwise the ready message.
	    if(hostIsIp || !hostsUpdated){
		b.append(Messages.useAddressPrefix + boundIp + Messages.useAddressSuffix + "\r\n");
	    }else{
		b.append(Messages.applicationReady + "\r\n\r\n");
	    }
	}
	b.append(Messages.clientMapping + "\r\n");
	for(int i=0; i<forwarders.size(); i++){
	    PortForwarder pf = (PortForwarder)forwarders.get(i);
	    localAddresses = hostName + ":" + pf.getPort();
	    remoteAddresses = boundIp + ":" + pf.getBoundPort();
	    b.append("\t" + localAddresses + "\t-->\t" + remoteAddresses + "\r\n");
	    sb.append(localAddresses + "|");
	    sb2.append(remoteAddresses + "|");
	}
	// Strips the trailing '|', so "h:80|h:443|" becomes "h:80|h:443". This needs at least one
	// forwarder; with none, substring(0, -1) throws.
	localAddresses = sb.toString().substring(0, sb.toString().length() - 1);
	remoteAddresses = sb2.toString().substring(0, sb2.toString().length() - 1);

	connected = true;

	if (debug){
	    System.out.println(b.toString());
	}

	return b.toString();
    }

    public void disconnect(){
	try{
	    // Skips hosts cleanup when connect never chose an address.
	    if(boundIp != null) updateHostsFile(false);
	}catch(java.io.IOException ioe){
	    ioe.printStackTrace();
	}

	for(int i=0; i<forwarders.size(); i++){
	    PortForwarder pf = (PortForwarder)forwarders.get(i);
	    pf.closeSockets();
	}

	connected = false;
    }

    public boolean isConnected(){
	return connected;
    }

    public boolean hasPortConflict(){
	return portConflict;
    }

    /**
     * Each list item is int[]{requested port, bound port}.
     */
    public ConnectionInfo getPortMapping(){
	ConnectionInfo info = new ConnectionInfo(hostName, boundIp);
	ArrayList list = new ArrayList(forwarders.size());
	for(int i=0; i<forwarders.size(); i++){
	    PortForwarder pf = (PortForwarder)forwarders.get(i);
	    int[] item = new int[]{pf.getPort(), pf.getBoundPort()};
	    list.add(item);
	}
	info.setItems(list);

	return info;
    }

    private String findHostsFile(){
	if(!System.getProperty("os.name").startsWith("Windows")){ // Linux and unix/like system
	    return "/etc/hosts";
	}

	try{
	    // On Windows, asks cmd for %windir%. It reads whatever bytes are available after the
	    // process exits and strips a trailing CRLF. Any exception falls back to the default path
	    // below.
	    Process p = Runtime.getRuntime().exec("cmd /c echo %windir%");
	    p.waitFor();
	    InputStream os = p.getInputStream();
	    byte[] buffer = new byte[os.available()];
	    os.read(buffer);
	    os.close();

	    String windir = new String(buffer, "UTF-8");
	    
	    if(windir.endsWith("\r\n")){
		windir = windir.substring(0, windir.length() - 2);
	    }
	    return windir + "\\system32\\drivers\\etc\\hosts";
	    
	}catch(Exception e){
	    return "C:\\windows\\system32\\drivers\\etc\\hosts";
	}
    }

    /**
     * maps[0] holds TCP ports and maps[1] UDP ports, keyed and valued by the port string, for
     * sockets listening on 0.0.0.0. On other systems both maps stay empty.
     */
    private HashMap[] scanListeningPorts(){
	HashMap[] maps = new HashMap[2];
	maps[0] = new HashMap();
	maps[1] = new HashMap();

	if(System.getProperty("os.name").startsWith("Windows")){
	    try{
		Process p = Runtime.getRuntime().exec("netstat -an");
		BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line = null;
		while((line = r.readLine()) != null){
		    if(line.startsWith("  TCP    ")){
			String localIp = line.substring(9, Math.min(24, line.length())).trim();
			if(localIp.startsWith("0.0.0.0:")){
			    String localPort = localIp.substring(8);
			    maps[0].put(localPort, localPort);
			}
		    }else if(line.startsWith("  UDP    ")){
			String localIp = line.substring(9, Math.min(24, line.length())).trim();
			if(localIp.startsWith("0.0.0.0:")){
			    String localPort = localIp.substring(8);
			    maps[1].put(localPort, localPort);
			}
		    }
		}
		r.close();
		p.waitFor();
	    }catch(Exception e){
		e.printStackTrace();
	    }
	}

	return maps;

    }

    /**
     * Needs exactly four dot-separated tokens, each 0 to 255. StringTokenizer skips empty tokens,
     * so "1..2.3.4" also passes.
     */
    private boolean isValidIpv4(String ip){
	StringTokenizer t = new StringTokenizer(ip, ".");
	if(t.countTokens() != 4) return false;
	for(int i=0; i<4; i++){
	    try{
		int v = Integer.parseInt(t.nextToken());
		if(v < 0 || v > 255) return false;
	    }catch(Exception e){
		return false;
	    }
	}
	return true;
    }

    private void updateHostsFile(boolean add) throws java.io.IOException{
	if(hostIsIp){
	    int b = boundIp.lastIndexOf('.');
	    hostsTag = "rap_" + boundIp.substring(b + 1);
	}else{
	    hostsTag = hostName;
	}

	if(!isHostsEntryName(hostsTag)){
	    throw new java.io.IOException("Invalid host name for hosts file entry.");
	}

	if(add){
	    // Appends in append mode, with a leading CRLF so the entry starts on its own line.
	    PrintWriter out = new PrintWriter(new FileWriter(hostsFilePath, true));
	    out.println("\r\n" + boundIp + "\t" + hostsTag);
	    out.close();
	}else{ // Remove artificial host names
	    // Renames hosts to hosts.bak, then rewrites hosts from the backup. It drops the added
	    // entry and collapses runs of blank lines. The backup is deleted only after a successful
	    // rewrite.
	    File f = new File(hostsFilePath);
	    File b = new File(hostsFilePath + ".bak");
	    b.delete();
	    f.renameTo(b);
	    
	    BufferedReader in = new BufferedReader(new FileReader(b));
	    PrintWriter out = null;
	    try{
		out = new PrintWriter(new FileWriter(hostsFilePath));
		String line = null;
		boolean lastIsBlank = false;
		while((line = in.readLine()) != null){
		    // Collapse consecutive blank lines
		    if(line.trim().length() == 0){
			if(lastIsBlank){
			    continue;
			}else{
			    lastIsBlank = true;
			}
		    }else{
			lastIsBlank = false;
		    }
		    
		    // Skip added line starts with ip
		    if(line.trim().startsWith(boundIp + "\t" + hostsTag)){

		    }else{
			// A line is dropped when its trimmed text starts with boundIp, a tab and the tag; this
			// is a prefix match.
			out.println(line);
		    }
		}
	    }catch(java.io.IOException ioe){
		// On a read or write error, closes both files, deletes the partial hosts file and restores
		// the backup before rethrowing.
		if(out != null) out.close();
		out = null;
		in.close();
		f.delete();
		b.renameTo(f);
		throw ioe;
	    }finally{
		in.close();
		if(out != null) out.close();
	    }
	    b.delete();
	}

    }

    /**
     * Rejects empty names and any space, whitespace or control character, since each would break
     * the single "ip<TAB>name" line.
     */
    private boolean isHostsEntryName(String name){
	if(name == null || name.length() == 0) return false;
	for(int i=0; i<name.length(); i++){
	    char c = name.charAt(i);
	    if(c <= ' ' || c == 127 || Character.isWhitespace(c) || Character.isISOControl(c)) return false;
	}
	return true;
    }

    private String chooseLocalIp(ArrayList tcpPorts, ArrayList udpPorts, HashMap[] assignedPorts) throws TunnelException{

	/* Find available listener ports. */
	for(int i=0; i<tcpPorts.size(); i++){
	    String item = (String)tcpPorts.get(i);
	    int port = Integer.parseInt(item);
	    // The last argument flags whether netstat already showed this port listening on 0.0.0.0.
	    PortForwarder f = new PortForwarder(url, PortForwarder.TCP_MODE, port, connection, assignedPorts[0].get(item) != null, debug);
	    forwarders.add(f);
	}
	for(int i=0; i<udpPorts.size(); i++){
	    String item = (String)udpPorts.get(i);
	    int port = Integer.parseInt(item);
	    PortForwarder f = new PortForwarder(url, PortForwarder.UDP_MODE, port, connection, assignedPorts[1].get(item) != null, debug);
	    forwarders.add(f);
	}

	for(int i=1; i<255; i++){
	    boolean allAvailable = true;
	    String item = "127.10.0." + i;
	    if(udpPorts.size() > 0) item = "127.0.0.1";
	    for(int j=0; j<forwarders.size(); j++){
		PortForwarder f = (PortForwarder)forwarders.get(j);
		allAvailable = f.bind(item);
		if(!allAvailable) break;
	    }
	    if(allAvailable){
		return item;
	    }else{
		if(udpPorts.size() > 0) break;
	    }
	}

	return null;
    }

    private void startForwarders(){
	for(int i=0; i<forwarders.size(); i++){
	    PortForwarder f = (PortForwarder)forwarders.get(i);
	    // Each forwarder runs on its own new thread.
	    new Thread(f).start();
	}
    }

    /**
     * Both getters return null before connect and pipe-joined "host:port" lists after it.
     */
    public String getLocalAddresses(){
	return localAddresses;
    }

    public String getRemoteAddresses(){
	return remoteAddresses;
    }
}
