package com.zaldavex.vps.admin.util;

import com.zaldavex.vps.util.ProcessRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * Utility methods for invoking native OS tools.
 */
public class NetTools {

    /**
     * Returns the current route set from the OS.  The returned value is an array
     * of the same type of record {@link RouteEntry}.
     * @return The current route set from the OS.  The returned value is an array
     *         of the same type of record {@link RouteEntry}.
     */
    public static RouteEntry[] listRoutes() throws IOException {
        // Execute the command depending on the operating system we are running on
        Process process = null;
        if (System.getProperty("os.name").startsWith("Linux")) {
            process = Runtime.getRuntime().exec("/sbin/route");
        }
        else {
            process  = Runtime.getRuntime().exec("route print");
        }

        BufferedReader routeReader = new BufferedReader(
                new InputStreamReader(process.getInputStream()));
        String line = null;
        boolean containsRoutesInfo = false;
        LinkedHashMap<RouteEntry,RouteEntry> routes =
                new LinkedHashMap<RouteEntry,RouteEntry>();
        while((line=routeReader.readLine()) != null) {
            if (System.getProperty("os.name").startsWith("Linux")) {
                // Ignore header lines and the default route
                if (line.startsWith("Kernel IP routing table") ||
                        line.startsWith("Destination") ||
                        line.startsWith("default")) {
                    continue;
                }
                // Destination     Gateway         Genmask         Flags Metric Ref    Use Iface
                String[] data = line.trim().split("(\\s+)");
                if (data.length != 8) {
                    System.out.println(line);
                    continue;
                }
                RouteEntry route = new RouteEntry(
                        data[0], data[2], data[1], data[4], data[7]);
                routes.put(route, route);
            }
            else {
                // Route print command output for windows. For example:
                //  IPv4 Route Table
                //  ===========================================================================
                //  Active Routes:
                //  Network Destination Netmask Gateway Interface Metric
                //  0.0.0.0 0.0.0.0 10.10.62.1  10.10.62.31 261
                //  10.10.62.0  255.255.255.0   On-link  10.10.62.31 261
                if (line.startsWith("Network Destination")) {
                    containsRoutesInfo = true;
                    continue;
                }
                else if (line.startsWith("Default Gateway:")) {
                    containsRoutesInfo = false;
                }
                if (!containsRoutesInfo) {
                    continue;
                }
                String[] data = line.trim().split("(\\s+)");
                if (data.length != 5) {
                    System.out.println(line);
                    continue;
                }
                // For windows the device attribute in the route entry will contain
                // the network interface instead of a device
                RouteEntry route = new RouteEntry(
                        data[0], data[1], data[2], data[4], data[3]);
                routes.put(route, route);
            }

        }
        routeReader.close();
        // Load routes that are stored to persist after reboots
        if (System.getProperty("os.name").startsWith("Linux")
                && new File("/etc/rc.d/rc.local").exists()) {
            BufferedReader rcReader = new BufferedReader(new FileReader(
                "/etc/rc.d/rc.local"));
            while((line=rcReader.readLine()) != null) {
                if (line.startsWith("/sbin/route add")) {
                    RouteEntry route = parseRouteLine(line);
                    if (route != null) {
                        // Check if route is in collection. If so, mark it as persistent
                        // otherwise add the entry to the collection
                        RouteEntry routeInList = routes.get(route);
                        if (routeInList != null) {
                            routes.remove(routeInList);
                            routeInList.setPersistent(true);
                            routes.put(routeInList, routeInList);
                        }
                        else {
                            routes.put(route, route);
                        }
                    }
                }
            }
            rcReader.close();
        }
        return routes.keySet().toArray(new RouteEntry[routes.size()]);
    }

