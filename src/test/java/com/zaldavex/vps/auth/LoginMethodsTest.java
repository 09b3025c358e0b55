package com.zaldavex.vps.auth;

import static com.zaldavex.vps.application.UserPortalTest.addUser;
import static com.zaldavex.vps.application.UserPortalTest.loggedIn;
import static com.zaldavex.vps.application.UserPortalTest.user;
import static org.junit.jupiter.api.Assertions.*;

import com.elvivik.crypto.Encryptogram;
import com.zaldavex.vps.BehindTheChecks;
import com.zaldavex.vps.Browser;
import com.zaldavex.vps.SlapdPeer;
import com.zaldavex.vps.admin.AdminPagesTest;
import com.zaldavex.vps.admin.util.BCUtil;
import com.zaldavex.vps.admin.util.CertUtil;
import com.zaldavex.vps.application.UserPortalTest;
import com.zaldavex.vps.http.TunnelTest;
import com.zaldavex.vps.util.Authentication;
import com.zaldavex.vps.util.ExternalAuthentication;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.VPSMessage;
import com.zaldavex.vps.util.VPSMessage_en;
import com.zaldavex.vps.util.auth.AdAuthentication;
import com.zaldavex.vps.util.db.UserInfo;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Portal login (AppLogin through LoginHelper) by each method the authentication settings enable:
 * database, LDAP (slapd), RADIUS PAP and CHAP (freeradius), SecurID (bin/sdauth), the custom
 * module, the USB key's signature of the challenge, and the client certificate of the tunnel.
 */
public class LoginMethodsTest {
	static final VPSMessage EN = VPSMessage_en.getInstance();
	static final String APP = "/rap/servlet/AppServlet?handler=";
	static Tomcat tomcat;
	static Path home;

	@BeforeAll
	static void start() throws Exception {
		home = BehindTheChecks.install();
		// the portal that the tunnel forwards /rap to is at localhost:8805
		tomcat = BehindTheChecks.startServer(8805);
	}

	@AfterAll
	static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	@BeforeEach
	void settings() throws Exception {
		BehindTheChecks.freshSettings();
		BehindTheChecks.setQuota(VPSConfig.QUOTA_MAX_USERS, 1000);
	}

	@AfterEach
	void reset() throws Exception {
		BehindTheChecks.setQuota(VPSConfig.QUOTA_MAX_USERS, 0);
		BehindTheChecks.freshSettings();
	}

	static Browser browser() {
		return Browser.throughTunnel(tomcat.getConnector().getLocalPort());
	}

	static String login(String id, String password, String... more) throws Exception {
		return UserPortalTest.login(browser(), id, password, more);
	}

	static Browser admin() throws Exception {
		Browser b = new Browser(tomcat.getConnector().getLocalPort());
		AdminPagesTest.login(b, "admin", "admin");
		return b;
	}

	@Test
	void databaseLoginWithTheCustomerCipherAndWhenDisabled() throws Exception {
		addUser("db14", "pw14");
		assertTrue(login("db14", "wrong").contains(EN.MSG_LOGIN_ERR));
		assertTrue(loggedIn(login("db14", "pw14")));

		VPSConfig.setAttribute("EXTERNAL_CRYPTO_ALG", "1");
		VPSConfig.setAttribute("CUSTOMER_CRYPTO_KEY", "k14");
		addUser("db14c", "x", String.valueOf(UserInfo.PASSWORD), Encryptogram.encryptOp("pw14c", "k14"));
		assertTrue(login("db14c", "pw14").contains(EN.MSG_LOGIN_ERR));
		assertTrue(loggedIn(login("db14c", "pw14c")));

		addUser("db14d", "pw14d");
		VPSConfig.getAuthentication().getDb().setEnabled(false);
		assertTrue(login("db14d", "pw14d").contains(EN.MSG_LOGIN_ERR), "database login disabled");
	}

