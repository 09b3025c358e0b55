package com.zaldavex.vps.admin;

import static org.junit.jupiter.api.Assertions.*;

import com.zaldavex.vps.BehindTheChecks;
import com.zaldavex.vps.Browser;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.VPSMessage;
import com.zaldavex.vps.util.VPSMessage_cn;
import com.zaldavex.vps.util.VPSMessage_en;
import com.zaldavex.vps.util.VPSUtility;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The admin web application in Tomcat: login, first-run setup, admin account, settings. */
public class AdminPagesTest {
	static final VPSMessage EN = VPSMessage_en.getInstance();
	static Tomcat tomcat;
	static Path home;

	@BeforeAll
	static void start() throws Exception {
		home = BehindTheChecks.install();
		tomcat = BehindTheChecks.startServer(0);
	}

	@AfterAll
	static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	@BeforeEach
	void shippedSettings() throws Exception {
		BehindTheChecks.freshSettings();
	}

	public static Browser browser() {
		return new Browser(tomcat.getConnector().getLocalPort());
	}

	/** Logs in through the login page, as the admin's browser does, in English. */
	public static String login(Browser b, String name, String password) throws Exception {
		String challenge = Browser.jsVar(b.get("/index.jsp"), "challenge");
		return b.post("/servlet/AdmServlet?handler=Login", "adminID", name, "password", password,
				"challenge", challenge, "Language", "en");
	}

	@Test
	void loginAndFirstRunSetup() throws Exception {
		Browser b = browser();
		assertTrue(login(b, "admin", "wrong").contains(EN.MSG_ADM_PW_ERROR));
		String stale = b.post("/servlet/AdmServlet?handler=Login", "adminID", "admin", "password", "admin",
				"challenge", "replayed", "Language", "en");
		assertNotNull(Browser.jsVar(stale, "challenge"), "a wrong challenge goes back to the login page");

		String init = login(b, "admin", "admin");
		assertEquals(VPSConfig.getAttribute(VPSConfig.SERVER_NAME), Browser.jsVar(init, "hostName"));
		assertEquals("8806", Browser.jsVar(init, "mgmtPort"));

		// The setup rewrites this machine's DNS and interface and runs the firewall script on Linux
		// only: those calls are followed through the code, not run here.
		String os = System.getProperty("os.name");
		System.setProperty("os.name", "Followed");
		try {
			b.post("/servlet/AdmServlet?handler=SystemInit", "hostName", "gw1", "sysIp", "10.0.0.5",
					"sysMask", "255.255.255.0", "gateWay", "10.0.0.1", "dns", "10.0.0.2", "mgmtIP", "10.0.0.0",
					"mgmtMask", "255.255.255.0", "mgmtPort", "8807", "password", "n3w-pass",
					"admMaster", "root@example.com", "mailIP", "127.0.0.1", "allowTunnel", "1");
		} finally {
			System.setProperty("os.name", os);
		}
		assertEquals("", VPSConfig.getAttribute(VPSConfig.SYSTEM_INITIALIZED));
		assertEquals("root@example.com", VPSConfig.getAttribute(VPSConfig.SYS_ADM_EMAIL));
		assertEquals("10.0.0.0", VPSConfig.getAttribute(VPSConfig.ADMIN_IP));
		assertEquals("10.0.0.5", VPSConfig.getNetworkInterfaceByName(
				VPSConfig.getAttribute(VPSConfig.DEFAULT_NETWORK_INTERFACE)).getIp());
		String settings = Files.readString(home.resolve("data/sysconfig.xml"));
		assertTrue(settings.contains("<SERVER_NAME>gw1</SERVER_NAME>"), settings);
		assertTrue(settings.contains("IP=\"10.0.0.5\""), settings);
		assertTrue(Files.readString(home.resolve("conf/server.xml")).contains("port=\"8807\""));

		Browser other = browser();
		assertTrue(login(other, "admin", "admin").contains(EN.MSG_ADM_PW_ERROR));
		assertFalse(login(other, "admin", "n3w-pass").contains(EN.MSG_ADM_PW_ERROR));
		assertTrue(other.get("/jsp/admSystemCfg_en.jsp").contains("gw1"));
	}

