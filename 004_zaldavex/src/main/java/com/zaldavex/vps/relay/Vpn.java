/*
 * Runs a VPN server process and writes and runs an iptables firewall script for the relay host. A
 * single shared Vpn instance is built from the first 'VPN' server row in the database and its
 * EXTRA_INFO lines. When started as a thread, it builds the helmvpn command line and drains the
 * child's output until it exits. stopVpn destroys that child, and getInstance(true) uses it before
 * building a replacement. setupFirewall is separate: it writes fw.sh from the NAT settings of the
 * network interfaces, an optional default.sh and the rules in fw.xml, then runs it with /bin/sh.
 */
package com.zaldavex.vps.relay;

import com.zaldavex.io.IoHelper;
import com.zaldavex.vps.util.DebugScheme;
import com.zaldavex.vps.util.NameValuePair;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.VPSNetworkInterface;
import com.zaldavex.vps.util.XmlUtil;
import com.zaldavex.vps.util.db.DbException;
import com.zaldavex.vps.util.db.DbHelper;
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

/**
 * Each instance owns at most one helmvpn child process. The run method blocks for as long as that
 * process lives, so it is meant to be used through Thread.start.
 */
public class Vpn extends Thread
{
    /**
     * Passed to helmvpn as its --port value.
     */
    public static final int VPN_PORT = 30011;

    /**
     * Created eagerly, so loading the class already runs the database query in the constructor.
     */
    private static Vpn vpnThread = new Vpn();
    private String subnet;
    private String subnetMask;
    /**
     * Each route, dns and wins entry adds two arguments ("--push" and its value) to the command
     * line built in run.
     */
    private ArrayList<String> route = new ArrayList<String>();
    private ArrayList<String> dns = new ArrayList<String>();
    private ArrayList<String> wins = new ArrayList<String>();
    private String dnsSuffix;
    /**
     * Set by run when the process is launched and read by stopVpn, which may be called from
     * another thread.
     */
    private Process p;
    /**
     * Stays false unless the constructor finds a VPN server row and "VPN" is among VPSConfig's
     * supported types. In that case run returns at once.
     */
    private boolean vpnEnabled;

    public static Vpn getInstance()
    {
        return vpnThread;
    }

    /**
     * With restart true, destroys the current helmvpn child, waits a second and replaces the
     * shared instance with a fresh one that rereads the database. The new thread is not started
     * here; the caller must start it.
     */
    public static Vpn getInstance(boolean restart)
    {
        if (restart)
        {
            vpnThread.stopVpn();
            try
            {
                Thread.sleep(1000);
            }
            catch (Exception ex)
            {
            }
            vpnThread = new Vpn();
        }
        return vpnThread;
    }

    /**
     * Private, so instances come only from the static field and getInstance(true). Any early
     * return or DbException leaves vpnEnabled false, and the finally block still closes the
     * DbHelper on those paths.
     */
    private Vpn()
    {
        DbHelper dbHelper = null;
        try
        {
            dbHelper = DbHelper.getInstance();
            ServerInfo serverInfo = null;
            // Asks for servers filtered by the quoted type 'VPN' and uses only the first row
            // returned.
            ArrayList<ServerInfo> servers = dbHelper.getServers(0, 1, "'VPN'");

            if (servers.size() < 1)
            {
                return;
            }

            serverInfo = servers.get(0);

            if (serverInfo == null)
            {
                return;
            }

            // The server URL and URI columns are reused to hold the VPN subnet and its mask, which
            // become the two values after --server.
            this.subnet = serverInfo.get(ServerInfo.SERVER_URL);
            this.subnetMask = serverInfo.get(ServerInfo.SERVER_URI);

            String config = serverInfo.get(ServerInfo.EXTRA_INFO);
            if (config != null)
            {
                String[] splited = config.split("\r\n");
                for (int i=0; i < splited.length; i++)
                {
                    if (splited[i].startsWith("ROUTE:"))
                    {
                        this.route.add(splited[i].substring(6));
                    }
                    else if (splited[i].startsWith("DNS:"))
                    {
                        this.dns.add(splited[i].substring(4));
                    }
                    else if (splited[i].startsWith("WINS:"))
                    {
                        this.wins.add(splited[i].substring(5));
                    }
                    else if (splited[i].startsWith("DOMAIN:"))
                    {
                        // With several DOMAIN lines, the last one wins.
                        this.dnsSuffix = splited[i].substring(7);
                    }
                }
            }

            // Reached only with a server row, so enabling here and then disabling when "VPN" is
            // not a supported type gives the final flag.
            this.vpnEnabled = true;
            ArrayList<NameValuePair> supportedTypes = VPSConfig.getSupportedTypes();
            boolean found = false;
            for (int i=0; i < supportedTypes.size(); i++)
            {
                if (supportedTypes.get(i).getName().equals("VPN"))
                {
                    found = true;
                    break;
                }
            }
            if (!found)
            {
                this.vpnEnabled = false;
            }
        }
        catch (DbException ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if (dbHelper != null)
            {
                dbHelper.close();
            }
        }
    }

