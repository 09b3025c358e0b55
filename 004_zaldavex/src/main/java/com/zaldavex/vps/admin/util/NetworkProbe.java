/*
 * Reads the routing table by running the system route command and parsing its text. On Linux it
 * merges in route lines from the startup script /etc/rc.d/rc.local, flagging those routes as
 * static, and it adds or deletes routes both live and in that script. It also wraps ping,
 * traceroute and a short tcpdump capture. Host, route and interface values pass isPlainArgument
 * before reaching a command line. Script edits are written to a .tmp copy that is renamed over the
 * original.
 */
package com.zaldavex.vps.admin.util;

import com.zaldavex.vps.util.SystemCall;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.LinkedHashMap;

public class NetworkProbe {
  /**
   * Identity is network, mask and gateway only. Metric, device and static flag are ignored, so
   * routes differing only in device count as one.
   */
  public static final class RouteEntry {
    String network;
    String subnetMask;
    String gateway;
    String metric;
    String dev;
    boolean staticRoute;

    public RouteEntry() {
    }

    public RouteEntry(String network, String subnetMask, String gateway,
        String metric, String dev) {
      this.network = network;
      this.subnetMask = subnetMask;
      this.gateway = gateway;
      this.metric = metric;
      this.dev = dev;
    }

    public String getNetwork() {
      return network;
    }

    public void setNetwork(String network) {
      this.network = network;
    }

    public String getSubnetMask() {
      return subnetMask;
    }

    public void setSubnetMask(String subnetMask) {
      this.subnetMask = subnetMask;
    }

    public String getGateway() {
      return gateway;
    }

    public void setGateway(String gateway) {
      this.gateway = gateway;
    }

    public String getMetric() {
      // Reports "0" when no metric was parsed.
      return metric == null ? "0" : metric;
    }

    public void setMetric(String metric) {
      this.metric = metric;
    }

    public String getDev() {
      return dev == null ? "" : dev;
    }

    public void setDev(String dev) {
      this.dev = dev;
    }

    public boolean isStaticRoute() {
      return staticRoute;
    }

    public void setStaticRoute(boolean staticRoute) {
      this.staticRoute = staticRoute;
    }

    public boolean equals(Object o) {
      if (this == o) {
        return true;
      } else if (o != null && o instanceof RouteEntry) {
        RouteEntry r2 = (RouteEntry) o;
        return network.equals(r2.network) && subnetMask.equals(r2.subnetMask)
            && gateway.equals(r2.gateway);
      } else {
        return false;
      }
    }

    public int hashCode() {
      // routeDelete receives this value masked with 0x7FFFFFFF, as a decimal string.
      return network.hashCode() + subnetMask.hashCode() + gateway.hashCode();
    }
  }

  public static RouteEntry[] readRouteEntry() throws IOException {
    BufferedReader br = null;
    String command = null;

    // read
    if (System.getProperty("os.name").startsWith("Linux")) {
      command = "/sbin/route";
    } else {
      command = "route print";
    }

    Process proc = Runtime.getRuntime().exec(command);
    br = new BufferedReader(new InputStreamReader(proc.getInputStream()));

    String l = null;
    // Windows: only lines between "Network Destination" and "Default Gateway:" are routes
    boolean outsideTable = true;
    // Keyed by route identity, so duplicates collapse. A later put with an equal key keeps the
    // first key object, and keySet returns keys, so the first-seen route wins.
    LinkedHashMap<RouteEntry, RouteEntry> hm = new LinkedHashMap<RouteEntry, RouteEntry>();
    while ((l = br.readLine()) != null) {
      if (System.getProperty("os.name").startsWith("Linux")) {
        // The route starting "default" is skipped along with the headers.
        if (l.startsWith("Kernel IP routing table")
            || l.startsWith("Destination") || l.startsWith("default")) {
          // header
          continue;
        }
        // Linux columns are Destination, Gateway, Genmask, Flags, Metric, Ref, Use, Iface. Indices
        // 0, 2, 1, 4 and 7 give network, mask, gateway, metric and device.
        String fields[] = l.trim().split("(\\s+)");
        if (fields.length != 8) {
          // skip unexpected lines
          System.out.println(l);
          continue;
        }
        RouteEntry re = new RouteEntry(fields[0], fields[2], fields[1],
            fields[4], fields[7]);
        hm.put(re, re);
      } else {
        if (l.startsWith("Network Destination")) {
          outsideTable = false;
          continue;
        } else if (l.startsWith("Default Gateway:")) {
          // The closing line itself is skipped, because the flag is already reset before the check
          // below.
          outsideTable = true;
        }

        if (!outsideTable) {
          String fields[] = l.trim().split("(\\s+)");
          if (fields.length != 5) {
            // skip unexpected lines
            System.out.println(l);
            continue;
          }
          // Windows columns are destination, netmask, gateway, interface and metric, so fields[4]
          // is the metric and fields[3] the device.
          RouteEntry re = new RouteEntry(fields[0], fields[1], fields[2],
              fields[4], fields[3]);
          hm.put(re, re);
        }
      }
    }
    br.close();

    if (System.getProperty("os.name").startsWith("Linux")
        && new File("/etc/rc.d/rc.local").exists()) {
      // read /etc/rc.d/rc.local
      br = new BufferedReader(new FileReader("/etc/rc.d/rc.local"));
      while ((l = br.readLine()) != null) {
        if (!l.startsWith("/sbin/route add")) {
          continue;
        }
        RouteEntry re = parseEntry(l);
        if (re != null) {
          RouteEntry rer = hm.get(re);
          if (rer != null) {
            // Remove and then put moves the flagged entry to the end of the iteration order.
            // Script-only routes enter flagged, because parseEntry sets the flag.
            hm.remove(rer);
            rer.setStaticRoute(true);
            hm.put(rer, rer);
          } else {
            hm.put(re, re);
          }
        }
      }
      br.close();
    }
    return hm.keySet().toArray(new RouteEntry[hm.size()]);
  }

