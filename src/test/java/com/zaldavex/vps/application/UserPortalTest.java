package com.zaldavex.vps.application;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.zaldavex.vps.BehindTheChecks;
import com.zaldavex.vps.Browser;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zaldavex.vps.admin.util.BCUtil;
import com.zaldavex.vps.http.VPSSessionManager;
import com.zaldavex.vps.util.UserList;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.VPSMessage;
import com.zaldavex.vps.util.VPSMessage_en;
import com.zaldavex.vps.util.VPSUtility;
import com.zaldavex.vps.util.db.BookmarkInfo;
import com.zaldavex.vps.util.db.DbHelper;
import com.zaldavex.vps.util.db.GroupInfo;
import com.zaldavex.vps.util.db.HostInfo;
import com.zaldavex.vps.util.db.ServerInfo;
import com.zaldavex.vps.util.db.UserHardware;
import com.zaldavex.vps.util.db.UserInfo;

import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.x500.X500Principal;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The user portal, /rap/servlet/AppServlet?handler=NAME, in the embedded Tomcat. Each browser
 * carries the VPS session cookie that the relay in front of the portal hands out.
 */
public class UserPortalTest {
	static final VPSMessage EN = VPSMessage_en.getInstance();
	static final String APP = "/rap/servlet/AppServlet?handler=";
	static Tomcat tomcat;
	static GreenMail mail;
	static Path home;

