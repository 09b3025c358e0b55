package com.zaldavex.rdp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import agent.DesktopAgent;
import com.zaldavex.vps.BehindTheChecks;
import com.zaldavex.vps.Browser;
import com.zaldavex.vps.application.UserPortalTest;
import com.zaldavex.vps.http.VPSSessionManager;
import com.zaldavex.vps.relay.RelayServer;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.db.DbHelper;
import com.zaldavex.vps.util.db.HostInfo;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import plugin.AppletWindow;

/**
 * The viewer as a user drives it: a portal user opens the remote-desktop page of a registered PC
 * (AppRdp, JspHelper.appRdp), and the page's applet goes through the server's relay, over sockets
 * on 127.0.0.1, to the stand-in agent on that PC. AWT's applet, buttons and text fields need a
 * display: run under xvfb-run; without one these tests are skipped.
 */
class RdpViewerTest {
    static DesktopAgent agent;
    static Tomcat tomcat;
    static Browser portal;
    static String hostId;
    RdpViewer viewer;
    AppletWindow window;

    @BeforeAll
    static void start() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the viewer needs a display (xvfb-run)");
        tomcat = BehindTheChecks.startServer(0);
        BehindTheChecks.freshSettings();
        BehindTheChecks.setQuota(VPSConfig.QUOTA_MAX_USERS, 10);
        agent = new DesktopAgent(0, "secret12", 320, 200);
        agent.start();
        VPSConfig.setAttribute("RDP_PORT", String.valueOf(agent.getPort()));
        VPSConfig.setAttribute("RELAY_PORT", String.valueOf(BehindTheChecks.freePort()));
        new RelayServer();
        DbHelper db = DbHelper.getInstance();
        try {
            db.checkUpdate();
            UserPortalTest.addUser("rdpuser", "pw");
            // a Linux PC (type 6) as RegisterServlet saves it: the portal offers it the remote desktop
            HostInfo host = new HostInfo();
            hostId = db.getNextId();
            host.set(HostInfo.HOST_ID, hostId);
            host.set(HostInfo.HOST_DESC, "desk");
            host.set(HostInfo.USER_ID, "rdpuser");
            host.set(HostInfo.IP, "127.0.0.1");
            host.set(HostInfo.HOST_TYPE, HostInfo.LINUX_HOST);
            host.set(HostInfo.SCREEN_WIDTH, "320");
            host.set(HostInfo.SCREEN_HEIGHT, "200");
            db.saveHost(host);
        } finally {
            db.close();
        }
        portal = new Browser(tomcat.getConnector().getLocalPort());
        String vps = "rdp-" + System.nanoTime();
        VPSSessionManager.getInstance().getSession(vps);
        portal.cookie(VPSSessionManager.SESSION_COOKIE, vps);
        portal.cookie("JSESSIONID", vps);
        String challenge = Browser.jsVar(portal.get("/rap/jsp/AppLogin_en.jsp"), "challenge");
        portal.post("/rap/servlet/AppServlet?handler=Login", "userid", "rdpuser", "password", "pw",
                "challenge", challenge, "Language", "en");
    }

    @AfterAll
    static void stop() throws Exception {
        if (agent != null) {
            agent.close();
            BehindTheChecks.setQuota(VPSConfig.QUOTA_MAX_USERS, 0);
            BehindTheChecks.freshSettings();
            tomcat.stop();
            tomcat.destroy();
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
        open("secret12");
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
        open("secret12");
        await(() -> viewer.detailsShown);
        agent.sendClipboard("from the target");
        await(() -> viewer.clipboard.textArea.getText().equals("from the target"));
        viewer.clipboard.textArea.setText("to the target");
        viewer.clipboard.actionPerformed(new ActionEvent(viewer.clipboard.sendButton, ActionEvent.ACTION_PERFORMED, ""));
        await(() -> agent.received.contains("clipboard to the target"));
    }

    @Test
    void disconnectEndsTheSessionAtTheAgent() throws Exception {
        open("secret12");
        await(() -> viewer.detailsShown);
        viewer.actionPerformed(new ActionEvent(viewer.okButton, ActionEvent.ACTION_PERFORMED, ""));
        await(() -> agent.received.contains("disconnect"));
        await(() -> RdpMsg.goodbyeMessage.equals(viewer.statusLabel.getText()));
    }

    @Test
    void lostConnectionAsksToRetry() throws Exception {
        open("secret12");
        await(() -> viewer.detailsShown);
        agent.drop();
        await(() -> RdpMsg.connectionLostRetry.equals(viewer.statusLabel.getText()));
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        open("wrong");
        await(() -> agent.received.contains("password refused"));
        await(() -> viewer.connectPanel.statusLabel.getText().startsWith(RdpMsg.authenticationFailedShort));
    }

    @Test
    void badChecksumAndMismatchedTypeAreProtocolErrors() throws Exception {
        // the PC answers the connect request with 48,48, flags 0x20 and length 4: its checksum nibble is 6, not 5
        try {
            VPSConfig.setAttribute("RDP_PORT", String.valueOf(answer(new byte[] {0x20, 0x50, 0, 4, 48, 48, 0, 0})));
            open(null);
            await(() -> viewer.statusLabel.getText().endsWith("Error Code: 536870916."));
            closeViewer();
            VPSConfig.setAttribute("RDP_PORT", String.valueOf(answer(new byte[] {0x20, 0x60, 0, 4, 48, 47, 0, 0})));
            open(null);
            await(() -> viewer.statusLabel.getText().startsWith("Invalid URD message type! 48, and 47"));
        } finally {
            VPSConfig.setAttribute("RDP_PORT", String.valueOf(agent.getPort()));
        }
    }

    /** Opens the PC's remote-desktop page and runs its applet with the page's parameters. */
    void open(String password) throws Exception {
        String page = portal.get("/rap/jsp/AppRdp_en.jsp?hostId=" + hostId);
        Matcher language = Pattern.compile("name=\"LANGUAGE\" value=\"(\\w+)\"").matcher(page);
        assertTrue(language.find(), page);
        viewer = new RdpViewer();
        window = new AppletWindow(viewer, new URL("http://127.0.0.1/rap/jsp/AppRdp_en.jsp"),
                Integer.parseInt(Browser.jsVar(page, "width_m")), Integer.parseInt(Browser.jsVar(page, "height_m")),
                Map.of("CONNECTION", Browser.jsVar(page, "connStr"), "LANGUAGE", language.group(1)));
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

    /** A PC whose agent answers the connect request with the bytes given. */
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
