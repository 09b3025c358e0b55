package com.zaldavex.vps.util.db;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zaldavex.vps.BehindTheChecks;

/**
 * The database layer on a database made from the shipped schema. The helper is opened on its own
 * connection: the settings load in front of DbHelper.getInstance() is the hardware binding.
 */
class DbLayerTest {
	static final Path SHIPPED = Paths.get("004_zaldavex/src/main/catalina/data/db/vpsdb/.script");

	@TempDir
	Path home;

	private HsqlHelper open() throws Exception {
		Path dir = Files.createDirectories(home.resolve("data/db/vpsdb"));
		Files.copy(SHIPPED, dir.resolve(".script"));
		Class.forName(HsqlHelper.DRIVER);
		Connection conn = DriverManager.getConnection("jdbc:hsqldb:file:" + dir + "/;ifexists=false", "sa", "");
		return new HsqlHelper(conn);
	}

	private static UserInfo user(String id, String source) throws DbException {
		UserInfo u = new UserInfo();
		u.set(UserInfo.USER_ID, id);
		u.set(UserInfo.PASSWORD, "digest-" + id);
		u.set(UserInfo.EMAIL, id + "@example.com");
		u.set(UserInfo.USER_SOURCE, source);
		u.set(UserInfo.ACTIVE, "Y");
		return u;
	}

	@Test
	void usersWithGroupsAndHardware() throws Exception {
		users(open());
	}

	static void users(DbHelper db) throws Exception {
		db.checkUpdate();
		for (String id : new String[] { "carol", "alice", "bob" }) {
			db.saveUser(user(id, "bob".equals(id) ? UserInfo.LDAP_USER : UserInfo.DB_USER));
		}
		UserInfo alice = db.getUser("alice");
		assertEquals("alice@example.com", alice.get(UserInfo.EMAIL));
		assertEquals(19, alice.get(UserInfo.CREATE_TIME).length());
		assertEquals("alice", db.getUserByNo(alice.get(UserInfo.USER_NO)).get(UserInfo.USER_ID));
		assertNotEquals(alice.get(UserInfo.USER_NO), db.getUser("bob").get(UserInfo.USER_NO));

		alice.set(UserInfo.PHONE, "555");
		db.saveUser(alice);
		assertEquals(3, db.getUserCount());
		assertEquals("555", db.getUser("alice").get(UserInfo.PHONE));
		assertTrue(db.existEmail("bob@example.com"));

		ArrayList<UserInfo> page = db.getUsers(1, 1);
		assertEquals("bob", page.get(0).get(UserInfo.USER_ID));
		assertTrue(db.getUsers(3, 10).isEmpty());
		assertEquals(2, db.getUserCount("USER_SOURCE='1'"));
		assertEquals(Arrays.asList("alice", "carol"), ids(db.getUsers("USER_SOURCE='1'", 0, 10)));

		GroupInfo staff = new GroupInfo();
		staff.set(GroupInfo.GROUP_ID, db.getNextId());
		staff.set(GroupInfo.GROUP_NAME, "staff");
		db.saveGroup(staff);
		String groupId = db.getGroupByName("staff").get(GroupInfo.GROUP_ID);
		db.assignGroups("alice", new ArrayList<String>(Arrays.asList(groupId)));
		assertEquals("staff", db.getGroups("alice", 0, 10).get(0).get(GroupInfo.GROUP_NAME));
		assertEquals("alice@example.com,", db.getEmailsByGroup(groupId, "staff"));
		assertEquals(1, db.getGroupCount());

		UserHardware key = new UserHardware();
		key.set(UserHardware.USER_NO, alice.get(UserInfo.USER_NO));
		key.set(UserHardware.HARDWARE_ID, "HW-1");
		key.set(UserHardware.STATUS, "1");
		db.saveUserHardware(key);
		assertNotNull(db.getUserHardware(alice.get(UserInfo.USER_NO), "HW-1"));
		assertEquals(1, db.getHardwaresByUser(alice.get(UserInfo.USER_NO)).size());

		db.deleteUser("alice");
		assertNull(db.getUser("alice"));
		assertTrue(db.getGroups("alice", 0, 10).isEmpty());
		assertEquals(2, db.getUserCount());
	}

	private static ArrayList<String> ids(ArrayList<UserInfo> users) {
		ArrayList<String> ids = new ArrayList<String>();
		for (UserInfo u : users) {
			ids.add(u.get(UserInfo.USER_ID));
		}
		return ids;
	}

	@Test
	void hostsServersAndSingleSignOn() throws Exception {
		hosts(open());
	}