  /**
   * Returns an empty array on success or off Linux, and otherwise the failed command's output
   * lines. The script is rewritten only after the live add exits with 0.
   */
  public static String[] routeAdd(RouteEntry e) throws IOException,
      InterruptedException {
    if (!System.getProperty("os.name").startsWith("Linux")) {
      // only supported on Linux
      return new String[0];
    }
    String cmd = routeAddCommand(e);
    SystemCall sc = new SystemCall();
    sc.exec(cmd);

    if (sc.getExitValue() == 0) {
      // success
      File f = new File("/etc/rc.d/rc.local.tmp");
      PrintWriter pw = new PrintWriter(new FileWriter(f));

      boolean exists = false;
      f = new File("/etc/rc.d/rc.local");
      if (f.exists()) {
        BufferedReader br = new BufferedReader(new FileReader(f));
        String l = null;
        while ((l = br.readLine()) != null) {
          pw.println(l);
          if (l.startsWith("/sbin/route add")) {
            // Equality ignores metric and device, so an existing line with the same network, mask
            // and gateway stops the new line from being appended.
            if (e.equals(parseEntry(l))) {
              exists = true;
            }
          }
        }
        br.close();
      }
      if (!exists) {
        pw.println(cmd);
      }
      pw.close();
      // Makes the copy executable before it replaces the original.
      new SystemCall().runCommand("/bin/chmod +x /etc/rc.d/rc.local.tmp");

      f.delete();
      f = new File("/etc/rc.d/rc.local.tmp");
      f.renameTo(new File("/etc/rc.d/rc.local"));
      return new String[0];
    } else {
      // failed
      return sc.getResult();
    }
  }

  /**
   * The route add command line for the entry (its rc.local line as well), or
   * an IOException when a field is not one plain argument.
   */
  public static String routeAddCommand(RouteEntry e) throws IOException {
    if (!isPlainArgument(e.network) || !isPlainArgument(e.subnetMask)
        || !isPlainArgument(e.gateway)
        || (e.metric != null && e.metric.length() > 0 && !isPlainArgument(e.metric))
        || (e.dev != null && e.dev.length() > 0 && !isPlainArgument(e.dev))) {
      throw new IOException("Invalid route");
    }
    StringBuffer cmd = new StringBuffer();
    // Token positions match parseEntry. "/sbin/route add -net N netmask M gw G" splits into tokens
    // 0–7, with N, M and G at indices 3, 5 and 7.
    cmd.append("/sbin/route add -net ").append(e.network);
    cmd.append(" netmask ").append(e.subnetMask);
    cmd.append(" gw ").append(e.gateway);
    if (e.metric != null && e.metric.length() > 0) {
      cmd.append(" metric ").append(e.metric);
    }
    if (e.dev != null && e.dev.length() > 0) {
      cmd.append(" dev ").append(e.dev);
    }
    return cmd.toString();
  }

