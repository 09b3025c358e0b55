package com.zaldavex.vpnclient;

import static org.junit.jupiter.api.Assertions.*;

import com.zaldavex.vps.BehindTheChecks;
import com.zaldavex.vps.relay.Vpn;
import com.zaldavex.vps.util.db.DbHelper;
import com.zaldavex.vps.util.db.ServerInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The VPN: the server's Vpn runs its daemon (stand-in bin/helmvpn) with the options of the VPN
 * server row; the client's VpnClient ends, off Windows, where it would install its package, and its
 * VpnProcessRunner runs helmvpn.exe (the same stand-in) towards the tunnel's local port.
 */
class VpnTest {

	/** The stand-in's log line, once it has written it. */
	static String logged(Path log) throws Exception {
		for (int i = 0; i < 100 && !Files.exists(log); i++) {
			Thread.sleep(100);
		}
		return Files.readString(log).trim();
	}

	@Test
	void serverRunsItsVpnDaemonWithTheRowsOptions() throws Exception {
		Path log = BehindTheChecks.install().resolve("logs/helmvpn.log");
		Files.deleteIfExists(log);
		BehindTheChecks.freshSettings();
		DbHelper db = DbHelper.getInstance();
		ServerInfo row = new ServerInfo();
		try {
			row.set(ServerInfo.SERVER_ID, db.getNextId());
			row.set(ServerInfo.SERVER_NAME, "vpn");
			row.set(ServerInfo.SERVER_TYPE, "VPN");
			row.set(ServerInfo.SERVER_URL, "10.8.0.0");
			row.set(ServerInfo.SERVER_URI, "255.255.255.0");
			row.set(ServerInfo.EXTRA_INFO, "ROUTE:192.168.5.0 255.255.255.0\r\nDNS:192.168.5.1\r\nDOMAIN:corp.example");
			db.saveServer(row);
		} finally {
			db.close();
		}
		// On Linux run() first stops every helmvpn by name (killall), which no test runs: the
		// daemon is started here on the other branch, whose paths are the same on this machine.
		String os = System.getProperty("os.name");
		Vpn vpn = Vpn.getInstance(true);
		System.setProperty("os.name", "Windows");
		String line;
		try {
			vpn.start();
			line = logged(log);
		} finally {
			System.setProperty("os.name", os);
			vpn.stopVpn();
			vpn.join(5000);
			db = DbHelper.getInstance();
			try {
				db.deleteServer(row.get(ServerInfo.SERVER_ID));
			} finally {
				db.close();
			}
		}
		assertFalse(vpn.isAlive(), "the daemon is stopped");
		String data = BehindTheChecks.install().resolve("data").toString() + File.separator;
		assertTrue(line.endsWith("helmvpn --local localhost --port 30011 --proto tcp-server --dev tap --server 10.8.0.0 255.255.255.0"
				+ " --ca " + data + "ca --cert " + data + "cert --key " + data + "key --dh " + data + "dh --duplicate-cn"
				+ " --keepalive 10 120 --max-clients 100 --verb 0 --mute 0 --push route 192.168.5.0 255.255.255.0"
				+ " --push dhcp-option DNS 192.168.5.1 --push dhcp-option DOMAIN corp.example"), line);
	}

	@Test
	void clientRunsHelmvpnTowardsTheTunnelsLocalPort(@TempDir Path dir) throws Exception {
		Path exe = dir.resolve("helmvpn.exe");
		Files.copy(Paths.get("stubs/bin/helmvpn"), exe);
		exe.toFile().setExecutable(true);
		VpnClient.installDir = dir.toString();
		VpnProcessRunner runner = new VpnProcessRunner(4321, true);
		runner.start();
		String line;
		try {
			line = logged(dir.resolve("log.txt"));
		} finally {
			runner.stopProcess();
			runner.join(5000);
		}
		String d = dir + File.separator;
		assertTrue(line.endsWith("helmvpn --client --dev tap --proto tcp-client --remote localhost 4321 --nobind --ca "
				+ d + "ca.crt --cert " + d + "client.crt --key " + d + "client.key --verb 6 --mute 20 --log " + d + "log.txt"), line);
	}
}
