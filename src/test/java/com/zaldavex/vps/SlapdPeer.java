package com.zaldavex.vps;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Assumptions;

/**
 * Test scope: the directory peer, Debian's slapd, on 127.0.0.1 in a folder of the test's, with
 * the suffix dc=example,dc=com, root cn=admin,dc=example,dc=com (password secret) and the
 * entries of the test's LDIF under it.
 */
public final class SlapdPeer {
	public final Process process;
	public final int port;

	private SlapdPeer(Process process, int port) {
		this.process = process;
		this.port = port;
	}

	/** Loads the entries and starts slapd; the test is skipped where slapd is not installed. */
	public static SlapdPeer start(Path dir, String entries) throws Exception {
		Path slapd = Paths.get("/usr/sbin/slapd");
		Assumptions.assumeTrue(Files.isExecutable(slapd), "slapd (Debian package slapd) is not installed");
		int port = BehindTheChecks.freePort();
		Files.createDirectories(dir.resolve("db"));
		Files.writeString(dir.resolve("slapd.conf"), "include /etc/ldap/schema/core.schema\n"
				+ "include /etc/ldap/schema/cosine.schema\ninclude /etc/ldap/schema/inetorgperson.schema\n"
				+ "modulepath /usr/lib/ldap\nmoduleload back_mdb\ndatabase mdb\nmaxsize 10485760\n"
				+ "suffix \"dc=example,dc=com\"\nrootdn \"cn=admin,dc=example,dc=com\"\nrootpw secret\n"
				+ "directory " + dir.resolve("db") + "\n");
		Files.writeString(dir.resolve("data.ldif"), "dn: dc=example,dc=com\nobjectClass: dcObject\n"
				+ "objectClass: organization\no: example\ndc: example\n\n" + entries);
		assertEquals(0, new ProcessBuilder("/usr/sbin/slapadd", "-f", dir.resolve("slapd.conf").toString(), "-l",
				dir.resolve("data.ldif").toString()).inheritIO().start().waitFor());
		Process server = new ProcessBuilder(slapd.toString(), "-f", dir.resolve("slapd.conf").toString(), "-h",
				"ldap://127.0.0.1:" + port + "/", "-d", "0").redirectErrorStream(true)
				.redirectOutput(dir.resolve("slapd.log").toFile()).start();
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				break;
			} catch (IOException notYet) {
				Thread.sleep(50);
			}
		}
		return new SlapdPeer(server, port);
	}

	public void stop() throws InterruptedException {
		process.destroy();
		process.waitFor();
	}
}