	@Test
	void directoryLoginSetInTheAdminPagesAddsTheUser(@TempDir Path dir) throws Exception {
		SlapdPeer slapd = SlapdPeer.start(dir, "dn: uid=ldap14,dc=example,dc=com\nobjectClass: inetOrgPerson\n"
				+ "uid: ldap14\ncn: Lee Fourteen\nsn: Fourteen\nmail: ldap14@example.com\nuserPassword: ldappw\n");
		try {
			Browser adm = admin();
			assertTrue(adm.post("/servlet/AdmServlet?handler=ConfigAuth", "authType", "LDAP", "ldapServer", "127.0.0.1",
					"ldapPort", String.valueOf(slapd.port), "baseDN", "dc=example,dc=com", "ldapUrl", "")
					.contains(EN.MSG_ADM_CONFIG_LDAP_OK));
			adm.post("/servlet/AdmServlet?handler=AuthType", "enableDB", "on", "enableLDAP", "on", "externalAuthName", "",
					"enableSSO", "0");
			assertTrue(VPSConfig.getAuthentication().isEnabled(Authentication.LDAP));

			assertTrue(login("ldap14", "wrong").contains(EN.MSG_LOGIN_ERR));
			Browser b = browser();
			assertTrue(loggedIn(UserPortalTest.login(b, "ldap14", "ldappw")));
			UserInfo added = user("ldap14");
			assertEquals(UserInfo.LDAP_USER, added.get(UserInfo.USER_SOURCE), "provisioned as a directory user");
			assertEquals("ldap14@example.com", added.get(UserInfo.EMAIL));
			assertEquals("Lee Fourteen", added.get(UserInfo.FIRST_NAME));
			// the directory user again: bound by the DN kept at the first login
			b.get(APP + "Logout");
			assertTrue(loggedIn(login("ldap14", "ldappw")));
		} finally {
			slapd.stop();
		}
		assertTrue(login("ldap14", "ldappw").contains(EN.MSG_LOGIN_ERR), "directory server unreachable");
	}