	static void hosts(DbHelper db) throws Exception {
		db.saveUser(user("dave", UserInfo.DB_USER));
		HostInfo host = new HostInfo();
		host.set(HostInfo.HOST_ID, db.getNextId());
		host.set(HostInfo.HOST_DESC, "pc1");
		host.set(HostInfo.USER_ID, "dave");
		host.set(HostInfo.SCREEN_WIDTH, "1024");
		host.set(HostInfo.SCREEN_HEIGHT, "768");
		db.saveHost(host);
		assertEquals("pc1", db.getHostByName("dave", "pc1").get(HostInfo.HOST_DESC));
		assertEquals("1024", db.getHost(host.get(HostInfo.HOST_ID)).get(HostInfo.SCREEN_WIDTH));
		assertEquals(1, db.getHostCount("dave"));

		ServerInfo server = new ServerInfo();
		server.set(ServerInfo.SERVER_ID, db.getNextId());
		server.set(ServerInfo.SERVER_NAME, "intranet");
		server.set(ServerInfo.SERVER_TYPE, "HTTP");
		server.set(ServerInfo.SERVER_PORT, "8080");
		db.saveServer(server);
		String serverId = server.get(ServerInfo.SERVER_ID);
		assertEquals("8080", db.getServer(serverId).get(ServerInfo.SERVER_PORT));
		assertEquals(1, db.getServers(0, 10, "'HTTP'").size());
		assertEquals(1, db.getServerCount());

		UserServer sso = new UserServer();
		sso.set(UserServer.USER_NO, db.getUser("dave").get(UserInfo.USER_NO));
		sso.set(UserServer.SERVER_ID, serverId);
		sso.set(UserServer.SSO_USER, "d.web");
		db.saveUserServer(sso);
		assertEquals("d.web", db.getUserServer(sso.get(UserServer.USER_NO), serverId).get(UserServer.SSO_USER));

		for (String time : new String[] { "2026-01-02 10:00:00", "2026-01-03 10:00:00" }) {
			db.execute("INSERT INTO LOGS VALUES ('dave', 'h1', '127.0.0.1', '" + time + "', 'Login')");
		}
		assertEquals(2, db.getLogCount("dave"));
		assertEquals("2026-01-03 10:00:00", db.getLogs("dave", 0, 1).get(0).get(3));

		db.deleteHost(host.get(HostInfo.HOST_ID));
		db.deleteServer(serverId);
		assertNull(db.getHost(host.get(HostInfo.HOST_ID)));
		assertEquals(0, db.getServerCount());
	}

	@Test
	void favoritesBookmarksSequenceAndCrlNames() throws Exception {
		favorites(open());
	}

	static void favorites(DbHelper db) throws Exception {
		FavoriteInfo favorite = new FavoriteInfo();
		favorite.set(FavoriteInfo.FAVORITE_ID, db.getNextId());
		favorite.set(FavoriteInfo.FAVORITE_NAME, "wiki");
		favorite.set(FavoriteInfo.FAVORITE_URL, "http://wiki.example.com/");
		db.saveFavorite(favorite);
		db.assignFavorite("erin", favorite.get(FavoriteInfo.FAVORITE_ID));
		assertEquals("wiki", db.getFavorites("erin").get(0).get(FavoriteInfo.FAVORITE_NAME));

		BookmarkInfo bookmark = new BookmarkInfo();
		bookmark.set(BookmarkInfo.BOOKMARK_ID, db.getNextId());
		bookmark.set(BookmarkInfo.BOOKMARK_NAME, "mail");
		db.saveBookmark(bookmark);
		db.assignBookmark("g1", bookmark.get(BookmarkInfo.BOOKMARK_ID));
		assertEquals("mail", db.getBookmarks("g1").get(0).get(BookmarkInfo.BOOKMARK_NAME));
		assertEquals(1, db.getBookmarkCount("g1"));
		db.deleteBookmark(bookmark.get(BookmarkInfo.BOOKMARK_ID));
		assertEquals(0, db.getBookmarkCount("g1"));

		int next = Integer.parseInt(db.getNextId());
		assertEquals(next + 1, Integer.parseInt(db.getNextId()));
		Set<String> ids = ConcurrentHashMap.newKeySet(); // two requests that draw ids at once
		Callable<Object> draw = () -> {
			for (int i = 0; i < 200; i++) ids.add(db.getNextId());
			return null;
		};
		ExecutorService pool = Executors.newFixedThreadPool(2);
		for (Future<Object> f : pool.invokeAll(Arrays.asList(draw, draw))) f.get();
		pool.shutdown();
		assertEquals(400, ids.size());
		ConfigInfo crl = db.getDnNames();
		assertEquals("13", crl.get(ConfigInfo.VERSION));
		crl.set(ConfigInfo.CRL_NAMES, "ca.crl");
		db.saveDnNames(crl);
		assertEquals("ca.crl", db.getDnNames().get(ConfigInfo.CRL_NAMES));
	}

	@Test
	void backupRestoresTheTablesItWrites() throws Exception {
		backup(open());
	}

