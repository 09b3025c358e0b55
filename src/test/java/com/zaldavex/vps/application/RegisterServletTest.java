package com.zaldavex.vps.application;

import static org.junit.jupiter.api.Assertions.*;

import com.zaldavex.vps.BehindTheChecks;
import com.zaldavex.vps.Browser;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.VPSMessage_en;
import com.zaldavex.vps.util.VPSUtility;
import com.zaldavex.vps.util.db.DbHelper;
import com.zaldavex.vps.util.db.HostInfo;
import com.zaldavex.vps.util.db.UserInfo;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The host-agent API: the requests the agent on a user's PC sends, with their reply lines. */
class RegisterServletTest {
	static Tomcat tomcat;
	static ServerSocket agent;

	@BeforeAll
	static void start() throws Exception {
		tomcat = BehindTheChecks.startServer(0);
		BehindTheChecks.freshSettings();
		agent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		DbHelper db = DbHelper.getInstance();
		db.checkUpdate();
		for (String[] u : new String[][] { { "dora", "1", "Y" }, { "sub1", "2", "Y" }, { "off1", "1", "N" } }) {
			if (db.getUser(u[0]) == null) {
				UserInfo user = new UserInfo();
				user.set(UserInfo.USER_ID, u[0]);
				user.set(UserInfo.PASSWORD, VPSUtility.myCrypto(100, "pw-" + u[0], "123456", 20));
				user.set(UserInfo.EMAIL, u[0] + "@example.com");
				user.set(UserInfo.USER_TYPE, u[1]);
				user.set(UserInfo.USER_SOURCE, UserInfo.DB_USER);
				user.set(UserInfo.ACTIVE, u[2]);
				db.saveUser(user);
			}
		}
	}

	@AfterAll
	static void stop() throws Exception {
		agent.close();
		tomcat.stop();
		tomcat.destroy();
	}

	@AfterEach
	void noLicence() {
		BehindTheChecks.setQuota(VPSConfig.QUOTA_MAX_HOSTS, 0);
		BehindTheChecks.setQuota(VPSConfig.QUOTA_MAX_HOST_PER_USER, 0);
	}

	static String register(Browser b, String user, String password, int port, String desc) throws Exception {
		return b.get("/rap/servlet/RegisterServlet?Command=Register&UserID=" + user + "&Password=" + password
				+ "&Type=W&HostDesc=" + desc + "&Version=100&IPAddress=127.0.0.1&port=" + port).trim();
	}

	@Test
	void registerVerifyFinishAndHeartbeat() throws Exception {
		BehindTheChecks.setQuota(VPSConfig.QUOTA_MAX_HOSTS, 10);
		BehindTheChecks.setQuota(VPSConfig.QUOTA_MAX_HOST_PER_USER, 5);
		Browser b = new Browser(tomcat.getConnector().getLocalPort());
		String[] reply = register(b, "dora", "pw-dora", agent.getLocalPort(), "desk1").split(":");
		assertEquals("OK_REGISTER", reply[0]);
		String hostId = reply[1], key = reply[2];
		assertEquals(VPSUtility.myCrypto(100, hostId, key, 32), reply[3]);
		String local = VPSUtility.myCrypto(100, hostId, key, 32);

		String verify = b.get("/rap/servlet/RegisterServlet?Command=Verify&HostID=" + hostId + "&LocalString=" + local);
		assertEquals("OK_VERIFY:" + VPSUtility.myCrypto(100, "123456", key, 32) + ":100:", verify.trim());
		assertTrue(b.get("/rap/servlet/RegisterServlet?Command=Verify&HostID=" + hostId + "&LocalString=forged")
				.contains("signature does not match"));

		String fine = b.get("/rap/servlet/RegisterServlet?Command=RegisterFinal&HostID=" + hostId + "&LocalString="
				+ local + "&IPAddress=10.0.0.9&mac=10.0.0.9-00:11:22:33:44:55");
		assertTrue(fine.startsWith("OK_FINE:"), fine);
		HostInfo saved = DbHelper.getInstance().getHost(hostId);
		assertEquals("desk1", saved.get(2));
		assertEquals("00:11:22:33:44:55", saved.get(5));
		assertEquals("dora", saved.get(3));
		assertTrue(b.get("/rap/servlet/RegisterServlet?Command=Verify&HostID=" + hostId + "&LocalString=" + local)
				.contains("Session lost"), "the registration session ends with RegisterFinal");

		String up = b.get("/rap/servlet/RegisterServlet?Command=UP&HostID=" + hostId + "&LocalString=" + local
				+ "&IPAddress=10.0.0.10&Version=100");
		assertTrue(up.startsWith("OK_UP:" + saved.get(12) + ":"), up);
		assertTrue(up.contains("[" + hostId + " UP]"), up);
		assertEquals("10.0.0.10", DbHelper.getInstance().getHost(hostId).get(4));
		assertTrue(b.get("/rap/servlet/RegisterServlet?Command=UP&HostID=no-such&LocalString=x")
				.contains("does not exist"));
	}