    public void run()
    {
        try
        {
            if (!this.vpnEnabled)
            {
                return;
            }

            // Key material and the IP pool file are expected in the data directory under
            // catalina.home.
            String caRoot = System.getProperty("catalina.home") + File.separator + "data" + File.separator;
            if (System.getProperty("os.name").startsWith("Windows"))
            {
                // The regex matches one backslash and the replacement writes two, so each
                // backslash in the path is doubled. For example, C:\srv\data\ becomes
                // C:\\srv\\data\\.
                caRoot = caRoot.replaceAll("\\\\", "\\\\\\\\");
            }
            else
            {
                try
                {
                    // On non-Windows hosts, any running helmvpn is killed before launching a new
                    // one. Failures, such as when there is nothing to kill, are ignored.
                    Runtime.getRuntime().exec("killall helmvpn").waitFor();
                }
                catch (Exception ex)
                {
                }
            }
            boolean fixIp = Boolean.valueOf(VPSConfig.getAttribute("FIX_IP")).booleanValue();
            
            // The fixed arguments are the program path plus the --local, --port, --proto, --dev,
            // --server (two values), --ca, --cert, --key, --dh, --keepalive (two values),
            // --max-clients, --verb and --mute options, 29 in all. For example, with 2 routes, 1
            // DNS, no suffix and FIX_IP false, the count is 29 + 6 + 1 = 36.
            Runtime runtime = Runtime.getRuntime();
            //29 common parameters
            int parameterCount = 29 + (this.route.size() + this.dns.size() + this.wins.size()) * 2;
            if (this.dnsSuffix != null)
            {
                parameterCount += 2;
            }
            if (fixIp)
            {
                parameterCount += 3;
            }
            else
            {
                parameterCount += 1;
            }
            // The array is sized exactly, so every option added below must also be counted above
            // or an index error follows.
            String[] commands = new String[parameterCount];
            int index = 0;
            commands[index++] = System.getProperty("catalina.home") + File.separator + "bin" + File.separator + "helmvpn";
            commands[index++] = "--local";
            commands[index++] = "localhost";
            commands[index++] = "--port";
            commands[index++] = new Integer(Vpn.VPN_PORT).toString();
            commands[index++] = "--proto";
            commands[index++] = "tcp-server";
            commands[index++] = "--dev";
            commands[index++] = "tap";
            commands[index++] = "--server";
            commands[index++] = this.subnet;
            commands[index++] = this.subnetMask;
            commands[index++] = "--ca";
            commands[index++] = caRoot + "ca";
            commands[index++] = "--cert";
            commands[index++] = caRoot + "cert";
            commands[index++] = "--key";
            commands[index++] = caRoot + "key";
            commands[index++] = "--dh";
            commands[index++] = caRoot + "dh";
            // FIX_IP true adds three arguments for persistent address assignment in vpn_ip.txt.
            // Otherwise it adds one, --duplicate-cn.
            if (fixIp)
            {
                commands[index++] = "--ifconfig-pool-persist";
                commands[index++] = caRoot + "vpn_ip.txt";
                commands[index++] = "10";
            }
            else
            {
                commands[index++] = "--duplicate-cn";
            }
            commands[index++] = "--keepalive";
            commands[index++] = "10";
            commands[index++] = "120";
            commands[index++] = "--max-clients";
            commands[index++] = "100";
            // Both branches add four arguments, so the debug setting does not change the count.
            if (DebugScheme.isDebugRelayEnabled())
            {
                commands[index++] = "--verb";
                commands[index++] = "6";
                commands[index++] = "--mute";
                commands[index++] = "20";
            }
            else
            {                
                commands[index++] = "--verb";
                commands[index++] = "0";
                commands[index++] = "--mute";
                commands[index++] = "0";
            }
            // The pushed values are taken as given from EXTRA_INFO and passed as single argv
            // entries, so no shell parsing applies.
            for (int i = 0; i < this.route.size(); i++)
            {
                commands[index++] = "--push";
                commands[index++] = "route " + this.route.get(i);
            }
            for (int i = 0; i < this.dns.size(); i++)
            {
                commands[index++] = "--push";
                commands[index++] = "dhcp-option DNS " + this.dns.get(i);
            }
            for (int i = 0; i < this.wins.size(); i++)
            {
                commands[index++] = "--push";
                commands[index++] = "dhcp-option WINS " + this.wins.get(i);
            }
            if (this.dnsSuffix != null)
            {
                commands[index++] = "--push";
                commands[index++] = "dhcp-option DOMAIN " + this.dnsSuffix;
            }
            // Prints the command line only in relay debug mode. Values are joined with spaces and
            // not quoted.
            if (DebugScheme.isDebugRelayEnabled())
            {
                StringBuffer sb = new StringBuffer();
                for (int i=0; i < commands.length; i++)
                {
                    sb.append(commands[i]).append(" ");
                }
                System.out.println(sb.toString());
            }
            // The exec call with an array starts the program directly, without a shell.
            this.p = runtime.exec(commands);
            InputStream in = this.p.getInputStream();
            byte b[] = new byte[2048];
            int bytes = 0;
            // Reading to end-of-stream keeps the child from blocking on a full stdout pipe. The
            // bytes are echoed only in relay debug mode, and the loop ends when the process closes
            // its output.
            while ((bytes = in.read(b)) >= 0)
            {
                if (DebugScheme.isDebugRelayEnabled())
                {
                    System.out.write(b, 0, bytes);
                }
            }
            // Only a negative exit status is reported, and only when general debug is on.
            int errorCode = p.waitFor();
            if (errorCode < 0)
            {
                if (DebugScheme.isDebugEnabled())
                {
                    System.out.println("Failed to start helmvpn, errorCode: " + errorCode);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing if run has not launched a process. Destroying the child makes the read loop in
     * run end, so the thread finishes.
     */
    public void stopVpn()
    {
        try
        {
            if (this.p != null)
            {
                this.p.destroy();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Acts only on hosts whose os.name starts with "Linux".
     */
    public void setupFirewall()
    {
        try
        {
            if (System.getProperty("os.name").startsWith("Linux"))
            {
                // The script may be left unwritten, so the existence check below decides whether
                // anything runs. Any fw.sh already in the data directory is run as found.
                this.generateShellScript();
                String filename = System.getProperty("catalina.home") + File.separator + "data" + File.separator + "fw.sh";
                File f = new File(filename);
                if (f.exists())
                {
                    Runtime runtime = Runtime.getRuntime();
                    // Runs the script through /bin/sh and drains its stdout the same way run does.
                    Process p = runtime.exec(new String[]{"/bin/sh", filename});
                    InputStream in = p.getInputStream();
                    byte b[] = new byte[2048];
                    int bytes = 0;
                    while ((bytes = in.read(b)) >= 0)
                    {
                        if (DebugScheme.isDebugRelayEnabled())
                        {
                            System.out.write(b, 0, bytes);
                        }
                    }
                    int errorCode = p.waitFor();
                    if (errorCode < 0)
                    {
                        if (DebugScheme.isDebugEnabled())
                        {
                            System.out.println("Failed to start firewall, errorCode: " + errorCode);
                        }
                    }
                }
            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        catch (InterruptedException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Writes fw.sh only when at least one interface has NAT enabled, or fw.xml or default.sh
     * exists. Otherwise it returns without touching the file.
     */
    private void generateShellScript()
    {
        boolean hasNat = false;
        InputStream in = null;

        try
        {
            ArrayList<VPSNetworkInterface> interfaces = VPSConfig.getNetworkInterfaces();
            for (int i=0; i < interfaces.size(); i++)
            {
                VPSNetworkInterface vpsni = interfaces.get(i);
                if (vpsni.isNatEnabled())
                {
                    hasNat = true;
                    break;
                }
            }

            File fw = new File(System.getProperty("catalina.home") + File.separator +
                "data" + File.separator + "fw.xml");
            File def = new File(System.getProperty("catalina.home") + File.separator +
                "data" + File.separator + "default.sh");

            if (!hasNat && !fw.exists() && !def.exists())
            {
                    return;
            }

            PrintWriter pw = new PrintWriter(new FileWriter(System.getProperty("catalina.home") + File.separator +
                "data" + File.separator + "fw.sh"));

            pw.println("#!/bin/sh");

            pw.println("#======================================");
            pw.println("#FORWARD POLICIES:");
            pw.println("#======================================");
            pw.println("#Default Policy");
            // Flushes the filter table before anything else, so the script rebuilds its rules on
            // each run instead of appending to old ones.
            pw.println("/sbin/iptables -F");

            // default.sh is sourced into the same shell, so its commands run after the flush and
            // before the NAT and FORWARD rules.
            if (def.exists())
            {
                pw.println(". " + System.getProperty("catalina.home") + File.separator +
                "data" + File.separator + "default.sh");
            }

            // Every interface gets a line: NAT-enabled ones append an SNAT rule and the others
            // delete a matching one, so a rule added while NAT was on is removed once it is off.
            for (int i=0; i < interfaces.size(); i++)
            {
                VPSNetworkInterface vpsni = interfaces.get(i);
                if (vpsni.isNatEnabled())
                {
                    String intfName = vpsni.getName();
                    String intfIp = vpsni.getIp();
                    pw.println("iptables -t nat -A POSTROUTING -o " +
                        shellQuote(intfName) + " -j SNAT --to " + shellQuote(intfIp));
                }
                else
                {
                    String intfName = vpsni.getName();
                    String intfIp = vpsni.getIp();
                    pw.println("iptables -t nat -D POSTROUTING -o " +
                        shellQuote(intfName) + " -j SNAT --to " + shellQuote(intfIp));
                }
            }

            if (fw.exists())
            {
                in = new FileInputStream(fw);
                Document doc = XmlUtil.parse(in);
                // The stream is set to null after closing so the finally block does not close it
                // again. If parsing throws first, the stream is still set and the finally block
                // closes it.
                in.close();
                in = null;
                // Each Rule child becomes one FORWARD rule for traffic entering tap0.
                ArrayList<Element> rules = XmlUtil.getChildElementByName(doc.getDocumentElement(), "Rule");
                for (int i=0; i < rules.size(); i++)
                {
                    Element rule = rules.get(i);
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

                    pw.print("/sbin/iptables -A FORWARD -i tap0");
                    if ((dest != null) && (dest.length() > 0))
                    {
                        // For the Dest, Proto, single-port and port-range matches, mode "1"
                        // matches the value and "2" negates it with "!". Any other mode, or an
                        // empty value, leaves that match out. DOM getAttribute returns an empty
                        // string for a missing attribute, which the length checks cover.
                        if ("1".equals(destMode))
                        {
                            pw.print(" -d " + shellQuote(dest));
                        }
                        else if ("2".equals(destMode))
                        {
                            pw.print(" -d ! " + shellQuote(dest));
                        }
                    }
                    if ((proto != null) && (proto.length() > 0))
                    {
                        if ("1".equals(protoMode))
                        {
                            pw.print(" -p " + shellQuote(proto));
                        }
                        else if ("2".equals(protoMode))
                        {
                            pw.print(" -p ! " + shellQuote(proto));
                        }
                    }
                    // DestPortType "0" uses DestPort. Any other type, including an empty one, uses
                    // DestPortFrom:DestPortTo, and only when both ends are present.
                    if ("0".equals(destPortType))
                    {
                        if (destPort != null && destPort.length() > 0)
                        {
                            if ("1".equals(destPortMode))
                            {
                                pw.print(" --dport " + shellQuote(destPort));
                            }
                            else if ("2".equals(destPortMode))
                            {
                                pw.print(" --dport ! " + shellQuote(destPort));
                            }
                        }
                    }
                    else
                    {
                        if ((destPortFrom != null && destPortFrom.length() > 0) &&
                            (destPortTo != null && destPortTo.length() > 0))
                        {
                            if ("1".equals(destPortRangeMode))
                            {
                                pw.print(" --dport " + shellQuote(destPortFrom + ":" + destPortTo));
                            }
                            else if ("2".equals(destPortRangeMode))
                            {
                                pw.print(" --dport ! " + shellQuote(destPortFrom + ":" + destPortTo));
                            }
                        }
                    }
                        
                    if ("0".equals(action))
                    {
                        pw.println(" -j ACCEPT");
                    }
                    else
                    {
                        pw.println(" -j DROP");
                    }
                }
            }
            // Closing flushes the buffered writer. Without it, setupFirewall could run a partly
            // written script.
            pw.close();
        }
        catch (SAXException ex)
        {
            ex.printStackTrace();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            // Closes fw.xml's stream only when parsing ended it early, since the normal path sets
            // it to null.
            IoHelper.closeInputStream(in);
        }
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' so the shell reads
     * it as one literal word. For example, it's becomes 'it'\''s', and null becomes 'null'.
     */
    private static String shellQuote(String value)
    {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }
}
