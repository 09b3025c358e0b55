/*
 * Forwards each datagram received on the UDP socket to the output stream as one record: a 10-byte
 * header of length, sender IPv4 address and sender port, then the payload. It runs on its own
 * thread until any exception, including the socket being closed elsewhere, ends the loop, and then
 * closes the socket.
 */
package com.zaldavex.vps.relay;

import com.zaldavex.io.StreamUtil;
import com.zaldavex.vps.util.DebugScheme;
import com.zaldavex.vps.util.StringUtil;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * 在UDP协议上的Pump。这里假设从UDP Socket 接收到的数据量在MTU之内，这样，复制动作就很简单了。
 * 将从UDP Socket接过来的数据写入到一个流中。
 * <br>该流的封装格式为：
 * <ul><li>长度(4个字节，IP地址、端口号与内容之和)</li>
  * <li>IP地址(4个字节)</li>
  * <li>端口号(2个字节)</li>
  * <li>内容(变长)</li> </ul>
 */
class UdpToStreamPump extends Thread {
    
    /**
     * 要写入的流
     */
    private OutputStream output;
    
    /**
     * 要读取的UDP Socket
     */
    private DatagramSocket socket;
    
    UdpToStreamPump(OutputStream output, DatagramSocket socket) {
        this.output = output;
        this.socket = socket;
    }
    
    /**
     * 
     * @see java.lang.Thread#run()
     */
    public void run() {
        
       try {
            byte[] buffer = new byte[65536];
            
            // One header array is reused for every record, since each write below fills all ten
            // bytes.
            byte[] header = new byte[10];
            while (true) {
                // The buffer holds the largest possible UDP payload, so no datagram is truncated.
                // A new packet each loop resets the length.
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                int size = packet.getLength();
                // Zero-length datagrams are skipped, so no record ever has an empty payload.
                if (size > 0) {
                    byte[] data = packet.getData();
                    int offset = packet.getOffset();

                    if (DebugScheme.hasMidBits()) {
                        System.out.println("---------received from intranet server: "
                            + packet.getAddress().getHostAddress() + ":" + packet.getPort()
                            + ", size: " + size);
                    }
                    
                    // The length counts address, port and payload but not itself: a 100-byte
                    // datagram writes 106, followed by 4 + 2 + 100 more bytes.
                    StreamUtil.writeInt(size + 6, header, 0); //1-4
                    StreamUtil.writeInt((int) StringUtil.ipToInt(packet.getAddress().getAddress()), header, 4); //5-8
                    // Ports above 32767 turn negative as a short but keep their low 16 bits, which
                    // is all that is written.
                    StreamUtil.writeShort((short) packet.getPort(), header, 8); //9-10
                    output.write(header);
                    output.write(data, offset, size);
                    output.flush();
                }
            }
        } catch (Exception e) {
            // Any failure, read or write, ends the thread quietly; the finally block still closes
            // the socket.
            return;
        } finally {
            socket.close();
        }
    }
}
