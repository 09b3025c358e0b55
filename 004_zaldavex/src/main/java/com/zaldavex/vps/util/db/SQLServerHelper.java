/*
 * Stores and reads users, groups, hosts, servers, logs, favorites, bookmarks and their link tables
 * over one JDBC connection held in conn, building most SQL by concatenating values escaped with
 * inputReplace. Single-row reads return null when no row matches; list reads map every row into an
 * info object; paged reads first append a "LIMIT start, count" clause and then have
 * replaceLimitSql rewrite it into a row-numbered wrapper query. Save methods look the row up by
 * key first and choose INSERT or UPDATE from the result. Every SQLException path calls
 * closeInternal, which closes the connection before rethrowing as DbException, so after any
 * failure this instance cannot run further statements. checkUpdate brings the schema up to version
 * 13 step by step, and getNextId hands out numeric ids from the SEQUENCE table.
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
 * 实现SQL Server数据库特殊处理
 *
 */
public class SQLServerHelper extends DbHelper  
{
	/**
	 * Driver class that the no-argument constructor loads through Class.forName before
	 * DriverManager opens the configured URL.
	 */
	public static final String DRIVER = "com.microsoft.jdbc.sqlserver.SQLServerDriver";
	/**
	 * Paging wrapper used by replaceLimitSql: ORIGSQL becomes the query without its LIMIT clause,
	 * each row gets a 1-based row_num, and only rows whose number lies between START and LIMIT,
	 * both inclusive, are kept.
	 */
	private String limitTemplate = "select * from (select a.*,rownum row_num from (ORIGSQL) a ) b where b.row_num between START and LIMIT";
	
	/**
	 * When true, most methods print their SQL to standard output before running it; it starts
	 * false and nothing in this class changes it.
	 */
	boolean debug = false;

	/**
	 * Wraps a connection the caller already opened, leaving its auto-commit setting as the caller
	 * left it.
	 */
	SQLServerHelper(Connection aConn) {
		conn = aConn;
	}
	
	/**
	 * Opens a new connection from the database URL in the VPSConfig authentication settings; a
	 * missing driver class surfaces as ClassNotFoundException and a failed connect as
	 * SQLException.
	 */
	SQLServerHelper() throws SQLException, ClassNotFoundException {
		Class.forName(DRIVER);
		conn = DriverManager.getConnection(
				VPSConfig.getAuthentication().getDb().getUrl());
		// With auto-commit on, each statement commits by itself, which is why checkPoint has
		// nothing to do; methods that run several statements, such as deleteUser, commit each one
		// separately, so a failure midway leaves the earlier statements applied.
		conn.setAutoCommit(true);
	}
	
	/**
	 * Turns a query ending in "LIMIT start, count" into the limitTemplate form. It cuts the text
	 * at the first occurrence of the word, so the LIMIT clause must be the first place that word
	 * appears. Example: start 20 and limit 10 give "between 21 and 30". A query with no such word
	 * comes back unchanged and runs without paging.
	 */
	private String replaceLimitSql(String origSql, int start, int limit)
	{
		String retSql = "";
		// Lowercase is tested first, so any lowercase "limit" in the query, even inside a value,
		// decides the cut point over a later uppercase clause.
		if(origSql.indexOf("limit") >=0) {
			// Keeps everything before the keyword, ORDER BY included, and drops the "LIMIT start,
			// count" text, whose numbers are rebuilt below from the arguments.
			String sql = origSql.substring(0, origSql.indexOf("limit"));
			// quoteReplacement is needed because replaceFirst treats $ and backslash in the
			// replacement as group references, and the query text may hold either.
			retSql = limitTemplate.replaceFirst("ORIGSQL", Matcher.quoteReplacement(sql));
			// ORIGSQL is replaced first and START and LIMIT are then found by first match, so the
			// spliced query must not itself contain those uppercase words; START becomes start + 1
			// because row_num counts from 1, so start 0 gives row 1.
			retSql = retSql.replaceFirst("START", Integer.toString(start + 1));
			// Upper bound is start + limit, inclusive: start 0 with limit 10 keeps rows 1 to 10,
			// exactly ten rows.
			retSql = retSql.replaceFirst("LIMIT", Integer.toString(start + limit));
		}else if(origSql.indexOf("LIMIT") >=0){
			String sql = origSql.substring(0, origSql.indexOf("LIMIT"));
			retSql = limitTemplate.replaceFirst("ORIGSQL", Matcher.quoteReplacement(sql));
			retSql = retSql.replaceFirst("START", Integer.toString(start + 1));
			retSql = retSql.replaceFirst("LIMIT", Integer.toString(start + limit));
		} else {
			// No LIMIT keyword in either case, so the caller's query is used as it is.
			return origSql;
		}
		return retSql;
	}
	/**
	 * Same rewrite as the three-argument overload, but the outer select lists filds instead of *,
	 * so callers can pick which wrapped columns come back.
	 */
	private String replaceLimitSql(String origSql, int start, int limit,String filds)
	{
		// Like limitTemplate with an extra FILEDSTR placeholder for the outer column list.
		String fieldTemplate = "select FILEDSTR from (select a.*,rownum row_num from (ORIGSQL) a ) b where b.row_num between START and LIMIT";
		String retSql = "";
		if(origSql.indexOf("limit") >=0) {
			String sql = origSql.substring(0, origSql.indexOf("limit"));
			retSql = fieldTemplate.replaceFirst("ORIGSQL", Matcher.quoteReplacement(sql));
			retSql = retSql.replaceFirst("START", Integer.toString(start + 1));
			retSql = retSql.replaceFirst("LIMIT", Integer.toString(start + limit));
			// FILEDSTR is replaced last and without quoteReplacement, so filds must not contain $
			// or backslash, which replaceFirst would read as group references.
			retSql = retSql.replaceFirst("FILEDSTR",filds);
		}else if(origSql.indexOf("LIMIT") >=0){
			String sql = origSql.substring(0, origSql.indexOf("LIMIT"));
			retSql = fieldTemplate.replaceFirst("ORIGSQL", Matcher.quoteReplacement(sql));
			retSql = retSql.replaceFirst("START", Integer.toString(start + 1));
			retSql = retSql.replaceFirst("LIMIT", Integer.toString(start + limit));		
			retSql = retSql.replaceFirst("FILEDSTR",filds);
		} else {
			return origSql;
		}
		return retSql;
	}
	/**
	 * 手工提交数据（此处无操作）
	 *
	 */
	public void checkPoint() {
	}

	/**
	 * 获得数据库格式版本号
	 * @return 数据库格式版本号
	 */
	protected int getDbVersion() {
		// Stays 0 when the CONFIG table is missing or empty; checkUpdate treats 0 as a database
		// that has never been versioned.
		int originalVersion = 0;
		
		try {
			Statement stmt = conn.createStatement();
			String config = "SELECT VERSION FROM CONFIG";
			if (debug) {
				System.out.println(config + "\n");
			}
			ResultSet rs = stmt.executeQuery(config);
			// Only the first row counts; CONFIG is created with a single row by checkUpdate.
			if (rs.next()) {
				originalVersion = rs.getInt(1);
			}
			
			rs.close();
			stmt.close();
		} catch (SQLException e) {
			//	CONFIG表不存在时版本号为0
		}
		
		return originalVersion;
	}
	
	/**
	 * 数据库升级（将数据库从低版本更新到SERVER所需要的版本
	 * @exception DbException 数据库异常
	 */
	public void checkUpdate() throws DbException {
		// The current version decides which upgrade steps below still have to run.
		int originalVersion = getDbVersion();
		// Highest version the steps below produce; raise it together with any new step.
		int aimVersion = 13;
		
		// Already at or past the target: no statement runs and nothing is printed.
		if(originalVersion >= aimVersion) {
			return;
		}
		
		try {
			Statement stmt = conn.createStatement();
			// Version 0 means CONFIG did not exist: create it at 0, add USER_NO and fill it for
			// existing users, add port and URI columns to SERVERS, then record version 1.
			if(originalVersion == 0) {
				stmt.executeUpdate("CREATE TABLE CONFIG(VERSION SMALLINT)");
				stmt.executeUpdate("INSERT CONFIG VALUES(0)");
				
				stmt.executeUpdate("ALTER TABLE USERS ADD USER_NO CHAR(20)");
				// Existing users get a USER_NO one at a time from getNextId, each value becoming
				// the current SEQUENCE value.
				ResultSet rs = stmt.executeQuery("SELECT USER_ID FROM USERS");
				// A second Statement is needed because running an update on stmt would close rs
				// while it is still being read.
				Statement stmtInner = conn.createStatement();
				while(rs.next()) {
					String id = rs.getString(1);
					stmtInner.executeUpdate("UPDATE USERS SET USER_NO = '" + getNextId() + "' WHERE USER_ID = '" + inputReplace(id) + "'");
				}
				stmtInner.close();
				
				// WITH VALUES makes SQL Server write the default 0 into rows that already exist;
				// the three updates that follow then set the usual port for each known SERVER_TYPE
				// and leave other types at 0.
				stmt.executeUpdate("ALTER TABLE SERVERS ADD SERVER_PORT INT DEFAULT 0 WITH VALUES");
				stmt.executeUpdate("UPDATE SERVERS SET SERVER_PORT=23 WHERE SERVER_TYPE='TELNET'");
				stmt.executeUpdate("UPDATE SERVERS SET SERVER_PORT=22 WHERE SERVER_TYPE='SSH'");
				stmt.executeUpdate("UPDATE SERVERS SET SERVER_PORT=3389 WHERE SERVER_TYPE='TERMINAL_SERVER'");
				stmt.executeUpdate("ALTER TABLE SERVERS ADD SERVER_URI VARCHAR(250)");
				stmt.executeUpdate("UPDATE CONFIG SET VERSION=1");
			}
			// Each block upgrades version k to k + 1 and is guarded by "<= k", so every block from
			// the stored version onward runs in order; from version 10, for example, the blocks
			// for 10, 11 and 12 run and CONFIG ends at 13.
			if(originalVersion <= 1){
				stmt.executeUpdate("ALTER TABLE SERVERS ADD PUBLIC_ACCESS CHAR(1)");
				// Dropping and re-adding EXTRA_INFO widens the column to 2000 characters but
				// discards the values it held.
				stmt.executeUpdate("ALTER TABLE SERVERS DROP COLUMN EXTRA_INFO");
				stmt.executeUpdate("ALTER TABLE SERVERS ADD EXTRA_INFO VARCHAR(2000)");
				stmt.executeUpdate("UPDATE CONFIG SET VERSION=2");
			}
			
			if(originalVersion <= 2){
				stmt.executeUpdate("CREATE TABLE GROUPS(GROUP_ID CHAR(20),GROUP_NAME CHAR(50),GROUP_DESCRIPTION VARCHAR(250),GROUP_TYPE CHAR(1),STATUS CHAR(1),CREATE_TIME CHAR(20),MODIFY_TIME CHAR(20))");
				stmt.executeUpdate("CREATE TABLE USER_GROUP(USER_ID CHAR(20),GROUP_ID CHAR(20))");
				stmt.executeUpdate("CREATE TABLE GROUP_SERVER(GROUP_ID CHAR(20),SERVER_ID CHAR(20))");
				// USER_SERVER is dropped here; the version 9 step creates a new USER_SERVER keyed
				// by USER_NO with single sign-on columns.
				stmt.executeUpdate("DROP TABLE USER_SERVER");
				stmt.executeUpdate("UPDATE CONFIG SET VERSION=3");
			}
			
			if(originalVersion <= 3){
				stmt.executeUpdate("ALTER TABLE GROUPS ADD GROUP_FEATURE VARCHAR(20)");
				stmt.executeUpdate("UPDATE CONFIG SET VERSION=4");
			}
			
			if(originalVersion <= 4){
				stmt.executeUpdate("ALTER TABLE USERS ADD CERTIFICATE VARCHAR(4000)");
				stmt.executeUpdate("UPDATE CONFIG SET VERSION=5");
			}
			
			if(originalVersion <= 5){
				stmt.executeUpdate("ALTER TABLE USERS ADD PHONE VARCHAR(20)");
				stmt.executeUpdate("ALTER TABLE USERS ADD EXPIRATION VARCHAR(20)");
				stmt.executeUpdate("UPDATE CONFIG SET VERSION=6");
			}
			
			if(originalVersion <= 6){
				stmt.executeUpdate("ALTER TABLE USERS ADD AUTH_TYPE CHAR(1)");
				stmt.executeUpdate("UPDATE CONFIG SET VERSION=7");
			}
			
			if(originalVersion <= 7){
				// As with EXTRA_INFO, LAST_NAME is recreated at 200 characters and its old values
				// are lost.
				stmt.executeUpdate("ALTER TABLE USERS DROP COLUMN LAST_NAME");
				stmt.executeUpdate("ALTER TABLE USERS ADD LAST_NAME VARCHAR(200)");
				stmt.executeUpdate("UPDATE CONFIG SET VERSION=8");
			}
			
			if(originalVersion <= 8){
				stmt.executeUpdate("CREATE TABLE USER_HARDWARE(USER_NO CHAR(20),HARDWARE_ID VARCHAR(40), STATUS CHAR(1), CREATE_TIME CHAR(20))");
				stmt.executeUpdate("ALTER TABLE USERS ADD HARDWARE_BINDING CHAR(1)");
				stmt.executeUpdate("UPDATE CONFIG SET VERSION=9");
			}
			
			if(originalVersion <= 9){
				stmt.executeUpdate("CREATE TABLE USER_SERVER(USER_NO CHAR(20),SERVER_ID VARCHAR(20),SSO_USER VARCHAR(256),SSO_PWD VARCHAR(256))");
				stmt.executeUpdate("UPDATE CONFIG SET VERSION=10");
			}
			if(originalVersion <= 10){
				// CRL_NAMES is the column getConfigs, getDnNames and saveDnNames read and write.
				stmt.executeUpdate("ALTER TABLE CONFIG ADD CRL_NAMES VARCHAR(50)");
				stmt.executeUpdate("UPDATE CONFIG SET VERSION=11");
			}
			if(originalVersion <= 11){
				stmt.executeUpdate("CREATE TABLE FAVORITES(FAVORITE_ID CHAR(20),FAVORITE_NAME VARCHAR(50), FAVORITE_URL VARCHAR(300))");
				stmt.executeUpdate("CREATE TABLE USER_FAVORITE(USER_ID CHAR(20),FAVORITE_ID CHAR(20))");
				stmt.executeUpdate("UPDATE CONFIG SET VERSION=12");
			}
			if(originalVersion <= 12){
				stmt.executeUpdate("CREATE TABLE BOOKMARKS(BOOKMARK_ID CHAR(20),BOOKMARK_NAME VARCHAR(50), BOOKMARK_URL VARCHAR(300))");
				stmt.executeUpdate("CREATE TABLE GROUP_BOOKMARK(GROUP_ID CHAR(20),BOOKMARK_ID CHAR(20))");
				stmt.executeUpdate("UPDATE CONFIG SET VERSION=13");
			}
			// Each step's VERSION update commits on its own, so after a failure the next call
			// starts again at the first step whose VERSION update did not run.
			stmt.close();
			System.out.println("Database upgrade to version: " + aimVersion);
		} catch (SQLException e) {
			// Any failing step closes the connection, so the caller must open a new helper before
			// trying again.
			closeInternal();
			throw new DbException("Error in database upgrade: " + e.getMessage());
		}
	}
	