	/** freeradius on 127.0.0.1 (client localhost, secret testing123) knowing these "user password" pairs. */
	static Process freeradius(Path dir, int port, String... users) throws Exception {
		Assumptions.assumeTrue(Files.isExecutable(Paths.get("/usr/sbin/freeradius")), "freeradius is not installed");
		Path conf = dir.resolve("raddb");
		Path from = Paths.get("/etc/freeradius/3.0");
		try (Stream<Path> all = Files.walk(from)) {
			for (Path p : (Iterable<Path>) all::iterator) {
				Path to = conf.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p) && !Files.isSymbolicLink(p)) {
					Files.createDirectories(to);
				} else if (!to.startsWith(conf.resolve("sites-enabled")) && !to.equals(conf.resolve("mods-enabled/eap"))) {
					Files.copy(p, to, java.nio.file.LinkOption.NOFOLLOW_LINKS);
				}
			}
		}
		Path radiusd = conf.resolve("radiusd.conf");
		Files.writeString(radiusd, Files.readString(radiusd).replaceAll("(?m)^(\\s*(user|group) = freerad)", "#$1"));
		StringBuilder authorize = new StringBuilder();
		for (int i = 0; i < users.length; i += 2) {
			authorize.append(users[i]).append(" Cleartext-Password := \"").append(users[i + 1]).append("\"\n");
		}
		Path files = conf.resolve("mods-config/files/authorize");
		Files.writeString(files, authorize + Files.readString(files));
		Files.writeString(conf.resolve("sites-enabled/default"), "server default {\nlisten {\ntype = auth\nipaddr = 127.0.0.1\nport = "
				+ port + "\n}\nauthorize {\nfiles\nchap\npap\n}\nauthenticate {\nAuth-Type PAP {\npap\n}\nAuth-Type CHAP {\nchap\n}\n}\n}\n");
		Path log = dir.resolve("radius.log");
		Process p = new ProcessBuilder("/usr/sbin/freeradius", "-X", "-d", conf.toString()).redirectErrorStream(true)
				.redirectOutput(log.toFile()).start();
		for (int i = 0; i < 100 && p.isAlive() && !Files.readString(log).contains("Ready to process requests"); i++) {
			Thread.sleep(100);
		}
		assertTrue(p.isAlive(), Files.readString(log));
		return p;
	}

	static int freeUdpPort() throws Exception {
		try (java.net.DatagramSocket s = new java.net.DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			return s.getLocalPort();
		}
	}

	@Test
	void radiusPapAndChapSetInTheAdminPagesAndTheCustomModule(@TempDir Path dir) throws Exception {
		int port = freeUdpPort();
		Process radius = freeradius(dir, port, "rad14", "radpw", "rad14c", "chappw", "sun14", "sunpw");
		try {
			Browser adm = admin();
			String config = "/servlet/AdmServlet?handler=ConfigAuth";
			assertTrue(adm.post(config, "authType", "RADIUS", "radiusServer", "127.0.0.1", "radiusPort", String.valueOf(port),
					"sharedSecret", "testing123", "authMethod", "PAP").contains(EN.MSG_ADM_CONFIG_RADIUS_OK));
			adm.post("/servlet/AdmServlet?handler=AuthType", "enableDB", "on", "enableRADIUS", "on", "externalAuthName", "",
					"enableSSO", "0");
			assertTrue(login("rad14", "wrong").contains(EN.MSG_LOGIN_ERR));
			assertTrue(loggedIn(login("rad14", "radpw")));
			assertEquals(UserInfo.RADIUS_USER, user("rad14").get(UserInfo.USER_SOURCE));

			adm.post(config, "authType", "RADIUS", "radiusServer", "127.0.0.1", "radiusPort", String.valueOf(port),
					"sharedSecret", "testing123", "authMethod", "CHAP");
			assertTrue(login("rad14c", "radpw").contains(EN.MSG_LOGIN_ERR));
			assertTrue(loggedIn(login("rad14c", "chappw")));

			// the custom module, configured and enabled from its pages: the Sunyard library asks its
			// server (here the same RADIUS peer)
			assertTrue(adm.post(config, "authType", "CUSTOM", "att_SERVER", "127.0.0.1", "att_PORT", String.valueOf(port),
					"att_SHARED_SECRET", "testing123").contains(EN.MSG_ADM_CONFIG_CUSTOM_OK));
			assertEquals("127.0.0.1", Browser.jsVar(adm.get("/jsp/admCustomAuth_en.jsp"), "SERVER"));
			assertTrue(adm.post("/servlet/AdmServlet?handler=AuthType", "enableDB", "on", "enableCustom", "on",
					"externalAuthName", "", "enableSSO", "0").contains("enableCustom = true;"));
			assertTrue(login("sun14", "wrong").contains(EN.MSG_LOGIN_ERR));
			assertTrue(loggedIn(login("sun14", "sunpw")));
			assertEquals(UserInfo.CUSTOM_USER, user("sun14").get(UserInfo.USER_SOURCE));
		} finally {
			radius.destroy();
			radius.waitFor();
		}
	}

	/** Debian's MIT KDC on 127.0.0.1 for the realm EXAMPLE.COM, knowing the principal krb14 (password krbpw). */
	static Process kdc(Path dir, int port) throws Exception {
		Assumptions.assumeTrue(Files.isExecutable(Paths.get("/usr/sbin/krb5kdc")), "krb5-kdc is not installed");
		Files.writeString(dir.resolve("kdc.conf"), "[kdcdefaults]\nkdc_ports = " + port + "\nkdc_tcp_ports = " + port
				+ "\n[realms]\nEXAMPLE.COM = {\ndatabase_name = " + dir.resolve("principal") + "\nkey_stash_file = "
				+ dir.resolve("stash") + "\nacl_file = " + dir.resolve("kadm5.acl") + "\n}\n[logging]\nkdc = FILE:"
				+ dir.resolve("kdc.log") + "\n");
		Files.writeString(dir.resolve("krb5.conf"), "[libdefaults]\ndefault_realm = EXAMPLE.COM\n");
		String[][] steps = { { "/usr/sbin/kdb5_util", "create", "-s", "-r", "EXAMPLE.COM", "-P", "masterpw" },
				{ "/usr/sbin/kadmin.local", "-r", "EXAMPLE.COM", "-q", "addprinc -pw krbpw krb14" } };
		for (String[] step : steps) {
			ProcessBuilder pb = new ProcessBuilder(step).redirectErrorStream(true).redirectOutput(dir.resolve("setup.log").toFile());
			pb.environment().put("KRB5_KDC_PROFILE", dir.resolve("kdc.conf").toString());
			pb.environment().put("KRB5_CONFIG", dir.resolve("krb5.conf").toString());
			assertEquals(0, pb.start().waitFor(), Files.readString(dir.resolve("setup.log")));
		}
		ProcessBuilder pb = new ProcessBuilder("/usr/sbin/krb5kdc", "-n", "-r", "EXAMPLE.COM").redirectErrorStream(true)
				.redirectOutput(dir.resolve("kdc.out").toFile());
		pb.environment().put("KRB5_KDC_PROFILE", dir.resolve("kdc.conf").toString());
		pb.environment().put("KRB5_CONFIG", dir.resolve("krb5.conf").toString());
		Process p = pb.start();
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
				break;
			} catch (IOException notYet) {
				Thread.sleep(50);
			}
		}
		return p;
	}

	@Test
	void activeDirectoryByKerberos(@TempDir Path dir) throws Exception {
		int port = BehindTheChecks.freePort();
		Process kdc = kdc(dir, port);
		Path krb5 = home.resolve("data/krb5.conf");
		String shipped = Files.readString(BehindTheChecks.SHIPPED_HOME.resolve("data/krb5.conf"));
		try {
			// the shipped data/krb5.conf, pointed at this KDC (the admin page's krb5.conf does not parse: blanks)
			Files.writeString(krb5, shipped.replace("kdc = 127.0.0.1", "kdc = 127.0.0.1:" + port));
			AdAuthentication ad = VPSConfig.getAuthentication().getAd();
			ad.setServer("127.0.0.1:" + port);
			ad.setRealm("EXAMPLE.COM");
			ad.setAutoEnroll(true);
			ad.setAuthenticationType("GSSAPI");
			ad.setEnabled(true);
			assertTrue(login("krb14", "wrong").contains(EN.MSG_LOGIN_ERR));
			assertTrue(loggedIn(login("krb14", "krbpw")));
			assertEquals(UserInfo.AD_USER, user("krb14").get(UserInfo.USER_SOURCE));
		} finally {
			Files.writeString(krb5, shipped);
			kdc.destroy();
			kdc.waitFor();
		}
	}

	@Test
	void securIdPasscodeThroughSdauth() throws Exception {
		Path users = home.resolve("bin/sdauth.users");
		Files.writeString(users, "sid14 4711\nsid14b 4712\n");
		try {
			VPSConfig.getAuthentication().getSecurId().setEnabled(true);
			assertTrue(login("sid14", "4712").contains(EN.MSG_LOGIN_ERR));
			assertTrue(loggedIn(login("sid14", "4711")));
			assertEquals(UserInfo.RSA_USER, user("sid14").get(UserInfo.USER_SOURCE));
			VPSConfig.getAuthentication().getSecurId().setEnabled(false);
			assertTrue(login("sid14b", "4712").contains(EN.MSG_LOGIN_ERR), "SecurID disabled");
		} finally {
			Files.delete(users);
		}
	}

	@Test
	void usbKeySignsTheChallenge() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		KeyPair key = kpg.generateKeyPair();
		Object[] ca = new CertUtil(null).getCA();
		X509Certificate caCert = (X509Certificate) ca[0];
		X509Certificate cert = BCUtil.createCert(key.getPublic(), (PrivateKey) ca[1], caCert.getPublicKey(),
				caCert.getSubjectX500Principal(), "CN=usb14", 1414, 30);
		addUser("usb14", "pw", String.valueOf(UserInfo.CERTIFICATE), Base64.getEncoder().encodeToString(cert.getEncoded()));
		VPSConfig.getSupportedAuth().add(new ExternalAuthentication("USB_KEY", "CEBC", "CEBC key"));
		VPSConfig.getAuthentication().getDb().setExtraAuthType("USB_KEY");
		VPSConfig.getAuthentication().getDb().setExtraAuthName("CEBC");
		for (boolean right : new boolean[] { false, true }) {
			Browser b = browser();
			String challenge = Browser.jsVar(b.get("/rap/index.jsp"), "challenge");
			Signature signer = Signature.getInstance("SHA1withRSA");
			signer.initSign(key.getPrivate());
			signer.update((right ? challenge : "other").getBytes());
			// the key's plug-in hands the signature over in little-endian order
			byte[] sig = signer.sign();
			for (int i = 0; i < sig.length / 2; i++) {
				byte t = sig[i];
				sig[i] = sig[sig.length - 1 - i];
				sig[sig.length - 1 - i] = t;
			}
			String page = b.post(APP + "Login", "userid", "usb14", "password", "pw", "challenge", challenge, "signature",
					Base64.getEncoder().encodeToString(sig), "Language", "en");
			assertEquals(right, loggedIn(page), page);
		}
	}

	/** A portal page through the tunnel with this client context: the answer's head and body. */
	static String[] throughTunnel(SSLContext context, int port, String path) {
		String request = "GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\nConnection: close\r\n\r\n";
		try {
			String[] first = TunnelTest.send(context, port, request);
			StringBuilder cookies = new StringBuilder();
			Matcher set = Pattern.compile("Set-Cookie: ([^;\r]*)").matcher(first[0]);
			while (set.find()) {
				cookies.append(cookies.length() > 0 ? "; " : "").append(set.group(1));
			}
			return TunnelTest.send(context, port, request.replace("\r\n\r\n", "\r\nCookie: " + cookies + "\r\n\r\n"));
		} catch (IOException refused) {
			return new String[] { "", "" };
		}
	}

	@Test
	void clientCertificateThroughTheTunnelLogsInAndAddsTheUser() throws Exception {
		TunnelTest.secureHome();
		Object[] ca = new CertUtil(null).getCA();
		X509Certificate caCert = (X509Certificate) ca[0];
		PrivateKey caKey = (PrivateKey) ca[1];
		Files.write(home.resolve("data/ca.crl"), BCUtil.createCRL(caCert.getPublicKey(), caKey,
				caCert.getSubjectX500Principal(), BigInteger.valueOf(1403), null).getEncoded());
		VPSConfig.setAttribute("CLIENT_AUTH", "true");
		int port = TunnelTest.restartTunnel();
		try {
			String page = throughTunnel(TunnelTest.userContext(caCert, caKey, 1401), port, "/rap/index.jsp?Language=en")[1];
			assertTrue(page.contains(EN.MSG_USER_NOT_EXIST), page);
			VPSConfig.setAttribute("AUTO_ADD_USER", "true");
			page = throughTunnel(TunnelTest.userContext(caCert, caKey, 1402), port, "/rap/index.jsp?Language=en")[1];
			assertTrue(page.contains("clientAuthSucceeded = true"), page);
			assertEquals(UserInfo.DB_USER, user("user1402").get(UserInfo.USER_SOURCE), "added at its first login");
			assertEquals("", throughTunnel(TunnelTest.userContext(caCert, caKey, 1403), port, "/rap/index.jsp")[0],
					"a revoked certificate");
			assertNull(user("user1403"));
		} finally {
			Files.delete(home.resolve("data/ca.crl"));
			BehindTheChecks.freshSettings();
			TunnelTest.restartTunnel();
		}
	}
}
