/*
 * Rewrites network configuration files under /etc and reports success as a boolean instead of
 * throwing. changeDns replaces the resolver file with a single nameserver line.
 * updateDefaultGateway edits the gateway keys of the network settings file in place.
 * updateNetworkInterface regenerates one interface's config file and then runs that interface's
 * ifdown and ifup scripts. It reads the current settings from VPSConfig to skip the work when
 * nothing changed, and uses getNetwork and getBroadcast to derive the NETWORK and BROADCAST values
 * from the address and mask.
 */
package com.zaldavex.vps.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class UpdateSystemFile {
	
	public static boolean changeDns(String dns) {
		PrintWriter pw = null;
		try {
			// The file is written only when dns is non-empty and differs from VPSConfig's
			// DNS_SERVER value; otherwise nothing is touched and the method still returns true.
			if (dns != null && dns.length() > 0 && ! VPSConfig.getAttribute("DNS_SERVER").equals(dns)) {
				// FileWriter truncates the file, so whatever the resolver file held before is
				// replaced by the one nameserver line.
				pw = new PrintWriter(new FileWriter("/etc/resolv.conf"));
				pw.println("nameserver " + dns);
				pw.close();
			}
			return true;
		}
		catch (IOException ioe) {
			if (pw != null) { pw.close(); }
			return false;
		}
	}
	
	public static boolean updateDefaultGateway(String interfaceName, String ip) {
		BufferedReader reader = null;
		PrintWriter pw = null;
		try {
			reader = new BufferedReader(new FileReader("/etc/sysconfig/network"));
			ArrayList<String> lines = new ArrayList<String> ();
			String line;
			boolean updated = false, interfaceFound = false;
			while ( (line = reader.readLine()) != null ) {
				// Every line with a matching key is rewritten, so duplicate keys all get the new
				// value; a null argument leaves that key's lines as they were.
				if (line.startsWith("GATEWAY_IF=") && interfaceName != null) {
					interfaceFound = true;
					line = "GATEWAY_IF=" + interfaceName;
				}
				else if (line.startsWith("GATEWAY=") && ip != null) {
					updated = true;
					line = "GATEWAY=" + ip;
				}
				lines.add(line);
			}
			
			reader.close();
			// Cleared so the finally block does not close the reader a second time.
			reader = null;
			
			if (! updated && ip != null) {
				lines.add("GATEWAY=" + ip);
			}
			
			if (! interfaceFound && interfaceName != null) {
				lines.add("GATEWAY_IF=" + interfaceName);
			}
			
			// The whole file is rewritten from the buffered lines, and the content reaches disk
			// when the finally block closes the writer.
			pw = new PrintWriter(new FileWriter("/etc/sysconfig/network"));
			for (int i = 0; i < lines.size(); i ++) {
				pw.println(lines.get(i));
			}
			return true;
		}
		catch (IOException ioe) {
			return false;
		}
		finally {
			try {
				if (reader != null) { reader.close(); }
			}
			catch (IOException ioe) {}
			if (pw != null) { pw.close(); }
		}
	}

	public static boolean updateNetworkInterface(String device, String ip, String mask, String defaultGateway) {
		PrintWriter pw = null;
		try {
			VPSNetworkInterface netInt = VPSConfig.getNetworkInterfaceByName(device);
			// An unknown device name fails without writing anything.
			if (netInt == null) {
				return false;
			}
			
			// Returns early when address, mask and gateway all match the stored interface; a null
			// gateway and a given one count as different.
			if (netInt.getIp().equals(ip) 
					&& netInt.getSubnetMask().equals(mask)
					&& ((defaultGateway == null && netInt.getDefaultGateway() == null)
							|| (defaultGateway != null && defaultGateway.equals(netInt.getDefaultGateway())))) {
				// Everything is exactly the same
				return true;
			}
			
			// Both values are derived before the file is opened, so an address or mask that
			// InetAddress cannot resolve throws here and leaves the existing config file intact.
			String network = getNetwork(ip, mask);
			String broadcast = getBroadcast(ip, mask);
			pw = new PrintWriter(new FileWriter("/etc/sysconfig/network-scripts/ifcfg-" + device));
			// Write values & close
			pw.println("DEVICE='" + device + "'");
			pw.println("BOOTPROTO='none'");
			pw.println("ONBOOT='yes'");
			pw.println("TYPE='Ethernet'");
			pw.println("USERCTL='no'");
			pw.println("NETWORK='" + network + "'");
			pw.println("BROADCAST='" + broadcast + "'");
			pw.println("IPADDR='" + ip + "'");
			// A null or empty gateway simply omits the GATEWAY line.
			if (defaultGateway != null && defaultGateway.length() > 0) {
				pw.println("GATEWAY='" + defaultGateway + "'");
			}
			pw.println("NETMASK='" + mask + "'");
			pw.close();

			// Now shutdown the interface & bring up again
			new SystemCall().runCommand("/etc/sysconfig/network-scripts/ifdown " + device);
			// The config file has already been replaced when these commands run, so an exception
			// from them returns false with the new file in place.
			new SystemCall().runCommand("/etc/sysconfig/network-scripts/ifup " + device);
			
			return true;
		}
		catch (Exception ioe) {
			// Any exception, including UnknownHostException from the address math, maps to false.
			if (pw != null) { pw.close(); }
			return false;
		}
	}
	
	public static String getNetwork(String ip, String mask) throws UnknownHostException {
		byte[] ipBytes = InetAddress.getByName(ip).getAddress();
		byte[] maskBytes = InetAddress.getByName(mask).getAddress();
		
		int [] netBytes = new int[4];
		
		for (int i = 0; i < 4; i ++) {
			netBytes[i] = ipBytes[i] & maskBytes[i];
			if (netBytes[i] < 0) { netBytes[i] += 256; }
		}
		
		return "" + netBytes[0] + "." + netBytes[1] + "." + netBytes[2] + "." + netBytes[3];
	}
	
	public static String getBroadcast(String ip, String mask) throws UnknownHostException {
		byte[] ipBytes = InetAddress.getByName(ip).getAddress();
		byte[] maskBytes = InetAddress.getByName(mask).getAddress();
		
		int [] netBytes = new int[4];
		
		for (int i = 0; i < 4; i ++) {
			netBytes[i] = ((ipBytes[i] & maskBytes[i]) | (~maskBytes[i])) & 0xFF;
		}
		
		return "" + netBytes[0] + "." + netBytes[1] + "." + netBytes[2] + "." + netBytes[3];
	}
}
