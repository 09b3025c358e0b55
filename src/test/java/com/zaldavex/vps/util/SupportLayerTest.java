package com.zaldavex.vps.util;

import static org.junit.jupiter.api.Assertions.*;

import com.elvivik.crypto.Encryptogram;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server's support layer: messages, page names, password digests, syslog, uploads, version. */
class SupportLayerTest {

	private static HttpServletRequest request(String sessionLanguage, String languageParameter) {
		HttpSession session = sessionLanguage == null ? null : (HttpSession) Proxy.newProxyInstance(
				HttpSession.class.getClassLoader(), new Class<?>[] { HttpSession.class },
				(p, m, a) -> "getAttribute".equals(m.getName()) && "LANGUAGE".equals(a[0]) ? sessionLanguage : null);
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
					if ("getSession".equals(m.getName())) return session;
					if ("getParameter".equals(m.getName()) && "Language".equals(a[0])) return languageParameter;
					return null;
				});
	}

	@Test
	void pagesAndMessagesFollowTheLanguage() {
		assertEquals("admReport_en", VPSUtility.determineFileName(request("en", null), "admReport"));
		assertEquals("admReport", VPSUtility.determineFileName(request("cn", "en"), "admReport"));
		assertEquals("/jsp/AppLogin_en", VPSUtility.determineFileName(request(null, "en"), "/jsp/AppLogin"));
		assertEquals("Error", VPSUtility.getVpsMessageObject(request("en", null)).ERROR_TITLE);
		VPSMessage cn = VPSUtility.getVpsMessageObject(request(null, null));
		assertSame(VPSMessage_cn.getInstance(), cn);
		assertNotEquals(VPSMessage_en.getInstance().MSG_LOGIN_ERR, cn.MSG_LOGIN_ERR);
	}

	@Test
	void passwordsAreStoredAsDigestsAndChecked() throws Exception {
		String stored = VPSUtility.myCrypto(100, "s3cret", "123456", 20);
		assertEquals(20, stored.length());
		assertEquals(stored, VPSUtility.myCrypto(100, "s3cret", "123456", 20));
		assertTrue(VPSUtility.checkPassword("s3cret", stored));
		assertFalse(VPSUtility.checkPassword("s3cret ", stored));
		assertFalse(VPSUtility.checkPassword(null, stored));
		assertNotEquals(VPSUtility.myCrypto(100, "host1", "key1", 32), VPSUtility.myCrypto(100, "host1", "key2", 32));

		String customer = Encryptogram.encryptOp("s3cret", "customer-key");
		assertTrue(Encryptogram.checkPassword("s3cret", customer, "customer-key"));
		assertFalse(Encryptogram.checkPassword("s3cret", customer, "other-key"));
		assertFalse(Encryptogram.checkPassword("wrong", customer, "customer-key"));
	}

	@Test
	void licenceAndTrialDecodeNothing() {
		assertEquals(0, VPSUtility.myDecrypt("ABCD-EFGH", VPSConfig.QUOTA_MAX_USERS));
		assertFalse(VPSUtility.getTFlag());
	}

	@Test
	void syslogAgentSendsOneDatagram() throws Exception {
		try (DatagramSocket syslog = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			syslog.setSoTimeout(5000);
			new SyslogAgent("127.0.0.1", syslog.getLocalPort()).sendLog("user alice logged in");
			DatagramPacket packet = new DatagramPacket(new byte[512], 512);
			syslog.receive(packet);
			String line = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
			assertTrue(line.startsWith("<110>"), line);
			assertTrue(line.endsWith(" RapLog:user alice logged in"), line);
		}
	}

	@Test
	void multipartFormKeepsFieldsAndUploadsFiles() throws Exception {
		String body = "--XyZ\r\nContent-Disposition: form-data; name=\"userId\"\r\n\r\nalice\r\n"
				+ "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"users.csv\"\r\n"
				+ "Content-Type: text/plain\r\n\r\nbob,Bob\r\n--XyZ--\r\n";
		HashMap form = new MultipartParser().parse(new ByteArrayInputStream(body.getBytes()),
				"multipart/form-data; boundary=XyZ");
		assertEquals("alice", form.get("userId"));
		UploadFile file = (UploadFile) form.get("file");
		assertEquals("users.csv", file.getOriginalFileName());
		assertEquals("bob,Bob", new String(file.getFileContent()));
		file.close();
		assertThrows(Exception.class, () -> new MultipartParser().parse(new ByteArrayInputStream(new byte[0]), "text/plain"));
	}

	/** Runs a main class in its own JVM, as its users do; returns exit code and output. */
	static Object[] runMain(String mainClass, String... args) throws Exception {
		return runMain(Path.of(System.getProperty("catalina.home")), mainClass, args);
	}

	static Object[] runMain(Path home, String mainClass, String... args) throws Exception {
		java.util.List<String> command = new java.util.ArrayList<>(java.util.List.of(
				System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Dcatalina.home=" + home, mainClass));
		command.addAll(java.util.List.of(args));
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		return new Object[] { p.waitFor(), out };
	}

	@Test
	void versionInfoMainCountsTheBuildUp(@TempDir Path dir) throws Exception {
		File props = dir.resolve("version.properties").toFile();
		try (FileWriter w = new FileWriter(props)) { w.write("version=2.1.0.200\n"); }
		assertEquals(0, runMain("com.zaldavex.vps.util.VersionInfo", props.getPath())[0]);
		assertTrue(Files.readString(props.toPath()).contains("version=2.1.0.201"));
		assertEquals(1, runMain("com.zaldavex.vps.util.VersionInfo", dir.resolve("missing").toString())[0]);
		assertEquals("2.1.0.200", new VersionInfo().getVersion());
	}
}
