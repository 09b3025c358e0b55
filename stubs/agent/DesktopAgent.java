package agent;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.BufferedReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.zaldavex.rdp.DesCipher;

import javax.imageio.ImageIO;

/**
 * Stands in for the agent on a registered target PC (an outside program): it serves the remote
 * desktop viewer's protocol on 127.0.0.1, one viewer at a time. Connect (47/48), handshake (5/6,
 * with a 16-byte challenge and 4 bytes of key indices), DES challenge and response on the
 * remote-control password (9/10, then a session key), framebuffer updates (27: the count of
 * rectangles, then each rectangle's header and its PNG image) for update requests (22), key (23)
 * and pointer (24) events and clipboard text (25) both ways, disconnect (40). Its desktop is a
 * drawn test image; the input it receives is kept in received, one line each.
 * <p>
 * Run: java -cp target/classes agent.DesktopAgent PORT PASSWORD; each line typed on its standard
 * input is sent to the viewer as clipboard text.
 */
public class DesktopAgent extends Thread {
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private final ServerSocket server;
    private final String password;
    private final BufferedImage desktop;
    private final SecureRandom random = new SecureRandom();
    private Socket socket;
    private OutputStream out;
    private DesCipher cipher;
    private int sequence;

    public DesktopAgent(int port, String password, int width, int height) throws IOException {
        super("DesktopAgent");
        setDaemon(true);
        this.password = password;
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        desktop = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = desktop.createGraphics();
        g.setPaint(new GradientPaint(0, 0, new Color(0, 90, 160), width, height, new Color(0, 160, 120)));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.yellow);
        g.fillOval(width / 8, height / 4, width / 4, height / 2);
        g.setColor(Color.white);
        g.setFont(new Font("SansSerif", Font.BOLD, Math.max(12, width / 24)));
        g.drawString("Stand-in desktop " + width + "x" + height, width / 2 - width / 8, height / 2);
        g.dispose();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public int getPixel(int x, int y) {
        return desktop.getRGB(x, y);
    }

