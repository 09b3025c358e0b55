package com.zaldavex.vps.relay;

import com.zaldavex.io.ChunkedInputStream;
import com.zaldavex.io.ChunkedOutputStream;
import com.zaldavex.io.IoHelper;
import com.zaldavex.vps.util.DebugScheme;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Simple ftp protocol client.
 */
public class FtpHandler {
	/**
	 * ISO-8859-1 maps every byte to one char and back, so replies and commands pass through
	 * unchanged as bytes.
	 */
	private final String FTP_ENCODING = "ISO-8859-1";
	private String server;
	private int port = 21;
	private int timeout;
	private boolean passive;
	private java.net.Socket sock;
	private java.io.BufferedReader in;
	private java.io.PrintWriter out;
	private String reply;

	/**
	 * Constructor with server IP and port.
	 */
	public FtpHandler(String host, int ftpPort) {
		server = host;
		port = ftpPort;
		timeout = 0;
		passive = true;
	}
	
	/**
	 * Opens the control connection and returns the server greeting, the first reply, as bytes.
	 */
	public byte[] init() throws IOException{
		if(DebugScheme.isDebugRelayEnabled()){
			System.out.println("Ftp: Connecting to server " + server);
		}
		sock = new Socket();
		InetSocketAddress addr = new InetSocketAddress(server, port);
		sock.connect(addr);
		in = new java.io.BufferedReader(new java.io.InputStreamReader(sock
				.getInputStream(), FTP_ENCODING));
		out = new java.io.PrintWriter(new java.io.OutputStreamWriter(sock
				.getOutputStream(), FTP_ENCODING), true);
		if(DebugScheme.isDebugRelayEnabled()){
			System.out.println("Ftp: Connected");
		}
		readReply();
		if(DebugScheme.isDebugRelayEnabled()){
			System.out.println("Ftp: initialize reply: " + reply);
		}

		return reply.getBytes(FTP_ENCODING);
	}
	
	/**
	 * The first byte selects the action: 'G' download, 'P' upload, 'C' plain command. The rest is
	 * the FTP command sent to the server. Returns false on a short or unknown request.
	 */
	public boolean process(ChunkedInputStream input, ChunkedOutputStream output) 
	throws IOException {
		byte cmdChunk[] = IoHelper.readFully(input);
		// For 'P' the upload data is read from the same input after this reset.
		input.reset();

		// At least two bytes are needed: the action byte and one command character.
		if((cmdChunk == null) || (cmdChunk.length < 2)){
			if(DebugScheme.isDebugRelayEnabled()){
				System.out.println("Ftp: empty ftp command.");
			}
			return false;
		}
		String command = new String(cmdChunk, FTP_ENCODING);
		String param = command.substring(1);
		if(DebugScheme.isDebugRelayEnabled()){
			System.out.println("Ftp: cmd received: " + param);
		}
		if('G' == command.charAt(0)){
			java.net.Socket ftpSock = null;
			java.io.InputStream ftpIn = null;
			try{
				ftpSock = getDataSocket(param);
				ftpIn = ftpSock.getInputStream();
				
				// The client gets three chunks in order: the reply to the transfer command, the
				// file data, then the reply read once the transfer ends.
				output.write(reply.getBytes(FTP_ENCODING));
				output.finish();
				IoHelper.transferData(ftpIn, output);
				output.finish();
				
				readReply();
				output.write(reply.getBytes(FTP_ENCODING));
				output.finish();
			} finally{
				IoHelper.closeInputStream(ftpIn);
				IoHelper.closeSocket(ftpSock);
			}
		} else if('P' == command.charAt(0)){
			java.net.Socket ftpSock = null;
			java.io.OutputStream ftpOut = null;
			try{
				ftpSock = getDataSocket(param);
				ftpOut = ftpSock.getOutputStream();
				
				output.write(reply.getBytes(FTP_ENCODING));
				output.finish();
				IoHelper.transferData(input, ftpOut);
				input.reset();
				// Closing the data stream marks end of file, and the server sends its final reply
				// only after that, so this must come before readReply. Clearing the field keeps
				// the finally block from closing it twice.
				ftpOut.close();
				ftpOut = null;
				
				readReply();
				output.write(reply.getBytes(FTP_ENCODING));
				output.finish();
			} finally{
				IoHelper.closeOutputStream(ftpOut);
				IoHelper.closeSocket(ftpSock);
			}
		} else if('C' == command.charAt(0)){
			sendCmd(param);
			output.write(reply.getBytes(FTP_ENCODING));
			output.finish();
		} else{
			String errorStr = "Unkown protocol";
			output.write(errorStr.getBytes(FTP_ENCODING));
			output.finish();
			return false;
		}
		output.flush();
		return true;
	}

	/**
	 * Sets transfer mode to passive (PASV). In passive mode the data connection
	 * is initiated by the client, as opposed to active mode, whereby the server
	 * initiates the data connection.
	 * 
	 * @param pasv
	 *            true for the (default) passive mode; false for active mode
	 */
	public void setPassiveModeTransfer(boolean pasv) {
		passive = pasv;
	}

	/**
	 * Stores the timeout value in milliseconds.
	 * 
	 * @param milliseconds
	 *            the timeout value to store
	 */
	public void setTimeout(int milliseconds) throws java.net.SocketException {
		timeout = milliseconds;
	}

	public String getServer() {
		return server;
	}

	public int getPort() {
		return port;
	}

	/**
	 * Returns the stored timeout value in milliseconds.
	 */
	public int getTimeout() throws java.net.SocketException {
		return timeout;
	}

	/**
	 * Gets the reply given by the server after sending a command. The return
	 * value is a String containing the reply (three number character code
	 * followed by a space then error message).
	 */
	public String getReply() {
		return reply;
	}

