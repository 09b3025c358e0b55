package com.zaldavex.vps.admin;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.zaldavex.vps.BehindTheChecks;
import com.zaldavex.vps.Browser;
import com.zaldavex.vps.SlapdPeer;
import com.zaldavex.vps.admin.util.CertUtil;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.VPSLogger;
import com.zaldavex.vps.util.VPSMessage;
import com.zaldavex.vps.util.VPSMessage_en;
import com.zaldavex.vps.util.VPSUtility;
import com.zaldavex.vps.util.db.DbHelper;
import com.zaldavex.vps.util.db.GroupInfo;
import com.zaldavex.vps.util.db.LogInfo;
import com.zaldavex.vps.util.db.UserHardware;
import com.zaldavex.vps.util.db.UserInfo;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import javax.mail.internet.MimeMessage;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Admin jobs on users, groups, user certificates, import and export, logs and notification mails. */
public class UserAdminTest {
	static final VPSMessage EN = VPSMessage_en.getInstance();
	static final String ADM = "/servlet/AdmServlet?handler=";
	static Tomcat tomcat;
	static GreenMail mail;
	static Path home;
	Browser b;
	final List<String> users = new ArrayList<>();
	final List<String> groups = new ArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		home = BehindTheChecks.install();
		tomcat = BehindTheChecks.startServer(0);
		mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		mail.start();
	}

	@AfterAll
	static void stop() throws Exception {
		mail.stop();
		tomcat.stop();
		tomcat.destroy();
	}

	@BeforeEach
	void login() throws Exception {
		BehindTheChecks.freshSettings();
		VPSConfig.setAttribute(VPSConfig.MAIL_SERVER, "127.0.0.1:" + mail.getSmtp().getPort());
		VPSConfig.setAttribute(VPSConfig.SYS_ADM_EMAIL, "admin@example.com");
		mail.purgeEmailFromAllMailboxes();
		b = new Browser(tomcat.getConnector().getLocalPort());
		AdminPagesTest.login(b, "admin", "admin");
	}

	@AfterEach
	void cleanUp() throws Exception {
		BehindTheChecks.setQuota(VPSConfig.QUOTA_MAX_USERS, 0);
		DbHelper db = DbHelper.getInstance();
		try {
			for (String u : users) {
				db.deleteUser(u);
			}
			for (String g : groups) {
				GroupInfo gi = db.getGroupByName(g);
				if (gi != null) {
					db.deleteGroup(gi.get(0));
				}
			}
		} finally {
			db.close();
		}
	}

	/** A user added behind the licence check, as the tests of what lies behind it do. */
	String addUser(String id, String email, String password) throws Exception {
		users.add(id);
		UserInfo u = new UserInfo();
		u.set(1, id);
		u.set(2, VPSUtility.myCrypto(100, password, "123456", 20));
		u.set(4, "Name of " + id);
		u.set(6, email);
		u.set(11, "1");
		u.set(15, "1");
		u.set(18, "Y");
		DbHelper db = DbHelper.getInstance();
		try {
			db.saveUser(u);
			return db.getUser(id).get(0);
		} finally {
			db.close();
		}
	}

	static UserInfo user(String id) throws Exception {
		DbHelper db = DbHelper.getInstance();
		try {
			return db.getUser(id);
		} finally {
			db.close();
		}
	}

	String groupId(String name) throws Exception {
		DbHelper db = DbHelper.getInstance();
		try {
			return db.getGroupByName(name).get(0);
		} finally {
			db.close();
		}
	}

	/** The one mail GreenMail received, with the password line of its body. */
	static MimeMessage oneMail(String to) throws Exception {
		assertTrue(mail.waitForIncomingEmail(5000, 1));
		MimeMessage[] got = mail.getReceivedMessages();
		assertEquals(1, got.length);
		assertEquals(1, mail.getManagers().getImapHostManager().getInbox(mail.getUserManager().getUserByEmail(to))
				.getMessageCount(), "sent to " + to);
		mail.purgeEmailFromAllMailboxes();
		return got[0];
	}

	static String password(MimeMessage m) {
		Matcher pw = Pattern.compile("[Pp]assword: (\\S+)").matcher(GreenMailUtil.getBody(m));
		assertTrue(pw.find());
		return pw.group(1);
	}

	@Test
	void usersAreAddedChangedAndDeleted() throws Exception {
		users.add("ann5");
		groups.add("staff5");
		assertTrue(b.post(ADM + "UserAction", "cmd", "userAdd", "userId", "ann5", "email", "ann5@example.com")
				.contains(EN.MSG_ADM_EXCEED_USER_LIMIT), "no licence, no new user");
		assertNull(user("ann5"));

		BehindTheChecks.setQuota(VPSConfig.QUOTA_MAX_USERS, 1000);
		assertTrue(b.get(ADM + "UserProfile&action=userAdd").contains("action = 'userAdd';"));
		String list = b.post(ADM + "UserAction", "cmd", "userAdd", "userId", "ann5", "userName", "Ann",
				"email", "ann5@example.com", "phone", "555", "expiration", "");
		assertTrue(list.contains("'ann5', 'Ann'"), list);
		MimeMessage welcome = oneMail("ann5@example.com");
		assertEquals("Your new account", welcome.getSubject());
		assertTrue(VPSUtility.checkPassword(password(welcome), user("ann5").get(2)));
		assertEquals("N", user("ann5").get(18));

		assertTrue(b.post(ADM + "UserAction", "cmd", "userAdd", "userId", "ann5", "email", "x@example.com")
				.contains(EN.MSG_ADM_USER_ALREADY_EXIST));
		assertTrue(b.post(ADM + "UserAction", "cmd", "userAdd", "email", "x@example.com").contains(EN.MSG_ADM_NO_USER_ID));
		assertTrue(b.post(ADM + "UserAction", "cmd", "userAdd", "userId", "bad id", "email", "x@example.com")
				.contains(EN.ILLEGAL_USER_ID));

		// Find the user with two filter fields joined by AND, then open the profile.
		String found = b.post(ADM + "UserMgr", "cmd", "SetFilter", "userId", "ann5", "active", "N");
		assertEquals(1, found.split("oneUser\\('").length - 1, found);
		assertTrue(found.contains("'ann5', 'Ann'"), found);
		assertTrue(b.get(ADM + "UserMgr&cmd=ClearFilter").contains("var hasFilter = false"));
		String profile = b.get(ADM + "UserProfile&id=ann5");
		assertTrue(profile.contains("vUser('ann5','Ann','1','ann5@example.com','555'"), profile);
		assertTrue(b.get(ADM + "UserProfile&id=nobody5").contains(EN.DOES_NOT_EXIST));

		// Group and activation: the user becomes active and is told so.
		b.post(ADM + "GroupAction", "cmd", "groupAdd", "groupName", "staff5", "groupDesc", "d", "active", "on");
		String gid = groupId("staff5");
		assertTrue(b.post(ADM + "UserAction", "cmd", "userGroup", "userId", "ann5", "referer", "userMod", "sel_" + gid, "on")
				.contains("oneGroup('" + gid + "','staff5','d','1','true');"));
		b.post(ADM + "UserAction", "cmd", "userMod", "userId", "ann5", "userName", "Ann Lee", "email", "ann5@example.com",
				"phone", "556", "expiration", "2030-01-31", "active", "on", "sel_" + gid, "on");
		assertEquals("Ann Lee", user("ann5").get(4));
		assertEquals("Y", user("ann5").get(18));
		assertEquals("Your account is active", oneMail("ann5@example.com").getSubject());
		assertTrue(b.post(ADM + "UserMgr", "cmd", "SetFilter", "groupName", "staff5", "active", "Y").contains("'ann5'"));
		assertFalse(b.post(ADM + "UserMgr", "cmd", "SetFilter", "groupName", "nogroup5").contains("oneUser('"));
		assertTrue(b.post(ADM + "UserAction", "cmd", "userMod", "userId", "ann5", "expiration", "31.1.2030")
				.contains(EN.MSG_ADM_INVALID_DATE));

		String old = user("ann5").get(2);
		assertTrue(b.post(ADM + "UserAction", "cmd", "userPW", "userId", "ann5").contains(EN.MSG_ADM_CHANGE_USER_PW_OK));
		MimeMessage changed = oneMail("ann5@example.com");
		assertEquals("Your password was changed", changed.getSubject());
		assertNotEquals(old, user("ann5").get(2));
		assertTrue(VPSUtility.checkPassword(password(changed), user("ann5").get(2)));

		// Without a mail server the password is shown to the admin instead.
		VPSConfig.setAttribute(VPSConfig.MAIL_SERVER, null);
		assertTrue(b.post(ADM + "UserAction", "cmd", "userPW", "userId", "ann5").contains(EN.MSG_EMAIL_FAIL));

		// A hardware id the user's client reported is bound to the user, as the profile then shows.
		String no = user("ann5").get(0);
		DbHelper db = DbHelper.getInstance();
		try {
			UserHardware hw = new UserHardware();
			hw.set(0, no);
			hw.set(1, "HW-5");
			hw.set(2, "1");
			db.saveUserHardware(hw);
		} finally {
			db.close();
		}
		assertEquals("OK", b.post(ADM + "UserAction", "cmd", "UpdateHardwareId", "userNo", no, "hardwareId", "HW-5",
				"status", "Add"));
		assertTrue(b.get(ADM + "UserProfile&id=ann5").contains("aAssignedHardwareId = new Array('HW-5');"));
		assertTrue(b.post(ADM + "UserAction", "cmd", "UpdateHardwareId", "userNo", no).contains(EN.MSG_INVALID_PARAMETER));

		b.post(ADM + "UserAction", "cmd", "userDel", "del_" + no, "on");
		assertNull(user("ann5"));
	}

	@Test
	void userCertificateIsIssuedAndRevoked() throws Exception {
		addUser("cert5", "cert5@example.com", "pw");
		Object[] ca = new CertUtil(null).getCA();
		X509Certificate caCert = (X509Certificate) ca[0];

		String[] created = b.post(ADM + "UserAction", "cmd", "CreateCert", "userId", "cert5").split(":", 2);
		KeyStore p12 = KeyStore.getInstance("PKCS12");
		p12.load(new ByteArrayInputStream(Base64.getDecoder().decode(created[1])), created[0].toCharArray());
		X509Certificate cert = (X509Certificate) p12.getCertificate("vps");
		cert.verify(caCert.getPublicKey());
		assertTrue(cert.getSubjectX500Principal().getName().startsWith("CN=cert5,"));
		assertEquals(new BigInteger(user("cert5").get(0)), cert.getSerialNumber());
		assertTrue(b.get(ADM + "UserProfile&id=cert5").contains(",true,false);"), "the profile shows a certificate");

		byte[] pfx = b.download(ADM + "UserAction&cmd=IssueUserCert&userId=cert5");
		p12.load(new ByteArrayInputStream(pfx), "password".toCharArray());
		((X509Certificate) p12.getCertificate("vps")).verify(caCert.getPublicKey());

		b.post(ADM + "UserAction", "cmd", "RevokeCert", "userId", "cert5");
		X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509")
				.generateCRL(Files.newInputStream(home.resolve("data/ca.crl")));
		crl.verify(caCert.getPublicKey());
		assertTrue(crl.isRevoked(cert));
		assertEquals("", user("cert5").get(16) == null ? "" : user("cert5").get(16));
		Files.delete(home.resolve("data/ca.crl"));
	}

	@Test
	void groupWithBookmarkMembersAndMail() throws Exception {
		groups.add("sales5");
		String no = addUser("bob5", "bob5@example.com", "pw");
		b.post(ADM + "GroupAction", "cmd", "groupAdd", "groupName", "sales5", "groupDesc", "Sales", "filesharing", "on",
				"apps", "on", "active", "on");
		String gid = groupId("sales5");
		assertTrue(b.get(ADM + "GroupMgr").contains("oneGroup('" + gid + "', 'sales5', 'Sales', 'DB', true);"));
		assertTrue(b.post(ADM + "GroupAction", "cmd", "groupAdd", "groupName", "sales5")
				.contains(EN.MSG_ADM_GROUP_ALREADY_EXIST));
		assertTrue(b.get(ADM + "GroupProfile&id=" + gid).contains("oneGroup('" + gid + "', 'sales5', 'Sales', 'DB', true, true, false, true"));
		assertTrue(b.get(ADM + "GroupProfile").contains(EN.MSG_INVALID_PARAMETER));

		String marks = b.post(ADM + "GroupAction", "cmd", "bookmarkAdd", "groupId", gid, "groupName", "sales5",
				"bName", "Intranet", "bUrl", "http://intranet.example/");
		assertTrue(marks.contains("'Intranet','http://intranet.example/'"), marks);

		b.post(ADM + "GroupAction", "cmd", "addUser", "groupId", gid, "groupName", "sales5", "users", no, "sel_" + no, "on");
		DbHelper db = DbHelper.getInstance();
		try {
			assertEquals("sales5", ((GroupInfo) db.getGroups("bob5", 0, 10).get(0)).get(1));
		} finally {
			db.close();
		}
		assertTrue(b.get("/jsp/admGroupEmail.jsp?groupId=" + gid + "&groupName=sales5").contains("bob5@example.com,"));
		b.post(ADM + "GroupAction", "cmd", "sendEmail", "to", "bob5@example.com,", "subject", "Hello", "body", "Meeting at 10");
		MimeMessage m = oneMail("bob5@example.com");
		assertEquals("Hello", m.getSubject());
		assertTrue(GreenMailUtil.getBody(m).contains("Meeting at 10"));

		b.post(ADM + "GroupAction", "cmd", "groupMod", "groupId", gid, "groupName", "sales5", "groupDesc", "All sales");
		assertEquals("All sales", groupInfo(gid).get(2));
		assertEquals("N", groupInfo(gid).get(5));
		b.post(ADM + "GroupAction", "cmd", "groupDel", "del_" + gid, "on");
		assertNull(groupInfo(gid));
	}

	static GroupInfo groupInfo(String id) throws Exception {
		DbHelper db = DbHelper.getInstance();
		try {
			return db.getGroup(id);
		} finally {
			db.close();
		}
	}

	@Test
	void usersExportedToCsvAndImportedBack() throws Exception {
		groups.add("csv5");
		b.post(ADM + "GroupAction", "cmd", "groupAdd", "groupName", "csv5", "active", "on");
		addUser("exp5", "exp5@example.com", "secret5");
		UserInfo u = user("exp5");
		u.set(4, "Doe, Jane");
		DbHelper db = DbHelper.getInstance();
		try {
			db.saveUser(u);
			ArrayList<String> g = new ArrayList<>();
			g.add(groupId("csv5"));
			db.assignGroups("exp5", g);
		} finally {
			db.close();
		}
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(b.download(ADM + "ExportDatabase&type=USER")));
		assertEquals("users.txt", zip.getNextEntry().getName());
		String csv = new String(zip.readAllBytes(), "ISO-8859-1");
		String line = csv.lines().filter(l -> l.startsWith("exp5,")).findFirst().orElseThrow();
		assertTrue(line.startsWith("exp5,{MD}" + u.get(2) + ",\"Doe, Jane\",exp5@example.com,csv5,"), line);

		String stored = u.get(2);
		users.add("new5");
		db = DbHelper.getInstance();
		try {
			db.deleteUser("exp5");
		} finally {
			db.close();
		}
		String upload = line + "\n,orphan5,skipped\n\nnew5,plain5,New,new5@example.com\n";
		assertTrue(b.upload(ADM + "ImportUser&action=upload", "userFile", "users.txt", upload.getBytes("ISO-8859-1"))
				.contains(EN.MSG_ADM_EXCEED_USER_LIMIT), "no licence, no import");
		assertNull(user("exp5"));

		BehindTheChecks.setQuota(VPSConfig.QUOTA_MAX_USERS, 1000);
		b.upload(ADM + "ImportUser&action=upload", "userFile", "users.txt", upload.getBytes("ISO-8859-1"));
		assertEquals(200, b.last.statusCode());
		assertEquals(stored, user("exp5").get(2), "a {MD} password is the stored digest");
		assertEquals("Doe, Jane", user("exp5").get(4));
		assertTrue(VPSUtility.checkPassword("plain5", user("new5").get(2)), "a plain password is digested whole");
		assertNull(user("orphan5"));
		assertNull(user("skipped"));
		db = DbHelper.getInstance();
		try {
			assertEquals("csv5", ((GroupInfo) db.getGroups("exp5", 0, 10).get(0)).get(1));
		} finally {
			db.close();
		}
		users.add("last6");
		b.upload(ADM + "ImportUser&action=upload", "userFile", "users.txt", "last6,pw6,Last Six".getBytes("ISO-8859-1"));
		assertEquals("Last Six", user("last6").get(4), "the last field of a file without a final line break");
		assertTrue(b.upload(ADM + "ImportUser&action=upload", "other", "x.txt", new byte[1]).contains(EN.MSG_INVALID_PARAMETER));

		ZipInputStream backup = new ZipInputStream(new ByteArrayInputStream(b.download(ADM + "ExportDatabase&type=DB")));
		List<String> names = new ArrayList<>();
		for (java.util.zip.ZipEntry e; (e = backup.getNextEntry()) != null;) {
			names.add(e.getName());
		}
		assertTrue(names.contains("data/sysconfig.xml") && names.contains("data/vpstore")
				&& names.contains("data/mobile.properties") && names.contains("db/USERS"), names.toString());
	}

	@Test
	void accessLogAndLogFiles() throws Exception {
		addUser("log5", "log5@example.com", "pw");
		VPSConfig.setAttribute("ENABLE_DB_LOG", "Y");
		DbHelper db = DbHelper.getInstance();
		try {
			LogInfo li = new LogInfo();
			li.set(0, "log5");
			li.set(1, "host1");
			li.set(2, "127.0.0.9");
			li.set(3, "2026-12-15 05:00");
			li.set(4, "Login OK");
			db.saveLog(li);
		} finally {
			db.close();
		}
		String log = b.get(ADM + "UserLog&id=log5");
		assertTrue(log.contains("oneUserLog('2026-12-15 05:00', '127.0.0.9', 'host1', 'Login OK');"), log);
		assertTrue(log.contains("userName= 'Name of log5';"), log);

		Path file = Paths.get(VPSLogger.LOG_PATH, "test5.log");
		Files.writeString(file, "line one\nline two\n");
		assertTrue(b.get("/jsp/admLogFiles.jsp").contains("oneLog('test5.log', 'test5.log'"));
		assertTrue(b.get("/jsp/admViewFile.jsp?id=test5.log").contains("line two"));
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(b.download(ADM + "AdmViewFile&fileName=test5.log")));
		assertEquals("test5.log", zip.getNextEntry().getName());
		assertEquals("line one\nline two\n", new String(zip.readAllBytes()));
		assertFalse(b.post(ADM + "DeleteLogs", "SelectedFiles", "test5.log,../data/sysconfig.xml,")
				.contains("oneLog('test5.log'"));
		assertFalse(Files.exists(file));
		assertTrue(Files.exists(home.resolve("data/sysconfig.xml")));
	}

	@Test
	void directoryUsersListedAndImported(@TempDir Path dir) throws Exception {
		SlapdPeer server = SlapdPeer.start(dir, "dn: uid=ldap5,dc=example,dc=com\nobjectClass: inetOrgPerson\nuid: ldap5\n"
				+ "cn: Lee Dap\nsn: Dap\nmail: ldap5@example.com\n");
		users.add("ldap5");
		try {
			VPSConfig.getAuthentication().getLdap().setServer("127.0.0.1");
			VPSConfig.getAuthentication().getLdap().setPort(server.port);
			String listed = null;
			for (int i = 0; i < 50 && (listed == null || listed.contains(EN.MSG_LOGIN_ERR)); i++) {
				Thread.sleep(100);
				listed = b.post(ADM + "ImportUser", "action", "load", "type", "LDAP", "userName",
						"cn=admin,dc=example,dc=com", "password", "secret", "searchDn", "dc=example,dc=com");
			}
			assertTrue(listed.contains("oneUser('0', 'ldap5',false,'Lee Dap');"), listed);
			assertTrue(b.post(ADM + "ImportUser", "action", "load", "type", "LDAP", "userName",
					"cn=admin,dc=example,dc=com", "password", "wrong").contains(EN.MSG_LOGIN_ERR));
			assertEquals("uid", VPSConfig.getAuthentication().getLdap().getIdField());

			BehindTheChecks.setQuota(VPSConfig.QUOTA_MAX_USERS, 1000);
			assertTrue(b.post(ADM + "ImportUser", "action", "import", "type", "LDAP", "sel_0", "on")
					.contains("oneUser('0', 'ldap5',true,'Lee Dap');"));
			assertEquals("ldap5@example.com", user("ldap5").get(6));
			assertEquals("3", user("ldap5").get(15));
		} finally {
			server.stop();
		}
	}
}
