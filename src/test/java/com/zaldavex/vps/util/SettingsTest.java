package com.zaldavex.vps.util;

import static org.junit.jupiter.api.Assertions.*;

import com.zaldavex.vps.BehindTheChecks;
import com.zaldavex.vps.application.util.AppLogger;
import com.zaldavex.vps.util.db.DbHelper;
import com.zaldavex.vps.util.db.LogInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The settings load, change and save, and the access log, behind the licence check. */
class SettingsTest {
	static final String SERIAL = "0123456789ABCDEFGHIJ";
	static Path home;

	@BeforeAll
	static void behindTheCheck() throws Exception {
		BehindTheChecks.setSerial(SERIAL);
		home = BehindTheChecks.install();
		BehindTheChecks.freshSettings();
	}

	@Test
	void firstLoadBindsTheSerialAndServerName() throws Exception {
		VPSConfig.reload();
		assertNull(VPSConfig.getAttribute(VPSConfig.SYSTEM_INITIALIZED));
		assertEquals(SERIAL, VPSConfig.getAttribute(VPSConfig.SERIAL_ID));
		assertEquals(InetAddress.getLocalHost().getHostName(), VPSConfig.getAttribute(VPSConfig.SERVER_NAME));
		assertEquals("HSQL", VPSConfig.getAttribute(VPSConfig.DATABASE_TYPE));
	}

	@Test
	void settingsAreSavedAndReadBack() throws Exception {
		VPSConfig.setAttribute(VPSConfig.ROW_PER_PAGE, "25");
		VPSConfig.setAttribute(VPSConfig.MAIL_SERVER, "mail.example.com");
		assertTrue(VPSConfig.saveConfig());
		String saved = Files.readString(home.resolve("data/sysconfig.xml"));
		assertTrue(saved.contains("<ROW_PER_PAGE>25</ROW_PER_PAGE>"), saved);
		assertTrue(saved.contains("<RDP NAME=\"RDP\"/>"), saved);

		VPSConfig.setAttribute(VPSConfig.ROW_PER_PAGE, "7");
		VPSConfig.reload();
		assertEquals(25, VPSConfig.getRowPerPage());
		assertEquals("mail.example.com", VPSConfig.getAttribute(VPSConfig.MAIL_SERVER));

		// A setting set to null is removed on save.
		VPSConfig.setAttribute(VPSConfig.MAIL_SERVER, null);
		assertTrue(VPSConfig.saveConfig());
		VPSConfig.reload();
		assertNull(VPSConfig.getAttribute(VPSConfig.MAIL_SERVER));
		assertFalse(Files.readString(home.resolve("data/sysconfig.xml")).contains("MAIL_SERVER"));

		// An initialised system compares the bound serial on later loads, and keeps its settings.
		VPSConfig.setAttribute(VPSConfig.SYSTEM_INITIALIZED, "");
		assertTrue(VPSConfig.saveConfig());
		VPSConfig.reload();
		assertEquals("", VPSConfig.getAttribute(VPSConfig.SYSTEM_INITIALIZED));
		assertEquals(SERIAL, VPSConfig.getAttribute(VPSConfig.SERIAL_ID));
		VPSConfig.setAttribute(VPSConfig.SYSTEM_INITIALIZED, null);
		assertTrue(VPSConfig.saveConfig());
	}

	@Test
	void aSaveLeftHalfDoneIsRecoveredFromItsTemporaryFile() throws Exception {
		Path conf = home.resolve("data/sysconfig.xml");
		VPSConfig.setAttribute(VPSConfig.ROW_PER_PAGE, "12");
		assertTrue(VPSConfig.saveConfig());
		Files.move(conf, home.resolve("data/sysconfig.xml.tmp"));
		VPSConfig.reload();
		assertEquals(12, VPSConfig.getRowPerPage());
		assertTrue(Files.exists(conf));
		assertFalse(Files.exists(home.resolve("data/sysconfig.xml.tmp")));
	}

