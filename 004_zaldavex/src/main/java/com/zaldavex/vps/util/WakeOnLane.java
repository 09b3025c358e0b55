/*
 * Builds a Wake-on-LAN magic packet from a colon-separated MAC address and sends it as a UDP
 * datagram to the given host and port.
 */
package com.zaldavex.vps.util;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.StringTokenizer;

/** Wake On Lane class.

**/
public class WakeOnLane
{
	private static final int FF_SIZE = 6;
	private static final int MAC_REPEAT = 16;

	// MAC: xx:xx:xx:xx:xx:xx
	public static void wakeup( String macAddress, String ipAddress, int port )
	{
		byte[] packet = makePacket( macAddress );
		// If the MAC address does not split into exactly six parts, no packet is built and nothing
		// is sent.
		if ( packet == null )
			return;
		try
		{
			InetAddress ia = InetAddress.getByName( ipAddress );
			DatagramPacket p = new DatagramPacket( packet, packet.length, ia, port );
			DatagramSocket s = new DatagramSocket();
			s.send( p );
			// The packet is sent three times in total.
			s.send( p );
			s.send( p );
			s.close();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	private static byte[] makePacket( String macAddress )
	{
		// The packet is six 0xFF bytes followed by sixteen copies of the six-byte MAC, so 6 + 6*16
		// = 102 bytes. FF_SIZE also serves as the MAC length.
		byte[] packet = new byte[FF_SIZE + FF_SIZE*MAC_REPEAT];
		byte[] macBytes = new byte[FF_SIZE];
		StringTokenizer macParts = new StringTokenizer( macAddress, ":" );

		if ( macParts.countTokens() != FF_SIZE )
			return null;

		for( int ii=0; ii < FF_SIZE; ii++ )
		{
			// Each part is parsed as hex. A part that is not hex throws NumberFormatException, and
			// because makePacket is called outside the try in wakeup, that exception reaches
			// wakeup's caller.
			macBytes[ii] = (byte) Integer.parseInt( macParts.nextToken(), 16 );
		}

		for( int ii = 0; ii < FF_SIZE; ii ++ )
			packet[ii] = (byte) 0xFF;

		for( int ii = 0; ii < MAC_REPEAT; ii ++ )
			System.arraycopy( macBytes, 0, packet, FF_SIZE + ii*FF_SIZE, FF_SIZE );

		return packet;
	}
}
