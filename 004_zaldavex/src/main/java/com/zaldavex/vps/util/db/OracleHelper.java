/*
 * Implements the database layer for an Oracle backend. Each public method builds one SQL text,
 * runs it on the JDBC connection held in conn, and either maps the resulting rows into row objects
 * such as UserInfo, GroupInfo, HostInfo and ServerInfo or writes those objects back. Paged reads
 * are written with a MySQL-style LIMIT clause, which replaceLimitSql then rewrites into a nested
 * ROWNUM query. Most string values pass through inputReplace before they are spliced into the SQL
 * text. Every SQLException handler calls closeInternal, which closes the connection and clears
 * DbHelper.helper, and then rethrows the error as DbException; checkUpdate raises the schema to
 * version 13 through a chain of numbered steps.
 */
package com.zaldavex.vps.util.db;

import com.zaldavex.vps.util.VPSConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.regex.Matcher;

/**
 * Database helper class
 */
public class OracleHelper extends DbHelper {
	/**
	 * Driver class name that the no-argument constructor loads with Class.forName, so
	 * DriverManager can find the Oracle driver before it opens the connection.
	 */
	public static final String DRIVER = "oracle.jdbc.driver.OracleDriver";
	
	//for test
	boolean debug = false;

	/**
	 * Database constructor
	 */
	OracleHelper(Connection cn) {
		// Wraps a connection opened elsewhere and leaves its auto-commit setting as the caller
		// made it, unlike the no-argument constructor below.
		this.conn = cn;
	}

	/**
	 * Database constructor
	 */
	OracleHelper() throws SQLException, ClassNotFoundException {
		// Registers the driver class; if the driver is not on the classpath, the caller gets
		// ClassNotFoundException before any connection attempt.
		Class.forName(DRIVER);
		// Only a URL is passed, with no separate user or password, so whatever the connection
		// needs must come from the configured URL.
		conn = DriverManager.getConnection(VPSConfig.getAuthentication().getDb().getUrl());
		// With auto-commit on, each statement commits by itself, so the multi-statement methods
		// below, such as checkUpdate and deleteUser, keep whatever earlier statements finished if
		// a later one fails.
		conn.setAutoCommit(true);
	}
	//将通用SQL转换成Oracle的SQL
	private String replaceLimitSql(final String select, final int start, final int limit){
		// Paging template: the original query, including its ORDER BY, sits in the innermost
		// subquery, so ROWNUM numbers rows that are already sorted and the outer BETWEEN keeps
		// only the wanted window. ORIGSQL, START and LIMIT are filled in below, each with its own
		// replaceFirst, and every result row carries an extra ROW_NUM column after the original
		// columns.
		String result = "select * from (select a.*,rownum row_num from (ORIGSQL) a ) b where b.row_num between START and LIMIT";
		// Only the text before the first lowercase "limit" becomes the inner query; the numbers
		// written after the keyword are discarded and rebuilt from start and limit.
		if(select.indexOf("limit")>=0){
			// quoteReplacement keeps any dollar sign or backslash in the query text from being
			// read as a group reference by replaceFirst.
			result = result.replaceFirst("ORIGSQL", Matcher.quoteReplacement(select.substring(0, select.indexOf("limit"))));
			// ROWNUM starts at 1, so start works as a zero-based offset: start 20 with limit 10
			// gives a lower bound of 21.
			result = result.replaceFirst("START", Integer.toString(start + 1));
			// The upper bound is inclusive, so the window holds exactly limit rows: start 0 with
			// limit 10 gives BETWEEN 1 AND 10, and start 20 with limit 10 gives BETWEEN 21 AND 30.
			result = result.replaceFirst("LIMIT", Integer.toString(start + limit));
		}else if(select.indexOf("LIMIT")>=0){			
			result = result.replaceFirst("ORIGSQL", Matcher.quoteReplacement(select.substring(0, select.indexOf("LIMIT"))));
			result = result.replaceFirst("START", Integer.toString(start + 1));
			result = result.replaceFirst("LIMIT", Integer.toString(start + limit));
		}else{
			// A query with neither spelling of the keyword is not paged: it is returned unchanged
			// and all of its rows come back.
			result = select;
		}
		return result;
	}
	/**
	 * Variant of the rewrite above that selects only the given column list from the numbered rows,
	 * instead of every column plus ROW_NUM; fieldStr is inserted exactly as written.
	 */
	private String replaceLimitSql(final String select, final int start, final int limit, String fieldStr){
		String result = "select FILEDSTR from (select a.*,rownum row_num from (ORIGSQL) a ) b where b.row_num between START and LIMIT";
		if(select.indexOf("limit")>=0){
			result = result.replaceFirst("ORIGSQL", Matcher.quoteReplacement(select.substring(0, select.indexOf("limit"))));
			result = result.replaceFirst("START", Integer.toString(start + 1));
			result = result.replaceFirst("LIMIT", Integer.toString(start + limit));
			// FILEDSTR is replaced last, after START and LIMIT are already gone, so those
			// placeholder words inside fieldStr are not rewritten.
			result = result.replaceFirst("FILEDSTR", fieldStr);
		}else if(select.indexOf("LIMIT")>=0){
			result = result.replaceFirst("ORIGSQL", Matcher.quoteReplacement(select.substring(0, select.indexOf("LIMIT"))));
			result = result.replaceFirst("START", Integer.toString(start + 1));
			result = result.replaceFirst("LIMIT", Integer.toString(start + limit));
			result = result.replaceFirst("FILEDSTR", fieldStr);
		}else{
			result = select;
		}
		return result;
	}
	/**
	 * Checkpoint hook; does nothing for Oracle.
	 */
	@SuppressWarnings("null")
	public void checkPoint() {
	}

	/**
	 * Get internal database version
	 */
	@SuppressWarnings("null")
	protected int getDbVersion() {
		Statement stmt = null;
		int version = 0;
		// Any SQLException is swallowed and the result stays 0, for example when the CONFIG table
		// does not exist yet; checkUpdate treats 0 as a database that has never been versioned.
		try{
			stmt = conn.createStatement();
			String sql = "SELECT VERSION FROM CONFIG";
			if(debug) System.out.println(sql + "\n");
			ResultSet rs = stmt.executeQuery(sql);
			// Only the first CONFIG row is read, and an empty table also leaves the version at 0.
			if(rs.next()){
				version = rs.getInt(1);
			}
			rs.close();
			stmt.close();
		}catch(SQLException e){
		}		
		return version;
	}

	/**
	 * Check database version. If lower then upgrade database
	 * to the latest version. Otherwise return quickly.
	 */
	public void checkUpdate() throws DbException {
		// Check Database version
		int version = getDbVersion();
		// 13 is the newest version the steps below know; a database at that version or above
		// returns at once without any statement being run.
		if(version >= 13) return;
		
		Statement st = null;
		try {
			// Update database if required
			st = conn.createStatement();
			// Version 0, which also covers a failed version read, first creates CONFIG itself, so
			// the later steps have a place to record their progress.
			if(version == 0) {
				st.executeQuery("CREATE TABLE CONFIG(VERSION SMALLINT)");
				// The row starts at 0 and each step below moves it forward: a database read as
				// version 5 runs the steps guarded by <= 5 through <= 12 and ends with VERSION=13.
				st.executeQuery("INSERT INTO CONFIG VALUES(0)");
				
				// Change UserId to UserNo
				st.executeQuery("ALTER TABLE USERS ADD USER_NO CHAR(20)");
				// Backfills USER_NO for every existing user with a fresh value from getNextId, one
				// value per USER_ID.
				ResultSet rs = st.executeQuery("SELECT USER_ID FROM USERS");
				// A second statement is needed because running another statement on st would close
				// rs while the loop is still reading it.
				Statement u = conn.createStatement();
				while(rs.next()) {
					String userId = rs.getString(1);
					// getNextId runs on its own statement, so it does not disturb rs either; the
					// user id is escaped because it is spliced into the UPDATE text.
					u.executeQuery("UPDATE USERS SET USER_NO = '" + getNextId() + "' WHERE USER_ID = '" + inputReplace(userId) + "'");
				}
				u.close();
				
				// Add server_port & server_uri
				st.executeQuery("ALTER TABLE SERVERS ADD SERVER_PORT INT DEFAULT 0");
				st.executeQuery("UPDATE SERVERS SET SERVER_PORT=23 WHERE SERVER_TYPE='TELNET'");
				st.executeQuery("UPDATE SERVERS SET SERVER_PORT=22 WHERE SERVER_TYPE='SSH'");
				st.executeQuery("UPDATE SERVERS SET SERVER_PORT=3389 WHERE SERVER_TYPE='TERMINAL_SERVER'");
				// SERVER_URI is added without a default, so existing servers get a null URI.
				st.executeQuery("ALTER TABLE SERVERS ADD SERVER_URI VARCHAR(250)");
				// Marks step 0 as done before the next guard is tested.
				st.executeQuery("UPDATE CONFIG SET VERSION=1");
			}
			
			// Every later guard uses <=, so from any starting version all remaining steps run in
			// order, and each ends by writing its own number to CONFIG.VERSION.
			if(version <= 1) {
				// Add public_access
				st.executeQuery("ALTER TABLE SERVERS ADD PUBLIC_ACCESS CHAR(1)");
				// EXTRA_INFO is dropped and added again with the wider type, so any values it held
				// are gone after this step.
				st.executeQuery("ALTER TABLE SERVERS DROP COLUMN EXTRA_INFO");
				st.executeQuery("ALTER TABLE SERVERS ADD EXTRA_INFO VARCHAR(2000)");
				st.executeQuery("UPDATE CONFIG SET VERSION=2");
			}
			
			if(version <= 2) {
				// Add groups table
				st.executeQuery("CREATE TABLE GROUPS(GROUP_ID CHAR(20),GROUP_NAME CHAR(50),GROUP_DESCRIPTION VARCHAR(250),GROUP_TYPE CHAR(1),STATUS CHAR(1),CREATE_TIME CHAR(20),MODIFY_TIME CHAR(20))");
				st.executeQuery("CREATE TABLE USER_GROUP(USER_ID CHAR(20),GROUP_ID CHAR(20))");
				st.executeQuery("CREATE TABLE GROUP_SERVER(GROUP_ID CHAR(20),SERVER_ID CHAR(20))");
				// This USER_SERVER table is dropped here and created again with a different layout
				// in the step for version 9.
				st.executeQuery("DROP TABLE USER_SERVER");
				st.executeQuery("UPDATE CONFIG SET VERSION=3");
			}

			if(version <= 3) {
				// Adds the column that getGroup and the other group queries read as GROUP_FEATURE.
				st.executeQuery("ALTER TABLE GROUPS ADD GROUP_FEATURE VARCHAR(20)");
				st.executeQuery("UPDATE CONFIG SET VERSION=4");
			}

			if(version <= 4) {
				// Add certificate
				st.executeQuery("ALTER TABLE USERS ADD CERTIFICATE VARCHAR(4000)");
				st.executeQuery("UPDATE CONFIG SET VERSION=5");
			}
			
			if(version <= 5) {
				// Add phone & expiration
				st.executeQuery("ALTER TABLE USERS ADD PHONE VARCHAR(20)");
				st.executeQuery("ALTER TABLE USERS ADD EXPIRATION VARCHAR(20)");
				st.executeQuery("UPDATE CONFIG SET VERSION=6");
			}
			
			if(version <= 6) {
				// Add auth_type
				st.executeQuery("ALTER TABLE USERS ADD AUTH_TYPE CHAR(1)");
				st.executeQuery("UPDATE CONFIG SET VERSION=7");
			}

			if(version <= 7) {
				// Change Last_name length
				st.executeQuery("ALTER TABLE USERS DROP COLUMN LAST_NAME");
				st.executeQuery("ALTER TABLE USERS ADD LAST_NAME VARCHAR(200)");
				st.executeQuery("UPDATE CONFIG SET VERSION=8");
			}
			
			if(version <= 8) {
				// Add user_hardware
				st.executeQuery("CREATE TABLE USER_HARDWARE(USER_NO CHAR(20),HARDWARE_ID VARCHAR(40), STATUS CHAR(1), CREATE_TIME CHAR(20))");
				st.executeQuery("ALTER TABLE USERS ADD HARDWARE_BINDING CHAR(1)");
				st.executeQuery("UPDATE CONFIG SET VERSION=9");
			}

			if(version <= 9) {
				// Add user_server
				st.executeQuery("CREATE TABLE USER_SERVER(USER_NO CHAR(20),SERVER_ID VARCHAR(20),SSO_USER VARCHAR(256),SSO_PWD VARCHAR(256))");
				st.executeQuery("UPDATE CONFIG SET VERSION=10");
			}
			
			if(version <= 10) {
				// Add crl_names
				st.executeQuery("ALTER TABLE CONFIG ADD CRL_NAMES VARCHAR(50)");
				st.executeQuery("UPDATE CONFIG SET VERSION=11");
			}

			if(version <= 11) {
				// Add favorites
				st.executeQuery("CREATE TABLE FAVORITES(FAVORITE_ID CHAR(20),FAVORITE_NAME VARCHAR(50), FAVORITE_URL VARCHAR(300))");
				st.executeQuery("CREATE TABLE USER_FAVORITE(USER_ID CHAR(20),FAVORITE_ID CHAR(20))");
				st.executeQuery("UPDATE CONFIG SET VERSION=12");
			}

			if(version <= 12) {
				// Add bookmarks
				st.executeQuery("CREATE TABLE BOOKMARKS(BOOKMARK_ID CHAR(20),BOOKMARK_NAME VARCHAR(50), BOOKMARK_URL VARCHAR(300))");
				st.executeQuery("CREATE TABLE GROUP_BOOKMARK(GROUP_ID CHAR(20),BOOKMARK_ID CHAR(20))");
				st.executeQuery("UPDATE CONFIG SET VERSION=13");
			}

			st.close();
			st = null;
			// Reached only after every needed step has succeeded.
			System.out.println("Database upgrade to version: 13");
		} catch(SQLException ex) {
			// Under auto-commit, the steps that finished stay applied and CONFIG.VERSION names the
			// last one, so a later call starts again from the step after that one.
			closeInternal();
			throw new DbException("Error in database upgrade: " + ex.getMessage());
		}
	}

