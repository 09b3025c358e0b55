/*
 * Relays FTP traffic for a peer that sends tagged requests: processCommand reads a request whose
 * first byte picks the kind ('G' download, 'P' upload, 'C' plain command) and runs the rest as a
 * command on the control connection that connect opened. It writes the server's replies and any
 * transferred data back to the response as separate messages. Every control reply is read by
 * readReply into the shared reply field, which callers read next, so each command sent needs
 * exactly one readReply. Data connections are opened per transfer, either to the address in a PASV
 * reply or on a local port announced with PORT.
 */
package com.zaldavex.vps.relay;

import com.zaldavex.io.RequestStream;
import com.zaldavex.io.ResponseStream;
import com.zaldavex.io.StreamUtil;
import com.zaldavex.vps.util.DebugScheme;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.StringTokenizer;

public class FtpClient {

    //1-byte commands:
    //G:1-byte command + GET command
    //P:1-byte command + PUT command
    //C:1-byte command + Ordinary command

    private final String charsetName = "ISO-8859-1";
    private String host;
    private int port = 21;
    /**
     * Milliseconds used for connecting and reading on the control and data sockets and for accept;
     * zero, the constructor's value, waits without limit.
     */
    private int timeout;
    /**
     * Chooses PASV (true, the default) or PORT, and is read only when a data connection opens, so
     * a change takes effect at the next transfer.
     */
    private boolean passive;
    private Socket socket;
    private BufferedReader reader;
    private PrintWriter writer;
    /**
     * Last complete server reply, ending in CRLF; readReply replaces it, and openPassiveConnection
     * briefly overwrites it with the parsed numbers.
     */
    private String reply;

    public FtpClient(String host, int port) {
        this.host = host;
        this.port = port;
        this.timeout = 0;
        this.passive = true;
    }

