/*
 * Applies host network settings by rewriting system configuration files directly: the resolver
 * nameserver, the default gateway entries, and a per-interface script that is followed by taking
 * the interface down and up. Each setter reports failure by returning false rather than throwing.
 * computeNetwork and computeBroadcast derive dotted IPv4 addresses for the interface script.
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

public class NetworkConfig {

	// returns true if success
	public static boolean setDnsServer(String nameserver) {
		PrintWriter out = null;
		try {
			if (nameserver != null && nameserver.length() > 0) {

				// The file is rewritten only when the requested server differs from the DNS_SERVER
				// setting, and a null or empty argument returns true with nothing written. The new
				// file holds just one nameserver line and replaces all previous content.
				String oldNameserver = SystemConfig.getSetting("DNS_SERVER");
				if (!oldNameserver.equals(nameserver)) {
					out = new PrintWriter(new FileWriter("/etc/resolv.conf"));
					out.println("nameserver " + nameserver);
					out.close();
				}
			}
			return true;
		}
		catch (IOException ie) {
			if (out != null) out.close();
			return false;
		}

	}

	// returns true if success
	public static boolean setGateway(String interfaceName, String gateway) {
		BufferedReader in = null;
		PrintWriter out = null;
		try {
			in = new BufferedReader(new FileReader("/etc/sysconfig/network"));
			String line = null;
			ArrayList result = new ArrayList();
			boolean ifSet = false;
			boolean gwSet = false;

			while ((line = in.readLine()) != null) {
				// Every existing line with either key is replaced. A null argument leaves that
				// key's lines untouched and never adds one.
				if (line.startsWith("GATEWAY_IF=") && interfaceName != null) {
					ifSet = true;
					line = "GATEWAY_IF=" + interfaceName;
				}
				else if (line.startsWith("GATEWAY=") && gateway != null) {
					gwSet = true;
					line = "GATEWAY=" + gateway;
				}
				result.add(line);
			}

			in.close();
			in = null;

			// Keys that were absent from the file are appended at the end.
			if (!gwSet && gateway != null) {
				result.add("GATEWAY=" + gateway);
			}
			if (!ifSet && interfaceName != null) {
				result.add("GATEWAY_IF=" + interfaceName);
			}

			// update file
			out = new PrintWriter(new FileWriter("/etc/sysconfig/network"));
			for (int i=0; i< result.size(); i++) {
				out.println((String) result.get(i));
			}

			return true;
		}
		catch (IOException ie) {
			return false;
		}
		finally {
			try {
				if (in != null) in.close();
			}
			catch (IOException ie) {}

			// Closing the writer also flushes the rewritten lines to the file.
			if (out != null) out.close();
		}
	}

	public static boolean configureInterface(String interfaceName, String ipAddress,
			String netmask, String gateway) {

		PrintWriter out = null;

		try {
			// Returns false for an unknown interface. When the address, the netmask and the
			// gateway (compared with the value ipConfig.getHostName returns) all match, it returns
			// true without touching the file or the interface.
			IpConfig ipConfig = SystemConfig.findNetworkInterface(interfaceName);
			if (ipConfig == null) {
				return false;
			}

			// only when changes made
			if (!ipConfig.getIpAddress().equals(ipAddress) ||
					!ipConfig.getNetmask().equals(netmask) ||
					(gateway == null && ipConfig.getHostName() != null) ||
					(gateway != null && !gateway.equals(ipConfig.getHostName()))) {

				String network = computeNetwork(ipAddress, netmask);
				String broadcast = computeBroadcast(ipAddress, netmask);
				// The script is overwritten in full, and the GATEWAY line is left out for a null
				// or empty gateway.
				out = new PrintWriter(new FileWriter("/etc/sysconfig/network-scripts/ifcfg-" + interfaceName));

				out.println("DEVICE='" + interfaceName + "'");
				out.println("BOOTPROTO='none'");
				out.println("ONBOOT='yes'");
				out.println("TYPE='Ethernet'");
				out.println("USERCTL='no'");
				out.println("NETWORK='" + network + "'");
				out.println("BROADCAST='" + broadcast + "'");
				out.println("IPADDR='" + ipAddress + "'");
				if (gateway != null && gateway.length() > 0) {
					out.println("GATEWAY='" + gateway + "'");
				}
				out.println("NETMASK='" + netmask + "'");

				out.close();

				// Runs ifdown and then ifup so the new script takes effect. The script was closed
				// first, so it is complete before it is read.
				new ProcessRunner().runAndCapture("/etc/sysconfig/network-scripts/ifdown " + interfaceName);
				new ProcessRunner().runAndCapture("/etc/sysconfig/network-scripts/ifup " + interfaceName);
			}

			return true;
		}
		catch (Exception ie) {
			if (out != null) out.close();
			return false;
		}

	}

	public static String computeNetwork(String ip, String mask) throws UnknownHostException {

		byte [] ipValues = InetAddress.getByName(ip).getAddress();
		byte [] maskValues = InetAddress.getByName(mask).getAddress();
		int [] network = new int [4];
		for (int i=0; i<4; i++) {
			network[i] = ipValues[i] & maskValues[i];
			if (network[i] < 0)  network[i] = network[i] + 256;
		}
		return "" + network[0] + "." + network[1] + "." + network[2] + "." + network[3];
	}

	public static String computeBroadcast(String ip, String mask) throws UnknownHostException {

		byte [] ipValues = InetAddress.getByName(ip).getAddress();
		byte [] maskValues = InetAddress.getByName(mask).getAddress();
		int [] bcast = new int [4];
		for (int i=0; i<4; i++) {
			bcast[i] = ((ipValues[i] & maskValues[i]) | (~maskValues[i])) & 0xff;
		}
		return "" + bcast[0] + "." + bcast[1] + "." + bcast[2] + "." + bcast[3];
	}


}
