package com.zaldavex.vps.admin;

import static org.junit.jupiter.api.Assertions.*;

import com.zaldavex.vps.BehindTheChecks;
import com.zaldavex.vps.Browser;
import com.zaldavex.vps.admin.util.Ddns;
import com.zaldavex.vps.admin.util.MaintenanceTask;
import com.zaldavex.vps.admin.util.NetworkProbe;
import com.zaldavex.vps.relay.Vpn;
import com.zaldavex.vps.util.UpdateSystemFile;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.VPSMessage;
import com.zaldavex.vps.util.VPSMessage_en;
import com.zaldavex.vps.util.db.DbHelper;
import com.zaldavex.vps.util.db.LogInfo;
import com.zaldavex.vps.util.db.UserHardware;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Admin network and system jobs: firewall policy, interfaces, routes, diagnostics, system actions
 * (DDNS, CRL issuers, database), maintenance. Commands that change this machine (iptables, route
 * add, ifup, reboot, restart) are followed up to the script or command line the code builds.
 */
public class NetworkAndSystemPagesTest {
	static final VPSMessage EN = VPSMessage_en.getInstance();
	static final long DAY = 24 * 60 * 60 * 1000L;
	static Tomcat tomcat;
	static Path home;

	@BeforeAll
	static void start() throws Exception {
		home = BehindTheChecks.install();
		tomcat = BehindTheChecks.startServer(0);
	}

	@AfterAll
	static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	@BeforeEach
	void shippedSettings() throws Exception {
		BehindTheChecks.freshSettings();
	}

	@AfterEach
	void noFirewallOrDdnsFiles() throws Exception {
		for (String f : new String[] { "fw.xml", "fw.tmp.xml", "fw.sh", "inadyn.conf" }) {
			Files.deleteIfExists(home.resolve("data").resolve(f));
		}
		BehindTheChecks.freshSettings();
	}

	static Browser admin() throws Exception {
		Browser b = new Browser(tomcat.getConnector().getLocalPort());
		AdminPagesTest.login(b, "admin", "admin");
		return b;
	}

	/** Runs a request whose Linux-only system calls (firewall script, ifcfg file, ifup) are followed, not run. */
	static String followed(Browser b, String path, String... fields) throws Exception {
		String os = System.getProperty("os.name");
		System.setProperty("os.name", "Followed");
		try {
			return b.post(path, fields);
		} finally {
			System.setProperty("os.name", os);
		}
	}

	/** The data/fw.sh the firewall setup writes before it runs it. */
	static String firewallScript() throws Exception {
		Method generate = Vpn.class.getDeclaredMethod("generateShellScript");
		generate.setAccessible(true);
		generate.invoke(Vpn.getInstance());
		return Files.readString(home.resolve("data/fw.sh"));
	}

	static List<String> rules(String page) {
		List<String> names = new ArrayList<>();
		Matcher m = Pattern.compile("onePolicy\\('\\d+','([^']*)'").matcher(page);
		while (m.find()) {
			names.add(m.group(1));
		}
		return names;
	}

	/** Posts the rule form: cmd, policyId, then the values of ruleName, dest, proto, destPort, action. */
	static String rule(Browser b, String cmd, String id, String name, String dest, String proto, String port,
			String action) throws Exception {
		return b.post("/servlet/AdmServlet?handler=PolicyAction", "cmd", cmd, "policyId", id, "ruleName", name,
				"desc", "d", "action", action, "destMode", "1", "dest", dest, "protoMode", "1", "proto", proto,
				"destPortType", port.contains(":") ? "1" : "0", "destPortMode", "1", "destPort", port,
				"destPortRangeMode", "2", "destPortFrom", port.replaceAll(":.*", ""),
				"destPortTo", port.replaceAll(".*:", ""));
	}

	static String addRule(Browser b, String name, String dest, String port) throws Exception {
		return rule(b, "PolicyAdd", "", name, dest, "tcp", port, "0");
	}

