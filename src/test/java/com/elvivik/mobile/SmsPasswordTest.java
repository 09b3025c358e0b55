package com.elvivik.mobile;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.zaldavex.vps.BehindTheChecks;

/** The SMS one-time password, as the login pages use it, against a mobile.properties in catalina.home. */
class SmsPasswordTest {
	private final File data = new File(System.getProperty("catalina.home"), "data");
	private final File props = new File(data, "mobile.properties");

	@BeforeEach
	void settings() throws Exception {
		data.mkdirs();
		new File(data.getParentFile(), "logs").mkdirs();
		props.delete();
	}

	private void write(String... keyValues) throws Exception {
		Properties p = new Properties();
		for (int i = 0; i < keyValues.length; i += 2) p.setProperty(keyValues[i], keyValues[i + 1]);
		try (FileOutputStream out = new FileOutputStream(props)) { p.store(out, null); }
	}

	@Test
	void udpGatewaySendsPasswordThatLogsInOnceAndOnlyWhileValid() throws Exception {
		try (DatagramSocket gateway = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			gateway.setSoTimeout(5000);
			write("Sms_flag", "0", "MobileServer_IP", "127.0.0.1", "MobileServer_port", "" + gateway.getLocalPort(), "time", "60000");
			new GetPasswd("alice", "13900000001", 0).transPasswd();
			DatagramPacket packet = new DatagramPacket(new byte[256], 256);
			gateway.receive(packet);
			String[] sent = new String(packet.getData(), 0, packet.getLength()).split("/");
			assertEquals("13900000001", sent[0]);
			assertEquals(0, new GetPasswd("alice", 0).getMessageFlag());
			assertTrue(new PasswdAction("alice", sent[1]).passwdOK());
			assertFalse(new PasswdAction("alice", sent[1] + "1").passwdOK());
			assertFalse(new PasswdAction("bob", sent[1]).passwdOK());

			// a still valid password is not sent again; a re-request sends a new one
			new GetPasswd("alice", "13900000001", 0).transPasswd();
			assertEquals(1, new GetPasswd("alice", 0).getMessageFlag());
			new GetPasswd("alice", "13900000001", 1).transPasswd();
			gateway.receive(packet);
			String again = new String(packet.getData(), 0, packet.getLength()).split("/")[1];
			assertEquals(2, new GetPasswd("alice", 0).getMessageFlag());
			assertTrue(new PasswdAction("alice", again).passwdOK());

			Properties p = new Properties();
			p.load(Files.newInputStream(props.toPath()));
			p.setProperty("time", "0");
			try (FileOutputStream out = new FileOutputStream(props)) { p.store(out, null); }
			Thread.sleep(20);
			assertFalse(new PasswdAction("alice", again).passwdOK());
		}
	}

	@Test
	void providerSdkDeliversPasswordAndRefusalSavesNone() throws Exception {
		File outbox = new File(data, "outbox.txt");
		outbox.delete();
		System.setProperty("chinasms.outbox", outbox.getPath());
		write("Sms_flag", "2", "MobileServer_IP", "127.0.0.1", "MobileServer_port", "9", "time", "120000", "sms_ID", "corp", "sms_passwd", "pw");
		new GetPasswd("carol", "13900000002", 0).transPasswd();
		String line = Files.readAllLines(outbox.toPath(), StandardCharsets.UTF_8).get(0);
		assertTrue(line.startsWith("13900000002|"));
		assertTrue(line.contains("2分钟"));
		String passwd = line.replaceAll(".*您的密码是(\\d+)，.*", "$1");
		assertTrue(new PasswdAction("carol", passwd).passwdOK());

		write("Sms_flag", "2", "MobileServer_IP", "127.0.0.1", "MobileServer_port", "9", "time", "120000");
		new GetPasswd("dave", "13900000003", 0).transPasswd();
		assertEquals(-1, new GetPasswd("dave", 0).getMessageFlag());
		assertEquals(1, Files.readAllLines(outbox.toPath()).size());
		assertNull(new PasswdAction("dave").getUserInfo()[0]);
	}

	@Test
	void sqlServerGatewayReachesItsServerAndSendsNothingWhenRefused() throws Exception {
		try (ServerSocket gateway = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			Future<byte[]> prelogin = BehindTheChecks.firstBytes(gateway, 1);
			write("Sms_flag", "1", "MobileServer_IP", "127.0.0.1", "MobileServer_port", "" + gateway.getLocalPort(), "time", "60000");
			new GetPasswd("erin", "13900000004", 0).transPasswd();
			assertEquals(0x12, prelogin.get(30, TimeUnit.SECONDS)[0]); // a TDS pre-login packet
		}
		assertEquals(-1, new GetPasswd("erin", 0).getMessageFlag());
		List<String> log = Files.readAllLines(new File(data.getParentFile(), "logs/mobile.log").toPath());
		assertTrue(log.stream().anyMatch(l -> l.contains("127.0.0.1")));
	}

	@Test
	void missingSettingsFileRefusesLogin() {
		new GetPasswd("frank", "13900000005", 0).transPasswd();
		assertFalse(new PasswdAction("frank", "123456").passwdOK());
		assertNull(new PasswdAction("frank").getUserInfo()[0]);
	}

	@Test
	void sdkMainSendsItsTestMessage() throws Exception {
		File outbox = new File(data, "main-outbox.txt");
		outbox.delete();
		System.setProperty("chinasms.outbox", outbox.getPath());
		SmsService.main(new String[0]);
		assertEquals("13800000000|示例公司|短信测试", Files.readAllLines(outbox.toPath(), StandardCharsets.UTF_8).get(0));
		new File("d:\\test.txt").delete();
	}
}
