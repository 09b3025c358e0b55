/*
 * Wakes a machine over the network. It builds a Wake-on-LAN magic packet from a colon-separated
 * MAC address and sends it as UDP datagrams to a given broadcast address and port.
 */
package com.zaldavex.vps.util;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.StringTokenizer;

/**
 * Send WOL packets to specific computer
 *
 */
public class WakeOnLan {

	private static final int REPEAT_COUNT = 16;
	private static final int MAC_ADDRESS_LENGTH = 6;

	public static void sendMagicPacket(String macAddress, String brodcastAddress, int port) {

		// Create the packet
		byte[] magic = buildMagicPacket(macAddress);

		if (magic == null) {
			return;
		}

		try {

			// Create a broadcast IP address
			InetAddress broadcast = InetAddress
					.getByName(brodcastAddress);

			// Create a packet to be sent out
			DatagramPacket packet = new DatagramPacket(magic, magic.length,
					broadcast, port);

			// Create a socket to actually send packet
			DatagramSocket socket = new DatagramSocket();

			// The packet is sent three times because UDP gives no delivery guarantee.
			socket.send(packet);
			socket.send(packet);
			socket.send(packet);
			socket.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private static byte[] buildMagicPacket(String macAddress) {

		// Six 0xFF bytes followed by the MAC repeated sixteen times: 6 + 16*6 = 102 bytes.
		byte[] magic = new byte[6 + REPEAT_COUNT * 6];
		byte[] macBytes = new byte[MAC_ADDRESS_LENGTH];

		StringTokenizer tkn = new StringTokenizer(macAddress, ":");
		if (tkn.countTokens() != 6) {
			return null;
		}

		for (int i = 0; i < MAC_ADDRESS_LENGTH; i++) {
			macBytes[i] = ((byte) Integer.parseInt(tkn.nextToken(), 16));
		}

		// Fill header
		for (int i = 0; i < MAC_ADDRESS_LENGTH; i++) {
			magic[i] = (byte) 0xff;
		}

		// Repeat MAC address
		for (int i = 0; i < REPEAT_COUNT; i++) {
			System.arraycopy(macBytes, 0, magic, 6 + i * MAC_ADDRESS_LENGTH,
					MAC_ADDRESS_LENGTH);
		}

		return magic;
	}

}