	@Test
	void firewallRulesEditedRevertedAndApplied() throws Exception {
		Browser b = admin();
		String policy = "/servlet/AdmServlet?handler=PolicyAction";
		addRule(b, "A", "10.1.0.0/16", "22");
		addRule(b, "B", "10.2.0.0/16", "80");
		assertEquals(List.of("A", "B", "C"), rules(addRule(b, "C", "10.3.0.0/16", "443")));
		assertEquals(List.of("B", "A", "C"), rules(b.get(policy + "&cmd=MoveDown&policyId=0")));
		assertEquals(List.of("B", "C", "A"), rules(b.get(policy + "&cmd=MoveUp&policyId=2")));
		assertEquals(List.of("B", "C2", "A"), rules(rule(b, "PolicyMod", "1", "C2", "", "", "", "1")));
		assertEquals(List.of("B", "A"), rules(b.post(policy, "cmd", "PolicyDel", "del_1", "on")));

		// indexes out of range change nothing
		assertTrue(b.get(policy + "&cmd=MoveUp&policyId=2").contains("Invalid parameter."));
		assertTrue(b.get(policy + "&cmd=MoveDown&policyId=1").contains("Invalid parameter."));
		assertTrue(rule(b, "PolicyMod", "7", "X", "", "", "", "1").contains("Invalid parameter."));
		assertTrue(b.post(policy, "cmd", "PolicyDel", "del_0", "on", "del_9", "on").contains("Invalid parameter."));
		assertTrue(b.post(policy, "cmd", "Policy").contains(EN.MSG_ADM_NO_ACTION_CMD));
		assertEquals(List.of("B", "A"), rules(b.get("/jsp/admPolicyMgr_en.jsp")));

		assertTrue(rules(b.post(policy, "cmd", "Revert")).isEmpty());
		assertFalse(Files.exists(home.resolve("data/fw.tmp.xml")));
		assertTrue(b.post(policy, "cmd", "Revert").contains("Invalid state."));

		addRule(b, "ssh", "10.1.0.0/16", "22");
		rule(b, "PolicyAdd", "", "rest", "", "", "1000:2000", "1");
		String applied = followed(b, policy, "cmd", "Apply");
		assertFalse(applied.contains("policyChanged=true"));
		assertEquals(List.of("ssh", "rest"), rules(applied));
		assertTrue(Files.readString(home.resolve("data/fw.xml")).contains("RuleName=\"ssh\""));
		String script = firewallScript();
		assertTrue(script.contains("/sbin/iptables -F\n"), script);
		assertTrue(script.contains("/sbin/iptables -A FORWARD -i tap0 -d '10.1.0.0/16' -p 'tcp' --dport '22' -j ACCEPT\n"
				+ "/sbin/iptables -A FORWARD -i tap0 --dport ! '1000:2000' -j DROP\n"), script);
	}

	@Test
	void networkInterfaceChangedAndNatScripted() throws Exception {
		String settings = Files.readString(BehindTheChecks.SHIPPED_HOME.resolve("data/sysconfig.xml"));
		Files.writeString(home.resolve("data/sysconfig.xml"), settings.replace("<NETWORK_INTERFACES>",
				"<SYSTEM_INITIALIZED></SYSTEM_INITIALIZED><SERIAL_ID>" + BehindTheChecks.getSerialNo()
						+ "</SERIAL_ID><DEFAULT_NETWORK_INTERFACE>eth0</DEFAULT_NETWORK_INTERFACE>"
						+ "<NETWORK_INTERFACES><eth0 IP=\"10.0.0.5\" SUBNET_MASK=\"255.255.255.0\" DEFAULT_GATEWAY=\"10.0.0.1\" "
						+ "ENABLE_NAT=\"false\"/><eth1 IP=\"10.1.1.4\" SUBNET_MASK=\"255.255.0.0\" ENABLE_NAT=\"false\"/>"));
		VPSConfig.reload();
		Browser b = admin();
		String list = b.get("/jsp/admNetworkInterfaces_en.jsp");
		assertTrue(list.contains("oneInterface('eth1', '10.1.1.4', '255.255.0.0', '',false);"), list);
		assertFalse(list.contains("oneInterface('eth0'"), "the default interface is set on the setup page");

		String action = "/servlet/AdmServlet?handler=NetworkInterfaceAction";
		assertTrue(followed(b, action, "interfacename", "eth1", "mask", "255.255.255.0")
				.contains(EN.MSG_ADM_NO_NETWORK_INTERFACE_IP));
		String changed = followed(b, action, "interfacename", "eth1", "ip", "10.1.1.5", "mask", "255.255.255.0",
				"gateway", "10.1.1.1", "allowNat", "1");
		assertTrue(changed.contains("oneInterface('eth1', '10.1.1.5', '255.255.255.0', '10.1.1.1',true);"), changed);
		assertTrue(Files.readString(home.resolve("data/sysconfig.xml"))
				.contains("<eth1 DEFAULT_GATEWAY=\"10.1.1.1\" ENABLE_NAT=\"true\" IP=\"10.1.1.5\" SUBNET_MASK=\"255.255.255.0\"/>"));
		String script = firewallScript();
		assertTrue(script.contains("iptables -t nat -A POSTROUTING -o 'eth1' -j SNAT --to '10.1.1.5'\n"), script);
		assertTrue(script.contains("iptables -t nat -D POSTROUTING -o 'eth0' -j SNAT --to '10.0.0.5'\n"), script);
		// the ifcfg file of the interface on Linux
		assertEquals("10.1.1.0", UpdateSystemFile.getNetwork("10.1.1.5", "255.255.255.0"));
		assertEquals("10.1.255.255", UpdateSystemFile.getBroadcast("10.1.1.5", "255.255.0.0"));
	}