	@BeforeAll
	static void start() throws Exception {
		home = BehindTheChecks.install();
		tomcat = BehindTheChecks.startServer(0);
		mail = new GreenMail(new ServerSetup(BehindTheChecks.freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
	}

	@AfterAll
	static void stop() throws Exception {
		mail.stop();
		tomcat.stop();
		tomcat.destroy();
	}

	@BeforeEach
	void settings() throws Exception {
		BehindTheChecks.freshSettings();
		VPSConfig.setAttribute(VPSConfig.MAIL_SERVER, "127.0.0.1:" + mail.getSmtp().getPort());
		VPSConfig.setAttribute(VPSConfig.SYS_ADM_EMAIL, "root@example.com");
		BehindTheChecks.setQuota(VPSConfig.QUOTA_MAX_USERS, 1000);
		mail.purgeEmailFromAllMailboxes();
	}

	@AfterEach
	void resetQuota() {
		BehindTheChecks.setQuota(VPSConfig.QUOTA_MAX_USERS, 0);
	}

	/** A database user added behind the licence check; fields given as index, value, ... */
	public static UserInfo addUser(String id, String password, String... fields) throws Exception {
		UserInfo u = new UserInfo();
		u.set(UserInfo.USER_ID, id);
		u.set(UserInfo.PASSWORD, VPSUtility.myCrypto(100, password, "123456", 20));
		u.set(UserInfo.EMAIL, id + "@example.com");
		u.set(UserInfo.USER_TYPE, UserInfo.MASTER_USER_TYPE);
		u.set(UserInfo.AUTH_TYPE, "0");
		u.set(UserInfo.USER_SOURCE, UserInfo.DB_USER);
		u.set(UserInfo.ACTIVE, "Y");
		for (int i = 0; i < fields.length; i += 2) {
			u.set(Integer.parseInt(fields[i]), fields[i + 1]);
		}
		DbHelper db = DbHelper.getInstance();
		try {
			db.saveUser(u);
			return db.getUser(id);
		} finally {
			db.close();
		}
	}

	public static UserInfo user(String id) throws Exception {
		DbHelper db = DbHelper.getInstance();
		try {
			return db.getUser(id);
		} finally {
			db.close();
		}
	}

	/** A browser that comes through the relay: it holds a VPS session cookie. */
	static Browser browser() {
		return Browser.throughTunnel(tomcat.getConnector().getLocalPort());
	}

	/** Logs in through the login page, in English. */
	public static String login(Browser b, String id, String password, String... more) throws Exception {
		String challenge = Browser.jsVar(b.get("/rap/index.jsp"), "challenge");
		ArrayList<String> fields = new ArrayList<String>(Arrays.asList("userid", id, "password", password,
				"challenge", challenge, "Language", "en"));
		fields.addAll(Arrays.asList(more));
		return b.post(APP + "Login", fields.toArray(new String[0]));
	}

	public static boolean loggedIn(String page) {
		return page.contains("handler=Logout");
	}

	static boolean loginPage(String page) {
		return Browser.jsVar(page, "challenge") != null;
	}

	/** The one mail in the mailbox of address (the program sends to Bcc). */
	static String mailTo(String address) throws Exception {
		assertTrue(mail.waitForIncomingEmail(5000, 1));
		GreenMailUser box = mail.getManagers().getUserManager().getUserByEmail(address);
		assertNotNull(box, address);
		List<StoredMessage> got = mail.getManagers().getImapHostManager().getInbox(box).getMessages();
		assertEquals(1, got.size(), address);
		return GreenMailUtil.getBody(got.get(0).getMimeMessage());
	}

	static String password(String body) {
		Matcher m = Pattern.compile("[Pp]assword: (\\w+)").matcher(body);
		assertTrue(m.find(), body);
		return m.group(1);
	}

	@Test
	void passwordLoginItsRulesAndLogout() throws Exception {
		addUser("pamela", "pw1");
		addUser("ivan", "pw2", "" + UserInfo.ACTIVE, "N");
		addUser("edith", "pw3", "" + UserInfo.EXPIRATION, "2001-01-01");
		assertTrue(login(browser(), "pamela", "wrong").contains(EN.MSG_LOGIN_ERR));
		assertTrue(login(browser(), "ivan", "pw2").contains(EN.MSG_LOGIN_ERR));
		assertTrue(login(browser(), "edith", "pw3").contains(EN.MSG_USR_EXPIRED));
		Browser stale = browser();
		stale.get("/rap/index.jsp");
		assertNotNull(Browser.jsVar(stale.post(APP + "Login", "userid", "pamela", "password", "pw1",
				"challenge", "replayed"), "challenge"), "a wrong challenge goes back to the login page");

		Browser b = browser();
		String main = login(b, "pamela", "pw1");
		assertTrue(loggedIn(main), main);
		assertTrue(main.contains("pamela"));
		assertTrue(loggedIn(b.get(APP + "Login&cmd=PostLogin&Language=en")));
		assertTrue(loginPage(browser().get(APP + "toFavorite")), "no session: login page");
		b.get(APP + "Logout");
		assertEquals(302, b.last.statusCode());
		String location = b.last.headers().firstValue("Location").get();
		assertTrue(location.endsWith("/rap/jsp/AppLogin_en.jsp?handler=Logout"), location);
		assertNull(UserList.getUserList("pamela"));
		// the tunnel hands the browser a new session of its own once the old one is gone
		b.cookie(VPSSessionManager.SESSION_COOKIE, VPSSessionManager.getInstance().getSession((String) null).getId());
		assertTrue(loginPage(b.get(APP + "toFavorite")));
	}

	@Test
	void secondLoginUnderEitherPolicy() throws Exception {
		addUser("dora", "pw");
		Browser first = browser();
		assertTrue(loggedIn(login(first, "dora", "pw")));
		Browser second = browser();
		assertTrue(login(second, "dora", "pw").contains(EN.MSG_ALREDY_LOGIN));
		assertEquals("true", second.last.headers().firstValue("AlreadyLogin").orElse(null));
		assertTrue(loggedIn(first.get(APP + "toFavorite")), "the first login stays");

		VPSConfig.setAttribute("LOGIN_POLICY_FIFO", "Y");
		assertTrue(loggedIn(login(second, "dora", "pw")), "first in, first out");
		assertTrue(loginPage(first.get(APP + "toFavorite")));
		second.get(APP + "Logout");
	}

	@Test
	void hardwareBoundLogin() throws Exception {
		UserInfo hal = addUser("hal", "pw", "" + UserInfo.HARDWARE_BINDING, "Y");
		VPSConfig.getAuthentication().setHardwareBindingEnabled(true);
		VPSConfig.setAttribute("FIXED_CHALLENGE", "fixed");
		Browser b = browser();
		String[] form = { "userid", "hal", "password", "pw", "challenge", "fixed", "Language", "en", "hardwareId", "HW-9" };
		assertTrue(b.post(APP + "Login", form).contains(EN.MSG_HARDWARE_MISMATCH));
		DbHelper db = DbHelper.getInstance();
		try {
			UserHardware asked = db.getUserHardware(hal.get(UserInfo.USER_NO), "HW-9");
			assertEquals("1", asked.get(UserHardware.STATUS), "recorded for approval");
			asked.set(UserHardware.STATUS, "2");
			db.saveUserHardware(asked);
		} finally {
			db.close();
		}
		assertTrue(loggedIn(b.post(APP + "Login", form)));
		b.get(APP + "Logout");
	}

	@Test
	void userCountQuotaAtLogin() throws Exception {
		addUser("quinn", "pw");
		addUser("rita", "pw");
		BehindTheChecks.setQuota(VPSConfig.QUOTA_MAX_USERS, UserList.getUserListCount() + 2);
		Browser b = browser();
		assertTrue(loggedIn(login(b, "quinn", "pw")));
		assertTrue(login(browser(), "rita", "pw").contains(EN.MSG_ADM_EXCEED_USER_LIMIT));
		assertNull(UserList.getUserList("rita"));
		b.get(APP + "Logout");
	}

	@Test
	void smsOneTimePassword() throws Exception {
		addUser("sam", "pw", "" + UserInfo.AUTH_TYPE, "1", "" + UserInfo.PHONE, "13900000011");
		addUser("tess", "pw", "" + UserInfo.AUTH_TYPE, "1");
		VPSConfig.getAuthentication().setCellPhoneEnabled(true);
		try (DatagramSocket gateway = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			gateway.setSoTimeout(5000);
			smsSettings(gateway.getLocalPort(), 60000);
			Browser b = browser();
			String page = login(b, "sam", "pw");
			assertTrue(page.contains("cellPhoneLogin = true"), page);
			String[] sent = received(gateway);
			assertEquals("13900000011", sent[0]);
			page = b.post(APP + "Login", "cellPhone", "true", "password", sent[1] + "9", "challenge", challenge(page));
			assertTrue(page.contains("cellPhoneLogin = true"), "wrong SMS password: asked again");
			assertTrue(loggedIn(b.post(APP + "Login", "cellPhone", "true", "password", sent[1],
					"challenge", challenge(page))));

			Browser late = browser();
			page = login(late, "tess", "pw");
			assertTrue(page.contains("askPhoneNumber = true"), page);
			page = late.post(APP + "Login", "askPhoneNumber", "true", "phoneNumber", "13900000012",
					"challenge", challenge(page));
			sent = received(gateway);
			assertEquals("13900000012", sent[0]);
			smsSettings(gateway.getLocalPort(), 0);
			Thread.sleep(20);
			assertTrue(late.post(APP + "Login", "cellPhone", "true", "password", sent[1], "challenge", challenge(page))
					.contains("cellPhoneLogin = true"), "late SMS password: asked again");
			b.get(APP + "Logout");
		}
	}

	@Test
	void desktopClientLoginAnswersInHeaders() throws Exception {
		addUser("dan", "pw");
		DbHelper db = DbHelper.getInstance();
		try {
			ServerInfo server = new ServerInfo();
			server.set(ServerInfo.SERVER_ID, db.getNextId());
			server.set(ServerInfo.SERVER_NAME, "erp");
			server.set(ServerInfo.SERVER_TYPE, "CLIENT_SERVER");
			server.set(ServerInfo.SERVER_URL, "erp.example.com");
			server.set(ServerInfo.SERVER_PORT, "7000");
			server.set(ServerInfo.EXTRA_INFO, "7000,7001|5000|http://erp.example.com/");
			db.saveServer(server);
			GroupInfo group = new GroupInfo();
			group.set(GroupInfo.GROUP_ID, db.getNextId());
			group.set(GroupInfo.GROUP_NAME, "erpusers");
			group.set(GroupInfo.STATUS, "Y");
			db.saveGroup(group);
			db.assignServers(group.get(GroupInfo.GROUP_ID), new ArrayList<String>(Arrays.asList(server.get(ServerInfo.SERVER_ID))));
			db.assignGroup("dan", group.get(GroupInfo.GROUP_ID));
		} finally {
			db.close();
		}
		Browser b = browser();
		login(b, "dan", "pw", "appType", "CLIENT_SERVER");
		assertEquals("true", b.last.headers().firstValue("Login").orElse(null));
		assertEquals("7000;7000,7001|5000", b.last.headers().firstValue("listeners").orElse(null));
		assertEquals("erp.example.com", b.last.headers().firstValue("hostName").orElse(null));
		assertTrue(b.last.headers().firstValue("connStr").isPresent());
		b.get(APP + "Logout");
	}

	@Test
	void passwordRecoveryByMail() throws Exception {
		addUser("rob", "old", "" + UserInfo.QUESTION, "pet?", "" + UserInfo.ANSWER, "rex");
		Browser b = browser();
		String challenge = challenge(b.get("/rap/index.jsp"));
		String page = b.post(APP + "Login", "userid", "rob", "RecoverPW", "Submit", "challenge", challenge,
				"Language", "en");
		assertEquals("pet?", Browser.jsVar(page, "question"));
		assertTrue(b.post(APP + "ResetPwd", "userId", "rob", "Answer", "cat", "Language", "en")
				.contains(EN.MSG_SECRET_ANSWER_ERR));
		assertTrue(b.post(APP + "ResetPwd", "userId", "nobody", "Answer", "rex", "Language", "en")
				.contains(EN.MSG_USER_NOT_EXIST));
		assertTrue(b.post(APP + "ResetPwd", "userId", "rob", "Answer", "rex", "Language", "en")
				.contains(EN.MSG_PWD_RESET));
		String newPassword = password(mailTo("rob@example.com"));
		assertTrue(loggedIn(login(browser(), "rob", newPassword)));
		assertTrue(login(browser(), "rob", "old").contains(EN.MSG_LOGIN_ERR));
	}

	@Test
	void selfRegistrationMailsUserAndAdmin() throws Exception {
		VPSConfig.setAttribute(VPSConfig.TRY_USE_DAYS, "7");
		Browser b = browser();
		String page = b.post(APP + "UserRegister", "userId", "newbie", "userName", "New Bie", "email",
				"newbie@example.com", "phone", "555", "question", "q", "answer", "a", "Language", "en");
		assertTrue(page.contains("newbie is registered"), page);
		assertTrue(mail.waitForIncomingEmail(5000, 2));
		String toUser = mailTo("newbie@example.com");
		assertEquals(password(toUser), password(mailTo("root@example.com")));
		assertTrue(toUser.contains("7 days"), toUser);
		UserInfo u = user("newbie");
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 7 * 86400000L)),
				u.get(UserInfo.EXPIRATION));
		DbHelper db = DbHelper.getInstance();
		try {
			assertEquals("unAuthUsers", db.getGroups("newbie", 0, 10).get(0).get(GroupInfo.GROUP_NAME));
		} finally {
			db.close();
		}
		assertTrue(b.post(APP + "UserRegister", "userId", "newbie", "email", "other@example.com", "Language", "en")
				.contains(EN.MSG_ADM_USER_ALREADY_EXIST));
		assertTrue(b.post(APP + "UserRegister", "userId", "twin", "email", "newbie@example.com", "Language", "en")
				.contains(EN.MSG_EMAIL_ALREADY_EXIST));
	}

	@Test
	void profilePasswordAndDownload() throws Exception {
		addUser("paul", "pw");
		Browser b = browser();
		login(b, "paul", "pw");
		assertTrue(loggedIn(b.post(APP + "Profile", "FirstName", "Paul", "EMail", "p@example.com", "cellPhone",
				"139", "Question", "q?", "Answer", "a")));
		UserInfo u = user("paul");
		assertEquals(Arrays.asList("Paul", "p@example.com", "139", "q?", "a"), Arrays.asList(u.get(UserInfo.FIRST_NAME),
				u.get(UserInfo.EMAIL), u.get(UserInfo.PHONE), u.get(UserInfo.QUESTION), u.get(UserInfo.ANSWER)));
		assertEquals("p@example.com", Browser.jsVar(b.get("/rap/jsp/AppMain_en.jsp?inc=/jsp/AppProfile_en.jsp"), "email"));

		assertTrue(b.post(APP + "changePasswd", "Password", "bad", "NewPW", "pw2").contains(EN.MSG_LOGIN_ERR));
		assertTrue(b.post(APP + "changePasswd", "Password", "pw", "NewPW", "").contains(EN.MSG_NEW_PWD_EMPT));
		b.post(APP + "changePasswd", "Password", "pw", "NewPW", "pw2");
		assertEquals("true", b.last.headers().firstValue("Result").orElse(null));
		assertTrue(b.get(APP + "Download").contains("AppLinuxInstall"));
		b.get(APP + "Logout");
		assertTrue(loggedIn(login(browser(), "paul", "pw2")));
	}

	@Test
	void favouritesAndGroupBookmarks() throws Exception {
		addUser("fay", "pw");
		DbHelper db = DbHelper.getInstance();
		try {
			GroupInfo group = new GroupInfo();
			group.set(GroupInfo.GROUP_ID, db.getNextId());
			group.set(GroupInfo.GROUP_NAME, "fans");
			db.saveGroup(group);
			db.assignGroup("fay", group.get(GroupInfo.GROUP_ID));
			BookmarkInfo mark = new BookmarkInfo();
			mark.set(BookmarkInfo.BOOKMARK_ID, db.getNextId());
			mark.set(BookmarkInfo.BOOKMARK_NAME, "wiki");
			mark.set(BookmarkInfo.BOOKMARK_URL, "http://wiki.example.com/");
			db.saveBookmark(mark);
			db.assignBookmark(group.get(GroupInfo.GROUP_ID), mark.get(BookmarkInfo.BOOKMARK_ID));
		} finally {
			db.close();
		}
		Browser b = browser();
		login(b, "fay", "pw");
		b.post(APP + "addFavorite", "favoriteName", "news", "favoriteUrl", "http://news.example.com/");
		assertEquals("true", b.last.headers().firstValue("Result").orElse(null));
		String page = b.get(APP + "toFavorite");
		assertTrue(page.contains("oneBookmark('"), page);
		assertTrue(page.contains("'wiki','http://wiki.example.com/');"));
		Matcher fav = Pattern.compile("oneFavorite\\('([^']*)','news','http://news.example.com/'\\);").matcher(page);
		assertTrue(fav.find(), page);
		addUser("foe", "pw");
		Browser foe = browser();
		login(foe, "foe", "pw");
		foe.post(APP + "deleteFavorite", "FavoriteList", fav.group(1));
		assertTrue(b.get(APP + "toFavorite").contains("oneFavorite('"), "another user's favorite stays");
		b.post(APP + "deleteFavorite", "FavoriteList", fav.group(1));
		assertFalse(b.get(APP + "toFavorite").contains("oneFavorite('"));
		b.get(APP + "Logout");
	}

	static HostInfo addHost(String user, String desc, String type) throws Exception {
		DbHelper db = DbHelper.getInstance();
		try {
			HostInfo host = new HostInfo();
			host.set(HostInfo.HOST_ID, db.getNextId());
			host.set(HostInfo.HOST_DESC, desc);
			host.set(HostInfo.USER_ID, user);
			host.set(HostInfo.IP, "127.0.0.1");
			host.set(HostInfo.MAC_ADDRESS, "00:1a:2b:3c:4d:5e");
			host.set(HostInfo.HOST_TYPE, type);
			host.set(HostInfo.SCREEN_WIDTH, "1024");
			host.set(HostInfo.SCREEN_HEIGHT, "768");
			host.set(HostInfo.SESSION_ID, "agent-session");
			db.saveHost(host);
			return host;
		} finally {
			db.close();
		}
	}

	@Test
	void targetPcStatusWakeUpAndDelete() throws Exception {
		addUser("tina", "pw");
		String agentPc = addHost("tina", "desk", "1").get(HostInfo.HOST_ID);
		String rdpPc = addHost("tina", "server", "6").get(HostInfo.HOST_ID);
		Browser b = browser();
		login(b, "tina", "pw");
		// a Linux PC serves its desktop on the shipped RDP_PORT
		try (ServerSocket agent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
				ServerSocket vnc = new ServerSocket(Integer.parseInt(VPSConfig.getAttribute("RDP_PORT")), 5,
						InetAddress.getByName("127.0.0.1"))) {
			VPSConfig.setAttribute("VPS_PORT", "" + agent.getLocalPort());
			String page = b.get(APP + "showTargetPC&hostId=" + agentPc);
			assertEquals("desk", Browser.jsVar(page, "hostDesc"));
			assertTrue(page.contains("connected=true;"), page);
			assertTrue(b.get(APP + "showTargetPC&hostId=" + rdpPc).contains("connected=true;"));
		}
		assertTrue(b.get(APP + "showTargetPC&hostId=" + agentPc).contains("connected=false;"));
		assertTrue(b.get(APP + "showTargetPC&hostId=" + rdpPc).contains("connected=false;"));

		try (DatagramSocket wol = new DatagramSocket(9, InetAddress.getByName("127.0.0.1"))) {
			wol.setSoTimeout(5000);
			b.get(APP + "WakeOnLane&hostId=" + agentPc);
			DatagramPacket packet = new DatagramPacket(new byte[200], 200);
			wol.receive(packet);
			assertEquals(102, packet.getLength());
			assertEquals((byte) 0xff, packet.getData()[5]);
			assertEquals((byte) 0x5e, packet.getData()[101]);
		}
		b.get(APP + "deleteTargetPC&hostId=" + agentPc);
		assertTrue(loggedIn(b.last.body()));
		DbHelper db = DbHelper.getInstance();
		try {
			assertNull(db.getHost(agentPc));
		} finally {
			db.close();
		}
		b.get(APP + "Logout");
	}

	/** Stand-in for the agent on a registered PC: HTTPS on 127.0.0.1 with a self-signed key. */
	static HttpsServer agent(List<String> asked) throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		KeyPair pair = gen.generateKeyPair();
		X509Certificate cert = BCUtil.createCert(pair.getPublic(), pair.getPrivate(), pair.getPublic(),
				new X500Principal("CN=agent"), "CN=agent", 1, 1);
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(null, null);
		keys.setKeyEntry("agent", pair.getPrivate(), new char[0], new X509Certificate[] { cert });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, new char[0]);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", exchange -> {
			asked.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Cookie"));
			if ("POST".equals(exchange.getRequestMethod())) {
				exchange.getResponseHeaders().add("Location", "/mcp/readfile/saved.txt");
				exchange.getResponseHeaders().add("Connection", "close");
				exchange.sendResponseHeaders(302, -1);
				exchange.close();
				return;
			}
			byte[] body = "file on the pc".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	@Test
	void redirAndRelayToThePcsAgent() throws Exception {
		addUser("rex", "pw");
		String pc = addHost("rex", "laptop", "1").get(HostInfo.HOST_ID);
		Browser b = browser();
		login(b, "rex", "pw");
		String jump = "AppServlet/?handler=Relay&userid=rex&HostID=" + pc;
		assertTrue(b.get(APP + "Redir&hostId=" + pc).contains("location=\"" + jump + "\"'"));
		assertTrue(b.get(APP + "Redir&hostId=x%22%27").contains("HostID=x%22%27\"'"), "the id stays inside the script's string");
		List<String> asked = new ArrayList<String>();
		HttpsServer server = agent(asked);
		try {
			VPSConfig.setAttribute("VPS_PORT", "" + server.getAddress().getPort());
			assertEquals("file on the pc", b.get("/rap/servlet/AppServlet/mcp/readfile/notes.txt?handler=Relay&HostID=" + pc));
			assertEquals("application/octect-stream", b.last.headers().firstValue("Content-Type").orElse(null));
			assertEquals(Arrays.asList("/mcp/readfile/a.txt?handler=Relay&HostID=" + pc + " ASSessionID=agent-session"), asked);
			// the agent's answer to a post keeps its status and where it sends the browser
			b.postMultipart("/rap/servlet/AppServlet/mcp/readfile/notes.txt?handler=Relay&HostID=" + pc, "text", "new");
			assertEquals(302, b.last.statusCode());
			assertEquals("/mcp/readfile/saved.txt", b.last.headers().firstValue("Location").orElse(null));
		} finally {
			server.stop(0);
		}
		b.get(APP + "Logout");
	}

	@Test
	void subUserManagement() throws Exception {
		addUser("mona", "pw");
		addUser("otto", "pw");
		String pc = addHost("mona", "shared", "1").get(HostInfo.HOST_ID);
		Browser b = browser();
		login(b, "mona", "pw");
		DbHelper db = DbHelper.getInstance();
		int users;
		try {
			users = db.getUserCount();
		} finally {
			db.close();
		}
		BehindTheChecks.setQuota(VPSConfig.QUOTA_MAX_USERS, users);
		String mgmt = APP + "SubuserMgmt";
		assertTrue(b.post(mgmt, "cmd", "userAdd", "userId", "kid", "firstname", "Kid", "email", "kid@example.com",
				"enable", "Y").contains(EN.MSG_ADM_EXCEED_USER_LIMIT));
		assertNull(user("kid"));
		BehindTheChecks.setQuota(VPSConfig.QUOTA_MAX_USERS, users + 1);
		String page = b.post(mgmt, "cmd", "userAdd", "userId", "kid", "firstname", "Kid", "email", "kid@example.com",
				"enable", "Y");
		assertTrue(page.contains(EN.MSG_ADM_ADD_NEW_USER_OK), page);
		assertTrue(page.contains("AppMain_en.jsp?inc=/jsp/AppSubusers_en.jsp"), page);
		UserInfo kid = user("kid");
		assertEquals(Arrays.asList("2", "mona", "Y"), Arrays.asList(kid.get(UserInfo.USER_TYPE),
				kid.get(UserInfo.MASTER_USER), kid.get(UserInfo.ACTIVE)));
		String first = password(mailTo("kid@example.com"));
		assertTrue(b.get("/rap/jsp/AppMain_en.jsp?inc=/jsp/AppSubusers_en.jsp").contains("oneUser('kid','Kid','0');"));
		assertFalse(b.get("/rap/jsp/AppMain_en.jsp?inc=/WEB-INF/web.xml").contains("<servlet"), "only the portal's pages");

		b.post(mgmt, "cmd", "userMod", "userId", "kid", "firstname", "Kiddo", "email", "kid@example.com", "enable", "N");
		kid = user("kid");
		assertEquals(Arrays.asList("Kiddo", "N", kid.get(UserInfo.PASSWORD)), Arrays.asList(kid.get(UserInfo.FIRST_NAME),
				kid.get(UserInfo.ACTIVE), VPSUtility.myCrypto(100, first, "123456", 20)));
		// another user's sub-user is neither changed, nor given a new password, nor deleted
		Browser otto = browser();
		login(otto, "otto", "pw");
		otto.post(mgmt, "cmd", "userMod", "userId", "kid", "firstname", "Taken", "email", "o@example.com", "enable", "Y");
		otto.post(mgmt, "cmd", "resetPwd", "userId", "kid");
		otto.post(mgmt, "cmd", "DeleteSubuser", "sub_kid", "on");
		assertEquals(kid.toString(), user("kid").toString());
		mail.purgeEmailFromAllMailboxes();
		b.post(mgmt, "cmd", "resetPwd", "userId", "kid");
		assertTrue(VPSUtility.checkPassword(password(mailTo("kid@example.com")), user("kid").get(UserInfo.PASSWORD)));

		page = b.post(mgmt, "cmd", "ShowHosts", "sub_kid", "on");
		assertTrue(page.contains("aUsers[0]='sub_kid';") && page.contains("oneHost('" + pc + "','shared'"), page);
		// only the caller's own hosts are assigned
		String ottos = addHost("otto", "ottos", "1").get(HostInfo.HOST_ID);
		assertTrue(b.post(mgmt, "cmd", "AssignHosts", "sub_kid", "on", "hst_" + pc, "on", "hst_" + ottos, "on")
				.contains(EN.MSG_ASS_SUBUSER_HOST_OK));
		assertTrue(b.get("/rap/jsp/AppMain_en.jsp?inc=/jsp/AppSubusers_en.jsp").contains("oneUser('kid','Kiddo','1');"));
		assertTrue(b.post(mgmt, "cmd", "DeleteSubuser", "sub_kid", "on").contains(EN.MSG_ADM_DEL_USER_OK));
		assertNull(user("kid"));
		b.get(APP + "Logout");
	}

	private static String challenge(String page) {
		return Browser.jsVar(page, "challenge");
	}

	private static void smsSettings(int port, int validMs) throws Exception {
		Properties p = new Properties();
		p.setProperty("Sms_flag", "0");
		p.setProperty("MobileServer_IP", "127.0.0.1");
		p.setProperty("MobileServer_port", "" + port);
		p.setProperty("time", "" + validMs);
		try (FileOutputStream out = new FileOutputStream(home.resolve("data/mobile.properties").toFile())) {
			p.store(out, null);
		}
	}

	private static String[] received(DatagramSocket gateway) throws Exception {
		DatagramPacket packet = new DatagramPacket(new byte[256], 256);
		gateway.receive(packet);
		return new String(packet.getData(), 0, packet.getLength()).split("/");
	}
}