	/**
	 * Looks a user up by the numeric USER_NO rather than by login id; returns null when no row
	 * matches and reads only the first row. Every USERS read in this class selects the same 21
	 * columns in the same order for UserInfo(rs).
	 */
	public UserInfo getUserByNo(String aUserNo) throws DbException {
		ResultSet rs = null;
		
		try {
			// inputReplace doubles single quotes and trims, and turns null into an empty string,
			// so a null argument searches for USER_NO = ''.
			String sql = "SELECT USER_NO,USER_ID,PASSWORD,LAST_NAME,FIRST_NAME,MIDDLE_NAME,EMAIL,PHONE,EXPIRATION,QUESTION,ANSWER,USER_TYPE,AUTH_TYPE,MASTER_USER,USER_PRIVILEGES,USER_SOURCE,CERTIFICATE,HARDWARE_BINDING,ACTIVE,CREATE_TIME,MODIFY_TIME FROM USERS WHERE USER_NO = '" + inputReplace(aUserNo) + "'";
			if (debug) {
				System.out.println(sql + "\n");
			}
			Statement stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			UserInfo user = null;
			if (rs.next()) {
				user = new UserInfo(rs);
			}
			rs.close();
			stmt.close();
			return user;
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in getUser: " + e.getMessage());
		}
	}
	/**
	 * 获得用户信息
	 * @param aUserName 用户名
	 * @return 用户信息
	 * @exception DbException 数据库异常
	 */
	public UserInfo getUser(String aUserName) throws DbException {
		ResultSet rs = null;
		
		try {
			// Same column list and mapping as getUserByNo, keyed by USER_ID instead.
			String sql = "SELECT USER_NO,USER_ID,PASSWORD,LAST_NAME,FIRST_NAME,MIDDLE_NAME,EMAIL,PHONE,EXPIRATION,QUESTION,ANSWER,USER_TYPE,AUTH_TYPE,MASTER_USER,USER_PRIVILEGES,USER_SOURCE,CERTIFICATE,HARDWARE_BINDING,ACTIVE,CREATE_TIME,MODIFY_TIME FROM USERS WHERE USER_ID = '" + inputReplace(aUserName) + "'";
			if (debug) {
				System.out.println(sql + "\n");
			}
			Statement stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			UserInfo user = null;
			if (rs.next()) {
				user = new UserInfo(rs);
			}
			rs.close();
			stmt.close();
			return user;
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in getUser: " + e.getMessage());
		}
	}
	
	/**
	 * 判断用户邮箱是否重复
	 * @param aEmail 用户邮箱
	 * @return 邮箱是否已存在
	 * @exception DbException 数据库异常
	 */
	public boolean existEmail(String aEmail) throws DbException {
		ResultSet rs = null;
		
		try {
			String sql = "SELECT EMAIL FROM USERS WHERE EMAIL = '" + inputReplace(aEmail) + "'";
			Statement stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			String	email = null;
			// Reads every matching row and keeps the last EMAIL; since the WHERE clause matches
			// the given address, the method answers whether at least one user has it.
			while (rs.next()) {
				 email = rs.getString("EMAIL");
				 
			}
			

			rs.close();
			stmt.close();
			// A null argument becomes '' through inputReplace, so the answer then depends on
			// whether any user has an empty EMAIL.
			if(email != null){
				return true;
			} else { 
				return false;
			}
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in existEmail: " + e.getMessage());
		}
	}
	/**
	 * 获得组信息
	 * @param groupId 
	 * @return 组信息
	 * @exception DbException 数据库异常
	 */
	public GroupInfo getGroup(String groupId) throws DbException {
		ResultSet rs = null;
		
		try {
			// Returns the first matching group or null; the same eight-column list is used by
			// every GROUPS read here so GroupInfo(rs) sees one layout.
			String sql = "SELECT GROUP_ID,GROUP_NAME,GROUP_DESCRIPTION,GROUP_TYPE,GROUP_FEATURE,STATUS,CREATE_TIME,MODIFY_TIME FROM GROUPS WHERE GROUP_ID = '" + inputReplace(groupId) + "'";
			if (debug) {
				System.out.println(sql + "\n");
			}
			Statement stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			GroupInfo group = null;
			if (rs.next()) {
				group = new GroupInfo(rs);
			}
			rs.close();
			stmt.close();
			return group;
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in getGroup: " + e.getMessage());
		}
	}
	/**
	 * Looks a group up by GROUP_NAME; if several groups share a name, whichever row the database
	 * returns first wins, and null means no match.
	 */
	public GroupInfo getGroupByName(String groupName) throws DbException {
		ResultSet rs = null;
		
		try {
			String sql = "SELECT GROUP_ID,GROUP_NAME,GROUP_DESCRIPTION,GROUP_TYPE,GROUP_FEATURE,STATUS,CREATE_TIME,MODIFY_TIME FROM GROUPS WHERE GROUP_NAME = '" + inputReplace(groupName) + "'";
			if (debug) {
				System.out.println(sql + "\n");
			}
			Statement stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			GroupInfo group = null;
			if (rs.next()) {
				group = new GroupInfo(rs);
			}
			rs.close();
			stmt.close();
			return group;
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in getGroup: " + e.getMessage());
		}
	}
	
	/**
	 * 获得主机信息
	 * @param hostId 主机ID
	 * @return 主机信息
	 * @exception DbException 数据库异常
	 */
	public HostInfo getHost(String hostId) throws DbException {
		ResultSet rs = null;
		
		try {
			// Every HOSTS read in this class selects these twenty columns in this order for
			// HostInfo(rs).
			String sql = "SELECT HOST_ID, HOST_NAME, HOST_DESC, USER_ID, IP, MAC_ADDRESS, URL, HOST_SECRET, HOST_TYPE, SCREEN_WIDTH, SCREEN_HEIGHT, BEHIND_FIREWALL, SESSION_ID, SECRET_KEY, EXTRA_INA, CONNECTED, STATUS, ACTIVE, CREATE_TIME, MODIFY_TIME FROM HOSTS WHERE HOST_ID = '" + inputReplace(hostId) + "'";
			if (debug) {
				System.out.println(sql + "\n");
			}
			Statement stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			HostInfo host = null;
			if (rs.next()) {
				host = new HostInfo(rs);
			}
			rs.close();
			stmt.close();
			return host;
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in getHost: " + e.getMessage());
		}
	}
	
	/**
	 * 获得主机信息
	 * @param userId 用户ID
	 * @param hostDesc 主机描述
	 * @return 主机信息
	 * @exception DbException 数据库异常
	 */
	public HostInfo getHostByName(String userId, String hostDesc) throws DbException {
		ResultSet rs = null;
		
		try {
			// A host is found by the pair of owning USER_ID and HOST_DESC, so the description
			// identifies a host only within one user.
			String sql = "SELECT HOST_ID, HOST_NAME, HOST_DESC, USER_ID, IP, MAC_ADDRESS, URL, HOST_SECRET, HOST_TYPE, SCREEN_WIDTH, SCREEN_HEIGHT, BEHIND_FIREWALL, SESSION_ID, SECRET_KEY, EXTRA_INA, CONNECTED, STATUS, ACTIVE, CREATE_TIME, MODIFY_TIME FROM HOSTS WHERE USER_ID = '" + inputReplace(userId) + "' AND HOST_DESC = '" + inputReplace(hostDesc) + "'";
			if (debug) {
				System.out.println(sql + "\n");
			}
			Statement stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			HostInfo host = null;
			if (rs.next()) {
				host = new HostInfo(rs);
			}
			rs.close();
			stmt.close();
			return host;
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in getHostByName: " + e.getMessage());
		}
	}
	
	/**
	 * Reads one server by SERVER_ID; the same eleven-column list appears in every SERVERS read
	 * here so ServerInfo(rs) sees one layout.
	 */
	public ServerInfo getServer(String aServerId) throws DbException {
		ResultSet rs = null;
		
		try {
			String sql = "SELECT SERVER_ID,SERVER_NAME,SERVER_TYPE,SERVER_DESC,SERVER_URL,SERVER_PORT,SERVER_URI,SERVER_KEY,PUBLIC_ACCESS,STATUS,EXTRA_INFO FROM SERVERS WHERE SERVER_ID = '" + inputReplace(aServerId) + "'";
			if (debug) {
				System.out.println(sql + "\n");
			}
			Statement stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			ServerInfo server = null;
			if (rs.next()) {
				server = new ServerInfo(rs);
			}
			rs.close();
			stmt.close();
			return server;
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in getServer: " + e.getMessage());
		}
	}
	
	/**
	 * Finds the binding of one hardware id to one user number; saveUserHardware uses the null
	 * result to decide between INSERT and UPDATE.
	 */
	public UserHardware getUserHardware(String aUserNo,String aHardwareId) throws DbException {
		ResultSet rs = null;
		String sql = "SELECT USER_NO,HARDWARE_ID,STATUS,CREATE_TIME FROM USER_HARDWARE WHERE USER_NO='"+inputReplace(aUserNo)+"' AND HARDWARE_ID='"+inputReplace(aHardwareId)+"'";
		if (debug) {
			System.out.println(sql + "\n");
		}
		try {
			Statement stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			UserHardware hardware = null;
			if (rs.next()) {
				hardware = new UserHardware(rs);
			}
			rs.close();
			stmt.close();
			return hardware;
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in getUserHardware: " + e.getMessage());
		}
	}
	
	/**
	 * Finds one user's sign-on entry for one server; saveUserServer uses a null result to choose
	 * INSERT.
	 */
	public UserServer getUserServer(String aUserNo,String aServerId) throws DbException {
		ResultSet rs = null;
		String sql = "SELECT USER_NO,SERVER_ID,SSO_USER,SSO_PWD FROM USER_SERVER WHERE USER_NO='"+inputReplace(aUserNo) +"' AND SERVER_ID='"+inputReplace(aServerId)+"'";
		if (debug) {
			System.out.println(sql + "\n");
		}
		try {
			Statement stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			UserServer server = null;
			if (rs.next()) {
				server = new UserServer(rs);
			}
			rs.close();
			stmt.close();
			return server;
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in getHardwaresByUser: " + e.getMessage());
		}
	}
	