	/**
	 * Closes the connection to the server.
	 */
	public void close() {
		// close in stream
		try {
			// Each resource is closed in its own try, so a failure in one does not skip the rest.
			if (in != null) {
				in.close();
				in = null;
			}
		} catch (Exception e) {
		}
		// close out stream
		try {
			if (out != null) {
				out.close();
				out = null;
			}
		} catch (Exception e) {
		}
		// close socket
		try {
			if (sock != null) {
				sock.close();
				sock = null;
			}

		} catch (Exception e) {
		}

	}

	/**
	 * Sends a command to the server.
	 * 
	 * @param cmd
	 *            the command
	 */
	public void sendCmd(String cmd) throws java.io.IOException {
		// Without a connection nothing is sent and the previous reply stays in place.
		if (out == null)
			return;
		if(DebugScheme.isDebugRelayEnabled()){
			System.out.println("Ftp: Send command \"" + cmd + "\"");
		}
		// FTP requires CRLF; println would use the platform separator.
		out.print(cmd + "\r\n");
		out.flush();
		readReply();
	}

	/**
	 * PASV, or PORT with a listening socket, must be set up before the transfer command. In active
	 * mode the server connects only after that command, so accept follows it.
	 */
	private java.net.Socket getDataSocket(String cmd)
			throws java.io.IOException {
		java.net.Socket dataSock = null;
		java.net.ServerSocket dataServSock = null;
		if (passive)
			dataSock = getPassiveDataSocket();
		else
			dataServSock = getActiveDataSocket();
		// send command
		sendCmd(cmd);
		if (!passive) {
			// Only a 1xx preliminary reply means the server will open the data connection.
			if (reply == null || !reply.startsWith("1")) {
				dataServSock.close();
				throw new java.io.IOException("Ftp: transfer not started: " + reply);
			}
			dataSock = dataServSock.accept();
			dataServSock.close();
		}
		return dataSock;
	}

	private java.net.Socket getPassiveDataSocket() throws java.io.IOException {
		java.net.Socket sock = null;
		// request passive mode
		sendCmd("PASV ");
		String serverIp[] = new String[6];
		String IP = "";
		int portNum = 0;
		// A PASV reply carries "(h1,h2,h3,h4,p1,p2)"; a refusal carries none. The reply field is
		// overwritten with the text between the parentheses.
		if (reply == null || reply.indexOf('(') < 0 || reply.indexOf(')') < 0)
			throw new java.io.IOException("Ftp: passive mode refused: " + reply);
		reply = reply.substring(reply.indexOf('(') + 1, reply.indexOf(')'));
		java.util.StringTokenizer st = new java.util.StringTokenizer(reply,
				",");
		for (int i = 0; i < 6; i++)
			serverIp[i] = st.nextToken();
		IP = serverIp[0] + '.' + serverIp[1] + '.' + serverIp[2] + '.'
				+ serverIp[3];
		int byte1 = Integer.parseInt(serverIp[4]);
		int byte2 = Integer.parseInt(serverIp[5]);
		// The port is p1*256+p2, e.g. 19,137 gives 5001.
		portNum = (byte1 << 8) + byte2;
		if(DebugScheme.isDebugRelayEnabled()){
			System.out.println("Ftp: Extracted Server ip - " + IP
					+ ", Port Number - " + portNum);
		}
		sock = new Socket();
		// The data connection goes to the control connection's peer address; the parsed address is
		// only logged.
		InetSocketAddress addr = new InetSocketAddress(
				this.sock.getInetAddress(), portNum);
		sock.connect(addr);
		return sock;
	}

	private java.net.ServerSocket getActiveDataSocket() throws IOException {
		java.net.ServerSocket serverSock;

		int[] portArray = new int[6];

		// build ip portion
		String ip = sock.getLocalAddress().getHostAddress();
		// The local address must be in IPv4 dotted form; exactly four parts are parsed.
		java.util.StringTokenizer st = new java.util.StringTokenizer(ip, ".");
		for (int i = 0; i < 4; i++)
			portArray[i] = Integer.parseInt(st.nextToken());

		// build port portion
		serverSock = new java.net.ServerSocket(0);
		int port = serverSock.getLocalPort();
		// The port is split into high and low byte, e.g. 5001 gives 19,137.
		portArray[4] = (port & 0xFF00) >> 8;
		portArray[5] = (port & 0xFF);

		StringBuffer cmdBuf = new StringBuffer();
		for (int i = 0; i < portArray.length; i++) {
			cmdBuf.append(portArray[i]);
			if (i < (portArray.length - 1))
				cmdBuf.append(",");
		}
		sendCmd("PORT " + cmdBuf.toString());
		return serverSock;
	}

	/**
	 * Reads lines until one starts with three digits and a space, which ends a multi-line reply.
	 * Lines are joined without separators and one CRLF is appended.
	 */
	private void readReply() throws java.io.IOException {
		String str;
		StringBuffer buf = new StringBuffer();
		do {
			str = in.readLine();
			if (str == null)
				throw new java.io.EOFException("Ftp: control connection closed");
			buf.append(str);
		} while (checkReply(str) == true);
		buf.append("\r\n");
		reply = buf.toString();
		if(DebugScheme.isDebugRelayEnabled()){
			System.out.println("Ftp: reply \"" + reply + "\"");
		}
	}

	/**
	 * Returns true while more lines belong to the reply.
	 */
	private boolean checkReply(String line) {
		if (line == null)
			return true;
		if (line.length() > 3) {
			if (line.charAt(3) == ' ')
				if (java.lang.Character.isDigit(line.charAt(0))
						&& java.lang.Character.isDigit(line.charAt(1))
						&& java.lang.Character.isDigit(line.charAt(2)))
					return false;
		}
		return true;
	}
}
