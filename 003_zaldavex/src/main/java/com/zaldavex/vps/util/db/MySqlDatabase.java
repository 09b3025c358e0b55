/*
 * Provides the MySQL data access layer for users, groups, hosts, servers, logs, favorites,
 * bookmarks, hardware bindings and per-server sign-on records, all through one JDBC connection
 * held in the inherited connection field. Most methods build SQL text, either inlining values
 * escaped by inputReplace or binding them through a PreparedStatement, run it, and wrap result
 * rows in the matching info objects. Methods that throw DbException first close the connection and
 * clear DatabaseManager.instance, so after any SQL failure this object cannot be used again.
 * checkUpdate migrates an older schema step by step to version 13 and is meant to run before the
 * other queries touch columns added by that path. Save methods look a record up by its key first
 * and then choose INSERT or UPDATE, and autocommit makes each statement of a multi-step method
 * commit on its own.
 */
package com.zaldavex.vps.util.db;

import com.zaldavex.vps.util.SystemConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

/**
 * 描述：
 * 
 * <pre>
 *     MySql db操作类
 * </pre>
 */
public class MySqlDatabase extends DatabaseManager {

	/**
	 * Loaded by name in the no-argument constructor so the driver class is initialized and
	 * registered before DriverManager is asked for a connection; changing it changes which driver
	 * jar must be on the classpath.
	 */
	public static final String DRIVER_CLASS = "com.mysql.jdbc.Driver";
	
	/**
	 * When true, many methods print the SQL text they are about to run to standard output,
	 * followed by an empty line. Nothing in this class sets it, so it stays false unless code in
	 * the same package changes it.
	 */
	boolean debug = false;
	/**
	 * Set once by the no-argument constructor from the configured URL; it picks which
	 * getConnection overload is used and decides whether shutdown sends its command. The other
	 * constructor leaves it false.
	 */
	private boolean localServer = false;

	/**
	 * Wraps a connection supplied by the caller. localServer stays false, so shutdown does
	 * nothing, and the connection's autocommit mode is left exactly as the caller set it.
	 */
	MySqlDatabase(Connection pConnection) {
		connection = pConnection;
	}

	/**
	 * Opens a fresh connection from the database URL held in SystemConfig. The driver class is
	 * loaded first; a missing driver surfaces as ClassNotFoundException and a refused connection
	 * as SQLException, both passed straight to the caller.
	 */
	MySqlDatabase() throws SQLException, ClassNotFoundException {
		Class.forName(DRIVER_CLASS);
		String uriConn = SystemConfig.getAuthentication().getDatabase().getUrl();
		localServer = uriConn.indexOf("jdbc:mysql://localhost") >= 0;
		if (localServer) {
			// Local URLs get a user name and password passed separately; the remote branch relies
			// on the URL alone to carry whatever the driver needs to log in.
			connection = DriverManager.getConnection(uriConn, "root", "<db-password>");
		}
		else {
			connection = DriverManager.getConnection(uriConn);
		}
		// With autocommit on, every statement in this class commits as soon as it runs. Methods
		// that issue several statements, such as deleteUser or assignServers, therefore keep the
		// steps that finished before a failure.
		connection.setAutoCommit(true);
	}

	/**
	 * Sends a CHECKPOINT DEFRAG command and drops its result. Any SQLException is swallowed
	 * without closing the connection, so the caller gets no signal either way.
	 */
	public void checkPoint() {
		try {
			Statement stmt = connection.createStatement();
			ResultSet rs = stmt.executeQuery("CHECKPOINT DEFRAG");
			rs.close();
			stmt.close();
		}
		catch (SQLException ex) {
		}
	}

	/**
	 * Reads the schema version from the first CONFIG row. It returns 0 when the table is empty or
	 * when the query fails, for instance because CONFIG does not exist yet, and checkUpdate treats
	 * 0 as a database that needs the whole upgrade path. Errors here do not close the connection.
	 */
	protected int getDbVersion() {
		ResultSet rst = null;
		Statement stmt = null;
		int version = 0;
		try {
			stmt = connection.createStatement();
			String query = "SELECT VERSION FROM CONFIG";
			if (debug) {
				System.out.println(query + "\n");
			}
			rst = stmt.executeQuery(query);
			if (rst.next()) {
				version = rst.getInt(1);
			}
			rst.close();
			stmt.close();
		}
		catch (SQLException ex) {
		}
		return version;
	}