	@Test
	void linuxRegistrationAnswersWithItsPage() throws Exception {
		BehindTheChecks.setQuota(VPSConfig.QUOTA_MAX_HOSTS, 10);
		BehindTheChecks.setQuota(VPSConfig.QUOTA_MAX_HOST_PER_USER, 5);
		Browser b = new Browser(tomcat.getConnector().getLocalPort());
		String query = "/rap/servlet/RegisterServlet?Command=LinuxRegister&Language=en&UserID=dora&Type=L&HostDesc=linux1"
				+ "&IPAddress=127.0.0.1&mac=127.0.0.1-aa:bb:cc:dd:ee:ff&port=" + agent.getLocalPort();
		assertTrue(b.get(query).contains(VPSMessage_en.getInstance().MSG_REGISTER_LINUX_SUCCESS));
		HostInfo host = DbHelper.getInstance().getHostByName("dora", "linux1");
		assertEquals("aa:bb:cc:dd:ee:ff", host.get(5));
		assertTrue(b.get(query).contains(VPSMessage_en.getInstance().MSG_REGISTER_HOST_NAME_IN_USE));
		assertTrue(b.get(query.replace("dora", "nobody")).contains(VPSMessage_en.getInstance().MSG_REGISTER_USER_NOT_EXIST));
	}

	@Test
	void registrationsThatAreRefused() throws Exception {
		Browser b = new Browser(tomcat.getConnector().getLocalPort());
		int port = agent.getLocalPort();
		assertEquals("ERROR_REGISTER: Exceed max host limitation", register(b, "dora", "pw-dora", port, "desk2"),
				"no licence, no host");
		BehindTheChecks.setQuota(VPSConfig.QUOTA_MAX_HOSTS, 10);
		BehindTheChecks.setQuota(VPSConfig.QUOTA_MAX_HOST_PER_USER, 5);
		assertEquals("ERROR_REGISTER: Authentication failed", register(b, "dora", "wrong", port, "desk2"));
		assertEquals("ERROR_REGISTER: Sub user can't register a host", register(b, "sub1", "pw-sub1", port, "d"));
		assertEquals("ERROR_REGISTER: Authentication failed", register(b, "off1", "pw-off1", port, "d"));
		int closed = BehindTheChecks.freePort();
		assertTrue(register(b, "dora", "pw-dora", closed, "desk2").startsWith("ERROR_REGISTER: Timeout!"));
		assertEquals("Unknown service", b.get("/rap/servlet/RegisterServlet?Command=Nope").trim());
		assertTrue(new Browser(tomcat.getConnector().getLocalPort())
				.get("/rap/servlet/RegisterServlet?Command=Verify&HostID=1&LocalString=x").contains("Session lost"));
	}
}