	static void backup(DbHelper db) throws Exception {
		UserInfo frank = user("frank", UserInfo.DB_USER);
		// a name as the portal's forms hand it in (GBK bytes read as ISO-8859-1), and as saved
		frank.set(UserInfo.FIRST_NAME, new String("\u5f20\u4e09 M\u00fcller".getBytes("GBK"), "ISO-8859-1"));
		db.saveUser(frank);
		String frankNo = db.getUser("frank").get(UserInfo.USER_NO);
		UserHardware key = new UserHardware();
		key.set(UserHardware.USER_NO, frankNo);
		key.set(UserHardware.HARDWARE_ID, "HW-F");
		key.set(UserHardware.STATUS, "1");
		db.saveUserHardware(key);
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(zip);
		db.backup(zos);
		zos.close();
		db.deleteUser("frank");

		HashMap<String, byte[]> entries = new HashMap<String, byte[]>();
		ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()));
		for (ZipEntry e; (e = zis.getNextEntry()) != null;) {
			entries.put(e.getName(), zis.readAllBytes());
		}
		assertTrue(entries.containsKey("db/GROUP_SERVER"));
		db.restore(new ByteArrayInputStream(entries.get("db/USERS")), "USERS");
		assertEquals("frank@example.com", db.getUser("frank").get(UserInfo.EMAIL));
		assertEquals("\u5f20\u4e09 M\u00fcller", db.getUser("frank").get(UserInfo.FIRST_NAME));
		db.restore(new ByteArrayInputStream(entries.get("db/USER_HARDWARE")), "USER_HARDWARE");
		assertNotNull(db.getUserHardware(frankNo, "HW-F"));
		assertThrows(DbException.class,
				() -> db.restore(new ByteArrayInputStream(new byte[0]), "USERS; DROP TABLE USERS"));
	}

	@Test
	void aBrokenConnectionIsReportedAsDbException() throws Exception {
		HsqlHelper db = open();
		db.conn.close();
		DbException e = assertThrows(DbException.class, () -> db.getUser("x"));
		assertTrue(e.getMessage().startsWith("Error in database query in getUser"));
	}

	@Test
	void serverModeServesTheSameDatabaseOnLoopback() throws Exception {
		Files.createDirectories(home.resolve("data/db/vpsdb"));
		Files.copy(SHIPPED, home.resolve("data/db/vpsdb/.script"));
		String saved = System.getProperty("catalina.home");
		System.setProperty("catalina.home", home.toString());
		try {
			HsqlHelper.startServer();
		} finally {
			System.setProperty("catalina.home", saved);
		}
		assertTrue(DbHelper.testConnection("HSQL", "jdbc:hsqldb:hsql://127.0.0.1:4822/vpsdb"));
		HsqlHelper db = new HsqlHelper(DriverManager.getConnection("jdbc:hsqldb:hsql://127.0.0.1:4822/vpsdb", "sa", ""));
		db.saveUser(user("gina", UserInfo.DB_USER));
		assertEquals(1, db.getUserCount());
		db.execute("SHUTDOWN");
	}

	@Test
	void oracleCheckReachesItsServer() throws Exception {
		try (ServerSocket oracle = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			Future<byte[]> connect = BehindTheChecks.firstBytes(oracle, 5);
			assertFalse(DbHelper.testConnection("ORACLE", "jdbc:oracle:thin:@127.0.0.1:" + oracle.getLocalPort() + "/vpsdb"));
			assertEquals(1, connect.get(30, TimeUnit.SECONDS)[4]); // a TNS CONNECT packet
		}
	}

	@Test
	void mariaDbRunsTheSameCalls() throws Exception {
		Path data = home.resolve("mysql");
		Process install = new ProcessBuilder("mariadb-install-db", "--no-defaults", "--datadir=" + data, "--user=root")
				.redirectErrorStream(true).redirectOutput(home.resolve("install.log").toFile()).start();
		assertEquals(0, install.waitFor());
		Process server = new ProcessBuilder("mariadbd", "--no-defaults", "--datadir=" + data, "--user=root",
				"--bind-address=127.0.0.1", "--port=3399", "--socket=" + home.resolve("sock"), "--skip-grant-tables")
				.redirectErrorStream(true).redirectOutput(home.resolve("server.log").toFile()).start();
		try {
			Connection conn = null;
			for (int i = 0; conn == null; i++) {
				try {
					conn = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3399/", "root", "");
				} catch (java.sql.SQLException e) {
					if (i == 100) throw e;
					Thread.sleep(100);
				}
			}
			conn.createStatement().execute("CREATE DATABASE vpsdb CHARACTER SET utf8mb4");
			conn.setCatalog("vpsdb");
			for (String sql : Files.readString(SHIPPED.resolveSibling("../vpsdb-mysql.sql")).split(";")) {
				if (sql.contains("CREATE") || sql.contains("INSERT")) {
					conn.createStatement().execute(sql.replaceAll("(?m)^--.*$", ""));
				}
			}
			assertTrue(DbHelper.testConnection("MYSQL", "jdbc:mysql://127.0.0.1:3399/vpsdb?user=root"));
			MysqlHelper db = new MysqlHelper(conn);
			users(db);
			hosts(db);
			favorites(db);
			backup(db);
		} finally {
			server.destroy();
			server.waitFor();
		}
	}
}