    /**
     * Add a route to the system and save it in configuration for persistency.
     * 
     * @param route entry to add.
     * @return an empty array on success, otherwise the output of the failed route command.
     */
    public static String[] addRoute(RouteEntry route)
            throws IOException, InterruptedException {
        if (!System.getProperty("os.name").startsWith("Linux")) {
            // Only Linux is supported
            return new String[0];
        }
        if (!isPlainArgument(route.destination) || !isPlainArgument(route.netmask) ||
                !isPlainArgument(route.gateway) ||
                (route.metric != null && route.metric.length() > 0 && !isPlainArgument(route.metric)) ||
                (route.device != null && route.device.length() > 0 && !isPlainArgument(route.device))) {
            throw new IOException("Invalid route");
        }
        // Add new route to operating system. Build command
        StringBuffer sb = new StringBuffer();
        sb.append("/sbin/route add -net ");
        sb.append(route.destination);
        sb.append(" netmask ");
        sb.append(route.netmask);
        sb.append(" gw ");
        sb.append(route.gateway);
        if (route.metric != null && route.metric.length() > 0) {
            sb.append(" metric ");
            sb.append(route.metric);
        }
        if (route.device != null && route.device.length() > 0) {
            sb.append(" dev ");
            sb.append(route.device);
        }
        ProcessRunner pr = new ProcessRunner();
        pr.runWithTimeout(sb.toString());
        // Check exit status code and send error message if different from 0
        if (pr.getExitCode() == 0) {
            // Store route under /etc/rc.d/rc.local
            // Create new file whose content is the old file plus the new
            // /sbin/route command if it is not already stored.
            File newFile = new File("/etc/rc.d/rc.local.tmp");
            PrintWriter pw = new PrintWriter(new FileWriter(newFile));
            String line = null;
            boolean isRouteStored = false;
            File oldFile = new File("/etc/rc.d/rc.local");
            if (oldFile.exists()) {
                BufferedReader br = new BufferedReader(new FileReader(oldFile));
                while((line = br.readLine()) != null) {
                    // Copy current line to the new file
                    pw.println(line);
                    // Check if route is already stored
                    if (line.startsWith("/sbin/route add")) {
                        RouteEntry routeInFile = parseRouteLine(line);
                        if (route.equals(routeInFile)) {
                            isRouteStored = true;
                        }
                    }
                }
                br.close();
            }
            // If the route was not persisted (not found in the old file) then
            // persist new rule
            if (!isRouteStored) {
                pw.println(sb);
            }
            pw.close();
            // Get the new file ready to be used
            new ProcessRunner().runAndCapture("/bin/chmod +x /etc/rc.d/rc.local.tmp");
            // Replace old file
            oldFile.delete();
            newFile.renameTo(oldFile);

            return new String[0];
        }
        else {
            return pr.getOutputLines();
        }
    }

    /**
     * Remove routes identified by persistency ids. If some route does not exists then
     * ignore action for the route to remove.
     * @param persistencyIds is a list of persistency ids of routes to remove.
     */
    public static void removeRoutes(HashSet persistencyIds) throws IOException {
        if (!System.getProperty("os.name").startsWith("Linux")) {
            // Only Linux is supported
            return;
        }
        // Create new file (using java only) where we will be adding the persisted routes
        // that were not removed
        File newFile = new File("/etc/rc.d/rc.local.tmp");
        PrintWriter pw = new PrintWriter(new FileWriter(newFile));
        String line = null;
        File oldFile = new File("/etc/rc.d/rc.local");
        if (oldFile.exists()) {
            BufferedReader br = new BufferedReader(new FileReader(oldFile));
            while((line = br.readLine()) != null) {
                boolean deleteLine = false;
                if (line.startsWith("/sbin/route add")) {
                    RouteEntry routeInFile = parseRouteLine(line);
                    if (routeInFile != null) {
                        // Check if route id has been chosen to be removed
                        if (persistencyIds.contains((routeInFile.hashCode() & 0x7fffffff) + "")) {
                            // Remove route dynamically while we are at it
                            try {
                                new ProcessRunner().runWithTimeout("/sbin/route del" + line.substring(15));
                            } catch(Exception e) {
                                // Ignore exception
                            }
                            // Mark as avoid rewriting line (for persistency)
                            deleteLine = true;
                        }
                    }
                }

                if (!deleteLine) {
                    // Keep line for persistency
                    pw.println(line);
                }
            }
            br.close();
        }
        pw.close();

        // Replace old file
        oldFile.delete();
        newFile.renameTo(oldFile);
    }
    
    /**
     * Pings the specified host.
     * @param host The host to be pinged.
     */
    public static String[] ping(String host) throws IOException {
        if (!isPlainArgument(host)) {
            throw new IOException("Invalid host: " + host);
        }
    	// Execute the command depending on the operating system we are running on
        ProcessRunner pr = null;
        if (System.getProperty("os.name").startsWith("Linux")) {
        	pr = new ProcessRunner(3000,3);
            pr.runWithTimeout("/bin/ping " + host);
        }
        else {
        	pr = new ProcessRunner(Long.MAX_VALUE,Integer.MAX_VALUE);
        	pr.runWithTimeout("ping " + host);
        }
        
        return pr.getOutputLines();
    }
    