	@Test
	void adminPasswordAndSettings() throws Exception {
		Browser b = browser();
		login(b, "admin", "admin");
		// the page's password form posts the command the password branch takes
		assertTrue(b.get("/jsp/admAdmProfile_en.jsp").contains("<input type=\"hidden\" name=\"cmd\" value=\"\">"));
		String wrongOld = b.post("/servlet/AdmServlet?handler=AdmAction", "cmd", "", "password3", "x",
				"password", "p2", "password2", "p2");
		assertTrue(wrongOld.contains(EN.MSG_ADM_OLD_PW_FAIL));
		assertTrue(b.post("/servlet/AdmServlet?handler=AdmAction", "cmd", "", "password3", "admin",
				"password", "p2", "password2", "p3").contains(EN.MSG_ADM_PW_UNMATCHED));
		b.post("/servlet/AdmServlet?handler=AdmAction", "cmd", "", "password3", "admin", "password", "p2",
				"password2", "p2");
		assertNotNull(Browser.jsVar(login(browser(), "admin", "p2"), "sysIp"));
		// external encryption without its key fails: the new password is not stored as it was typed
		VPSConfig.setAttribute("EXTERNAL_CRYPTO_ALG", "1");
		b.post("/servlet/AdmServlet?handler=AdmAction", "cmd", "", "password3", "p2", "password", "p4", "password2", "p4");
		assertNotEquals("p4", VPSConfig.getAttribute("SYS_ADMIN_PASSWORD"));
		VPSConfig.setAttribute("EXTERNAL_CRYPTO_ALG", "");

		assertTrue(b.post("/servlet/AdmServlet?handler=SysConfig", "action", "config", "SysConfig.ROW_PER_PAGE", "20",
				"SysConfig.MAIL_SERVER", "127.0.0.1", "other", "x").contains(EN.MSG_ADM_SYS_CONFIG_OK));
		assertEquals(20, VPSConfig.getRowPerPage());
		VPSConfig.reload();
		assertEquals("127.0.0.1", VPSConfig.getAttribute(VPSConfig.MAIL_SERVER));
		assertNull(VPSConfig.getAttribute("other"));

		assertTrue(b.post("/servlet/AdmServlet?handler=SysConfig", "action", "SessionTimeout", "adminTimeout", "15",
				"appTimeout", "25", "userTimeout", "30").contains(EN.MSG_ADM_SYS_CONFIG_OK));
		String timeouts = b.get("/jsp/admTimeSetting_en.jsp");
		assertEquals("15", Browser.jsVar(timeouts, "adminTimeout"));
		assertEquals("25", Browser.jsVar(timeouts, "appTimeout"));
		assertEquals("30", VPSConfig.getAttribute("USER_TIME_OUT"));
		assertTrue(b.post("/servlet/AdmServlet?handler=SysConfig", "action", "SessionTimeout", "adminTimeout", "x",
				"appTimeout", "25", "userTimeout", "30").contains(EN.MSG_INVALID_PARAMETER));

		b.get("/servlet/AdmServlet?handler=Logout");
		assertTrue(b.get("/jsp/admSystemCfg_en.jsp").contains(VPSMessage_cn.getInstance().MSG_ADM_INVALID_SESSION));
	}

	@Test
	void requestsWithoutSessionOrHandlerAreTurnedAway() throws Exception {
		Browser b = browser();
		assertTrue(b.post("/servlet/AdmServlet?handler=SysConfig&Language=en", "action", "config",
				"SysConfig.ROW_PER_PAGE", "99").contains(EN.MSG_ADM_INVALID_SESSION));
		assertNotEquals(99, VPSConfig.getRowPerPage());
		login(b, "admin", "admin");
		assertTrue(b.get("/servlet/AdmServlet?handler=NoSuchPage").contains(EN.BAD_COMMAND));
		assertTrue(b.get("/servlet/AdmServlet").contains(EN.BAD_COMMAND));
		// Admin requests from elsewhere than loopback come only from ADMIN_IP/ADMIN_MASK.
		assertTrue(VPSUtility.isSameSubnet("10.0.0.0", "255.255.255.0", "10.0.0.77"));
		assertFalse(VPSUtility.isSameSubnet("10.0.0.0", "255.255.255.0", "10.0.1.77"));
	}
}
