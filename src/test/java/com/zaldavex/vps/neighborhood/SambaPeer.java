package com.zaldavex.vps.neighborhood;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Test scope: the network neighborhood's peer, Debian's samba (run as root), on 127.0.0.1 only,
 * in the folder of the smb.conf that SMB_CONF_PATH names (smbclient reads it there too: SMB1
 * client settings). smbclient is given no port by the code, so smbd takes 445, and 139 where
 * smbclient lists workgroups over SMB1. Workgroup RAPTEST, server LOCALHOST with the guest share
 * pub (docs/readme.txt) and the share team for the samba user daemon, password team-pw.
 */
public final class SambaPeer {
	public static final String CONF = System.getenv("SMB_CONF_PATH");
	private static Process smbd;

	private SambaPeer() {
	}

	/** The folder of the peer's smb.conf, where its shares and state live. */
	public static Path dir() {
		return Paths.get(CONF).toAbsolutePath().getParent();
	}

	/** Lays the peer out afresh and starts smbd; true when it listens. */
	public static boolean start() throws Exception {
		if (CONF == null || !Files.isExecutable(Paths.get("/usr/sbin/smbd"))) {
			return false;
		}
		Path dir = dir();
		if (Files.exists(dir)) {
			try (Stream<Path> old = Files.walk(dir)) {
				old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
		for (String d : new String[] { "lock", "state", "private", "cache", "pid", "ncalrpc", "pub/docs", "team" }) {
			Files.createDirectories(dir.resolve(d));
		}
		for (String d : new String[] { "pub", "pub/docs", "team" }) {
			Files.setPosixFilePermissions(dir.resolve(d), PosixFilePermissions.fromString("rwxrwxrwx"));
		}
		Files.writeString(dir.resolve("pub/docs/readme.txt"), "hello from the share");
		Files.writeString(dir.resolve("team/plan.txt"), "team plan");
		StringBuilder conf = new StringBuilder("[global]\nworkgroup = RAPTEST\nnetbios name = LOCALHOST\n"
				+ "server string = Test peer\ninterfaces = 127.0.0.1\nbind interfaces only = yes\nsmb ports = 445 139\n"
				+ "server min protocol = NT1\nraw NTLMv2 auth = yes\nclient min protocol = NT1\nclient use spnego = no\n"
				+ "map to guest = bad user\nload printers = no\nprintcap name = /dev/null\ndisable spoolss = yes\n");
		for (String d : new String[] { "lock directory=lock", "state directory=state", "private dir=private",
				"cache directory=cache", "pid directory=pid", "ncalrpc dir=ncalrpc", "log file=log.%m" }) {
			conf.append(d.replace("=", " = " + dir + "/")).append('\n');
		}
		conf.append("[pub]\npath = ").append(dir.resolve("pub")).append("\nread only = no\nguest ok = yes\n");
		conf.append("[team]\npath = ").append(dir.resolve("team")).append("\nread only = no\nvalid users = daemon\n");
		Files.writeString(Paths.get(CONF), conf);
		// nmbd keeps the segment's browse list in browse.dat; it does not run on 127.0.0.1 alone (no
		// broadcast interface), so the list is written as nmbd writes it: workgroups, then servers
		Files.writeString(dir.resolve("cache/browse.dat"), "\"RAPTEST\" 80001000 \"LOCALHOST\" \"RAPTEST\"\n"
				+ "\"RAP_WORKGROUP\" 80001000 \"LOCALHOST\" \"RAP_WORKGROUP\"\n"
				+ "\"LOCALHOST\" 40051a03 \"Test peer\" \"RAPTEST\"\n\"OTHERPC\" 40001003 \"second machine\" \"RAPTEST\"\n");
		// samba needs a Unix account of its user's name: an existing one is taken, none is made
		Process passwd = new ProcessBuilder("/usr/bin/smbpasswd", "-c", CONF, "-s", "-a", "daemon")
				.redirectErrorStream(true).start();
		passwd.getOutputStream().write("team-pw\nteam-pw\n".getBytes());
		passwd.getOutputStream().close();
		if (passwd.waitFor() != 0) {
			throw new IOException(new String(passwd.getInputStream().readAllBytes()));
		}
		// in its own process group: smbd signals its group when it stops
		smbd = new ProcessBuilder("/usr/sbin/smbd", "-F", "-s", CONF).redirectErrorStream(true)
				.redirectOutput(dir.resolve("smbd.out").toFile()).start();
		for (int port : new int[] { 445, 139 }) {
			for (int i = 0;; i++) {
				try (Socket s = new Socket("127.0.0.1", port)) {
					break;
				} catch (IOException e) {
					if (i == 100 || !smbd.isAlive()) {
						stop();
						throw new IOException("smbd does not listen on 127.0.0.1:" + port + ", see " + dir + "/smbd.out");
					}
					Thread.sleep(100);
				}
			}
		}
		return true;
	}

	/** Stops smbd and the RPC helper that it starts on demand as a daemon of its own. */
	public static void stop() throws Exception {
		if (smbd == null) {
			return;
		}
		smbd.destroy();
		smbd.waitFor(10, TimeUnit.SECONDS);
		smbd = null;
		Path helper = dir().resolve("pid/samba-dcerpcd.pid");
		if (Files.exists(helper)) {
			ProcessHandle.of(Long.parseLong(Files.readString(helper).trim()))
					.filter(p -> Arrays.asList(p.info().arguments().orElse(new String[0])).contains("--configfile=" + CONF))
					.ifPresent(ProcessHandle::destroy);
		}
	}

	/** Try it: starts the peer, which stops with this program (Ctrl-C, or kill). */
	public static void main(String[] args) throws Exception {
		if (!start()) {
			System.err.println("needs /usr/sbin/smbd and SMB_CONF_PATH");
			return;
		}
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}));
		System.out.println("samba on 127.0.0.1, smb.conf " + CONF);
		Thread.currentThread().join();
	}
}