	/**
	* Get UserInfo by UserNo
	*/
	@SuppressWarnings("null")
	public UserInfo getUserByNo(String userNo) throws DbException {
		Statement st = null;
		UserInfo ret = null;
		try {
			// The same column list in the same order appears in getUser, getUsers, getUsersByNo
			// and getSubuserList, so every row handed to UserInfo has the same shape; change them
			// together.
			final String sql = "SELECT USER_NO,USER_ID,PASSWORD,LAST_NAME,FIRST_NAME,MIDDLE_NAME,EMAIL,PHONE,EXPIRATION,QUESTION,ANSWER,USER_TYPE,AUTH_TYPE,MASTER_USER,USER_PRIVILEGES,USER_SOURCE,CERTIFICATE,HARDWARE_BINDING,ACTIVE,CREATE_TIME,MODIFY_TIME FROM USERS WHERE USER_NO = '" + inputReplace(userNo) + "'";
			if(debug) System.out.println(sql + "\n");
			st = conn.createStatement();
			ResultSet rs = st.executeQuery(sql);
			// Only the first matching row is used, and the result is null when no user has this
			// number.
			if(rs.next()) {
				ret = new UserInfo(rs);
			}
			rs.close();
			st.close();
			st = null;
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in getUser: " + ex.getMessage());
		}
		return ret;
	}

	/**
	 * Get UserInfo by ID
	 */
	@SuppressWarnings("null")
	public UserInfo getUser(String userId) throws DbException {
		Statement st = null;
		UserInfo ret = null;
		try {
			// Looks the user up by USER_ID; saveUser treats a null result as a new user and
			// inserts it.
			final String sql = "SELECT USER_NO,USER_ID,PASSWORD,LAST_NAME,FIRST_NAME,MIDDLE_NAME,EMAIL,PHONE,EXPIRATION,QUESTION,ANSWER,USER_TYPE,AUTH_TYPE,MASTER_USER,USER_PRIVILEGES,USER_SOURCE,CERTIFICATE,HARDWARE_BINDING,ACTIVE,CREATE_TIME,MODIFY_TIME FROM USERS WHERE USER_ID = '" + inputReplace(userId) + "'";
			if(debug) System.out.println(sql + "\n");
			st = conn.createStatement();
			ResultSet rs = st.executeQuery(sql);
			if(rs.next()) {
				ret = new UserInfo(rs);
			}
			rs.close();
			st.close();
			st = null;
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in getUser: " + ex.getMessage());
		}
		return ret;
	}

	
	/**
	 * Check whether a user with the given email exists
	 */
	@SuppressWarnings("null")
	public boolean existEmail(String email) throws DbException {
		Statement st = null;
		boolean ret = false;
		try {
			final String sql = "SELECT EMAIL FROM USERS WHERE EMAIL = '" + inputReplace(email) + "'";
			st = conn.createStatement();
			ResultSet rs = st.executeQuery(sql);
			String uid = null;
			// Reads through every matching row, and the answer is true when at least one of them
			// holds a non-null EMAIL.
			while(rs.next()) {
				uid = rs.getString("EMAIL");
			}
			rs.close();
			st.close();
			st = null;
			ret = uid != null ? true : false;
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in existEmail: " + ex.getMessage());
		}
		return ret;
	}

	/**
	 * Get GroupInfo by ID
	 */
	@SuppressWarnings("null")
	public GroupInfo getGroup(String groupId) throws DbException {
		Statement st = null;
		GroupInfo ret = null;
		try {
			// A null result means no group has this id; saveGroup uses that to choose INSERT over
			// UPDATE.
			final String sql = "SELECT GROUP_ID,GROUP_NAME,GROUP_DESCRIPTION,GROUP_TYPE,GROUP_FEATURE,STATUS,CREATE_TIME,MODIFY_TIME FROM GROUPS WHERE GROUP_ID = '" + inputReplace(groupId) + "'";
			if(debug) System.out.println(sql + "\n");
			st = conn.createStatement();
			ResultSet rs = st.executeQuery(sql);
			if(rs.next()) {
				ret = new GroupInfo(rs);
			}
			rs.close();
			st.close();
			st = null;
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in getGroup: " + ex.getMessage());
		}
		return ret;
	}
	
	/**
	 * Get GroupInfo by Group Name
	 */
	@SuppressWarnings("null")
	public GroupInfo getGroupByName(String groupName) throws DbException {
		Statement st = null;
		GroupInfo ret = null;
		try {
			// The name goes through inputReplace, so it is trimmed before the comparison: " public
			// " looks for the group named "public".
			final String sql = "SELECT GROUP_ID,GROUP_NAME,GROUP_DESCRIPTION,GROUP_TYPE,GROUP_FEATURE,STATUS,CREATE_TIME,MODIFY_TIME FROM GROUPS WHERE GROUP_NAME = '" + inputReplace(groupName) + "'";
			if(debug) System.out.println(sql + "\n");
			st = conn.createStatement();
			ResultSet rs = st.executeQuery(sql);
			if(rs.next()) {
				ret = new GroupInfo(rs);
			}
			rs.close();
			st.close();
			st = null;
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in getGroup: " + ex.getMessage());
		}
		return ret;
	}

	/**
	 * Fetches one host by HOST_ID; the same column list in the same order is used by
	 * getHostByName, getHosts and getManagedHosts.
	 */
	@SuppressWarnings("null")
	public HostInfo getHost(String hostId) throws DbException {
		Statement st = null;
		HostInfo ret = null;
		try {
			final String sql = "SELECT HOST_ID, HOST_NAME, HOST_DESC, USER_ID, IP, MAC_ADDRESS, URL, HOST_SECRET, HOST_TYPE, SCREEN_WIDTH, SCREEN_HEIGHT, BEHIND_FIREWALL, SESSION_ID, SECRET_KEY, EXTRA_INA, CONNECTED, STATUS, ACTIVE, CREATE_TIME, MODIFY_TIME FROM HOSTS WHERE HOST_ID = '" + inputReplace(hostId) + "'";
			if(debug) System.out.println(sql + "\n");
			st = conn.createStatement();
			ResultSet rs = st.executeQuery(sql);
			// saveHost reads a null result as a new host and inserts it.
			if(rs.next()) {
				ret = new HostInfo(rs);
			}
			rs.close();
			st.close();
			st = null;
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in getHost: " + ex.getMessage());
		}
		return ret;
	}

	/**
	 * Fetches a host by the pair of owner and HOST_DESC, so two users can each have a host with
	 * the same description.
	 */
	@SuppressWarnings("null")
	public HostInfo getHostByName(String userId, String hostDesc) throws DbException {
		Statement st = null;
		HostInfo ret = null;
		try {
			final String sql = "SELECT HOST_ID, HOST_NAME, HOST_DESC, USER_ID, IP, MAC_ADDRESS, URL, HOST_SECRET, HOST_TYPE, SCREEN_WIDTH, SCREEN_HEIGHT, BEHIND_FIREWALL, SESSION_ID, SECRET_KEY, EXTRA_INA, CONNECTED, STATUS, ACTIVE, CREATE_TIME, MODIFY_TIME FROM HOSTS WHERE USER_ID = '" + inputReplace(userId) + "' AND HOST_DESC = '" + inputReplace(hostDesc) + "'";
			if(debug) System.out.println(sql + "\n");
			st = conn.createStatement();
			ResultSet rs = st.executeQuery(sql);
			// Only the first match is returned when the pair occurs more than once.
			if(rs.next()) {
				ret = new HostInfo(rs);
			}
			rs.close();
			st.close();
			st = null;
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in getHostByName: " + ex.getMessage());
		}
		return ret;
	}

	/**
	 * Get ServerInfo by server_Id
	 */
	@SuppressWarnings("null")
	public ServerInfo getServer(String serverId) throws DbException {
		Statement st = null;
		ServerInfo ret = null;
		try {
			// saveServer calls this to decide between INSERT and UPDATE; the column list matches
			// the other server queries.
			final String sql = "SELECT SERVER_ID,SERVER_NAME,SERVER_TYPE,SERVER_DESC,SERVER_URL,SERVER_PORT,SERVER_URI,SERVER_KEY,PUBLIC_ACCESS,STATUS,EXTRA_INFO FROM SERVERS WHERE SERVER_ID = '" + inputReplace(serverId) + "'";
			if(debug) System.out.println(sql + "\n");
			st = conn.createStatement();
			ResultSet rs = st.executeQuery(sql);
			if(rs.next()) {
				ret = new ServerInfo(rs);
			}
			rs.close();
			st.close();
			st = null;
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in getServer: " + ex.getMessage());
		}
		return ret;
	}
	