	/**
	 * Brings the schema to version 13 in numbered steps. The version is read once and every later
	 * block tests that same value with <=, so an older database runs the remaining blocks in
	 * order. Example: a stored version of 5 skips the first five blocks and runs the blocks for 5
	 * through 12, the last of which writes VERSION=13.
	 */
	public void checkUpdate() throws DbException {
		int version = getDbVersion();
		// A database already at 13 or beyond returns here with no statements run and nothing
		// printed.
		if (version >= 13) {
			return;
		}
		ResultSet rst = null;
		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			
			// Reached only when getDbVersion gave 0: creates CONFIG with a single row, adds
			// USER_NO to USERS and back-fills it, then adds SERVER_PORT and SERVER_URI to SERVERS
			// before recording version 1.
			if (version == 0) {           
		      //create table CONFIG, add record:0
			  stmt.executeUpdate("CREATE TABLE CONFIG(VERSION SMALLINT)");
			  stmt.executeUpdate("INSERT INTO CONFIG VALUES(0)");
			  stmt.executeUpdate("ALTER TABLE USERS ADD COLUMN USER_NO CHAR(20) BEFORE USER_ID");
			  rst = stmt.executeQuery("SELECT USER_ID FROM USERS");
			  // A second Statement carries the per-user updates because executing another
			  // statement on stmt would close the ResultSet still being iterated.
			  Statement stmtUser = connection.createStatement();
			  while (rst.next()) {
				  String userId = rst.getString(1);
				  // Each existing user gets a number from getNextId, which increments SEQUENCE on
				  // every call, so users receive distinct consecutive numbers in the order the
				  // SELECT returns them. SEQUENCE must already hold a row, otherwise getNextId
				  // throws and the upgrade stops with its DbException.
				  String extraInfo = new StringBuffer().append("UPDATE USERS SET USER_NO = '").
					append(getNextId()).append("' WHERE USER_ID = '").
					append(inputReplace(userId)).append("'").toString();
				  stmtUser.executeUpdate(extraInfo);
			  }
			  stmtUser.close();
			  stmt.executeUpdate("ALTER TABLE SERVERS ADD COLUMN SERVER_PORT INT DEFAULT 0 BEFORE SERVER_KEY");
			  // Existing servers get a port by type: TELNET 23, SSH 22, TERMINAL_SERVER 3389. Rows
			  // of other types keep the column default of 0.
			  stmt.executeUpdate("UPDATE SERVERS SET SERVER_PORT=23 WHERE SERVER_TYPE='TELNET'");
			  stmt.executeUpdate("UPDATE SERVERS SET SERVER_PORT=22 WHERE SERVER_TYPE='SSH'");
			  stmt.executeUpdate("UPDATE SERVERS SET SERVER_PORT=3389 WHERE SERVER_TYPE='TERMINAL_SERVER'");
			  stmt.executeUpdate("ALTER TABLE SERVERS ADD COLUMN SERVER_URI VARCHAR(250) BEFORE SERVER_KEY");
			  // Each block ends by writing its own version number, recording progress. Because
			  // autocommit is on, statements of a block that ran before a failure stay applied
			  // while VERSION keeps the earlier number, so a rerun starts that block again from
			  // its first statement.
			  stmt.executeUpdate("UPDATE CONFIG SET VERSION=1");
			}
			if (version <= 1) {
				stmt.executeUpdate("ALTER TABLE SERVERS ADD COLUMN PUBLIC_ACCESS CHAR(1) BEFORE STATUS");
				// EXTRA_INFO is dropped and then added again rather than altered in place, so
				// values stored in it are discarded and the new VARCHAR(2000) column is appended
				// at the end of the table.
				stmt.executeUpdate("ALTER TABLE SERVERS DROP COLUMN EXTRA_INFO");
				stmt.executeUpdate("ALTER TABLE SERVERS ADD COLUMN EXTRA_INFO VARCHAR(2000)");
				stmt.executeUpdate("UPDATE CONFIG SET VERSION=2");
			}
			if (version <= 2) {
				// Version 3 moves access rules to groups: GROUPS, USER_GROUP and GROUP_SERVER are
				// created and USER_SERVER is dropped; a USER_SERVER table with sign-on columns is
				// created again at version 10.
				stmt.executeUpdate("CREATE TABLE GROUPS(GROUP_ID CHAR(20),"
					+ "GROUP_NAME CHAR(50),GROUP_DESCRIPTION VARCHAR(250),"
					+ "GROUP_TYPE CHAR(1),STATUS CHAR(1),"
					+ "CREATE_TIME CHAR(20),MODIFY_TIME CHAR(20))");
				stmt.executeUpdate("CREATE TABLE USER_GROUP(USER_ID CHAR(20),"
					+ "GROUP_ID CHAR(20))");
				
				stmt.executeUpdate("CREATE TABLE GROUP_SERVER(GROUP_ID CHAR(20),"
					+ "SERVER_ID CHAR(20))");
				
				stmt.executeUpdate("DROP TABLE USER_SERVER");
				stmt.executeUpdate("UPDATE CONFIG SET VERSION=3");
			}
			if (version <= 3) {
				stmt.executeUpdate("ALTER TABLE GROUPS ADD COLUMN GROUP_FEATURE VARCHAR(20) BEFORE STATUS");
				stmt.executeUpdate("UPDATE CONFIG SET VERSION=4");
			}
			if (version <= 4) {
				stmt.executeUpdate("ALTER TABLE USERS ADD COLUMN CERTIFICATE VARCHAR(4000) BEFORE ACTIVE");
				stmt.executeUpdate("UPDATE CONFIG SET VERSION=5");
			}
			if (version <= 5) {
				stmt.executeUpdate("ALTER TABLE USERS ADD COLUMN PHONE VARCHAR(20) BEFORE QUESTION");
				stmt.executeUpdate("ALTER TABLE USERS ADD COLUMN EXPIRATION VARCHAR(20) BEFORE QUESTION");
				stmt.executeUpdate("UPDATE CONFIG SET VERSION=6");
			}
			if (version <= 6) {
				stmt.executeUpdate("ALTER TABLE USERS ADD COLUMN AUTH_TYPE CHAR(1) BEFORE MASTER_USER");
				stmt.executeUpdate("UPDATE CONFIG SET VERSION=7");
			}
			if (version <= 7) {
				// LAST_NAME is dropped and added again as VARCHAR(200), which discards the last
				// names already stored.
				stmt.executeUpdate("ALTER TABLE USERS DROP COLUMN LAST_NAME");
				stmt.executeUpdate("ALTER TABLE USERS ADD COLUMN LAST_NAME VARCHAR(200) BEFORE FIRST_NAME");
				stmt.executeUpdate("UPDATE CONFIG SET VERSION=8");
			}
			if (version <= 8) {
				// USER_HARDWARE holds one row per user number and hardware id; getUserHardware,
				// getHardwaresByUser and saveUserHardware read and write it.
				stmt.executeUpdate("CREATE TABLE USER_HARDWARE(USER_NO CHAR(20),HARDWARE_ID VARCHAR(40), STATUS CHAR(1), CREATE_TIME CHAR(20))");
				stmt.executeUpdate("ALTER TABLE USERS ADD COLUMN HARDWARE_BINDING CHAR(1) BEFORE ACTIVE");
				stmt.executeUpdate("UPDATE CONFIG SET VERSION=9");
			}
			if (version <= 9) {
				stmt.executeUpdate("CREATE TABLE USER_SERVER(USER_NO CHAR(20),SERVER_ID VARCHAR(20),SSO_USER VARCHAR(256),SSO_PWD VARCHAR(256))");
				stmt.executeUpdate("UPDATE CONFIG SET VERSION=10");
			}
			if (version <= 10) {
				// CRL_NAMES is the column that getDnNames reads and saveDnNames overwrites.
				stmt.executeUpdate("ALTER TABLE CONFIG ADD COLUMN CRL_NAMES VARCHAR(50)");
				stmt.executeUpdate("UPDATE CONFIG SET VERSION=11");
			}
			if (version <= 11) {
				stmt.executeUpdate("CREATE TABLE FAVORITES(FAVORITE_ID CHAR(20),FAVORITE_NAME VARCHAR(50), FAVORITE_URL VARCHAR(300))");
				stmt.executeUpdate("CREATE TABLE USER_FAVORITE(USER_ID CHAR(20),FAVORITE_ID CHAR(20))");
				stmt.executeUpdate("UPDATE CONFIG SET VERSION=12");
			}
			if (version <= 12) {
				stmt.executeUpdate("CREATE TABLE BOOKMARKS(BOOKMARK_ID CHAR(20),BOOKMARK_NAME VARCHAR(50), BOOKMARK_URL VARCHAR(300))");
				stmt.executeUpdate("CREATE TABLE GROUP_BOOKMARK(GROUP_ID CHAR(20),BOOKMARK_ID CHAR(20))");
				stmt.executeUpdate("UPDATE CONFIG SET VERSION=13");
			}
			
			stmt.close();
			// Printed after any upgrade that got this far, whatever version it started from.
			System.out.println("Database upgrade to version: 13");
		}
		catch (SQLException ex) {
			// The connection is closed and the shared instance cleared before the DbException is
			// thrown, so the caller cannot keep using this object after a failed upgrade.
			closeConnection();
			System.out.println("Error in database upgrade: " + ex.getMessage());
			throw new DbException("Error in database upgrade: " + ex.getMessage());
		}
	}

	/**
	 * Looks one user up by USER_NO and returns null when no row matches; if several rows match,
	 * only the first one the database returns is used. The selected column order matches the order
	 * in which saveUser binds UserInfo values 0 to 20.
	 */
	public UserInfo getUserByNo(String pUserNo) throws DbException {
		ResultSet rst = null;
		Statement stmt = null;
		try {
			String query = new StringBuffer().append("SELECT USER_NO,USER_ID,PASSWORD,LAST_NAME,FIRST_NAME,"
					+ "MIDDLE_NAME,EMAIL,PHONE,EXPIRATION,QUESTION,ANSWER,USER_TYPE,"
					+ "AUTH_TYPE,MASTER_USER,USER_PRIVILEGES,USER_SOURCE,CERTIFICATE,"
					+ "HARDWARE_BINDING,ACTIVE,CREATE_TIME,MODIFY_TIME FROM USERS"
					+ " WHERE USER_NO = '").append(inputReplace(pUserNo)).append("'").toString();
			if (debug) {
				System.out.println(query + "\n");
			}
			stmt = connection.createStatement();
			rst = stmt.executeQuery(query);
			UserInfo user = null;
			if (rst.next()) {
				user = new UserInfo(rst);
			}
			rst.close();
			stmt.close();
			return user;
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in getUser: " + ex.getMessage());
		}
	}

	/********************************************************************************************
	 * 用户相关方法
	 * 
	 ********************************************************************************************/
	public UserInfo getUser(String pUserId) throws DbException {
		// Same lookup as getUserByNo but keyed on USER_ID. saveUser calls it to choose between
		// INSERT and UPDATE, so a null result there means the user is written as a new row.
		ResultSet rst = null;
		Statement stmt = null;
		try {
			String query = new StringBuffer().append("SELECT USER_NO,USER_ID,PASSWORD,LAST_NAME,FIRST_NAME,"
					+ "MIDDLE_NAME,EMAIL,PHONE,EXPIRATION,QUESTION,ANSWER,USER_TYPE,"
					+ "AUTH_TYPE,MASTER_USER,USER_PRIVILEGES,USER_SOURCE,CERTIFICATE,"
					+ "HARDWARE_BINDING,ACTIVE,CREATE_TIME,MODIFY_TIME FROM USERS"
					+ " WHERE USER_ID = '").append(inputReplace(pUserId)).append("'").toString();
			if (debug) {
				System.out.println(query + "\n");
			}
			stmt = connection.createStatement();
			rst = stmt.executeQuery(query);
			UserInfo user = null;
			if (rst.next()) {
				user = new UserInfo(rst);
			}
			rst.close();
			stmt.close();
			return user;
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in getUser: " + ex.getMessage());
		}
	}

	/**
	 * Reports whether at least one USERS row has exactly this email. A matched EMAIL equals the
	 * escaped input and so is never NULL, which makes one or more rows give true and none give
	 * false. A null or empty argument becomes '' and matches rows whose email is an empty string.
	 */
	public boolean existEmail(String pEmail) throws DbException {
		ResultSet rst = null;
		Statement stmt = null;
		try {
			String query = new StringBuffer().append("SELECT EMAIL FROM USERS WHERE EMAIL = '").
				append(inputReplace(pEmail)).append("'").toString();
			stmt = connection.createStatement();
			rst = stmt.executeQuery(query);
			String email = null;
			while (rst.next()) {
				email = rst.getString("EMAIL");
			}
			rst.close();
			stmt.close();
			return email != null;
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in existEmail: " + ex.getMessage());
		}
	}

	/********************************************************************************************
	 * 群组相关方法
	 * 
	 ********************************************************************************************/
	public GroupInfo getGroup(String pGroupId) throws DbException {
		// Returns the GROUPS row with this id or null; saveGroup uses the null result to decide on
		// INSERT.
		ResultSet rst = null;
		Statement stmt = null;
		try {
			String query = new StringBuffer().append("SELECT GROUP_ID,GROUP_NAME,GROUP_DESCRIPTION,"
					+ "GROUP_TYPE,GROUP_FEATURE,STATUS,CREATE_TIME,MODIFY_TIME FROM GROUPS WHERE GROUP_ID = '").
					append(inputReplace(pGroupId)).append("'").toString();
			if (debug) {
				System.out.println(query + "\n");
			}
			stmt = connection.createStatement();
			rst = stmt.executeQuery(query);
			GroupInfo group = null;
			if (rst.next()) {
				group = new GroupInfo(rst);
			}
			rst.close();
			stmt.close();
			return group;
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in getGroup: " + ex.getMessage());
		}
	}
	
	/**
	 * Looks the group up by GROUP_NAME; when names repeat, the first row returned wins.
	 */
	public GroupInfo getGroupByName(String pGroupName) throws DbException {
		ResultSet rst = null;
		Statement stmt = null;
		try {
			String query = new StringBuffer().append("SELECT GROUP_ID,GROUP_NAME,GROUP_DESCRIPTION,"
					+ "GROUP_TYPE,GROUP_FEATURE,STATUS,CREATE_TIME,MODIFY_TIME FROM GROUPS WHERE GROUP_NAME = '").
					append(inputReplace(pGroupName)).append("'").toString();
			if (debug) {
				System.out.println(query + "\n");
			}
			stmt = connection.createStatement();
			rst = stmt.executeQuery(query);
			GroupInfo group = null;
			if (rst.next()) {
				group = new GroupInfo(rst);
			}
			rst.close();
			stmt.close();
			return group;
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in getGroup: " + ex.getMessage());
		}
	}
	
	/********************************************************************************************
	 * 服务相关方法
	 * 
	 ********************************************************************************************/
	public HostInfo getHost(String pHostId) throws DbException {
		// Returns one HOSTS row by HOST_ID or null. The column order is the one saveHost binds by
		// index, where values 9 and 10 hold the screen width and height as integers.
		ResultSet rst = null;
		Statement stmt = null;
		try {
			String query = new StringBuffer().append("SELECT HOST_ID, HOST_NAME, HOST_DESC, USER_ID, "
					+ "IP, MAC_ADDRESS, URL, HOST_SECRET, HOST_TYPE, SCREEN_WIDTH, "
					+ "SCREEN_HEIGHT, BEHIND_FIREWALL, SESSION_ID, SECRET_KEY, EXTRA_INA, "
					+ "CONNECTED, STATUS, ACTIVE, CREATE_TIME, MODIFY_TIME "
					+ "FROM HOSTS WHERE HOST_ID = '").
					append(inputReplace(pHostId)).append("'").toString();
			if (debug) {
				System.out.println(query + "\n");
			}
			stmt = connection.createStatement();
			rst = stmt.executeQuery(query);
			HostInfo host = null;
			if (rst.next()) {
				host = new HostInfo(rst);
			}
			rst.close();
			stmt.close();
			return host;
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in getHost: " + ex.getMessage());
		}
	}
	
	/**
	 * Matches USER_ID together with HOST_DESC, not HOST_NAME, so a host is found by its owner and
	 * its description text; the first matching row is returned, or null.
	 */
	public HostInfo getHostByName(String pUserId, String pHostDesc) throws DbException {
		ResultSet rst = null;
		Statement stmt = null;
		try {
			String query = new StringBuffer().append("SELECT HOST_ID, HOST_NAME, HOST_DESC, USER_ID, "
					+ "IP, MAC_ADDRESS, URL, HOST_SECRET, HOST_TYPE, SCREEN_WIDTH, "
					+ "SCREEN_HEIGHT, BEHIND_FIREWALL, SESSION_ID, SECRET_KEY, EXTRA_INA, "
					+ "CONNECTED, STATUS, ACTIVE, CREATE_TIME, MODIFY_TIME "
					+ "FROM HOSTS WHERE USER_ID = '").
					append(inputReplace(pUserId)).
					append("' AND HOST_DESC = '").
					append(inputReplace(pHostDesc)).append("'").toString();
			if (debug) {
				System.out.println(query + "\n");
			}
			stmt = connection.createStatement();
			rst = stmt.executeQuery(query);
			HostInfo host = null;
			if (rst.next()) {
				host = new HostInfo(rst);
			}
			rst.close();
			stmt.close();
			return host;
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in getHostByName: " + ex.getMessage());
		}
	}
	
	/********************************************************************************************
	 * 服务器相关方法
	 * 
	 ********************************************************************************************/
	public ServerInfo getServer(String pServerId) throws DbException {
		// Returns one SERVERS row or null. saveServer relies on that null to choose INSERT, and
		// its column order matches the indexes saveServer binds.
		ResultSet rst = null;
		Statement stmt = null;
		try {
			String query = new StringBuffer().append("SELECT SERVER_ID,SERVER_NAME,SERVER_TYPE,"
					+ "SERVER_DESC,SERVER_URL,SERVER_PORT,SERVER_URI,SERVER_KEY,PUBLIC_ACCESS,STATUS,EXTRA_INFO "
					+ "FROM SERVERS WHERE SERVER_ID = '").
					append(inputReplace(pServerId)).append("'").toString();
			if (debug) {
				System.out.println(query + "\n");
			}
			stmt = connection.createStatement();
			rst = stmt.executeQuery(query);
			ServerInfo server = null;
			if (rst.next()) {
				server = new ServerInfo(rst);
			}
			rst.close();
			stmt.close();
			return server;
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in getServer: " + ex.getMessage());
		}
	}
	
	/********************************************************************************************
	 * 用户硬件绑定相关方法
	 * 
	 ********************************************************************************************/
	public UserHardware getUserHardware(String pUserNo, String pHardwareId) throws DbException {
		// Returns the binding for this user number and hardware id, or null. saveUserHardware
		// passes an id that is already escaped, and this method escapes both values again before
		// inlining them.
		String query = new StringBuffer().append("SELECT USER_NO,HARDWARE_ID,STATUS,CREATE_TIME "
					+ "FROM USER_HARDWARE WHERE USER_NO='").append(inputReplace(pUserNo))
				.append("' AND HARDWARE_ID='").append(inputReplace(pHardwareId)).append("'").toString();
		if (debug) {
			System.out.println(query + "\n");
		}
		try {
			Statement stmt = connection.createStatement();
			ResultSet rst = stmt.executeQuery(query);
			UserHardware userHw = null;
			if (rst.next()) {
				userHw = new UserHardware(rst);
			}
			rst.close();
			stmt.close();
			return userHw;
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in getUserHardware: " + ex.getMessage());
		}
	}
	
	/********************************************************************************************
	 * 用户与登录服务器信息相关方法
	 * 
	 ********************************************************************************************/
	public UserServer getUserServer(String pUserNo, String pServerId) throws DbException {
		// Returns the sign-on record for this user number and server id, or null, which
		// saveUserServer uses to pick INSERT or UPDATE.
		String query = new StringBuffer().append("SELECT USER_NO,SERVER_ID,SSO_USER,SSO_PWD "
				+ "FROM USER_SERVER WHERE USER_NO='").append(inputReplace(pUserNo))
			.append("' AND SERVER_ID='").append(inputReplace(pServerId)).append("'").toString();
		if (debug) {
			System.out.println(query + "\n");
		}
		try {
			Statement stmt = connection.createStatement();
			ResultSet rst = stmt.executeQuery(query);
			UserServer userServer = null;
			if (rst.next()) {
				userServer = new UserServer(rst);
			}
			rst.close();
			stmt.close();
			return userServer;
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in getHardwaresByUser: " + ex.getMessage());
		}
	}
	
	/**
	 * Returns which of the given user ids exist in USERS. The ids are joined into one IN list, so
	 * {"a","b"} becomes IN ('a','b'). An empty array returns an empty set before pUserIds[0] is
	 * read, and repeated ids collapse in the HashSet.
	 */
	public HashSet getUserIds(String[] pUserIds) throws DbException {
		HashSet set = new HashSet();
		StringBuffer buf = new StringBuffer("SELECT USER_ID FROM USERS WHERE USER_ID IN ('");
		try {
			if (pUserIds.length == 0) {
				return set;
			}
			buf.append(inputReplace(pUserIds[0]));
			for (int i = 1; i < pUserIds.length; i++) {
				buf.append("','");
				buf.append(inputReplace(pUserIds[i]));
			}
			buf.append("')");
			if (debug) {
				System.out.println(buf.toString() + "\n"); 
			}
			Statement stmt = connection.createStatement();
			ResultSet rst = stmt.executeQuery(buf.toString());
			while (rst.next()) {
				String userId = rst.getString(1);
				set.add(userId);
			}
			rst.close();
			stmt.close();
			return set;
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in getUserIds: " + ex.getMessage());
		}
	}
	
	/**
	 * Filters the given user numbers down to those whose user is a member of pGroupId, by joining
	 * USERS to USER_GROUP on USER_ID. Example: numbers {"1","2"} where only user 2 is in the group
	 * give {"2"}. An empty array returns an empty set without a query.
	 */
	public HashSet getUserNos(String[] pUserNos, String pGroupId) throws DbException {
		HashSet set = new HashSet();
		StringBuffer buf = new StringBuffer(new StringBuffer().
				append("SELECT USER_NO FROM USERS,USER_GROUP WHERE USERS.USER_ID = USER_GROUP.USER_ID ").
				append("AND GROUP_ID = '").append(inputReplace(pGroupId)).append("' AND USER_NO IN ('").toString());
		try {
			if (pUserNos.length == 0) {
				return set;
			}
			buf.append(inputReplace(pUserNos[0]));
			for (int i = 1; i < pUserNos.length; i++) {
				buf.append("','");
				buf.append(inputReplace(pUserNos[i]));
			}
			buf.append("')");
			if (debug) {
				System.out.println(buf.toString() + "\n");
			}
			Statement stmt = connection.createStatement();
			ResultSet rst = stmt.executeQuery(buf.toString());
			while (rst.next()) {
				String userNo = rst.getString(1);
				set.add(userNo);
			}
			rst.close();
			stmt.close();
			return set;
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in getUserNos: " + ex.getMessage());
		}
	}
	
	/********************************************************************************************
	 * 用户列表相关方法
	 * 
	 ********************************************************************************************/
	public ArrayList getUsers(int pStart, int pRows) throws DbException {
		// Delegates with no filter, so the page is taken from the whole USERS table ordered by
		// USER_ID.
		return getUsers(null, pStart, pRows);
	}
	
	/**
	 * pName is a raw WHERE condition appended as written, not a value, so the caller must pass
	 * valid SQL with its own quoting; null or empty means no filter.
	 */
	public ArrayList getUsers(String pName, int pStart, int pRows) throws DbException {
		ResultSet rst = null;
		Statement stmt = null;
		try {
			String query = "SELECT USER_NO,USER_ID,PASSWORD,LAST_NAME,FIRST_NAME,"
					+ "MIDDLE_NAME,EMAIL,PHONE,EXPIRATION,QUESTION,ANSWER,USER_TYPE,"
					+ "AUTH_TYPE,MASTER_USER,USER_PRIVILEGES,USER_SOURCE,CERTIFICATE,"
					+ "HARDWARE_BINDING,ACTIVE,CREATE_TIME,MODIFY_TIME FROM USERS";
			if (pName != null && pName.length() > 0) {
				query = query + " WHERE " + pName;
			}
			// MySQL LIMIT takes offset then row count: pStart 20 with pRows 10 returns the 21st to
			// 30th users in USER_ID order.
			query = query + " ORDER BY USER_ID LIMIT " + pStart + ", " + pRows;
			if (debug) {
				System.out.println(query + "\n");
			}
			stmt = connection.createStatement();
			rst = stmt.executeQuery(query);
			ArrayList list = new ArrayList();
			while (rst.next()) {
				UserInfo clientSrv = new UserInfo(rst);
				list.add(clientSrv);
			}
			rst.close();
			stmt.close();
			return list;
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in getUsers: " + ex.getMessage());
		}
	}
	
	/**
	 * Loads full user records for a list of user numbers with one IN query; elements must be
	 * Strings because each is cast. An empty list returns at once, since the builder reads element
	 * 0 unconditionally. Results come back in database order, not input order.
	 */
	public ArrayList getUsersByNo(ArrayList pUserNos) throws DbException {
		ArrayList list = new ArrayList();
		if (pUserNos.size() == 0) {
			return list; 
		}
		StringBuffer buf = new StringBuffer("SELECT USER_NO,USER_ID,PASSWORD,LAST_NAME,FIRST_NAME,"
				+ "MIDDLE_NAME,EMAIL,PHONE,EXPIRATION,QUESTION,ANSWER,USER_TYPE,"
				+ "AUTH_TYPE,MASTER_USER,USER_PRIVILEGES,USER_SOURCE,CERTIFICATE,"
				+ "HARDWARE_BINDING,ACTIVE,CREATE_TIME,MODIFY_TIME FROM USERS WHERE USER_NO IN ('");
		try {
			buf.append(inputReplace((String)pUserNos.get(0)));
			for (int i = 1; i < pUserNos.size(); i++) {
				buf.append("','");
				buf.append(inputReplace((String)pUserNos.get(i)));
			}
			buf.append("')");
			if (debug) {
				System.out.println(buf.toString() + "\n");
			}
			Statement stmt = connection.createStatement();
			ResultSet rst = stmt.executeQuery(buf.toString());
			while (rst.next()) {
				UserInfo cUser = new UserInfo(rst);
				list.add(cUser);
			}
			rst.close();
			stmt.close();
			return list; 
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in getUsersByNo: " + ex.getMessage());
		}
	}

	/**
	 * Returns, unpaged, the users whose MASTER_USER is the given id and whose USER_TYPE is 2.
	 */
	public ArrayList getSubuserList(String pMasterUser) throws DbException {
		ResultSet rst = null;
		Statement stmt = null;
		try {
			String query = new StringBuffer().append("SELECT USER_NO,USER_ID,PASSWORD,LAST_NAME,FIRST_NAME,"
					+ "MIDDLE_NAME,EMAIL,PHONE,EXPIRATION,QUESTION,ANSWER,USER_TYPE,"
					+ "AUTH_TYPE,MASTER_USER,USER_PRIVILEGES,USER_SOURCE,CERTIFICATE,"
					+ "HARDWARE_BINDING,ACTIVE,CREATE_TIME,MODIFY_TIME FROM USERS"
					+ " WHERE MASTER_USER='").append(inputReplace(pMasterUser)).append("' AND USER_TYPE=2").toString();
			if (debug) {
				System.out.println(query + "\n");
			}
			stmt = connection.createStatement();
			rst = stmt.executeQuery(query);
			ArrayList list = new ArrayList();
			while (rst.next()) {
				UserInfo clientSrv = new UserInfo(rst);
				list.add(clientSrv);
			}
			rst.close();
			stmt.close();
			return list;
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in getSubuserList: " + ex.getMessage());
		}
	}
	
	/**
	 * Lists the groups the user belongs to through USER_GROUP, sorted by name and paged;
	 * GROUPS.GROUP_ID is qualified because both joined tables have that column.
	 */
	public ArrayList getGroups(String pUserId, int pStart, int pRows) throws DbException {
		ResultSet rst = null;
		Statement stmt = null;
		try {
			// 用户群组列表
			String query = new StringBuffer().append("SELECT GROUPS.GROUP_ID,GROUP_NAME,GROUP_DESCRIPTION,"
					+ "GROUP_TYPE,GROUP_FEATURE,STATUS,CREATE_TIME,MODIFY_TIME FROM GROUPS,USER_GROUP"
					+ " WHERE GROUPS.GROUP_ID = USER_GROUP.GROUP_ID AND USER_ID='").
					append(inputReplace(pUserId)).
					append("' ORDER BY GROUP_NAME LIMIT ").append(pStart).append(", ").append(pRows).toString();
			if (debug) {
				System.out.println(query + "\n");
			}
			stmt = connection.createStatement();
			rst = stmt.executeQuery(query);
			ArrayList list = new ArrayList();
			while (rst.next()) {
				GroupInfo cGroup = new GroupInfo(rst);
				list.add(cGroup);
			}
			rst.close();
			stmt.close();
			return list;
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in getGroupsA: " + ex.getMessage());
		}
	}

	/**
	 * Pages through every group sorted by GROUP_NAME, with the same column order getGroup uses.
	 */
	public ArrayList getGroups(int pStart, int pRows) throws DbException {
		ResultSet rst = null;
		Statement stmt = null;
		try {
			// 群组列表
			String query = new StringBuffer().append("SELECT GROUP_ID,GROUP_NAME,GROUP_DESCRIPTION,"
					+ "GROUP_TYPE,GROUP_FEATURE,STATUS,CREATE_TIME,MODIFY_TIME FROM GROUPS ORDER BY GROUP_NAME "
					+ "LIMIT ").append(pStart).append(", ").append(pRows).toString();
			if (debug) {
				System.out.println(query + "\n");
			}
			stmt = connection.createStatement();
			rst = stmt.executeQuery(query);
			ArrayList list = new ArrayList();
			while (rst.next()) {
				GroupInfo cGroup = new GroupInfo(rst);
				list.add(cGroup);
			}
			rst.close();
			stmt.close();
			return list;
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in getGroups: " + ex.getMessage());
		}
	}
	
	/**
	 * Lists hosts whose HOSTS.USER_ID is the given user, ordered by HOST_DESC and paged.
	 */
	public ArrayList getHosts(String pUserId, int pStart, int pRows) throws DbException {
		ResultSet rst = null;
		Statement stmt = null;
		try {
			// 查询用户客户端列表
			String query = new StringBuffer().append("SELECT HOST_ID, HOST_NAME, HOST_DESC, USER_ID, "
					+ "IP, MAC_ADDRESS, URL, HOST_SECRET, HOST_TYPE, SCREEN_WIDTH, "
					+ "SCREEN_HEIGHT, BEHIND_FIREWALL, SESSION_ID, SECRET_KEY, EXTRA_INA, "
					+ "CONNECTED, STATUS, ACTIVE, CREATE_TIME, MODIFY_TIME FROM HOSTS "
					+ "WHERE USER_ID = '").
					append(inputReplace(pUserId)).
					append("' ORDER BY HOST_DESC LIMIT ").append(pStart).append(", ").append(pRows).toString();
			if (debug) {
				System.out.println(query + "\n");
			}
			stmt = connection.createStatement();
			rst = stmt.executeQuery(query);
			ArrayList list = new ArrayList();
			while (rst.next()) {
				HostInfo client = new HostInfo(rst);
				list.add(client);
			}
			rst.close();
			stmt.close();
			return list;
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in getHostsA: " + ex.getMessage());
		}
	}

	/**
	 * Pages through every host ordered by USER_ID, so one owner's hosts sit together across pages.
	 */
	public ArrayList getHosts(int pStart, int pRows) throws DbException {
		ResultSet rst = null;
		Statement stmt = null;
		try {
			// 查询客户端列表
			String query = new StringBuffer().append("SELECT HOST_ID, HOST_NAME, HOST_DESC, USER_ID, "
					+ "IP, MAC_ADDRESS, URL, HOST_SECRET, HOST_TYPE, SCREEN_WIDTH, "
					+ "SCREEN_HEIGHT, BEHIND_FIREWALL, SESSION_ID, SECRET_KEY, EXTRA_INA, "
					+ "CONNECTED, STATUS, ACTIVE, CREATE_TIME, MODIFY_TIME FROM HOSTS "
					+ "ORDER BY USER_ID LIMIT ").append(pStart).append(
					", ").append(pRows).toString();
			if (debug) {
				System.out.println(query + "\n");
			}
			stmt = connection.createStatement();
			rst = stmt.executeQuery(query);
			ArrayList list = new ArrayList();
			while (rst.next()) {
				HostInfo client = new HostInfo(rst);
				list.add(client);
			}
			rst.close();
			stmt.close();
			return list;
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in getHostsB: "
				+ ex.getMessage());
		}
	}

	/**
	 * Lists hosts reached through USER_HOST rows for the user, that is hosts given to it by
	 * assignHost, rather than hosts it owns through HOSTS.USER_ID.
	 */
	public ArrayList getManagedHosts(String pUserId, int pStart, int pRows) throws DbException {
		ResultSet rst = null;
		Statement stmt = null;
		try {
			// 查询用户管理的客户端列表
			String query = new StringBuffer().append("SELECT HOSTS.HOST_ID, HOST_NAME, HOST_DESC, HOSTS.USER_ID, "
					+ "IP, MAC_ADDRESS, URL, HOST_SECRET, HOST_TYPE, SCREEN_WIDTH, "
					+ "SCREEN_HEIGHT, BEHIND_FIREWALL, SESSION_ID, SECRET_KEY, EXTRA_INA, "
					+ "CONNECTED, STATUS, ACTIVE, CREATE_TIME, MODIFY_TIME "
					+ "FROM HOSTS, USER_HOST WHERE "
					+ "HOSTS.HOST_ID = USER_HOST.HOST_ID AND USER_HOST.USER_ID = '").
					append(inputReplace(pUserId)).
					append("' ORDER BY USER_ID LIMIT ").
					append(pStart).append(", ").append(pRows).toString();
			if (debug) {
				System.out.println(query + "\n");
			}
			stmt = connection.createStatement();
			rst = stmt.executeQuery(query);
			ArrayList list = new ArrayList();
			while (rst.next()) {
				HostInfo client = new HostInfo(rst);
				list.add(client);
			}
			rst.close();
			stmt.close();
			return list;
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in getManagedHosts: "
				+ ex.getMessage());
		}
	}

	public ArrayList getLogs(int pStart, int pRows) throws DbException {
		ResultSet rst = null;
		Statement stmt = null;
		try {
			// No ORDER BY is given, so the query itself does not fix which log rows fall on a
			// given page.
			String query = new StringBuffer().append("SELECT USER_ID, HOST_ID, REMOTE_IP, "
					+ "VISIT_TIME, EVENT FROM LOGS LIMIT ").append(pStart).append(", ").append(pRows).toString();
			if (debug) {
				System.out.println(query + "\n");
			}
			stmt = connection.createStatement();
			rst = stmt.executeQuery(query);
			ArrayList list = new ArrayList();
			while (rst.next()) {
				LogInfo logItem = new LogInfo(rst);
				list.add(logItem);
			}
			rst.close();
			stmt.close();
			return list;
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in getLogs: " + ex.getMessage());
		}
	}

	public ArrayList getLogs(String pUserId, int pStart, int pRows) throws DbException {
		ResultSet rst = null;
		Statement stmt = null;
		try {
			// Newest entries first: with pStart 0 and pRows 20 the caller gets the user's 20
			// latest log rows by VISIT_TIME.
			String query = new StringBuffer().append("SELECT USER_ID, HOST_ID, REMOTE_IP, "
					+ "VISIT_TIME, EVENT FROM LOGS WHERE USER_ID = '").
					append(inputReplace(pUserId)).
					append("' ORDER BY VISIT_TIME DESC LIMIT ").
					append(pStart).append(", ").append(pRows).toString();
			if (debug) {
				System.out.println(query + "\n");
			}
			stmt = connection.createStatement();
			rst = stmt.executeQuery(query);
			ArrayList list = new ArrayList();
			while (rst.next()) {
				LogInfo logItem = new LogInfo(rst);
				list.add(logItem);
			}
			rst.close();
			stmt.close();
			return list;
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in getLogs: " + ex.getMessage());
		}
	}

	/**
	 * pServerType is placed inside IN (...) as written, so it must already be a comma-separated
	 * list of quoted values such as 'SSH','TELNET'; null lists servers of every type.
	 */
	public ArrayList getServers(int pStart, int pRows, String pServerType) throws DbException {
		ResultSet rst = null;
		Statement stmt = null;
		try {
			String query = "SELECT SERVER_ID,SERVER_NAME,SERVER_TYPE,SERVER_DESC,"
					+ "SERVER_URL,SERVER_PORT,SERVER_URI,SERVER_KEY,PUBLIC_ACCESS,STATUS,EXTRA_INFO FROM SERVERS";
			if (pServerType != null) {
				query = query + " WHERE SERVER_TYPE IN (" + pServerType + ")";
			}
			query = query + " ORDER BY SERVER_NAME" + " LIMIT " + pStart + ", " + pRows;
			if (debug) {
				System.out.println(query + "\n");
			}
			stmt = connection.createStatement();
			rst = stmt.executeQuery(query);
			ArrayList list = new ArrayList();
			while (rst.next()) {
				ServerInfo server = new ServerInfo(rst);
				list.add(server);
			}
			rst.close();
			stmt.close();
			return list;
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in getServers: " + ex.getMessage());
		}
	}

	/**
	 * Finds servers the user can reach: SERVERS joins GROUP_SERVER, which joins USER_GROUP for
	 * this user, and GROUPS must have STATUS 'Y'. DISTINCT is needed because a server linked to
	 * two of the user's groups would otherwise come back twice. pServerType follows the same
	 * quoted IN-list rule as getServers.
	 */
	public ArrayList getServersByUser(String pUserId, String pServerType)
			throws DbException {
		ResultSet rst = null;
		Statement stmt = null;
		try {
			// 查询用户可登录的服务器列表
			String query = new StringBuffer().append("SELECT DISTINCT SERVERS.SERVER_ID,SERVER_NAME,SERVER_TYPE,SERVER_DESC,"
					+ "SERVER_URL,SERVER_PORT,SERVER_URI,SERVER_KEY,PUBLIC_ACCESS,SERVERS.STATUS,EXTRA_INFO "
					+ "FROM SERVERS,GROUP_SERVER,USER_GROUP,GROUPS WHERE SERVERS.SERVER_ID=GROUP_SERVER.SERVER_ID "
					+ "AND GROUP_SERVER.GROUP_ID=USER_GROUP.GROUP_ID AND GROUPS.GROUP_ID=USER_GROUP.GROUP_ID "
					+ "AND GROUPS.STATUS = 'Y' "
					+ "AND USER_GROUP.USER_ID = '").
					append(inputReplace(pUserId)).append("'").toString();
			if (pServerType != null) {
				query = query + " AND SERVER_TYPE IN (" + pServerType + ")";
			}
			query = query + " ORDER BY SERVER_NAME";
			if (debug) {
				System.out.println(query + "\n");
			}
			stmt = connection.createStatement();
			rst = stmt.executeQuery(query);
			ArrayList list = new ArrayList();
			// 添加服务器
			while (rst.next()) {
				ServerInfo server = new ServerInfo(rst);
				list.add(server);
			}
			rst.close();
			stmt.close();
			return list;
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in getServerByUser: "
				+ ex.getMessage());
		}
	}

	/**
	 * Lists servers linked to one group. Unlike getServersByUser there is no DISTINCT and no check
	 * of the group's STATUS, and the result is not paged.
	 */
	public ArrayList getServersByGroup(String pGroupId, String pServerType)
			throws DbException {
		ResultSet rst = null;
		Statement stmt = null;
		try {
			// 群组服务器列表
			String query = new StringBuffer().append("SELECT SERVERS.SERVER_ID,SERVER_NAME,SERVER_TYPE,SERVER_DESC,"
					+ "SERVER_URL,SERVER_PORT,SERVER_URI,SERVER_KEY,PUBLIC_ACCESS,STATUS,EXTRA_INFO FROM SERVERS,GROUP_SERVER WHERE "
					+ "SERVERS.SERVER_ID=GROUP_SERVER.SERVER_ID AND GROUP_SERVER.GROUP_ID = '").
					append(inputReplace(pGroupId)).append("'").toString();
			if (pServerType != null) {
				query = query + " AND SERVER_TYPE IN (" + pServerType + ")";
			}
			query = query + " ORDER BY SERVER_NAME";
			if (debug) {
				System.out.println(query + "\n");
			}
			stmt = connection.createStatement();
			rst = stmt.executeQuery(query);
			ArrayList list = new ArrayList();
			// 添加服务器
			while (rst.next()) {
				ServerInfo server = new ServerInfo(rst);
				list.add(server);
			}
			rst.close();
			stmt.close();
			return list;
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in getServerByGroup: "
				+ ex.getMessage());
		}
	}

	/**
	 * Returns email addresses joined with commas, each followed by one, so two users give
	 * "a@x,b@x," and none give an empty string. The group name "public" selects every user and
	 * ignores pGroupId. A NULL email is appended as the text null by Java string concatenation.
	 */
	public String getEmailsByGroup(String pGroupId, String pGroupName) throws DbException {
		ResultSet rst = null;
		Statement stmt = null;
		try {
			String query;
			if (!"public".equals(pGroupName)) {
				// 群组用户邮箱列表
				query = new StringBuffer().append("SELECT EMAIL FROM USERS,USER_GROUP WHERE "
						+ "USERS.USER_ID=USER_GROUP.USER_ID AND USER_GROUP.GROUP_ID = '").append(
						inputReplace(pGroupId)).append("'").toString();
				query = query + " ORDER BY USERS.USER_ID";
			}
			else {
				// 所有用户邮箱列表
				query = "SELECT EMAIL FROM USERS ORDER BY USER_ID";
			}
			stmt = connection.createStatement();
			rst = stmt.executeQuery(query);
			String value = "";
			// 以逗号拼接邮箱
			while (rst.next()) {
				String email = rst.getString("EMAIL");
				value += email + ",";
			}
			rst.close();
			stmt.close();
			return value;
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in getEmailsByGroup: "
				+ ex.getMessage());
		}
	}

	/**
	 * Wraps every SEQUENCE row; getNextId reads and increments the same column.
	 */
	public ArrayList getSequences() throws DbException {
		String query = "SELECT SEQUENCE_ID FROM SEQUENCE";
		if (debug) {
			System.out.println(query + "\n");
		}
		try {
			Statement stmt = connection.createStatement();
			ResultSet rst = stmt.executeQuery(query);
			ArrayList list = new ArrayList();
			while (rst.next()) {
				SequenceInfo prop = new SequenceInfo(rst);
				list.add(prop);
			}
			rst.close();
			stmt.close();
			return list;
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in getSequences: "
				+ ex.getMessage());
		}
	}

	/**
	 * Wraps rows of the VERSION-only query; getDnNames reads VERSION together with CRL_NAMES.
	 */
	public ArrayList getConfigs() throws DbException {
		String query = "SELECT VERSION FROM CONFIG";
		if (debug) {
			System.out.println(query + "\n");
		}
		try {
			Statement stmt = connection.createStatement();
			ResultSet rst = stmt.executeQuery(query);
			ArrayList list = new ArrayList();
			while (rst.next()) {
				ConfigInfo prop = new ConfigInfo(rst);
				list.add(prop);
			}
			rst.close();
			stmt.close();
			return list;
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in getConfigs: " + ex.getMessage());
		}
	}

	/**
	 * Pages through raw GROUP_SERVER links without ORDER BY, so the query does not fix which rows
	 * a page holds.
	 */
	public ArrayList getGroupServers(int pStart, int pRows) throws DbException {
		String query = new StringBuffer().append("SELECT GROUP_ID, SERVER_ID FROM GROUP_SERVER LIMIT ").
			append(pStart).append(", ").append(pRows).toString();
		try {
			if (debug) {
				System.out.println(query + "\n");
			}
			Statement stmt = connection.createStatement();
			ResultSet rst = stmt.executeQuery(query);
			ArrayList list = new ArrayList();
			while (rst.next()) {
				GroupServer groupServer = new GroupServer(rst);
				list.add(groupServer);
			}
			rst.close();
			stmt.close();
			return list;
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in getGroupServers: " + ex.getMessage());
		}
	}

	/**
	 * Pages through raw USER_HOST rows, including the MASTER_USER that made each assignment.
	 */
	public ArrayList getUserHosts(int pStart, int pRows) throws DbException {
		String query = new StringBuffer().append("SELECT USER_ID, HOST_ID, MASTER_USER FROM USER_HOST LIMIT ").
			append(pStart).append(", ").append(pRows).toString();
		try {
			if (debug) {
				System.out.println(query + "\n");
			}
			Statement stmt = connection.createStatement();
			ResultSet rst = stmt.executeQuery(query);
			ArrayList list = new ArrayList();
			while (rst.next()) {
				UserHost userHost = new UserHost(rst);
				list.add(userHost);
			}
			rst.close();
			stmt.close();
			return list;
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in getUserHosts: " + ex.getMessage());
		}
	}

	/**
	 * Pages through raw USER_GROUP membership rows without ordering.
	 */
	public ArrayList getUserGroups(int pStart, int pRows) throws DbException {
		String query = new StringBuffer().append("SELECT USER_ID, GROUP_ID FROM USER_GROUP LIMIT ").
			append(pStart).append(", ").append(pRows).toString();
		try {
			if (debug) {
				System.out.println(query + "\n");
			}
			Statement stmt = connection.createStatement();
			ResultSet rst = stmt.executeQuery(query);
			ArrayList list = new ArrayList();
			while (rst.next()) {
				UserGroup userGroup = new UserGroup(rst);
				list.add(userGroup);
			}
			rst.close();
			stmt.close();
			return list;
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in getUserGroups: " + ex.getMessage());
		}
	}
	
	/**
	 * Lists a user's hardware bindings, paged, with the column order UserHardware is built from.
	 */
	public ArrayList getHardwaresByUser(String pUserNo, int pStart, int pRows) throws DbException {
		String query = new StringBuffer().
			append("SELECT USER_NO,HARDWARE_ID,STATUS,CREATE_TIME FROM USER_HARDWARE WHERE USER_NO='").
			append(inputReplace(pUserNo)).
			append("'  LIMIT ").append(pStart).append(", ").append(pRows).toString();
		try {
			if (debug) {
				System.out.println(query + "\n");
			}
			Statement stmt = connection.createStatement();
			ResultSet rst = stmt.executeQuery(query);
			ArrayList list = new ArrayList();
			while (rst.next()) {
				UserHardware userHw = new UserHardware(rst);
				list.add(userHw);
			}
			rst.close();
			stmt.close();
			return list;
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in getHardwaresByUser: " + ex.getMessage());
		}
	}
	
	/********************************************************************************************
	 * 个人收藏相关方法
	 * 
	 ********************************************************************************************/
	public ArrayList getFavorites(String pUserId) throws DbException {
		// Lists favorites linked to the user through USER_FAVORITE, with no paging or ordering.
		ResultSet rst = null;
		Statement stmt = null;
		try {
			// 用户收藏列表
			String query = new StringBuffer().append("SELECT FAVORITES.FAVORITE_ID, FAVORITES.FAVORITE_NAME, FAVORITES.FAVORITE_URL "
					+ "FROM FAVORITES, USER_FAVORITE WHERE "
					+ "USER_FAVORITE.USER_ID = '").
					append(inputReplace(pUserId)).
					append("' AND FAVORITES.FAVORITE_ID = USER_FAVORITE.FAVORITE_ID").toString();
			stmt = connection.createStatement();
			rst = stmt.executeQuery(query);
			ArrayList list = new ArrayList();
			// 添加收藏项
			while (rst.next()) {
				FavoriteInfo favorite = new FavoriteInfo(rst);
				list.add(favorite);
			}
			rst.close();
			stmt.close();
			return list;
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in getFavorites: "
				+ ex.getMessage());
		}
	}

	/**
	 * Returns one FAVORITES row or null; saveFavorite uses it to choose INSERT or UPDATE.
	 */
	public FavoriteInfo getFavorite(String pFavoriteId) throws DbException {
		ResultSet rst = null;
		Statement stmt = null;
		try {
			String query = new StringBuffer().append("SELECT FAVORITE_ID, FAVORITE_NAME, FAVORITE_URL "
					+ "FROM FAVORITES"
					+ " WHERE FAVORITE_ID = '").
					append(inputReplace(pFavoriteId)).append("'").toString();
			stmt = connection.createStatement();
			rst = stmt.executeQuery(query);
			FavoriteInfo favoriteInfo = null;
			if (rst.next()) {
				favoriteInfo = new FavoriteInfo(rst);
			}
			rst.close();
			stmt.close();
			return favoriteInfo;
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in getFavorite: "
				+ ex.getMessage());
		}
	}
	
	/********************************************************************************************
	 * 群组收藏相关方法
	 * 
	 ********************************************************************************************/
	public ArrayList getBookmarks(String pGroupId) throws DbException {
		// Lists a group's bookmarks unpaged. DISTINCT drops the repeated rows that duplicate
		// GROUP_BOOKMARK links would produce; the paged overload and getBookmarkCount have no
		// DISTINCT and count such duplicates.
		ResultSet rst = null;
		Statement stmt = null;
		try {
			// 群组收藏列表
			String query = new StringBuffer().append("SELECT DISTINCT BOOKMARKS.BOOKMARK_ID, BOOKMARKS.BOOKMARK_NAME, BOOKMARKS.BOOKMARK_URL "
					+ "FROM BOOKMARKS, "
					+ "GROUP_BOOKMARK WHERE "
					+ "GROUP_BOOKMARK.GROUP_ID = '").
					append(inputReplace(pGroupId)).
					append("' AND GROUP_BOOKMARK.BOOKMARK_ID = BOOKMARKS.BOOKMARK_ID").toString();
			stmt = connection.createStatement();
			rst = stmt.executeQuery(query);
			ArrayList list = new ArrayList();
			// 添加收藏项
			while (rst.next()) {
				BookmarkInfo bookmark = new BookmarkInfo(rst);
				list.add(bookmark);
			}
			rst.close();
			stmt.close();
			return list;
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in getBookmarks: "
				+ ex.getMessage());
		}
	}

	public ArrayList getBookmarks(String pGroupId, int pStart, int pRows)
		throws DbException {
		ResultSet rst = null;
		Statement stmt = null;
		try {
			// 群组收藏列表
			String query = new StringBuffer().append("SELECT BOOKMARKS.BOOKMARK_ID, BOOKMARKS.BOOKMARK_NAME, BOOKMARKS.BOOKMARK_URL "
					+ "FROM BOOKMARKS, "
					+ "GROUP_BOOKMARK WHERE "
					+ "GROUP_BOOKMARK.GROUP_ID = '").
					append(inputReplace(pGroupId)).
					append("' AND GROUP_BOOKMARK.BOOKMARK_ID = BOOKMARKS.BOOKMARK_ID").toString();
			// Paging is appended after the join with no ORDER BY, so the query does not fix the
			// order across pages.
			query += " LIMIT " + pStart + ", " + pRows;
			stmt = connection.createStatement();
			rst = stmt.executeQuery(query);
			ArrayList list = new ArrayList();
			// 添加收藏项
			while (rst.next()) {
				BookmarkInfo bookmark = new BookmarkInfo(rst);
				list.add(bookmark);
			}
			rst.close();
			stmt.close();
			return list;
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in getBookmarks: "
				+ ex.getMessage());
		}
	}

	/**
	 * COUNT(*) always yields exactly one row, which is why rst.next() is called without checking
	 * its result; the number is of join rows for the group.
	 */
	public int getBookmarkCount(String pGroupId) throws DbException {
		ResultSet rst = null;
		Statement stmt = null;
		try {
			// 群组收藏数量
			String query = new StringBuffer().append("SELECT COUNT(*) FROM BOOKMARKS, "
					+ "GROUP_BOOKMARK WHERE "
					+ "GROUP_BOOKMARK.GROUP_ID = '").
					append(inputReplace(pGroupId)).append("' AND GROUP_BOOKMARK.BOOKMARK_ID = BOOKMARKS.BOOKMARK_ID").toString();
			stmt = connection.createStatement();
			rst = stmt.executeQuery(query);
			rst.next();
			int count = rst.getInt(1);
			rst.close();
			stmt.close();
			return count;
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in getBookmarkCount: "
				+ ex.getMessage());
		}
	}

	/**
	 * Returns one BOOKMARKS row or null; saveBookmark relies on the null to choose INSERT.
	 */
	public BookmarkInfo getBookmark(String pBookmarkId) throws DbException {
		ResultSet rst = null;
		Statement stmt = null;
		try {
			String query = new StringBuffer().append("SELECT BOOKMARK_ID, BOOKMARK_NAME, BOOKMARK_URL "
					+ "FROM BOOKMARKS WHERE "
					+ "BOOKMARK_ID = '").
					append(inputReplace(pBookmarkId)).append("'").toString();
			stmt = connection.createStatement();
			rst = stmt.executeQuery(query);
			BookmarkInfo bookmark = null;
			if (rst.next()) {
				bookmark = new BookmarkInfo(rst);
			}
			rst.close();
			stmt.close();
			return bookmark;
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in getBookmark: "
				+ ex.getMessage());
		}
	}
	
	/********************************************************************************************
	 * 数据统计相关方法
	 * 
	 ********************************************************************************************/
	public int countSequences() throws DbException {
		// Returns the USERS row count through getUserCount(null), not a count of SEQUENCE rows.
		return getUserCount(null);
	}
	
	/**
	 * pWhere is a raw SQL condition appended after WHERE, so the caller supplies its own quoting;
	 * null or empty counts every user.
	 */
	public int getUserCount(String pWhere) throws DbException {
		ResultSet rst = null;
		Statement stmt = null;
		try {
			// 取用户或客户端数量.
			String query = "SELECT COUNT(*) FROM USERS";
			if (pWhere != null && pWhere.length() > 0) {
				query += " WHERE " + pWhere;
			}
			if (debug) {
				System.out.println(query + "\n");
			}
			stmt = connection.createStatement();
			rst = stmt.executeQuery(query);
			rst.next();
			int count = rst.getInt(1);
			rst.close();
			stmt.close();
			return count;
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in getUserCountA: "
				+ ex.getMessage());
		}
	}

	/**
	 * Counts every GROUPS row regardless of status.
	 */
	public int getGroupCount() throws DbException {
		ResultSet rst = null;
		Statement stmt = null;
		try {
			// 取群组数量.
			String query = "SELECT COUNT(*) FROM GROUPS";
			if (debug) {
				System.out.println(query + "\n");
			}
			stmt = connection.createStatement();
			rst = stmt.executeQuery(query);
			rst.next();
			int count = rst.getInt(1);
			rst.close();
			stmt.close();
			return count;
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in getGroupCountA: "
				+ ex.getMessage());
		}
	}

	/**
	 * Counts USER_GROUP rows for the user, so duplicate membership rows are counted separately.
	 */
	public int getGroupCount(String pUserId) throws DbException {
		ResultSet rst = null;
		Statement stmt = null;
		try {
			// 取用户所属群组数量.
			String query = new StringBuffer().append("SELECT COUNT(*) FROM USER_GROUP WHERE USER_ID = '").
				append(inputReplace(pUserId)).append("'").toString();
			if (debug) {
				System.out.println(query + "\n");
			}
			stmt = connection.createStatement();
			rst = stmt.executeQuery(query);
			rst.next();
			int count = rst.getInt(1);
			rst.close();
			stmt.close();
			return count;
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in getGroupCountB: "
				+ ex.getMessage());
		}
	}

	/**
	 * Counts HOSTS rows, not GROUPS rows.
	 */
	public int countGroups() throws DbException {
		ResultSet rst = null;
		Statement stmt = null;
		try {
			// 取客户端数量.
			String query = "SELECT COUNT(*) FROM HOSTS";
			if (debug) {
				System.out.println(query + "\n");
			}
			stmt = connection.createStatement();
			rst = stmt.executeQuery(query);
			rst.next();
			int count = rst.getInt(1);
			rst.close();
			stmt.close();
			return count;
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in getHostCountB: "
				+ ex.getMessage());
		}
	}

	/**
	 * Counts hosts the user owns through HOSTS.USER_ID; managed hosts assigned through USER_HOST
	 * are not included.
	 */
	public int countUserHosts(String pUserId) throws DbException {
		ResultSet rst = null;
		Statement stmt = null;
		try {
			// 取用户客户端数量.
			String query = new StringBuffer().append("SELECT COUNT(*) FROM HOSTS WHERE USER_ID = '").
				append(inputReplace(pUserId)).append("'").toString();
			if (debug) {
				System.out.println(query + "\n");
			}
			stmt = connection.createStatement();
			rst = stmt.executeQuery(query);
			rst.next();
			int count = rst.getInt(1);
			rst.close();
			stmt.close();
			return count;
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in getHostCountA: "
				+ ex.getMessage());
		}
	}

	/**
	 * Forwards its first argument as the master user and its second as the user id of
	 * getHostCount, so it counts USER_HOST rows whose USER_ID is pHostId and whose MASTER_USER is
	 * pUserId.
	 */
	public int countUserHostsGroups(String pUserId, String pHostId) throws DbException {
		return getHostCount(pUserId, pHostId);
	}

	/**
	 * Counts USER_HOST rows given to pUserId by pMasterUser; note that the master user comes first
	 * in the signature.
	 */
	public int getHostCount(String pMasterUser, String pUserId) throws DbException {
		ResultSet rst = null;
		Statement stmt = null;
		try {
			// 取用户分配的客户端数量.
			String query = new StringBuffer().append("SELECT COUNT(*) FROM USER_HOST WHERE USER_ID = '").
				append(inputReplace(pUserId)).append("'").
				append(" AND MASTER_USER='").append(inputReplace(pMasterUser)).append("'").toString();
			if (debug) {
				System.out.println(query + "\n");
			}
			stmt = connection.createStatement();
			rst = stmt.executeQuery(query);
			rst.next();
			int count = rst.getInt(1);
			rst.close();
			stmt.close();
			return count;
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in getHostCount: "
				+ ex.getMessage());
		}
	}

	/**
	 * Adds the host to the filter. Since assignHost deletes a user and host pair before inserting
	 * it, the pairs written through it leave at most one row, so the result is then 0 or 1.
	 */
	public int getHostCount(String pMasterUser, String pUserId, String pHostId) throws DbException {
		ResultSet rst = null;
		Statement stmt = null;
		try {
			// 取用户分配的客户端数量.
			String query = new StringBuffer().append("SELECT COUNT(*) FROM USER_HOST WHERE USER_ID = '").
				append(inputReplace(pUserId)).append("'").
				append(" AND MASTER_USER='").append(inputReplace(pMasterUser)).
				append("' AND HOST_ID='").append(inputReplace(pHostId)).append("'").toString();
			if (debug) {
				System.out.println(query + "\n");
			}
			stmt = connection.createStatement();
			rst = stmt.executeQuery(query);
			rst.next();
			int count = rst.getInt(1);
			rst.close();
			stmt.close();
			return count;
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in getHostCount: "
				+ ex.getMessage());
		}
	}

	/**
	 * Counts the user's LOGS rows, matching the total behind getLogs(pUserId, ...) paging.
	 */
	public int getLogCount(String pUserId) throws DbException {
		ResultSet rst = null;
		Statement stmt = null;
		try {
			// 取用户日志数量.
			String query = new StringBuffer().append("SELECT COUNT(*) FROM LOGS WHERE USER_ID = '").
				append(inputReplace(pUserId)).append("'").toString();
			if (debug) {
				System.out.println(query + "\n");
			}
			stmt = connection.createStatement();
			rst = stmt.executeQuery(query);
			rst.next();
			int count = rst.getInt(1);
			rst.close();
			stmt.close();
			return count;
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in getLogCount: "
				+ ex.getMessage());
		}
	}

	/**
	 * Counts every server of any type.
	 */
	public int getServerCount() throws DbException {
		ResultSet rst = null;
		Statement stmt = null;
		try {
			// 取服务器数量.
			String query = "SELECT COUNT(*) FROM SERVERS";
			if (debug) {
				System.out.println(query + "\n");
			}
			stmt = connection.createStatement();
			rst = stmt.executeQuery(query);
			rst.next();
			int count = rst.getInt(1);
			rst.close();
			stmt.close();
			return count;
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in getServerCount: "
				+ ex.getMessage());
		}
	}

	/**
	 * pServerType is a single value compared with =, unlike the quoted IN-list that getServers
	 * expects.
	 */
	public int getServerCount(String pServerType) throws DbException {
		ResultSet rst = null;
		Statement stmt = null;
		try {
			// 取服务器数量.
			String query = new StringBuffer().
				append("SELECT COUNT(*) FROM SERVERS WHERE SERVER_TYPE = '").
				append(inputReplace(pServerType)).append("'").toString();
			if (debug) {
				System.out.println(query + "\n");
			}
			stmt = connection.createStatement();
			rst = stmt.executeQuery(query);
			rst.next();
			int count = rst.getInt(1);
			rst.close();
			stmt.close();
			return count;
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in getServerCount: "
				+ ex.getMessage());
		}
	}

	/**
	 * Groups HOSTS by owner and sorts the counts descending, so the first row is the largest.
	 * Example: user a with 3 hosts and user b with 5 gives 5. An empty HOSTS table returns no
	 * groups and the method gives 0.
	 */
	public int getMaxHostPerUser() throws DbException {
		ResultSet rst = null;
		Statement stmt = null;
		try {
			// 取用户服务器最大数.
			String query = "SELECT COUNT(*) CNT FROM HOSTS GROUP BY USER_ID ORDER BY CNT DESC";
			if (debug) {
				System.out.println(query + "\n");
			}
			stmt = connection.createStatement();
			rst = stmt.executeQuery(query);
			int count = 0;
			if (rst.next()) {
				count = rst.getInt(1);
			}
			rst.close();
			stmt.close();
			return count;
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in getMaxHostPerUser: "
				+ ex.getMessage());
		}
	}
	
	/**
	 * 用户流水号相关方法.
	 * 
	 * @return String 用户流水号
	 */
	public synchronized String getNextId() throws DbException {
		// Hands out the next user number. It reads SEQUENCE_ID, increments it in the table, and
		// returns the old value plus one, so a stored 41 becomes 42 and "42" is returned.
		// synchronized serializes calls on this object only. An empty SEQUENCE table makes getInt
		// fail after an unchecked next(), which surfaces as DbException.
		ResultSet rst = null;
		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			String query = "SELECT SEQUENCE_ID FROM SEQUENCE";
			if (debug) {
				System.out.println(query + "\n");
			}
			rst = stmt.executeQuery(query);
			rst.next();
			int val = rst.getInt(1);
			query = "UPDATE SEQUENCE SET SEQUENCE_ID = SEQUENCE_ID + 1";
			if (debug) {
				System.out.println(query + "\n");
			}
			stmt.executeUpdate(query);
			rst.close();
			stmt.close();
			return (new StringBuffer().append(val + 1)).toString();
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in getNextHostId: "
				+ ex.getMessage());
		}
	}
	
	/********************************************************************************************
	 * 群组服务信息相关方法
	 * 
	 ********************************************************************************************/
	public void assignServers(String pGroupId, ArrayList pServerIds) throws DbException {
		// Replaces a group's server links: every existing link is deleted, then the given ids are
		// inserted in one batch. The group id is inlined while each server id is bound as a
		// parameter. With autocommit, a failing batch leaves the group with its old links already
		// deleted.
		PreparedStatement pstmt = null;
		try {
			String query = new StringBuffer().append("DELETE FROM GROUP_SERVER WHERE GROUP_ID='").
				append(inputReplace(pGroupId)).append("'").toString();
			if (debug) {
				System.out.println(query + "\n");
			}
			Statement stmt = connection.createStatement();
			stmt.executeUpdate(query);
			stmt.close();
			String sql = new StringBuffer().append("INSERT INTO GROUP_SERVER (GROUP_ID, SERVER_ID) VALUES ('").
				append(inputReplace(pGroupId)).append("', ?)").toString();
			if (debug) {
				System.out.println(sql + "\n");
			}
			pstmt = connection.prepareStatement(sql);
			for (int i = 0; i < pServerIds.size(); i++) {
				String cServerId = (String)pServerIds.get(i);
				pstmt.setString(1, cServerId);
				pstmt.addBatch();
			}
			pstmt.executeBatch();
			pstmt.close();
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in assignServers: "
				+ ex.getMessage());
		}
	}

	/********************************************************************************************
	 * 群组用户相关方法
	 * 
	 ********************************************************************************************/
	public void assignGroups(String pUserId, ArrayList pGroupIds) throws DbException {
		// Replaces a user's memberships with the given groups plus the group named "public" when
		// it exists. The public id is appended to the caller's own list, so the caller sees it
		// afterwards; if the list already contained that id, two identical rows are inserted.
		PreparedStatement pstmt = null;
		try {
			String query = new StringBuffer().append("DELETE FROM USER_GROUP WHERE USER_ID='").
				append(inputReplace(pUserId)).append("'").toString();
			if (debug) {
				System.out.println(query + "\n");
			}
			Statement stmt = connection.createStatement();
			stmt.executeUpdate(query);
			String defQuery = "SELECT GROUP_ID FROM GROUPS WHERE GROUP_NAME = 'public'";
			if (debug) {
				System.out.println(defQuery + "\n");
			}
			// SQL语句执行
			ResultSet rst = stmt.executeQuery(defQuery);
			// Only the first row is taken, so one "public" id is added even if several groups
			// share that name.
			if (rst.next()) {
				pGroupIds.add(rst.getString(1));
			}
			rst.close();
			stmt.close();
			String sql = new StringBuffer().append("INSERT INTO USER_GROUP (USER_ID, GROUP_ID) VALUES ('").
				append(inputReplace(pUserId)).append("', ?)").toString();
			if (debug) {
				System.out.println(sql + "\n");
			}
			pstmt = connection.prepareStatement(sql);
			// 生成SQL语句
			for (int i = 0; i < pGroupIds.size(); i++) {
				String cGroupId = (String)pGroupIds.get(i);
				pstmt.setString(1, cGroupId);
				pstmt.addBatch();
			}
			pstmt.executeBatch();
			pstmt.close();
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in assignHost: "
				+ ex.getMessage());
		}
	}

	/**
	 * Replaces every membership of the user, including "public", with exactly one group, using
	 * inlined values and a single Statement for both steps.
	 */
	public void assignGroup(String pUserId, String pGroupId) throws DbException {
		try {
			String query = new StringBuffer().append("DELETE FROM USER_GROUP WHERE USER_ID='").
				append(inputReplace(pUserId)).append("'").toString();
			Statement stmt = connection.createStatement();
			stmt.executeUpdate(query);
			String sql = new StringBuffer().append("INSERT INTO USER_GROUP (USER_ID, GROUP_ID) VALUES ('").
				append(inputReplace(pUserId)).append("','").append(inputReplace(pGroupId)).append("')").toString();
			// SQL语句执行
			stmt.executeUpdate(sql);
			stmt.close();
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in assignGroup: "
				+ ex.getMessage());
		}
	}

	/**
	 * Adds users to a group without removing anything first, so a user who is already a member
	 * gets a second identical row. Each list element must be a String id.
	 */
	public void assignUsers(String pGroupId, ArrayList pUserIds) throws DbException {
		PreparedStatement pstmt = null;
		try {
			String sql = new StringBuffer().append("INSERT INTO USER_GROUP (USER_ID, GROUP_ID) VALUES (?, '").
				append(inputReplace(pGroupId)).append("')").toString();
			if (debug) {
				System.out.println(sql + "\n");
			}
			pstmt = connection.prepareStatement(sql);
			for (int i = 0; i < pUserIds.size(); i++) {
				String cUserId = (String)pUserIds.get(i);
				pstmt.setString(1, cUserId);
				pstmt.addBatch();
			}
			pstmt.executeBatch();
			pstmt.close();
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in assignUssers: "
				+ ex.getMessage());
		}
	}

	/**
	 * Removes several users from one group with a single IN delete; the early return is needed
	 * because the builder reads element 0.
	 */
	public void unAssignUsers(String pGroupId, ArrayList pUserIds) throws DbException {
		if (pUserIds.size() == 0) {
			return; // 未选择用户，无需分配.
		}
		try {
			StringBuffer buf = new StringBuffer();
			// 删除数据行.
			buf.append("DELETE FROM USER_GROUP WHERE GROUP_ID = '").append(
				inputReplace(pGroupId)).append("' AND USER_ID IN ('");
			buf.append(inputReplace((String)pUserIds.get(0)));
			for (int i = 1; i < pUserIds.size(); i++) {
				buf.append("','");
				buf.append(inputReplace((String)pUserIds.get(i)));
			}
			buf.append("')");
			if (debug) {
				System.out.println(buf.toString() + "\n");
			}
			Statement stmt = connection.createStatement();
			stmt.executeUpdate(buf.toString());
			stmt.close();
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in assignUssers: "
				+ ex.getMessage());
		}
	}

	/**
	 * Deleting the user and host pair before inserting keeps at most one USER_HOST row per pair
	 * and lets a repeat call change MASTER_USER.
	 */
	public void assignHost(String pUserId, String pHostId, String pMasterUser) throws DbException {
		try {
			String query = new StringBuffer().append("DELETE FROM USER_HOST WHERE USER_ID='").
				append(inputReplace(pUserId)).append("' AND HOST_ID='").
				append(inputReplace(pHostId)).append("'").toString();
			if (debug) {
				System.out.println(query + "\n");
			}
			Statement stmt = connection.createStatement();
			stmt.executeUpdate(query);
			String ins = new StringBuffer().append("INSERT INTO USER_HOST (USER_ID, HOST_ID, MASTER_USER) VALUES ('").
				append(inputReplace(pUserId)).append("', '").append(inputReplace(pHostId)).append("', '").
				append(inputReplace(pMasterUser)).append("')").toString();
			if (debug) {
				System.out.println(ins + "\n");
			}
			stmt.executeUpdate(ins);
			stmt.close();
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in assignHost: "
				+ ex.getMessage());
		}
	}

	/**
	 * Removes every host assignment held by the user, whoever the master user was.
	 */
	public void unAssignHost(String pUserId) throws DbException {
		try {
			String query = new StringBuffer().append("DELETE FROM USER_HOST WHERE USER_ID='").append(inputReplace(pUserId)).append(
				"'").toString();
			if (debug) {
				System.out.println(query + "\n");
			}
			Statement stmt = connection.createStatement();
			stmt.executeUpdate(query);
			stmt.close();
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in unAssignHostA: "
				+ ex.getMessage());
		}
	}

	/**
	 * Removes one user and host assignment, leaving the user's other assignments alone.
	 */
	public void unAssignHost(String pUserId, String pHostId) throws DbException {
		try {
			String query = new StringBuffer().append("DELETE FROM USER_HOST WHERE USER_ID='").append(
				inputReplace(pUserId)).append("' AND HOST_ID='").append(inputReplace(pHostId)).append("'").toString();
			if (debug) {
				System.out.println(query + "\n");
			}
			Statement stmt = connection.createStatement();
			stmt.executeUpdate(query);
			stmt.close();
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in unAssignHostB: "
				+ ex.getMessage());
		}
	}

	/********************************************************************************************
	 * 个人收藏列表相关方法
	 * 
	 ********************************************************************************************/
	public void assignFavorite(String pUserId, String pFavoriteId) throws DbException {
		// Delete-then-insert keeps a single USER_FAVORITE link per user and favorite, so repeating
		// the call adds nothing.
		try {
			String query = new StringBuffer().append("DELETE FROM USER_FAVORITE WHERE USER_ID='").append(
				inputReplace(pUserId)).append("' AND FAVORITE_ID='").append(inputReplace(pFavoriteId)).append("'").toString();
			Statement stmt = connection.createStatement();
			stmt.executeUpdate(query);
			String sql = new StringBuffer().append("INSERT INTO USER_FAVORITE (USER_ID, FAVORITE_ID) VALUES ('").
				append(inputReplace(pUserId)).append("', '").append(inputReplace(pFavoriteId)).append("')").toString();
			// SQL语句执行
			stmt.executeUpdate(sql);
			stmt.close();
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in assignFavorite: "
				+ ex.getMessage());
		}
	}

	/**
	 * Removes every favorite link of the user; the FAVORITES rows themselves stay.
	 */
	public void unAssignFavorite(String pUserId) throws DbException {
		ResultSet rst = null;
		Statement stmt = null;
		try {
			String query = new StringBuffer().append("DELETE FROM USER_FAVORITE WHERE USER_ID='").append(
				inputReplace(pUserId)).append("'").toString();
			stmt = connection.createStatement();
			stmt.executeUpdate(query);
			stmt.close();
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in unAssignFavorite: "
				+ ex.getMessage());
		}
	}

	/********************************************************************************************
	 * 群组收藏列表相关方法
	 * 
	 ********************************************************************************************/
	public void assignBookmark(String pGroupId, String pBookmarkId) throws DbException {
		// Delete-then-insert keeps a single GROUP_BOOKMARK link per group and bookmark, so
		// repeated calls do not create duplicates.
		try {
			String query = new StringBuffer().append("DELETE FROM GROUP_BOOKMARK WHERE GROUP_ID='").
				append(inputReplace(pGroupId)).append("' AND BOOKMARK_ID='").append(inputReplace(pBookmarkId)).append("'").toString();
			Statement stmt = connection.createStatement();
			stmt.executeUpdate(query);
			String sql = new StringBuffer().append("INSERT INTO GROUP_BOOKMARK (GROUP_ID, BOOKMARK_ID) VALUES ('").
				append(inputReplace(pGroupId)).append("', '").
				append(inputReplace(pBookmarkId)).append("')").toString();
			// SQL语句执行
			stmt.executeUpdate(sql);
			stmt.close();
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in assignBookmark: "
				+ ex.getMessage());
		}
	}

	/**
	 * Removes every bookmark link of the group; the BOOKMARKS rows stay.
	 */
	public void unAssignBookmark(String pGroupId) throws DbException {
		try {
			String query = new StringBuffer().append("DELETE FROM GROUP_BOOKMARK WHERE GROUP_ID='").append(
				inputReplace(pGroupId)).append("'").toString();
			Statement stmt = connection.createStatement();
			stmt.executeUpdate(query);
			stmt.close();
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in unAssignBookmark: "
				+ ex.getMessage());
		}
	}

	/********************************************************************************************
	 * 保存操作相关方法
	 * 
	 ********************************************************************************************/
	public void saveUser(UserInfo pUser) throws DbException {
		// Inserts or updates a user keyed on USER_ID. Value i of pUser feeds parameter i+1, in the
		// USERS column order used by the queries above, except that CREATE_TIME and MODIFY_TIME
		// are computed here.
		PreparedStatement pstmt = null;
		ResultSet rst = null;
		try {
			String userNo = pUser.getValue(0);
			// A missing or empty user number is drawn from getNextId and written back into pUser,
			// so after the call the caller's object carries the number that was stored.
			if (userNo == null || userNo.length() == 0) {
				userNo = getNextId();
				pUser.setValue(0, userNo);
			}
			// 若不存在用户则需要添加记录.
			String userId = inputReplace(pUser.getValue(1));
			String createTime = pUser.getValue(19);
			// Value 19 is CREATE_TIME: an existing value is kept, otherwise the current time is
			// formatted with DATE_FORMAT.
			if (createTime == null || createTime.length() == 0) {
				createTime = DATE_FORMAT.format(new Date());
			}
			// MODIFY_TIME is always the current time; value 20 of pUser is never read.
			String modifyTime = DATE_FORMAT.format(new Date());
			// INSERT NEW USER SQL语句生成
			String insert = "INSERT INTO USERS (USER_NO,USER_ID,PASSWORD,LAST_NAME,FIRST_NAME,"
					+ "MIDDLE_NAME,EMAIL,PHONE,EXPIRATION,QUESTION,ANSWER,USER_TYPE,"
					+ "AUTH_TYPE,MASTER_USER,USER_PRIVILEGES,USER_SOURCE,CERTIFICATE,"
					+ "HARDWARE_BINDING,ACTIVE,CREATE_TIME,MODIFY_TIME) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			// UPDATE OLD USER SQL语句生成
			String update = new StringBuffer().append("UPDATE USERS SET USER_NO=?,USER_ID=?,PASSWORD=?,"
					+ "LAST_NAME=?,FIRST_NAME=?,MIDDLE_NAME=?,EMAIL=?,PHONE=?,EXPIRATION=?,QUESTION=?,ANSWER=?,USER_TYPE=?,"
					+ "AUTH_TYPE=?,MASTER_USER=?,USER_PRIVILEGES=?,USER_SOURCE=?,CERTIFICATE=?,"
					+ "HARDWARE_BINDING=?,ACTIVE=?,CREATE_TIME=?,MODIFY_TIME=? WHERE USER_ID='").append(
					userId).append("'").toString();
			// A null result from getUser means no row exists with this id, so INSERT is chosen;
			// otherwise the UPDATE targets that USER_ID.
			UserInfo cUser = getUser(userId);
			String sql = cUser == null ? insert : update;
			// 实施用户更新.
			pstmt = connection.prepareStatement(sql);
			pstmt.setString(1, userNo);
			pstmt.setString(2, userId);
			pstmt.setString(3, pUser.getValue(2));
			pstmt.setString(4, pUser.getValue(3));
			pstmt.setString(5, pUser.getValue(4));
			pstmt.setString(6, pUser.getValue(5));
			pstmt.setString(7, pUser.getValue(6));
			pstmt.setString(8, pUser.getValue(7));
			pstmt.setString(9, pUser.getValue(8));
			pstmt.setString(10, pUser.getValue(9));
			pstmt.setString(11, pUser.getValue(10));
			pstmt.setString(12, pUser.getValue(11));
			pstmt.setString(13, pUser.getValue(12));
			pstmt.setString(14, pUser.getValue(13));
			pstmt.setString(15, pUser.getValue(14));
			pstmt.setString(16, pUser.getValue(15));
			pstmt.setString(17, pUser.getValue(16));
			pstmt.setString(18, pUser.getValue(17));
			pstmt.setString(19, pUser.getValue(18));
			pstmt.setString(20, createTime);
			pstmt.setString(21, modifyTime);
			pstmt.executeUpdate();
			pstmt.close();
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in saveUser: "
				+ ex.getMessage());
		}
	}

	/**
	 * Inserts or updates a group keyed on GROUP_ID; values 0 to 5 feed parameters 1 to 6 in GROUPS
	 * column order, followed by the creation and modification times.
	 */
	public void saveGroup(GroupInfo pGroup) throws DbException {
		ResultSet rst = null;
		PreparedStatement pstmt = null;
		try {
			// 若不存在群组则需要添加记录.
			String groupId = inputReplace(pGroup.getValue(0));
			// Value 6 is CREATE_TIME, kept when present; MODIFY_TIME is always set to the current
			// time.
			String createTime = pGroup.getValue(6);
			if (createTime == null || createTime.length() == 0) {
				createTime = DATE_FORMAT.format(new Date());
			}
			String modifyTime = DATE_FORMAT.format(new Date());
			// INSERT NEW GROUP SQL语句生成
			String insert = "INSERT INTO GROUPS (GROUP_ID,GROUP_NAME,GROUP_DESCRIPTION,GROUP_TYPE,GROUP_FEATURE,STATUS,CREATE_TIME,"
					+ "MODIFY_TIME) VALUES (?,?,?,?,?,?,?,?)";
			// UPDATE OLD GROUP SQL语句生成
			String update = new StringBuffer().append("UPDATE GROUPS SET GROUP_ID=?,GROUP_NAME=?,GROUP_DESCRIPTION=?,"
					+ "GROUP_TYPE=?,GROUP_FEATURE=?,STATUS=?,CREATE_TIME=?,MODIFY_TIME=? WHERE GROUP_ID='").append(
					groupId).append("'").toString();
			GroupInfo cGroup = getGroup(groupId);
			// A null group from getGroup selects INSERT; otherwise the row with that GROUP_ID is
			// updated.
			String sql = cGroup == null || "".equals(cGroup) ? insert : update;
			if (debug) {
				System.out.println("Save Group: " + sql + "\n");
			}
			// 实施群组更新.
			pstmt = connection.prepareStatement(sql);
			pstmt.setString(1, groupId);
			pstmt.setString(2, pGroup.getValue(1));
			pstmt.setString(3, pGroup.getValue(2));
			pstmt.setString(4, pGroup.getValue(3));
			pstmt.setString(5, pGroup.getValue(4));
			pstmt.setString(6, pGroup.getValue(5));
			pstmt.setString(7, createTime);
			pstmt.setString(8, modifyTime);
			pstmt.executeUpdate();
			pstmt.close();
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in saveGroup: "
				+ ex.getMessage());
		}
	}

	/**
	 * Inserts or updates a host keyed on HOST_ID; values 0 to 17 map to parameters 1 to 18 in
	 * HOSTS column order, value 18 is the creation time kept when present, and MODIFY_TIME is
	 * always the current time.
	 */
	public void saveHost(HostInfo pHostInfo) throws DbException {
		ResultSet rst = null;
		PreparedStatement pstmt = null;
		try {
			// 若不存在客户端则需要添加记录.
			String hostId = inputReplace(pHostInfo.getValue(0));
			String createTime = pHostInfo.getValue(18);
			if (createTime == null || createTime.length() == 0) {
				createTime = DATE_FORMAT.format(new Date());
			}
			String modifyTime = DATE_FORMAT.format(new Date());
			// INSERT NEW CLIENT SQL语句生成
			String insert = "INSERT INTO HOSTS (HOST_ID,HOST_NAME,HOST_DESC,USER_ID,IP,MAC_ADDRESS,URL,"
					+ "HOST_SECRET,HOST_TYPE,SCREEN_WIDTH,SCREEN_HEIGHT,BEHIND_FIREWALL,SESSION_ID,SECRET_KEY,EXTRA_INA,CONNECTED,"
					+ "STATUS,ACTIVE,CREATE_TIME,MODIFY_TIME) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			// UPDATE OLD CLIENT SQL语句生成
			String update = new StringBuffer().append("UPDATE HOSTS SET HOST_ID=?,HOST_NAME=?,HOST_DESC=?,"
					+ "USER_ID=?,IP=?,MAC_ADDRESS=?,URL=?,HOST_SECRET=?,HOST_TYPE=?,SCREEN_WIDTH=?,"
					+ "SCREEN_HEIGHT=?,BEHIND_FIREWALL=?,SESSION_ID=?,SECRET_KEY=?,EXTRA_INA=?,CONNECTED=?,"
					+ "STATUS=?,ACTIVE=?,CREATE_TIME=?,MODIFY_TIME=? WHERE HOST_ID='").append(
					hostId).append("'").toString();
			HostInfo cUser = getHost(hostId);
			String sql = cUser == null ? insert : update;
			// 实施客户端更新.
			pstmt = connection.prepareStatement(sql);
			pstmt.setString(1, hostId);
			pstmt.setString(2, pHostInfo.getValue(1));
			pstmt.setString(3, pHostInfo.getValue(2));
			pstmt.setString(4, pHostInfo.getValue(3));
			pstmt.setString(5, pHostInfo.getValue(4));
			pstmt.setString(6, pHostInfo.getValue(5));
			pstmt.setString(7, pHostInfo.getValue(6));
			pstmt.setString(8, pHostInfo.getValue(7));
			pstmt.setString(9, pHostInfo.getValue(8));
			// Values 9 and 10 must be numeric text. Integer.parseInt throws NumberFormatException
			// for null, empty or non-numeric text, which is not an SQLException, so it reaches the
			// caller without the connection being closed.
			pstmt.setInt(10, Integer.parseInt(pHostInfo.getValue(9)));
			pstmt.setInt(11, Integer.parseInt(pHostInfo.getValue(10)));
			pstmt.setString(12, pHostInfo.getValue(11));
			pstmt.setString(13, pHostInfo.getValue(12));
			pstmt.setString(14, pHostInfo.getValue(13));
			pstmt.setString(15, pHostInfo.getValue(14));
			pstmt.setString(16, pHostInfo.getValue(15));
			pstmt.setString(17, pHostInfo.getValue(16));
			pstmt.setString(18, pHostInfo.getValue(17));
			pstmt.setString(19, createTime);
			pstmt.setString(20, modifyTime);
			pstmt.executeUpdate();
			pstmt.close();
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in saveHost: "
				+ ex.getMessage());
		}
	}

	/**
	 * Inserts or updates a favorite keyed on FAVORITE_ID, the first value of pFavorite, with the
	 * name and URL as values 1 and 2.
	 */
	public void saveFavorite(FavoriteInfo pFavorite) throws DbException {
		ResultSet rst = null;
		PreparedStatement pstmt = null;
		try {
			// 若不存在收藏则需要添加记录.
			String groupId = pFavorite.getValue(0);
			// INSERT NEW FAVORITE SQL语句生成
			String insert = "INSERT INTO FAVORITES (FAVORITE_ID,FAVORITE_NAME,FAVORITE_URL) VALUES (?,?,?)";
			// UPDATE OLD FAVORITE SQL语句生成
			String update = new StringBuffer()
			.append("UPDATE FAVORITES SET FAVORITE_ID=?,FAVORITE_NAME=?,FAVORITE_URL=? "
					+ "WHERE FAVORITE_ID='").append(inputReplace(groupId)).append("'").toString();
			FavoriteInfo cFavorite = getFavorite(groupId);
			String sql = cFavorite == null ? insert : update;
			// 实施收藏更新.
			pstmt = connection.prepareStatement(sql);
			pstmt.setString(1, groupId);
			pstmt.setString(2, pFavorite.getValue(1));
			pstmt.setString(3, pFavorite.getValue(2));

			pstmt.executeUpdate();
			pstmt.close();
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in saveFavorite: "
				+ ex.getMessage());
		}
	}

	/**
	 * Inserts or updates a bookmark keyed on BOOKMARK_ID, with name and URL taken from values 1
	 * and 2.
	 */
	public void saveBookmark(BookmarkInfo pBookmark) throws DbException {
		ResultSet rst = null;
		PreparedStatement pstmt = null;
		try {
			// 若不存在收藏则需要添加记录.
			String bookmarkId = pBookmark.getValue(0);
			// INSERT NEW BOOKMARK SQL语句生成
			String insert = "INSERT INTO BOOKMARKS (BOOKMARK_ID,BOOKMARK_NAME,BOOKMARK_URL) VALUES (?,?,?)";
			// UPDATE OLD BOOKMARK SQL语句生成
			String update = new StringBuffer()
			.append("UPDATE BOOKMARKS SET BOOKMARK_ID=?,BOOKMARK_NAME=?,BOOKMARK_URL=? "
					+ "WHERE BOOKMARK_ID='").append(inputReplace(bookmarkId)).append("'").toString();
			BookmarkInfo cBookmark = getBookmark(bookmarkId);
			String sql = cBookmark == null ? insert : update;
			// 实施收藏更新.
			pstmt = connection.prepareStatement(sql);
			pstmt.setString(1, bookmarkId);
			pstmt.setString(2, pBookmark.getValue(1));
			pstmt.setString(3, pBookmark.getValue(2));
			pstmt.executeUpdate();
			pstmt.close();
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in saveBookmark: "
				+ ex.getMessage());
		}
	}

	/**
	 * Appends one LOGS row whose five values are escaped and inlined in column order: user id,
	 * host id, remote address, visit time and event.
	 */
	public void saveLog(LogInfo pUserLog) throws DbException {
		try {
			StringBuffer buf = new StringBuffer();
			buf.append("INSERT INTO LOGS (USER_ID, HOST_ID, REMOTE_IP, VISIT_TIME, EVENT) VALUES ('");
			buf.append(inputReplace(pUserLog.getValue(0)));
			buf.append("', '");
			buf.append(inputReplace(pUserLog.getValue(1)));
			buf.append("', '");
			buf.append(inputReplace(pUserLog.getValue(2)));
			buf.append("', '");
			buf.append(inputReplace(pUserLog.getValue(3)));
			buf.append("', '");
			buf.append(inputReplace(pUserLog.getValue(4)));
			buf.append("')");
			String sql = buf.toString();
			
			// 若未启用日志表，则离开.
			String value = SystemConfig.getSetting("ENABLE_DB_LOG");
			if (value == null || "".equals(value) || "N".equals(value) || "0".equals(value)) {
				return;
			}
			
			if (debug) {
				System.out.println("Save Log: " + sql + "\n");
			}
			Statement stmt = connection.createStatement();
			stmt.executeUpdate(sql);
			stmt.close();
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in saveLog: "
				+ ex.getMessage());
		}
	}

	/**
	 * Inserts or updates a server keyed on SERVER_ID; values 0 to 10 map to parameters 1 to 11 in
	 * SERVERS column order, with the port converted to an int.
	 */
	public void saveServer(ServerInfo pServer) throws DbException {
		PreparedStatement pstmt = null;
		ResultSet rst = null;
		try {
			// 若不存在服务器则需要添加记录.
			String serverId = inputReplace(pServer.getValue(0));
			// An empty or missing port is stored as -1, while "3389" is stored as 3389.
			// Non-numeric text makes Integer.parseInt throw NumberFormatException, which is not
			// caught here.
			int port = -1;
			String portStr = pServer.getValue(5);
			if (portStr != null && portStr.length() > 0) {
				port = Integer.parseInt(portStr);
			}
			// INSERT NEW SERVER SQL语句生成
			String insert = "INSERT INTO SERVERS (SERVER_ID,SERVER_NAME,SERVER_TYPE,SERVER_DESC,"
					+ "SERVER_URL,SERVER_PORT,SERVER_URI,SERVER_KEY,PUBLIC_ACCESS,STATUS,EXTRA_INFO) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
			// UPDATE OLD SERVER SQL语句生成
			String update = new StringBuffer().append("UPDATE SERVERS SET SERVER_ID=?,SERVER_NAME=?,SERVER_TYPE=?,"
					+ "SERVER_DESC=?,SERVER_URL=?,SERVER_PORT=?,SERVER_URI=?,SERVER_KEY=?,PUBLIC_ACCESS=?,"
					+ "STATUS=?,EXTRA_INFO=? WHERE SERVER_ID='").append(serverId).append("'").toString();
			ServerInfo cServer = getServer(serverId);
			String sql = cServer == null || "".equals(cServer) ? insert : update;
			if (debug) {
				System.out.println("Save Server: " + sql + "\n");
			}
			// 实施服务器更新.
			pstmt = connection.prepareStatement(sql);
			pstmt.setString(1, serverId);
			pstmt.setString(2, pServer.getValue(1));
			pstmt.setString(3, pServer.getValue(2));
			pstmt.setString(4, pServer.getValue(3));
			pstmt.setString(5, pServer.getValue(4));
			pstmt.setInt(6, port);
			pstmt.setString(7, pServer.getValue(6));
			pstmt.setString(8, pServer.getValue(7));
			pstmt.setString(9, pServer.getValue(8));
			pstmt.setString(10, pServer.getValue(9));
			pstmt.setString(11, pServer.getValue(10));
			pstmt.executeUpdate();
			pstmt.close();
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in saveLog: "
				+ ex.getMessage());
		}
	}

	/**
	 * Inserts or updates one hardware binding keyed on user number and hardware id; the creation
	 * time is kept when present and otherwise set to now.
	 */
	public void saveUserHardware(UserHardware pHardware) throws DbException {
		PreparedStatement pstmt = null;
		try {
			String userNo = pHardware.getValue(0);
			String hardwareId = inputReplace(pHardware.getValue(1));
			String status = pHardware.getValue(2);
			String createTime = pHardware.getValue(3);
			if (createTime == null || createTime.length() == 0) {
				createTime = DATE_FORMAT.format(new Date());
			}
			// INSERT NEW USER HARDWARE SQL语句生成
			String insert = "INSERT INTO USER_HARDWARE (USER_NO,HARDWARE_ID,STATUS,CREATE_TIME) VALUES (?,?,?,?)";
			// UPDATE OLD USER HARDWARE SQL语句生成
			String update = new StringBuffer().append("UPDATE USER_HARDWARE SET USER_NO=?,HARDWARE_ID=?,"
					+ "STATUS=?,CREATE_TIME=? WHERE USER_NO='").append(inputReplace(userNo)).append("' AND HARDWARE_ID='").
					append(inputReplace(hardwareId)).append("'").toString();
			UserHardware cHardware = getUserHardware(userNo, hardwareId);
			String sql = cHardware == null ? insert : update;
			if (debug) {
				System.out.println("Save User Hardware: " + sql + "\n");
			}
			// 实施用户硬件绑定更新.
			pstmt = connection.prepareStatement(sql);
			pstmt.setString(1, userNo);
			pstmt.setString(2, hardwareId);
			pstmt.setString(3, status);
			pstmt.setString(4, createTime);
			pstmt.execute();
			pstmt.close();
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in saveUserHardware: "
				+ ex.getMessage());
		}
	}

	/**
	 * Inserts or updates the sign-on user and password stored for one user number and server id
	 * pair.
	 */
	public void saveUserServer(UserServer pUserServer) throws DbException {
		PreparedStatement pstmt = null;
		try {
			String userNo = pUserServer.getValue(0);
			String serverId = inputReplace(pUserServer.getValue(1));
			String ssoUser = pUserServer.getValue(2);
			String ssoPwd = pUserServer.getValue(3);
			// INSERT NEW USER SERVER SQL语句生成
			String insert = "INSERT INTO USER_SERVER (USER_NO,SERVER_ID,SSO_USER,SSO_PWD) VALUES (?,?,?,?)";
			// UPDATE OLD USER SERVER SQL语句生成
			String update = new StringBuffer().append("UPDATE USER_SERVER SET USER_NO=?,SERVER_ID=?,"
					+ "SSO_USER=?,SSO_PWD=? WHERE USER_NO='").append(inputReplace(userNo)).append("' AND SERVER_ID='").append(
					serverId).append("'").toString();
			UserServer cHardware = getUserServer(userNo, serverId);
			String sql = cHardware == null ? insert : update;
			if (debug) {
				System.out.println("Save User Server: " + sql + "\n");
			}
			// 实施用户与服务器登录信息更新.
			pstmt = connection.prepareStatement(sql);
			pstmt.setString(1, userNo);
			pstmt.setString(2, serverId);
			pstmt.setString(3, ssoUser);
			pstmt.setString(4, ssoPwd);
			pstmt.execute();
			pstmt.close();
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in saveUserServer: "
				+ ex.getMessage());
		}
	}

	/********************************************************************************************
	 * 删除操作相关方法
	 * 
	 ********************************************************************************************/
	public void deleteUser(String pUserId) throws DbException {
		// Removes a user and what depends on it, in order: host assignments the user made, host
		// assignments it received, its group memberships, hosts it owns, users whose MASTER_USER
		// it is, then the user itself. Autocommit means a failure part-way keeps the earlier
		// deletions.
		try {
			pUserId = inputReplace(pUserId);
			String query = new StringBuffer().append("DELETE FROM USER_HOST WHERE MASTER_USER = '").append(pUserId).append("'").toString();
			if (debug) {
				System.out.println(query + "\n");
			}
			Statement stmt = connection.createStatement();
			stmt.executeUpdate(query);
			query = new StringBuffer().append("DELETE FROM USER_HOST WHERE USER_ID = '").append(pUserId).append("'").toString();
			if (debug) {
				System.out.println(query + "\n");
			}
			stmt.executeUpdate(query);
			query = new StringBuffer().append("DELETE FROM USER_GROUP WHERE USER_ID = '").append(pUserId).append("'").toString();
			if (debug) {
				System.out.println(query + "\n");
			}
			stmt.executeUpdate(query);
			query = new StringBuffer().append("DELETE FROM HOSTS WHERE USER_ID = '").append(pUserId).append("'").toString();
			if (debug) {
				System.out.println(query + "\n");
			}
			stmt.executeUpdate(query);
			query = new StringBuffer().append("DELETE FROM USERS WHERE MASTER_USER = '").append(pUserId).append("'").toString();
			if (debug) {
				System.out.println(query + "\n");
			}
			stmt.executeUpdate(query);
			query = new StringBuffer().append("DELETE FROM USERS WHERE USER_ID = '").append(pUserId).append("'").toString();
			if (debug) {
				System.out.println(query + "\n");
			}
			stmt.executeUpdate(query);
			stmt.close();
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query deleteUser: "
				+ ex.getMessage());
		}
	}

	/**
	 * Removes the group's memberships and server links before the GROUPS row itself, so no
	 * USER_GROUP or GROUP_SERVER row keeps pointing at the removed id.
	 */
	public void deleteGroup(String pGroupId) throws DbException {
		try {
			Statement stmt = connection.createStatement();
			String query = new StringBuffer().append("DELETE FROM USER_GROUP WHERE GROUP_ID = '").append(inputReplace(pGroupId)).append("'").toString();
			if (debug) {
				System.out.println(query + "\n");
			}
			stmt.executeUpdate(query);
			query = new StringBuffer().append("DELETE FROM GROUP_SERVER WHERE GROUP_ID = '").
				append(inputReplace(pGroupId)).append("'").toString();
			if (debug) {
				System.out.println(query + "\n");
			}
			stmt.executeUpdate(query);
			query = new StringBuffer().append("DELETE FROM GROUPS WHERE GROUP_ID = '").append(inputReplace(pGroupId)).append("'").toString();
			if (debug) {
				System.out.println(query + "\n");
			}
			stmt.executeUpdate(query);
			stmt.close();
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in deleteGroup: "
				+ ex.getMessage());
		}
	}

	/**
	 * Removes the host's USER_HOST assignments first and then the HOSTS row.
	 */
	public void deleteHost(String pHostId) throws DbException {
		try {
			String query = new StringBuffer().append("DELETE FROM USER_HOST WHERE HOST_ID = '").
				append(inputReplace(pHostId)).append("'").toString();
			if (debug) {
				System.out.println(query + "\n");
			}
			Statement stmt = connection.createStatement();
			stmt.executeUpdate(query);
			query = new StringBuffer().append("DELETE FROM HOSTS WHERE HOST_ID = '").append(
				inputReplace(pHostId)).append("'").toString();
			if (debug) {
				System.out.println(query + "\n");
			}
			stmt.executeUpdate(query);
			stmt.close();
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in deleteUser: "
				+ ex.getMessage());
		}
	}

	/**
	 * Deletes the SERVERS row and then its GROUP_SERVER links; the id is escaped once up front and
	 * reused in both statements.
	 */
	public void deleteServer(String pServerId) throws DbException {
		try {
			pServerId = inputReplace(pServerId);
			String query = new StringBuffer().append("DELETE FROM SERVERS WHERE SERVER_ID = '").append(pServerId).append("'").toString();
			if (debug) {
				System.out.println(query + "\n");
			}
			Statement stmt = connection.createStatement();
			stmt.executeUpdate(query);
			query = new StringBuffer().append("DELETE FROM GROUP_SERVER WHERE SERVER_ID = '").append(pServerId).append("'").toString();
			if (debug) {
				System.out.println(query + "\n");
			}
			stmt.executeUpdate(query);
			stmt.close();
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in deleteServer: "
				+ ex.getMessage());
		}
	}

	/**
	 * Deletes the favorite and then every USER_FAVORITE link to it.
	 */
	public void deleteFavorite(String pFavoriteId) throws DbException {
		try {
			String query = new StringBuffer().append("DELETE FROM FAVORITES WHERE FAVORITE_ID = '").
				append(inputReplace(pFavoriteId)).append("'").toString();
			Statement stmt = connection.createStatement();
			stmt.executeUpdate(query);
			query = new StringBuffer().append("DELETE FROM USER_FAVORITE WHERE FAVORITE_ID = '").
				append(inputReplace(pFavoriteId)).append("'").toString();
			stmt.executeUpdate(query);
			stmt.close();
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in deleteFavorite: "
				+ ex.getMessage());
		}
	}

	/**
	 * Deletes the bookmark and then every GROUP_BOOKMARK link to it.
	 */
	public void deleteBookmark(String pBookmarkId) throws DbException {
		try {
			Statement stmt = connection.createStatement();
			String query = new StringBuffer().append("DELETE FROM BOOKMARKS WHERE BOOKMARK_ID = '").
				append(inputReplace(pBookmarkId)).append("'").toString();
			stmt.executeUpdate(query);
			query = new StringBuffer().append("DELETE FROM GROUP_BOOKMARK WHERE BOOKMARK_ID = '").
				append(inputReplace(pBookmarkId)).append("'").toString();
			stmt.executeUpdate(query);
			stmt.close();
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in deleteBookmark: "
				+ ex.getMessage());
		}
	}

	/**
	 * Counts FAVORITES rows with this id, 0 when it does not exist; COUNT(*) always returns one
	 * row.
	 */
	public int getFavoriteCount(String pFavoriteId) throws DbException {
		ResultSet rst = null;
		Statement stmt = null;
		try {
			// 取收藏数量.
			String query = new StringBuffer().append("SELECT COUNT(*) FROM FAVORITES WHERE FAVORITE_ID = '").
				append(inputReplace(pFavoriteId)).append("'").toString();
			stmt = connection.createStatement();
			rst = stmt.executeQuery(query);
			rst.next();
			int count = rst.getInt(1);
			rst.close();
			stmt.close();
			return count;
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in getFavoriteCount: "
				+ ex.getMessage());
		}
	}

	/********************************************************************************************
	 * 配置相关方法
	 * 
	 ********************************************************************************************/
	public ConfigInfo getDnNames() throws DbException {
		// Reads VERSION and CRL_NAMES from the first CONFIG row, or returns null when CONFIG is
		// empty.
		ResultSet rst = null;
		Statement stmt = null;
		try {
			String query = "SELECT VERSION, CRL_NAMES FROM CONFIG";
			stmt = connection.createStatement();
			rst = stmt.executeQuery(query);
			ConfigInfo info = null;
			if (rst.next()) {
				info = new ConfigInfo(rst);
			}
			rst.close();
			stmt.close();
			return info;
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in getDnName: "
				+ ex.getMessage());
		}
	}

	/**
	 * Writes value 1 of pConfig, which is CRL_NAMES in the getDnNames column order. The UPDATE has
	 * no WHERE, so every CONFIG row is rewritten; the upgrade path creates a single one.
	 */
	public void saveDnNames(ConfigInfo pConfig) throws DbException {
		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			String value = pConfig.getValue(1);
			stmt.executeUpdate(new StringBuffer().append("UPDATE CONFIG SET CRL_NAMES='").
				append(inputReplace(value)).append("'").toString());
		}
		catch (SQLException ex) {
			closeConnection();
			throw new DbException("Error in database query in saveUserServer: "
				+ ex.getMessage());
		}
	}
	
	/********************************************************************************************
	 * 数据库相关方法
	 * 
	 ********************************************************************************************/
	public void close() {
	}

	/**
	 * Sends SHUTDOWN only for a connection opened against a localhost URL. A failure closes the
	 * connection and is printed, not thrown, so callers cannot tell whether it worked.
	 */
	public void shutdown() {
		if (localServer) {
			try {
				Statement stmt = connection.createStatement();
				stmt.executeUpdate("SHUTDOWN");
				stmt.close();
			}
			catch (SQLException ex) {
				closeConnection();
				System.out.println("Error in shutdown database: "
					+ ex.getMessage());
			}
		}
	}

	/**
	 * Closes the connection, ignoring a failure to close, and clears DatabaseManager.instance so
	 * the shared reference no longer points at this object with its closed connection.
	 */
	private void closeConnection() {
		try {
			connection.close();
		}
		catch (SQLException ex) {
		}
		DatabaseManager.instance = null;
	}

	/**
	 * Escapes a value for inlining inside single quotes. Null or empty input gives an empty
	 * string.
	 */
	public String inputReplace(String str) {
		if (str == null || str.length() == 0) {
			return "";
		}
		// Backslashes are doubled before quotes are escaped; the reverse order would double the
		// backslash just added before each quote. Example: O'Brien\ becomes O\'Brien\\. Leading
		// and trailing spaces are trimmed after escaping, so they never reach the stored value.
		return str.replace("\\", "\\\\").replace("'", "\\'").trim();
	}

	/**
	 * Re-decodes the text and then escapes it the same way as the one-argument version.
	 */
	public String inputReplace(String str, boolean utf8) {
		try {
			// The characters are encoded as ISO-8859-1 bytes and decoded again as GBK. A null str
			// throws NullPointerException inside this try, which is caught and printed, and the
			// null check below then returns an empty string.
			str = new String(str.getBytes("ISO-8859-1"), "GBK");
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		if (str == null || str.length() == 0) {
			return "";
		}
		return str.replace("\\", "\\\\").replace("'", "\\'").trim();
	}
}
