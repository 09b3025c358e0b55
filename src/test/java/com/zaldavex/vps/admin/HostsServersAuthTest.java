package com.zaldavex.vps.admin;

import static org.junit.jupiter.api.Assertions.*;

import com.zaldavex.vps.BehindTheChecks;
import com.zaldavex.vps.Browser;
import com.zaldavex.vps.admin.util.BCUtil;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.VPSMessage;
import com.zaldavex.vps.util.VPSMessage_en;
import com.zaldavex.vps.util.VPSUtility;
import com.zaldavex.vps.util.db.DbHelper;
import com.zaldavex.vps.util.db.HostInfo;
import com.zaldavex.vps.util.db.ServerInfo;
import com.zaldavex.vps.util.db.UserInfo;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Properties;

import javax.security.auth.x500.X500Principal;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Admin jobs: hosts, application servers, remote RAPs, licence, server certificate, authentication. */
public class HostsServersAuthTest {
	static final VPSMessage EN = VPSMessage_en.getInstance();
	static final String ADM = "/servlet/AdmServlet?handler=";
	static Tomcat tomcat;
	static Path home;
	Browser b;

	@BeforeAll
	static void start() throws Exception {
		home = BehindTheChecks.install();
		tomcat = BehindTheChecks.startServer(0);
	}

