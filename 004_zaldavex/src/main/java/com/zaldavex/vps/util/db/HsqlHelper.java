/*
 * Implements the program's HSQLDB data access on top of DbHelper, covering users, groups, hosts,
 * servers, favorites, bookmarks, logs, hardware bindings and per-server sign-on credentials. The
 * constructor opens one auto-committing connection from the configured URL, and every method here
 * runs its SQL on that connection. startServer can launch an in-process HSQLDB server before
 * connecting. checkUpdate brings the schema up to version 13 one step at a time. Reads map each
 * result row through the matching info class's ResultSet constructor, and saves look up the
 * existing row to choose between INSERT and UPDATE. Nearly every query catches SQLException, calls
 * closeInternal to close the connection and clear DbHelper.helper, and rethrows the error as
 * DbException.
 */
package com.zaldavex.vps.util.db;

import com.zaldavex.vps.util.VPSConfig;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import org.hsqldb.Server;

/**
 * Uses the inherited conn field as its only connection. Each method opens its own Statement or
 * PreparedStatement and closes it on the normal path. Nothing here pools or reopens the
 * connection, so after closeInternal has run this instance cannot be used again.
 */
public class HsqlHelper extends DbHelper {
	/**
	 * The no-argument constructor loads this driver class by name so that DriverManager can
	 * resolve the jdbc:hsqldb URLs.
	 */
	public static final String DRIVER = "org.hsqldb.jdbcDriver";
	/**
	 * Set only by the no-argument constructor. shutdown checks it and sends SHUTDOWN only when the
	 * URL points at a file database or a server on localhost.
	 */
	private boolean isLocalDb;

	/**
	 * Wraps a connection the caller has already opened. isLocalDb keeps its default false, so
	 * shutdown does nothing for such an instance, and the auto-commit mode is whatever the caller
	 * set.
	 */
	HsqlHelper(Connection conn) {
		this.conn = conn;
	}

	HsqlHelper() throws SQLException, ClassNotFoundException {
		// Registers the driver first. If the class cannot be found, ClassNotFoundException reaches
		// the caller and no connection is attempted.
		Class.forName(DRIVER);

		String url = VPSConfig.getAuthentication().getDb().getUrl();
		isLocalDb = (url.indexOf("jdbc:hsqldb:file:") >= 0)
				|| (url.indexOf("jdbc:hsqldb:hsql://localhost") >= 0);

		// Local databases are opened with fixed built-in credentials. Any other URL is passed
		// alone, so its user and password must be part of the URL or the driver's defaults.
		if (isLocalDb)
			this.conn = DriverManager.getConnection(url, "sa", "");
		else
			this.conn = DriverManager.getConnection(url);

		// With auto-commit on, each statement is committed as soon as it runs. Multi-statement
		// methods such as deleteUser or assignServers are not atomic: a failure part-way leaves
		// the earlier steps committed.
		this.conn.setAutoCommit(true);
	}

	/**
	 * Starts an HSQLDB network server in this JVM, serving one database with alias vpsdb whose
	 * files live under the catalina.home system property. It returns after a short wait and does
	 * not report whether the server actually came up.
	 */
	public static void startServer() {
		// The array is sized to exactly five option/value pairs; all ten slots are filled below.
		String[] args = new String[10];
		args[0] = "-port";
		args[1] = "4822";
		args[2] = "-database.0";
		// Builds the database path with the platform separator. With catalina.home set to /opt/app
		// on a Unix system this gives file:/opt/app/data/db/vpsdb/. If the property is unset, the
		// text null is appended in its place.
		args[3] = new StringBuffer()
				.append("file:")
				.append(System.getProperty("catalina.home"))
				.append(File.separator)
				.append("data")
				.append(File.separator)
				.append("db")
				.append(File.separator)
				.append("vpsdb")
				.append(File.separator)
				.toString();
		args[4] = "-dbname.0";
		args[5] = "vpsdb";
		args[6] = "-silent";
		args[7] = "true";
		// Tells the HSQLDB server not to call System.exit when it stops or fails, so the hosting
		// JVM keeps running.
		args[8] = "-no_system_exit";
		args[9] = "true";
		// Server.main starts the server on its own thread and returns. The one-second sleep gives
		// it time to open the database before anything connects, and an interrupt only shortens
		// the wait.
		Server.main(args);

		try {
			Thread.sleep(1000L);
		} catch (Exception exception) {
		}
	}

	/**
	 * Asks HSQLDB to write a checkpoint and defragment the database files. Any SQLException is
	 * ignored, and unlike the query methods it neither closes the connection nor throws.
	 */
	public void checkPoint() {
		ResultSet r = null;
		try {
			Statement s = conn.createStatement();
			// The ResultSet is closed right away because the command is run only for its side
			// effect.
			r = s.executeQuery("CHECKPOINT DEFRAG");
			r.close();
			s.close();
		} catch (SQLException ex) {
		}
	}

	/**
	 * Returns the VERSION from the first CONFIG row. It returns 0 when the table has no rows, or
	 * when the query fails for example because CONFIG does not exist yet, and checkUpdate treats
	 * that 0 as a pre-versioned schema.
	 */
	protected int getDbVersion() {
		ResultSet r = null;
		int version = 0;

		try {
			Statement s = conn.createStatement();
			r = s.executeQuery("SELECT VERSION FROM CONFIG");
			if (r.next())
				version = r.getInt(1);

			r.close();
			s.close();
		} catch (SQLException ex) {
		}

		return version;
	}

	// Upgrades the schema step by step from the stored version up to version 13.
	public void checkUpdate() throws DbException {
		// The stored version decides which steps below still have to run. The value is read once
		// here and is not re-read after each step.
		int version = getDbVersion();
		System.out.println(new StringBuffer().append("DBVersion: ")
				.append(version).toString());

		// A database already at version 13 or higher is left untouched and no statement is
		// created.
		if (version >= 13)
			return;

		ResultSet r = null;

		try {
			Statement s = conn.createStatement();

			// Step from an unversioned schema to version 1. It creates CONFIG and adds USER_NO to
			// existing users. It also adds SERVER_PORT and SERVER_URI to SERVERS, and the port is
			// filled in from each server's type.
			if (version == 0) {
				r = s
						.executeQuery("CREATE CACHED TABLE CONFIG(VERSION SMALLINT)");
				// CONFIG starts with a single row holding 0. The UPDATE at the end of this block
				// raises it to 1, and each later block raises it by one more.
				r = s.executeQuery("INSERT INTO CONFIG VALUES(0)");
				r = s
						.executeQuery("ALTER TABLE USERS ADD COLUMN USER_NO CHAR(20) BEFORE USER_ID");
				// Collects every existing USER_ID so that each user can be given a number from the
				// sequence in the loop below.
				r = s.executeQuery("SELECT USER_ID FROM USERS");

				// Uses a second Statement for the updates. Running them on s would close the
				// ResultSet r that the loop is still reading.
				Statement t = conn.createStatement();

				// Each user gets the next value of getNextId. With the sequence at 100 and three
				// users, the users get 101, 102 and 103 in the order the SELECT returns them.
				while (r.next()) {
					String id = r.getString(1);
					t
							.executeQuery(new StringBuffer()
									.append("UPDATE USERS SET USER_NO = '")
									.append(getNextId())
									.append("' WHERE USER_ID = '")
									.append(inputReplace(id)).append("'")
									.toString());
				}

				t.close();

				// The new column defaults to 0. The three updates then set 23 for TELNET, 22 for
				// SSH and 3389 for TERMINAL_SERVER, and any other type keeps 0.
				r = s
						.executeQuery("ALTER TABLE SERVERS ADD COLUMN SERVER_PORT INT DEFAULT 0 BEFORE SERVER_KEY");
				r = s
						.executeQuery("UPDATE SERVERS SET SERVER_PORT=23 WHERE SERVER_TYPE='TELNET'");
				r = s
						.executeQuery("UPDATE SERVERS SET SERVER_PORT=22 WHERE SERVER_TYPE='SSH'");
				r = s
						.executeQuery("UPDATE SERVERS SET SERVER_PORT=3389 WHERE SERVER_TYPE='TERMINAL_SERVER'");
				r = s
						.executeQuery("ALTER TABLE SERVERS ADD COLUMN SERVER_URI VARCHAR(250) BEFORE SERVER_KEY");
				r = s.executeQuery("UPDATE CONFIG SET VERSION=1");
			}

			// From here on every test is <=, so the blocks chain. Starting at stored version 5
			// runs the blocks for 5 through 12 in order and ends with VERSION 13; starting at 0
			// runs every block.
			if (version <= 1) {
				r = s
						.executeQuery("ALTER TABLE SERVERS ADD COLUMN PUBLIC_ACCESS CHAR(1) BEFORE STATUS");
				// Dropping and re-adding EXTRA_INFO changes its type to VARCHAR(2000) and moves it
				// to the end of the table. Values held in the old column are discarded.
				r = s.executeQuery("ALTER TABLE SERVERS DROP COLUMN EXTRA_INFO");
				r = s
						.executeQuery("ALTER TABLE SERVERS ADD COLUMN EXTRA_INFO VARCHAR(2000)");
				r = s.executeQuery("UPDATE CONFIG SET VERSION=2");
			}

			if (version <= 2) {
				r = s
						.executeQuery("CREATE CACHED TABLE GROUPS(GROUP_ID CHAR(20),GROUP_NAME CHAR(50),GROUP_DESCRIPTION VARCHAR(250),GROUP_TYPE CHAR(1),STATUS CHAR(1),CREATE_TIME CHAR(20),MODIFY_TIME CHAR(20))");
				r = s
						.executeQuery("CREATE CACHED TABLE USER_GROUP(USER_ID CHAR(20),GROUP_ID CHAR(20))");
				r = s
						.executeQuery("CREATE CACHED TABLE GROUP_SERVER(GROUP_ID CHAR(20),SERVER_ID CHAR(20))");
				// Removes the old USER_SERVER table. The version-9 step below creates a new
				// USER_SERVER with different columns.
				r = s.executeQuery("DROP TABLE USER_SERVER");
				r = s.executeQuery("UPDATE CONFIG SET VERSION=3");
			}

			if (version <= 3) {
				r = s
						.executeQuery("ALTER TABLE GROUPS ADD COLUMN GROUP_FEATURE VARCHAR(20) BEFORE STATUS");
				r = s.executeQuery("UPDATE CONFIG SET VERSION=4");
			}

			if (version <= 4) {
				r = s
						.executeQuery("ALTER TABLE USERS ADD COLUMN CERTIFICATE VARCHAR(4000) BEFORE ACTIVE");
				r = s.executeQuery("UPDATE CONFIG SET VERSION=5");
			}

			if (version <= 5) {
				r = s
						.executeQuery("ALTER TABLE USERS ADD COLUMN PHONE VARCHAR(20) BEFORE QUESTION");
				r = s
						.executeQuery("ALTER TABLE USERS ADD COLUMN EXPIRATION VARCHAR(20) BEFORE QUESTION");
				r = s.executeQuery("UPDATE CONFIG SET VERSION=6");
			}

			if (version <= 6) {
				r = s
						.executeQuery("ALTER TABLE USERS ADD COLUMN AUTH_TYPE CHAR(1) BEFORE MASTER_USER");
				r = s.executeQuery("UPDATE CONFIG SET VERSION=7");
			}

			if (version <= 7) {
				// Same drop-and-re-add pattern as EXTRA_INFO. LAST_NAME is rebuilt as VARCHAR(200)
				// before FIRST_NAME, and existing last names are lost.
				r = s.executeQuery("ALTER TABLE USERS DROP COLUMN LAST_NAME");
				r = s
						.executeQuery("ALTER TABLE USERS ADD COLUMN LAST_NAME VARCHAR(200) BEFORE FIRST_NAME");
				r = s.executeQuery("UPDATE CONFIG SET VERSION=8");
			}

			if (version <= 8) {
				// USER_HARDWARE is keyed by USER_NO and HARDWARE_ID in the queries below, although
				// the table declares no key.
				r = s
						.executeQuery("CREATE CACHED TABLE USER_HARDWARE(USER_NO CHAR(20),HARDWARE_ID VARCHAR(40), STATUS CHAR(1), CREATE_TIME CHAR(20))");
				r = s
						.executeQuery("ALTER TABLE USERS ADD COLUMN HARDWARE_BINDING CHAR(1) BEFORE ACTIVE");
				r = s.executeQuery("UPDATE CONFIG SET VERSION=9");
			}

			if (version <= 9) {
				r = s
						.executeQuery("CREATE CACHED TABLE USER_SERVER(USER_NO CHAR(20),SERVER_ID VARCHAR(20),SSO_USER VARCHAR(256),SSO_PWD VARCHAR(256))");
				r = s.executeQuery("UPDATE CONFIG SET VERSION=10");
			}

			if (version <= 10) {
				r = s
						.executeQuery("ALTER TABLE CONFIG ADD COLUMN CRL_NAMES VARCHAR(50)");
				r = s.executeQuery("UPDATE CONFIG SET VERSION=11");
			}

			if (version <= 11) {
				r = s
						.executeQuery("CREATE CACHED TABLE FAVORITES(FAVORITE_ID CHAR(20),FAVORITE_NAME VARCHAR(50), FAVORITE_URL VARCHAR(300))");
				r = s
						.executeQuery("CREATE CACHED TABLE USER_FAVORITE(USER_ID CHAR(20),FAVORITE_ID CHAR(20))");
				r = s.executeQuery("UPDATE CONFIG SET VERSION=12");
			}

			if (version <= 12) {
				r = s
						.executeQuery("CREATE CACHED TABLE BOOKMARKS(BOOKMARK_ID CHAR(20),BOOKMARK_NAME VARCHAR(50), BOOKMARK_URL VARCHAR(300))");
				r = s
						.executeQuery("CREATE CACHED TABLE GROUP_BOOKMARK(GROUP_ID CHAR(20),BOOKMARK_ID CHAR(20))");
				// Each step records its version only after its own statements succeed. If a later
				// step fails, the next call resumes from the last recorded version.
				r = s.executeQuery("UPDATE CONFIG SET VERSION=13");
			}

			s.close();
			// Reached only when every pending step ran without error.
			System.out.println("Database upgrade to version: 13");
		} catch (SQLException ex) {
			// On any failure the shared connection is closed and DbHelper.helper is cleared before
			// the DbException is thrown, so this helper cannot be used for further queries.
			closeInternal();
			System.out.println(new StringBuffer()
					.append("Error in database upgrade: ")
					.append(ex.getMessage()).toString());
			throw new DbException("Error in database upgrade: " + ex.getMessage());
		}
	}