  /**
   * Each id is the decimal form of hashCode() & 0x7FFFFFFF for a route line in the script.
   * Matching lines are deleted live and dropped from the script, even if the delete fails. All
   * other lines are copied through unchanged.
   */
  public static void routeDelete(HashSet<String> routeIds) throws IOException {
    if (!System.getProperty("os.name").startsWith("Linux")) {
      // only supported on Linux
      return;
    }
    File f = new File("/etc/rc.d/rc.local.tmp");
    PrintWriter pw = new PrintWriter(new FileWriter(f));

    f = new File("/etc/rc.d/rc.local");
    if (f.exists()) {
      BufferedReader br = new BufferedReader(new FileReader(f));
      String l = null;
      while ((l = br.readLine()) != null) {
        if (l.startsWith("/sbin/route add")) {
          RouteEntry re = parseEntry(l);
          if (re != null && routeIds.contains("" + (re.hashCode() & 0x7FFFFFFF))) {
            try {
              // substring(15) removes the 15 characters of "/sbin/route add", so the delete reuses
              // the same arguments.
              new SystemCall().exec("/sbin/route del" + l.substring(15));
            } catch (Exception e) {
              // ignore
            }
            continue;
          }
        }
        pw.println(l);
      }
      br.close();
    }
    pw.close();

    f.delete();
    f = new File("/etc/rc.d/rc.local.tmp");
    f.renameTo(new File("/etc/rc.d/rc.local"));
  }

  public static String[] ping(String host) throws IOException {
    if (!isPlainArgument(host)) {
      throw new IOException("Invalid host: " + host);
    }
    SystemCall sc = null;
    if (System.getProperty("os.name").startsWith("Linux")) {
      // Linux ping runs with no count option, under these SystemCall settings.
      sc = new SystemCall(3 * 1000l, 3);
      sc.exec("/bin/ping " + host);
    } else {
      sc = new SystemCall(Long.MAX_VALUE, Integer.MAX_VALUE);
      sc.exec("ping " + host);
    }
    return sc.getResult();
  }

  public static String[] tracert(String host) throws IOException {
    if (!isPlainArgument(host)) {
      throw new IOException("Invalid host: " + host);
    }
    SystemCall sc = new SystemCall(Long.MAX_VALUE, Integer.MAX_VALUE);
    if (!System.getProperty("os.name").startsWith("Linux")) {
      sc.exec("tracert " + host);
    } else {
      // Uses whichever of the two traceroute paths exists.
      if (new File("/bin/traceroute").exists()) {
        sc.exec("/bin/traceroute " + host);
      } else {
        sc.exec("/usr/sbin/traceroute " + host);
      }
    }
    return sc.getResult();
  }

  /**
   * Captures at most 10 packets. Invalid input returns the result of a SystemCall that never ran.
   * For example, interface "eth0" with options "port 80" runs "/usr/sbin/tcpdump -c 10 -i eth0
   * port 80".
   */
  public static String[] tcpdump(String interfaceName, String customOptions) {
    SystemCall sc = new SystemCall(20 * 1000l, Integer.MAX_VALUE);
    if (System.getProperty("os.name").startsWith("Linux")) {
      String cmd = "/usr/sbin/tcpdump -c 10"; // capture 10 packets
      if (interfaceName != null && interfaceName.length() > 0) {
        if (!isPlainArgument(interfaceName)) {
          return sc.getResult();
        }
        cmd += " -i " + interfaceName;
      }
      if (customOptions != null && customOptions.length() > 0) {
        // Any token starting with "-" rejects the options, so they can add only filter words.
        String[] tokens = customOptions.trim().split("\\s+");
        for (int i = 0; i < tokens.length; i++) {
          if (tokens[i].startsWith("-")) {
            // options are not for the admin to add
            return sc.getResult();
          }
        }
        cmd += " " + customOptions;
      }
      try {
        sc.exec(cmd);
      } catch (Exception e) {
        // ignore
      }
    }
    return sc.getResult();
  }

  /** True for a value that goes on a command line as one argument and no option. */
  private static boolean isPlainArgument(String value) {
    if (value == null || value.length() == 0 || value.startsWith("-")) {
      return false;
    }
    for (int i = 0; i < value.length(); i++) {
      if (Character.isWhitespace(value.charAt(i))
          || "|&;<>()$`\\\"'*?[]{}#~!".indexOf(value.charAt(i)) >= 0) {
        return false;
      }
    }
    return true;
  }

  /**
   * Splits on single spaces, so a double space shifts the positions. Returns null for fewer than
   * eight tokens.
   */
  private static RouteEntry parseEntry(String l) {
    String fields[] = l.trim().split(" ");
    if (fields.length < 8) {
      return null;
    }
    RouteEntry re = new RouteEntry();
    re.staticRoute = true;
    re.network = fields[3];
    re.subnetMask = fields[5];
    re.gateway = fields[7];
    // optional "keyword value" pairs after the gateway
    for (int i = 0; i < (fields.length - 8) / 2; i++) {
      if ("metric".equals(fields[2 * i + 8])) {
        re.metric = fields[2 * i + 9];
        continue;
      }
      if ("dev".equals(fields[2 * i + 8])) {
        re.dev = fields[2 * i + 9];
        continue;
      }
    }
    return re;
  }
}