    /**
     * Traceroutes the specified host.
     * @param host The host to be traceroute.
     */
    public static String[] traceroute(String host) throws IOException {
        if (!isPlainArgument(host)) {
            throw new IOException("Invalid host: " + host);
        }
        ProcessRunner pr = new ProcessRunner(Long.MAX_VALUE,Integer.MAX_VALUE);
        // Build the command to be executed
        if (!System.getProperty("os.name").startsWith("Linux")) {
            pr.runWithTimeout("tracert " + host);
        }
        else {
            // Use traceroute
            if (new File("/bin/traceroute").exists()) {
                pr.runWithTimeout("/bin/traceroute " + host);
            }
            // Check another common location for traceroute
            else {
                pr.runWithTimeout("/usr/sbin/traceroute " + host);
            }
        }
        return pr.getOutputLines();
    }

    /**
     * Captures network packets from the specified interface or protocol.
     * @param intOrAll Interface to capture packets from or "All" if protocol is specified.
     * @param protocol Protocol to filter captured packets.
     * @return output of tcpdump.
     */
    public static String[] captureTraffic(String intOrAll, String protocol) {
        // Only Linux is supported for tcpdump
        ProcessRunner pr = new ProcessRunner(20000,Integer.MAX_VALUE);
        if (System.getProperty("os.name").startsWith("Linux")) {
            // Build command to execute
            String cmd = "/usr/sbin/tcpdump -c 10"; // Capture at most 10 packets
            if (intOrAll != null && intOrAll.length() > 0) {
                if (!isPlainArgument(intOrAll)) {
                    return pr.getOutputLines();
                }
                cmd = cmd + " -i " + intOrAll;
            }
            if (protocol != null && protocol.length() > 0) {
                String[] tokens = protocol.trim().split("\\s+");
                for (int i = 0; i < tokens.length; i++) {
                    if (tokens[i].startsWith("-")) {
                        return pr.getOutputLines();
                    }
                }
                cmd = cmd + " " + protocol;
            }
            try {
                pr.runWithTimeout(cmd);
            }
            catch (Exception e) {
                // Do nothing
            }
        }
        return pr.getOutputLines();
    }

    /**
     * Return the route record by parsing a line from route repository on disk.
     *
     * @param line information to parse.
     * @return the route record by parsing a line from the route repository.
     */
    private static RouteEntry parseRouteLine(String line) {
        // Line example: /sbin/route add -net 0.0.0.0 netmask 255.255.255.0 gw 10.10.50.1 metric 5 dev eth0
        return parseRouteTokens(line);
    }

    /**
     * Return true if the value can be passed as a single, non-option command argument.
     *
     * @param value the value to check.
     * @return true if the value is non-empty, does not start with '-' and has no whitespace or shell metacharacter.
     */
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

    private static RouteEntry parseRouteTokens(String line) {
        String[] data = line.trim().split(" ");
        if (data.length < 8) {
            return null;
        }
        RouteEntry route = new RouteEntry();
        route.persistent = true;
        route.destination = data[3];
        route.netmask = data[5];
        route.gateway = data[7];
        for (int i=0; i<(data.length-8)/2; i++) {
            if ("metric".equals(data[2 * i + 8])) {
                route.metric = data[2 * i + 9];
            }
            else if ("dev".equals(data[2 * i + 8])) {
                route.device = data[2 * i + 9];
            }
        }
        return route;
    }

    /**
     * Represents a route information that is stored in the OS. The information is
     * composed by destination, netmask, gateway, metric and device.
     */
    public static final class RouteEntry {
        String destination;
        String netmask;
        String gateway;
        String metric;
        String device;
        boolean persistent;

        public RouteEntry() {
            super();
        }

        public RouteEntry(String destination, String netmask, String gateway,
                          String metric, String device) {
            super();
            this.destination = destination;
            this.netmask = netmask;
            this.gateway = gateway;
            this.metric = metric;
            this.device = device;
        }

        public String getDestination() {
            return destination;
        }

        public void setDestination(String destination) {
            this.destination = destination;
        }

        public String getNetmask() {
            return netmask;
        }

        public void setNetmask(String netmask) {
            this.netmask = netmask;
        }

        public String getGateway() {
            return gateway;
        }

        public void setGateway(String gateway) {
            this.gateway = gateway;
        }

        public String getMetric() {
            return (metric == null ? "0" : metric);
        }

        public void setMetric(String metric) {
            this.metric = metric;
        }

        public String getDevice() {
            return (device == null ? "" : device);
        }

        public void setDevice(String device) {
            this.device = device;
        }

        public boolean isPersistent() {
            return persistent;
        }

        public void setPersistent(boolean persistent) {
            this.persistent = persistent;
        }

        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || !(obj instanceof RouteEntry)) {
                return false;
            }
            RouteEntry other = (RouteEntry) obj;
            return destination.equals(other.destination) && netmask.equals(other.netmask) &&
                    gateway.equals(other.gateway);
        }

        public int hashCode() {
            return destination.hashCode()+netmask.hashCode()+gateway.hashCode();
        }
    }
}