	/**
	 * Loads the user whose USER_NO equals userNo, or returns null. A null userNo becomes an empty
	 * literal through inputReplace, so it matches only a USER_NO stored as the empty string.
	 */
	public UserInfo getUserByNo(String userNo) throws DbException {
		ResultSet r = null;

		try {
			String sql = new StringBuffer()
					.append("SELECT USER_NO,USER_ID,PASSWORD,LAST_NAME,FIRST_NAME,MIDDLE_NAME,EMAIL,PHONE,EXPIRATION,QUESTION,ANSWER,USER_TYPE,AUTH_TYPE,MASTER_USER,USER_PRIVILEGES,USER_SOURCE,CERTIFICATE,HARDWARE_BINDING,ACTIVE,CREATE_TIME,MODIFY_TIME FROM USERS WHERE USER_NO = '")
					.append(inputReplace(userNo)).append("'").toString();

			Statement s = conn.createStatement();

			r = s.executeQuery(sql);
			UserInfo u = null;

			// Only the first matching row is turned into a UserInfo, and any further rows are
			// ignored. The column order in the SELECT is the order the UserInfo constructor
			// receives.
			if (r.next()) {
				u = new UserInfo(r);
			}

			r.close();
			s.close();

			return u;
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in getUser: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Looks up a user by login id and returns null when none exists. saveUser relies on that null
	 * to choose between INSERT and UPDATE.
	 */
	public UserInfo getUser(String userId) throws DbException {
		ResultSet r = null;

		try {
			String sql = new StringBuffer()
					.append("SELECT USER_NO,USER_ID,PASSWORD,LAST_NAME,FIRST_NAME,MIDDLE_NAME,EMAIL,PHONE,EXPIRATION,QUESTION,ANSWER,USER_TYPE,AUTH_TYPE,MASTER_USER,USER_PRIVILEGES,USER_SOURCE,CERTIFICATE,HARDWARE_BINDING,ACTIVE,CREATE_TIME,MODIFY_TIME FROM USERS WHERE USER_ID = '")
					.append(inputReplace(userId)).append("'").toString();

			Statement s = conn.createStatement();
			r = s.executeQuery(sql);
			UserInfo u = null;

			if (r.next()) {
				u = new UserInfo(r);
			}

			r.close();
			s.close();

			return u;
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in getUser: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Reports whether any user row has exactly this EMAIL.
	 */
	public boolean existEmail(String email) throws DbException {
		ResultSet r = null;
		String mail = null;
		try {
			String sql = new StringBuffer().append(
					"SELECT EMAIL FROM USERS WHERE EMAIL = '").append(
					inputReplace(email)).append("'").toString();

			Statement s = conn.createStatement();
			r = s.executeQuery(sql);

			// Every matching row is read, although one is enough. The result is true when the last
			// value read is non-null, and no rows leave mail null, which gives false.
			while (r.next()) {
				mail = r.getString("EMAIL");
			}

			r.close();
			s.close();

			return mail != null;
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in existEmail: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Returns the group with this GROUP_ID or null. saveGroup uses the null result to decide
	 * whether to insert.
	 */
	public GroupInfo getGroup(String groupId) throws DbException {
		ResultSet r = null;
		try {
			String sql = new StringBuffer()
					.append("SELECT GROUP_ID,GROUP_NAME,GROUP_DESCRIPTION,GROUP_TYPE,GROUP_FEATURE,STATUS,CREATE_TIME,MODIFY_TIME FROM GROUPS WHERE GROUP_ID = '")
					.append(inputReplace(groupId)).append("'").toString();

			Statement s = conn.createStatement();
			r = s.executeQuery(sql);
			GroupInfo g = null;

			if (r.next()) {
				g = new GroupInfo(r);
			}

			r.close();
			s.close();

			return g;
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in getGroup: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Matches on GROUP_NAME, which no constraint shown here keeps unique, so with duplicate names
	 * only the first row returned is used.
	 */
	public GroupInfo getGroupByName(String groupName) throws DbException {
		ResultSet r = null;
		try {
			String sql = new StringBuffer()
					.append("SELECT GROUP_ID,GROUP_NAME,GROUP_DESCRIPTION,GROUP_TYPE,GROUP_FEATURE,STATUS,CREATE_TIME,MODIFY_TIME FROM GROUPS WHERE GROUP_NAME = '")
					.append(inputReplace(groupName)).append("'").toString();

			Statement s = conn.createStatement();
			r = s.executeQuery(sql);
			GroupInfo g = null;

			if (r.next()) {
				g = new GroupInfo(r);
			}

			r.close();
			s.close();

			return g;
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in getGroup: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Binds hostId as a parameter rather than quoting it. A null hostId is bound as SQL NULL,
	 * which matches no row, so the result is null.
	 */
	public HostInfo getHost(String hostId) throws DbException {
		ResultSet r = null;

		try {
			String sql = new StringBuffer()
					.append("SELECT HOST_ID, HOST_NAME, HOST_DESC, USER_ID, IP, MAC_ADDRESS, URL, HOST_SECRET, HOST_TYPE, SCREEN_WIDTH, SCREEN_HEIGHT, BEHIND_FIREWALL, SESSION_ID, SECRET_KEY, EXTRA_INA, CONNECTED, STATUS, ACTIVE, CREATE_TIME, MODIFY_TIME FROM HOSTS WHERE HOST_ID = ?")
					.toString();

			PreparedStatement s = conn.prepareStatement(sql);
			s.setString(1, hostId);
			r = s.executeQuery();
			HostInfo h = null;

			if (r.next()) {
				h = new HostInfo(r);
			}

			r.close();
			s.close();

			return h;
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in getHost: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * The hostName argument is compared with HOST_DESC, not HOST_NAME, and only rows owned by
	 * userId are considered. It returns the first match or null.
	 */
	public HostInfo getHostByName(String userId, String hostName)
			throws DbException {
		ResultSet r = null;

		try {
			String sql = new StringBuffer()
					.append("SELECT HOST_ID, HOST_NAME, HOST_DESC, USER_ID, IP, MAC_ADDRESS, URL, HOST_SECRET, HOST_TYPE, SCREEN_WIDTH, SCREEN_HEIGHT, BEHIND_FIREWALL, SESSION_ID, SECRET_KEY, EXTRA_INA, CONNECTED, STATUS, ACTIVE, CREATE_TIME, MODIFY_TIME FROM HOSTS WHERE USER_ID = '")
					.append(inputReplace(userId)).append("' AND HOST_DESC = '")
					.append(inputReplace(hostName)).append("'").toString();

			Statement s = conn.createStatement();
			r = s.executeQuery(sql);
			HostInfo h = null;

			if (r.next()) {
				h = new HostInfo(r);
			}

			r.close();
			s.close();

			return h;
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in getHostByName: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Returns the server with this id or null. saveServer uses the null result to pick INSERT.
	 */
	public ServerInfo getServer(String serverId) throws DbException {
		ResultSet r = null;

		try {
			String sql = new StringBuffer()
					.append("SELECT SERVER_ID,SERVER_NAME,SERVER_TYPE,SERVER_DESC,SERVER_URL,SERVER_PORT,SERVER_URI,SERVER_KEY,PUBLIC_ACCESS,STATUS,EXTRA_INFO FROM SERVERS WHERE SERVER_ID = '")
					.append(inputReplace(serverId)).append("'").toString();

			Statement s = conn.createStatement();
			r = s.executeQuery(sql);
			ServerInfo ret = null;

			if (r.next()) {
				ret = new ServerInfo(r);
			}

			r.close();
			s.close();

			return ret;
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in getServer: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Fetches the binding for one user number and hardware id pair, or null. saveUserHardware uses
	 * that result to decide whether to insert.
	 */
	public UserHardware getUserHardware(String userNo, String hardwareId)
			throws DbException {
		String sql = new StringBuffer()
				.append("SELECT USER_NO,HARDWARE_ID,STATUS,CREATE_TIME FROM USER_HARDWARE WHERE USER_NO='")
				.append(inputReplace(userNo)).append("' AND HARDWARE_ID='")
				.append(inputReplace(hardwareId)).append("'").toString();

		try {
			Statement s = conn.createStatement();
			ResultSet r = s.executeQuery(sql);
			UserHardware ret = null;

			if (r.next()) {
				ret = new UserHardware(r);
			}

			r.close();
			s.close();

			return ret;
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in getUserHardware: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Fetches the stored sign-on user and password for one user number and server pair, or null
	 * when no row exists.
	 */
	public UserServer getUserServer(String userNo, String serverId)
			throws DbException {
		String sql = new StringBuffer()
				.append("SELECT USER_NO,SERVER_ID,SSO_USER,SSO_PWD FROM USER_SERVER WHERE USER_NO='")
				.append(inputReplace(userNo)).append("' AND SERVER_ID='")
				.append(inputReplace(serverId)).append("'").toString();

		try {
			Statement s = conn.createStatement();
			ResultSet r = s.executeQuery(sql);
			UserServer ret = null;

			if (r.next()) {
				ret = new UserServer(r);
			}

			r.close();
			s.close();

			return ret;
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in getHardwaresByUser: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Returns the subset of the given ids that exist as USER_IDs. For example, passing
	 * ["a","b","c"] when only a and c exist returns {a, c}, and duplicate inputs collapse in the
	 * set.
	 */
	public HashSet<String> getUserIds(String[] userIds) throws DbException {
		StringBuffer sb = new StringBuffer(
				"SELECT USER_ID FROM USERS WHERE USER_ID IN (");

		HashSet set = new HashSet();
		try {
			// Returns the empty set before any placeholder is written. Without this, a statement
			// containing an unbound parameter would be run.
			if (userIds.length == 0) {
				return set;
			}
			sb.append("?");

			// Writes one placeholder per id. Three ids give IN (?,?,?), and the loop below binds
			// them at positions 1 to 3.
			for (int i = 1; i < userIds.length; ++i) {
				sb.append(",?");
			}

			sb.append(")");
			PreparedStatement s = conn.prepareStatement(sb.toString());
			for (int i = 0; i < userIds.length; ++i) {
				s.setString(i + 1, userIds[i]);
			}

			ResultSet r = s.executeQuery();

			while (r.next()) {
				set.add(r.getString(1));
			}

			r.close();
			s.close();

			return set;
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in getUserIds: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Returns those of the given user numbers whose USER_ID also appears in USER_GROUP under
	 * groupId. The join is on USER_ID and the filter is on USER_NO.
	 */
	public HashSet<String> getUserNos(String[] userNos, String groupId)
			throws DbException {
		StringBuffer sb = new StringBuffer(
				new StringBuffer()
						.append("SELECT USER_NO FROM USERS,USER_GROUP WHERE USERS.USER_ID = USER_GROUP.USER_ID AND GROUP_ID = ?")
						.append(" AND USER_NO IN (")
						.toString());

		HashSet set = new HashSet();
		try {
			if (userNos.length == 0) {
				return set;
			}
			sb.append("?");

			for (int i = 1; i < userNos.length; ++i) {
				sb.append(",?");
			}

			sb.append(")");
			PreparedStatement s = conn.prepareStatement(sb.toString());
			// groupId takes placeholder 1, so the user numbers are bound from position 2. With
			// three numbers they go to positions 2, 3 and 4.
			s.setString(1, groupId);
			for (int i = 0; i < userNos.length; ++i) {
				s.setString(i + 2, userNos[i]);
			}

			ResultSet r = s.executeQuery();

			while (r.next()) {
				set.add(r.getString(1));
			}

			r.close();
			s.close();

			return set;
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in getUserNos: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Same as the three-argument form with no source filter, so every user row is paged.
	 */
	public ArrayList<UserInfo> getUsers(int pos, int count) throws DbException {
		return getUsers(null, pos, count);
	}

	public ArrayList<UserInfo> getUsers(String userSourceStr, int pos, int count)
			throws DbException {
		ResultSet r = null;

		try {
			// HSQLDB's SELECT LIMIT takes an offset and then a row count. pos 20 and count 10 skip
			// the first 20 rows after ORDER BY USER_ID and return the next 10.
			String sql = new StringBuffer()
					.append("SELECT LIMIT ")
					.append(pos)
					.append(" ")
					.append(count)
					.append(" USER_NO,USER_ID,PASSWORD,LAST_NAME,FIRST_NAME,MIDDLE_NAME,EMAIL,PHONE,EXPIRATION,")
					.append("QUESTION,ANSWER,USER_TYPE,AUTH_TYPE,MASTER_USER,USER_PRIVILEGES,USER_SOURCE,CERTIFICATE,HARDWARE_BINDING,ACTIVE,CREATE_TIME,MODIFY_TIME")
					.append(" FROM USERS").toString();

			// A non-empty userSourceStr is inserted verbatim as the whole WHERE condition, so
			// callers must pass a complete SQL predicate. Null or empty leaves the query
			// unfiltered.
			if ((userSourceStr != null) && (userSourceStr.length() > 0)) {
				sql = new StringBuffer().append(sql).append(" WHERE ")
						.append(userSourceStr).toString();
			}

			// The order has to be fixed for paging by offset to give consistent pages across
			// calls.
			sql = new StringBuffer().append(sql).append(" ORDER BY USER_ID")
					.toString();

			Statement s = conn.createStatement();
			r = s.executeQuery(sql);
			ArrayList l = new ArrayList();

			while (r.next()) {
				UserInfo u = new UserInfo(r);
				l.add(u);
			}
			r.close();
			s.close();

			return l;
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in getUsers: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Loads full user rows for a list of user numbers. The result has no guaranteed order, and
	 * numbers with no matching row are simply absent.
	 */
	public ArrayList<UserInfo> getUsersByNo(ArrayList<String> userNos)
			throws DbException {
		ArrayList list = new ArrayList();

		// An empty input returns an empty list without touching the database, which also avoids
		// building an empty IN list.
		if (userNos.size() == 0) {
			return list;
		}

		StringBuffer sb = new StringBuffer(
				"SELECT USER_NO,USER_ID,PASSWORD,LAST_NAME,FIRST_NAME,MIDDLE_NAME,EMAIL,PHONE,EXPIRATION,QUESTION,ANSWER,USER_TYPE,AUTH_TYPE,MASTER_USER,USER_PRIVILEGES,USER_SOURCE,CERTIFICATE,HARDWARE_BINDING,ACTIVE,CREATE_TIME,MODIFY_TIME FROM USERS WHERE USER_NO IN (");
		ResultSet r = null;

		try {
			sb.append("?");

			for (int i = 1; i < userNos.size(); ++i) {
				sb.append(",?");
			}

			sb.append(")");

			PreparedStatement s = conn.prepareStatement(sb.toString());
			for (int i = 0; i < userNos.size(); ++i) {
				s.setString(i + 1, userNos.get(i));
			}
			r = s.executeQuery();

			while (r.next()) {
				UserInfo u = new UserInfo(r);
				list.add(u);
			}

			r.close();
			s.close();

			return list;
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in getUsersByNo: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Lists the users whose MASTER_USER equals masterUser and whose USER_TYPE is 2, in no
	 * particular order.
	 */
	public ArrayList<UserInfo> getSubuserList(String masterUser)
			throws DbException {
		ResultSet r = null;

		try {
			String sql = new StringBuffer()
					.append("SELECT USER_NO,USER_ID,PASSWORD,LAST_NAME,FIRST_NAME,MIDDLE_NAME,EMAIL,PHONE,EXPIRATION,QUESTION,ANSWER,USER_TYPE,AUTH_TYPE,MASTER_USER,USER_PRIVILEGES,USER_SOURCE,CERTIFICATE,HARDWARE_BINDING,ACTIVE,CREATE_TIME,MODIFY_TIME FROM USERS WHERE MASTER_USER='")
					.append(inputReplace(masterUser))
					.append("' AND USER_TYPE=2").toString();

			Statement s = conn.createStatement();
			r = s.executeQuery(sql);
			ArrayList l = new ArrayList();

			while (r.next()) {
				UserInfo u = new UserInfo(r);
				l.add(u);
			}

			r.close();
			s.close();

			return l;
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in getSubuserList: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Pages through the groups that USER_GROUP links to this user id, sorted by name.
	 * GROUPS.GROUP_ID is qualified because both joined tables have that column.
	 */
	public ArrayList<GroupInfo> getGroups(String userId, int pos, int count)
			throws DbException {
		ResultSet r = null;

		try {
			String sql = new StringBuffer()
					.append("SELECT LIMIT ")
					.append(pos)
					.append(" ")
					.append(count)
					.append(" GROUPS.GROUP_ID,GROUP_NAME,GROUP_DESCRIPTION,GROUP_TYPE,GROUP_FEATURE,STATUS,CREATE_TIME,MODIFY_TIME")
					.append(" FROM GROUPS,USER_GROUP WHERE GROUPS.GROUP_ID = USER_GROUP.GROUP_ID AND USER_ID='")
					.append(inputReplace(userId)).append("'")
					.append(" ORDER BY GROUP_NAME").toString();

			Statement s = conn.createStatement();
			r = s.executeQuery(sql);
			ArrayList l = new ArrayList();

			while (r.next()) {
				GroupInfo g = new GroupInfo(r);
				l.add(g);
			}

			r.close();
			s.close();

			return l;
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in getGroupsA: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Pages through all groups sorted by GROUP_NAME; pos and count work as in getUsers.
	 */
	public ArrayList<GroupInfo> getGroups(int pos, int count)
			throws DbException {
		ResultSet r = null;

		try {
			String sql = new StringBuffer()
					.append("SELECT LIMIT ")
					.append(pos)
					.append(" ")
					.append(count)
					.append(" GROUP_ID,GROUP_NAME,GROUP_DESCRIPTION,GROUP_TYPE,GROUP_FEATURE,STATUS,CREATE_TIME,MODIFY_TIME")
					.append(" FROM GROUPS ORDER BY GROUP_NAME").toString();

			Statement s = conn.createStatement();
			r = s.executeQuery(sql);
			ArrayList l = new ArrayList();

			while (r.next()) {
				GroupInfo g = new GroupInfo(r);
				l.add(g);
			}

			r.close();
			s.close();

			return l;
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in getGroups: ").append(
							ex.getMessage()).toString());
		}
	}

	/**
	 * Pages through the bookmarks linked to a group. Unlike the one-argument overload it has no
	 * DISTINCT and no ORDER BY, so duplicate links appear twice and the order is whatever the
	 * engine returns.
	 */
	public ArrayList<BookmarkInfo> getBookmarks(String groupId, int pos,
			int count) throws DbException {
		ResultSet r = null;

		try {
			String sql = new StringBuffer()
					.append("SELECT LIMIT ")
					.append(pos)
					.append(" ")
					.append(count)
					.append(" BOOKMARKS.BOOKMARK_ID, BOOKMARKS.BOOKMARK_NAME, BOOKMARKS.BOOKMARK_URL")
					.append(" FROM BOOKMARKS, GROUP_BOOKMARK WHERE GROUP_BOOKMARK.GROUP_ID = '")
					.append(inputReplace(groupId))
					.append("' AND GROUP_BOOKMARK.BOOKMARK_ID = BOOKMARKS.BOOKMARK_ID")
					.toString();

			Statement s = conn.createStatement();
			r = s.executeQuery(sql);
			ArrayList l = new ArrayList();

			while (r.next()) {
				BookmarkInfo b = new BookmarkInfo(r);
				l.add(b);
			}

			r.close();
			s.close();

			return l;
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in getBookmarks: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Returns every favorite linked to the user through USER_FAVORITE, with no paging and no
	 * ordering.
	 */
	public ArrayList<FavoriteInfo> getFavorites(String userId)
			throws DbException {
		ResultSet r = null;

		try {
			String sql = new StringBuffer()
					.append("SELECT FAVORITES.FAVORITE_ID, FAVORITES.FAVORITE_NAME, FAVORITES.FAVORITE_URL FROM FAVORITES, USER_FAVORITE WHERE USER_FAVORITE.USER_ID = '")
					.append(inputReplace(userId))
					.append("' AND FAVORITES.FAVORITE_ID = USER_FAVORITE.FAVORITE_ID")
					.toString();

			Statement s = conn.createStatement();
			r = s.executeQuery(sql);
			ArrayList l = new ArrayList();

			while (r.next()) {
				FavoriteInfo f = new FavoriteInfo(r);
				l.add(f);
			}

			r.close();
			s.close();

			return l;
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in getFavorites: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Counts FAVORITES rows with this id. saveFavorite treats a count of 0 as a new favorite.
	 */
	public int getFavoriteCount(String favoriteId) throws DbException {
		ResultSet r = null;
		try {
			String sql = new StringBuffer()
					.append("SELECT COUNT(*) FROM FAVORITES WHERE FAVORITE_ID = ?")
					.toString();

			PreparedStatement s = conn.prepareStatement(sql);
			s.setString(1, favoriteId);
			r = s.executeQuery();

			// COUNT(*) always yields exactly one row, so the result of next is not checked.
			r.next();
			int cnt = r.getInt(1);

			r.close();
			s.close();

			return cnt;
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in getFavoriteCount: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Returns the favorite with this id or null.
	 */
	public FavoriteInfo getFavorite(String favoriteId) throws DbException {
		ResultSet r = null;
		try {
			String sql = new StringBuffer()
					.append("SELECT FAVORITE_ID, FAVORITE_NAME, FAVORITE_URL FROM FAVORITES WHERE FAVORITE_ID = ?")
					.toString();

			PreparedStatement s = conn.prepareStatement(sql);
			s.setString(1, favoriteId);
			r = s.executeQuery();
			FavoriteInfo f = null;

			if (r.next()) {
				f = new FavoriteInfo(r);
			}

			r.close();
			s.close();

			return f;
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in getFavorite: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Returns the group's bookmarks with duplicates removed by DISTINCT, so a bookmark linked
	 * twice to the group is listed once.
	 */
	public ArrayList<BookmarkInfo> getBookmarks(String groupId)
			throws DbException {
		ResultSet r = null;

		try {
			String sql = new StringBuffer()
					.append("SELECT DISTINCT BOOKMARKS.BOOKMARK_ID, BOOKMARKS.BOOKMARK_NAME, BOOKMARKS.BOOKMARK_URL FROM BOOKMARKS, GROUP_BOOKMARK WHERE GROUP_BOOKMARK.GROUP_ID = '")
					.append(inputReplace(groupId))
					.append("' AND GROUP_BOOKMARK.BOOKMARK_ID = BOOKMARKS.BOOKMARK_ID")
					.toString();

			Statement s = conn.createStatement();
			r = s.executeQuery(sql);
			ArrayList l = new ArrayList();

			while (r.next()) {
				BookmarkInfo b = new BookmarkInfo(r);
				l.add(b);
			}

			r.close();
			s.close();

			return l;
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in getBookmarks: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Counts the distinct BOOKMARK_IDs linked to the group by stepping through the rows. Two links
	 * to one bookmark plus one link to another give 2.
	 */
	public int getBookmarkCount(String groupId) throws DbException {
		ResultSet r = null;

		try {
			String sql = new StringBuffer()
					.append("SELECT DISTINCT BOOKMARK_ID")
					.append(" FROM GROUP_BOOKMARK WHERE GROUP_BOOKMARK.GROUP_ID = ?")
					.toString();

			PreparedStatement s = conn.prepareStatement(sql);
			s.setString(1, groupId);
			r = s.executeQuery();

			int cnt = 0;

			while (r.next()) {
				++cnt;
			}

			r.close();
			s.close();

			return cnt;
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in getBookmarkCount: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Returns the bookmark with this id or null. saveBookmark uses the null result to pick INSERT.
	 */
	public BookmarkInfo getBookmark(String bookmarkId) throws DbException {
		ResultSet r = null;
		try {
			String sql = new StringBuffer()
					.append("SELECT BOOKMARK_ID, BOOKMARK_NAME, BOOKMARK_URL FROM BOOKMARKS WHERE BOOKMARK_ID = ?")
					.toString();

			PreparedStatement s = conn.prepareStatement(sql);
			s.setString(1, bookmarkId);
			r = s.executeQuery();
			BookmarkInfo b = null;

			if (r.next()) {
				b = new BookmarkInfo(r);
			}

			r.close();
			s.close();

			return b;
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in getBookmark: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Pages through the hosts owned by userId, sorted by HOST_DESC. pos and count are the HSQLDB
	 * offset and row count.
	 */
	public ArrayList<HostInfo> getHosts(String userId, int pos, int count)
			throws DbException {
		ResultSet r = null;

		try {
			String sql = new StringBuffer()
					.append("SELECT LIMIT ")
					.append(pos)
					.append(" ")
					.append(count)
					.append(" HOST_ID, HOST_NAME, HOST_DESC, USER_ID, IP, MAC_ADDRESS, URL,")
					.append(" HOST_SECRET, HOST_TYPE, SCREEN_WIDTH, SCREEN_HEIGHT, BEHIND_FIREWALL,")
					.append(" SESSION_ID, SECRET_KEY, EXTRA_INA, CONNECTED, STATUS, ACTIVE, CREATE_TIME, MODIFY_TIME")
					.append(" FROM HOSTS WHERE USER_ID = '")
					.append(inputReplace(userId)).append("'")
					.append(" ORDER BY HOST_DESC").toString();

			Statement s = conn.createStatement();
			r = s.executeQuery(sql);
			ArrayList l = new ArrayList();

			while (r.next()) {
				HostInfo h = new HostInfo(r);
				l.add(h);
			}

			r.close();
			s.close();

			return l;
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in getHostsA: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Pages through every host sorted by owner USER_ID. The column list matches what the HostInfo
	 * constructor reads in the other host queries.
	 */
	public ArrayList<HostInfo> getHosts(int pos, int count) throws DbException {
		ResultSet r = null;

		try {
			String sql = new StringBuffer()
					.append("SELECT LIMIT ")
					.append(pos)
					.append(" ")
					.append(count)
					.append(" HOST_ID, HOST_NAME, HOST_DESC, USER_ID, IP, MAC_ADDRESS, URL,")
					.append(" HOST_SECRET, HOST_TYPE, SCREEN_WIDTH, SCREEN_HEIGHT, BEHIND_FIREWALL,")
					.append(" SESSION_ID, SECRET_KEY, EXTRA_INA, CONNECTED, STATUS, ACTIVE, CREATE_TIME, MODIFY_TIME")
					.append(" FROM HOSTS ORDER BY USER_ID").toString();

			Statement s = conn.createStatement();
			r = s.executeQuery(sql);
			ArrayList l = new ArrayList();

			while (r.next()) {
				HostInfo h = new HostInfo(r);
				l.add(h);
			}

			r.close();
			s.close();

			return l;
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in getHostsB: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Pages through hosts joined to USER_HOST rows whose USER_ID equals userNo. HOSTS.HOST_ID and
	 * HOSTS.USER_ID are qualified because USER_HOST has columns with the same names.
	 */
	public ArrayList<HostInfo> getManagedHosts(String userNo, int pos, int count)
			throws DbException {
		ResultSet r = null;

		try {
			String sql = new StringBuffer()
					.append("SELECT LIMIT ")
					.append(pos)
					.append(" ")
					.append(count)
					.append(" HOSTS.HOST_ID, HOST_NAME, HOST_DESC, HOSTS.USER_ID, IP, MAC_ADDRESS, URL,")
					.append(" HOST_SECRET, HOST_TYPE, SCREEN_WIDTH, SCREEN_HEIGHT, BEHIND_FIREWALL,")
					.append(" SESSION_ID, SECRET_KEY, EXTRA_INA, CONNECTED, STATUS, ACTIVE, CREATE_TIME, MODIFY_TIME")
					.append(" FROM HOSTS, USER_HOST WHERE HOSTS.HOST_ID = USER_HOST.HOST_ID AND USER_HOST.USER_ID = '")
					.append(inputReplace(userNo)).append("'")
					.append(" ORDER BY USER_ID").toString();

			Statement s = conn.createStatement();
			r = s.executeQuery(sql);
			ArrayList l = new ArrayList();

			while (r.next()) {
				HostInfo h = new HostInfo(r);
				l.add(h);
			}

			r.close();
			s.close();

			return l;
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in getManagedHosts: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Pages through LOGS with no ORDER BY, so which rows fall on which page depends on the
	 * engine's row order.
	 */
	public ArrayList<LogInfo> getLogs(int pos, int count) throws DbException {
		ResultSet r = null;

		try {
			String sql = new StringBuffer()
					.append("SELECT LIMIT ")
					.append(pos)
					.append(" ")
					.append(count)
					.append(" USER_ID, HOST_ID, REMOTE_IP, VISIT_TIME, EVENT")
					.append(" FROM LOGS").toString();

			Statement s = conn.createStatement();
			r = s.executeQuery(sql);
			ArrayList l = new ArrayList();

			while (r.next()) {
				LogInfo g = new LogInfo(r);
				l.add(g);
			}

			r.close();
			s.close();

			return l;
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in getLogs: ").append(
							ex.getMessage()).toString());
		}
	}

	/**
	 * Pages through one user's log entries, newest first by VISIT_TIME. VISIT_TIME is stored as
	 * text, so the text has to sort in time order.
	 */
	public ArrayList<LogInfo> getLogs(String userId, int pos, int count)
			throws DbException {
		ResultSet r = null;

		try {
			String sql = new StringBuffer()
					.append("SELECT LIMIT ")
					.append(pos)
					.append(" ")
					.append(count)
					.append(" USER_ID, HOST_ID, REMOTE_IP, VISIT_TIME, EVENT")
					.append(" FROM LOGS WHERE USER_ID = '")
					.append(inputReplace(userId)).append("'")
					.append(" ORDER BY VISIT_TIME DESC").toString();

			Statement s = conn.createStatement();
			r = s.executeQuery(sql);
			ArrayList l = new ArrayList();

			while (r.next()) {
				LogInfo g = new LogInfo(r);
				l.add(g);
			}

			r.close();
			s.close();

			return l;
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in getLogs: ").append(
							ex.getMessage()).toString());
		}
	}

	/**
	 * Pages through servers sorted by name, optionally limited to some types.
	 */
	public ArrayList<ServerInfo> getServers(int pos, int count,
			String serverTypes) throws DbException {
		ResultSet r = null;

		try {
			String sql = new StringBuffer()
					.append("SELECT LIMIT ")
					.append(pos)
					.append(" ")
					.append(count)
					.append(" SERVER_ID,SERVER_NAME,SERVER_TYPE,")
					.append("SERVER_DESC,SERVER_URL,SERVER_PORT,SERVER_URI,SERVER_KEY,PUBLIC_ACCESS,STATUS,EXTRA_INFO FROM SERVERS")
					.toString();

			// serverTypes is inserted verbatim inside IN (...), so it must already be a quoted,
			// comma-separated list such as 'SSH','TELNET'. Null means all types.
			if (serverTypes != null) {
				sql = new StringBuffer().append(sql)
						.append(" WHERE SERVER_TYPE IN (").append(serverTypes)
						.append(")").toString();
			}

			sql = new StringBuffer().append(sql).append(" ORDER BY SERVER_NAME")
					.toString();

			Statement s = conn.createStatement();
			r = s.executeQuery(sql);
			ArrayList l = new ArrayList();

			while (r.next()) {
				ServerInfo serverInfo = new ServerInfo(r);
				l.add(serverInfo);
			}

			r.close();
			s.close();

			return l;
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in getServers: ").append(
							ex.getMessage()).toString());
		}
	}

	/**
	 * Returns the servers a user reaches through groups: server to GROUP_SERVER to USER_GROUP,
	 * counting only groups whose STATUS is 'Y'. DISTINCT keeps a server that is in several of the
	 * user's groups to one row.
	 */
	public ArrayList<ServerInfo> getServersByUser(String userId,
			String serverTypes) throws DbException {
		ResultSet r = null;

		try {
			String sql = new StringBuffer()
					.append("SELECT DISTINCT SERVERS.SERVER_ID,SERVER_NAME,SERVER_TYPE,SERVER_DESC,SERVER_URL,SERVER_PORT,SERVER_URI,SERVER_KEY,PUBLIC_ACCESS,SERVERS.STATUS,EXTRA_INFO FROM SERVERS,GROUP_SERVER,USER_GROUP,GROUPS WHERE SERVERS.SERVER_ID=GROUP_SERVER.SERVER_ID AND GROUP_SERVER.GROUP_ID=USER_GROUP.GROUP_ID AND GROUPS.GROUP_ID=USER_GROUP.GROUP_ID AND GROUPS.STATUS = 'Y' AND USER_GROUP.USER_ID = '")
					.append(inputReplace(userId)).append("'").toString();

			// Uses the same verbatim type list as getServers, here joined with AND because the
			// query already has a WHERE clause.
			if (serverTypes != null) {
				sql = new StringBuffer().append(sql)
						.append(" AND SERVER_TYPE IN (").append(serverTypes)
						.append(")").toString();
			}

			sql = new StringBuffer().append(sql).append(" ORDER BY SERVER_NAME")
					.toString();

			Statement s = conn.createStatement();
			r = s.executeQuery(sql);
			ArrayList l = new ArrayList();

			while (r.next()) {
				ServerInfo serverInfo = new ServerInfo(r);
				l.add(serverInfo);
			}

			r.close();
			s.close();

			return l;
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in getServerByUser: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Returns the servers linked to one group, sorted by name. It has no DISTINCT, so a server
	 * linked twice appears twice.
	 */
	public ArrayList<ServerInfo> getServersByGroup(String groupId,
			String serverTypes) throws DbException {
		ResultSet r = null;

		try {
			String sql = new StringBuffer()
					.append("SELECT SERVERS.SERVER_ID,SERVER_NAME,SERVER_TYPE,SERVER_DESC,SERVER_URL,SERVER_PORT,SERVER_URI,SERVER_KEY,PUBLIC_ACCESS,STATUS,EXTRA_INFO FROM SERVERS,GROUP_SERVER WHERE SERVERS.SERVER_ID=GROUP_SERVER.SERVER_ID AND GROUP_SERVER.GROUP_ID = '")
					.append(inputReplace(groupId)).append("'").toString();

			if (serverTypes != null) {
				sql = new StringBuffer().append(sql)
						.append(" AND SERVER_TYPE IN (").append(serverTypes)
						.append(")").toString();
			}

			sql = new StringBuffer().append(sql).append(" ORDER BY SERVER_NAME")
					.toString();

			Statement s = conn.createStatement();
			r = s.executeQuery(sql);
			ArrayList l = new ArrayList();

			while (r.next()) {
				ServerInfo serverInfo = new ServerInfo(r);
				l.add(serverInfo);
			}

			r.close();
			s.close();

			return l;
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in getServerByGroup: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Builds one comma-joined string of user e-mail addresses, sorted by USER_ID. No rows give an
	 * empty string.
	 */
	public String getEmailsByGroup(String groupId, String groupName)
			throws DbException {
		ResultSet r = null;

		try {
			String sql;
			// The group named public selects every user's e-mail regardless of USER_GROUP; any
			// other name uses only the members of groupId.
			if (!"public".equals(groupName)) {
				sql = new StringBuffer()
						.append("SELECT EMAIL FROM USERS,USER_GROUP WHERE USERS.USER_ID=USER_GROUP.USER_ID AND USER_GROUP.GROUP_ID = '")
						.append(inputReplace(groupId)).append("'").toString();
				sql = new StringBuffer().append(sql).append(" ORDER BY USER_ID")
						.toString();
			} else {
				sql = "SELECT EMAIL FROM USERS ORDER BY USER_ID";
			}

			Statement s = conn.createStatement();
			r = s.executeQuery(sql);
			String emails = "";

			// Each address is followed by a comma, so emails a and b give "a,b,". A NULL EMAIL is
			// appended by StringBuffer as the text null.
			while (r.next()) {
				emails = new StringBuffer().append(emails)
						.append(r.getString("EMAIL")).append(",").toString();
			}

			r.close();
			s.close();

			return emails;
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in getEmailsByGroup: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Returns every SEQUENCE row as SequenceInfo. getNextId reads only the first of them.
	 */
	public ArrayList<SequenceInfo> getSequences() throws DbException {
		ResultSet r = null;
		String sql = "SELECT SEQUENCE_ID FROM SEQUENCE";
		try {
			Statement s = conn.createStatement();
			r = s.executeQuery(sql);
			ArrayList l = new ArrayList();

			while (r.next()) {
				SequenceInfo sequenceInfo = new SequenceInfo(r);
				l.add(sequenceInfo);
			}

			r.close();
			s.close();

			return l;
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in getSequences: ").append(
							ex.getMessage()).toString());
		}
	}

	/**
	 * Returns every CONFIG row with its schema version and CRL_NAMES column. getDnNames reads only
	 * the first.
	 */
	public ArrayList<ConfigInfo> getConfigs() throws DbException {
		ResultSet r = null;
		String sql = "SELECT VERSION, CRL_NAMES FROM CONFIG";

		try {
			Statement s = conn.createStatement();
			r = s.executeQuery(sql);
			ArrayList l = new ArrayList();

			while (r.next()) {
				ConfigInfo configInfo = new ConfigInfo(r);
				l.add(configInfo);
			}

			r.close();
			s.close();

			return l;
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in getConfigs: ").append(
							ex.getMessage()).toString());
		}
	}

	/**
	 * Pages through the raw GROUP_SERVER link rows in engine order, with no filter.
	 */
	public ArrayList<GroupServer> getGroupServers(int pos, int count)
			throws DbException {
		ResultSet r = null;

		String sql = new StringBuffer()
				.append("SELECT LIMIT ")
				.append(pos)
				.append(" ")
				.append(count)
				.append(" GROUP_ID, SERVER_ID FROM GROUP_SERVER")
				.toString();

		try {
			Statement s = conn.createStatement();
			r = s.executeQuery(sql);
			ArrayList l = new ArrayList();

			while (r.next()) {
				GroupServer groupServer = new GroupServer(r);
				l.add(groupServer);
			}

			r.close();
			s.close();

			return l;
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in getGroupServers: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Pages through the raw USER_HOST link rows, including MASTER_USER, in engine order.
	 */
	public ArrayList<UserHost> getUserHosts(int pos, int count)
			throws DbException {
		ResultSet r = null;

		String sql = new StringBuffer()
				.append("SELECT LIMIT ")
				.append(pos)
				.append(" ")
				.append(count)
				.append(" USER_ID, HOST_ID, MASTER_USER FROM USER_HOST")
				.toString();

		try {
			Statement s = conn.createStatement();
			r = s.executeQuery(sql);
			ArrayList l = new ArrayList();

			while (r.next()) {
				UserHost userHost = new UserHost(r);
				l.add(userHost);
			}

			r.close();
			s.close();

			return l;
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in getUserHosts: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Pages through the raw USER_GROUP link rows in engine order.
	 */
	public ArrayList<UserGroup> getUserGroups(int pos, int count)
			throws DbException {
		ResultSet r = null;

		String sql = new StringBuffer()
				.append("SELECT LIMIT ")
				.append(pos)
				.append(" ")
				.append(count)
				.append(" USER_ID, GROUP_ID FROM USER_GROUP")
				.toString();

		try {
			Statement s = conn.createStatement();
			r = s.executeQuery(sql);
			ArrayList l = new ArrayList();

			while (r.next()) {
				UserGroup userGroup = new UserGroup(r);
				l.add(userGroup);
			}

			r.close();
			s.close();

			return l;
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in getUserGroups: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Pages through the hardware bindings of one user number with no ORDER BY; pos and count are
	 * the HSQLDB offset and row count.
	 */
	public ArrayList<UserHardware> getHardwaresByUser(String userNo, int pos,
			int count) throws DbException {
		String sql = new StringBuffer()
				.append("SELECT LIMIT ")
				.append(pos)
				.append(" ")
				.append(count)
				.append(" USER_NO,HARDWARE_ID,STATUS,CREATE_TIME FROM USER_HARDWARE WHERE USER_NO='")
				.append(inputReplace(userNo)).append("'").toString();

		try {
			Statement s = conn.createStatement();
			ResultSet r = s.executeQuery(sql);
			ArrayList ret = new ArrayList();

			while (r.next()) {
				UserHardware t = new UserHardware(r);
				ret.add(t);
			}

			r.close();
			s.close();

			return ret;
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in getHardwaresByUser: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Counts all users; same as passing a null filter.
	 */
	public int getUserCount() throws DbException {
		return getUserCount(null);
	}

	/**
	 * Uses the same verbatim WHERE predicate as getUsers, so a page count worked out from this
	 * total matches the rows getUsers pages through.
	 */
	public int getUserCount(String userSourceStr) throws DbException {
		ResultSet r = null;

		try {
			String sql = "SELECT COUNT(*) FROM USERS";

			if ((userSourceStr != null) && (userSourceStr.length() > 0)) {
				sql = new StringBuffer().append(sql).append(" WHERE ")
						.append(userSourceStr).toString();
			}

			Statement s = conn.createStatement();
			r = s.executeQuery(sql);

			r.next();
			int cnt = r.getInt(1);

			r.close();
			s.close();

			return cnt;
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in getUserCount: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Total number of group rows.
	 */
	public int getGroupCount() throws DbException {
		ResultSet r = null;
		try {
			String sql = "SELECT COUNT(*) FROM GROUPS";

			Statement s = conn.createStatement();
			r = s.executeQuery(sql);

			r.next();
			int cnt = r.getInt(1);

			r.close();
			s.close();

			return cnt;
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in getGroupCountA: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Counts the USER_GROUP links for this user id, that is, how many group memberships the user
	 * has.
	 */
	public int getGroupCount(String userId) throws DbException {
		ResultSet r = null;
		try {
			String sql = new StringBuffer()
					.append("SELECT COUNT(*) FROM USER_GROUP WHERE USER_ID = '")
					.append(inputReplace(userId)).append("'").toString();

			Statement s = conn.createStatement();
			r = s.executeQuery(sql);

			r.next();
			int cnt = r.getInt(1);

			r.close();
			s.close();

			return cnt;
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in getGroupCountB: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Total number of host rows.
	 */
	public int getHostCount() throws DbException {
		ResultSet r = null;
		try {
			String sql = "SELECT COUNT(*) FROM HOSTS";

			Statement s = conn.createStatement();
			r = s.executeQuery(sql);

			r.next();
			int cnt = r.getInt(1);

			r.close();
			s.close();

			return cnt;
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in getHostCountB: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Counts the hosts owned by userId in HOSTS.
	 */
	public int getHostCount(String userId) throws DbException {
		ResultSet r = null;
		try {
			String sql = new StringBuffer()
					.append("SELECT COUNT(*) FROM HOSTS WHERE USER_ID = '")
					.append(inputReplace(userId)).append("'").toString();

			Statement s = conn.createStatement();
			r = s.executeQuery(sql);

			r.next();
			int cnt = r.getInt(1);

			r.close();
			s.close();

			return cnt;
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in getHostCountA: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Counts USER_HOST assignments for userId that were made under masterUser.
	 */
	public int getHostCount(String masterUser, String userId)
			throws DbException {
		ResultSet r = null;

		try {
			String sql = new StringBuffer()
					.append("SELECT COUNT(*) FROM USER_HOST WHERE USER_ID = '")
					.append(inputReplace(userId)).append("'")
					.append(" AND MASTER_USER='")
					.append(inputReplace(masterUser)).append("'").toString();

			Statement s = conn.createStatement();
			r = s.executeQuery(sql);

			r.next();
			int cnt = r.getInt(1);

			r.close();
			s.close();

			return cnt;
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in getHostCount: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Same count narrowed to one host, so the result is 0 or the number of duplicate assignment
	 * rows. Only hostId is a placeholder, which is why it is bound at position 1.
	 */
	public int getHostCount(String masterUser, String userId, String hostId)
			throws DbException {
		ResultSet r = null;

		try {
			String sql = new StringBuffer()
					.append("SELECT COUNT(*) FROM USER_HOST WHERE USER_ID = '")
					.append(inputReplace(userId)).append("'")
					.append(" AND MASTER_USER='")
					.append(inputReplace(masterUser)).append("'")
					.append(" AND HOST_ID=?")
					.toString();

			PreparedStatement s = conn.prepareStatement(sql);
			s.setString(1, hostId);
			r = s.executeQuery();

			r.next();
			int cnt = r.getInt(1);

			r.close();
			s.close();

			return cnt;
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in getHostCount: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Counts the log rows for one user, for paging getLogs.
	 */
	public int getLogCount(String userId) throws DbException {
		ResultSet r = null;

		try {
			String sql = new StringBuffer()
					.append("SELECT COUNT(*) FROM LOGS WHERE USER_ID = '")
					.append(inputReplace(userId)).append("'").toString();

			Statement s = conn.createStatement();
			r = s.executeQuery(sql);

			r.next();
			int cnt = r.getInt(1);

			r.close();
			s.close();

			return cnt;
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in getLogCount: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Total number of server rows.
	 */
	public int getServerCount() throws DbException {
		ResultSet r = null;
		try {
			String sql = "SELECT COUNT(*) FROM SERVERS";

			Statement s = conn.createStatement();
			r = s.executeQuery(sql);

			r.next();
			int cnt = r.getInt(1);

			r.close();
			s.close();

			return cnt;
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in getServerCount: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Counts the servers of one exact type, compared against a quoted literal.
	 */
	public int getServerCount(String serverType) throws DbException {
		ResultSet r = null;
		try {
			String sql = new StringBuffer()
					.append("SELECT COUNT(*) FROM SERVERS WHERE SERVER_TYPE = '")
					.append(inputReplace(serverType)).append("'").toString();

			Statement s = conn.createStatement();
			r = s.executeQuery(sql);

			r.next();
			int cnt = r.getInt(1);

			r.close();
			s.close();

			return cnt;
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in getServerCount: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Finds the largest number of hosts owned by any single user. Grouping by USER_ID and sorting
	 * the counts in descending order puts the maximum in the first row, and an empty HOSTS table
	 * gives 0.
	 */
	public int getMaxHostPerUser() throws DbException {
		ResultSet r = null;

		try {
			String sql = "SELECT COUNT(*) CNT FROM HOSTS GROUP BY USER_ID ORDER BY CNT DESC";

			Statement s = conn.createStatement();
			r = s.executeQuery(sql);
			int ret = 0;

			if (r.next()) {
				ret = r.getInt(1);
			}

			r.close();
			s.close();

			return ret;
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in getMaxHostPerUser: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Hands out ids from the SEQUENCE table. It reads the current value, increments the stored
	 * value and returns the old value plus one as a string: a stored 41 returns "42" and leaves 42
	 * in the table. synchronized keeps two threads using this instance from reading the same value
	 * between the SELECT and the UPDATE.
	 */
	public synchronized String getNextId() throws DbException {
		ResultSet r = null;
		try {
			Statement s = conn.createStatement();

			r = s.executeQuery("SELECT SEQUENCE_ID FROM SEQUENCE");
			// The table must hold at least one row. If it is empty, getInt fails and the error
			// becomes a DbException.
			r.next();
			int id = r.getInt(1);

			s.executeUpdate("UPDATE SEQUENCE SET SEQUENCE_ID = SEQUENCE_ID + 1");

			r.close();
			s.close();

			return "" + (id + 1);
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in getNextHostId: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Replaces a group's server list: all of the group's GROUP_SERVER rows are deleted, then one
	 * row per listed server id is inserted in a single batch. An empty list leaves the group with
	 * no servers.
	 */
	public void assignServers(String groupId, ArrayList<String> assignServers)
			throws DbException {
		try {
			String sql = new StringBuffer()
					.append("DELETE FROM GROUP_SERVER WHERE GROUP_ID='")
					.append(inputReplace(groupId)).append("'").toString();
			Statement s = conn.createStatement();

			// Because of auto-commit, the delete is committed before the inserts run, so a failing
			// batch leaves the group with fewer links or none.
			s.executeUpdate(sql);
			s.close();

			// groupId is fixed in the statement text, and only the server id changes per batch
			// entry.
			sql = new StringBuffer()
					.append("INSERT INTO GROUP_SERVER (GROUP_ID, SERVER_ID) VALUES ('")
					.append(inputReplace(groupId)).append("', ?)").toString();
			PreparedStatement p = conn.prepareStatement(sql);

			for (int i = 0; i < assignServers.size(); ++i) {
				p.setString(1, assignServers.get(i));
				p.addBatch();
			}
			p.executeBatch();
			p.close();
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in assignServers: ")
					.append(ex.getMessage()).toString());
		}
	}

	// Replaces the user's group assignments; the "public" group is always added.
	public void assignGroups(String userNo, ArrayList<String> assignGroups)
			throws DbException {
		// Stores user numbers in USER_GROUP.USER_ID, the same column that other methods here fill
		// with login ids.
		ResultSet r = null;
		try {
			String sql = new StringBuffer()
					.append("DELETE FROM USER_GROUP WHERE USER_ID='")
					.append(inputReplace(userNo)).append("'").toString();
			Statement s = conn.createStatement();

			s.executeUpdate(sql);

			sql = "SELECT GROUP_ID FROM GROUPS WHERE GROUP_NAME = 'public'";
			r = s.executeQuery(sql);

			if (r.next()) {
				// The public group's id is appended to the caller's own list, which therefore
				// grows by one after the call. If the list already held that id, two identical
				// rows are inserted.
				assignGroups.add(r.getString(1));
			}

			r.close();
			s.close();

			sql = new StringBuffer()
					.append("INSERT INTO USER_GROUP (USER_ID, GROUP_ID) VALUES ('")
					.append(inputReplace(userNo)).append("', ?)").toString();
			PreparedStatement p = conn.prepareStatement(sql);

			for (int i = 0; i < assignGroups.size(); ++i) {
				p.setString(1, assignGroups.get(i));
				p.addBatch();
			}
			p.executeBatch();
			p.close();
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in assignHost: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Replaces all of a user's memberships with exactly one group. Unlike assignGroups, it does
	 * not add the public group.
	 */
	public void assignGroup(String userNo, String groupId) throws DbException {
		try {
			String sql = new StringBuffer()
					.append("DELETE FROM USER_GROUP WHERE USER_ID='")
					.append(inputReplace(userNo)).append("'").toString();

			Statement s = conn.createStatement();

			s
					.executeUpdate(sql);

			s
					.executeUpdate(new StringBuffer()
							.append("INSERT INTO USER_GROUP (USER_ID, GROUP_ID) VALUES ('")
							.append(inputReplace(userNo)).append("','")
							.append(inputReplace(groupId)).append("')")
							.toString());

			s.close();
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in assignGroup: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Adds each listed user to the group without deleting anything first. Users who are already
	 * members get a second identical row.
	 */
	public void assignUsers(String groupId, ArrayList<String> assignUsers)
			throws DbException {
		try {
			String sql = new StringBuffer()
					.append("INSERT INTO USER_GROUP (USER_ID, GROUP_ID) VALUES (?, '")
					.append(inputReplace(groupId)).append("')").toString();
			PreparedStatement p = conn.prepareStatement(sql);

			for (int i = 0; i < assignUsers.size(); ++i) {
				p.setString(1, assignUsers.get(i));
				p.addBatch();
			}
			p.executeBatch();
			p.close();
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in assignUsers: ").append(
							ex.getMessage()).toString());
		}
	}

	/**
	 * Removes the listed users from one group and leaves their other memberships alone.
	 */
	public void unAssignUsers(String groupId, ArrayList<String> assignUsers)
			throws DbException {
		// Returns before building the statement, because the text below always opens the IN list
		// with one placeholder that an empty list could not bind.
		if (assignUsers.size() == 0) {
			return;
		}
		try {
			StringBuffer sb = new StringBuffer(
					"DELETE FROM USER_GROUP WHERE GROUP_ID = '");
			sb.append(inputReplace(groupId)).append("' AND USER_ID IN (?");

			// The first placeholder is already in the text, so the loop adds one per remaining
			// user; three users give IN (?,?,?).
			for (int i = 1; i < assignUsers.size(); ++i) {
				sb.append(",?");
			}

			sb.append(")");

			PreparedStatement s = conn.prepareStatement(sb.toString());
			for (int i = 0; i < assignUsers.size(); ++i) {
				s.setString(i + 1, assignUsers.get(i));
			}

			s.executeUpdate();
			s.close();
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in assignUsers: ").append(
							ex.getMessage()).toString());
		}
	}

	/**
	 * Assigns one host to a user under a master user. The old link is deleted first so that
	 * repeated calls leave a single row for the pair.
	 */
	public void assignHost(String userId, String hostId, String masterUser)
			throws DbException {
		try {
			String sql = new StringBuffer()
					.append("DELETE FROM USER_HOST WHERE USER_ID='")
					.append(inputReplace(userId)).append("' AND HOST_ID=?")
					.toString();

			updateById(sql, hostId);

			updateById(new StringBuffer()
					.append("INSERT INTO USER_HOST (USER_ID, HOST_ID, MASTER_USER) VALUES ('")
					.append(inputReplace(userId)).append("', ?, '")
					.append(inputReplace(masterUser)).append("')")
					.toString(), hostId);
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in assignHost: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Removes every host assignment of the user.
	 */
	public void unAssignHost(String userId) throws DbException {
		try {
			String sql = new StringBuffer()
					.append("DELETE FROM USER_HOST WHERE USER_ID='")
					.append(inputReplace(userId)).append("'").toString();

			Statement s = conn.createStatement();

			s.executeUpdate(sql);

			s.close();
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in unAssignHostA: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Removes the user's assignment for one host only; hostId is bound as the single placeholder.
	 */
	public void unAssignHost(String userId, String hostId) throws DbException {
		try {
			String sql = new StringBuffer()
					.append("DELETE FROM USER_HOST WHERE USER_ID='")
					.append(inputReplace(userId)).append("' AND HOST_ID=?")
					.toString();

			updateById(sql, hostId);
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in unAssignHostB: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Links a favorite to a user with the same delete-then-insert pattern as assignHost, so
	 * repeated calls leave one row.
	 */
	public void assignFavorite(String userId, String favoriteId)
			throws DbException {
		try {
			String sql = new StringBuffer()
					.append("DELETE FROM USER_FAVORITE WHERE USER_ID='")
					.append(inputReplace(userId)).append("' AND FAVORITE_ID=?")
					.toString();

			updateById(sql, favoriteId);

			updateById(new StringBuffer()
					.append("INSERT INTO USER_FAVORITE (USER_ID, FAVORITE_ID) VALUES ('")
					.append(inputReplace(userId)).append("', ?)").toString(),
					favoriteId);
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in assignFavorite: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Removes every favorite link of the user. The FAVORITES rows themselves are kept.
	 */
	public void unAssignFavorite(String userId) throws DbException {
		try {
			String sql = new StringBuffer()
					.append("DELETE FROM USER_FAVORITE WHERE USER_ID='")
					.append(inputReplace(userId)).append("'").toString();

			Statement s = conn.createStatement();

			s.executeUpdate(sql);

			s.close();
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in unAssignFavorite: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Links a bookmark to a group, deleting any existing identical link first so that it is stored
	 * once.
	 */
	public void assignBookmark(String groupId, String bookmarkId)
			throws DbException {
		try {
			String sql = new StringBuffer()
					.append("DELETE FROM GROUP_BOOKMARK WHERE GROUP_ID='")
					.append(inputReplace(groupId)).append("' AND BOOKMARK_ID=?")
					.toString();

			updateById(sql, bookmarkId);

			updateById(new StringBuffer()
					.append("INSERT INTO GROUP_BOOKMARK (GROUP_ID, BOOKMARK_ID) VALUES ('")
					.append(inputReplace(groupId)).append("', ?)").toString(),
					bookmarkId);
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in assignBookmark: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Removes every bookmark link of the group and keeps the BOOKMARKS rows.
	 */
	public void unAssignBookmark(String groupId) throws DbException {
		try {
			String sql = new StringBuffer()
					.append("DELETE FROM GROUP_BOOKMARK WHERE GROUP_ID='")
					.append(inputReplace(groupId)).append("'").toString();

			Statement s = conn.createStatement();

			s.executeUpdate(sql);

			s.close();
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in unAssignBookmark: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Inserts or updates a user keyed by USER_ID. It gives the user a new USER_NO when none is
	 * set, keeps an existing creation time, and always sets the modification time to now.
	 */
	public void saveUser(UserInfo u) throws DbException {
		try {
			String userNo = u.get(UserInfo.USER_NO);
			// A missing or empty USER_NO is taken from getNextId and written back into u, so the
			// caller sees the assigned number after the call.
			if ((userNo == null) || (userNo.length() == 0)) {
				userNo = getNextId();
				u.set(UserInfo.USER_NO, userNo);
			}

			String userId = u.get(UserInfo.USER_ID);
			// Existence is judged by USER_ID, not USER_NO. An update with an unchanged USER_ID can
			// therefore also overwrite the stored USER_NO with the value held in u.
			boolean isNew = getUser(userId) == null;

			String creaTime = u.get(UserInfo.CREATE_TIME);
			// Timestamps are strings formatted with the inherited DATE_FORMAT. A blank CREATE_TIME
			// is treated as a new record and stamped with the current time.
			if ((creaTime == null) || (creaTime.length() == 0)) {
				creaTime = DATE_FORMAT.format(new Date());
			}

			String modifyTime = DATE_FORMAT.format(new Date());

			String sql = isNew ? "INSERT INTO USERS (USER_NO,USER_ID,PASSWORD,LAST_NAME,FIRST_NAME,MIDDLE_NAME,EMAIL,PHONE,EXPIRATION,QUESTION,ANSWER,USER_TYPE,AUTH_TYPE,MASTER_USER,USER_PRIVILEGES,USER_SOURCE,CERTIFICATE,HARDWARE_BINDING,ACTIVE,CREATE_TIME,MODIFY_TIME) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
					: new StringBuffer()
							.append("UPDATE USERS SET USER_NO=?,USER_ID=?,PASSWORD=?,LAST_NAME=?,FIRST_NAME=?,MIDDLE_NAME=?,EMAIL=?,PHONE=?,EXPIRATION=?,QUESTION=?,ANSWER=?,USER_TYPE=?,AUTH_TYPE=?,MASTER_USER=?,USER_PRIVILEGES=?,USER_SOURCE=?,CERTIFICATE=?,HARDWARE_BINDING=?,ACTIVE=?,CREATE_TIME=?,MODIFY_TIME=? WHERE USER_ID='")
							.append(inputReplace(userId)).append("'")
							.toString();

			PreparedStatement p = conn.prepareStatement(sql);
			p.setString(1, userNo);
			p.setString(2, userId);
			p.setString(3, u.get(UserInfo.PASSWORD));
			p.setString(4, u.get(UserInfo.LAST_NAME));
			p.setString(5, u.get(UserInfo.FIRST_NAME));
			p.setString(6, u.get(UserInfo.MIDDLE_NAME));
			p.setString(7, u.get(UserInfo.EMAIL));
			p.setString(8, u.get(UserInfo.PHONE));
			// The ninth placeholder is EXPIRATION, and it is read by the literal index 8 instead
			// of a named constant like the other fields.
			p.setString(9, u.get(8));
			p.setString(10, u.get(UserInfo.QUESTION));
			p.setString(11, u.get(UserInfo.ANSWER));
			p.setString(12, u.get(UserInfo.USER_TYPE));
			p.setString(13, u.get(UserInfo.AUTH_TYPE));
			p.setString(14, u.get(UserInfo.MASTER_USER));
			p.setString(15, u.get(UserInfo.USER_PRIVILEGES));
			p.setString(16, u.get(UserInfo.USER_SOURCE));
			p.setString(17, u.get(UserInfo.CERTIFICATE));
			p.setString(18, u.get(UserInfo.HARDWARE_BINDING));
			p.setString(19, u.get(UserInfo.ACTIVE));
			p.setString(20, creaTime);
			p.setString(21, modifyTime);
			p.executeUpdate();
			p.close();
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in saveUser: ").append(
							ex.getMessage()).toString());
		}
	}

	/**
	 * Inserts or updates a group keyed by GROUP_ID, with the same creation and modification time
	 * handling as saveUser.
	 */
	public void saveGroup(GroupInfo g) throws DbException {
		try {
			String groupId = g.get(GroupInfo.GROUP_ID);
			boolean isNew = getGroup(groupId) == null;

			String creaTime = g.get(GroupInfo.CREATE_TIME);
			if ((creaTime == null) || (creaTime.length() == 0)) {
				creaTime = DATE_FORMAT.format(new Date());
			}

			String modifyTime = DATE_FORMAT.format(new Date());

			String sql = isNew ? "INSERT INTO GROUPS (GROUP_ID,GROUP_NAME,GROUP_DESCRIPTION,GROUP_TYPE,GROUP_FEATURE,STATUS,CREATE_TIME,MODIFY_TIME) VALUES (?,?,?,?,?,?,?,?)"
					: new StringBuffer()
							.append("UPDATE GROUPS SET GROUP_ID=?,GROUP_NAME=?,GROUP_DESCRIPTION=?,GROUP_TYPE=?,GROUP_FEATURE=?,STATUS=?,CREATE_TIME=?,MODIFY_TIME=? WHERE GROUP_ID='")
							.append(inputReplace(groupId)).append("'")
							.toString();

			PreparedStatement p = conn.prepareStatement(sql);
			p.setString(1, groupId);
			p.setString(2, g.get(GroupInfo.GROUP_NAME));
			p.setString(3, g.get(GroupInfo.GROUP_DESCRIPTION));
			p.setString(4, g.get(GroupInfo.GROUP_TYPE));
			p.setString(5, g.get(GroupInfo.GROUP_FEATURE));
			p.setString(6, g.get(GroupInfo.STATUS));
			p.setString(7, creaTime);
			p.setString(8, modifyTime);
			p.executeUpdate();
			p.close();
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in saveGroup: ").append(
							ex.getMessage()).toString());
		}
	}

	/**
	 * Inserts or updates a host keyed by HOST_ID, with the same timestamp handling as saveUser.
	 */
	public void saveHost(HostInfo h) throws DbException {
		try {
			String hostId = h.get(HostInfo.HOST_ID);
			boolean isNew = getHost(hostId) == null;

			String creaTime = h.get(HostInfo.CREATE_TIME);
			if ((creaTime == null) || (creaTime.length() == 0)) {
				creaTime = DATE_FORMAT.format(new Date());
			}

			String modifyTime = DATE_FORMAT.format(new Date());

			String sql = isNew ? "INSERT INTO HOSTS (HOST_ID,HOST_NAME,HOST_DESC,USER_ID,IP,MAC_ADDRESS,URL,HOST_SECRET,HOST_TYPE,SCREEN_WIDTH,SCREEN_HEIGHT,BEHIND_FIREWALL,SESSION_ID,SECRET_KEY,EXTRA_INA,CONNECTED,STATUS,ACTIVE,CREATE_TIME,MODIFY_TIME) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
					: new StringBuffer()
							.append("UPDATE HOSTS SET HOST_ID=?,HOST_NAME=?,HOST_DESC=?,USER_ID=?,IP=?,MAC_ADDRESS=?,URL=?,HOST_SECRET=?,HOST_TYPE=?,SCREEN_WIDTH=?,SCREEN_HEIGHT=?,BEHIND_FIREWALL=?,SESSION_ID=?,SECRET_KEY=?,EXTRA_INA=?,CONNECTED=?,STATUS=?,ACTIVE=?,CREATE_TIME=?,MODIFY_TIME=? WHERE HOST_ID='")
							.append(inputReplace(hostId)).append("'")
							.toString();

			PreparedStatement p = conn.prepareStatement(sql);

			p.setString(1, hostId);
			p.setString(2, h.get(HostInfo.HOST_NAME));
			p.setString(3, h.get(HostInfo.HOST_DESC));
			p.setString(4, h.get(HostInfo.USER_ID));
			p.setString(5, h.get(HostInfo.IP));
			p.setString(6, h.get(HostInfo.MAC_ADDRESS));
			p.setString(7, h.get(HostInfo.URL));
			p.setString(8, h.get(HostInfo.HOST_SECRET));
			p.setString(9, h.get(HostInfo.HOST_TYPE));
			// Width and height are parsed from strings. A missing or non-numeric value throws
			// NumberFormatException, which the SQLException handler does not catch, so it escapes
			// without closing the connection.
			p.setInt(10, Integer.parseInt(h.get(HostInfo.SCREEN_WIDTH)));
			p.setInt(11, Integer.parseInt(h.get(HostInfo.SCREEN_HEIGHT)));
			p.setString(12, h.get(HostInfo.BEHIND_FIREWALL));
			p.setString(13, h.get(HostInfo.SESSION_ID));
			p.setString(14, h.get(HostInfo.SECRET_KEY));
			p.setString(15, h.get(HostInfo.EXTRA_INA));
			p.setString(16, h.get(HostInfo.CONNECTED));
			p.setString(17, h.get(HostInfo.STATUS));
			p.setString(18, h.get(HostInfo.ACTIVE));
			p.setString(19, creaTime);
			p.setString(20, modifyTime);
			p.executeUpdate();
			p.close();
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in saveHost: ").append(
							ex.getMessage()).toString());
		}
	}

	/**
	 * Inserts or updates a favorite. Unlike the other save methods, existence is tested with a
	 * COUNT query instead of a full fetch.
	 */
	public void saveFavorite(FavoriteInfo f) throws DbException {
		try {
			String favoriteId = f.get(FavoriteInfo.FAVORITE_ID);
			boolean isNew = getFavoriteCount(favoriteId) <= 0;

			String sql = isNew ? "INSERT INTO FAVORITES (FAVORITE_ID,FAVORITE_NAME,FAVORITE_URL) VALUES (?,?,?)"
					: new StringBuffer()
							.append("UPDATE FAVORITES SET FAVORITE_ID=?,FAVORITE_NAME=?,FAVORITE_URL=? WHERE FAVORITE_ID='")
							.append(inputReplace(favoriteId)).append("'")
							.toString();

			PreparedStatement p = conn.prepareStatement(sql);
			p.setString(1, favoriteId);
			p.setString(2, f.get(FavoriteInfo.FAVORITE_NAME));
			p.setString(3, f.get(FavoriteInfo.FAVORITE_URL));
			p.executeUpdate();
			p.close();
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in saveFavorite: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Inserts or updates a bookmark keyed by BOOKMARK_ID.
	 */
	public void saveBookmark(BookmarkInfo b) throws DbException {
		try {
			String bookmarkId = b.get(BookmarkInfo.BOOKMARK_ID);
			boolean isNew = getBookmark(bookmarkId) == null;

			String sql = isNew ? "INSERT INTO BOOKMARKS (BOOKMARK_ID,BOOKMARK_NAME,BOOKMARK_URL) VALUES (?,?,?)"
					: new StringBuffer()
							.append("UPDATE BOOKMARKS SET BOOKMARK_ID=?,BOOKMARK_NAME=?,BOOKMARK_URL=? WHERE BOOKMARK_ID='")
							.append(inputReplace(bookmarkId)).append("'")
							.toString();

			PreparedStatement p = conn.prepareStatement(sql);
			p.setString(1, bookmarkId);
			p.setString(2, b.get(BookmarkInfo.BOOKMARK_NAME));
			p.setString(3, b.get(BookmarkInfo.BOOKMARK_URL));
			p.executeUpdate();
			p.close();
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in saveBookmark: ")
					.append(ex.getMessage()).toString());
		}
	}

	// The log row is only written when ENABLE_DB_LOG is set to a value other than "", "N" or "0".
	public void saveLog(LogInfo l) throws DbException {
		try {
			StringBuffer sql = new StringBuffer();

			sql
					.append("INSERT INTO LOGS (USER_ID, HOST_ID, REMOTE_IP, VISIT_TIME, EVENT) VALUES ('");

			// The user id is placed as a quoted literal; the other four values are bound as
			// parameters below.
			sql.append(inputReplace(l.get(LogInfo.USER_ID)));
			sql.append("', ?, ?, ?, ?)");

			// The setting is read again on every call, so changing ENABLE_DB_LOG takes effect
			// without recreating the helper. When logging is off, the SQL text is built but never
			// sent.
			String enableDbLog = VPSConfig.getAttribute("ENABLE_DB_LOG");
			if (enableDbLog != null && !"".equals(enableDbLog) && !"N".equals(enableDbLog) && !"0".equals(enableDbLog)) {
				PreparedStatement s = conn.prepareStatement(sql.toString());
				s.setString(1, l.get(LogInfo.HOST_ID));
				s.setString(2, l.get(LogInfo.REMOTE_IP));
				s.setString(3, l.get(LogInfo.VISIT_TIME));
				s.setString(4, l.get(LogInfo.EVENT));

				s.executeUpdate();

				s.close();
			}
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in saveLog: ").append(
							ex.getMessage()).toString());
		}
	}

	/**
	 * Inserts or updates a server keyed by SERVER_ID, converting the port text to an int first.
	 */
	public void saveServer(ServerInfo s) throws DbException {
		try {
			String serverId = s.get(ServerInfo.SERVER_ID);
			// A missing or empty port is stored as -1. Non-numeric text throws
			// NumberFormatException before any SQL runs.
			int port = -1;
			String tmp = s.get(ServerInfo.SERVER_PORT);
			if ((tmp != null) && (tmp.length() > 0)) {
				port = Integer.parseInt(tmp);
			}

			boolean isNew = getServer(serverId) == null;

			String sql = isNew ? "INSERT INTO SERVERS (SERVER_ID,SERVER_NAME,SERVER_TYPE,SERVER_DESC,SERVER_URL,SERVER_PORT,SERVER_URI,SERVER_KEY,PUBLIC_ACCESS,STATUS,EXTRA_INFO) VALUES (?,?,?,?,?,?,?,?,?,?,?)"
					: new StringBuffer()
							.append("UPDATE SERVERS SET SERVER_ID=?,SERVER_NAME=?,SERVER_TYPE=?,SERVER_DESC=?,SERVER_URL=?,SERVER_PORT=?,SERVER_URI=?,SERVER_KEY=?,PUBLIC_ACCESS=?,STATUS=?,EXTRA_INFO=? WHERE SERVER_ID='")
							.append(inputReplace(serverId)).append("'")
							.toString();

			PreparedStatement p = conn.prepareStatement(sql);
			p.setString(1, serverId);
			p.setString(2, s.get(ServerInfo.SERVER_NAME));
			p.setString(3, s.get(ServerInfo.SERVER_TYPE));
			p.setString(4, s.get(ServerInfo.SERVER_DESC));
			p.setString(5, s.get(ServerInfo.SERVER_URL));
			p.setInt(6, port);
			p.setString(7, s.get(ServerInfo.SERVER_URI));
			p.setString(8, s.get(ServerInfo.SERVER_KEY));
			p.setString(9, s.get(ServerInfo.PUBLIC_ACCESS));
			p.setString(10, s.get(ServerInfo.STATUS));
			p.setString(11, s.get(ServerInfo.EXTRA_INFO));
			p.executeUpdate();
			p.close();
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in saveLog: ").append(
							ex.getMessage()).toString());
		}
	}

	/**
	 * Inserts or updates the binding for one user number and hardware id pair. An update rewrites
	 * the status and the creation time, which is kept when t already has one.
	 */
	public void saveUserHardware(UserHardware t) throws DbException {
		try {
			String userNo = t.get(UserHardware.USER_NO);
			String hardwareId = t.get(UserHardware.HARDWARE_ID);
			String status = t.get(UserHardware.STATUS);
			String creaTime = t.get(UserHardware.CREATE_TIME);
			if ((creaTime == null) || (creaTime.length() == 0)) {
				creaTime = DATE_FORMAT.format(new Date());
			}

			boolean isNew = getUserHardware(userNo, hardwareId) == null;

			String sql = isNew ? "INSERT INTO USER_HARDWARE (USER_NO,HARDWARE_ID,STATUS,CREATE_TIME) VALUES (?,?,?,?)"
					: new StringBuffer()
							.append("UPDATE USER_HARDWARE SET USER_NO=?,HARDWARE_ID=?,STATUS=?,CREATE_TIME=? WHERE USER_NO='")
							.append(inputReplace(userNo))
							.append("' AND HARDWARE_ID='")
							.append(inputReplace(hardwareId)).append("'")
							.toString();

			PreparedStatement p = conn.prepareStatement(sql);

			p.setString(1, userNo);
			p.setString(2, hardwareId);
			p.setString(3, status);
			p.setString(4, creaTime);
			p.execute();
			p.close();
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in saveUserHardware: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Inserts or updates the sign-on user and password stored for one user number and server pair.
	 */
	public void saveUserServer(UserServer t) throws DbException {
		try {
			String userNo = t.get(UserServer.USER_NO);
			String serverId = t.get(UserServer.SERVER_ID);
			String ssoUser = t.get(UserServer.SSO_USER);
			String ssoPwd = t.get(UserServer.SSO_PWD);

			boolean isNew = getUserServer(userNo, serverId) == null;

			String sql = isNew ? "INSERT INTO USER_SERVER (USER_NO,SERVER_ID,SSO_USER,SSO_PWD) VALUES (?,?,?,?)"
					: new StringBuffer()
							.append("UPDATE USER_SERVER SET USER_NO=?,SERVER_ID=?,SSO_USER=?,SSO_PWD=? WHERE USER_NO='")
							.append(inputReplace(userNo))
							.append("' AND SERVER_ID='")
							.append(inputReplace(serverId)).append("'")
							.toString();

			PreparedStatement p = conn.prepareStatement(sql);

			p.setString(1, userNo);
			p.setString(2, serverId);
			p.setString(3, ssoUser);
			p.setString(4, ssoPwd);
			p.execute();
			p.close();
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in saveUserServer: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Deletes a user and what depends on it, in this order: host assignments they granted as
	 * master, their own host assignments, their group memberships, their owned hosts, their
	 * sub-users and finally the user row.
	 */
	public void deleteUser(String userId) throws DbException {
		try {
			// The id is escaped once here and reused in every statement below, so it must not be
			// passed through inputReplace again.
			userId = inputReplace(userId);

			String sql = new StringBuffer()
					.append("DELETE FROM USER_HOST WHERE MASTER_USER = '")
					.append(userId).append("'").toString();

			Statement s = conn.createStatement();
			s.executeUpdate(sql);

			sql = new StringBuffer()
					.append("DELETE FROM USER_HOST WHERE USER_ID = '")
					.append(userId).append("'").toString();

			s.executeUpdate(sql);

			sql = new StringBuffer()
					.append("DELETE FROM USER_GROUP WHERE USER_ID = '")
					.append(userId).append("'").toString();

			s.executeUpdate(sql);

			sql = new StringBuffer()
					.append("DELETE FROM HOSTS WHERE USER_ID = '")
					.append(userId).append("'").toString();

			s.executeUpdate(sql);

			// Sub-user rows are deleted, but the sub-users' own host, group and host-assignment
			// rows are not touched by this method.
			sql = new StringBuffer()
					.append("DELETE FROM USERS WHERE MASTER_USER = '")
					.append(userId).append("'").toString();
			s.executeUpdate(sql);

			sql = new StringBuffer()
					.append("DELETE FROM USERS WHERE USER_ID = '")
					.append(userId).append("'").toString();

			s.executeUpdate(sql);
			s.close();
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query deleteUser: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Removes the group's memberships and server links before the group row. Bookmark links in
	 * GROUP_BOOKMARK are not deleted here.
	 */
	public void deleteGroup(String groupId) throws DbException {
		try {
			updateById("DELETE FROM USER_GROUP WHERE GROUP_ID = ?", groupId);

			updateById("DELETE FROM GROUP_SERVER WHERE GROUP_ID = ?", groupId);

			updateById("DELETE FROM GROUPS WHERE GROUP_ID = ?", groupId);
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in deleteGroup: ").append(
							ex.getMessage()).toString());
		}
	}

	/**
	 * Removes every user assignment of the host, then the host row.
	 */
	public void deleteHost(String hostId) throws DbException {
		try {
			updateById("DELETE FROM USER_HOST WHERE HOST_ID = ?", hostId);

			updateById("DELETE FROM HOSTS WHERE HOST_ID = ?", hostId);
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in deleteUser: ").append(
							ex.getMessage()).toString());
		}
	}

	/**
	 * Deletes the server row first and then its group links. Since each statement commits on its
	 * own, a failure between them leaves links pointing at a removed server.
	 */
	public void deleteServer(String serverId) throws DbException {
		try {
			String sql = new StringBuffer()
					.append("DELETE FROM SERVERS WHERE SERVER_ID = '")
					.append(inputReplace(serverId)).append("'").toString();

			Statement s = conn.createStatement();
			s.executeUpdate(sql);

			sql = new StringBuffer()
					.append("DELETE FROM GROUP_SERVER WHERE SERVER_ID = '")
					.append(inputReplace(serverId)).append("'").toString();

			s.executeUpdate(sql);
			s.close();
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in deleteServer: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Deletes the favorite and then every user's link to it.
	 */
	public void deleteFavorite(String favoriteId) throws DbException {
		try {
			updateById("DELETE FROM FAVORITES WHERE FAVORITE_ID = ?", favoriteId);

			updateById("DELETE FROM USER_FAVORITE WHERE FAVORITE_ID = ?",
					favoriteId);
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in deleteFavorite: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Deletes the bookmark and then every group's link to it.
	 */
	public void deleteBookmark(String bookmarkId) throws DbException {
		try {
			updateById("DELETE FROM BOOKMARKS WHERE BOOKMARK_ID = ?", bookmarkId);

			updateById("DELETE FROM GROUP_BOOKMARK WHERE BOOKMARK_ID = ?",
					bookmarkId);
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in deleteBookmark: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Returns the first CONFIG row, holding the version and CRL_NAMES, or null when CONFIG is
	 * empty.
	 */
	public ConfigInfo getDnNames() throws DbException {
		ResultSet r = null;
		try {
			String sql = "SELECT VERSION, CRL_NAMES FROM CONFIG";
			Statement s = conn.createStatement();
			r = s.executeQuery(sql);
			ConfigInfo configInfo = null;

			if (r.next()) {
				configInfo = new ConfigInfo(r);
			}

			r.close();
			s.close();

			return configInfo;
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in getDnName: ").append(
							ex.getMessage()).toString());
		}
	}

	/**
	 * Writes CRL_NAMES into every CONFIG row, with no WHERE clause. A null value is stored as an
	 * empty string because inputReplace maps null to "".
	 */
	public void saveDnNames(ConfigInfo config) throws DbException {
		try {
			Statement s = conn.createStatement();

			String crlNames = config.get(ConfigInfo.CRL_NAMES);

			String sql = new StringBuffer().append(
					"UPDATE CONFIG SET CRL_NAMES='").append(
					inputReplace(crlNames)).append("'").toString();

			s.executeQuery(sql);
		} catch (SQLException ex) {
			closeInternal();
			throw new DbException(new StringBuffer()
					.append("Error in database query in saveUserServer: ")
					.append(ex.getMessage()).toString());
		}
	}

	/**
	 * Does nothing; the connection stays open after this call.
	 */
	public void close() {
	}

	/**
	 * Sends SHUTDOWN only for local databases, which makes HSQLDB close the database. For remote
	 * URLs, or a helper built on a supplied connection, it returns without doing anything.
	 */
	public void shutdown() {
		if (!isLocalDb)
			return;
		try {
			Statement s = conn.createStatement();
			s.executeUpdate("SHUTDOWN");
			s.close();
		} catch (SQLException ex) {
			// A failed shutdown is printed rather than thrown, after the connection has been
			// closed and the shared helper reference cleared.
			closeInternal();
			System.out.println(new StringBuffer()
					.append("Error in shutdown database: ").append(
							ex.getMessage()).toString());
		}
	}

	/**
	 * Called from each error path. It closes this helper's connection, ignoring any error from
	 * close, and sets the static DbHelper.helper to null.
	 */
	private void closeInternal() {
		try {
			conn.close();
		} catch (SQLException ex) {
		}

		DbHelper.helper = null;
	}

	/**
	 * Runs a statement with exactly one placeholder bound to value and returns the affected row
	 * count. The finally block closes the statement even when the update throws, and the
	 * SQLException still reaches the caller.
	 */
	private int updateById(String sql, String value) throws SQLException {
		PreparedStatement p = conn.prepareStatement(sql);
		try {
			p.setString(1, value);
			return p.executeUpdate();
		} finally {
			p.close();
		}
	}

	// Escapes single quotes for use inside an SQL string literal; null or empty gives "".
	public String inputReplace(String str) {
		if ((str != null) && (str.length() != 0)) {
			// Doubles every single quote so that the value stays inside a quoted SQL literal:
			// O'Brien becomes O''Brien. Leading and trailing spaces are kept.
			str = str.replaceAll("'", "''");
			return str;
		}

		return "";
	}

	// Re-decodes ISO-8859-1 input as GBK before escaping and trimming it.
	public String inputReplace(String str, boolean mode) {
		try {
			// A null str makes getBytes throw NullPointerException. That is caught and printed,
			// and the check below then returns "".
			str = new String(str.getBytes("ISO-8859-1"), "GBK");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if ((str != null) && (str.length() != 0)) {
			str = str.replaceAll("'", "''");
			// Unlike the one-argument form, this variant also trims surrounding whitespace after
			// doubling the quotes.
			return str.trim();
		}

		return "";
	}
}
