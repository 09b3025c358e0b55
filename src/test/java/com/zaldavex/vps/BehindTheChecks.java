package com.zaldavex.vps;

import static net.bytebuddy.matcher.ElementMatchers.named;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.agent.ByteBuddyAgent;
import net.bytebuddy.dynamic.loading.ClassReloadingStrategy;
import net.bytebuddy.implementation.MethodDelegation;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;

/**
 * Test scope only: how tests and tries begin behind the product's licence checks.
 *
 * It lays out a server home (catalina.home) copied from the shipped one, then installs an
 * instrumentation agent in this JVM before any server class is initialised, and changes exactly
 * these bodies: VPSConfig.getSerialNo() answers the serial named here, as the binding computes
 * it on the bound machine, so that reload() runs the rest of its flow unchanged;
 * VPSUtility.myDecrypt answers the quota that the test sets, as a licence code would decode to;
 * getTFlag/getRemainDays answer the trial state that the test sets (default: none).
 */
public final class BehindTheChecks {
	public static final Path SHIPPED_HOME = Paths.get("004_zaldavex/src/main/catalina");
	public static final Path SHIPPED_WEBAPPS = Paths.get("004_zaldavex/src/main/webapp");

	private static volatile String serial = "SERIAL-OF-TEST-HOST1";
	private static final Map<Integer, Integer> QUOTAS = new HashMap<>();
	private static volatile boolean trial;
	private static volatile int remainDays;
	private static boolean installed;

	private BehindTheChecks() {
	}

	/** Lays out the home named by catalina.home and installs the agent; once per JVM. */
	public static synchronized Path install() {
		Path home = Paths.get(System.getProperty("catalina.home"));
		if (installed) {
			return home;
		}
		try {
			layOut(home);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		ByteBuddyAgent.install();
		ClassReloadingStrategy reloading = ClassReloadingStrategy.fromInstalledAgent();
		// Class literals load these classes without initialising them.
		new ByteBuddy().redefine(com.zaldavex.vps.util.VPSConfig.class)
				.method(named("getSerialNo")).intercept(MethodDelegation.to(BehindTheChecks.class))
				.make().load(com.zaldavex.vps.util.VPSConfig.class.getClassLoader(), reloading);
		new ByteBuddy().redefine(com.zaldavex.vps.util.VPSUtility.class)
				.method(named("myDecrypt").or(named("getTFlag")).or(named("getRemainDays")))
				.intercept(MethodDelegation.to(BehindTheChecks.class))
				.make().load(com.zaldavex.vps.util.VPSUtility.class.getClassLoader(), reloading);
		installed = true;
		return home;
	}

	/** Copies the shipped home, with the vendor stand-ins of stubs/bin in its bin/, into home. */
	public static void layOut(Path home) throws IOException {
		if (Files.exists(home)) {
			try (Stream<Path> old = Files.walk(home)) {
				old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
		copyTree(SHIPPED_HOME, home);
		copyTree(SHIPPED_WEBAPPS, home.resolve("webapps"));
		copyTree(Paths.get("stubs/bin"), home.resolve("bin"));
		try (Stream<Path> bin = Files.list(home.resolve("bin"))) {
			bin.forEach(p -> p.toFile().setExecutable(true));
		}
	}

	/** Puts the shipped settings, SMS settings and server.xml back into the home, and loads the settings. */
	public static void freshSettings() throws Exception {
		Path home = install();
		for (String file : new String[] { "data/sysconfig.xml", "data/mobile.properties", "conf/server.xml" }) {
			Files.copy(SHIPPED_HOME.resolve(file), home.resolve(file), StandardCopyOption.REPLACE_EXISTING);
		}
		com.zaldavex.vps.util.VPSConfig.reload();
		// A server stopped before shut the database down (StartupServlet.destroy): open it anew.
		com.zaldavex.vps.util.db.DbHelper.getInstance(true);
	}

	/** A TCP port on 127.0.0.1 that nothing listens on. */
	public static int freePort() throws IOException {
		try (java.net.ServerSocket free = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			return free.getLocalPort();
		}
	}

	/**
	 * In the background, accepts one connection on the peer (a listener on 127.0.0.1), reads the
	 * first count bytes that the client sends, then closes the connection and the peer.
	 */
	public static java.util.concurrent.Future<byte[]> firstBytes(java.net.ServerSocket peer, int count) {
		return java.util.concurrent.CompletableFuture.supplyAsync(() -> {
			try (peer; java.net.Socket client = peer.accept()) {
				return client.getInputStream().readNBytes(count);
			} catch (IOException e) {
				throw new java.io.UncheckedIOException(e);
			}
		});
	}

	/**
	 * Starts the tests' embedded Tomcat behind the checks on 127.0.0.1:port, with the admin
	 * application at / and the portal at /rap, deployed from the laid-out home's webapps.
	 */
	public static Tomcat startServer(int port) throws Exception {
		Path home = install();
		// the web tunnel and the relay that StartupServlet starts listen on free ports
		for (String key : new String[] { "TUNNEL_PORT", "RELAY_PORT" }) {
			com.zaldavex.vps.util.VPSConfig.setAttribute(key, String.valueOf(freePort()));
		}
		Tomcat tomcat = new Tomcat();
		Connector connector = new Connector();
		connector.setPort(port);
		connector.setProperty("address", "127.0.0.1");
		tomcat.setConnector(connector);
		tomcat.getHost().setAppBase(home.resolve("webapps").toString());
		for (String[] app : new String[][] { { "", "admin/ROOT" }, { "/rap", "application" } }) {
			Context context = tomcat.addWebapp(app[0], home.resolve("webapps").resolve(app[1]).toString());
			((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
		}
		com.zaldavex.vps.util.db.DbHelper.getInstance(true);
		// The portal binds its container's session manager once; each test class starts its own.
		java.lang.reflect.Field helper = com.zaldavex.vps.util.ApacheSessionHelper.class.getDeclaredField("helper");
		helper.setAccessible(true);
		helper.set(null, null);
		tomcat.start();
		return tomcat;
	}

	/** Try it behind the licence check: starts the server on a copy of the shipped home. */
	public static void main(String[] args) throws Exception {
		if (System.getProperty("catalina.home") == null) {
			System.setProperty("catalina.home", Paths.get("target/try-home").toAbsolutePath().toString());
		}
		Tomcat tomcat = startServer(args.length > 0 ? Integer.parseInt(args[0]) : 8806);
		System.out.println("Admin pages: http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/");
		System.out.println("Web tunnel: " + com.zaldavex.vps.util.VPSConfig.getAttribute("TUNNEL_PROTOCOL") + "://127.0.0.1:"
				+ com.zaldavex.vps.util.VPSConfig.getAttribute("TUNNEL_PORT") + "/");
		tomcat.getServer().await();
	}

	private static void copyTree(Path from, Path to) throws IOException {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/** The serial that the hardware binding computes on this (bound) machine. */
	public static void setSerial(String value) {
		serial = value;
	}

	/** A licence code whose segment for this quota (VPSConfig.QUOTA_*) decodes to value. */
	public static void setQuota(int quota, int value) {
		synchronized (QUOTAS) {
			QUOTAS.put(quota, value);
		}
	}

	public static void setTrial(boolean isTrial, int days) {
		trial = isTrial;
		remainDays = days;
	}

	public static String getSerialNo() {
		return serial;
	}

	public static int myDecrypt(String code, int quota) {
		synchronized (QUOTAS) {
			return QUOTAS.getOrDefault(quota, 0);
		}
	}

	public static boolean getTFlag() {
		return trial;
	}

	public static int getRemainDays() {
		return remainDays;
	}
}