	@Test
	void theCustomServerListIsKeptOverReloads() throws Exception {
		Path list = home.resolve("data/customLoadServerList.txt");
		Files.writeString(list, "http%3A%2F%2Fintranet.example.com%2Fstart;");
		try {
			VPSConfig.reload();
			VPSConfig.reload();
			assertEquals(1, VPSConfig.LOADSERVERLISTMAP.size(), "" + VPSConfig.LOADSERVERLISTMAP);
		} finally {
			Files.delete(list);
			VPSConfig.LOADSERVERLISTMAP = null;
		}
	}

	@Test
	void aReloadWithSingleSignOnWritesTheCasProperties() throws Exception {
		Files.createDirectories(home.resolve("temp"));
		Files.writeString(home.resolve("temp/cas.properties"), "server=SSO_SERVER\n");
		Path written = home.resolve("webapps/cas.properties");
		Files.createDirectories(written.getParent());
		VPSConfig.setAttribute(VPSConfig.ENABLE_SSO, "1");
		assertTrue(VPSConfig.saveConfig());
		try {
			VPSConfig.reload();
			assertTrue(Files.exists(written));
		} finally {
			VPSConfig.setAttribute(VPSConfig.ENABLE_SSO, "0");
			assertTrue(VPSConfig.saveConfig());
			Files.deleteIfExists(written);
			Files.delete(home.resolve("temp/cas.properties"));
		}
	}

	/** Loads the settings in a JVM of its own, as the server does at start. */
	public static void main(String[] args) {
		System.out.println("ROW_PER_PAGE=" + VPSConfig.getAttribute(VPSConfig.ROW_PER_PAGE));
	}

	@Test
	void aMissingOrBrokenSettingsFileStopsTheLoad(@TempDir Path other) throws Exception {
		BehindTheChecks.layOut(other);
		Files.writeString(other.resolve("data/sysconfig.xml"), "<SysConfig><ROW_PER_PAGE>10</SysConfig>");
		Object[] broken = SupportLayerTest.runMain(other, SettingsTest.class.getName());
		assertEquals(0, broken[0]);
		assertTrue(((String) broken[1]).contains("Failed to load System configuration!"), (String) broken[1]);
		assertFalse(((String) broken[1]).contains("ROW_PER_PAGE="), (String) broken[1]);

		Files.delete(other.resolve("data/sysconfig.xml"));
		Object[] missing = SupportLayerTest.runMain(other, SettingsTest.class.getName());
		assertTrue(((String) missing[1]).contains("Failed to load System configuration!"), (String) missing[1]);
		assertTrue(((String) missing[1]).contains("FileNotFoundException: sysconfig.xml.tmp"), (String) missing[1]);
	}

	@Test
	void theAccessLogGoesToDatabaseFileAndSyslog() throws Exception {
		VPSConfig.reload();
		DbHelper db = DbHelper.getInstance();
		db.checkUpdate();
		try (DatagramSocket syslog = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			syslog.setSoTimeout(5000);
			VPSConfig.setAttribute(VPSConfig.SYSLOG_SERVER, "127.0.0.1");
			VPSConfig.setAttribute(VPSConfig.SYSLOG_PORT, String.valueOf(syslog.getLocalPort()));
			VPSConfig.setAttribute(VPSConfig.ENABLE_DB_LOG, "1");

			assertTrue(AppLogger.logRecord("alice", "Login", "from 10.0.0.8", "2026-12-14 09:00:00"));
			ArrayList<LogInfo> logs = db.getLogs(0, Integer.MAX_VALUE);
			LogInfo last = logs.get(logs.size() - 1);
			assertEquals("alice", last.get(0));
			assertEquals("Login", last.get(1));
			assertEquals("from 10.0.0.8", last.get(2));
			assertTrue(received(syslog).endsWith("] -- alice 2026-12-14 09:00:00 Login"));

			assertTrue(AppLogger.setUsersRecordToFile("bob opened the mail page"));
			assertTrue(received(syslog).endsWith("] -- bob opened the mail page"));
			Path file = home.resolve("logs/user_access_log." + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".txt");
			assertTrue(Files.readString(file).contains("] -- bob opened the mail page"));
		} finally {
			VPSConfig.setAttribute(VPSConfig.SYSLOG_SERVER, null);
		}
	}

	private static String received(DatagramSocket socket) throws Exception {
		DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
		socket.receive(packet);
		return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
	}
}