	/**
	 * Returns the subset of the given ids that exist in USERS. An empty array returns an empty set
	 * without querying; repeated ids collapse because the result is a HashSet.
	 */
	public HashSet<String> getUserIds(String[] aUserIds) throws DbException {
		HashSet<String> userIds = new HashSet<String>();
		
		// The buffer already ends with the opening quote of the first IN value, so the loop only
		// has to add separators.
		StringBuffer sqlBuf = new StringBuffer("SELECT USER_ID FROM USERS WHERE USER_ID IN ('");
		
		try {
			if (aUserIds.length == 0) {
				return userIds;
			}
			
			// Ids are joined as quoted values: ["a", "b"] produces IN ('a','b').
			sqlBuf.append(inputReplace(aUserIds[0]));
			for (int i = 1; i < aUserIds.length; i++) {
				sqlBuf.append("','");
				sqlBuf.append(inputReplace(aUserIds[i]));
			}
			sqlBuf.append("')");
			if (debug) {
				System.out.println(sqlBuf.toString() + "\n");
			}
			
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sqlBuf.toString());
			String userId = null;
			while (rs.next()) {
				userId = rs.getString(1);
				userIds.add(userId);
			}
			rs.close();
			stmt.close();
			return userIds;
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in getUserIds: " + e.getMessage());
		}
	}
	/**
	 * Returns those of the given user numbers whose users belong to groupId, joining USERS to
	 * USER_GROUP on USER_ID; an empty array returns an empty set without querying.
	 */
	public HashSet<String> getUserNos(String[] aUserNos,String groupId) throws DbException {
		HashSet<String> userNos = new HashSet<String>();
		
		StringBuffer sqlBuf = new StringBuffer("SELECT USER_NO FROM USERS,USER_GROUP WHERE USERS.USER_ID = USER_GROUP.USER_ID AND GROUP_ID = '" + inputReplace(groupId) + "' AND USER_NO IN ('");
		
		try {
			if (aUserNos.length == 0) {
				return userNos;
			}
			
			sqlBuf.append(inputReplace(aUserNos[0]));
			for (int i = 1; i < aUserNos.length; i++) {
				sqlBuf.append("','");
				sqlBuf.append(inputReplace(aUserNos[i]));
			}
			sqlBuf.append("')");
			if (debug) {
				System.out.println(sqlBuf.toString() + "\n");
			}
			
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sqlBuf.toString());
			String userNo = null;
			while (rs.next()) {
				userNo = rs.getString(1);
				userNos.add(userNo);
			}
			rs.close();
			stmt.close();
			return userNos;
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in getUserNos: " + e.getMessage());
		}
	}
	
	/**
	 * Unfiltered page of users, delegating with a null condition.
	 */
	public ArrayList<UserInfo> getUsers(int start, int limit) throws DbException {
		return getUsers(null, start, limit);
	}
	
	/**
	 * cond is raw SQL placed after WHERE as given, without inputReplace, so the caller must pass a
	 * complete and already escaped condition; getUserCount takes the same condition for page
	 * totals.
	 */
	public ArrayList<UserInfo> getUsers(String cond, int start, int limit) throws DbException {
		ResultSet rs = null;
		
		try {
			String sql = "SELECT USER_NO,USER_ID,PASSWORD,LAST_NAME,FIRST_NAME,MIDDLE_NAME,EMAIL,PHONE,EXPIRATION,QUESTION,ANSWER,USER_TYPE,AUTH_TYPE,MASTER_USER,USER_PRIVILEGES,USER_SOURCE,CERTIFICATE,HARDWARE_BINDING,ACTIVE,CREATE_TIME,MODIFY_TIME FROM USERS";
			if(cond != null && cond.length() > 0) {
				sql += " WHERE " + cond;
			}
			// The LIMIT clause only marks where replaceLimitSql cuts; the statement sent is the
			// wrapped query, so start 40 with limit 20 returns rows 41 to 60 in USER_ID order.
			sql += " ORDER BY USER_ID LIMIT " + start + ", " + limit;
			sql = replaceLimitSql(sql, start, limit);
			if (debug) {
				System.out.println(sql + "\n");
			}
			Statement stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			ArrayList<UserInfo> users = new ArrayList<UserInfo>();
			while (rs.next()) {
				UserInfo user = new UserInfo(rs);
				users.add(user);
			}
			rs.close();
			stmt.close();
			return users;
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in getUsers: " + e.getMessage());
		}
	}
	/**
	 * Loads the users whose USER_NO is in the list, in no set order and without paging; an empty
	 * list returns an empty result without querying.
	 */
	public ArrayList<UserInfo> getUsersByNo(ArrayList<String> userNos) throws DbException {
		ArrayList<UserInfo> users = new ArrayList<UserInfo>();
		
		if (userNos.size() == 0) {
			return users;
		}
		StringBuffer sqlBuf = new StringBuffer("SELECT USER_NO,USER_ID,PASSWORD,LAST_NAME,FIRST_NAME,MIDDLE_NAME,EMAIL,PHONE,EXPIRATION,QUESTION,ANSWER,USER_TYPE,AUTH_TYPE,MASTER_USER,USER_PRIVILEGES,USER_SOURCE,CERTIFICATE,HARDWARE_BINDING,ACTIVE,CREATE_TIME,MODIFY_TIME FROM USERS WHERE USER_NO IN ('");
		
		try {
			sqlBuf.append(inputReplace(userNos.get(0)));
			for (int i = 1; i < userNos.size(); i++) {
				sqlBuf.append("','");
				sqlBuf.append(inputReplace(userNos.get(i)));
			}
			sqlBuf.append("')");
			if (debug) {
				System.out.println(sqlBuf.toString() + "\n");
			}
			
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sqlBuf.toString());
			while (rs.next()) {
				UserInfo user = new UserInfo(rs);
				users.add(user);
			}
			rs.close();
			stmt.close();
			
			return users;
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in getUsersByNo: " + e.getMessage());
		}
	}
	/**
	 * Lists the users whose MASTER_USER is the given id and whose USER_TYPE is 2.
	 */
	public ArrayList<UserInfo> getSubuserList(String aMasterUser) throws DbException {
		ResultSet rs = null;
		
		try {
			String sql = "SELECT USER_NO,USER_ID,PASSWORD,LAST_NAME,FIRST_NAME,MIDDLE_NAME,EMAIL,PHONE,EXPIRATION,QUESTION,ANSWER,USER_TYPE,AUTH_TYPE,MASTER_USER,USER_PRIVILEGES,USER_SOURCE,CERTIFICATE,HARDWARE_BINDING,ACTIVE,CREATE_TIME,MODIFY_TIME FROM USERS WHERE MASTER_USER='" + inputReplace(aMasterUser) + "' AND USER_TYPE=2";

			if (debug) {
				System.out.println(sql + "\n");
			}
			Statement stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			ArrayList<UserInfo> subusers = new ArrayList<UserInfo>();
			while (rs.next()) {
				UserInfo subuser = new UserInfo(rs);
				subusers.add(subuser);
			}
			rs.close();
			stmt.close();
			return subusers;
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in getSubuserList: " + e.getMessage());
		}
	}
	
	/**
	 * Page of the groups one user belongs to, joined through USER_GROUP and sorted by name before
	 * row numbering.
	 */
	public ArrayList<GroupInfo> getGroups(String userId,int start, int limit) throws DbException {
		ResultSet rs = null;
		
		try {
			String sql = "SELECT GROUPS.GROUP_ID,GROUP_NAME,GROUP_DESCRIPTION,GROUP_TYPE,GROUP_FEATURE,STATUS,CREATE_TIME,MODIFY_TIME FROM GROUPS,USER_GROUP WHERE GROUPS.GROUP_ID = USER_GROUP.GROUP_ID AND USER_ID='" + inputReplace(userId) + "' ORDER BY GROUP_NAME LIMIT " + start + ", " + limit;
			sql = replaceLimitSql(sql, start,limit);
			if (debug) {
				System.out.println(sql + "\n");
			}
			Statement stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			ArrayList<GroupInfo> groups = new ArrayList<GroupInfo>();
			while (rs.next()) {
				GroupInfo group = new GroupInfo(rs);
				groups.add(group);
			}
			rs.close();
			stmt.close();
			return groups;
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in getGroupsA: " + e.getMessage());
		}
	}
	
	/**
	 * 获得服务器组信息
	 * @param start 起始记录
	 * @param limit 记录数
	 * @return 服务器组信息
	 * @exception DbException 数据库异常
	 */
	public ArrayList<GroupInfo> getGroups(int start, int limit) throws DbException {
		ResultSet rs = null;
		
		try {
			// Ordering by GROUP_NAME inside the wrapped query is what makes consecutive pages line
			// up.
			String sql = "SELECT GROUP_ID,GROUP_NAME,GROUP_DESCRIPTION,GROUP_TYPE,GROUP_FEATURE,STATUS,CREATE_TIME,MODIFY_TIME FROM GROUPS ORDER BY GROUP_NAME LIMIT " + start + ", " + limit;
			sql = replaceLimitSql(sql, start, limit);
			if (debug) {
				System.out.println(sql + "\n");
			}
			Statement stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			ArrayList<GroupInfo> groups = new ArrayList<GroupInfo>();
			while (rs.next()) {
				GroupInfo group = new GroupInfo(rs);
				groups.add(group);
			}
			rs.close();
			stmt.close();
			return groups;
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in getGroups: " + e.getMessage());
		}
	}

	/**
	 * 获得主机信息
	 * @param userId 用户ID
	 * @param start 起始记录
	 * @param limit 记录数
	 * @return 主机信息
	 * @exception DbException 数据库异常
	 */
	public ArrayList<HostInfo> getHosts(String userId, int start, int limit) throws DbException {
		ResultSet rs = null;
		
		try {
			// Hosts owned by one user, paged in HOST_DESC order; getHostCount(aUserId) counts the
			// same rows.
			String sql = "SELECT HOST_ID, HOST_NAME, HOST_DESC, USER_ID, IP, MAC_ADDRESS, URL, HOST_SECRET, HOST_TYPE, SCREEN_WIDTH, SCREEN_HEIGHT, BEHIND_FIREWALL, SESSION_ID, SECRET_KEY, EXTRA_INA, CONNECTED, STATUS, ACTIVE, CREATE_TIME, MODIFY_TIME FROM HOSTS WHERE USER_ID = '" + inputReplace(userId) + "' ORDER BY HOST_DESC LIMIT " + start + ", " + limit;
			sql = replaceLimitSql(sql, start, limit);
			if (debug) {
				System.out.println(sql + "\n");
			}
			Statement stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			ArrayList<HostInfo> hosts = new ArrayList<HostInfo>();
			while (rs.next()) {
				HostInfo host = new HostInfo(rs);
				hosts.add(host);
			}
			rs.close();
			stmt.close();
			return hosts;
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in getHostsA: " + e.getMessage());
		}
	}

	/**
	 * 获得主机信息
	 * @param start 起始记录
	 * @param limit 记录数
	 * @return 主机信息
	 * @exception DbException 数据库异常
	 */
	public ArrayList<HostInfo> getHosts(int start, int limit) throws DbException {
		ResultSet rs = null;
		
		try {
			// All hosts, paged in owner order; getHostCount() gives the total for the same set.
			String sql = "SELECT HOST_ID, HOST_NAME, HOST_DESC, USER_ID, IP, MAC_ADDRESS, URL, HOST_SECRET, HOST_TYPE, SCREEN_WIDTH, SCREEN_HEIGHT, BEHIND_FIREWALL, SESSION_ID, SECRET_KEY, EXTRA_INA, CONNECTED, STATUS, ACTIVE, CREATE_TIME, MODIFY_TIME FROM HOSTS ORDER BY USER_ID LIMIT " + start + ", " + limit;
			sql = replaceLimitSql(sql,start,limit);
			if (debug) {
				System.out.println(sql + "\n");
			}
			Statement stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			ArrayList<HostInfo> hosts = new ArrayList<HostInfo>();
			while (rs.next()) {
				HostInfo host = new HostInfo(rs);
				hosts.add(host);
			}
			rs.close();
			stmt.close();
			return hosts;
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in getHostsB: " + e.getMessage());
		}
	}
	
	/**
	 * 获得主机信息
	 * @param userId 用户ID
	 * @param start 起始记录
	 * @param limit 记录数
	 * @return 主机信息
	 * @exception DbException 数据库异常
	 */
	public ArrayList<HostInfo> getManagedHosts(String userId, int start, int limit) throws DbException {
		ResultSet rs = null;
		
		try {
			// Hosts linked to the user through USER_HOST rather than owned through HOSTS.USER_ID;
			// the HOSTS columns are qualified where both tables share a name.
			String sql = "SELECT HOSTS.HOST_ID, HOST_NAME, HOST_DESC, HOSTS.USER_ID, IP, MAC_ADDRESS, URL, HOST_SECRET, HOST_TYPE, SCREEN_WIDTH, SCREEN_HEIGHT, BEHIND_FIREWALL, SESSION_ID, SECRET_KEY, EXTRA_INA, CONNECTED, STATUS, ACTIVE, CREATE_TIME, MODIFY_TIME FROM HOSTS, USER_HOST WHERE HOSTS.HOST_ID = USER_HOST.HOST_ID AND USER_HOST.USER_ID = '" + inputReplace(userId) + "' ORDER BY USER_ID LIMIT " + start + ", " + limit;
			
			sql = replaceLimitSql(sql, start, limit);
			if (debug) {
				System.out.println(sql + "\n");
			}
			Statement stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			ArrayList<HostInfo> hosts = new ArrayList<HostInfo>();
			while (rs.next()) {
				HostInfo host = new HostInfo(rs);
				hosts.add(host);
			}
			rs.close();
			stmt.close();
			return hosts;
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in getManagedHosts: " + e.getMessage());
		}
	}
	
	/**
	 * 获得日志信息
	 * @param start 起始记录
	 * @param limit 记录数
	 * @return 日志信息
	 * @exception DbException 数据库异常
	 */
	public ArrayList<LogInfo> getLogs(int start, int limit) throws DbException {
		ResultSet rs = null;
		
		try {
			// This clause has no comma between the numbers, which does not matter because
			// replaceLimitSql discards everything after LIMIT; with no ORDER BY, page contents
			// follow the database's row order.
			String sql = "SELECT USER_ID, HOST_ID, REMOTE_IP, VISIT_TIME, EVENT FROM LOGS LIMIT " + start + " " + limit;
			sql = replaceLimitSql(sql,start,limit);
			if (debug) {
				System.out.println(sql + "\n");
			}
			Statement stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			ArrayList<LogInfo> logs = new ArrayList<LogInfo>();
			while (rs.next()) {
				LogInfo log = new LogInfo(rs);
				logs.add(log);
			}
			rs.close();
			stmt.close();
			return logs;
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in getLogs: " + e.getMessage());
		}
	}
	
	public ArrayList<LogInfo> getLogs(String aUserId, int start, int limit) throws DbException {
		ResultSet rs = null;
		
		try {
			// One user's log entries, newest VISIT_TIME first, counted by getLogCount.
			String sql = "SELECT USER_ID, HOST_ID, REMOTE_IP, VISIT_TIME, EVENT FROM LOGS WHERE USER_ID = '" + inputReplace(aUserId) + "' ORDER BY VISIT_TIME DESC LIMIT " + start + ", " + limit;
			sql = replaceLimitSql(sql,start,limit);
			if (debug) {
				System.out.println(sql + "\n");
			}
			Statement stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			ArrayList<LogInfo> logs = new ArrayList<LogInfo>();
			while (rs.next()) {
				LogInfo log = new LogInfo(rs);
				logs.add(log);
			}
			rs.close();
			stmt.close();
			return logs;
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in getLogs: " + e.getMessage());
		}
	}
	
	/**
	 * 获得服务器信息
	 * @param aStart 起始记录
	 * @param aCount 记录数
	 * @param serverTypes 服务器类别
	 * @return 服务器信息
	 * @exception DbException 数据库异常
	 */
	public ArrayList<ServerInfo> getServers(int aStart, int aCount, String serverTypes) throws DbException {
		ResultSet rs = null;
		
		try {
			String sql = "SELECT SERVER_ID,SERVER_NAME,SERVER_TYPE,SERVER_DESC,SERVER_URL,SERVER_PORT,SERVER_URI,SERVER_KEY,PUBLIC_ACCESS,STATUS,EXTRA_INFO FROM SERVERS";
			// serverTypes goes into IN (...) verbatim, so it must already be a quoted,
			// comma-separated list such as 'SSH','TELNET'; null means every type.
			if (serverTypes != null) {
				sql = sql + " WHERE SERVER_TYPE IN (" + serverTypes + ")";
			}
			sql = sql + " ORDER BY SERVER_NAME LIMIT " + aStart + ", " + aCount;
			sql = replaceLimitSql(sql,aStart,aCount);
			if (debug) {
				System.out.println(sql + "\n");
			}
			Statement stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			ArrayList<ServerInfo> servers = new ArrayList<ServerInfo>();
			while (rs.next()) {
				ServerInfo server = new ServerInfo(rs);
				servers.add(server);
			}
			rs.close();
			stmt.close();
			return servers;
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in getServers: " + e.getMessage());
		}
	}
	/**
	 * Returns every server the user can reach through groups whose STATUS is 'Y', without paging;
	 * DISTINCT keeps a server listed once when several of the user's groups include it.
	 */
	public ArrayList<ServerInfo> getServersByUser(String userId, String serverTypes) throws DbException {
		ResultSet rs = null;
		
		try {
			String sql = "SELECT DISTINCT SERVERS.SERVER_ID,SERVER_NAME,SERVER_TYPE,SERVER_DESC,SERVER_URL,SERVER_PORT,SERVER_URI,SERVER_KEY,PUBLIC_ACCESS,SERVERS.STATUS,EXTRA_INFO FROM SERVERS,GROUP_SERVER,USER_GROUP,GROUPS WHERE SERVERS.SERVER_ID=GROUP_SERVER.SERVER_ID AND GROUP_SERVER.GROUP_ID=USER_GROUP.GROUP_ID AND GROUPS.GROUP_ID=USER_GROUP.GROUP_ID AND GROUPS.STATUS = 'Y' AND USER_GROUP.USER_ID = '" + inputReplace(userId) + "'";
			
			if (serverTypes != null) {
				// Same verbatim IN list rule as getServers; null skips the type filter.
				sql = sql + " AND SERVER_TYPE IN (" + serverTypes + ")";
			}
			sql = sql + " ORDER BY SERVER_NAME";
			

			if (debug) {
				System.out.println(sql + "\n");
			}
			Statement stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			ArrayList<ServerInfo> servers = new ArrayList<ServerInfo>();
			while (rs.next()) {
				ServerInfo server = new ServerInfo(rs);
				servers.add(server);
			}
			rs.close();
			stmt.close();
			return servers;
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in getServerByUser: " + e.getMessage());
		}
	}
	/**
	 * Servers linked to one group, without paging and without the group STATUS check that
	 * getServersByUser applies.
	 */
	public ArrayList<ServerInfo> getServersByGroup(String groupId, String serverTypes) throws DbException {
		ResultSet rs = null;
		
		try {
			String sql = "SELECT SERVERS.SERVER_ID,SERVER_NAME,SERVER_TYPE,SERVER_DESC,SERVER_URL,SERVER_PORT,SERVER_URI,SERVER_KEY,PUBLIC_ACCESS,STATUS,EXTRA_INFO FROM SERVERS,GROUP_SERVER WHERE SERVERS.SERVER_ID=GROUP_SERVER.SERVER_ID AND GROUP_SERVER.GROUP_ID = '" + inputReplace(groupId) + "'";
			
			if (serverTypes != null) {
				sql = sql + " AND SERVER_TYPE IN (" + serverTypes + ")";
			}
			sql = sql + " ORDER BY SERVER_NAME";
			

			if (debug) {
				System.out.println(sql + "\n");
			}
			Statement stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			ArrayList<ServerInfo> servers = new ArrayList<ServerInfo>();
			while (rs.next()) {
				ServerInfo server = new ServerInfo(rs);
				servers.add(server);
			}
			rs.close();
			stmt.close();
			return servers;
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in getServerByGroup: " + e.getMessage());
		}
	}
	
	/**
	 * 获得组内用户的Email地址（public组为所有用户）
	 * @return Email地址列表
	 * @exception DbException 数据库异常
	 */
	public String getEmailsByGroup(String groupId,String groupName) throws DbException {
		ResultSet rs = null;
		
		try {
			String sql = "";
			
			// The group named public stands for every user, so its list comes from USERS alone
			// instead of the membership join.
			if(!"public".equals(groupName)){
				sql = "SELECT EMAIL FROM USERS,USER_GROUP WHERE USERS.USER_ID=USER_GROUP.USER_ID AND USER_GROUP.GROUP_ID = '" + inputReplace(groupId) + "'";
				sql += " ORDER BY USERS.USER_ID";
			} else {
				sql = "SELECT EMAIL FROM USERS ORDER BY USER_ID";
			}
			Statement stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			String emails = "";
			while (rs.next()) {
				// Each address is followed by a comma, so the result ends with a trailing comma
				// and is "" when there are no users; a null EMAIL adds the text "null," through
				// string concatenation.
				emails += (rs.getString("EMAIL") + ",");
			}
			rs.close();
			stmt.close();
			return emails;
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in getEmailsByGroup: " + e.getMessage());
		}
	}
	
	/**
	 * 获得序列号信息
	 * @return 序列号列表
	 * @exception DbException 数据库异常
	 */
	public ArrayList<SequenceInfo> getSequences() throws DbException {
		ResultSet rs = null;
		
		String sql = "SELECT SEQUENCE_ID FROM SEQUENCE";
		if (debug) {
			System.out.println(sql + "\n");
		}
		try {
			Statement stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			ArrayList<SequenceInfo> sequences = new ArrayList<SequenceInfo>();
			while (rs.next()) {
				// One SequenceInfo per SEQUENCE row; getNextId reads the first row only.
				SequenceInfo sequence = new SequenceInfo(rs);
				sequences.add(sequence);
			}
			rs.close();
			stmt.close();
			return sequences;
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in getSequences: " + e.getMessage());
		}
	}
	
	/**
	 * Returns every CONFIG row with VERSION and CRL_NAMES; CRL_NAMES exists only from schema
	 * version 11, so this query fails on an older database.
	 */
	public ArrayList<ConfigInfo> getConfigs() throws DbException {
		ResultSet rs = null;
		
		String sql = "SELECT VERSION, CRL_NAMES FROM CONFIG";
		if (debug) {
			System.out.println(sql + "\n");
		}
		try {
			Statement stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			ArrayList<ConfigInfo> configs = new ArrayList<ConfigInfo>();
			while (rs.next()) {
				ConfigInfo config = new ConfigInfo(rs);
				configs.add(config);
			}
			rs.close();
			stmt.close();
			return configs;
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in getConfigs: " + e.getMessage());
		}
	}
	
	/**
	 * 获得所有的组服务器信息
	 * @param start 起始位置
	 * @param limit 记录数
	 * @return 组服务器信息
	 * @exception DbException 数据库异常
	 */
	public ArrayList<GroupServer> getGroupServers(int start, int limit) throws DbException {
		ResultSet rs = null;
		
		// No ORDER BY, so which link rows fall on a page depends on the database's row order.
		String sql = "SELECT GROUP_ID, SERVER_ID FROM GROUP_SERVER LIMIT " + start + ", " + limit;
		sql = replaceLimitSql(sql,start,limit);
		if (debug) {
			System.out.println(sql + "\n");
		}
		try {
			Statement stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			ArrayList<GroupServer> groupServers = new ArrayList<GroupServer>();
			while (rs.next()) {
				GroupServer groupServer = new GroupServer(rs);
				groupServers.add(groupServer);
			}
			rs.close();
			stmt.close();
			return groupServers;
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in getGroupServers: " + e.getMessage());
		}
	}
	
	/**
	 * 获得所有的用户主机信息
	 * @param start 起始位置
	 * @param limit 记录数
	 * @return 用户主机信息
	 * @exception DbException 数据库异常
	 */
	public ArrayList<UserHost> getUserHosts(int start, int limit) throws DbException {
		ResultSet rs = null;
		
		// Same unordered paging as getGroupServers, over USER_HOST rows with their MASTER_USER.
		String sql = "SELECT USER_ID, HOST_ID, MASTER_USER FROM USER_HOST LIMIT " + start + ", " + limit;
		sql = replaceLimitSql(sql,start,limit);
		if (debug) {
			System.out.println(sql + "\n");
		}
		try {
			Statement stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			ArrayList<UserHost> userHosts = new ArrayList<UserHost>();
			while (rs.next()) {
				UserHost userHost = new UserHost(rs);
				userHosts.add(userHost);
			}
			rs.close();
			stmt.close();
			return userHosts;
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in getUserHosts: " + e.getMessage());
		}
	}
	
	/**
	 * 获得所有的用户组信息
	 * @return 用户组信息
	 * @exception DbException 数据库异常
	 */
	public ArrayList<UserGroup> getUserGroups(int start, int limit) throws DbException  {
		ResultSet rs = null;
		
		// Pages raw USER_ID and GROUP_ID links without ordering.
		String sql = "SELECT USER_ID, GROUP_ID FROM USER_GROUP LIMIT " + start + ", " + limit;
		sql = replaceLimitSql(sql,start,limit);
		if (debug) {
			System.out.println(sql + "\n");
		}
		try {
			Statement stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			ArrayList<UserGroup> userGroups = new ArrayList<UserGroup>();
			while (rs.next()) {
				UserGroup userGroup = new UserGroup(rs);
				userGroups.add(userGroup);
			}
			rs.close();
			stmt.close();
			return userGroups;
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in getUserGroups: " + e.getMessage());
		}
	}
	
	/**
	 * Pages the hardware bindings of one user number in database order.
	 */
	public ArrayList<UserHardware> getHardwaresByUser(String aUserNo,int start, int limit) throws DbException {
		ResultSet rs = null;
		String sql ="SELECT USER_NO,HARDWARE_ID,STATUS,CREATE_TIME FROM USER_HARDWARE WHERE USER_NO='"+inputReplace(aUserNo) +"' " +" LIMIT " + start + ", " + limit;
		
		try {
			sql = replaceLimitSql(sql,start,limit);
			if (debug) {
				System.out.println(sql + "\n");
			}
			Statement stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			ArrayList<UserHardware> hardwares = new ArrayList<UserHardware>();
			while (rs.next()) {
				UserHardware hardware = new UserHardware(rs);
				hardwares.add(hardware);
			}
			rs.close();
			stmt.close();
			return hardwares;
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in getHardwaresByUser: " + e.getMessage());
		}
	}
	
	
	public ArrayList<FavoriteInfo> getFavorites(String userId) throws DbException {
		// Favorites reached through USER_FAVORITE links for one user; not paged and never printed
		// in debug mode.
		String sql = "SELECT FAVORITES.FAVORITE_ID, FAVORITES.FAVORITE_NAME, FAVORITES.FAVORITE_URL " + "FROM FAVORITES, USER_FAVORITE " + "WHERE USER_FAVORITE.USER_ID = '" + inputReplace(userId) + "' " + "AND FAVORITES.FAVORITE_ID = USER_FAVORITE.FAVORITE_ID";
		try {
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			ArrayList<FavoriteInfo> favorites = new ArrayList<FavoriteInfo>();
			while (rs.next()) {
				FavoriteInfo favorite = new FavoriteInfo(rs);
				favorites.add(favorite);
			}
			rs.close();
			stmt.close();
			return favorites;
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in getFavorites: " + e.getMessage());
		}
	}
	
	/**
	 * Returns the favorite with this id or null; saveFavorite relies on the null to choose INSERT.
	 */
	public FavoriteInfo getFavorite(String favoriteId) throws DbException {
		String sql = "SELECT FAVORITE_ID, FAVORITE_NAME, FAVORITE_URL " + "FROM FAVORITES " + "WHERE FAVORITE_ID = '" + inputReplace(favoriteId) + "'";
		try {
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			FavoriteInfo favorite = null;
			if (rs.next()) {
				favorite = new FavoriteInfo(rs);
			}
			rs.close();
			stmt.close();
			return favorite;
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in getFavorite: " + e.getMessage());
		}
	}
	
	public ArrayList<BookmarkInfo> getBookmarks(String groupId) throws DbException {
		// DISTINCT keeps a bookmark once even if its link row to the group appears more than once.
		String sql = "SELECT DISTINCT BOOKMARKS.BOOKMARK_ID, BOOKMARKS.BOOKMARK_NAME, BOOKMARKS.BOOKMARK_URL " + "FROM BOOKMARKS, GROUP_BOOKMARK " + "WHERE GROUP_BOOKMARK.GROUP_ID = '" + inputReplace(groupId) + "' " + "AND GROUP_BOOKMARK.BOOKMARK_ID = BOOKMARKS.BOOKMARK_ID";
		try {
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			ArrayList<BookmarkInfo> bookmarks = new ArrayList<BookmarkInfo>();
			while (rs.next()) {			
				BookmarkInfo bookmark = new BookmarkInfo(rs);
				bookmarks.add(bookmark);
			}
			rs.close();
			stmt.close();
			return bookmarks;
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in getBookmarks: " + e.getMessage());
		}
	}
	
	
	/**
	 * Paged list of a group's bookmarks; unlike the unpaged overload it has no DISTINCT, so a
	 * duplicated link row shows the bookmark twice.
	 */
	public ArrayList<BookmarkInfo> getBookmarks(String groupId,int start, int limit) throws DbException {
		String sql = "SELECT BOOKMARKS.BOOKMARK_ID, BOOKMARKS.BOOKMARK_NAME, BOOKMARKS.BOOKMARK_URL " + "FROM BOOKMARKS, GROUP_BOOKMARK " + "WHERE GROUP_BOOKMARK.GROUP_ID = '" + inputReplace(groupId) + "' " + "AND GROUP_BOOKMARK.BOOKMARK_ID = BOOKMARKS.BOOKMARK_ID";
		try {
			// The LIMIT text is added here only so replaceLimitSql can cut at it and rebuild the
			// range.
			String sqlStr = sql + " LIMIT " + start + ", " + limit;
			sqlStr = replaceLimitSql(sqlStr,start,limit);
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sqlStr);
			ArrayList<BookmarkInfo> bookmarks = new ArrayList<BookmarkInfo>();
			while (rs.next()) {
				BookmarkInfo bookmark = new BookmarkInfo(rs);
				bookmarks.add(bookmark);
			}
			rs.close();
			stmt.close();
			return bookmarks;
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in getBookmarks: " + e.getMessage());
		}
	}
	
	public int getBookmarkCount(String groupId) throws DbException {
		// Counts join rows, so it matches the paged getBookmarks list rather than the DISTINCT
		// one.
		String sql = "SELECT COUNT(*) FROM BOOKMARKS, GROUP_BOOKMARK " + "WHERE GROUP_BOOKMARK.GROUP_ID = '" + inputReplace(groupId) + "'" + " AND GROUP_BOOKMARK.BOOKMARK_ID = BOOKMARKS.BOOKMARK_ID";
		try {
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			rs.next();
			int count = rs.getInt(1);
			rs.close();
			stmt.close();
			return count;
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in getBookmarkCount: " + e.getMessage());
		}
	}
	
	/**
	 * Returns the bookmark with this id or null; saveBookmark uses the null to choose INSERT.
	 */
	public BookmarkInfo getBookmark(String bookmarkId) throws DbException {
		String sql = "SELECT BOOKMARK_ID, BOOKMARK_NAME, BOOKMARK_URL " + "FROM BOOKMARKS " + "WHERE BOOKMARK_ID = '" + inputReplace(bookmarkId) + "'";
		try {
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			BookmarkInfo bookmark = null;
			if (rs.next()) {
				bookmark = new BookmarkInfo(rs);
			}
			rs.close();
			stmt.close();
			return bookmark;
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in getBookmark: " + e.getMessage());
		}
	}
	
	public int getUserCount() throws DbException {
		return getUserCount(null);
	}
	
	/**
	 * Total matching users for paging with getUsers; aCond follows the same raw WHERE rule, and
	 * null or empty counts every user.
	 */
	public int getUserCount(String aCond) throws DbException {
		ResultSet rs = null;
		
		try {
			String sql = "SELECT COUNT(*) FROM USERS";
			if(aCond != null && aCond.length() > 0) {
				sql += " WHERE " + aCond;
			}
			if (debug) {
				System.out.println(sql + "\n");
			}
			Statement stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			// COUNT(*) always yields exactly one row, so the result of next() need not be checked.
			rs.next();
			int count = rs.getInt(1);
			rs.close();
			stmt.close();
			return count;
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in getUserCountA: " + e.getMessage());
		}
	}
	
	/**
	 * 获得用户组数量
	 * @return 用户组数量
	 * @exception DbException 数据库异常
	 */
	public int getGroupCount() throws DbException {
		ResultSet rs = null;
		
		try {
			String sql = "SELECT COUNT(*) FROM GROUPS";
			if (debug) {
				System.out.println(sql + "\n");
			}
			Statement stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			rs.next();
			int count = rs.getInt(1);
			rs.close();
			stmt.close();
			return count;
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in getGroupCountA: " + e.getMessage());
		}
	}
	/**
	 * 获得某个用户的组数量
	 * @param userId 用户ID
	 * @return 用户组数量
	 * @exception DbException 数据库异常
	 */
	public int getGroupCount(String userId) throws DbException {
		ResultSet rs = null;
		
		try {
			String sql = "SELECT COUNT(*) FROM USER_GROUP WHERE USER_ID = '" + inputReplace(userId) + "'";
			if (debug) {
				System.out.println(sql + "\n");
			}
			Statement stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			// Counts USER_GROUP links for the user, not distinct groups.
			rs.next();
			int count = rs.getInt(1);
			rs.close();
			stmt.close();
			return count;
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in getGroupCountB: " + e.getMessage());
		}
	}
	/**
	 * 获得主机数量
	 * @return 主机数量
	 * @exception DbException 数据库异常
	 */
	public int getHostCount() throws DbException {
		ResultSet rs = null;
		
		try {
			String sql = "SELECT COUNT(*) FROM HOSTS";
			if (debug) {
				System.out.println(sql + "\n");
			}
			Statement stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			rs.next();
			int count = rs.getInt(1);
			rs.close();
			stmt.close();
			return count;
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in getHostCountB: " + e.getMessage());
		}
	}
	
	/**
	 * 获得主机数量
	 * @param aUserId 用户ID
	 * @return 主机数量
	 * @exception DbException 数据库异常
	 */
	public int getHostCount(String aUserId) throws DbException {
		ResultSet rs = null;
		
		try {
			String sql = "SELECT COUNT(*) FROM HOSTS" + " WHERE USER_ID = '" + inputReplace(aUserId) + "'";
			if (debug) {
				System.out.println(sql + "\n");
			}
			Statement stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			rs.next();
			int count = rs.getInt(1);
			rs.close();
			stmt.close();
			return count;
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in getHostCountA: " + e.getMessage());
		}
	}
	
	/**
	 * 获得主机数量
	 * @param aMasterUser 主用户ID
	 * @param aUserId 用户ID
	 * @return 主机数量
	 * @exception DbException 数据库异常
	 */
	public int getHostCount(String aMasterUser, String aUserId) throws DbException {
		ResultSet rs = null;
		
		try {
			// Counts USER_HOST links that this master user gave to this user.
			String sql = "SELECT COUNT(*) FROM USER_HOST" + " WHERE USER_ID = '" + inputReplace(aUserId) + "'" + " AND MASTER_USER='" + inputReplace(aMasterUser) + "'";
			if (debug) {
				System.out.println(sql + "\n");
			}
			Statement stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			rs.next();
			int count = rs.getInt(1);
			rs.close();
			stmt.close();
			return count;
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in getHostCount: " + e.getMessage());
		}
	}
	
	/**
	 * 获得主机数量
	 * @param aMasterUser 主用户ID
	 * @param aUserId     用户ID
	 * @param aHostId     主机ID
	 * @return 主机数量
	 * @exception DbException 数据库异常
	 */
	public int getHostCount(String aMasterUser, String aUserId, String aHostId) throws DbException {
		ResultSet rs = null;
		
		try {
			// Narrows the same count to one host, so the result is 0 when that assignment does not
			// exist.
			String sql = "SELECT COUNT(*) FROM USER_HOST" + " WHERE USER_ID = '" + inputReplace(aUserId) + "'" + " AND MASTER_USER='" + inputReplace(aMasterUser) + "'" + " AND HOST_ID='" + inputReplace(aHostId) + "'";
			if (debug) {
				System.out.println(sql + "\n");
			}
			Statement stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			rs.next();
			int count = rs.getInt(1);
			rs.close();
			stmt.close();
			return count;
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in getHostCount: " + e.getMessage());
		}
	}
	
	/**
	 * 获得日志数量
	 * @param aUserId 用户ID
	 * @return 日志数量
	 * @exception DbException 数据库异常
	 */
	public int getLogCount(String aUserId) throws DbException {
		ResultSet rs = null;
		
		try {
			// Counts the rows that getLogs(aUserId, ...) pages through.
			String sql = "SELECT COUNT(*) FROM LOGS" + " WHERE USER_ID = '" + inputReplace(aUserId) + "'";
			if (debug) {
				System.out.println(sql + "\n");
			}
			Statement stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			rs.next();
			int count = rs.getInt(1);
			rs.close();
			stmt.close();
			return count;
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in getLogCount: " + e.getMessage());
		}
	}
	
	public int getServerCount() throws DbException {
		ResultSet rs = null;
		
		try {
			String sql = "SELECT COUNT(*) FROM SERVERS";
			if (debug) {
				System.out.println(sql + "\n");
			}
			Statement stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			rs.next();
			int count = rs.getInt(1);
			rs.close();
			stmt.close();
			return count;
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in getServerCount: " + e.getMessage());
		}
	}
	
	/**
	 * 获得服务器数量
	 * @param aCategory 服务器组
	 * @return 服务器数量
	 * @exception DbException 数据库异常
	 */
	public int getServerCount(String aCategory) throws DbException {
		ResultSet rs = null;
		
		try {
			// Counts servers of one SERVER_TYPE, compared as a single escaped value rather than an
			// IN list.
			String sql = "SELECT COUNT(*) FROM SERVERS WHERE SERVER_TYPE = '" + inputReplace(aCategory) + "'";
			if (debug) {
				System.out.println(sql + "\n");
			}
			Statement stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			rs.next();
			int count = rs.getInt(1);
			rs.close();
			stmt.close();
			return count;
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in getServerCount: " + e.getMessage());
		}
	}
	
	/**
	 * 获得每个用户的主机最大数量
	 * @return 主机数量
	 * @exception DbException 数据库异常
	 */
	public int getMaxHostPerUser() throws DbException {
		ResultSet rs = null;
		
		try {
			// Counts hosts per owner sorted largest first, so the first row is the maximum; with
			// no hosts there are no groups and the method returns 0.
			String sql = "SELECT COUNT(*) CNT FROM HOSTS GROUP BY USER_ID ORDER BY CNT DESC";
			if (debug) {
				System.out.println(sql + "\n");
			}
			Statement stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			int count = 0;
			if (rs.next()) {
				count = rs.getInt(1);
			}
			rs.close();
			stmt.close();
			return count;
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in getMaxHostPerUser: " + e.getMessage());
		}
	}
	
	/**
	 * 获得用户Server下一个序列号
	 * @return Server下一个序列号
	 * @exception DbException 数据库异常
	 */
	public synchronized String getNextId() throws DbException {
		ResultSet rs = null;
		
		try {
			// synchronized serialises callers on this helper only; the read and the increment
			// below are two separate statements.
			Statement stmt = conn.createStatement();
			String sql = "SELECT SEQUENCE_ID FROM SEQUENCE";
			if (debug) {
				System.out.println(sql + "\n");
			}
			rs = stmt.executeQuery(sql);
			// SEQUENCE must already hold a row; with an empty table next() is false and getInt
			// throws, which closes the connection.
			rs.next();
			int nextHostId = rs.getInt(1);
			
			sql = "UPDATE SEQUENCE SET SEQUENCE_ID = SEQUENCE_ID + 1";
			if (debug) {
				System.out.println(sql + "\n");
			}
			stmt.executeUpdate(sql);
			rs.close();
			stmt.close();
			// Returns the old value plus one, which equals the value just stored: a stored 41
			// becomes 42 and "42" is returned.
			return "" + (nextHostId + 1);
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in getNextHostId: " + e.getMessage());
		}
	}
	
	/**
	 * 分配服务器给服务器组
	 * @param aGroupId 服务器组ID
	 * @param aServerIds 服务器ID
	 * @exception DbException 数据库异常
	 */
	public void assignServers(String aGroupId, ArrayList<String> aServerIds) throws DbException {
		PreparedStatement p = null;
		
		try {
			// Replaces the group's whole server set: existing links are deleted first and the
			// given list is then inserted.
			String sql = "DELETE GROUP_SERVER WHERE GROUP_ID='" + inputReplace(aGroupId) + "'";
			if (debug) {
				System.out.println(sql + "\n");
			}
			Statement stmt = conn.createStatement();
			stmt.executeUpdate(sql);
			stmt.close();
			// The group id is spliced in once, and each server id is bound per batch entry.
			sql = "INSERT GROUP_SERVER (GROUP_ID, SERVER_ID) VALUES ('" + inputReplace(aGroupId) + "', ?)";
			if (debug) {
				System.out.println(sql + "\n");
			}
			p = conn.prepareStatement(sql);
			for (int i = 0; i < aServerIds.size(); i++) {
				p.setString(1, aServerIds.get(i));
				p.addBatch();
			}
			// An empty list yields an empty batch, leaving the group with no servers.
			p.executeBatch();
			p.close();
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in assignServers: " + e.getMessage());
		}
	}
	
	/**
	 * 分配用户组给用户
	 * @param aUserId 用户ID
	 * @param anGroupIds 用户组ID（public组会被追加）
	 * @exception DbException 数据库异常
	 */
	public void assignGroups(String aUserId, ArrayList<String> anGroupIds) throws DbException {
		PreparedStatement p = null;
		
		try {
			// All of the user's memberships are removed before the new set is written.
			String sqlDelete = "DELETE USER_GROUP WHERE USER_ID='" + inputReplace(aUserId) + "'";
			if (debug) {
				System.out.println(sqlDelete + "\n");
			}
			Statement stmt = conn.createStatement();
			stmt.executeUpdate(sqlDelete);

			ResultSet rs = null;
			String sqlQuery = "SELECT GROUP_ID FROM GROUPS WHERE GROUP_NAME = 'public'";
			if (debug) {
				System.out.println(sqlQuery + "\n");
			}
			// Adds the id of the group named public to the caller's list, which is changed in
			// place; if the list already holds that id it is inserted twice.
			rs = stmt.executeQuery(sqlQuery);
			if (rs.next()){
				anGroupIds.add(rs.getString(1));
			}
			rs.close();
			stmt.close();
			// The user id is spliced in and each group id is bound per batch entry.
			String sql = "INSERT USER_GROUP (USER_ID, GROUP_ID) VALUES ('" + inputReplace(aUserId) + "', ?)";
			if (debug) {
				System.out.println(sql + "\n");
			}
			p = conn.prepareStatement(sql);
			for (int i = 0; i < anGroupIds.size(); i++) {
				p.setString(1, anGroupIds.get(i));
				p.addBatch();
			}
			p.executeBatch();
			p.close();
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in assignHost: " + e.getMessage());
		}
	}
	
	/**
	 * Makes the given group the user's only membership, deleting every other one; unlike
	 * assignGroups it does not add the public group.
	 */
	public void assignGroup(String anUserId, String anGroupId) throws DbException {
		try {
			Statement stmt = conn.createStatement();
			String sql = "DELETE FROM USER_GROUP WHERE USER_ID='" + inputReplace(anUserId) + "'";
			stmt.executeUpdate(sql);
			sql = "INSERT INTO USER_GROUP (USER_ID, GROUP_ID) VALUES ('" + inputReplace(anUserId) + "','" + inputReplace(anGroupId) + "')";
			stmt.executeUpdate(sql);
			stmt.close();
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in assignGroup: " + e.getMessage());
		}	
	}
	
	/**
	 * Adds users to a group without removing existing links, so a user who is already a member
	 * gets a second link row.
	 */
	public void assignUsers(String aGroupId, ArrayList<String> aUserIds) throws DbException {
		PreparedStatement p = null;
		
		try {
			String sql = "INSERT USER_GROUP (USER_ID, GROUP_ID) VALUES (?, '" + inputReplace(aGroupId) + "')";
			if (debug) {
				System.out.println(sql + "\n");
			}
			p = conn.prepareStatement(sql);
			for (int i = 0; i < aUserIds.size(); i++) {
				p.setString(1, aUserIds.get(i));
				p.addBatch();
			}
			p.executeBatch();
			p.close();
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in assignUssers: " + e.getMessage());
		}
	}
	
	public void unAssignUsers(String aGroupId, ArrayList<String> aUserIds) throws DbException {
		// Returns early because an empty IN () list would be invalid SQL.
		if (aUserIds.size() == 0) {
			return;
		}
		
		try {
			// Removes only the listed users from this group; their other memberships are kept.
			StringBuffer sqlBuf = new StringBuffer("DELETE USER_GROUP WHERE GROUP_ID = '");
			sqlBuf.append(inputReplace(aGroupId)).append("' AND USER_ID IN ('");
			sqlBuf.append(inputReplace(aUserIds.get(0)));
			for (int i = 1; i < aUserIds.size(); i++) {
				sqlBuf.append("','");
				sqlBuf.append(inputReplace(aUserIds.get(i)));
			}
			sqlBuf.append("')");
			if (debug) {
				System.out.println(sqlBuf.toString() + "\n");
			}
			Statement stmt = conn.createStatement();
			stmt.executeUpdate(sqlBuf.toString());
			stmt.close();
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in assignUssers: " + e.getMessage());
		}
	}
	
	/**
	 * 分配主机给用户
	 * @param aUserId 用户ID
	 * @param aHostId 主机ID
	 * @param aMasterUser 主用户ID
	 * @exception DbException 数据库异常
	 */
	public void assignHost(String aUserId, String aHostId, String aMasterUser) throws DbException {
		try {
			// Deleting any existing link first keeps the user and host pair to a single row, with
			// the new MASTER_USER.
			String sql = "DELETE USER_HOST WHERE USER_ID='" + inputReplace(aUserId) + "' AND HOST_ID='" + inputReplace(aHostId) + "'";
			if (debug) {
				System.out.println(sql + "\n");
			}
			Statement stmt = conn.createStatement();
			stmt.executeUpdate(sql);
			
			sql = "INSERT USER_HOST (USER_ID, HOST_ID, MASTER_USER) VALUES ('" + inputReplace(aUserId) + "', '" + inputReplace(aHostId) + "', '" + inputReplace(aMasterUser) + "')";
			if (debug) {
				System.out.println(sql + "\n");
			}
			stmt.executeUpdate(sql);
			stmt.close();
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in assignHost: " + e.getMessage());
		}
	}
	
	/**
	 * 去除用户的所有的主机分配
	 * @param aUserId 用户ID
	 * @exception DbException 数据库异常
	 */
	public void unAssignHost(String aUserId) throws DbException {
		try {
			// Drops every host assignment of the user, whoever the master user was.
			String sql = "DELETE USER_HOST WHERE USER_ID='" + inputReplace(aUserId) + "'";
			if (debug) {
				System.out.println(sql + "\n");
			}
			Statement stmt = conn.createStatement();
			stmt.executeUpdate(sql);
			stmt.close();
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in unAssignHostA: " + e.getMessage());
		}
	}
	/**
	 * 去除用户的某主机分配
	 * @param aUserId 用户ID
	 * @param aHostId 主机ID
	 * @exception DbException 数据库异常
	 */
	public void unAssignHost(String aUserId, String aHostId) throws DbException {
		try {
			// Removes one user and host link; nothing happens when the link does not exist.
			String sql = "DELETE USER_HOST WHERE USER_ID='" + inputReplace(aUserId) + "' AND HOST_ID='" + inputReplace(aHostId) + "'";
			if (debug) {
				System.out.println(sql + "\n");
			}
			Statement stmt = conn.createStatement();
			stmt.executeUpdate(sql);
			stmt.close();
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in unAssignHostB: " + e.getMessage());
		}
	}
	
	/**
	 * Delete-then-insert keeps the user and favorite pair to one row; anFavoriteId is spliced as
	 * given, without inputReplace, so it must not contain a quote.
	 */
	public void assignFavorite(String anUserId, String anFavoriteId) throws DbException {
		try {
			Statement stmt = conn.createStatement();
			String sql = "DELETE FROM USER_FAVORITE WHERE USER_ID='" + inputReplace(anUserId) + "' AND FAVORITE_ID='" + anFavoriteId + "'";
			stmt.executeUpdate(sql);
			sql = "INSERT INTO USER_FAVORITE (USER_ID, FAVORITE_ID) VALUES ('" + inputReplace(anUserId) + "', '" + anFavoriteId + "')";
			stmt.executeUpdate(sql);
			stmt.close();
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in assignFavorite: " + e.getMessage());
		}
	}
	
	public void unAssignFavorite(String anUserId) throws DbException {
		try {
			// Clears every favorite link of the user; the favorites themselves stay in FAVORITES.
			String sql = "DELETE FROM USER_FAVORITE WHERE USER_ID='" + inputReplace(anUserId) + "'";
			Statement stmt = conn.createStatement();
			stmt.executeUpdate(sql);
			stmt.close();
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in unAssignFavorite: " + e.getMessage());
		}
	}
	
	
	/**
	 * Same delete-then-insert pattern for group bookmarks; aBookmarkId is spliced without
	 * inputReplace, so it must not contain a quote.
	 */
	public void assignBookmark(String aGroupId, String aBookmarkId) throws DbException {
		try {
			Statement stmt = conn.createStatement();
			String sql = "DELETE FROM GROUP_BOOKMARK WHERE GROUP_ID='" + inputReplace(aGroupId) + "' AND BOOKMARK_ID='" + aBookmarkId + "'";
			stmt.executeUpdate(sql);
			sql = "INSERT INTO GROUP_BOOKMARK (GROUP_ID, BOOKMARK_ID) VALUES ('" + inputReplace(aGroupId) + "', '" + aBookmarkId + "')";
			stmt.executeUpdate(sql);
			stmt.close();
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in assignBookmark: " + e.getMessage());
		}
	}
	
	public void unAssignBookmark(String anGroupId) throws DbException {
		try {
			// Removes all bookmark links of the group, leaving the BOOKMARKS rows in place.
			String sql = "DELETE FROM GROUP_BOOKMARK WHERE GROUP_ID='" + inputReplace(anGroupId) + "'";
			Statement stmt = conn.createStatement();
			stmt.executeUpdate(sql);
			stmt.close();
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in unAssignBookmark: " + e.getMessage());
		}
	}
	
	/**
	 * 保存用户信息
	 * @param user 用户信息对象
	 * @exception DbException 数据库异常
	 */
	public void saveUser(UserInfo user) throws DbException {
		PreparedStatement p = null;
		
		try {
			// A user without USER_NO gets the next sequence value, written back into the object so
			// the caller sees the number used.
			String userNo = user.get(UserInfo.USER_NO);
			if (userNo == null || userNo.length() == 0) {
				userNo = getNextId();
				user.set(UserInfo.USER_NO, userNo);
			}
			String userId = inputReplace(user.get(UserInfo.USER_ID));
			String createTime = user.get(UserInfo.CREATE_TIME);
			// An empty create time means a new record and takes the current time; an existing
			// value is kept so updates do not move it.
			if (createTime == null || createTime.length() == 0) {
				createTime = DATE_FORMAT.format(new Date());
			}
			String modifyTime = DATE_FORMAT.format(new Date());
			// Existence of USER_ID decides between INSERT and UPDATE; a failure inside getUser has
			// already closed the connection.
			boolean insert = (getUser(userId) == null);
			
			String sql;
			if (insert) {
				sql = "INSERT USERS (USER_NO,USER_ID,PASSWORD,LAST_NAME,FIRST_NAME,MIDDLE_NAME,EMAIL,PHONE,EXPIRATION,QUESTION,ANSWER,USER_TYPE,AUTH_TYPE,MASTER_USER,USER_PRIVILEGES,USER_SOURCE,CERTIFICATE,HARDWARE_BINDING,ACTIVE,CREATE_TIME,MODIFY_TIME) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			} else {
				// The UPDATE rewrites every column, USER_NO and CREATE_TIME included, for the row
				// with this USER_ID.
				sql = "UPDATE USERS SET USER_NO=?,USER_ID=?,PASSWORD=?,LAST_NAME=?,FIRST_NAME=?,MIDDLE_NAME=?,EMAIL=?,PHONE=?,EXPIRATION=?,QUESTION=?,ANSWER=?,USER_TYPE=?,AUTH_TYPE=?,MASTER_USER=?,USER_PRIVILEGES=?,USER_SOURCE=?,CERTIFICATE=?,HARDWARE_BINDING=?,ACTIVE=?,CREATE_TIME=?,MODIFY_TIME=? WHERE USER_ID='" + userId + "'";
			}
			p = conn.prepareStatement(sql);

			// Parameter positions follow the column order of both statements, so the same bindings
			// serve INSERT and UPDATE.
			p.setString(1, userNo);
			p.setString(2, userId);
			p.setString(3, user.get(UserInfo.PASSWORD));
			p.setString(4, user.get(UserInfo.LAST_NAME));
			p.setString(5, user.get(UserInfo.FIRST_NAME));
			p.setString(6, user.get(UserInfo.MIDDLE_NAME));
			p.setString(7, user.get(UserInfo.EMAIL));
			p.setString(8, user.get(UserInfo.PHONE));
			p.setString(9, user.get(8));
			p.setString(10, user.get(UserInfo.QUESTION));
			p.setString(11, user.get(UserInfo.ANSWER));
			p.setString(12, user.get(UserInfo.USER_TYPE));
			p.setString(13, user.get(UserInfo.AUTH_TYPE));
			p.setString(14, user.get(UserInfo.MASTER_USER));
			p.setString(15, user.get(UserInfo.USER_PRIVILEGES));
			p.setString(16, user.get(UserInfo.USER_SOURCE));
			p.setString(17, user.get(UserInfo.CERTIFICATE));
			p.setString(18, user.get(UserInfo.HARDWARE_BINDING));
			p.setString(19, user.get(UserInfo.ACTIVE));
			p.setString(20, createTime);
			// MODIFY_TIME is always set to the current time, for inserts and updates alike.
			p.setString(21, modifyTime);
			p.executeUpdate();
			p.close();
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in saveUser: " + e.getMessage());
		}
	}
	
	/**
	 * 保存服务器组信息
	 * @param group 服务器组信息对象
	 * @exception DbException 数据库异常
	 */
	public void saveGroup(GroupInfo group) throws DbException {
		PreparedStatement p = null;
		
		try {
			String groupId = inputReplace(group.get(GroupInfo.GROUP_ID));
			String createTime = group.get(GroupInfo.CREATE_TIME);
			if (createTime == null || createTime.length() == 0) {
				// Groups follow the same timestamp rule as users: keep an existing create time,
				// otherwise use now.
				createTime = DATE_FORMAT.format(new Date());
			}
			String modifyTime = DATE_FORMAT.format(new Date());
			
			String sql;
			// Insert when getGroup finds no row for this id, otherwise update the existing row.
			if (getGroup(groupId) == null || "".equals(getGroup(groupId))) {
				sql = "INSERT GROUPS (GROUP_ID,GROUP_NAME,GROUP_DESCRIPTION,GROUP_TYPE,GROUP_FEATURE,STATUS,CREATE_TIME,MODIFY_TIME) VALUES (?,?,?,?,?,?,?,?)";
			} else {
				sql = "UPDATE GROUPS SET GROUP_ID=?,GROUP_NAME=?,GROUP_DESCRIPTION=?,GROUP_TYPE=?,GROUP_FEATURE=?,STATUS=?,CREATE_TIME=?,MODIFY_TIME=? WHERE GROUP_ID='" + groupId + "'";
			}
			if (debug) {
				System.out.println("Save Group: " + sql + "\n");
			}
			p = conn.prepareStatement(sql);

			p.setString(1, groupId);
			p.setString(2, group.get(GroupInfo.GROUP_NAME));
			p.setString(3, group.get(GroupInfo.GROUP_DESCRIPTION));
			p.setString(4, group.get(GroupInfo.GROUP_TYPE));
			p.setString(5, group.get(GroupInfo.GROUP_FEATURE));
			p.setString(6, group.get(GroupInfo.STATUS));
			p.setString(7, createTime);
			p.setString(8, modifyTime);

			p.executeUpdate();
			p.close();
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in saveGroup: " + e.getMessage());
		}
	}
	
	/**
	 * 保存主机信息
	 * @param host 主机信息对象
	 * @exception DbException 数据库异常
	 */
	public void saveHost(HostInfo host) throws DbException {
		PreparedStatement p = null;
		
		try {
			// Hosts must carry their own HOST_ID; unlike saveUser no id is generated here.
			String hostId = inputReplace(host.get(HostInfo.HOST_ID));
			String createTime = host.get(HostInfo.CREATE_TIME);
			if (createTime == null || createTime.length() == 0) {
				createTime = DATE_FORMAT.format(new Date());
			}
			String modifyTime = DATE_FORMAT.format(new Date());
			
			String sql;
			// Existence of HOST_ID picks INSERT or UPDATE.
			if (getHost(hostId) == null) {
				sql = "INSERT HOSTS (HOST_ID,HOST_NAME,HOST_DESC,USER_ID,IP,MAC_ADDRESS,URL,HOST_SECRET,HOST_TYPE,SCREEN_WIDTH,SCREEN_HEIGHT,BEHIND_FIREWALL,SESSION_ID,SECRET_KEY,EXTRA_INA,CONNECTED,STATUS,ACTIVE,CREATE_TIME,MODIFY_TIME) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			} else {
				sql = "UPDATE HOSTS SET HOST_ID=?,HOST_NAME=?,HOST_DESC=?,USER_ID=?,IP=?,MAC_ADDRESS=?,URL=?,HOST_SECRET=?,HOST_TYPE=?,SCREEN_WIDTH=?,SCREEN_HEIGHT=?,BEHIND_FIREWALL=?,SESSION_ID=?,SECRET_KEY=?,EXTRA_INA=?,CONNECTED=?,STATUS=?,ACTIVE=?,CREATE_TIME=?,MODIFY_TIME=? WHERE HOST_ID='" + hostId + "'";
			}
			p = conn.prepareStatement(sql);
			p.setString(1, hostId);
			p.setString(2, host.get(HostInfo.HOST_NAME));
			p.setString(3, host.get(HostInfo.HOST_DESC));
			p.setString(4, host.get(HostInfo.USER_ID));
			p.setString(5, host.get(HostInfo.IP));
			p.setString(6, host.get(HostInfo.MAC_ADDRESS));
			p.setString(7, host.get(HostInfo.URL));
			p.setString(8, host.get(HostInfo.HOST_SECRET));
			p.setString(9, host.get(HostInfo.HOST_TYPE));
			// parseInt throws NumberFormatException for a missing or non-numeric width or height;
			// that exception is not an SQLException, so it passes out without closing the
			// connection.
			p.setInt(10, Integer.parseInt(host.get(HostInfo.SCREEN_WIDTH)));
			p.setInt(11, Integer.parseInt(host.get(HostInfo.SCREEN_HEIGHT)));
			p.setString(12, host.get(HostInfo.BEHIND_FIREWALL));
			p.setString(13, host.get(HostInfo.SESSION_ID));
			p.setString(14, host.get(HostInfo.SECRET_KEY));
			p.setString(15, host.get(HostInfo.EXTRA_INA));
			p.setString(16, host.get(HostInfo.CONNECTED));
			p.setString(17, host.get(HostInfo.STATUS));
			p.setString(18, host.get(HostInfo.ACTIVE));
			p.setString(19, createTime);
			p.setString(20, modifyTime);

			p.executeUpdate();
			p.close();
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in saveHost: " + e.getMessage());
		}
	}
	public void saveFavorite(FavoriteInfo anFavorite) throws DbException {
		PreparedStatement p = null;
		
		try {
			// The favorite id is used as given; getFavorite escapes it for the lookup itself.
			String favoriteId = anFavorite.get(FavoriteInfo.FAVORITE_ID);
			String sql;
			if (getFavorite(favoriteId) == null) {
				sql = "INSERT INTO FAVORITES (FAVORITE_ID,FAVORITE_NAME,FAVORITE_URL) VALUES (?,?,?)";
			} else {
				// UPDATE rewrites the id, name and URL of the row found by the escaped id.
				sql = "UPDATE FAVORITES SET FAVORITE_ID=?,FAVORITE_NAME=?,FAVORITE_URL=? WHERE FAVORITE_ID='" + inputReplace(favoriteId) + "'";
			}
			p = conn.prepareStatement(sql);
			p.setString(1, favoriteId);
			p.setString(2, anFavorite.get(FavoriteInfo.FAVORITE_NAME));
			p.setString(3, anFavorite.get(FavoriteInfo.FAVORITE_URL));
			
			p.executeUpdate();
			p.close();
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in saveFavorite: " + e.getMessage());
		}
	}
	
	public void saveBookmark(BookmarkInfo anBookmark) throws DbException {
		PreparedStatement p = null;
		
		try {
			// Bookmarks follow the same lookup-then-write pattern as favorites.
			String bookmarkId = anBookmark.get(BookmarkInfo.BOOKMARK_ID);
			String sql;
			if (getBookmark(bookmarkId) == null) {
				sql = "INSERT INTO BOOKMARKS (BOOKMARK_ID,BOOKMARK_NAME,BOOKMARK_URL) VALUES (?,?,?)";
			} else {
				sql = "UPDATE BOOKMARKS SET BOOKMARK_ID=?,BOOKMARK_NAME=?,BOOKMARK_URL=? WHERE BOOKMARK_ID='" + inputReplace(bookmarkId) + "'";
			}
			p = conn.prepareStatement(sql);
			p.setString(1, bookmarkId);
			p.setString(2, anBookmark.get(BookmarkInfo.BOOKMARK_NAME));
			p.setString(3, anBookmark.get(BookmarkInfo.BOOKMARK_URL));
			
			p.executeUpdate();
			p.close();
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in saveBookmark: " + e.getMessage());
		}
	}
	
	public void saveLog(LogInfo aLog) throws DbException {
		try {
			// Every field is escaped and spliced into one INSERT; a null field becomes ''.
			StringBuffer sqlBuf = new StringBuffer();
			sqlBuf.append("INSERT LOGS (USER_ID, HOST_ID, REMOTE_IP, VISIT_TIME, EVENT) VALUES ('");
			sqlBuf.append(inputReplace(aLog.get(LogInfo.USER_ID))).append("', '");
			sqlBuf.append(inputReplace(aLog.get(LogInfo.HOST_ID))).append("', '");
			sqlBuf.append(inputReplace(aLog.get(LogInfo.REMOTE_IP))).append("', '");
			sqlBuf.append(inputReplace(aLog.get(LogInfo.VISIT_TIME))).append("', '");
			sqlBuf.append(inputReplace(aLog.get(LogInfo.EVENT))).append("')");
			
			String sql = sqlBuf.toString();
			
			// The row is written only when ENABLE_DB_LOG is set to something other than "", "N" or
			// "0"; "Y" or "1" writes it, while a missing or "N" setting skips it without error.
			String enableDBLog = VPSConfig.getAttribute("ENABLE_DB_LOG");
			if (enableDBLog != null && !"".equals(enableDBLog) && !"N".equals(enableDBLog) && !"0".equals(enableDBLog)) {
				if (debug) {
					System.out.println("Save Log: " + sql + "\n");
				}
				Statement stmt = conn.createStatement();
				stmt.executeUpdate(sql);
				stmt.close();
			}
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in saveLog: " + e.getMessage());
		}
	}
	
	public void saveServer(ServerInfo server) throws DbException {
		PreparedStatement p = null;
		
		try {
			String serverId = inputReplace(server.get(ServerInfo.SERVER_ID));
			// -1 marks a server saved without a port.
			int serverPort = -1;
			String serverPortStr = server.get(ServerInfo.SERVER_PORT);
			if (serverPortStr != null && serverPortStr.length() > 0) {
				// A non-numeric port throws NumberFormatException, which is not caught here and
				// leaves the connection open.
				serverPort = Integer.parseInt(serverPortStr);
			}
			
			String sql;
			// Insert when getServer finds no row for the id, otherwise update the existing server.
			if (getServer(serverId) == null || "".equals(getServer(serverId))) {
				sql = "INSERT SERVERS (SERVER_ID,SERVER_NAME,SERVER_TYPE,SERVER_DESC,SERVER_URL,SERVER_PORT,SERVER_URI,SERVER_KEY,PUBLIC_ACCESS,STATUS,EXTRA_INFO) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
			} else {
				sql = "UPDATE SERVERS SET SERVER_ID=?,SERVER_NAME=?,SERVER_TYPE=?,SERVER_DESC=?,SERVER_URL=?,SERVER_PORT=?,SERVER_URI=?,SERVER_KEY=?,PUBLIC_ACCESS=?,STATUS=?,EXTRA_INFO=? WHERE SERVER_ID='" + serverId + "'";
			}
			if (debug) {
				System.out.println("Save Server: " + sql + "\n");
			}
			p = conn.prepareStatement(sql);

			p.setString(1, serverId);
			p.setString(2, server.get(ServerInfo.SERVER_NAME));
			p.setString(3, server.get(ServerInfo.SERVER_TYPE));
			p.setString(4, server.get(ServerInfo.SERVER_DESC));
			p.setString(5, server.get(ServerInfo.SERVER_URL));
			p.setInt(6, serverPort);
			p.setString(7, server.get(ServerInfo.SERVER_URI));
			p.setString(8, server.get(ServerInfo.SERVER_KEY));
			p.setString(9, server.get(ServerInfo.PUBLIC_ACCESS));
			p.setString(10, server.get(ServerInfo.STATUS));
			p.setString(11, server.get(ServerInfo.EXTRA_INFO));
			
			p.executeUpdate();
			p.close();
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in saveLog: " + e.getMessage());
		}
	}
	
	public void saveUserHardware(UserHardware aUserHardware) throws DbException {
		PreparedStatement p = null;
		try {
			String userNo = aUserHardware.get(UserHardware.USER_NO);
			String hardwareid = inputReplace(aUserHardware.get(UserHardware.HARDWARE_ID));
			String status = aUserHardware.get(UserHardware.STATUS);
			String createTime = aUserHardware.get(UserHardware.CREATE_TIME);
			// A binding saved without a create time is stamped with the current time.
			if (createTime == null || createTime.length() == 0) {
				createTime = DATE_FORMAT.format(new Date());
			}
			String sql;
			// The user number and hardware id pair decides between INSERT and UPDATE.
			if(getUserHardware(userNo,hardwareid) ==null){
				sql = "INSERT USER_HARDWARE (USER_NO,HARDWARE_ID,STATUS,CREATE_TIME) VALUES (?,?,?,?)";
			} else {
				sql = "UPDATE USER_HARDWARE SET USER_NO=?,HARDWARE_ID=?,STATUS=?,CREATE_TIME=? WHERE USER_NO='"+inputReplace(userNo)+"' AND HARDWARE_ID='"+inputReplace(hardwareid)+"'";
			}
			if (debug) {
				System.out.println("Save User Hardware: " + sql + "\n");
			}
			p = conn.prepareStatement(sql);

			p.setString(1, userNo);
			p.setString(2, hardwareid);
			p.setString(3, status);
			p.setString(4, createTime);

			// execute() is used instead of executeUpdate(); both run the single INSERT or UPDATE.
			p.execute();
			p.close();
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in saveUserHardware: " + e.getMessage());
		}
	}
	
	public void saveUserServer(UserServer aUserServer) throws DbException {
		PreparedStatement p = null;
		try {
			String userNo = aUserServer.get(UserServer.USER_NO);
			String serverid = inputReplace(aUserServer.get(UserServer.SERVER_ID));
			String ssoUser = aUserServer.get(UserServer.SSO_USER);
			String ssoPwd = aUserServer.get(UserServer.SSO_PWD);
			
			String sql;
			// The user number and server id pair decides between INSERT and UPDATE.
			if(getUserServer(userNo,serverid) ==null){
				sql = "INSERT USER_SERVER (USER_NO,SERVER_ID,SSO_USER,SSO_PWD) VALUES (?,?,?,?)";
			} else {
				sql = "UPDATE USER_SERVER SET USER_NO=?,SERVER_ID=?,SSO_USER=?,SSO_PWD=? WHERE USER_NO='"+inputReplace(userNo)+"' AND SERVER_ID='"+serverid+"'";
			}
			if (debug) {
				System.out.println("Save User Server: " + sql + "\n");
			}
			p = conn.prepareStatement(sql);

			p.setString(1, userNo);
			p.setString(2, serverid);
			p.setString(3, ssoUser);
			p.setString(4, ssoPwd);

			p.execute();
			p.close();
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in saveUserServer: " + e.getMessage());
		}
	}
	
	/**
	 * 删除用户
	 * @param aUserId 用户ID
	 * @exception DbException 数据库异常
	 */
	public void deleteUser(String aUserId) throws DbException {
		try {
			String userId = inputReplace(aUserId);
			
			// Rows are removed from link tables before the rows they refer to: host assignments
			// the user made as master, assignments to the user, memberships, owned hosts, users
			// whose master is this user, and finally the user.
			String sql = "DELETE USER_HOST WHERE MASTER_USER = '" + userId + "'";
			if (debug) {
				System.out.println(sql + "\n");
			}
			Statement stmt = conn.createStatement();
			stmt.executeUpdate(sql);
			
			sql = "DELETE USER_HOST WHERE USER_ID = '" + userId + "'";
			if (debug) {
				System.out.println(sql + "\n");
			}
			stmt.executeUpdate(sql);

			sql = "DELETE USER_GROUP WHERE USER_ID = '" + userId + "'";
			if (debug) {
				System.out.println(sql + "\n");
			}
			stmt.executeUpdate(sql);

			sql = "DELETE HOSTS WHERE USER_ID = '" + userId + "'";
			if (debug) {
				System.out.println(sql + "\n");
			}
			stmt.executeUpdate(sql);
			
			// Users whose MASTER_USER is this id are deleted with it.
			sql = "DELETE USERS WHERE MASTER_USER = '" + userId + "'";
			if (debug) {
				System.out.println(sql + "\n");
			}
			stmt.executeUpdate(sql);
			
			sql = "DELETE USERS WHERE USER_ID = '" + userId + "'";
			if (debug) {
				System.out.println(sql + "\n");
			}
			stmt.executeUpdate(sql);
			
			stmt.close();
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query deleteUser: " + e.getMessage());
		}
	}
	
	/**
	 * 删除用户组
	 * @param aGroupId 用户组ID
	 * @exception DbException 数据库异常
	 */
	public void deleteGroup(String aGroupId) throws DbException {
		try {
			Statement stmt = conn.createStatement();
			
			// Memberships and server links go first, then the group row.
			String sql = "DELETE USER_GROUP WHERE GROUP_ID = '" + inputReplace(aGroupId) + "'";
			if (debug) {
				System.out.println(sql + "\n");
			}
			stmt.executeUpdate(sql);

			sql = "DELETE GROUP_SERVER WHERE GROUP_ID = '" + inputReplace(aGroupId) + "'";
			if (debug) {
				System.out.println(sql + "\n");
			}
			stmt.executeUpdate(sql);
			
			sql = "DELETE GROUPS WHERE GROUP_ID = '" + inputReplace(aGroupId) + "'";
			if (debug) {
				System.out.println(sql + "\n");
			}
			stmt.executeUpdate(sql);
			
			stmt.close();
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in deleteGroup: " + e.getMessage());
		}
	}
	
	/**
	 * 删除主机
	 * @param aHostId 主机ID
	 * @exception DbException 数据库异常
	 */
	public void deleteHost(String aHostId) throws DbException {
		try {
			// Links to the host are removed before the host row itself.
			String sql = "DELETE USER_HOST WHERE HOST_ID = '" + inputReplace(aHostId) + "'";
			if (debug) {
				System.out.println(sql + "\n");
			}
			Statement stmt = conn.createStatement();
			stmt.executeUpdate(sql);

			sql = "DELETE HOSTS WHERE HOST_ID = '" + inputReplace(aHostId) + "'";
			if (debug) {
				System.out.println(sql + "\n");
			}
			stmt.executeUpdate(sql);
			stmt.close();
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in deleteUser: " + e.getMessage());
		}
	}
	
	/**
	 * 删除服务器
	 * @param aServerId 服务器ID
	 * @exception DbException 数据库异常
	 */
	public void deleteServer(String aServerId) throws DbException {
		try {
			// The server row is deleted before its group links; each statement commits by itself
			// under auto-commit.
			String sql = "DELETE SERVERS WHERE SERVER_ID = '" + inputReplace(aServerId) + "'";
			if (debug) {
				System.out.println(sql + "\n");
			}
			Statement stmt = conn.createStatement();
			stmt.executeUpdate(sql);
			
			sql = "DELETE GROUP_SERVER WHERE SERVER_ID = '" + inputReplace(aServerId) + "'";
			if (debug) {
				System.out.println(sql + "\n");
			}
			stmt.executeUpdate(sql);
			stmt.close();
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in deleteServer: " + e.getMessage());
		}
	}
	
	
	public void deleteFavorite(String anFavoriteId) throws DbException {
		try {
			// Removes the favorite and then every user's link to it.
			String sql = "DELETE FROM FAVORITES WHERE FAVORITE_ID = '" + inputReplace(anFavoriteId) + "'";
			Statement stmt = conn.createStatement();
			stmt.executeUpdate(sql);
			
			sql = "DELETE FROM USER_FAVORITE WHERE FAVORITE_ID = '" + inputReplace(anFavoriteId) + "'";
			stmt.executeUpdate(sql);
			stmt.close();
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in deleteFavorite: " + e.getMessage());
		}
	}
	
	public void deleteBookmark(String anBookmarkId) throws DbException {
		try {
			Statement stmt = conn.createStatement();
			// Removes the bookmark and then every group's link to it.
			String sql = "DELETE FROM BOOKMARKS WHERE BOOKMARK_ID = '" + inputReplace(anBookmarkId) + "'";
			stmt.executeUpdate(sql);
			
			sql = "DELETE FROM GROUP_BOOKMARK WHERE BOOKMARK_ID = '" + inputReplace(anBookmarkId) + "'";
			stmt.executeUpdate(sql);
			stmt.close();
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in deleteBookmark: " + e.getMessage());
		}
	}
	
	public int getFavoriteCount(String anFavoriteId) throws DbException {
		try {
			// Counts FAVORITES rows with the id, so the result is 0 when it does not exist.
			String sql = "SELECT COUNT(*) FROM FAVORITES WHERE FAVORITE_ID = '" + inputReplace(anFavoriteId) + "'";
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			rs.next();
			int count = rs.getInt(1);
			rs.close();
			stmt.close();
			return count;
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in getFavoriteCount: " + e.getMessage());
		}
	}
	
	/**
	 * Returns the first CONFIG row, or null when CONFIG has no rows.
	 */
	public ConfigInfo getDnNames() throws DbException {
		ResultSet rs = null;
		
		try {
			String sql = "SELECT VERSION, CRL_NAMES FROM CONFIG";
			Statement stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			ConfigInfo config = null;
			if (rs.next()) {
				config = new ConfigInfo(rs);
			}
			
			rs.close();
			stmt.close();
			return config;
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in getDnName: " + e.getMessage());
		}
	}
	
	public void saveDnNames(ConfigInfo anConfigInfo) throws DbException {
		try {
			Statement stmt = conn.createStatement();
			String crlNames = anConfigInfo.get(ConfigInfo.CRL_NAMES);
			// The UPDATE has no WHERE, so it writes CRL_NAMES into every CONFIG row, the single
			// version row that checkUpdate created.
			stmt.executeUpdate("UPDATE CONFIG SET CRL_NAMES='" + inputReplace(crlNames) + "'");
			stmt.close();
		} catch (SQLException e) {
			closeInternal();
			throw new DbException("Error in database query in saveUserServer: " + e.getMessage());
		}
	}
	
	/**
	 * Does nothing; in this class the connection is closed only by closeInternal after a failed
	 * statement.
	 */
	public void close() {
	}
	
	/**
	 * Also does nothing; no shutdown work is done in this class.
	 */
	public void shutdown() {
	}
	
	/**
	 * 关闭数据库
	 */
	private void closeInternal() {
		try {
			// Errors while closing are ignored so the caller still receives the original database
			// error.
			conn.close();
		} catch (SQLException e) {
		}
		helper = null;
	}
	
	/**
     * 对数据字符串进行过滤
     * 
     * @param input
     *            待回转表格的字符串
     * @return 插入数据库的字符串
     */
    public String inputReplace(final String input) {
    	// Null and empty both become "", which is what callers splice between quotes.
    	if (input == null || input.length() == 0) {
    		return "";
    	}
        // Each single quote is doubled so the value stays inside its SQL literal, then surrounding
        // whitespace is trimmed: " O'Neil " becomes "O''Neil".
        return input.replaceAll("'", "''").trim();
    }
    
    public String inputReplace(final String input, final boolean lang) {
    	String input_data = input;
    	
    	
		try {
			// Takes the string's ISO-8859-1 bytes and decodes them as GBK, which recovers Chinese
			// text whose GBK bytes were read as Latin-1; a null input makes getBytes throw, the
			// trace is printed, and input_data stays null.
			input_data = new String(input.getBytes("ISO-8859-1"), "GBK");
		} catch (Exception e) {
			e.printStackTrace();
		}

    	// This check also catches the null left by the failed conversion, so a null input still
    	// returns "".
    	if (input_data == null || input_data.length() == 0) {
    		return "";
    	}
        return input_data.replaceAll("'", "''").trim();
    }
    
}
