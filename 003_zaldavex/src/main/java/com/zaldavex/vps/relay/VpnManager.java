/*
 * Holds one shared instance that loads VPN settings from the database and, when run as a thread,
 * launches the helmvpn program with arguments built from them and drains its output until it
 * exits. recreate stops that process and swaps in a new instance, since a Thread can be started
 * only once; the caller must start the new one. applyFirewall, separate from the process,
 * generates an iptables shell script from the network interfaces, an optional default.sh and the
 * rules in fw.xml, then runs it on Linux.
 */
package com.zaldavex.vps.relay;

import com.zaldavex.io.StreamUtil;
import com.zaldavex.vps.util.DebugScheme;
import com.zaldavex.vps.util.IpConfig;
import com.zaldavex.vps.util.NamedValue;
import com.zaldavex.vps.util.SystemConfig;
import com.zaldavex.vps.util.XmlUtil;
import com.zaldavex.vps.util.db.DatabaseManager;
import com.zaldavex.vps.util.db.DbException;
import com.zaldavex.vps.util.db.ServerInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class VpnManager extends Thread {

    /**
     * run passes the port to helmvpn as the separate literal "30011", so changing this constant
     * alone does not move it.
     */
    public static final int port = 30011;

    private static VpnManager instance = new VpnManager();

    private String serverNetwork;
    private String serverNetmask;
    private ArrayList routes;
    private ArrayList dnsServers;
    private ArrayList winsServers;
    private String domain;

    private Process process;

    private boolean enabled;

    public static VpnManager getInstance() {
	return instance;
    }

    /**
     * Stops the running process and creates a new instance when the VPN attributes changed.
     */
    public static VpnManager recreate(boolean vpnAttributesChanged) {
	if (vpnAttributesChanged) {
	    instance.stopProcess();
	    try {
		// Pauses a second after destroy before building the new instance; an interrupt just cuts
		// the wait short.
		sleep(1000);
	    } catch (Exception e) {
		//do nothing
	    }
	    instance = new VpnManager();
	}
	return instance;
    }

    /**
     * The lists are created first so run can count arguments even if loading stops early; an empty
     * server list or a null first entry leaves enabled false.
     */
    private VpnManager() {
	routes = new ArrayList();
	dnsServers = new ArrayList();
	winsServers = new ArrayList();

	DatabaseManager dbm = null;
	try {
	    dbm = DatabaseManager.getInstance();
	    ArrayList vpns = dbm.getServers(0, 1, "'VPN'");
	    if (vpns.size() < 1) {
		return;
	    }
	    ServerInfo vpn = (ServerInfo) vpns.get(0);
	    if (vpn == null) {
		return;
	    }

	    serverNetwork = vpn.getValue(4);
	    serverNetmask = vpn.getValue(6);
	    String extraConfig = vpn.getValue(10);
	    if (extraConfig != null) {
		// Lines are split on CRLF and matched by prefix; other lines are ignored, and a later
		// DOMAIN: line overrides an earlier one. Example: "ROUTE:x" adds "x", which run pushes as
		// "route x".
		String[] configuration = extraConfig.split("\r\n");
		for (int i = 0; i < configuration.length; i++) {
		    if (configuration[i].startsWith("ROUTE:")) {
			String route = configuration[i].substring("ROUTE:".length());
			routes.add(route);
		    } else if (configuration[i].startsWith("DNS:")) {
			String dns = configuration[i].substring("DNS:".length());
			dnsServers.add(dns);
		    } else if (configuration[i].startsWith("WINS:")) {
			String wins = configuration[i].substring("WINS:".length());
			winsServers.add(wins);
		    } else if (configuration[i].startsWith("DOMAIN:")) {
			domain = configuration[i].substring("DOMAIN:".length());
		    }
		}
	    }

	    // The loop returns early, keeping enabled true, only if a supported server is named "VPN";
	    // otherwise the line after it clears the flag.
	    enabled = true;

	    ArrayList servers = SystemConfig.getSupportedServers();
	    for (int i = 0; i < servers.size(); i++) {
		NamedValue server = (NamedValue) servers.get(i);
		if (server.getName().equals("VPN")) {
		    return;
		}
	    }

	    enabled = false;
	} catch (DbException e) {
	    e.printStackTrace();
	} finally {
	    if (dbm != null) {
		dbm.close();
	    }
	}
    }

    public void run() {
	try {
	    if (!enabled) {
		return;
	    }

	    String dataFolder = System.getProperty("catalina.home") + File.separator + "data" + File.separator;

	    // On Windows every backslash in the data folder is doubled (the regex matches one, the
	    // replacement writes two), so C:\srv\data\ becomes C:\\srv\\data\\. Elsewhere any running
	    // helmvpn is killed first, and waitFor lets the kill finish before the new start; failures
	    // are ignored.
	    if (System.getProperty("os.name").startsWith("Windows")) {
		// here replace "\" with "\\"
		dataFolder = dataFolder.replaceAll("\\\\", "\\\\\\\\");
	    } else {
		// try to kill previous process
		try {
		    Process killer = Runtime.getRuntime().exec("killall helmvpn");
		    killer.waitFor();
		} catch (Exception e) {
		    //do nothing
		}
	    }

	    // Boolean.valueOf gives false for null or anything but "true" in any case; true selects
	    // the persistent address pool (three arguments) over --duplicate-cn (one).
	    boolean fixIp = Boolean.valueOf(SystemConfig.getSetting("FIX_IP")).booleanValue();

	    Runtime runtime = Runtime.getRuntime();
	    // Must match the assignments below exactly: 29 fixed slots, two per route, DNS and WINS
	    // entry, two for a domain, and 3 or 1 for fixIp. Example: 2 routes, 1 DNS server, no WINS,
	    // no domain and fixIp false give 29 + 4 + 2 + 1 = 36. Too few slots throws
	    // ArrayIndexOutOfBoundsException; too many leaves nulls that make exec throw.
	    int argCount = 29 + routes.size() * 2 + dnsServers.size() * 2 + winsServers.size() * 2
		    + (domain == null ? 0 : 2) + (fixIp ? 3 : 1);
	    String[] args = new String[argCount];
	    int index = 0;
	    args[index++] = System.getProperty("catalina.home") + File.separator + "bin" + File.separator + "helmvpn";
	    args[index++] = "--local";
	    args[index++] = "localhost";
	    args[index++] = "--port";
	    args[index++] = "30011";
	    args[index++] = "--proto";
	    args[index++] = "tcp-server";
	    args[index++] = "--dev";
	    args[index++] = "tap";
	    args[index++] = "--server";
	    args[index++] = serverNetwork;
	    args[index++] = serverNetmask;
	    args[index++] = "--ca";
	    args[index++] = dataFolder + "ca";
	    args[index++] = "--cert";
	    args[index++] = dataFolder + "cert";
	    args[index++] = "--key";
	    args[index++] = dataFolder + "key";
	    args[index++] = "--dh";
	    args[index++] = dataFolder + "dh";
	    if (fixIp) {
		args[index++] = "--ifconfig-pool-persist";
		args[index++] = dataFolder + "vpn_ip.txt";
		args[index++] = "10";
	    } else {
		args[index++] = "--duplicate-cn";
	    }
	    args[index++] = "--keepalive";
	    args[index++] = "10";
	    args[index++] = "120";
	    args[index++] = "--max-clients";
	    args[index++] = "100";

	    if (DebugScheme.hasMidBits()) {
		args[index++] = "--verb";
		args[index++] = "6";
		args[index++] = "--mute";
		args[index++] = "20";
	    } else {
		args[index++] = "--verb";
		args[index++] = "0";
		args[index++] = "--mute";
		args[index++] = "0";
	    }

	    for (int i = 0; i < routes.size(); i++) {
		args[index++] = "--push";
		args[index++] = "route " + (String) routes.get(i);
	    }
	    for (int i = 0; i < dnsServers.size(); i++) {
		args[index++] = "--push";
		args[index++] = "dhcp-option DNS " + (String) dnsServers.get(i);
	    }
	    for (int i = 0; i < winsServers.size(); i++) {
		args[index++] = "--push";
		args[index++] = "dhcp-option WINS " + (String) winsServers.get(i);
	    }
	    if (domain != null) {
		args[index++] = "--push";
		args[index++] = "dhcp-option DOMAIN " + domain;
	    }

	    if (DebugScheme.hasMidBits()) {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < args.length; i++) {
		    out.append(args[i]);
		    out.append(" ");
		}
		System.out.println(out.toString());
	    }
	    // An argument array runs the program without a shell, so a value containing spaces, such
	    // as a pushed route, stays one argument.
	    process = runtime.exec(args);

	    InputStream response = process.getInputStream();
	    int size = 0;
	    byte[] buffer = new byte[2048];
	    // Reading stdout until it closes keeps the child from stalling on a full pipe and blocks
	    // this thread for the life of the process; output is echoed only in debug mode.
	    while ((size = response.read(buffer)) >= 0) {
		if (DebugScheme.hasMidBits()) {
		    System.out.write(buffer, 0, size);
		}
	    }
	    int code = process.waitFor();
	    if (code < 0 && DebugScheme.isDebugEnabled()) {
		System.out.println("Failed to start helmvpn, errorCode: " + code);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    public void stopProcess() {
	try {
	    if (process != null) {
		process.destroy();
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Writes fw.sh and runs it on Linux.
     */
    public void applyFirewall() {
	try {
	    if (System.getProperty("os.name").startsWith("Linux")) {
		// write firewall script into fw.sh
		writeFirewallScript();

		String script = System.getProperty("catalina.home") + File.separator + "data" + File.separator + "fw.sh";
		File entity = new File(script);
		// Runs whatever fw.sh exists, which may come from an earlier call if writeFirewallScript
		// returned without writing.
		if (entity.exists()) {
		    Runtime runtime = Runtime.getRuntime();
		    String[] args = new String[2];
		    args[0] = "/bin/sh";
		    args[1] = script;
		    Process p = runtime.exec(args);

		    InputStream response = p.getInputStream();
		    int size = 0;
		    byte[] buffer = new byte[2048];
		    while ((size = response.read(buffer)) >= 0) {
			if (DebugScheme.hasMidBits()) {
			    System.out.write(buffer, 0, size);
			}
		    }
		    int code = p.waitFor();
		    if (code < 0 && DebugScheme.isDebugEnabled()) {
			System.out.println("Failed to start firewall, errorCode: " + code);
		    }
		}
	    }
	} catch (IOException e) {
	    e.printStackTrace();
	} catch (InterruptedException e) {
	    e.printStackTrace();
	}
    }

    /**
     * Writes the iptables script fw.sh from default.sh, the network interfaces
     * and the rules in fw.xml.
     */
    private void writeFirewallScript() {
	InputStream fis = null;
	try {
	    ArrayList interfaces = SystemConfig.getNetworkInterfaces();
	    boolean hasEnabledInterface = false;
	    for (int i = 0; i < interfaces.size(); i++) {
		IpConfig ipc = (IpConfig) interfaces.get(i);
		if (ipc.isEnabled()) {
		    hasEnabledInterface = true;
		    break;
		}
	    }
	    File entity = new File(System.getProperty("catalina.home") + File.separator + "data" + File.separator
		    + "fw.xml");
	    File dft = new File(System.getProperty("catalina.home") + File.separator + "data" + File.separator
		    + "default.sh");
	    // Returns without writing only when there is no enabled interface, no fw.xml and no
	    // default.sh; any one of them produces a script.
	    if (!hasEnabledInterface && !entity.exists() && !dft.exists()) {
		return;
	    }

	    PrintWriter out = new PrintWriter(new FileWriter(System.getProperty("catalina.home") + File.separator
		    + "data" + File.separator + "fw.sh"));
	    out.println("#!/bin/sh");
	    //forward policies
	    out.println("#======================================");
	    out.println("#FORWARD POLICIES:");
	    out.println("#======================================");

	    //default policy
	    out.println("#Default Policy");
	    // The filter table is flushed before anything is added, so each run rebuilds the rules;
	    // default.sh, if present, is then sourced into the same shell.
	    out.println("/sbin/iptables -F");

	    if (dft.exists()) {
		out.println(". " + shellQuote(System.getProperty("catalina.home") + File.separator + "data"
			+ File.separator + "default.sh"));
	    }

	    // rules for Network Address Translation
	    for (int i = 0; i < interfaces.size(); i++) {
		// Enabled interfaces get a SNAT rule to their own address; disabled ones get the same rule
		// deleted, removing one added on an earlier run.
		IpConfig ipc = (IpConfig) interfaces.get(i);
		if (ipc.isEnabled()) {
		    String eth = ipc.getName();
		    String ip = ipc.getIpAddress();
		    out.println("iptables -t nat -A POSTROUTING -o " + shellQuote(eth) + " -j SNAT --to " + shellQuote(ip));
		} else {
		    String eth = ipc.getName();
		    String ip = ipc.getIpAddress();
		    out.println("iptables -t nat -D POSTROUTING -o " + shellQuote(eth) + " -j SNAT --to " + shellQuote(ip));
		}
	    }

	    //custom policy
	    if (entity.exists()) {
		fis = new FileInputStream(entity);
		Document doc = XmlUtil.parseDocument(fis);
		// The input is closed right after parsing and nulled so the finally block has nothing left
		// to close.
		fis.close();
		fis = null;
		Element root = doc.getDocumentElement();

		ArrayList rules = XmlUtil.getChildElements(root, "Rule");
		for (int i = 0; i < rules.size(); i++) {
		    Element rule = (Element) rules.get(i);

		    // getAttribute returns "" for a missing attribute, so the length checks below skip
		    // absent fields.
		    String action = rule.getAttribute("Action");
		    String destMode = rule.getAttribute("DestMode");
		    String dest = rule.getAttribute("Dest");
		    String protoMode = rule.getAttribute("ProtoMode");
		    String proto = rule.getAttribute("Proto");
		    String destPortType = rule.getAttribute("DestPortType");
		    String destPortMode = rule.getAttribute("DestPortMode");
		    String destPort = rule.getAttribute("DestPort");
		    String destPortRangeMode = rule.getAttribute("DestPortRangeMode");
		    String destPortFrom = rule.getAttribute("DestPortFrom");
		    String destPortTo = rule.getAttribute("DestPortTo");

		    out.print("/sbin/iptables -A FORWARD -i tap0");

		    // Mode "1" matches the value and "2" negates it with "!"; any other mode, or an empty
		    // value, leaves the option out.
		    if (dest != null && dest.length() > 0) {
			if ("1".equals(destMode)) {
			    out.print(" -d " + shellQuote(dest));
			} else if ("2".equals(destMode)) {
			    out.print(" -d ! " + shellQuote(dest));
			}
		    }

		    if (proto != null && proto.length() > 0) {
			if ("1".equals(protoMode)) {
			    out.print(" -p " + shellQuote(proto));
			} else if ("2".equals(protoMode)) {
			    out.print(" -p ! " + shellQuote(proto));
			}
		    }

		    // DestPortType "0" uses the single DestPort; any other value uses the
		    // DestPortFrom:DestPortTo range, which needs both ends non-empty.
		    if ("0".equals(destPortType)) {
			if (destPort != null && destPort.length() > 0) {
			    if ("1".equals(destPortMode)) {
				out.print(" --dport " + shellQuote(destPort));
			    } else if ("2".equals(destPortMode)) {
				out.print(" --dport ! " + shellQuote(destPort));
			    }
			}
		    } else {
			if (destPortFrom != null && destPortFrom.length() > 0 && destPortTo != null
				&& destPortTo.length() > 0) {
			    if ("1".equals(destPortRangeMode)) {
				out.print(" --dport " + shellQuote(destPortFrom + ":" + destPortTo));
			    } else if ("2".equals(destPortRangeMode)) {
				out.print(" --dport ! " + shellQuote(destPortFrom + ":" + destPortTo));
			    }
			}
		    }

		    // Action "0" accepts; every other value, including a missing one, drops. Example:
		    // Action 1, Proto tcp with mode 1, type 0, DestPort 80 with mode 2 writes
		    // "/sbin/iptables -A FORWARD -i tap0 -p 'tcp' --dport ! '80' -j DROP".
		    if ("0".equals(action)) {
			out.println(" -j ACCEPT");
		    } else {
			out.println(" -j DROP");
		    }
		}
	    }

	    out.close();
	} catch (SAXException e) {
	    e.printStackTrace();
	} catch (IOException e) {
	    e.printStackTrace();
	} finally {
	    StreamUtil.closeQuietly(fis);
	}
    }

    /**
     * Quotes a value as a single shell word.
     */
    private static String shellQuote(String value) {
	if (value == null) {
	    return "''";
	}
	// Single quotes stop the shell interpreting anything inside; each embedded quote becomes '\''
	// (close, escaped quote, reopen), so it's becomes 'it'\''s'. Null gives '', an empty word, so
	// the option still gets an argument.
	return "'" + value.replaceAll("'", "'\\\\''") + "'";
    }
}
