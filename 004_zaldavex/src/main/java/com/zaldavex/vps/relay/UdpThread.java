/*
 * Forwards each non-empty datagram received on a UDP socket to an output stream, preceded by a
 * ten-byte header, until receiving or writing throws; the socket is then closed.
 */
package com.zaldavex.vps.relay;

import com.zaldavex.io.IoHelper;
import com.zaldavex.vps.util.DebugScheme;
import com.zaldavex.vps.util.VPSUtility;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * A thread class, processing UDP message.
 */
class UdpThread extends Thread {
	private DatagramSocket sock;
	private OutputStream output;

	UdpThread(OutputStream out, DatagramSocket s) {
		output = out;
		sock = s;
	}

	public void run() {
		try {
			byte buffer[] = new byte[65536];
			byte header[] = new byte[10];
			while(true){
				// The buffer holds the largest UDP payload, so no datagram is cut.
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				sock.receive(packet);
				int len = packet.getLength();
				if(len > 0){
					byte responseData[] = packet.getData();
					int offset = packet.getOffset();
					
					if(DebugScheme.isDebugRelayEnabled()){
						System.out.println("---------received from intranet server: " + packet.getAddress().getHostAddress() +
								":" + packet.getPort() + ", size: " + len);
					}
										
					// header: length, source ip address, source port
					IoHelper.writeInt(len+6, header, 0);
					IoHelper.writeInt((int) VPSUtility.getConvertLong(
							packet.getAddress().getAddress()), header, 
							4);
					IoHelper.writeShort((short) packet.getPort(), header, 
							8);	
		
					output.write(header);
					output.write(responseData, offset, len);
					output.flush();
				}
			}
		} catch (Exception e) {
		} finally {
			sock.close();
		}
	}
}