	/**
	 * Get UserHardware
	 * 
	 */
	public UserHardware getUserHardware(String userNo, String hardwareId) throws DbException {
		Statement st = null;
		// Both parts of the key are escaped, and a null result tells saveUserHardware that the
		// pair is not stored yet.
		final String sql = "SELECT USER_NO,HARDWARE_ID,STATUS,CREATE_TIME FROM USER_HARDWARE WHERE USER_NO='"+inputReplace(userNo)+"' AND HARDWARE_ID='"+inputReplace(hardwareId)+"'";
		if(debug) System.out.println(sql + "\n");
		try{
			st = conn.createStatement();
			ResultSet rs = st.executeQuery(sql);
			UserHardware ret = null;

			if(rs.next()) {
				ret = new UserHardware(rs);
			}

			rs.close();
			st.close();
			return ret;
		}catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in getUserHardware: " + ex.getMessage());
		}
	}

	/**
	 * Get UserServer
	 * 
	 */
	public UserServer getUserServer(String userNo, String serverId) throws DbException {
		Statement st = null;
		// A null result tells saveUserServer to insert instead of update.
		final String sql = "SELECT USER_NO,SERVER_ID,SSO_USER,SSO_PWD FROM USER_SERVER WHERE USER_NO='"+inputReplace(userNo)+"' AND SERVER_ID='"+inputReplace(serverId)+"'";
		if(debug) System.out.println(sql + "\n");
		try{
			st = conn.createStatement();
			ResultSet rs = st.executeQuery(sql);
			UserServer ret = null;

			if(rs.next()) {
				ret = new UserServer(rs);
			}

			rs.close();
			st.close();
			return ret;
		}catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in getHardwaresByUser: " + ex.getMessage());
		}
	}

	/**
	 * Returns the subset of the given ids that exist in USERS; duplicates in the input collapse in
	 * the set and unknown ids are simply absent.
	 */
	public HashSet<String> getUserIds(String[] user) throws DbException {
		HashSet<String> ret = new HashSet<String>();
		StringBuffer sql = new StringBuffer("SELECT USER_ID FROM USERS WHERE USER_ID IN ('");
		Statement st = null;
		try{
			// An empty array returns an empty set without running a query.
			if (user.length == 0) {
			    return ret;
			}
			// Produces the list 'a','b','c': the opening quote is already in the prefix, each
			// later id adds a closing quote, a comma and an opening quote, and the final quote and
			// parenthesis follow the loop.
			sql.append(inputReplace(user[0]));
			for (int i=1; i<user.length; i++) {
				sql.append("','");
				sql.append(inputReplace(user[i]));
			}
			sql.append("')");
			
			if(debug) System.out.println(sql.toString() + "\n");
			st = conn.createStatement();
			ResultSet rs = st.executeQuery(sql.toString());
			while(rs.next()) {
			    String userId = rs.getString(1);
			    ret.add(userId);
			}
			rs.close();
			st.close();
			return ret;
		}catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in getUserIds: " + ex.getMessage());
		}		
	}

	/**
	 * Keeps only those of the given user numbers whose user belongs to groupId, joining USERS to
	 * USER_GROUP on USER_ID.
	 */
	public HashSet<String> getUserNos(String[] user, String groupId) throws DbException {
		HashSet<String> ret = new HashSet<String>();
		StringBuffer sql = new StringBuffer("SELECT USER_NO FROM USERS,USER_GROUP WHERE USERS.USER_ID = USER_GROUP.USER_ID AND GROUP_ID = '" + inputReplace(groupId) + "' AND USER_NO IN ('");
		Statement st = null;
		try{
			// An empty array returns an empty set before any query is run.
			if (user.length == 0) {
			    return ret;
			}
			sql.append(inputReplace(user[0]));
			for (int i=1; i<user.length; i++) {
				sql.append("','");
				sql.append(inputReplace(user[i]));
			}
			sql.append("')");
			
			if(debug) System.out.println(sql.toString() + "\n");
			st = conn.createStatement();
			ResultSet rs = st.executeQuery(sql.toString());
			while(rs.next()) {
			    String userNo = rs.getString(1);
			    ret.add(userNo);
			}
			rs.close();
			st.close();
			return ret;
		}catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in getUserNos: " + ex.getMessage());
		}		

		
	}


	
	
	/**
	 * Pages over all users with no filter.
	 */
	public ArrayList<UserInfo> getUsers(int start, int count) throws DbException {
		return getUsers(null, start, count);
	}

	/**
	 * Get Users
	 * start and count are one-based inclusive index
	 */
	@SuppressWarnings("null")
	public ArrayList<UserInfo> getUsers(String where, int start, int count) throws DbException {
		Statement st = null;
		try {
			String sqlStr = "SELECT USER_NO,USER_ID,PASSWORD,LAST_NAME,FIRST_NAME,MIDDLE_NAME,EMAIL,PHONE,EXPIRATION,QUESTION,ANSWER,USER_TYPE,AUTH_TYPE,MASTER_USER,USER_PRIVILEGES,USER_SOURCE,CERTIFICATE,HARDWARE_BINDING,ACTIVE,CREATE_TIME,MODIFY_TIME FROM USERS";
			// where is appended as raw SQL, so the caller must pass a complete, already escaped
			// condition; null or empty means no filter.
			if(where != null && where.length() > 0) {
				sqlStr += " WHERE " + where;
			}
			// This LIMIT text never reaches the database: replaceLimitSql cuts it off and rebuilds
			// the window as ROWNUM bounds, so start 0 with count 25 returns users 1 to 25 in
			// USER_ID order.
			sqlStr += " ORDER BY USER_ID "+"LIMIT "+start+", "+count;
			sqlStr = replaceLimitSql(sqlStr, start, count);
			if(debug) System.out.println(sqlStr + "\n");
			st = conn.createStatement();

			ResultSet rs = st.executeQuery(sqlStr);
			ArrayList<UserInfo> ret = new ArrayList<UserInfo>();

			while(rs.next()) {
				ret.add(new UserInfo(rs));
			}
			rs.close();
			st.close();
			st = null;
			return ret;
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in getUsers: " + ex.getMessage());
		}
	}


	
	/**
	 * Get UserInfo by UserNo
	 */
	@SuppressWarnings("null")
	public ArrayList<UserInfo> getUsersByNo(ArrayList<String> lstUserNo) throws DbException {
		ArrayList<UserInfo> ret = new ArrayList<UserInfo>();
		// An empty list returns an empty result without a query.
		if(lstUserNo.size() == 0){
			return ret;
		}
		Statement st = null;
		StringBuffer sql = new StringBuffer("SELECT USER_NO,USER_ID,PASSWORD,LAST_NAME,FIRST_NAME,MIDDLE_NAME,EMAIL,PHONE,EXPIRATION,QUESTION,ANSWER,USER_TYPE,AUTH_TYPE,MASTER_USER,USER_PRIVILEGES,USER_SOURCE,CERTIFICATE,HARDWARE_BINDING,ACTIVE,CREATE_TIME,MODIFY_TIME FROM USERS WHERE USER_NO IN ('");
		try {
			// Builds the same quoted IN list as getUserIds; rows come back in database order, not
			// in the order of lstUserNo, and numbers with no user are left out.
			sql.append(inputReplace(lstUserNo.get(0)));
			for (int i=1; i<lstUserNo.size(); i++) {
				sql.append("','");
				sql.append(inputReplace(lstUserNo.get(i)));
			}
			sql.append("')");
			if(debug) System.out.println(sql.toString() + "\n");
			st = conn.createStatement();
			ResultSet rs = st.executeQuery(sql.toString());
			while(rs.next()) {
				ret.add(new UserInfo(rs));
			}
			rs.close();
			st.close();
			st = null;
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in getUsersByNo: " + ex.getMessage());
		}
		return ret;
	}

	/**
	 * Get SubuserList By Master User
	 */
	@SuppressWarnings("null")
	public ArrayList<UserInfo> getSubuserList(String masterUser) throws DbException {
		Statement st = null;
		try {
			// Sub-users are the USERS rows whose MASTER_USER is the given id and whose USER_TYPE
			// is 2; the result is neither paged nor ordered.
			String sqlStr = "SELECT USER_NO,USER_ID,PASSWORD,LAST_NAME,FIRST_NAME,MIDDLE_NAME,EMAIL,PHONE,EXPIRATION,QUESTION,ANSWER,USER_TYPE,AUTH_TYPE,MASTER_USER,USER_PRIVILEGES,USER_SOURCE,CERTIFICATE,HARDWARE_BINDING,ACTIVE,CREATE_TIME,MODIFY_TIME FROM USERS WHERE MASTER_USER='"+inputReplace(masterUser)+"' AND USER_TYPE=2";
			if(debug) System.out.println(sqlStr + "\n");
			st = conn.createStatement();
			ResultSet rs = st.executeQuery(sqlStr);
			ArrayList<UserInfo> ret = new ArrayList<UserInfo>();
			while(rs.next()) {
				ret.add(new UserInfo(rs));
			}
			rs.close();
			st.close();
			st = null;
			return ret;
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in getSubuserList: " + ex.getMessage());
		}
	}



	/**
	 * Get Groups By UserId
	 */
	@SuppressWarnings("null")
	public ArrayList<GroupInfo> getGroups(String userId,int start, int count) throws DbException {
		Statement st = null;
		try {
			// GROUP_ID is qualified because both GROUPS and USER_GROUP have it, while the other
			// selected columns exist only in GROUPS, as checkUpdate creates them.
			String sqlStr = "SELECT GROUPS.GROUP_ID,GROUP_NAME,GROUP_DESCRIPTION,GROUP_TYPE,GROUP_FEATURE,STATUS,CREATE_TIME,MODIFY_TIME FROM GROUPS,USER_GROUP WHERE GROUPS.GROUP_ID = USER_GROUP.GROUP_ID AND USER_ID='"+inputReplace(userId)+"' ORDER BY GROUP_NAME "+"LIMIT "+start+", "+count;
			sqlStr = replaceLimitSql(sqlStr, start, count);		
			if(debug) System.out.println(sqlStr + "\n");
			st = conn.createStatement();
			ResultSet rs = st.executeQuery(sqlStr);
			ArrayList<GroupInfo> ret = new ArrayList<GroupInfo>();

			while(rs.next()) {
				ret.add(new GroupInfo(rs));
			}
			rs.close();
			st.close();
			st = null;
			return ret;
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in getGroupsA: " + ex.getMessage());
		}		
	}


	/**
	 * Get Groups
	 * start and count are one-based inclusive index
	 */
	@SuppressWarnings("null")
	public ArrayList<GroupInfo> getGroups(int start, int count) throws DbException {
		Statement st = null;
		try {
			// All groups, sorted by name, one window at a time.
			String sqlStr = "SELECT GROUP_ID,GROUP_NAME,GROUP_DESCRIPTION,GROUP_TYPE,GROUP_FEATURE,STATUS,CREATE_TIME,MODIFY_TIME FROM GROUPS ORDER BY GROUP_NAME "+"LIMIT "+start+", "+count;
			sqlStr = replaceLimitSql(sqlStr, start, count);
			if(debug) System.out.println(sqlStr + "\n");
			st = conn.createStatement();
			ResultSet rs = st.executeQuery(sqlStr);
			ArrayList<GroupInfo> ret = new ArrayList<GroupInfo>();

			while(rs.next()) {
				ret.add(new GroupInfo(rs));
			}
			rs.close();
			st.close();
			st = null;
			return ret;
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in getGroups: " + ex.getMessage());
		}
	}

	/**
	 * Hosts owned by the user through HOSTS.USER_ID, sorted by description and paged.
	 */
	@SuppressWarnings("null")
	public ArrayList<HostInfo> getHosts(String userId, int start, int count) throws DbException {
		Statement st = null;
		try {
			String sqlStr = "SELECT HOST_ID, HOST_NAME, HOST_DESC, USER_ID, IP, MAC_ADDRESS, URL, HOST_SECRET, HOST_TYPE, SCREEN_WIDTH, SCREEN_HEIGHT, BEHIND_FIREWALL, SESSION_ID, SECRET_KEY, EXTRA_INA, CONNECTED, STATUS, ACTIVE, CREATE_TIME, MODIFY_TIME FROM HOSTS WHERE USER_ID = '"+inputReplace(userId)+"' ORDER BY HOST_DESC LIMIT "+start+", "+count;
			sqlStr = replaceLimitSql(sqlStr, start, count);
			if(debug) System.out.println(sqlStr + "\n");
			st = conn.createStatement();
			ResultSet rs = st.executeQuery(sqlStr);
			ArrayList<HostInfo> ret = new ArrayList<HostInfo>();
			while(rs.next()) {
				ret.add(new HostInfo(rs));
			}
			rs.close();
			st.close();
			st = null;
			return ret;
		}catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in getHostsA: " + ex.getMessage());
		}
	}

	/**
	 * All hosts, sorted by owner and paged.
	 */
	@SuppressWarnings("null")
	public ArrayList<HostInfo> getHosts(int start, int count) throws DbException {
		Statement st = null;
		try {
			String sqlStr = "SELECT HOST_ID, HOST_NAME, HOST_DESC, USER_ID, IP, MAC_ADDRESS, URL, HOST_SECRET, HOST_TYPE, SCREEN_WIDTH, SCREEN_HEIGHT, BEHIND_FIREWALL, SESSION_ID, SECRET_KEY, EXTRA_INA, CONNECTED, STATUS, ACTIVE, CREATE_TIME, MODIFY_TIME FROM HOSTS ORDER BY USER_ID LIMIT "+start+", "+count;
			sqlStr = replaceLimitSql(sqlStr, start, count);
			if(debug) System.out.println(sqlStr + "\n");
			st = conn.createStatement();
			ResultSet rs = st.executeQuery(sqlStr);
			ArrayList<HostInfo> ret = new ArrayList<HostInfo>();
			while(rs.next()) {
				ret.add(new HostInfo(rs));
			}
			rs.close();
			st.close();
			st = null;
			return ret;
		}catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in getHostsB: " + ex.getMessage());
		}
	}
	
	/**
	 * Hosts linked to the user through USER_HOST rather than owned in HOSTS.
	 */
	@SuppressWarnings("null")
	public ArrayList<HostInfo> getManagedHosts(String userId,int start, int count) throws DbException {
		Statement st = null;
		try {
			// HOST_ID and the selected USER_ID are qualified because both tables carry those
			// columns.
			String sqlStr = "SELECT HOSTS.HOST_ID, HOST_NAME, HOST_DESC, HOSTS.USER_ID, IP, MAC_ADDRESS, URL, HOST_SECRET, HOST_TYPE, SCREEN_WIDTH, SCREEN_HEIGHT, BEHIND_FIREWALL, SESSION_ID, SECRET_KEY, EXTRA_INA, CONNECTED, STATUS, ACTIVE, CREATE_TIME, MODIFY_TIME FROM HOSTS, USER_HOST WHERE HOSTS.HOST_ID = USER_HOST.HOST_ID AND USER_HOST.USER_ID = '"+inputReplace(userId)+"' ORDER BY USER_ID LIMIT "+start+", "+count;
			sqlStr = replaceLimitSql(sqlStr, start, count);
			if(debug) System.out.println(sqlStr + "\n");
			st = conn.createStatement();
			ResultSet rs = st.executeQuery(sqlStr);
			ArrayList<HostInfo> ret = new ArrayList<HostInfo>();
			while(rs.next()) {
				ret.add(new HostInfo(rs));
			}
			rs.close();
			st.close();
			st = null;
			return ret;
		}catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in getManagedHosts: " + ex.getMessage());
		}
	}

	/**
	 * Get Logs
	 * start and count are one-based inclusive index
	 */
	@SuppressWarnings("null")
	public ArrayList<LogInfo> getLogs(int start, int count) throws DbException {
		Statement st = null;
		try {
			// Written without a comma between the numbers, which does not matter because
			// replaceLimitSql discards everything from LIMIT on; with no ORDER BY, each window
			// follows the order the database returns.
			String sqlStr = "SELECT USER_ID, HOST_ID, REMOTE_IP, VISIT_TIME, EVENT FROM LOGS" + " LIMIT " + start + " " + count;
			sqlStr = replaceLimitSql(sqlStr, start, count);
			if(debug) System.out.println(sqlStr + "\n");
			st = conn.createStatement();
			ResultSet rs = st.executeQuery(sqlStr);
			ArrayList<LogInfo> ret = new ArrayList<LogInfo>();
			while(rs.next()) {
				ret.add(new LogInfo(rs));
			}
			rs.close();
			st.close();
			st = null;
			return ret;
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in getLogs: " + ex.getMessage());
		}
	}

	/**
	 * Get Logs
	 * start and count are one-based inclusive index
	 */
	@SuppressWarnings("null")
	public ArrayList<LogInfo> getLogs(String userId, int start, int count) throws DbException {
		Statement st = null;
		try {
			// The newest visits come first because of the DESC order on VISIT_TIME, and the window
			// is cut after that ordering.
			String sqlStr = "SELECT USER_ID, HOST_ID, REMOTE_IP, VISIT_TIME, EVENT FROM LOGS WHERE USER_ID = '"+inputReplace(userId)+"' ORDER BY VISIT_TIME DESC LIMIT " + start + ", " + count ;
			sqlStr = replaceLimitSql(sqlStr, start, count);
			if(debug) System.out.println(sqlStr + "\n");
			st = conn.createStatement();
			ResultSet rs = st.executeQuery(sqlStr);
			ArrayList<LogInfo> ret = new ArrayList<LogInfo>();
			while(rs.next()) {
				ret.add(new LogInfo(rs));
			}
			rs.close();
			st.close();
			st = null;
			return ret;
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in getLogs: " + ex.getMessage());
		}
	}

	/**
	 * Get Servers
	 * start and count are one-based inclusive index
	 */
	@SuppressWarnings("null")
	public ArrayList<ServerInfo> getServers(int start, int count, String arrayServerType) throws DbException {
		Statement st = null;
		try {
			String sqlStr = "SELECT SERVER_ID,SERVER_NAME,SERVER_TYPE,SERVER_DESC,SERVER_URL,SERVER_PORT,SERVER_URI,SERVER_KEY,PUBLIC_ACCESS,STATUS,EXTRA_INFO FROM SERVERS";
			// arrayServerType is pasted inside IN ( ) as written, so it must already be a quoted,
			// comma-separated list such as 'SSH','TELNET'; null means every type.
			if(arrayServerType != null) {
				sqlStr += " WHERE SERVER_TYPE IN ("+arrayServerType+")";
			}
			sqlStr += " ORDER BY SERVER_NAME LIMIT " + start + ", " + count;
			sqlStr = replaceLimitSql(sqlStr, start, count);
			if(debug) System.out.println(sqlStr + "\n");
			st = conn.createStatement();
			ResultSet rs = st.executeQuery(sqlStr);
			ArrayList<ServerInfo> ret =  new ArrayList<ServerInfo>();
			while(rs.next()) {
				ret.add(new ServerInfo(rs));
			}
			rs.close();
			st.close();
			st = null;
			return ret;
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in getServers: " + ex.getMessage());
		}
	}

	/**
	 * Get Servers By User Permission
	 */
	@SuppressWarnings("null")
	public ArrayList<ServerInfo> getServersByUser(String userId, String arrayServerType) throws DbException {
		Statement st = null;
		try {
			// Servers reach a user through GROUP_SERVER and USER_GROUP, and only groups whose
			// STATUS is 'Y' count. DISTINCT keeps a server once when several of the user's groups
			// grant it, and SERVERS.STATUS is qualified because GROUPS also has a STATUS column.
			String sqlStr = "SELECT DISTINCT SERVERS.SERVER_ID,SERVER_NAME,SERVER_TYPE,SERVER_DESC,SERVER_URL,SERVER_PORT,SERVER_URI,SERVER_KEY,PUBLIC_ACCESS,SERVERS.STATUS,EXTRA_INFO FROM SERVERS,GROUP_SERVER,USER_GROUP,GROUPS WHERE SERVERS.SERVER_ID=GROUP_SERVER.SERVER_ID AND GROUP_SERVER.GROUP_ID=USER_GROUP.GROUP_ID AND GROUPS.GROUP_ID=USER_GROUP.GROUP_ID AND GROUPS.STATUS = 'Y' AND USER_GROUP.USER_ID = '"+inputReplace(userId)+"'";
			if(arrayServerType != null) {
				sqlStr += " AND SERVER_TYPE IN ("+arrayServerType+")";
			}
			// No paging here: the whole list is returned, sorted by name.
			sqlStr += " ORDER BY SERVER_NAME";
			if(debug) System.out.println(sqlStr + "\n");
			st = conn.createStatement();
			ResultSet rs = st.executeQuery(sqlStr);
			ArrayList<ServerInfo> ret =  new ArrayList<ServerInfo>();
			while(rs.next()) {
				ret.add(new ServerInfo(rs));
			}
			rs.close();
			st.close();
			st = null;
			return ret;
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in getServerByUser: " + ex.getMessage());
		}
	}

	/**
	 * Get Servers By Group
	 */
	@SuppressWarnings("null")
	public ArrayList<ServerInfo> getServersByGroup(String groupId, String arrayServerType) throws DbException {
		Statement st = null;
		try {
			// This query does not look at the group's STATUS, so a group whose STATUS is not 'Y'
			// still lists its servers here.
			String sqlStr = "SELECT SERVERS.SERVER_ID,SERVER_NAME,SERVER_TYPE,SERVER_DESC,SERVER_URL,SERVER_PORT,SERVER_URI,SERVER_KEY,PUBLIC_ACCESS,STATUS,EXTRA_INFO FROM SERVERS,GROUP_SERVER WHERE SERVERS.SERVER_ID=GROUP_SERVER.SERVER_ID AND GROUP_SERVER.GROUP_ID = '"+inputReplace(groupId)+"'";
			if(arrayServerType != null) {
				sqlStr += " AND SERVER_TYPE IN ("+arrayServerType+")";
			}
			sqlStr += " ORDER BY SERVER_NAME";
			if(debug) System.out.println(sqlStr + "\n");
			st = conn.createStatement();
			ResultSet rs = st.executeQuery(sqlStr);
			ArrayList<ServerInfo> ret =  new ArrayList<ServerInfo>();
			while(rs.next()) {
				ret.add(new ServerInfo(rs));
			}
			rs.close();
			st.close();
			st = null;
			return ret;
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in getServerByGroup: " + ex.getMessage());
		}
	}

	/**
	 * Get favorites By UserId
	 */
	@SuppressWarnings("null")
	public ArrayList<FavoriteInfo> getFavorites(String userId) throws DbException {
		Statement st = null;
		try {
			// Favorites are joined through USER_FAVORITE; the list is neither ordered nor paged.
			String sqlStr = "SELECT FAVORITES.FAVORITE_ID, FAVORITES.FAVORITE_NAME, FAVORITES.FAVORITE_URL FROM FAVORITES, USER_FAVORITE WHERE USER_FAVORITE.USER_ID = '"+inputReplace(userId)+"' AND FAVORITES.FAVORITE_ID = USER_FAVORITE.FAVORITE_ID";
			st = conn.createStatement();
			ResultSet rs = st.executeQuery(sqlStr);
			ArrayList<FavoriteInfo> ret =  new ArrayList<FavoriteInfo>();
			while(rs.next()) {
				ret.add(new FavoriteInfo(rs));
			}
			rs.close();
			st.close();
			st = null;
			return ret;
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in getFavorites: " + ex.getMessage());
		}
	}

	/**
	 * Get favorite By favoriteId
	 */
	@SuppressWarnings("null")
	public FavoriteInfo getFavorite(String favoriteId) throws DbException {
		Statement st = null;
		try {
			// Returns null for an unknown id; saveFavorite uses that to choose INSERT.
			String sqlStr = "SELECT FAVORITE_ID, FAVORITE_NAME, FAVORITE_URL FROM FAVORITES WHERE FAVORITE_ID = '"+inputReplace(favoriteId)+"'";
			st = conn.createStatement();
			ResultSet rs = st.executeQuery(sqlStr);
			FavoriteInfo ret =  null;
			if (rs.next()) {
				ret = new FavoriteInfo(rs);
			}
			rs.close();
			st.close();
			st = null;
			return ret;
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in getFavorite: " + ex.getMessage());
		}
	}
	
	/**
	 * All bookmarks linked to the group, unpaged; DISTINCT returns each bookmark once even if the
	 * group links to it more than once.
	 */
	public ArrayList<BookmarkInfo> getBookmarks(String groupId) throws DbException {
		Statement st = null;
		try {
			String sql = "SELECT DISTINCT BOOKMARKS.BOOKMARK_ID, BOOKMARKS.BOOKMARK_NAME, BOOKMARKS.BOOKMARK_URL FROM BOOKMARKS, GROUP_BOOKMARK WHERE GROUP_BOOKMARK.GROUP_ID = '"+inputReplace(groupId)+"' AND GROUP_BOOKMARK.BOOKMARK_ID = BOOKMARKS.BOOKMARK_ID";
			st = conn.createStatement();
			ResultSet rs = st.executeQuery(sql);
			ArrayList<BookmarkInfo> ret = new ArrayList<BookmarkInfo>();
			while(rs.next()) {
			    ret.add(new BookmarkInfo(rs));
			}
			rs.close();
			st.close();
			st = null;
			return ret;
		} catch(SQLException ex) {
            closeInternal();
            throw new DbException("Error in database query in getBookmarks: " + ex.getMessage());
        }
	}

	/**
	 * Paged form of the query above, without DISTINCT and without ORDER BY, so the contents of
	 * each window follow database order.
	 */
	public ArrayList<BookmarkInfo> getBookmarks(String groupId, int start, int count) throws DbException {
		Statement st = null;
		try {
			String sql = "SELECT BOOKMARKS.BOOKMARK_ID, BOOKMARKS.BOOKMARK_NAME, BOOKMARKS.BOOKMARK_URL FROM BOOKMARKS, GROUP_BOOKMARK WHERE GROUP_BOOKMARK.GROUP_ID = '"+inputReplace(groupId)+"' AND GROUP_BOOKMARK.BOOKMARK_ID = BOOKMARKS.BOOKMARK_ID";
			sql += " LIMIT " + start + ", " + count;
			sql = replaceLimitSql(sql, start, count);
			st = conn.createStatement();
			ResultSet rs = st.executeQuery(sql);
			ArrayList<BookmarkInfo> ret = new ArrayList<BookmarkInfo>();
			while(rs.next()) {
			    ret.add(new BookmarkInfo(rs));
			}
			rs.close();
			st.close();
			st = null;
			return ret;
		} catch(SQLException ex) {
            closeInternal();
            throw new DbException("Error in database query in getBookmarks: " + ex.getMessage());
        }
	}

    /**
     * Returns null for an unknown id; saveBookmark uses that to choose INSERT.
     */
    public BookmarkInfo getBookmark(String bookmarkId) throws DbException {
		Statement st = null;
		try {
			String sqlStr = "SELECT BOOKMARK_ID, BOOKMARK_NAME, BOOKMARK_URL FROM BOOKMARKS WHERE BOOKMARK_ID = '"+inputReplace(bookmarkId)+"'";
			st = conn.createStatement();
			ResultSet rs = st.executeQuery(sqlStr);
			BookmarkInfo ret =  null;
			if (rs.next()) {
				ret = new BookmarkInfo(rs);
			}
			rs.close();
			st.close();
			st = null;
			return ret;
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in getBookmark: " + ex.getMessage());
		}
	}
	
    public int getBookmarkCount(String groupId) throws DbException {
        Statement st = null;
        int result = 0;
        try{
            String sql = "SELECT COUNT(*) FROM BOOKMARKS, GROUP_BOOKMARK WHERE GROUP_BOOKMARK.GROUP_ID = '"+inputReplace(groupId)+"' AND GROUP_BOOKMARK.BOOKMARK_ID = BOOKMARKS.BOOKMARK_ID";
            st = conn.createStatement();
            ResultSet rs =st.executeQuery(sql);
            // COUNT(*) without GROUP BY always returns exactly one row, so the result of next() is
            // not checked.
            rs.next();
            result = rs.getInt(1);
            rs.close();
            st.close();
            return result;
        }catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in getBookmarkCount: " + ex.getMessage());
		}
    }
	
	/**
	 * Collects email addresses either for one group or for all users, joined into a single string.
	 */
	@SuppressWarnings("null")
	public String getEmailsByGroup(String groupId,String groupName) throws DbException {
		Statement st = null;
		try {
			final String sql;
			// A group named "public" is treated as holding every user, so all emails are listed;
			// any other name lists only the members of groupId, and groupName plays no other part.
			if (!"public".equals(groupName)){
				String strSql= "SELECT EMAIL FROM USERS,USER_GROUP WHERE USERS.USER_ID=USER_GROUP.USER_ID AND USER_GROUP.GROUP_ID = '"+inputReplace(groupId)+"'";
				sql = strSql + " ORDER BY USERS.USER_ID";
			}else{
				sql = "SELECT EMAIL FROM USERS"+ " ORDER BY USER_ID";			
			}
			st = conn.createStatement();
			ResultSet rs = st.executeQuery(sql);
			String str="";
			while(rs.next()) {
				// Each email is followed by a comma, so two users give "a,b," with a trailing
				// comma, and no matching rows give an empty string.
				str = str + rs.getString("EMAIL")+",";
			}			
			rs.close();
			st.close();
			st = null;
			return str;
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in getEmailsByGroup: " + ex.getMessage());
		}
	}
	
	/**
	 * Get Sequences
	 */
	public ArrayList<SequenceInfo> getSequences() throws DbException {
		// SEQUENCE holds the counter that getNextId reads and increments.
		final String sql = "SELECT SEQUENCE_ID FROM SEQUENCE";
		if(debug) System.out.println(sql + "\n");
		try{
			Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery(sql);
			ArrayList<SequenceInfo> ret = new ArrayList<SequenceInfo>();
			while(rs.next()) {
				ret.add(new SequenceInfo(rs));
			}
			rs.close();
			st.close();
			return ret;
		}catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in getSequences: " + ex.getMessage());
		}
	}

	/**
	 * Get Configs
	 */
	public ArrayList<ConfigInfo> getConfigs() throws DbException {
		// Returns every CONFIG row; checkUpdate creates that table with a single row.
		final String sql = "SELECT VERSION, CRL_NAMES FROM CONFIG";
		if(debug) System.out.println(sql + "\n");
		try{
			Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery(sql);
			ArrayList<ConfigInfo> ret = new ArrayList<ConfigInfo>();
			while(rs.next()) {
				ret.add(new ConfigInfo(rs));
			}
			rs.close();
			st.close();
			return ret;
		}catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in getConfigs: " + ex.getMessage());
		}
	}

	/**
	 * Get Group_server Association Objects
	 */
	public ArrayList<GroupServer> getGroupServers(int start, int count) throws DbException {
		// Raw pages of the association table with no ORDER BY; the LIMIT text is rewritten inside
		// the try.
		String sqlStr = "SELECT GROUP_ID, SERVER_ID FROM GROUP_SERVER LIMIT "+start+", "+count;
		try{
			sqlStr = replaceLimitSql(sqlStr, start, count);
			if(debug) System.out.println(sqlStr + "\n");
			Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery(sqlStr);
			ArrayList<GroupServer> ret = new ArrayList<GroupServer>();
			while(rs.next()) {
				ret.add(new GroupServer(rs));
			}
			rs.close();
			st.close();
			return ret;
		}catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in getGroupServers: " + ex.getMessage());
		}
	}

	/**
	 * Get UserHost Association Objects
	 */
	public ArrayList<UserHost> getUserHosts(int start, int count) throws DbException {
		// Same paging pattern for USER_HOST, including the MASTER_USER of each link.
		String sqlStr = "SELECT USER_ID, HOST_ID, MASTER_USER FROM USER_HOST LIMIT "+start+", "+count;
		try{
			sqlStr = replaceLimitSql(sqlStr, start, count);
			if(debug) System.out.println(sqlStr + "\n");
			Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery(sqlStr);
			ArrayList<UserHost> ret = new ArrayList<UserHost>();
			while(rs.next()) {
				ret.add(new UserHost(rs));
			}
			rs.close();
			st.close();
			return ret;
		}catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in getUserHosts: " + ex.getMessage());
		}
	}
	
	public ArrayList<UserGroup> getUserGroups(int start, int count) throws DbException {
		// Same paging pattern for USER_GROUP.
		String sqlStr = "SELECT USER_ID, GROUP_ID FROM USER_GROUP LIMIT "+start+", "+count;
		try{
			sqlStr = replaceLimitSql(sqlStr, start, count);
			if(debug) System.out.println(sqlStr + "\n");
			Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery(sqlStr);
			ArrayList<UserGroup> ret = new ArrayList<UserGroup>();
			while(rs.next()) {
				ret.add(new UserGroup(rs));
			}
			rs.close();
			st.close();
			return ret;
		}catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in getUserGroups: " + ex.getMessage());
		}
	}

	/**
	 * Get hardwareId By UserNo
	 * 
	 */
	public ArrayList<UserHardware> getHardwaresByUser(String userNo, int start, int count) throws DbException {
		String sqlStr1 = "SELECT USER_NO,HARDWARE_ID,STATUS,CREATE_TIME FROM USER_HARDWARE WHERE USER_NO='"+inputReplace(userNo)+"'";
		// The double space before LIMIT does not matter, because everything from the keyword on is
		// replaced.
		String sqlStr = sqlStr1 + "  LIMIT "+start+", "+count;
		try{
			sqlStr = replaceLimitSql(sqlStr, start, count);			
			if(debug){	
				System.out.println(sqlStr + "\n");
			}
			Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery(sqlStr);
			ArrayList<UserHardware> ret = new ArrayList<UserHardware>();

			while(rs.next()) {
				ret.add(new UserHardware(rs));
			}
			rs.close();
			st.close();
			return ret;
		}catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in getHardwaresByUser: " + ex.getMessage());
		}
	}

	/**
	 * Get count of users
	 */
	public int getUserCount() throws DbException {
		// Count of all users, with no filter.
		return getUserCount(null);
	}

	/**
	 * Get count of users
	 */
	@SuppressWarnings("null")
	public int getUserCount(String where) throws DbException {
		Statement st = null;
		try {
			String sql = "SELECT COUNT(*) FROM USERS";
			// Uses the same raw where contract as getUsers, so for the same filter the count
			// matches the length of the full paged list.
			if(where != null && where.length() > 0) {
				sql += " WHERE " + where;
			}
			if(debug) System.out.println(sql + "\n");
			st = conn.createStatement();
			ResultSet rs = st.executeQuery(sql);
			rs.next();
			int result = rs.getInt(1);
			rs.close();
			st.close();
			st = null;
			return result;
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in getUserCountA: " + ex.getMessage());
		}
	}

	/**
	 * Get group count
	 */
	@SuppressWarnings("null")
	public int getGroupCount() throws DbException {
		Statement st = null;
		try {
			// COUNT(*) on the whole table always returns one row.
			String sql = "SELECT COUNT(*) FROM GROUPS";
			if(debug) System.out.println(sql + "\n");
			st = conn.createStatement();
			ResultSet rs = st.executeQuery(sql);
			rs.next();
			int result = rs.getInt(1);
			rs.close();
			st.close();
			st = null;
			return result;
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in getGroupCountA: " + ex.getMessage());
		}
	}

	/**
	 * Get group count
	 */
	@SuppressWarnings("null")
	public int getGroupCount(String userId) throws DbException {
		Statement st = null;
		try {
			// Counts USER_GROUP links rather than GROUPS rows.
			String sql = "SELECT COUNT(*) FROM USER_GROUP WHERE USER_ID = '" + inputReplace(userId) + "'";
			if(debug) System.out.println(sql + "\n");
			st = conn.createStatement();
			ResultSet rs = st.executeQuery(sql);
			rs.next();
			int result = rs.getInt(1);
			rs.close();
			st.close();
			st = null;
			return result;
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in getGroupCountB: " + ex.getMessage());
		}
	}

	/**
	 * Counts every row in HOSTS.
	 */
	@SuppressWarnings("null")
	public int getHostCount() throws DbException {
		Statement st = null;
		try {
			String sql = "SELECT COUNT(*) FROM HOSTS";
			if(debug) System.out.println(sql + "\n");
			st = conn.createStatement();
			ResultSet rs = st.executeQuery(sql);
			rs.next();
			int result = rs.getInt(1);
			rs.close();
			st.close();
			st = null;
			return result;
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in getHostCountB: " + ex.getMessage());
		}
	}
	
	/**
	 * Counts hosts owned in HOSTS; the two overloads below count USER_HOST links instead.
	 */
	@SuppressWarnings("null")
	public int getHostCount(String userId) throws DbException {
		Statement st = null;
		try {
			String sql = "SELECT COUNT(*) FROM HOSTS WHERE USER_ID = '" + inputReplace(userId) + "'";
			if(debug) System.out.println(sql + "\n");
			st = conn.createStatement();
			ResultSet rs = st.executeQuery(sql);
			rs.next();
			int result = rs.getInt(1);
			rs.close();
			st.close();
			st = null;
			return result;
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in getHostCountA: " + ex.getMessage());
		}
	}

	@SuppressWarnings("null")
	public int getHostCount(String masterUser, String userId) throws DbException {
		Statement st = null;
		try {
			// Counts the links that masterUser has given to userId, not the hosts that userId
			// owns.
			String sql = "SELECT COUNT(*) FROM USER_HOST WHERE USER_ID = '" + inputReplace(userId) + "'" + " AND MASTER_USER='"+inputReplace(masterUser)+"'";
			if(debug) System.out.println(sql + "\n");
			st = conn.createStatement();
			ResultSet rs = st.executeQuery(sql);
			rs.next();
			int result = rs.getInt(1);
			rs.close();
			st.close();
			st = null;
			return result;
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in getHostCount: " + ex.getMessage());
		}
	}

	@SuppressWarnings("null")
	public int getHostCount(String masterUser, String userId, String hostId) throws DbException {
		Statement st = null;
		try {
			// Narrowed to one host; assignHost deletes before it inserts, so for links it made the
			// result is 0 or 1.
			String sql = "SELECT COUNT(*) FROM USER_HOST WHERE USER_ID = '" + inputReplace(userId) + "'" + " AND MASTER_USER='"+inputReplace(masterUser)+"' AND HOST_ID='"+inputReplace(hostId)+"'";
			if(debug) System.out.println(sql + "\n");
			st = conn.createStatement();
			ResultSet rs = st.executeQuery(sql);
			rs.next();
			int result = rs.getInt(1);
			rs.close();
			st.close();
			st = null;
			return result;
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in getHostCount: " + ex.getMessage());
		}
	}

	/**
	 * Get count of favorites
	 */
	@SuppressWarnings("null")
	public int getFavoriteCount(String favoriteId) throws DbException {
		Statement st = null;
		try {
			// Counts FAVORITES rows with this id; the table has no unique key, so the result is
			// the number of rows stored under the id.
			String sql = "SELECT COUNT(*) FROM FAVORITES WHERE FAVORITE_ID = '" + inputReplace(favoriteId) + "'";
			st = conn.createStatement();
			ResultSet rs = st.executeQuery(sql);
			rs.next();
			int result = rs.getInt(1);
			rs.close();
			st.close();
			st = null;
			return result;
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in getFavoriteCount: " + ex.getMessage());
		}
	}

	/**
	 * Get count of logs
	 */
	@SuppressWarnings("null")
	public int getLogCount(String userId) throws DbException {
		Statement st = null;
		try {
			// Counts the log rows recorded for one user.
			String sql = "SELECT COUNT(*) FROM LOGS WHERE USER_ID = '" + inputReplace(userId) + "'";
			if(debug) System.out.println(sql + "\n");
			st = conn.createStatement();
			ResultSet rs = st.executeQuery(sql);
			rs.next();
			int result = rs.getInt(1);
			rs.close();
			st.close();
			st = null;
			return result;
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in getLogCount: " + ex.getMessage());
		}
	}

	/**
	 * Get count of all servers
	 */
	@SuppressWarnings("null")
	public int getServerCount() throws DbException {
		Statement st = null;
		try {
			// Counts every server row, whatever its type or status.
			String sql = "SELECT COUNT(*) FROM SERVERS";
			if(debug) System.out.println(sql + "\n");
			st = conn.createStatement();
			ResultSet rs = st.executeQuery(sql);
			rs.next();
			int result = rs.getInt(1);
			rs.close();
			st.close();
			st = null;
			return result;
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in getServerCount: " + ex.getMessage());
		}
	}

	/**
	 * Get count of servers with specified TYPE
	 */
	@SuppressWarnings("null")
	public int getServerCount(String type) throws DbException {
		Statement st = null;
		try {
			// The type is matched exactly, after escaping and trimming, against SERVER_TYPE.
			String sql = "SELECT COUNT(*) FROM SERVERS WHERE SERVER_TYPE = '"+ inputReplace(type) +"'";
			if(debug) System.out.println(sql + "\n");
			st = conn.createStatement();
			ResultSet rs = st.executeQuery(sql);
			rs.next();
			int result = rs.getInt(1);
			rs.close();
			st.close();
			st = null;
			return result;
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in getServerCount: " + ex.getMessage());
		}
	}

	// Get max host count by user
	@SuppressWarnings("null")
	public int getMaxHostPerUser() throws DbException {
		Statement st = null;
		try {
			// Groups hosts by owner and sorts the counts in descending order, so the first row
			// holds the largest: owners with 3, 7 and 2 hosts give 7.
			String sql = "SELECT COUNT(*) CNT FROM HOSTS GROUP BY USER_ID ORDER BY CNT DESC";
			if(debug) System.out.println(sql + "\n");
			st = conn.createStatement();
			ResultSet rs = st.executeQuery(sql);
			int result = 0;
			// With no hosts there are no rows, and the result stays 0.
			if(rs.next()) {
				result = rs.getInt(1);
			}
			rs.close();
			st.close();
			st = null;
			return result;
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in getMaxHostPerUser: " + ex.getMessage());
		}
	}

	/**
	 * synchronized serialises callers that share this instance, so two threads cannot both read
	 * the same value here before either one updates it.
	 */
	public synchronized String getNextId() throws DbException {
		Statement st = null;
		try {
			st = conn.createStatement();
			String sql = "SELECT SEQUENCE_ID FROM SEQUENCE";
			if(debug) System.out.println(sql + "\n");
			ResultSet rs = st.executeQuery(sql);
			// SEQUENCE must already hold a row; if it is empty, the getInt call on the next line
			// raises SQLException and the handler closes the connection.
			rs.next();
			// Returns the value it read plus one, which equals the newly stored value: 41 in the
			// table returns "42" and leaves 42 stored.
			int nId = rs.getInt(1);
			
			sql = "UPDATE SEQUENCE SET SEQUENCE_ID = SEQUENCE_ID + 1";
			if(debug) System.out.println(sql + "\n");
			st.executeUpdate(sql);
			
			rs.close();
			st.close();
			st = null;
			return Integer.toString(nId+1);
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in getNextHostId: " + ex.getMessage());
		}
	}

	/**
	 * Replaces the group's server set: all existing links are deleted first, then one row per
	 * entry in servers is inserted in a single batch.
	 */
	public void assignServers(String groupId, ArrayList<String> servers) throws DbException {
		Statement st = null;
		try {
			String sql = "DELETE FROM GROUP_SERVER WHERE GROUP_ID='"+inputReplace(groupId)+"'";
			if(debug) System.out.println(sql + "\n");
			st = conn.createStatement();
			st.executeUpdate(sql);
			st.close();
			
			// groupId is escaped into the text once, while each server id goes in as a bound
			// parameter.
			sql = "INSERT INTO GROUP_SERVER (GROUP_ID, SERVER_ID) VALUES ('"+inputReplace(groupId)+"', ?)";
			if(debug) System.out.println(sql + "\n");
			PreparedStatement ps = conn.prepareStatement(sql);
			for(int i = 0; i < servers.size(); ++i) {
				ps.setString(1, servers.get(i));
				ps.addBatch();
			}
			// An empty list leaves the group with no servers at all.
			ps.executeBatch();
			ps.close();
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in assignServers: " + ex.getMessage());
		}
	}

	/**
	 * Replaces the user's group set and adds the group named "public" as well when it exists.
	 */
	public void assignGroups(String userId, ArrayList<String> groups) throws DbException {
		Statement st = null;
		try {
			String sql = "DELETE FROM USER_GROUP WHERE USER_ID='"+inputReplace(userId)+"'";
			if(debug) System.out.println(sql + "\n");
			st = conn.createStatement();
			st.executeUpdate(sql);
			
			sql = "SELECT GROUP_ID FROM GROUPS WHERE GROUP_NAME = 'public'";
			if(debug) System.out.println(sql + "\n");
			ResultSet rs = st.executeQuery(sql);
			if(rs.next()) {
				// The public group's id is appended to the caller's list, so the list passed in is
				// changed by this call.
				groups.add(rs.getString(1));
			}
			rs.close();
			st.close();

			sql = "INSERT INTO USER_GROUP (USER_ID, GROUP_ID) VALUES ('"+inputReplace(userId)+"', ?)";
			if(debug) System.out.println(sql + "\n");
			PreparedStatement ps = conn.prepareStatement(sql);
			for(int i = 0; i < groups.size(); ++i) {
				ps.setString(1, groups.get(i));
				ps.addBatch();
			}
			ps.executeBatch();
			ps.close();
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in assignHost: " + ex.getMessage());
		}
	}

	/**
	 * Leaves the user in exactly the one group given, which removes every other link, including
	 * any link to "public".
	 */
	public void assignGroup(String userId, String groupId) throws DbException {
		Statement st = null;
		try {
			String sql = "DELETE FROM USER_GROUP WHERE USER_ID='"+inputReplace(userId)+"'";
			st = conn.createStatement();
			st.executeUpdate(sql);
			sql = "INSERT INTO USER_GROUP (USER_ID, GROUP_ID) VALUES ('"+inputReplace(userId)+"','"+inputReplace(groupId)+"')";
			st.executeUpdate(sql);
			st.close();
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in assignGroup: " + ex.getMessage());
		}
	}

	/**
	 * Adds links without removing existing ones, unlike assignServers and assignGroups.
	 */
	public void assignUsers(String groupId, ArrayList<String> users) throws DbException {
		try {
			final String sql = "INSERT INTO USER_GROUP (USER_ID, GROUP_ID) VALUES (?, '"+inputReplace(groupId)+"')";
			if(debug) System.out.println(sql + "\n");
			PreparedStatement ps = conn.prepareStatement(sql);
			for(int i = 0; i < users.size(); ++i) {
				ps.setString(1, users.get(i));
				ps.addBatch();
			}
			ps.executeBatch();
			ps.close();
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in assignUssers: " + ex.getMessage());
		}
	}

	public void unAssignUsers(String groupId, ArrayList<String> users) throws DbException {
		// An empty list returns early, because the IN list below needs at least one entry.
		if(users.size() == 0) {
			return;
		}
		try {
			StringBuffer sql = new StringBuffer("DELETE FROM USER_GROUP WHERE GROUP_ID = '");
			sql.append(inputReplace(groupId));
			// Only links to this group are removed; the users' memberships in other groups stay.
			sql.append("' AND USER_ID IN ('");
			sql.append(inputReplace(users.get(0)));
			for(int i=1; i<users.size(); i++) {
				sql.append("','");
				sql.append(inputReplace(users.get(i)));
			}
			sql.append("')");
			if(debug) System.out.println(sql.toString() + "\n");
			Statement st = conn.createStatement();
			st.executeUpdate(sql.toString());
			st.close();
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in assignUssers: " + ex.getMessage());
		}		
	}

	/**
	 * Delete then insert makes the call repeatable: calling it twice for the same user and host
	 * leaves one link, carrying the latest masterUser.
	 */
	public void assignHost(String userId, String hostId, String masterUser) throws DbException {
		Statement st = null;
		try {
			String sql = "DELETE FROM USER_HOST WHERE USER_ID='"+inputReplace(userId)+"' AND HOST_ID='"+hostId+"'";
			if(debug) System.out.println(sql + "\n");
			st = conn.createStatement();
			st.executeUpdate(sql);
			sql = "INSERT INTO USER_HOST (USER_ID, HOST_ID, MASTER_USER) VALUES ('"+inputReplace(userId)+"', '"+hostId+"', '"+inputReplace(masterUser)+"')";
			if(debug) System.out.println(sql + "\n");
			st.executeUpdate(sql);
			st.close();
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in assignHost: " + ex.getMessage());
		}
	}

	/**
	 * Removes every host link of the user, whoever granted it.
	 */
	public void unAssignHost(String userId) throws DbException {
		Statement st = null;
		try {
			String sql = "DELETE FROM USER_HOST WHERE USER_ID='"+inputReplace(userId)+"'";
			if(debug) System.out.println(sql + "\n");
			st = conn.createStatement();
			st.executeUpdate(sql);
			st.close();
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in unAssignHostA: " + ex.getMessage());
		}
	}

	/**
	 * Removes one user-host link and leaves the host itself in HOSTS.
	 */
	public void unAssignHost(String userId, String hostId) throws DbException {
		Statement st = null;
		try {
			String sql = "DELETE FROM USER_HOST WHERE USER_ID='"+inputReplace(userId)+"' AND HOST_ID='"+hostId+"'";
			if(debug) System.out.println(sql + "\n");
			st = conn.createStatement();
			st.executeUpdate(sql);
			st.close();
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in unAssignHostB: " + ex.getMessage());
		}
	}

	/**
	 * Uses the same delete-then-insert pattern as assignHost, which leaves one link for the pair.
	 */
	public void assignFavorite(String userId, String favoriteId) throws DbException {
		Statement st = null;
		try {
			String sql = "DELETE FROM USER_FAVORITE WHERE USER_ID='"+inputReplace(userId)+"' AND FAVORITE_ID='"+favoriteId+"'";
			st = conn.createStatement();
			st.executeUpdate(sql);
			sql = "INSERT INTO USER_FAVORITE (USER_ID, FAVORITE_ID) VALUES ('"+inputReplace(userId)+"', '"+favoriteId+"')";
			st.executeUpdate(sql);
			st.close();
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in assignFavorite: " + ex.getMessage());
		}
	}

	/**
	 * Removes all favorite links of the user; the favorites themselves stay in FAVORITES.
	 */
	public void unAssignFavorite(String userId) throws DbException {
		Statement st = null;
		try {
			String sql = "DELETE FROM USER_FAVORITE WHERE USER_ID='"+inputReplace(userId)+"'";
			st = conn.createStatement();
			st.executeUpdate(sql);
			st.close();
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in unAssignFavorite: " + ex.getMessage());
		}
	}
	
	/**
	 * Delete then insert keeps one GROUP_BOOKMARK row per group and bookmark pair.
	 */
	public void assignBookmark(String groupId, String bookmarkId) throws DbException {
        Statement st = null;
        try {
            String sql = "DELETE FROM GROUP_BOOKMARK WHERE GROUP_ID='"+inputReplace(groupId)+"' AND BOOKMARK_ID='"+bookmarkId+"'";
            st = conn.createStatement();
            st.executeUpdate(sql);
            sql = "INSERT INTO GROUP_BOOKMARK (GROUP_ID, BOOKMARK_ID) VALUES ('"+inputReplace(groupId)+"', '"+bookmarkId+"')";
            st.executeUpdate(sql);
            st.close();
        } catch(SQLException ex) {
            closeInternal();
            throw new DbException("Error in database query in assignBookmark: " + ex.getMessage());
        }
    }
    
    /**
     * Removes all bookmark links of the group; the bookmarks themselves stay in BOOKMARKS.
     */
    public void unAssignBookmark(String groupId) throws DbException {
        Statement st = null;
        try {
            String sql = "DELETE FROM GROUP_BOOKMARK WHERE GROUP_ID='"+inputReplace(groupId)+"'";
            st = conn.createStatement();
            st.executeUpdate(sql);
            st.close();
        } catch(SQLException ex) {
            closeInternal();
            throw new DbException("Error in database query in unAssignBookmark: " + ex.getMessage());
        }
    }

	/**
	 * Save user
	 */
	@SuppressWarnings("null")
	public void saveUser(UserInfo user) throws DbException {
		PreparedStatement ps = null;
		try {
			String sql;
			String userNo = user.get(UserInfo.USER_NO);
			// A user without a number gets one from getNextId, and set writes it back into the
			// passed object so the caller sees it.
			if(userNo == null || userNo.length() == 0) {
				userNo = getNextId();
				user.set(UserInfo.USER_NO, userNo);
			}
			String userId = inputReplace(user.get(UserInfo.USER_ID));
			// Whether the user exists is decided by USER_ID, not USER_NO: a known id is updated
			// and an unknown id is inserted.
			boolean createUser = getUser(userId) == null;
			
			// An existing creation time is kept and only a missing one is set to now; the
			// modification time is always now.
			String createTime = user.get(UserInfo.CREATE_TIME);
			if (createTime == null || createTime.length() == 0)
				createTime = DATE_FORMAT.format(new Date());
			String modifyTime = DATE_FORMAT.format(new Date());
			
			if(createUser) {
				sql = "INSERT INTO USERS "+
                        "(USER_NO,USER_ID,PASSWORD,"+
                        "LAST_NAME,FIRST_NAME,MIDDLE_NAME,"+
                        "EMAIL,PHONE,EXPIRATION,"+
                        "QUESTION,ANSWER,USER_TYPE,"+
                        "AUTH_TYPE,MASTER_USER,USER_PRIVILEGES,"+
                        "USER_SOURCE,CERTIFICATE,HARDWARE_BINDING,"+
                        "ACTIVE,CREATE_TIME,MODIFY_TIME) "+
                        "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			}
			else {
				// The update also rewrites USER_NO and CREATE_TIME, so a user object without a
				// number gets a fresh one that replaces the stored number.
				sql = "UPDATE USERS SET "+
                        "USER_NO=?,USER_ID=?,PASSWORD=?,"+
                        "LAST_NAME=?,FIRST_NAME=?,MIDDLE_NAME=?,"+
                        "EMAIL=?,PHONE=?,EXPIRATION=?,"+
                        "QUESTION=?,ANSWER=?,USER_TYPE=?,"+
                        "AUTH_TYPE=?,MASTER_USER=?,USER_PRIVILEGES=?,"+
                        "USER_SOURCE=?,CERTIFICATE=?,HARDWARE_BINDING=?,"+
                        "ACTIVE=?,CREATE_TIME=?,MODIFY_TIME=? "+
                        "WHERE USER_ID='"+userId+"'";
			}
			// Both forms bind the same 21 values in the same order, so one set of setString calls
			// serves INSERT and UPDATE.
			ps = conn.prepareStatement(sql);
			ps.setString(1, userNo);
			ps.setString(2, userId);
			ps.setString(3, user.get(UserInfo.PASSWORD));
			ps.setString(4, user.get(UserInfo.LAST_NAME));
			ps.setString(5, user.get(UserInfo.FIRST_NAME));
			ps.setString(6, user.get(UserInfo.MIDDLE_NAME));
			ps.setString(7, user.get(UserInfo.EMAIL));
			ps.setString(8, user.get(UserInfo.PHONE));
			// Parameter 9 fills the EXPIRATION column with position 8 of the user object.
			ps.setString(9, user.get(8));
			ps.setString(10, user.get(UserInfo.QUESTION));
			ps.setString(11, user.get(UserInfo.ANSWER));
			ps.setString(12, user.get(UserInfo.USER_TYPE));
			ps.setString(13, user.get(UserInfo.AUTH_TYPE));
			ps.setString(14, user.get(UserInfo.MASTER_USER));
			ps.setString(15, user.get(UserInfo.USER_PRIVILEGES));
			ps.setString(16, user.get(UserInfo.USER_SOURCE));
			ps.setString(17, user.get(UserInfo.CERTIFICATE));
			ps.setString(18, user.get(UserInfo.HARDWARE_BINDING));
			ps.setString(19, user.get(UserInfo.ACTIVE));
			ps.setString(20, createTime);
			ps.setString(21, modifyTime);
			ps.executeUpdate();
			ps.close();
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in saveUser: " + ex.getMessage());
		}
	}

	/**
	 * Save Group
	 */
	@SuppressWarnings("null")
	public void saveGroup(GroupInfo group) throws DbException {
		PreparedStatement ps = null;
		try {
			String sql;
			String groupId = inputReplace(group.get(GroupInfo.GROUP_ID));
			// A null lookup means the group is new and gets an INSERT; otherwise the existing row
			// is updated in place.
			boolean createGroup = getGroup(groupId) == null || "".equals(getGroup(groupId));
			
			// As in saveUser, a stored creation time is carried over and only a missing one is
			// filled with the current time.
			String createTime = group.get(GroupInfo.CREATE_TIME);
			if (createTime == null || createTime.length() == 0)
				createTime = DATE_FORMAT.format(new Date());
			String modifyTime = DATE_FORMAT.format(new Date());
			
			if(createGroup) {
				sql = "INSERT INTO GROUPS "+
                        "(GROUP_ID,GROUP_NAME,GROUP_DESCRIPTION,"+
                        "GROUP_TYPE,GROUP_FEATURE,STATUS,"+
                        "CREATE_TIME,MODIFY_TIME) "+
                        "VALUES (?,?,?,?,?,?,?,?)";
			}
			else {
				sql = "UPDATE GROUPS SET "+
                        "GROUP_ID=?,GROUP_NAME=?,GROUP_DESCRIPTION=?,"+
                        "GROUP_TYPE=?,GROUP_FEATURE=?,STATUS=?,"+
                        "CREATE_TIME=?,MODIFY_TIME=? "+
                        "WHERE GROUP_ID='"+groupId+"'";
			}
			if(debug) System.out.println("Save Group: " + sql + "\n");
			ps = conn.prepareStatement(sql);
			ps.setString(1, groupId);
			ps.setString(2, group.get(GroupInfo.GROUP_NAME));
			ps.setString(3, group.get(GroupInfo.GROUP_DESCRIPTION));
			ps.setString(4, group.get(GroupInfo.GROUP_TYPE));
			ps.setString(5, group.get(GroupInfo.GROUP_FEATURE));
			ps.setString(6, group.get(GroupInfo.STATUS));
			ps.setString(7, createTime);
			ps.setString(8, modifyTime);
			ps.executeUpdate();
			ps.close();
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in saveGroup: " + ex.getMessage());
		}
	}

	/**
	 * Inserts or updates a host, chosen by whether getHost finds its HOST_ID.
	 */
	@SuppressWarnings("null")
	public void saveHost(HostInfo host) throws DbException {
		PreparedStatement ps = null;
		try {
			String hostId = inputReplace(host.get(HostInfo.HOST_ID));
			boolean createHost = getHost(hostId) == null;
			// CREATE_TIME keeps the host's own value when it has one, and MODIFY_TIME is always
			// the current time.
			String createTime = host.get(HostInfo.CREATE_TIME);
			if (createTime == null || createTime.length() == 0)
				createTime = DATE_FORMAT.format(new Date());
			String modifyTime = DATE_FORMAT.format(new Date());
			String sql = null;
			if(createHost) {
			  sql = "INSERT INTO HOSTS "+
            	  "(HOST_ID,HOST_NAME,HOST_DESC,"+
            	  "USER_ID,IP,MAC_ADDRESS,"+
            	  "URL,HOST_SECRET,HOST_TYPE,"+
            	  "SCREEN_WIDTH,SCREEN_HEIGHT,BEHIND_FIREWALL,"+
            	  "SESSION_ID,SECRET_KEY,EXTRA_INA,"+
            	  "CONNECTED,STATUS,ACTIVE,"+
            	  "CREATE_TIME,MODIFY_TIME) "+
            	  "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			} else {
			  sql = "UPDATE HOSTS SET "+
				  "HOST_ID=?,HOST_NAME=?,HOST_DESC=?,"+
				  "USER_ID=?,IP=?,MAC_ADDRESS=?,"+
				  "URL=?,HOST_SECRET=?,HOST_TYPE=?,"+
				  "SCREEN_WIDTH=?,SCREEN_HEIGHT=?,BEHIND_FIREWALL=?,"+
				  "SESSION_ID=?,SECRET_KEY=?,EXTRA_INA=?,"+
				  "CONNECTED=?,STATUS=?,ACTIVE=?,"+
				  "CREATE_TIME=?,MODIFY_TIME=? "+
				  "WHERE HOST_ID='"+hostId+"'";
			}
			ps = conn.prepareStatement(sql);
			ps.setString(1, hostId);
			ps.setString(2, host.get(HostInfo.HOST_NAME));
			ps.setString(3, host.get(HostInfo.HOST_DESC));

			ps.setString(4, host.get(HostInfo.USER_ID));
			ps.setString(5, host.get(HostInfo.IP));
			ps.setString(6, host.get(HostInfo.MAC_ADDRESS));

			ps.setString(7, host.get(HostInfo.URL));
			ps.setString(8, host.get(HostInfo.HOST_SECRET));
            ps.setString(9, host.get(HostInfo.HOST_TYPE));

            // SCREEN_WIDTH and SCREEN_HEIGHT must hold integer text: a null or non-numeric value
            // throws NumberFormatException, which is not a SQLException, so it leaves the method
            // unwrapped and the connection stays open.
            ps.setInt(10, Integer.parseInt(host.get(HostInfo.SCREEN_WIDTH)));
            ps.setInt(11, Integer.parseInt(host.get(HostInfo.SCREEN_HEIGHT)));
            ps.setString(12, host.get(HostInfo.BEHIND_FIREWALL));
            
            ps.setString(13, host.get(HostInfo.SESSION_ID));
            ps.setString(14, host.get(HostInfo.SECRET_KEY));
            ps.setString(15, host.get(HostInfo.EXTRA_INA));

            ps.setString(16, host.get(HostInfo.CONNECTED));
            ps.setString(17, host.get(HostInfo.STATUS));
            ps.setString(18, host.get(HostInfo.ACTIVE));

            ps.setString(19, createTime);
            ps.setString(20, modifyTime);            
			ps.executeUpdate();
			ps.close();
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in saveHost: " + ex.getMessage());
		}
	}

	/**
	 * Inserts or updates a favorite, chosen by whether getFavorite finds the id.
	 */
	@SuppressWarnings("null")
	public void saveFavorite(FavoriteInfo favorite) throws DbException {
		PreparedStatement ps = null;
		try {
			String sql;
			String favoriteId = favorite.get(FavoriteInfo.FAVORITE_ID);
			// The id is passed raw to getFavorite, which escapes it itself; a null result selects
			// INSERT.
			if(getFavorite(favoriteId) == null) {
			    sql = "INSERT INTO FAVORITES "+
		    	    "(FAVORITE_ID,FAVORITE_NAME,FAVORITE_URL) "+
        			"VALUES (?,?,?)";
			} else {
			    sql = "UPDATE FAVORITES SET "+
		    	    "FAVORITE_ID=?,FAVORITE_NAME=?,FAVORITE_URL=? "+
        			"WHERE FAVORITE_ID='"+inputReplace(favoriteId)+"'";
			}
			ps = conn.prepareStatement(sql);
			ps.setString(1, favoriteId);
			ps.setString(2, favorite.get(FavoriteInfo.FAVORITE_NAME));
			ps.setString(3, favorite.get(FavoriteInfo.FAVORITE_URL));
			ps.executeUpdate();
			ps.close();
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in saveFavorite: " + ex.getMessage());
		}
	}

	public void saveBookmark(BookmarkInfo bookmark) throws DbException {
        PreparedStatement ps = null;
		try {
			String sql;
			String bookmarkId = bookmark.get(BookmarkInfo.BOOKMARK_ID);
			// Same choice as saveFavorite: a null lookup inserts, otherwise the row with this id
			// is updated.
			if(getBookmark(bookmarkId) == null) {
			    sql = "INSERT INTO BOOKMARKS "+
                    "(BOOKMARK_ID,BOOKMARK_NAME,BOOKMARK_URL) "+
                    "VALUES (?,?,?)";
			} else {
			    sql = "UPDATE BOOKMARKS SET "+
                    "BOOKMARK_ID=?,BOOKMARK_NAME=?,BOOKMARK_URL=? "+
                    "WHERE BOOKMARK_ID='"+inputReplace(bookmarkId)+"'";
			}
			
			ps = conn.prepareStatement(sql);
			ps.setString(1, bookmarkId);
			ps.setString(2, bookmark.get(BookmarkInfo.BOOKMARK_NAME));
			ps.setString(3, bookmark.get(BookmarkInfo.BOOKMARK_URL));
			ps.executeUpdate();
			ps.close();
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in saveBookmark: " + ex.getMessage());
		}
    }
		
	/**
	 * Save Log
	 */
	@SuppressWarnings("null")
	public void saveLog(LogInfo log) throws DbException {
		Statement st = null;
		try {
			StringBuffer sql = new StringBuffer();
			// The statement text is built first, but nothing is written unless database logging is
			// enabled.
			sql.append("INSERT INTO LOGS (USER_ID, HOST_ID, REMOTE_IP, VISIT_TIME, EVENT) VALUES ('");
			sql.append(inputReplace(log.get(LogInfo.USER_ID)));
			sql.append("', '");
			sql.append(inputReplace(log.get(LogInfo.HOST_ID)));
			sql.append("', '");
			sql.append(inputReplace(log.get(LogInfo.REMOTE_IP)));
			sql.append("', '");
			sql.append(inputReplace(log.get(LogInfo.VISIT_TIME)));
			sql.append("', '");
			sql.append(inputReplace(log.get(LogInfo.EVENT)));
			sql.append("')");
			String str = sql.toString();
			String enableDbLogStr = VPSConfig.getAttribute("ENABLE_DB_LOG");
			// ENABLE_DB_LOG turns logging on for any value other than missing, empty, "N" or "0";
			// the test is case-sensitive, so "Y", "1" and even "n" all enable it.
			if(enableDbLogStr != null && !"".equals(enableDbLogStr) && !"N".equals(enableDbLogStr) && !"0".equals(enableDbLogStr)){
				if(debug) System.out.println("Save Log: " + str + "\n");
				st = conn.createStatement();
				st.executeUpdate(str);
				st.close();
			}
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in saveLog: " + ex.getMessage());
		}
	}
	

	/**
	 *  Save  Server 
	 */
	@SuppressWarnings("null")
	public void saveServer(ServerInfo server) throws DbException {
		PreparedStatement ps = null;
		try {
			String sql;
			String serverId = inputReplace(server.get(ServerInfo.SERVER_ID));
			boolean createServer = getServer(serverId) == null || "".equals(getServer(serverId));
			// -1 is stored when no port is given; a non-numeric port throws NumberFormatException,
			// which the SQLException handler does not catch.
			int port = -1;
			String p = server.get(ServerInfo.SERVER_PORT);
			if(p != null && p.length() > 0)
				port = Integer.parseInt(p);			
			if(createServer) {
				sql = "INSERT INTO SERVERS "+
					"(SERVER_ID,SERVER_NAME,SERVER_TYPE,SERVER_DESC,SERVER_URL,SERVER_PORT,SERVER_URI,SERVER_KEY,PUBLIC_ACCESS,STATUS,EXTRA_INFO) "+
					"VALUES (?,?,?,?,?,?,?,?,?,?,?)";
			}
			else {
				sql = "UPDATE SERVERS SET "+
					"SERVER_ID=?,SERVER_NAME=?,SERVER_TYPE=?,SERVER_DESC=?,SERVER_URL=?,SERVER_PORT=?,SERVER_URI=?,SERVER_KEY=?,PUBLIC_ACCESS=?,STATUS=?,EXTRA_INFO=? "+
					"WHERE SERVER_ID='"+serverId+"'";
			}
			if(debug) System.out.println("Save Server: " + sql + "\n");
			ps = conn.prepareStatement(sql);
			ps.setString(1, serverId);
			ps.setString(2, server.get(ServerInfo.SERVER_NAME));
			ps.setString(3, server.get(ServerInfo.SERVER_TYPE));
			ps.setString(4, server.get(ServerInfo.SERVER_DESC));
			ps.setString(5, server.get(ServerInfo.SERVER_URL));
			ps.setInt(6, port);
			ps.setString(7, server.get(ServerInfo.SERVER_URI));
			ps.setString(8, server.get(ServerInfo.SERVER_KEY));
			ps.setString(9, server.get(ServerInfo.PUBLIC_ACCESS));
			ps.setString(10, server.get(ServerInfo.STATUS));
			ps.setString(11, server.get(ServerInfo.EXTRA_INFO));
			ps.executeUpdate();
			ps.close();
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in saveLog: " + ex.getMessage());
		}
	}

	/**
	 * saveUserHardware
	 */
	@SuppressWarnings("null")
	public void saveUserHardware(UserHardware userHardware) throws DbException {
		PreparedStatement ps = null;
		final String sql;
		try{
			final String userNo = userHardware.get(UserHardware.USER_NO);
			final String hardwareId = inputReplace(userHardware.get(UserHardware.HARDWARE_ID));
			final String status = userHardware.get(UserHardware.STATUS);
			String createTime = userHardware.get(UserHardware.CREATE_TIME);
			// The creation time is set to now only when the object has none; an update then writes
			// whatever time the object carried.
			if(createTime == null || createTime.length()==0){
				createTime = DATE_FORMAT.format(new Date());
			}
			// isHardWareExist is true when no row exists for the pair, which selects INSERT;
			// otherwise the row is updated, rewriting its status and creation time.
			final boolean isHardWareExist = getUserHardware(userNo,hardwareId) == null;
			if(isHardWareExist){
				sql = "INSERT INTO USER_HARDWARE "+
				"(USER_NO,HARDWARE_ID,STATUS,CREATE_TIME) "+
				"VALUES (?,?,?,?)";
			}else{
				sql = "UPDATE USER_HARDWARE SET "+
				"USER_NO=?,HARDWARE_ID=?,STATUS=?,CREATE_TIME=? "+
				"WHERE USER_NO='"+inputReplace(userNo)+"' AND HARDWARE_ID='"+inputReplace(hardwareId)+"'";
			}
			if(debug)System.out.println("Save User Hardware: " + sql + "\n");
			ps = conn.prepareStatement(sql);
			ps.setString(1, userNo);
			ps.setString(2, hardwareId);
			ps.setString(3, status);
			ps.setString(4, createTime);
			ps.execute();
			ps.close();
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in saveUserHardware: " + ex.getMessage());
		}

	}

	/**
	 * saveUserServer
	 */
	@SuppressWarnings("null")
	public void saveUserServer(UserServer userServer) throws DbException {
		PreparedStatement ps = null;
		final String sql;
		try{
			final String userNo = userServer.get(UserServer.USER_NO);
			final String serverId = inputReplace(userServer.get(UserServer.SERVER_ID));
			final String ssoUser = userServer.get(UserServer.SSO_USER);
			final String ssoPwd = userServer.get(UserServer.SSO_PWD);
			// As in saveUserHardware, the flag is true when the pair is missing and selects
			// INSERT; an existing pair has its SSO user and password overwritten.
			final boolean isHardWareExist = getUserServer(userNo,serverId) == null;
			if(isHardWareExist) {
			    sql = "INSERT INTO USER_SERVER "+
				"(USER_NO,SERVER_ID,SSO_USER,SSO_PWD) "+
				"VALUES (?,?,?,?)";
			}
			else {
			    sql = "UPDATE USER_SERVER SET "+
				"USER_NO=?,SERVER_ID=?,SSO_USER=?,SSO_PWD=? "+
				"WHERE USER_NO='"+inputReplace(userNo)+"' AND SERVER_ID='"+serverId+"'";
			}
			if(debug)System.out.println("Save User Server: " + sql + "\n");
			ps = conn.prepareStatement(sql);
			ps.setString(1, userNo);
			ps.setString(2, serverId);
			ps.setString(3, ssoUser);
			ps.setString(4, ssoPwd);
			ps.execute();
			ps.close();
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in saveUserServer: " + ex.getMessage());
		}

	}
	/**
	 * Delete user with its host associations, hosts, group links and subusers
	 */
	@SuppressWarnings("null")
	public void deleteUser(String userId) throws DbException {
		Statement st = null;
		try {
			String sql = null;
			st = conn.createStatement();
			// Escaped once here and reused by every statement below.
			userId = inputReplace(userId);
			
			// Links this user granted as master go first, then the user's own links, group
			// memberships and owned hosts, then the sub-users and finally the user row. Each
			// statement commits by itself under auto-commit, so a failure partway leaves the
			// earlier deletions in place.
			sql = "DELETE FROM USER_HOST WHERE MASTER_USER = '"+userId+"'";
			if(debug) System.out.println(sql + "\n");
			st.executeUpdate(sql); 
			
			sql = "DELETE FROM USER_HOST WHERE USER_ID = '"+userId+"'";
			if(debug) System.out.println(sql + "\n");
			st.executeUpdate(sql);
			
			sql = "DELETE FROM USER_GROUP WHERE USER_ID = '"+userId+"'";
			if(debug) System.out.println(sql + "\n");
			st.executeUpdate(sql);
			
			sql = "DELETE FROM HOSTS WHERE USER_ID = '"+userId+"'";
			if(debug) System.out.println(sql + "\n");
			st.executeUpdate(sql);
			
			// Sub-users are found by MASTER_USER and removed in one statement.
			sql = "DELETE FROM USERS WHERE MASTER_USER = '"+userId+"'";
			if(debug) System.out.println(sql + "\n");
			st.executeUpdate(sql);
			
			sql = "DELETE FROM USERS WHERE USER_ID = '"+userId+"'";
			if(debug) System.out.println(sql + "\n");
			st.executeUpdate(sql);
			
			st.close();
			st = null;
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query deleteUser: " + ex.getMessage());
		}
	}

	/**
	 * Removes a group together with its memberships and server links.
	 */
	@SuppressWarnings("null")
	public void deleteGroup(String groupId) throws DbException {
		Statement st = null;
		try {
			String sql = null;
			st = conn.createStatement();
			
			// Membership and server links are removed before the group row itself.
			sql = "DELETE FROM USER_GROUP WHERE GROUP_ID = '"+inputReplace(groupId)+"'";
			if(debug) System.out.println(sql + "\n");			
			st.executeUpdate(sql);
			
			sql = "DELETE FROM GROUP_SERVER WHERE GROUP_ID = '"+inputReplace(groupId)+"'";
			if(debug) System.out.println(sql + "\n");
			st.executeUpdate(sql);
			
			sql = "DELETE FROM GROUPS WHERE GROUP_ID = '"+inputReplace(groupId)+"'";
			if(debug) System.out.println(sql + "\n");
			st.executeUpdate(sql);
			
			st.close();
			st = null;
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in deleteGroup: " + ex.getMessage());
		}
	}

	/**
	 * Delete host and its user associations
	 */
	@SuppressWarnings("null")
	public void deleteHost(String hostId) throws DbException {
		Statement st = null;
		try {
			String sql = null;
			
			// User links go first, then the host row.
			sql = "DELETE FROM USER_HOST WHERE HOST_ID = '"+inputReplace(hostId)+"'";
			if(debug) System.out.println(sql + "\n");
			st = conn.createStatement();
			st.executeUpdate(sql);
			
			sql = "DELETE FROM HOSTS WHERE HOST_ID = '"+inputReplace(hostId)+"'";
			if(debug) System.out.println(sql + "\n");
			st.executeUpdate(sql);
			
			st.close();
			st = null;
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in deleteUser: " + ex.getMessage());
		}
	}

	/**
	 * Delete server/group relation. 
	 */
	@SuppressWarnings("null")
	public void deleteServer(String serverId) throws DbException {
		Statement st = null;
		try {
			String sql = null;
			
			// Here the server row goes first and its group links second, so if the second delete
			// fails, the server is already gone.
			sql = "DELETE FROM SERVERS WHERE SERVER_ID = '"+inputReplace(serverId)+"'";
			if(debug) System.out.println(sql + "\n");
			st = conn.createStatement();
			st.executeUpdate(sql);
			
			sql = "DELETE FROM GROUP_SERVER WHERE SERVER_ID = '"+inputReplace(serverId)+"'";
			if(debug) System.out.println(sql + "\n");
			st.executeUpdate(sql);
			
			st.close();
			st = null;
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in deleteServer: " + ex.getMessage());
		}
	}
	
	/**
	 * Delete favorite/user relation. 
	 */
	@SuppressWarnings("null")
	public void deleteFavorite(String favoriteId) throws DbException {
		Statement st = null;
		try {
			String sql = null;
			
			// Removes the favorite first, then every user's link to it.
			sql = "DELETE FROM FAVORITES WHERE FAVORITE_ID = '"+inputReplace(favoriteId)+"'";
			st = conn.createStatement();
			st.executeUpdate(sql);
			
			sql = "DELETE FROM USER_FAVORITE WHERE FAVORITE_ID = '"+inputReplace(favoriteId)+"'";
			st.executeUpdate(sql);
			st.close();
			st = null;
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in deleteFavorite: " + ex.getMessage());
		}
	}

	public void deleteBookmark(String bookmarkId) throws DbException {
        Statement st = null;
        try {
            st = conn.createStatement();
            // Same order for bookmarks: the bookmark row first, then every group's link to it.
            st.executeUpdate("DELETE FROM BOOKMARKS WHERE BOOKMARK_ID = '"+inputReplace(bookmarkId)+"'");
            st.executeUpdate("DELETE FROM GROUP_BOOKMARK WHERE BOOKMARK_ID = '"+inputReplace(bookmarkId)+"'");
            st.close();
        } catch(SQLException ex) {
            closeInternal();
            throw new DbException("Error in database query in deleteBookmark: " + ex.getMessage());
        }
    }

	
	/**
	 * Get CRL names from config
	*/
    	public ConfigInfo getDnNames() throws DbException {
		Statement st = null;
		ConfigInfo ret = null;
		try {
			final String sql = "SELECT VERSION, CRL_NAMES FROM CONFIG";
			st = conn.createStatement();
			ResultSet rs = st.executeQuery(sql);
			// Only the first CONFIG row is read; the result is null when the table is empty.
			if(rs.next()) {
				ret = new ConfigInfo(rs);
			}
			rs.close();
			st.close();
			st = null;
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in getDnName: " + ex.getMessage());
		}
		return ret;
    	}

	/**
	 * Save CRL names to config
	*/
    	public void saveDnNames(ConfigInfo config) throws DbException {
		Statement st = null;
		try {
			st = conn.createStatement();
			String crls = config.get(ConfigInfo.CRL_NAMES);
			// The UPDATE has no WHERE clause, so every CONFIG row receives the names; a null value
			// passes through inputReplace and is written as an empty string.
			st.executeUpdate("UPDATE CONFIG SET CRL_NAMES='" + inputReplace(crls) + "'");
			st.close();
			
		} catch(SQLException ex) {
			closeInternal();
			throw new DbException("Error in database query in saveUserServer: " + ex.getMessage());
		}
    	}

	/**
	 * Leaves the connection open; in this class only closeInternal closes it.
	 */
	public void close() {
	}

	/**
	 * Does nothing for Oracle.
	 */
	public void shutdown() {
	}

	/**
	 * Called from every SQLException handler before DbException is thrown, so one failed statement
	 * closes this helper's connection and later calls on the same instance fail.
	 */
	private void closeInternal() {
		try {
			// Errors while closing are ignored, because the connection is being dropped either
			// way.
			conn.close();
		} catch(SQLException x) {			
		}
		// Clears the static helper reference held by DbHelper.
		DbHelper.helper = null;
	}

	/**
	 * Convert special character for SQL processing
	 */
	public String inputReplace(String s) {
		// Null and empty both become an empty string; otherwise each single quote is doubled for a
		// SQL string literal and surrounding whitespace is trimmed, so " it's " becomes "it''s".
		return (s == null || s.length() == 0) ? "" : s.replaceAll("'", "''").trim();
	}

	/**
	 * Convert special character for SQL processing
	 */
	public String inputReplace(String s, boolean flag) {
		try {
			// The string's ISO-8859-1 bytes are decoded again as GBK, so characters that had been
			// split into one char per byte become the characters those bytes encode in GBK.
			s = new String(s.getBytes("ISO-8859-1"), "GBK");
		} catch(Exception e) {
			e.printStackTrace();
		}
		return (s == null || s.length() == 0) ? "" : s.replaceAll("'", "''").trim();
	}

}