    /**
     * connect to ftp server, return inialize reply
     * @return Initialize reply
     * @throws IOException
     */
    public byte[] connect() throws IOException {
        if (DebugScheme.hasMidBits()) {
            System.out.println("Ftp: Connecting to server " + host);
        }

        socket = new Socket();
        InetSocketAddress addr = new InetSocketAddress(host, port);
        socket.connect(addr, timeout);
        socket.setSoTimeout(timeout);

        // Reader and writer must exist before readReply below; ISO-8859-1 maps each byte to one
        // char, so reply text converts back to the same bytes.
        reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), charsetName));
        writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), charsetName), true);

        if (DebugScheme.hasMidBits()) {
            System.out.println("Ftp: Connected");
        }

        readReply();

        if (DebugScheme.hasMidBits()) {
            System.out.println("Ftp: initialize reply: " + reply);
        }

        return reply.getBytes(charsetName);
    }

    /**
     * process ftp command
     * @param request
     * @param response
     * @return false if the command is empty or of an unknown kind
     * @throws IOException
     */
    public boolean processCommand(RequestStream request, ResponseStream response) throws IOException {

        // The whole request is read to find the kind and the command, then reset, because the
        // upload branch hands the same request to writeStream.
        byte[] cmd = StreamUtil.readBytes(request);
        request.reset(); //rewind

        // Two bytes are the least a command can have: one kind byte and one command character;
        // shorter or null input returns false without writing any response.
        if (cmd == null || cmd.length < 2) {
            if (DebugScheme.hasMidBits()) {
                System.out.println("Ftp: empty ftp command.");
            }
            return false;
        }

        String cmdString = new String(cmd, charsetName);
        // Example: the bytes "CPWD" give kind 'C' and command line "PWD"; with this charset,
        // charAt(0) is exactly the first byte.
        String commandLine = cmdString.substring(1);

        if (DebugScheme.hasMidBits()) {
            System.out.println("Ftp: cmd received: " + commandLine);
        }

        if ('G' == cmdString.charAt(0)) {
            //get
            Socket dataSocket = null;
            InputStream is = null;
            try {
                // openDataConnection sends commandLine itself, so reply is the server's first
                // answer to it, sent as the first of three messages; the raw data follows, then
                // the completion reply.
                dataSocket = openDataConnection(commandLine);
                is = dataSocket.getInputStream();
                response.write(reply.getBytes(charsetName));
                response.endMessage();
                StreamUtil.copyStream(is, response);
                response.endMessage();
                readReply();
                response.write(reply.getBytes(charsetName));
                response.endMessage();
            } finally {
                StreamUtil.closeQuietly(is);
                StreamUtil.closeSocket(dataSocket);
            }
        } else if ('P' == cmdString.charAt(0)) {
            //put
            Socket dataSocket = null;
            OutputStream os = null;
            try {
                dataSocket = openDataConnection(commandLine);
                os = dataSocket.getOutputStream();
                response.write(reply.getBytes(charsetName));
                response.endMessage();
                StreamUtil.writeStream(request, os);
                request.reset();
                // Closing the stream also closes the data socket, which marks end of file in FTP
                // stream mode; the completion reply that readReply waits for comes only after it.
                // os is nulled so the finally block skips it.
                os.close();
                os = null;
                readReply();
                response.write(reply.getBytes(charsetName));
                response.endMessage();
            } finally {
                StreamUtil.closeQuietly(os);
                StreamUtil.closeSocket(dataSocket);
            }
        } else if ('C' == cmdString.charAt(0)) {
            //ordinary command
            sendCommand(commandLine);
            response.write(reply.getBytes(charsetName));
            response.endMessage();
        } else {
            //unknown protocol
            response.write("Unkown protocol".getBytes(charsetName));
            // An unknown kind still sends one message but returns false, and this path does not
            // flush.
            response.endMessage();
            return false;
        }

        response.flush();
        return true;
    }

    public void setPassive(boolean passive) {
        this.passive = passive;
    }

    public void setTimeout(int timeout) throws SocketException {
        this.timeout = timeout;
        if (socket != null) {
            socket.setSoTimeout(timeout);
        }
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public int getTimeout() throws SocketException {
        return timeout;
    }

    public String getReply() {
        return reply;
    }

    /**
     * Each close has its own guard so one failure doesn't keep the rest open; nulling writer makes
     * a later sendCommand a no-op.
     */
    public void disconnect() {
        try {
            if (reader != null) {
                reader.close();
                reader = null;
            }
        } catch (Exception e) {
            //do nothing
        }

        try {
            if (writer != null) {
                writer.close();
                writer = null;
            }
        } catch (Exception e) {
            //do nothing
        }

        try {
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (Exception e) {
            //do nothing
        }
    }

    public void sendCommand(String command) throws IOException {
        if (writer == null) {
            return;
        }
        if (DebugScheme.hasMidBits()) {
            System.out.println("Ftp: Send command \"" + command + "\"");
        }
        // FTP requires CRLF line ends, so the terminator is written explicitly rather than with
        // println; without a connection the method returns early and reply keeps its old value.
        writer.print(command + "\r\n");
        writer.flush();
        readReply();
    }

    /**
     *
     * @param command
     * @return Socket that client can send data through
     * @throws IOException
     */
    private Socket openDataConnection(String command) throws IOException {
        //variable declaration
        Socket socket = null;
        // In active mode the listener exists and PORT is sent before the transfer command, because
        // the server connects back once it accepts that command.
        ServerSocket ss = null;
        if (passive) {
            socket = openPassiveConnection();
        } else {
            // submit the server socket number to the server
            ss = openActiveServerSocket();
        }
        sendCommand(command);

        if (!passive) {
            // accept the connection (from the server)
            if (reply.startsWith("4") || reply.startsWith("5")) {
                // On a 4xx or 5xx reply the server won't connect back, so the listener is closed
                // and the reply becomes the exception message instead of blocking in accept.
                ss.close();
                throw new IOException(reply.trim());
            }
            socket = ss.accept();
            ss.close();
        }
        return socket;
    }

    /**
     * sends PASV and opens a connection for passive mode.
     * @return A Socket connected to the server.
     * @throws IOException
     */
    private Socket openPassiveConnection() throws IOException {
        // send PASV
        Socket socket = null;
        sendCommand("PASV ");
        if (reply.startsWith("4") || reply.startsWith("5")) {
            throw new IOException(reply.trim());
        }
        String[] nums = new String[6];
        // The address sits in parentheses, e.g. "227 Entering Passive Mode (h1,h2,h3,h4,4,1)";
        // reply becomes "h1,h2,h3,h4,4,1" until the next sendCommand.
        reply = reply.substring(reply.indexOf('(') + 1, reply.indexOf(')'));
        StringTokenizer st = new StringTokenizer(reply, ",");
        for (int i = 0; i < 6; i++) {
            nums[i] = st.nextToken();
        }
        String host = nums[0] + '.' + nums[1] + '.' + nums[2] + '.' + nums[3];
        // The last two numbers are the port's high and low bytes: 4 and 1 give 4*256+1 = 1025.
        int port = (Integer.parseInt(nums[4]) << 8) + Integer.parseInt(nums[5]);
        if (DebugScheme.hasMidBits()) {
            System.out.println("Ftp: Extracted Server ip - " + host + ", Port Number - " + port);
        }
        // open a data socket
        socket = new Socket();
        InetSocketAddress socketAddress = new InetSocketAddress(host, port);
        socket.connect(socketAddress, timeout);
        socket.setSoTimeout(timeout);
        return socket;
    }

    /**
     * Opens a server socket for receiving data in active mode.
     */
    private ServerSocket openActiveServerSocket() throws IOException {
        int[] parts = new int[6];

        // get the local ip
        String host = socket.getLocalAddress().getHostAddress();
        // Four dot-separated numbers are parsed, so the control socket's local address must be
        // IPv4 text.
        StringTokenizer st = new StringTokenizer(host, ".");
        for (int i = 0; i < 4; i++) {
            parts[i] = Integer.parseInt(st.nextToken());
        }
        // create a ServerSocket instance
        ServerSocket ss = new ServerSocket(0);
        ss.setSoTimeout(timeout);
        int localPort = ss.getLocalPort();
        // Example: local port 50000 is 0xC350, giving 195 and 80, so the command ends in
        // ",195,80".
        parts[4] = (localPort & 0xFF00) >> 8;
        parts[5] = (localPort & 0xFF);
        // send port -- correlating to the ServerSocket port
        StringBuffer command = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            command.append(parts[i]);
            if (i < parts.length - 1) {
                command.append(",");
            }
        }
        sendCommand("PORT " + command.toString());

        return ss;
    }

    /**
     * Reads lines until one starts with three digits and a space, joining them without separators
     * and adding one CRLF: "220-Hello" then "220 Ready" give "220-Hello220 Ready\r\n". End of
     * stream mid-reply throws.
     */
    private void readReply() throws IOException {
        StringBuffer buffer = new StringBuffer();
        String line = null;
        do {
            line = reader.readLine();
            if (line == null) {
                throw new IOException("Connection closed by server");
            }
            buffer.append(line);
        } while (isLastReplyLine(line));
        buffer.append("\r\n");
        reply = buffer.toString();
        if (DebugScheme.hasMidBits()) {
            System.out.println("Ftp: reply \"" + reply + "\"");
        }
    }

    // true while more reply lines are to be read
    private boolean isLastReplyLine(String line) {
        if (line == null) {
            return true;
        }
        // Only a line longer than three characters with digits at 0 to 2 and a space at 3 ends the
        // loop; "230-" continuation lines and plain text lines keep it reading.
        if (line.length() > 3 && line.charAt(3) == ' '
                && Character.isDigit(line.charAt(0)) && Character.isDigit(line.charAt(1))
                && Character.isDigit(line.charAt(2))) {
            return false;
        } else {
            return true;
        }
    }
}