    public void run() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                serve(s);
            } catch (IOException e) {
                received.add("disconnect");
            }
        }
    }

    /** Sends clipboard text to the connected viewer. */
    public synchronized void sendClipboard(String text) throws IOException {
        byte[] bytes = text.getBytes();
        byte[] body = new byte[4 + bytes.length];
        body[0] = body[1] = 25;
        body[2] = (byte) (bytes.length >>> 8);
        body[3] = (byte) bytes.length;
        System.arraycopy(bytes, 0, body, 4, bytes.length);
        send(0x21, -1, body);
    }

    /** Ends the session as the agent does: message 40, then the connection closes. */
    public synchronized void disconnect() throws IOException {
        send(0x20, -1, new byte[] {40, 40, 0, 0});
        socket.close();
    }

    /** Drops the connection without a word, as a lost network does. */
    public void drop() throws IOException {
        socket.close();
    }

    public void close() throws IOException {
        server.close();
    }

    private void serve(Socket s) throws IOException {
        socket = s;
        out = s.getOutputStream();
        DataInputStream in = new DataInputStream(s.getInputStream());
        byte[] challenge = new byte[16];
        while (true) {
            int header = in.readInt();
            if ((header >>> 20 & 15) != checksum(header)) {
                received.add("bad checksum");
                return;
            }
            int flags = header >>> 24;
            int length = header & 0xfffff;
            if ((flags & 4) != 0) {
                int extended = in.readUnsignedShort();
                sequence = (extended & 0xf000) == 0x2000 ? extended & 0xff : 1;
            }
            byte[] body = new byte[(flags & 1) != 0 ? (length + 7) / 8 * 8 : length];
            in.readFully(body);
            if ((flags & 1) != 0) {
                decrypt(body);
            }
            synchronized (this) {
                switch (body[0]) {
                case 47:
                    send(0x20, -1, new byte[] {48, 48, 0, 0});
                    break;
                case 5:
                    random.nextBytes(challenge);
                    byte[] reply = new byte[32];
                    reply[0] = reply[1] = 6;
                    reply[4] = (byte) (desktop.getWidth() >>> 8);
                    reply[5] = (byte) desktop.getWidth();
                    reply[6] = (byte) (desktop.getHeight() >>> 8);
                    reply[7] = (byte) desktop.getHeight();
                    reply[9] = 1;
                    reply[11] = 3;
                    System.arraycopy(challenge, 0, reply, 12, 16);
                    byte[] indices = new byte[4];
                    random.nextBytes(indices);
                    System.arraycopy(indices, 0, reply, 28, 4);
                    cipher = new DesCipher(passwordKey(challenge, indices));
                    send(0x20, -1, reply);
                    break;
                case 9:
                    byte[] response = new byte[16];
                    System.arraycopy(body, 8, response, 0, 16);
                    decrypt(response);
                    boolean ok = java.util.Arrays.equals(response, challenge);
                    received.add(ok ? "password accepted" : "password refused");
                    byte[] sessionKey = new byte[8];
                    random.nextBytes(sessionKey);
                    byte[] answer = new byte[12];
                    answer[0] = answer[1] = 10;
                    answer[2] = (byte) (ok ? 0 : 4);
                    System.arraycopy(sessionKey, 0, answer, 4, 8);
                    encrypt(answer, 4);
                    send(0x20, -1, answer);
                    if (ok) {
                        cipher = new DesCipher(sessionKey);
                    }
                    break;
                case 22:
                    if (body[2] == 0) {
                        sendDesktop();
                    }
                    break;
                case 23:
                    received.add("key " + readInt(body, 4) + (body[2] != 0 ? " down" : " up"));
                    break;
                case 24:
                    received.add("pointer " + body[2] + " " + ((body[4] & 255) << 8 | body[5] & 255)
                            + "," + ((body[6] & 255) << 8 | body[7] & 255));
                    break;
                case 25:
                    received.add("clipboard " + new String(body, 4, (body[2] & 255) << 8 | body[3] & 255));
                    break;
                default:
                    received.add("message " + body[0]);
                }
            }
        }
    }

    private void sendDesktop() throws IOException {
        send(0x25, sequence == 0 ? 1 : sequence, new byte[] {27, 27, 0, 0, 0, 1, 0, 0});
        int w = desktop.getWidth();
        int h = desktop.getHeight();
        send(0x21, -1, new byte[] {27, 27, 0, 0, 0, 0, 0, 0, (byte) (w >>> 8), (byte) w, (byte) (h >>> 8), (byte) h, 0, 0, 0, 0});
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(desktop, "png", png);
        out.write(png.toByteArray());
    }

    /**
     * The key of the challenge: the password's GBK bytes (at most 8, the rest made from them)
     * XOR the challenge bytes the nibbles of indices pick.
     */
    private byte[] passwordKey(byte[] challenge, byte[] indices) throws IOException {
        byte[] pw = password.getBytes("GBK");
        int n = Math.min(pw.length, 8);
        byte[] key = new byte[8];
        for (int i = 0; i < 8; i++) {
            int index = (indices[i / 2] >> (i % 2 == 0 ? 0 : 4)) & 15;
            byte b = i < n ? pw[i] : (byte) ((pw[i % n] & 255) + 128 + i / n);
            key[i] = (byte) (b ^ challenge[index]);
        }
        return key;
    }

    /** DES (the viewer's key bit order) over each whole 8-byte block from this offset. */
    private void encrypt(byte[] data, int from) {
        for (int i = from; i + 8 <= data.length; i += 8) {
            cipher.encrypt(data, i, data, i);
        }
    }

    private void decrypt(byte[] data) {
        for (int i = 0; i + 8 <= data.length; i += 8) {
            cipher.decrypt(data, i, data, i);
        }
    }

    /** One message: header (flags, length, checksum), extended sequence header, body. */
    private void send(int flags, int seq, byte[] body) throws IOException {
        if (socket == null || socket.isClosed()) {
            throw new IOException("no viewer connected");
        }
        int length = body.length;
        if ((flags & 1) != 0) {
            byte[] padded = new byte[(length + 7) / 8 * 8];
            System.arraycopy(body, 0, padded, 0, length);
            body = padded;
            encrypt(body, 0);
        }
        if (seq >= 0) {
            flags |= 4;
        }
        int header = flags << 24 | length;
        header |= checksum(header) << 20;
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        for (int i = 24; i >= 0; i -= 8) {
            message.write(header >>> i);
        }
        if (seq >= 0) {
            message.write(0x20);
            message.write(seq);
        }
        message.write(body);
        out.write(message.toByteArray());
    }

    private static int checksum(int h) {
        int sum = 0;
        for (int i = 0; i < 32; i += 4) {
            if (i != 20) {
                sum ^= h >>> i & 15;
            }
        }
        return sum;
    }

    private static int readInt(byte[] b, int i) {
        return (b[i] & 255) << 24 | (b[i + 1] & 255) << 16 | (b[i + 2] & 255) << 8 | b[i + 3] & 255;
    }

    public static void main(String[] args) throws IOException {
        DesktopAgent agent = new DesktopAgent(Integer.parseInt(args[0]), args[1], 800, 600);
        agent.start();
        System.out.println("Stand-in agent on 127.0.0.1:" + agent.getPort());
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        int shown = 0;
        while ((line = console.readLine()) != null) {
            try {
                if (line.length() > 0) {
                    agent.sendClipboard(line);
                }
            } catch (IOException e) {
                System.out.println("clipboard not sent: " + e.getMessage());
            }
            for (; shown < agent.received.size(); shown++) {
                System.out.println(agent.received.get(shown));
            }
        }
    }
}