	@Test
	void routeTableShownAndRoutesBuiltOrRefused() throws Exception {
		Browser b = admin();
		String page = b.get("/jsp/admRouteMgr_en.jsp");
		Process route = new ProcessBuilder("/sbin/route").start();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(route.getInputStream()))) {
			for (String l = r.readLine(); l != null; l = r.readLine()) {
				String[] f = l.trim().split("\\s+");
				if (f.length == 8 && !f[0].equals("Destination") && !f[0].equals("default")) {
					assertTrue(page.contains("', '" + f[0] + "', '" + f[2] + "', '" + f[1] + "', '" + f[7] + "', '"), page);
				}
			}
		}
		assertTrue(b.post("/servlet/AdmServlet?handler=RouteAction", "cmd", "routeAdd", "network", "10.9.0.0")
				.contains(EN.MSG_INVALID_PARAMETER));
		assertTrue(b.post("/servlet/AdmServlet?handler=RouteAction", "cmd", "route").contains(EN.MSG_ADM_NO_ACTION_CMD));

		NetworkProbe.RouteEntry e = new NetworkProbe.RouteEntry("10.9.0.0", "255.255.0.0", "192.0.2.1", "2", "eth0");
		assertEquals("/sbin/route add -net 10.9.0.0 netmask 255.255.0.0 gw 192.0.2.1 metric 2 dev eth0",
				NetworkProbe.routeAddCommand(e));
		e.setMetric(null);
		e.setDev("");
		assertEquals("/sbin/route add -net 10.9.0.0 netmask 255.255.0.0 gw 192.0.2.1", NetworkProbe.routeAddCommand(e));
		for (String gateway : new String[] { "192.0.2.1 dev lo", "-host", "" }) {
			e.setGateway(gateway);
			assertThrows(IOException.class, () -> NetworkProbe.routeAddCommand(e), gateway);
		}
	}

	@Test
	void diagnosticsPingLoopbackAndRefuseOptions() throws Exception {
		Browser b = admin();
		String ping = b.post("/jsp/admDiagnose_en.jsp", "ping", "Ping", "pingHost", "127.0.0.1");
		assertTrue(ping.contains("<tr><td colspan=3>PING 127.0.0.1"), ping);
		assertTrue(ping.contains("from 127.0.0.1"), ping);
		assertEquals("Invalid host: -f", assertThrows(IOException.class, () -> NetworkProbe.ping("-f")).getMessage());
		assertThrows(IOException.class, () -> NetworkProbe.tracert("127.0.0.1 -m 255"));
		assertEquals(0, NetworkProbe.tcpdump("lo", "-w /tmp/x").length);
		assertTrue(b.post("/jsp/admDiagnose_en.jsp", "telnet", "Telnet", "telnetHost", "127.0.0.1", "telnetPort",
				"" + tomcat.getConnector().getLocalPort()).contains(EN.MSG_ADM_CONNECT_SUCCESS));
	}

	@Test
	void systemActions() throws Exception {
		Browser b = admin();
		String action = "/servlet/AdmServlet?handler=SystemAction";
		assertTrue(b.get("/jsp/admDdns_en.jsp").contains("var ddnsEnabled=false;"));
		try {
			assertTrue(b.post(action, "cmd", "ddns", "ddnsEnabled", "true", "ddnsUsername", "u1", "ddnsPasswd", "pw",
					"ddnsHostname", "gw.example.org", "updatePeriod", "600").contains(EN.MSG_ADM_SYS_CONFIG_OK));
			assertEquals("#true\nupdate_period_sec 600\nusername u1\npassword pw\ndyndns_system dyndns@dyndns.org\n"
					+ "alias gw.example.org\n", Files.readString(home.resolve("data/inadyn.conf")));
			assertEquals("gw.example.org", Browser.jsVar(b.get("/jsp/admDdns_en.jsp"), "ddnsHostname"));
			Path log = home.resolve("logs/inadyn_sav.log");
			for (int i = 0; i < 50 && !Files.exists(log); i++) {
				Thread.sleep(100);
			}
			assertTrue(Files.readString(log).contains("update of gw.example.org for u1 at dyndns@dyndns.org every 600 s"));
			assertTrue(b.post(action, "cmd", "ddns", "updatePeriod", "often").contains(EN.MSG_INVALID_PARAMETER));
		} finally {
			Ddns.getInstance().setDdnsEnabled(false);
		}

		DbHelper db = DbHelper.getInstance();
		String names = (String) db.getDnNames().get("CRL_NAMES");
		db.close();
		try {
			assertTrue(b.post(action, "cmd", "crlDN", "issuerNames", "CN=Test CA,O=Example").contains(EN.MSG_ADM_SYS_CONFIG_OK));
			assertTrue(b.get("/jsp/admCrlDNSetting_en.jsp").contains("issuerNames = 'CN=TestCA,O=Example';"));
		} finally {
			b.post(action, "cmd", "crlDN", "issuerNames", names == null ? "" : names);
		}

		assertTrue(b.post(action, "cmd", "dbProfile", "dbType", "MYSQL", "dbUrl", "").contains(EN.MSG_ADM_INVALID_DB_URL));
		assertEquals("HSQL", VPSConfig.getAttribute("DATABASE_TYPE"));
		assertTrue(b.post(action, "cmd", "restoreDB").contains(EN.MSG_INVALID_PARAMETER));
		assertTrue(b.post(action, "cmd", "updateVersion").contains(EN.MSG_ADM_UPDATE_VERSION_FAILED));
		assertTrue(b.post(action, "cmd", "restoreVersion").contains(EN.MSG_ADM_RESTORE_VERSION_FAILED));
		assertTrue(b.get("/jsp/admUpdateVersion_en.jsp").contains("var hasBackup=false;"));
		assertTrue(b.post(action, "cmd", "format").contains(EN.MSG_ADM_NO_MATCH_SYS_ACTION));
	}

	@Test
	void maintenanceDropsOldLogsAndRows() throws Exception {
		VPSConfig.setAttribute("LOG_EXPIRATION", "" + 10 * DAY);
		VPSConfig.setAttribute("ENABLE_DB_LOG", "Y");
		SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		long now = System.currentTimeMillis();
		DbHelper db = DbHelper.getInstance();
		try {
			for (int age : new int[] { 6, 4 }) {
				LogInfo log = new LogInfo();
				log.set(LogInfo.USER_ID, "mt" + age);
				log.set(LogInfo.VISIT_TIME, gmt.format(new Date(now - age * DAY)));
				log.set(LogInfo.EVENT, "login");
				db.saveLog(log);
				for (String status : new String[] { "0", "1" }) {
					UserHardware hw = new UserHardware();
					hw.set(UserHardware.USER_NO, "mt" + age);
					hw.set(UserHardware.HARDWARE_ID, "hw" + status);
					hw.set(UserHardware.STATUS, status);
					hw.set(UserHardware.CREATE_TIME, gmt.format(new Date(now - (age - 2) * DAY)));
					db.saveUserHardware(hw);
				}
			}
			Path logs = home.resolve("logs");
			Path oldLog = Files.writeString(logs.resolve("old.log"), "x");
			oldLog.toFile().setLastModified(now - 11 * DAY);
			Path newLog = Files.writeString(logs.resolve("new.log"), "x");

			new MaintenanceTask().run();

			assertFalse(Files.exists(oldLog));
			assertTrue(Files.exists(newLog));
			List<String> users = new ArrayList<>();
			for (LogInfo l : db.getLogs(0, 1000)) {
				users.add(l.get(LogInfo.USER_ID).trim());
			}
			assertFalse(users.contains("mt6"), "older than half the expiration");
			assertTrue(users.contains("mt4"));
			assertNull(db.getUserHardware("mt6", "hw1"), "status 1, older than 3 days");
			assertNotNull(db.getUserHardware("mt6", "hw0"));
			assertNotNull(db.getUserHardware("mt4", "hw1"));
			Files.delete(newLog);
		} finally {
			db.execute("DELETE FROM LOGS WHERE USER_ID LIKE 'mt%'");
			db.execute("DELETE FROM USER_HARDWARE WHERE USER_NO LIKE 'mt%'");
			db.close();
		}
	}
}
