package com.zaldavex.rdp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import agent.DesktopAgent;
import com.zaldavex.httpsocket.util.ConnInfo;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import plugin.AppletWindow;

/**
 * The viewer as a user drives it, over sockets on 127.0.0.1 to the stand-in agent. AWT's applet,
 * buttons and text fields need a display: run under xvfb-run; without one these tests are skipped.
 */
class RdpViewerTest {
    static DesktopAgent agent;
    RdpViewer viewer;
    AppletWindow window;

    @BeforeAll
    static void startAgent() throws IOException {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the viewer needs a display (xvfb-run)");
        agent = new DesktopAgent(0, "secret12", 320, 200);
        agent.start();
    }

    @AfterAll
    static void stopAgent() throws IOException {
        if (agent != null) {
            agent.close();
        }
    }

    @AfterEach
    void closeViewer() {
        if (window != null) {
            viewer.closeSession();
            window.dispose();
        }
        if (agent != null) {
            agent.received.clear();
        }
    }

    @Test
    void desktopShowsAndPointerAndKeysReachTheAgent() throws Exception {
        open(agent.getPort(), "secret12");
        await(() -> viewer.detailsShown);
        for (int[] p : new int[][] {{0, 0}, {70, 100}, {319, 199}}) {
            assertEquals(agent.getPixel(p[0], p[1]), viewer.display.screen.getRGB(p[0], p[1]));
        }
        DesktopCanvas d = viewer.display;
        long now = System.currentTimeMillis();
        d.dispatchEvent(new MouseEvent(d, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK, 10, 20, 1, false, MouseEvent.BUTTON1));
        d.dispatchEvent(new KeyEvent(d, KeyEvent.KEY_TYPED, now, 0, KeyEvent.VK_UNDEFINED, 'a'));
        d.dispatchEvent(new KeyEvent(d, KeyEvent.KEY_PRESSED, now, 0, KeyEvent.VK_F1, KeyEvent.CHAR_UNDEFINED));
        await(() -> agent.received.contains("key 65470 down"));
        assertTrue(agent.received.contains("pointer 1 10,20"), agent.received.toString());
        assertTrue(agent.received.contains("key 97 down"), agent.received.toString());
    }

    @Test
    void clipboardTextGoesBothWays() throws Exception {
        open(agent.getPort(), "secret12");
        await(() -> viewer.detailsShown);
        agent.sendClipboard("from the target");
        await(() -> viewer.clipboard.textArea.getText().equals("from the target"));
        viewer.clipboard.textArea.setText("to the target");
        viewer.clipboard.actionPerformed(new ActionEvent(viewer.clipboard.sendButton, ActionEvent.ACTION_PERFORMED, ""));
        await(() -> agent.received.contains("clipboard to the target"));
    }

    @Test
    void disconnectEndsTheSessionAtTheAgent() throws Exception {
        open(agent.getPort(), "secret12");
        await(() -> viewer.detailsShown);
        viewer.actionPerformed(new ActionEvent(viewer.okButton, ActionEvent.ACTION_PERFORMED, ""));
        await(() -> agent.received.contains("disconnect"));
        assertEquals(RdpMsg.goodbyeMessage, viewer.statusLabel.getText());
    }

    @Test
    void lostConnectionAsksToRetry() throws Exception {
        open(agent.getPort(), "secret12");
        await(() -> viewer.detailsShown);
        agent.drop();
        await(() -> RdpMsg.connectionLostRetry.equals(viewer.statusLabel.getText()));
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        open(agent.getPort(), "wrong");
        await(() -> agent.received.contains("password refused"));
        await(() -> viewer.connectPanel.statusLabel.getText().startsWith(RdpMsg.authenticationFailedShort));
    }

    @Test
    void badChecksumAndMismatchedTypeAreProtocolErrors() throws Exception {
        // the connect reply 48,48 with flags 0x20 and length 4: its checksum nibble is 6, not 5
        open(answer(new byte[] {0x20, 0x50, 0, 4, 48, 48, 0, 0}), null);
        await(() -> viewer.statusLabel.getText().endsWith("Error Code: 536870916."));
        closeViewer();
        open(answer(new byte[] {0x20, 0x60, 0, 4, 48, 47, 0, 0}), null);
        await(() -> viewer.statusLabel.getText().startsWith("Invalid URD message type! 48, and 47"));
    }

    void open(int target, String password) throws Exception {
        ConnInfo connection = new ConnInfo();
        connection.setProperty(ConnInfo.PLUGIN, "session:type:host:token");
        connection.setProperty(ConnInfo.RELAY_PORT, String.valueOf(relayTo(target)));
        viewer = new RdpViewer();
        window = new AppletWindow(viewer, new URL("http://127.0.0.1/rap/jsp/AppRdp.jsp"), 400, 300,
                Map.of("CONNECTION", connection.toString(), "LANGUAGE", "en"));
        if (password != null) {
            await(() -> viewer.connectPanel.isShowing());
            viewer.connectPanel.passwordField.setText(password);
            viewer.connectPanel.actionPerformed(new ActionEvent(viewer.connectPanel.okButton, ActionEvent.ACTION_PERFORMED, ""));
        }
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The relay's part (RelayServer's wire format): the PLUGIN line, 200 OK, then the bytes both ways. */
    static int relayTo(int target) throws IOException {
        ServerSocket front = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (ServerSocket f = front; Socket client = f.accept();
                    Socket peer = new Socket(InetAddress.getLoopbackAddress(), target)) {
                InputStream in = client.getInputStream();
                while (in.read() != '\n') {
                }
                client.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes("ISO-8859-1"));
                new Thread(() -> pump(peer, client)).start();
                pump(client, peer);
            } catch (IOException e) {
                // the test's own checks tell what went wrong
            }
        }).start();
        return front.getLocalPort();
    }

    static void pump(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // one side closed
        }
    }

    /** A peer that answers the connect request with the bytes given. */
    static int answer(byte[] reply) throws IOException {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (ServerSocket s = server; Socket peer = s.accept()) {
                peer.getInputStream().readNBytes(8);
                peer.getOutputStream().write(reply);
                peer.getInputStream().readAllBytes();
            } catch (IOException e) {
                // the viewer closed
            }
        }).start();
        return server.getLocalPort();
    }
}