	@AfterAll
	static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
		BehindTheChecks.freshSettings();
	}

	@BeforeEach
	void loggedIn() throws Exception {
		BehindTheChecks.freshSettings();
		b = new Browser(tomcat.getConnector().getLocalPort());
		AdminPagesTest.login(b, "admin", "admin");
	}

	@Test
	void hostsAreSeenUnassignedAndDeleted() throws Exception {
		DbHelper db = DbHelper.getInstance();
		UserInfo owner = new UserInfo();
		owner.set(1, "hostowner");
		owner.set(4, "Owner");
		db.saveUser(owner);
		HostInfo host = new HostInfo();
		String id = db.getNextId();
		host.set(0, id);
		host.set(1, "127.0.0.9");
		host.set(2, "Office PC");
		host.set(3, "hostowner");
		host.set(4, "127.0.0.19");
		host.set(9, "1024");
		host.set(10, "768");
		host.set(16, "Y");
		db.saveHost(host);
		db.assignHost("sub1", id, "hostowner");
		try {
			assertTrue(b.get(ADM + "HostMgr").contains("oneHost('" + id + "','Office PC','hostowner','Owner'"));
			String profile = b.get(ADM + "HostProfile&id=" + id);
			assertTrue(profile.contains("vUser('" + id + "','127.0.0.9','Owner','127.0.0.19','Y',"), profile);
			assertTrue(b.get(ADM + "HostProfile").contains(EN.MSG_ADM_NO_HOST_ID));
			assertTrue(b.get(ADM + "HostProfile&id=nohost").contains(EN.DOES_NOT_EXIST));
			assertTrue(b.get(ADM + "HostList&id=hostowner").contains("oneHost('" + id + "', 'Office PC', 'true');"));
			// A sub-user's list counts the hosts its master assigned to it.
			String managed = b.get(ADM + "HostList&id=sub1&master=hostowner");
			assertTrue(managed.contains("var totalPage = 1;"), managed);
			assertTrue(managed.contains("oneHost('" + id + "'"));

			b.post(ADM + "HostAction", "cmd", "hostDel", "subUserId", "sub1", "del_" + id, "on");
			assertFalse(b.get(ADM + "HostList&id=sub1&master=hostowner").contains("oneHost('"));
			assertNotNull(db.getHost(id));
			assertFalse(b.post(ADM + "HostAction", "cmd", "hostDel", "del_" + id, "on").contains("oneHost('" + id));
			assertNull(db.getHost(id));
			assertTrue(b.post(ADM + "HostAction", "del_" + id, "on").contains(EN.MSG_ADM_NO_ACTION_CMD));
		} finally {
			db.deleteHost(id);
			db.unAssignHost("sub1");
			db.deleteUser("hostowner");
			db.close();
		}
	}

	@Test
	void serversAreAddedWithAccessRulesChangedAndDeleted() throws Exception {
		assertTrue(b.get("/jsp/admServerTypes_en.jsp").contains("oneType('WWW', 'WWW');"));
		String page = b.post(ADM + "ServerAction", "cmd", "serverAdd", "serverType", "WWW", "serverName", "intranet",
				"serverUrl", "http://127.0.0.1:8080/", "serverPort", "80", "status", "on", "extraInfo", "",
				"urlWhitelist", "http://127.0.0.1:8080/docs\r\n", "urlBlacklist", "");
		assertTrue(page.contains("'intranet','WWW'") && page.contains("typeDesc = 'WWW';"), page);
		ServerInfo www = server("intranet");
		assertEquals("Y", www.get(ServerInfo.STATUS));
		assertEquals("N", www.get(ServerInfo.PUBLIC_ACCESS));
		assertEquals("http://127.0.0.1:8080/docs\\n",
				Browser.jsVar(b.get(ADM + "ServerProfile&id=" + www.get(0)), "urlWhitelist"));

		b.post(ADM + "ServerAction", "cmd", "serverAdd", "serverType", "CLIENT_SERVER", "serverName", "erp",
				"serverUrl", "127.0.0.1", "tcpPorts", "1433", "udpPorts", "", "webServerURL", "");
		assertEquals("1433", Browser.jsVar(b.get(ADM + "ServerProfile&id=" + server("erp").get(0)), "tcpPorts"));
		b.post(ADM + "ServerAction", "cmd", "serverAdd", "serverType", "GENERIC_CS", "serverName", "lan",
				"tcpWhitelist", "10.0.0.0/8:80\r\n", "tcpBlacklist", "", "udpWhitelist", "", "udpBlacklist", "",
				"webServerList", "http://10.0.0.1/\r\n", "allowTcp", "on");
		ServerInfo lan = server("lan");
		assertEquals("*", lan.get(ServerInfo.SERVER_URL));
		String lanPage = b.get(ADM + "ServerProfile&id=" + lan.get(0));
		assertEquals("10.0.0.0/8:80\\n", Browser.jsVar(lanPage, "tcpWhitelist"));
		assertTrue(lanPage.contains("allowTcp=true;"));

		b.post(ADM + "ServerAction", "cmd", "serverMod", "serverId", www.get(0), "serverType", "WWW",
				"serverName", "intranet2", "serverUrl", "http://127.0.0.1:8080/", "serverPort", "8080");
		assertEquals("N", server("intranet2").get(ServerInfo.STATUS));
		String list = b.post(ADM + "ServerAction", "cmd", "serverDel", "serverType", "CLIENT_SERVER",
				"del_" + server("erp").get(0), "on");
		assertFalse(list.contains("'erp'"));
		assertNull(server("erp"));
		for (String name : new String[] { "intranet2", "lan" }) {
			b.post(ADM + "ServerAction", "cmd", "serverDel", "serverType", "WWW", "del_" + server(name).get(0), "on");
		}
		assertNull(server("lan"));
	}

	@Test
	void serverTypeRulesAndErrors() throws Exception {
		assertTrue(b.post(ADM + "ServerAction", "cmd", "serverAdd", "serverType", "WWW", "serverName", "x",
				"serverUrl", "ftp://127.0.0.1/").contains(EN.MSG_ADM_INVALID_SERVER_URL));
		assertTrue(b.post(ADM + "ServerAction", "cmd", "serverAdd", "serverType", "TELNET",
				"serverUrl", "127.0.0.1").contains(EN.MSG_ADM_NO_SERVER_NAME));
		assertTrue(b.get(ADM + "ServerProfile").contains(EN.MSG_ADM_NO_SERVER_NAME));
		// A licence whose hosts-per-user segment decodes to 29 takes no web servers.
		BehindTheChecks.setQuota(VPSConfig.QUOTA_MAX_HOST_PER_USER, 29);
		try {
			b.post(ADM + "ServerAction", "cmd", "serverAdd", "serverType", "WWW", "serverName", "web",
					"serverUrl", "http://127.0.0.1/");
			assertNull(server("web"));
			assertTrue(b.get("/jsp/admServerTypes_en.jsp").contains("var showWebServer = false;"));
		} finally {
			BehindTheChecks.setQuota(VPSConfig.QUOTA_MAX_HOST_PER_USER, 0);
		}
		// The VPN entry is made on first view.
		DbHelper db = DbHelper.getInstance();
		boolean hadVpn = db.getServers(0, 1, "'VPN'").size() > 0;
		db.close();
		assertEquals("VPN", Browser.jsVar(b.get(ADM + "ServerProfile&serverType=VPN"), "serverType"));
		if (!hadVpn) {
			db = DbHelper.getInstance();
			db.deleteServer(((ServerInfo) db.getServers(0, 1, "'VPN'").get(0)).get(0));
			db.close();
		}
	}

	@Test
	void remoteRapsAreSavedInTheSettings() throws Exception {
		String list = b.post(ADM + "RemoteRapAction", "cmd", "remoteRapAdd", "remoteRapName", "branch",
				"remoteRapIp", "127.0.0.2", "remoteRapPort", "8805");
		assertTrue(list.contains("oneRemoteRap('branch', '127.0.0.2', '8805');"), list);
		assertTrue(Files.readString(home.resolve("data/sysconfig.xml")).contains("REMOTE_RAP_NAME=\"branch\""));
		assertEquals("127.0.0.2", Browser.jsVar(b.get(ADM + "RemoteRapProfile&name=branch"), "remoteRapIp"));
		b.post(ADM + "RemoteRapAction", "cmd", "remoteRapMod", "remoteRapName", "branch", "remoteRapIp", "127.0.0.3",
				"remoteRapPort", "8806");
		VPSConfig.reload();
		assertEquals("8806", VPSConfig.getRemoteRap("branch").getPort());
		assertTrue(b.post(ADM + "RemoteRapAction", "cmd", "remoteRapAdd", "remoteRapName", "other")
				.contains(EN.MSG_ADM_NO_REMOTE_RAP_IP));
		assertTrue(b.get(ADM + "RemoteRapProfile&name=nowhere").contains(EN.DOES_NOT_EXIST));
		assertFalse(b.post(ADM + "RemoteRapAction", "cmd", "remoteRapDel", "del_branch", "on").contains("'branch'"));
		assertNull(VPSConfig.getRemoteRap("branch"));
	}

	@Test
	void licencePageShowsWhatTheCodeDecodes() throws Exception {
		String quota = b.get(ADM + "Quota");
		assertTrue(quota.contains("setMaxUsage (0, 0, 0);"), quota);
		assertEquals("false", Browser.jsVar(quota, "tFlag"));
		quota = b.post(ADM + "UpdateQuota", "quotaKey0", "AAAA", "quotaKey1", "BBBB", "quotaKey2", "CCCC");
		assertTrue(quota.contains("setMaxUsage (0, 0, 0);"));
		VPSConfig.reload();
		assertEquals("AAAA-BBBB-CCCC", VPSConfig.getAttribute("LICENSE_CODE"));
		BehindTheChecks.setQuota(VPSConfig.QUOTA_MAX_USERS, 50);
		try {
			assertTrue(b.get(ADM + "Quota").contains("setMaxUsage (50, 0, 0);"));
		} finally {
			BehindTheChecks.setQuota(VPSConfig.QUOTA_MAX_USERS, 0);
		}
	}

	@Test
	void serverCertificateAndDnHolderFiles() throws Exception {
		Path serverXml = home.resolve("conf/server.xml");
		String shipped = Files.readString(serverXml);
		Path store = home.resolve("conf/test-server.p12");
		Files.writeString(serverXml, shipped.replaceAll(" keystore(File|Pass|Type)=\"[^\"]*\"", "").replaceFirst("<Connector ",
				"<Connector keystoreFile=\"conf/test-server.p12\" keystorePass=\"changeit\" keystoreType=\"PKCS12\" "));
		Path crlDir = Files.createDirectories(home.resolve("data/crldns"));
		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
			kpg.initialize(2048);
			KeyPair kp = kpg.generateKeyPair();
			X509Certificate cert = BCUtil.createCert(kp.getPublic(), kp.getPrivate(), kp.getPublic(),
					new X500Principal("CN=gw.example.com"), "CN=gw.example.com", 7, 12);
			byte[] certPem = pem("CERTIFICATE", cert.getEncoded());
			byte[] keyPem = pem("PRIVATE KEY", kp.getPrivate().getEncoded());
			assertTrue(b.postMultipart(ADM + "AdmUpdateCert", "certType", "certFile", "cert", certPem, "pKey", keyPem)
					.contains(EN.MSG_ADM_UPDATE_CERT_OK));
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(store.toFile())) {
				ks.load(in, "changeit".toCharArray());
			}
			assertEquals(cert, ks.getCertificate(ks.aliases().nextElement()));

			assertTrue(b.postMultipart(ADM + "AdmUpdateCert", "certType", "certFile", "cert", keyPem, "pKey", keyPem)
					.contains(EN.MSG_ADM_INVALID_CERT_FILE));
			assertTrue(b.postMultipart(ADM + "AdmUpdateCert", "cert", certPem).contains(EN.MSG_INVALID_PARAMETER));
			// An unreadable server keystore is reported, and left as it is.
			Files.writeString(store, "not a keystore");
			String unreadable = b.postMultipart(ADM + "AdmUpdateCert", "certType", "certFile", "cert", certPem,
					"pKey", keyPem);
			assertEquals(EN.ERROR_TITLE, Browser.jsVar(unreadable, "title"));
			assertEquals("not a keystore", Files.readString(store));

			Files.writeString(crlDir.resolve("a.cer"), "a");
			Files.writeString(crlDir.resolve("b.cer"), "b");
			assertTrue(b.get("/jsp/admUpdateCert_en.jsp").contains("oneCrlFile('a.cer'"));
			String page = b.post(ADM + "DeleteFiles", "SelectedFiles", "a.cer,../sysconfig.xml,");
			assertTrue(page.contains("oneCrlFile('b.cer'") && !page.contains("oneCrlFile('a.cer'"), page);
			assertTrue(Files.exists(home.resolve("data/sysconfig.xml")));
		} finally {
			Files.writeString(serverXml, shipped);
			Files.deleteIfExists(store);
			Files.deleteIfExists(crlDir.resolve("a.cer"));
			Files.deleteIfExists(crlDir.resolve("b.cer"));
		}
	}

	@Test
	void authenticationSettingsAreSaved() throws Exception {
		Path data = home.resolve("data");
		try {
			assertTrue(b.post(ADM + "ConfigAuth", "authType", "RADIUS", "radiusServer", "127.0.0.1", "radiusPort",
					"1812", "sharedSecret", "s3cret", "authMethod", "PAP").contains(EN.MSG_ADM_CONFIG_RADIUS_OK));
			assertTrue(b.post(ADM + "ConfigAuth", "authType", "LDAP", "ldapServer", "127.0.0.1", "ldapPort", "389",
					"baseDN", "dc=example,dc=com", "ldapUrl", "").contains(EN.MSG_ADM_CONFIG_LDAP_OK));
			assertEquals("127.0.0.1", Browser.jsVar(b.get("/jsp/admRadius_en.jsp"), "radiusServer"));
			assertEquals("dc=example,dc=com", Browser.jsVar(b.get("/jsp/admLdap_en.jsp"), "baseDN"));

			// The checkboxes of the page post "on"; the SSO flag stays as it is shown.
			String types = b.post(ADM + "AuthType", "enableDB", "on", "enableLDAP", "on", "enableRADIUS", "on",
					"externalAuthName", "", "enableSSO", "0");
			assertTrue(types.contains("enableLDAP = true;") && types.contains("enableRADIUS = true;"), types);
			assertFalse(types.contains("enableAD = true;"));
			VPSConfig.reload();
			assertTrue(VPSConfig.getAuthentication().isEnabled("LDAP"));
			assertTrue(VPSConfig.getAuthentication().isEnabled("RADIUS"));
			assertEquals("s3cret", VPSConfig.getAuthentication().getRadius().getSharedSecret());
			assertTrue(b.post(ADM + "AuthType", "enableAD", "on").contains(EN.MSG_ADM_INVALID_PARAMETER));
			assertTrue(b.post(ADM + "AuthType", "enableLDAP", "on", "enableSSO", "1")
					.contains(EN.MSG_ADM_INVALID_PARAMETER));
			assertTrue(b.post(ADM + "AuthType", "enableSSO", "0").contains(EN.MSG_ADM_INVALID_PARAMETER));
			// single sign-on that cannot be set up here is not saved, and restarts nothing
			PrintStream out = System.out;
			ByteArrayOutputStream seen = new ByteArrayOutputStream();
			System.setOut(new PrintStream(seen, true));
			try {
				b.post(ADM + "AuthType", "enableDB", "on", "enableSSO", "1");
			} finally {
				System.setOut(out);
			}
			assertFalse(seen.toString().contains(VPSUtility.RESTART_COMMAND), seen.toString());
			assertEquals("0", VPSConfig.getAttribute("ENABLE_SSO"));

			assertTrue(b.post(ADM + "ConfigAuth", "authType", "ACTIVE_DIRECTORY", "adServer", "kdc.example.com",
					"domainName", "example.com", "url", "", "autoEnroll", "on").contains(EN.MSG_ADM_CONFIG_AD_OK));
			String krb5 = Files.readString(data.resolve("krb5.conf"));
			assertTrue(krb5.contains("default_realm = example.com") && krb5.contains("kdc = kdc.example.com"), krb5);
			String ad = b.get("/jsp/admActiveDirectory_en.jsp");
			assertEquals("EXAMPLE.COM", Browser.jsVar(ad, "domainName"));
			assertTrue(ad.contains("autoEnroll = true;"));

			assertTrue(b.post(ADM + "ConfigAuth", "authType", "CELL_PHONE", "smsFlag", "1", "mobileServerIP",
					"127.0.0.1", "mobileServerPort", "9000", "time", "300000", "smsId", "id", "smsPasswd", "pw")
					.contains(EN.MSG_ADM_CONFIG_CELL_PHONE_OK));
			Properties mobile = new Properties();
			try (FileInputStream in = new FileInputStream(data.resolve("mobile.properties").toFile())) {
				mobile.load(in);
			}
			assertEquals("127.0.0.1", mobile.getProperty("MobileServer_IP"));
			assertEquals("300000", mobile.getProperty("time"));
			assertNull(mobile.getProperty("sms_ID"), "the SMS provider account is kept for mode 2 only");

			assertTrue(b.postMultipart(ADM + "ConfigSecurID", "conf", "v1".getBytes(StandardCharsets.UTF_8),
					"secret", "node".getBytes(StandardCharsets.UTF_8)).contains(EN.MSG_ADM_CONFIG_SECURID_OK));
			b.postMultipart(ADM + "ConfigSecurID", "conf", "v2".getBytes(StandardCharsets.UTF_8));
			assertEquals("v2", Files.readString(data.resolve("sdconf.rec")));
			assertEquals("v1", Files.readString(data.resolve("sdconf.rec.bak")));
			assertEquals("node", Files.readString(data.resolve("securid")));
			// only the node secret: sdconf.rec stays in place
			assertTrue(b.postMultipart(ADM + "ConfigSecurID", "secret", "node2".getBytes(StandardCharsets.UTF_8))
					.contains(EN.MSG_ADM_CONFIG_SECURID_OK));
			assertEquals("v2", Files.readString(data.resolve("sdconf.rec")));

			assertEquals(EN.ERROR_TITLE, Browser.jsVar(b.post(ADM + "ConfigSSO", "sso_SERVER", "127.0.0.1"), "title"));
		} finally {
			for (String f : new String[] { "krb5.conf", "mobile.properties", "sdconf.rec", "sdconf.rec.bak", "securid" }) {
				Files.deleteIfExists(data.resolve(f));
			}
		}
	}

	private static ServerInfo server(String name) throws Exception {
		DbHelper db = DbHelper.getInstance();
		try {
			ArrayList<ServerInfo> all = db.getServers(0, 1000, null);
			for (ServerInfo s : all) {
				if (name.equals(s.get(ServerInfo.SERVER_NAME))) {
					return s;
				}
			}
			return null;
		} finally {
			db.close();
		}
	}

	private static byte[] pem(String type, byte[] der) {
		return ("-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END " + type
				+ "-----\n").getBytes(StandardCharsets.US_ASCII);
	}
}
