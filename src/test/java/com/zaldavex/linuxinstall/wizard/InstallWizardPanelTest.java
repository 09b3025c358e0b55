package com.zaldavex.linuxinstall.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.zaldavex.linuxinstall.RapInstallation;
import com.zaldavex.linuxinstall.installer.InstallException;
import com.zaldavex.vps.BehindTheChecks;
import com.zaldavex.vps.Browser;
import com.zaldavex.vps.application.UserPortalTest;
import com.zaldavex.vps.http.VPSSessionManager;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.VPSMessage;
import com.zaldavex.vps.util.VPSMessage_cn;
import com.zaldavex.vps.util.db.DbHelper;
import com.zaldavex.vps.util.db.HostInfo;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Map;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import plugin.AppletWindow;

/**
 * The installer applet in its window, registering with the server in the embedded Tomcat. Its
 * install commands are never run here: the test that clicks Install does it on an os.name the
 * installer refuses at its first step. AWT needs a display: run under xvfb-run, else skipped.
 */
class InstallWizardPanelTest {
    static final VPSMessage CN = VPSMessage_cn.getInstance();
    static Tomcat tomcat;
    AppletWindow window;
    InstallWizardPanel panel;

    @BeforeAll
    static void start() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the installer window needs a display (xvfb-run)");
        tomcat = BehindTheChecks.startServer(0);
        BehindTheChecks.freshSettings();
        UserPortalTest.addUser("linus", "pw-linus");
    }

    @AfterAll
    static void stop() throws Exception {
        if (tomcat != null) {
            tomcat.stop();
            tomcat.destroy();
        }
    }

    @AfterEach
    void close() {
        window.dispose();
        BehindTheChecks.setQuota(VPSConfig.QUOTA_MAX_HOSTS, 0);
        BehindTheChecks.setQuota(VPSConfig.QUOTA_MAX_HOST_PER_USER, 0);
        BehindTheChecks.setQuota(VPSConfig.QUOTA_MAX_USERS, 0);
    }

    void open(int serverPort) throws Exception {
        RapInstallation applet = new RapInstallation();
        window = new AppletWindow(applet, new URL("http://127.0.0.1:" + serverPort + "/rap/jsp/AppLinuxInstall.jsp"),
                600, 325, Map.of("USERID", "linus", "DEBUG", "false"));
        panel = (InstallWizardPanel) applet.getComponent(0);
    }

    @Test
    void passwordOfSixToEightCharactersStartsTheInstallation() throws Exception {
        open(tomcat.getConnector().getLocalPort());
        String osName = System.getProperty("os.name");
        // after AWT has started: it reads os.name when it loads its font libraries
        System.setProperty("os.name", "Windows (no install commands in tests)");
        try {
            for (String password : new String[] {"abc12", "  abc12  ", "abcdefghi"}) {
                panel.statusLabel.setText("");
                panel.passwordField.setText(password);
                panel.actionPerformed(new ActionEvent(panel.installButton, ActionEvent.ACTION_PERFORMED, ""));
                assertEquals(new InstallException(InstallException.ERROR_PASSWORD_SHORT).getMessage(),
                        panel.statusLabel.getText(), password);
            }
            panel.passwordField.setText("secret12");
            panel.actionPerformed(new ActionEvent(panel.installButton, ActionEvent.ACTION_PERFORMED, ""));
            String refused = new InstallException(InstallException.ERROR_PLATFORM).getMessage();
            for (int i = 0; i < 100 && !refused.equals(panel.statusLabel.getText()); i++) {
                Thread.sleep(50);
            }
            assertEquals(refused, panel.statusLabel.getText());
        } finally {
            // Install is enabled again once the installation thread is over
            for (int i = 0; i < 100 && !panel.installButton.isEnabled(); i++) {
                Thread.sleep(50);
            }
            System.setProperty("os.name", osName);
        }
    }

    @Test
    void registeredHostShowsInThePortal() throws Exception {
        BehindTheChecks.setQuota(VPSConfig.QUOTA_MAX_HOSTS, 10);
        BehindTheChecks.setQuota(VPSConfig.QUOTA_MAX_HOST_PER_USER, 5);
        open(tomcat.getConnector().getLocalPort());
        try (ServerSocket pc = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            assertEquals(CN.MSG_REGISTER_LINUX_SUCCESS, panel.register("linux-desk", pc.getLocalPort()));
        }
        DbHelper db = DbHelper.getInstance();
        HostInfo host = db.getHostByName("linus", "linux-desk");
        db.close();
        assertEquals(InstallWizardPanel.LINUX_HOST, host.get(HostInfo.HOST_TYPE));

        BehindTheChecks.setQuota(VPSConfig.QUOTA_MAX_USERS, 10);
        Browser b = new Browser(tomcat.getConnector().getLocalPort());
        String session = "linux-" + System.nanoTime();
        VPSSessionManager.getInstance().getSession(session);
        b.cookie(VPSSessionManager.SESSION_COOKIE, session);
        b.cookie("JSESSIONID", session);
        b.post("/rap/servlet/AppServlet?handler=Login", "userid", "linus", "password", "pw-linus", "challenge",
                Browser.jsVar(b.get("/rap/jsp/AppLogin_en.jsp"), "challenge"), "Language", "en");
        String home = b.get("/rap/jsp/AppMain_en.jsp");
        assertTrue(home.contains("oneHost('" + host.get(HostInfo.HOST_ID) + "','linux-desk','6');"), home);
        b.get("/rap/servlet/AppServlet?handler=Logout");
    }

    @Test
    void refusedRegistrationsSayWhy() throws Exception {
        open(tomcat.getConnector().getLocalPort());
        try (ServerSocket pc = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            int port = pc.getLocalPort();
            assertRefused(CN.MSG_REGISTER_HOST_EXCEED_LIMIT, "pc1", port);
            BehindTheChecks.setQuota(VPSConfig.QUOTA_MAX_HOSTS, 10);
            BehindTheChecks.setQuota(VPSConfig.QUOTA_MAX_HOST_PER_USER, 5);
            panel.register("pc1", port);
            assertRefused(CN.MSG_REGISTER_HOST_NAME_IN_USE, "pc1", port);
        }
        int closed = BehindTheChecks.freePort();
        assertRefused(CN.MSG_REGISTER_TIMEOUT, "pc2", closed);
        window.dispose();
        open(closed);
        assertRefused("java.net.ConnectException", "pc2", closed);
    }

    void assertRefused(String reason, String hostDesc, int port) {
        InstallException e = assertThrows(InstallException.class, () -> panel.register(hostDesc, port));
        assertEquals(InstallException.ERROR_HOST_REGISTER, e.getCode());
        assertTrue(e.getMessage().startsWith(new InstallException(InstallException.ERROR_HOST_REGISTER).getMessage()
                + " " + reason), e.getMessage());
    }
}
