/*
 * Provides the JDBC data layer for users, groups, hosts, servers, logs, hardware bindings,
 * favorites and bookmarks, all run over the single connection held in the inherited connection
 * field. Read methods build SQL text with values escaped by inputReplace, run it on a fresh
 * Statement and turn each row into an info object built from the ResultSet. Paged lists append a
 * LIMIT clause that paginate rewrites into a row_num window. Save methods look the record up first
 * to choose INSERT or UPDATE, then bind values on a PreparedStatement. Columns such as USER_NO and
 * SERVER_PORT are added by checkUpdate, so it has to run against an older schema before the
 * queries that select them. Apart from getDbVersion, which returns 0, every SQLException closes
 * the shared connection through closeConnection and is rethrown as DbException.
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
import java.util.regex.Matcher;

/**
 * Takes connection, instance and DATE_FORMAT from DatabaseManager, since none of them is declared
 * here. Every method below works on that one connection, so one failed call closes it for all
 * later calls on the same object.
 */
public class DatabaseAccess extends DatabaseManager {
  /**
   * Fully qualified driver class that the no-arg constructor loads with Class.forName, so that
   * DriverManager can find a driver for the configured connection URL.
   */
  public static final String SQL_SERVER_DRIVER = "com.microsoft.jdbc.sqlserver.SQLServerDriver";
  /**
   * When set to true, most methods print their SQL followed by a blank line to standard output
   * before running it. Some methods never print, among them existEmail, getEmailsByGroup and the
   * favorite and bookmark methods.
   */
  boolean debugSql = false;

  /**
   * Wraps a connection opened elsewhere. Auto-commit is left as the caller set it, unlike the
   * no-arg constructor, which forces it on.
   */
  DatabaseAccess(Connection con) {
    connection = con;
  }

  /**
   * Loads the driver, opens a connection to the URL from SystemConfig's database settings and
   * turns auto-commit on, so each statement issued below commits as soon as it runs.
   * ClassNotFoundException surfaces when the driver class is not on the classpath, and
   * SQLException when the connection cannot be opened.
   */
  DatabaseAccess() throws SQLException, ClassNotFoundException {
    Class.forName(SQL_SERVER_DRIVER);
    connection = DriverManager.getConnection(SystemConfig.getAuthentication().getDatabaseConfig().getConnectionUrl());
    connection.setAutoCommit(true);
  }

  // Wraps a "... LIMIT" query into a row_num window between iNumRow and iNumLimit
  private String paginate(String origSql, int iNumRow, int iNumLimit) {
    // ORIGSQL, START and LIMIT are placeholders. The inner select numbers the rows of the original
    // query as row_num, keeping its ORDER BY, and the outer filter keeps an inclusive window of
    // those numbers.
    String sql =
            "select * from (select a.*,rownum row_num from (ORIGSQL) a ) b where b.row_num between START and LIMIT";
    // The lowercase spelling is tested first and the cut is made at its first occurrence.
    // Everything from that word onward, including the offset and count, is dropped, because they
    // come back as the window bounds.
    if (origSql.indexOf("limit") >= 0) {
      String s0 = origSql.substring(0, origSql.indexOf("limit"));
      // Example: for "... ORDER BY USER_ID LIMIT 20, 10" with iNumRow 20 and iNumLimit 10, the
      // text before LIMIT becomes the inner query, START becomes 21 and LIMIT becomes 30, so rows
      // 21 to 30 are returned. quoteReplacement stops any $ or backslash in the query from being
      // read as regex group syntax by replaceFirst.
      String sOut =
              sql.replaceFirst("ORIGSQL", Matcher.quoteReplacement(s0)).replaceFirst("START", Integer.toString(iNumRow + 1)).replaceFirst("LIMIT", Integer.toString(iNumRow + iNumLimit));
      return sOut;
    }
    // Same rewrite for queries written with uppercase LIMIT, which is how every caller in this
    // class builds its paged SQL.
    if (origSql.indexOf("LIMIT") >= 0) {
      String s0 = origSql.substring(0, origSql.indexOf("LIMIT"));
      String sOut =
              sql.replaceFirst("ORIGSQL", Matcher.quoteReplacement(s0)).replaceFirst("START", Integer.toString(iNumRow + 1)).replaceFirst("LIMIT", Integer.toString(iNumRow + iNumLimit));
      return sOut;
    }
    // Without either spelling the query is returned as it is, so no paging applies and every
    // matching row comes back.
    return origSql;
  }

  /**
   * Same rewrite as paginate, but the outer select lists the caller's columns from filed instead
   * of *. FILEDSTR is replaced last, after both bounds are filled in.
   */
  private String paginateWithField(String origSql, int iNumRow, int iNumLimit, String filed) {
    String sql =
            "select FILEDSTR from (select a.*,rownum row_num from (ORIGSQL) a ) b where b.row_num between START and LIMIT";
    if (origSql.indexOf("limit") >= 0) {
      String s0 = origSql.substring(0, origSql.indexOf("limit"));
      String sOut =
              sql.replaceFirst("ORIGSQL", Matcher.quoteReplacement(s0)).replaceFirst("START", Integer.toString(iNumRow + 1)).replaceFirst("LIMIT", Integer.toString(iNumRow + iNumLimit)).replaceFirst("FILEDSTR", filed);
      return sOut;
    }
    if (origSql.indexOf("LIMIT") >= 0) {
      String s0 = origSql.substring(0, origSql.indexOf("LIMIT"));
      String sOut =
              sql.replaceFirst("ORIGSQL", Matcher.quoteReplacement(s0)).replaceFirst("START", Integer.toString(iNumRow + 1)).replaceFirst("LIMIT", Integer.toString(iNumRow + iNumLimit)).replaceFirst("FILEDSTR", filed);
      return sOut;
    }
    return origSql;
  }

  /**
   * Issues no statement, so calling it has no effect on the database.
   */
  public void checkPoint() {
    String sql = null;
  }

  /**
   * Reads VERSION from the first CONFIG row. Any SQLException, including the one raised when the
   * CONFIG table does not exist, is swallowed and 0 is returned. Unlike the other methods, it
   * leaves the connection open on failure. checkUpdate reads 0 as a schema without a CONFIG table.
   */
  protected int getDbVersion() {
    String sql = null;
    try {
      Statement st = connection.createStatement();
      sql = "SELECT VERSION FROM CONFIG";
      if (debugSql) {
        System.out.println(sql+"\n");
      }
      ResultSet rs = st.executeQuery(sql);
      // Stays 0 when CONFIG exists but has no rows, which checkUpdate then treats the same way as
      // a missing table.
      int Version = 0;
      if (rs.next()) {
        Version = rs.getInt(1);
      }
      rs.close();
      st.close();

      return Version;
    } catch (SQLException e) {
    }
    return 0;
  }

  /**
   * Brings an older schema up to version 13. Each block applies to every version at or below its
   * number, so a database at version 5 runs the blocks for 5 through 12 in order, and a version 0
   * database runs all of them. The blocks must stay in ascending order, because later ones alter
   * tables that earlier ones create, such as GROUPS in the version 3 block.
   */
  public void checkUpdate() throws DbException {
    String sql = null;
    // detect database upgrade
    int Version = getDbVersion();
    // A database at 13 or above needs nothing, so the method returns without opening a Statement.
    if(Version >= 13)
    {
      return;
    }
    try {
      Statement st = connection.createStatement();
      // The version 0 block creates CONFIG with 13 already stored, then adds USER_NO to USERS and
      // the port and URI columns to SERVERS. Because 0 is at or below every later bound, all the
      // following blocks run after it.
      if(Version == 0)
      {
        // default version 13
        sql = "CREATE TABLE CONFIG(VERSION SMALLINT)";
        st.executeUpdate(sql);
        sql = "INSERT CONFIG VALUES(13)";
        st.executeUpdate(sql);

        // USER_NO is added empty. The loop below fills it for each existing user from the SEQUENCE
        // counter.
        sql = "ALTER TABLE USERS ADD COLUMN USER_NO CHAR(20) BEFORE USER_ID";
        st.executeUpdate(sql);
        // get all users and assign user numbers
        sql = "SELECT USER_ID FROM USERS";
        ResultSet rs = st.executeQuery(sql);
        // A second Statement is needed because running anything else on st would close rs while it
        // is still being walked. getNextId opens a Statement of its own as well.
        Statement st2 = connection.createStatement();
        while (rs.next()) {
          String userId = rs.getString(1);
          // Each existing user gets the next value from getNextId, so the numbers follow the order
          // in which USERS returns its rows. The USER_ID is escaped with inputReplace because it
          // is inlined into the SQL.
          sql = new StringBuffer("UPDATE USERS SET USER_NO = '").append(getNextId()).append("' WHERE USER_ID = '").append(inputReplace(userId)).append("'").toString();
          st2.executeUpdate(sql);
        }
        st2.close();

        // The new SERVER_PORT column starts at 0 for every row. The three updates below set the
        // standard port for TELNET, SSH and TERMINAL_SERVER rows, and any other SERVER_TYPE keeps
        // 0.
        sql = "ALTER TABLE SERVERS ADD COLUMN SERVER_PORT INT DEFAULT 0 BEFORE SERVER_KEY";
        st.executeUpdate(sql);
        // for each server, assign the default port number according to its type
        sql = "UPDATE SERVERS SET SERVER_PORT=23 WHERE SERVER_TYPE='TELNET'";
        st.executeUpdate(sql);
        sql = "UPDATE SERVERS SET SERVER_PORT=22 WHERE SERVER_TYPE='SSH'";
        st.executeUpdate(sql);
        sql = "UPDATE SERVERS SET SERVER_PORT=3389 WHERE SERVER_TYPE='TERMINAL_SERVER'";
        st.executeUpdate(sql);

        // SERVER_URI is added without a default, so existing servers hold null there until they
        // are saved again.
        sql = "ALTER TABLE SERVERS ADD COLUMN SERVER_URI VARCHAR(250) BEFORE SERVER_KEY";
        st.executeUpdate(sql);
      }

      if(Version <= 1)
      {
        // The version 1 block adds PUBLIC_ACCESS, which getServer and saveServer read and write at
        // index 8.
        sql = "ALTER TABLE SERVERS ADD COLUMN PUBLIC_ACCESS CHAR(1) BEFORE STATUS";
        st.executeUpdate(sql);

        // EXTRA_INFO is dropped and recreated as VARCHAR(2000) rather than altered in place, so
        // any values it held are not copied into the new column.
        sql = "ALTER TABLE SERVERS DROP COLUMN EXTRA_INFO";
        st.executeUpdate(sql);

        sql = "ALTER TABLE SERVERS ADD COLUMN EXTRA_INFO VARCHAR(2000)";
        st.executeUpdate(sql);
      }

      if(Version <= 2)
      {
        // The version 2 block sets up groups: the GROUPS table, the USER_GROUP and GROUP_SERVER
        // link tables, and the removal of USER_SERVER, which the version 9 block later recreates
        // with SSO columns.
        sql = "CREATE TABLE GROUPS(GROUP_ID CHAR(20),GROUP_NAME CHAR(50),GROUP_DESCRIPTION VARCHAR(250),GROUP_TYPE CHAR(1),STATUS CHAR(1),CREATE_TIME CHAR(20),MODIFY_TIME CHAR(20))";
        st.executeUpdate(sql);

        sql = "CREATE TABLE USER_GROUP(USER_ID CHAR(20),GROUP_ID CHAR(20))";
        st.executeUpdate(sql);

        sql = "CREATE TABLE GROUP_SERVER(GROUP_ID CHAR(20),SERVER_ID CHAR(20))";
        st.executeUpdate(sql);

        sql = "DROP TABLE USER_SERVER";
        st.executeUpdate(sql);
      }

      if(Version <= 3)
      {
        // GROUP_FEATURE is selected by every GROUPS query in this class and bound at index 4 by
        // saveGroup.
        sql = "ALTER TABLE GROUPS ADD COLUMN GROUP_FEATURE VARCHAR(20) BEFORE STATUS";
        st.executeUpdate(sql);
      }

      if(Version <= 4)
      {
        // CERTIFICATE is selected into UserInfo and saved from index 16 by saveUser.
        sql = "ALTER TABLE USERS ADD COLUMN CERTIFICATE VARCHAR(4000) BEFORE ACTIVE";
        st.executeUpdate(sql);
      }

      if(Version <= 5)
      {
        // PHONE and EXPIRATION are added in this order, both placed before QUESTION. saveUser
        // binds them at indexes 7 and 8.
        sql = "ALTER TABLE USERS ADD COLUMN PHONE VARCHAR(20) BEFORE QUESTION";
        st.executeUpdate(sql);

        sql = "ALTER TABLE USERS ADD COLUMN EXPIRATION VARCHAR(20) BEFORE QUESTION";
        st.executeUpdate(sql);
      }

      if(Version <= 6)
      {
        // AUTH_TYPE becomes index 12 in the user column order used by the selects and by saveUser.
        sql = "ALTER TABLE USERS ADD COLUMN AUTH_TYPE CHAR(1) BEFORE MASTER_USER";
        st.executeUpdate(sql);
      }

      if(Version <= 7)
      {
        // LAST_NAME is dropped and re-added as VARCHAR(200), so existing last names are not
        // carried over into the new column.
        sql = "ALTER TABLE USERS DROP COLUMN LAST_NAME";
        st.executeUpdate(sql);

        sql = "ALTER TABLE USERS ADD COLUMN LAST_NAME VARCHAR(200) BEFORE FIRST_NAME";
        st.executeUpdate(sql);
      }

      if(Version <= 8)
      {
        // USER_HARDWARE holds one row per user number and hardware id. getUserHardware,
        // getHardwaresByUser and saveUserHardware read and write it, and the HARDWARE_BINDING
        // column added below is selected into UserInfo.
        sql = "CREATE TABLE USER_HARDWARE(USER_NO CHAR(20),HARDWARE_ID VARCHAR(40), STATUS CHAR(1), CREATE_TIME CHAR(20))";
        st.executeUpdate(sql);

        sql = "ALTER TABLE USERS ADD COLUMN HARDWARE_BINDING CHAR(1) BEFORE ACTIVE";
        st.executeUpdate(sql);
      }

      if(Version <= 9)
      {
        // USER_SERVER is recreated here keyed by USER_NO instead of USER_ID, with SSO_USER and
        // SSO_PWD columns that getUserServer and saveUserServer use.
        sql = "CREATE TABLE USER_SERVER(USER_NO CHAR(20),SERVER_ID VARCHAR(20),SSO_USER VARCHAR(256),SSO_PWD VARCHAR(256))";
        st.executeUpdate(sql);

        // From this block onward, each block also writes 13 into CONFIG. The blocks for versions 1
        // to 8 do not, but any database below 13 also passes the version 12 block, so CONFIG ends
        // at 13 whenever the whole method succeeds.
        sql = "UPDATE CONFIG SET VERSION=13";
        st.executeUpdate(sql);
      }

      if(Version <= 10)
      {
        // CRL_NAMES is the column that getDnNames and saveDnNames read and write.
        sql = "ALTER TABLE CONFIG ADD COLUMN CRL_NAMES VARCHAR(50)";
        st.executeUpdate(sql);

        sql = "UPDATE CONFIG SET VERSION=13";
        st.executeUpdate(sql);
      }

      if(Version <= 11)
      {
        // The version 11 block adds the favorite table and its user link table.
        sql = "CREATE TABLE FAVORITE(FAVORITE_ID CHAR(20),FAVORITE_NAME VARCHAR(50), FAVORITE_URL VARCHAR(300))";
        st.executeUpdate(sql);

        sql = "CREATE TABLE USER_FAVORITES(USER_ID CHAR(20),FAVORITE_ID CHAR(20))";
        st.executeUpdate(sql);

        sql = "UPDATE CONFIG SET VERSION=13";
        st.executeUpdate(sql);
      }

      if(Version <= 12)
      {
        // BOOKMARKS and GROUP_BOOKMARK back the bookmark methods, which join them on BOOKMARK_ID
        // and filter by GROUP_ID.
        sql = "CREATE TABLE BOOKMARKS(BOOKMARK_ID CHAR(20),BOOKMARK_NAME VARCHAR(50), BOOKMARK_URL VARCHAR(300))";
        st.executeUpdate(sql);

        sql = "CREATE TABLE GROUP_BOOKMARK(GROUP_ID CHAR(20),BOOKMARK_ID CHAR(20))";
        st.executeUpdate(sql);

        sql = "UPDATE CONFIG SET VERSION=13";
        st.executeUpdate(sql);
      }

      st.close();

      // Printed after every successful upgrade, whichever version it started from.
      System.out.println("Database upgrade to version: " + 13);
    } catch (SQLException e) {
      // A failed step closes the connection and skips the remaining steps. With auto-commit on,
      // the statements that already ran stay applied. A start at version 0 has stored 13 in CONFIG
      // by its second statement, so a later call returns at once. A start between 1 and 8 keeps
      // its old number until a block from 9 onward has run.
      closeConnection();
      System.out.println("Error in database upgrade: " + e.getMessage());
      throw new DbException("Error in database upgrade: " + e.getMessage());
    }
  }

  /**
   * Looks up one user by USER_NO and returns null when no row matches. The 21 columns come in the
   * same order as the getValue indexes that saveUser binds, with 0 as USER_NO, 1 as USER_ID and 19
   * as CREATE_TIME.
   */
  public UserInfo getUserByNo(String userNo) throws DbException {
    String sql = null;
    try {
      // inputReplace doubles single quotes and trims the value, so an id written ab'c is sent as
      // 'ab''c'. A null id becomes '' and matches only rows whose USER_NO is empty.
      sql = new StringBuffer().append("SELECT USER_NO,USER_ID,PASSWORD,LAST_NAME,FIRST_NAME,MIDDLE_NAME,EMAIL,PHONE,EXPIRATION,QUESTION,ANSWER,USER_TYPE,AUTH_TYPE,MASTER_USER,USER_PRIVILEGES,USER_SOURCE,CERTIFICATE,HARDWARE_BINDING,ACTIVE,CREATE_TIME,MODIFY_TIME FROM USERS WHERE USER_NO = '").append(inputReplace(userNo)).append("'").toString();

      if (debugSql) {
        System.out.println(sql+"\n");
      }
      Statement st = connection.createStatement();
      ResultSet rs = st.executeQuery(sql);
      UserInfo info = null;
      // Only the first matching row is read. Any further matches are ignored.
      if (rs.next()) {
        info = new UserInfo(rs);
      }
      rs.close();
      st.close();

      return info;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getUser: " + e.getMessage());
    }
  }

  /**
   * Same query as getUserByNo but keyed on USER_ID. saveUser relies on its null result to choose
   * between INSERT and UPDATE.
   */
  public UserInfo getUser(String userId) throws DbException {
    String sql = null;
    try {
      sql = new StringBuffer().append("SELECT USER_NO,USER_ID,PASSWORD,LAST_NAME,FIRST_NAME,MIDDLE_NAME,EMAIL,PHONE,EXPIRATION,QUESTION,ANSWER,USER_TYPE,AUTH_TYPE,MASTER_USER,USER_PRIVILEGES,USER_SOURCE,CERTIFICATE,HARDWARE_BINDING,ACTIVE,CREATE_TIME,MODIFY_TIME FROM USERS WHERE USER_ID = '").append(inputReplace(userId)).append("'").toString();

      if (debugSql) {
        System.out.println(sql+"\n");
      }
      Statement st = connection.createStatement();
      ResultSet rs = st.executeQuery(sql);
      UserInfo info = null;
      if (rs.next()) {
        info = new UserInfo(rs);
      }
      rs.close();
      st.close();

      return info;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getUser: " + e.getMessage());
    }
  }

  /**
   * Returns true when at least one USERS row has exactly this EMAIL. The loop keeps the last value
   * read, and because the WHERE clause matches only equal emails, any row makes that value
   * non-null.
   */
  public boolean existEmail(String email) throws DbException {
    String sql = null;
    try {
      StringBuffer buffer = new StringBuffer();
      buffer.append("SELECT EMAIL FROM USERS WHERE EMAIL = '").append(inputReplace(email)).append("'");

      sql = buffer.toString();

      Statement st = connection.createStatement();
      ResultSet rs = st.executeQuery(sql);
      String newId = null;
      while (rs.next()) {
        newId = rs.getString("EMAIL");
      }
      rs.close();
      st.close();

      // No row leaves newId null, which gives false. A null or blank email is escaped to '' and
      // only matches rows holding an empty EMAIL.
      return newId != null ? true : false;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in existEmail: " + e.getMessage());
    }
  }

  /**
   * Returns the group with this GROUP_ID, or null when there is none. The eight columns come in
   * the order that saveGroup binds, with index 6 as CREATE_TIME.
   */
  public GroupInfo getGroup(String groupId) throws DbException {
    String sql = null;
    try {
      sql = new StringBuffer().append("SELECT GROUP_ID,GROUP_NAME,GROUP_DESCRIPTION,GROUP_TYPE,GROUP_FEATURE,STATUS,CREATE_TIME,MODIFY_TIME FROM GROUPS WHERE GROUP_ID = '").append(inputReplace(groupId)).append("'").toString();

      if (debugSql) {
        System.out.println(sql+"\n");
      }
      Statement st = connection.createStatement();
      ResultSet rs = st.executeQuery(sql);
      GroupInfo info = null;
      if (rs.next()) {
        info = new GroupInfo(rs);
      }
      rs.close();
      st.close();

      return info;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getGroup: " + e.getMessage());
    }
  }

  /**
   * Looks a group up by exact GROUP_NAME. When several groups share the name, only the first row
   * returned is used.
   */
  public GroupInfo getGroupByName(String groupName) throws DbException {
    String sql = null;
    try {
      sql = new StringBuffer().append("SELECT GROUP_ID,GROUP_NAME,GROUP_DESCRIPTION,GROUP_TYPE,GROUP_FEATURE,STATUS,CREATE_TIME,MODIFY_TIME FROM GROUPS WHERE GROUP_NAME = '").append(inputReplace(groupName)).append("'").toString();

      if (debugSql) {
        System.out.println(sql+"\n");
      }
      Statement st = connection.createStatement();
      ResultSet rs = st.executeQuery(sql);
      GroupInfo info = null;
      if (rs.next()) {
        info = new GroupInfo(rs);
      }
      rs.close();
      st.close();

      return info;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getGroup: " + e.getMessage());
    }
  }

  /**
   * Returns the host with this HOST_ID, or null. The 20 columns come in the order that saveHost
   * binds by index, with SCREEN_WIDTH and SCREEN_HEIGHT at 9 and 10 and CREATE_TIME at 18.
   */
  public HostInfo getHost(String hostId) throws DbException {
    String sql = null;
    try {
      sql = new StringBuffer().append("SELECT HOST_ID, HOST_NAME, HOST_DESC, USER_ID, IP, MAC_ADDRESS, URL, HOST_SECRET, HOST_TYPE, SCREEN_WIDTH, SCREEN_HEIGHT, BEHIND_FIREWALL, SESSION_ID, SECRET_KEY, EXTRA_INA, CONNECTED, STATUS, ACTIVE, CREATE_TIME, MODIFY_TIME FROM HOSTS WHERE HOST_ID = '").append(inputReplace(hostId)).append("'").toString();

      if (debugSql) {
        System.out.println(sql+"\n");
      }
      Statement st = connection.createStatement();
      ResultSet rs = st.executeQuery(sql);
      HostInfo info = null;
      if (rs.next()) {
        info = new HostInfo(rs);
      }
      rs.close();
      st.close();

      return info;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getHost: " + e.getMessage());
    }
  }

  /**
   * Matches on the owner USER_ID together with HOST_DESC, not HOST_NAME, and returns the first
   * such host or null. Both values are escaped separately before inlining.
   */
  public HostInfo getHostByName(String userId, String desc) throws DbException {
    String sql = null;
    try {
      sql = new StringBuffer().append("SELECT HOST_ID, HOST_NAME, HOST_DESC, USER_ID, IP, MAC_ADDRESS, URL, HOST_SECRET, HOST_TYPE, SCREEN_WIDTH, SCREEN_HEIGHT, BEHIND_FIREWALL, SESSION_ID, SECRET_KEY, EXTRA_INA, CONNECTED, STATUS, ACTIVE, CREATE_TIME, MODIFY_TIME FROM HOSTS WHERE USER_ID = '").append(inputReplace(userId)).append("'").append(" AND HOST_DESC = '").append(inputReplace(desc)).append("'").toString();

      if (debugSql) {
        System.out.println(sql+"\n");
      }
      Statement st = connection.createStatement();
      ResultSet rs = st.executeQuery(sql);
      HostInfo info = null;
      if (rs.next()) {
        info = new HostInfo(rs);
      }
      rs.close();
      st.close();

      return info;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getHostByName: " + e.getMessage());
    }
  }

  /**
   * Returns the server with this SERVER_ID, or null. saveServer uses that null to decide between
   * INSERT and UPDATE.
   */
  public ServerInfo getServer(String serverId) throws DbException {
    String sql = null;
    try {
      sql = new StringBuffer().append("SELECT SERVER_ID,SERVER_NAME,SERVER_TYPE,SERVER_DESC,SERVER_URL,SERVER_PORT,SERVER_URI,SERVER_KEY,PUBLIC_ACCESS,STATUS,EXTRA_INFO FROM SERVERS WHERE SERVER_ID = '").append(inputReplace(serverId)).append("'").toString();

      if (debugSql) {
        System.out.println(sql+"\n");
      }
      Statement st = connection.createStatement();
      ResultSet rs = st.executeQuery(sql);
      ServerInfo info = null;
      if (rs.next()) {
        info = new ServerInfo(rs);
      }
      rs.close();
      st.close();

      return info;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getServer: " + e.getMessage());
    }
  }

  /**
   * Returns the binding for this user number and hardware id, or null. saveUserHardware uses that
   * null to decide between INSERT and UPDATE.
   */
  public UserHardware getUserHardware(String userNo, String hardwareId) throws DbException {
    // The SQL is built before the try block, so an error raised while escaping is not turned into
    // a DbException. Only the query itself is guarded.
    String sql = new StringBuffer().append("SELECT USER_NO,HARDWARE_ID,STATUS,CREATE_TIME FROM USER_HARDWARE WHERE USER_NO='").append(inputReplace(userNo)).append("' AND HARDWARE_ID='").append(inputReplace(hardwareId)).append("'").toString();

    if (debugSql) {
      System.out.println(sql+"\n");
    }
    try {
      Statement st = connection.createStatement();
      ResultSet rs = st.executeQuery(sql);
      UserHardware hardware = null;
      if (rs.next()) {
        hardware = new UserHardware(rs);
      }
      rs.close();
      st.close();
      return hardware;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getUserHardware: " + e.getMessage());
    }
  }

  /**
   * Returns the SSO entry for a user number and server, or null when none is stored.
   * saveUserServer uses that null to decide between INSERT and UPDATE.
   */
  public UserServer getUserServer(String userNo, String serverId) throws DbException {
    String sql = new StringBuffer().append("SELECT USER_NO,SERVER_ID,SSO_USER,SSO_PWD FROM USER_SERVER WHERE USER_NO='").append(inputReplace(userNo)).append("' AND SERVER_ID='").append(inputReplace(serverId)).append("'").toString();

    if (debugSql) {
      System.out.println(sql+"\n");
    }
    try {
      Statement st = connection.createStatement();
      ResultSet rs = st.executeQuery(sql);
      UserServer server = null;
      if (rs.next()) {
        server = new UserServer(rs);
      }
      rs.close();
      st.close();
      return server;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getHardwaresByUser: " + e.getMessage());
    }
  }

  /**
   * Returns the subset of the given ids that exist in USERS, as a set, so duplicates in the input
   * collapse. An empty array returns an empty set without querying, which also avoids an IN list
   * with no entries. A null array throws NullPointerException.
   */
  public HashSet getUserIds(String userIds[]) throws DbException {
    HashSet Ids = new HashSet();
    StringBuffer buffer = new StringBuffer("SELECT USER_ID FROM USERS WHERE USER_ID IN ('");
    try {
      if (userIds.length == 0) {
        return Ids;
      }

      // Builds IN ('a','b','c'): the opening quote sits in the prefix, each later id is preceded
      // by ',' and the closing quote and bracket are added after the loop. Each id is escaped on
      // its own.
      buffer.append(inputReplace(userIds[0]));
      for (int i = 1; i < userIds.length; i++) {
        buffer.append("','");
        buffer.append(inputReplace(userIds[i]));
      }
      buffer.append("')");
      if (debugSql) {
        System.out.println(buffer.toString()+"\n");
      }
      Statement st = connection.createStatement();
      ResultSet rs = st.executeQuery(buffer.toString()); //get user ids from USERS table
      while (rs.next()) {
        Ids.add(rs.getString(1));
      }
      rs.close();
      st.close();

      return Ids;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getUserIds: " + e.getMessage());
    }
  }

  /**
   * Keeps only those given user numbers whose user belongs to groupId, joining USERS to USER_GROUP
   * on USER_ID. The prefix, group filter included, is built before the empty check, and an empty
   * array still returns an empty set without querying.
   */
  public HashSet getUserNos(String userNos[], String groupId) throws DbException {
    HashSet Ids = new HashSet();
    StringBuffer buffer = new StringBuffer(new StringBuffer().append("SELECT USER_NO FROM USERS,USER_GROUP WHERE USERS.USER_ID = USER_GROUP.USER_ID AND GROUP_ID = '").append(inputReplace(groupId)).append("' AND USER_NO IN ('").toString());
    try {
      if (userNos.length == 0) {
        return Ids;
      }

      buffer.append(inputReplace(userNos[0]));
      for (int i = 1; i < userNos.length; i++) {
        buffer.append("','");
        buffer.append(inputReplace(userNos[i]));
      }
      buffer.append("')");
      if (debugSql) {
        System.out.println(buffer.toString()+"\n");
      }
      Statement st = connection.createStatement();
      ResultSet rs = st.executeQuery(buffer.toString()); //get user numbers from USERS table
      while (rs.next()) {
        Ids.add(rs.getString(1));
      }
      rs.close();
      st.close();

      return Ids;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getUserNos: " + e.getMessage());
    }
  }

  /**
   * Pages over all users by passing a null condition, which getUsers treats as no WHERE clause.
   */
  public ArrayList getUsers(int numRow, int numLimit) throws DbException {
    return getUsers(null,numRow,numLimit);
  }

  /**
   * condition is appended verbatim after WHERE, so it must be a complete SQL predicate with its
   * literals already quoted. A null or empty condition selects all users.
   */
  public ArrayList getUsers(String condition, int numRow, int numLimit) throws DbException {
    String sql = null;
    try {
      sql = "SELECT USER_NO,USER_ID,PASSWORD,LAST_NAME,FIRST_NAME,MIDDLE_NAME,EMAIL,PHONE,EXPIRATION,QUESTION,ANSWER,USER_TYPE,AUTH_TYPE,MASTER_USER,USER_PRIVILEGES,USER_SOURCE,CERTIFICATE,HARDWARE_BINDING,ACTIVE,CREATE_TIME,MODIFY_TIME FROM USERS";
      if (condition != null && condition.length() > 0) {
        sql = new StringBuffer().append(sql).append(" WHERE ").append(condition).toString();
      }
      // The "LIMIT offset, count" text only marks the cut point. paginate removes it and turns
      // numRow and numLimit into a row_num window, so numRow 0 with numLimit 25 returns rows 1 to
      // 25 in USER_ID order.
      sql = paginate(new StringBuffer().append(sql).append(" ORDER BY USER_ID LIMIT ").append(numRow).append(", ").append(numLimit).toString(), numRow, numLimit);

      if (debugSql) {
        System.out.println(sql+"\n");
      }
      Statement st = connection.createStatement();
      ResultSet rs = st.executeQuery(sql);

      ArrayList lst = new ArrayList();
      while (rs.next()) {
        lst.add(new UserInfo(rs));
      }
      rs.close();
      st.close();

      return lst;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getUsers: " + e.getMessage());
    }
  }

  /**
   * Returns the users whose USER_NO appears in the list, in the order the database returns them
   * rather than list order. The empty check stops get(0) from throwing on an empty list. Elements
   * must be Strings, otherwise the cast throws ClassCastException.
   */
  public ArrayList getUsersByNo(ArrayList userNoList) throws DbException {
    ArrayList infoList = new ArrayList();
    if (userNoList.size() == 0) {
      return infoList;
    }
    StringBuffer buffer = new StringBuffer("SELECT USER_NO,USER_ID,PASSWORD,LAST_NAME,FIRST_NAME,MIDDLE_NAME,EMAIL,PHONE,EXPIRATION,QUESTION,ANSWER,USER_TYPE,AUTH_TYPE,MASTER_USER,USER_PRIVILEGES,USER_SOURCE,CERTIFICATE,HARDWARE_BINDING,ACTIVE,CREATE_TIME,MODIFY_TIME FROM USERS WHERE USER_NO IN ('");
    try {
      buffer.append(inputReplace((String)userNoList.get(0)));
      for (int i = 1; i < userNoList.size(); i++) {
        buffer.append("','");
        buffer.append(inputReplace((String) userNoList.get(i)));
      }
      buffer.append("')");

      if (debugSql) {
        System.out.println(buffer.toString()+"\n");
      }
      Statement st = connection.createStatement();
      ResultSet rs = st.executeQuery(buffer.toString());
      while (rs.next()) {
        infoList.add(new UserInfo(rs));
      }
      rs.close();
      st.close();

      return infoList;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getUsersByNo: " + e.getMessage());
    }
  }

  /**
   * Returns the users whose MASTER_USER is masterUser and whose USER_TYPE is 2. deleteUser removes
   * users by the same MASTER_USER match, without the type filter.
   */
  public ArrayList getSubuserList(String masterUser) throws DbException {
    String sql = null;
    try {
      sql = new StringBuffer().append("SELECT USER_NO,USER_ID,PASSWORD,LAST_NAME,FIRST_NAME,MIDDLE_NAME,EMAIL,PHONE,EXPIRATION,QUESTION,ANSWER,USER_TYPE,AUTH_TYPE,MASTER_USER,USER_PRIVILEGES,USER_SOURCE,CERTIFICATE,HARDWARE_BINDING,ACTIVE,CREATE_TIME,MODIFY_TIME FROM USERS WHERE MASTER_USER='").append(inputReplace(masterUser)).append("'").append(" AND USER_TYPE=2").toString();

      if (debugSql) {
        System.out.println(sql+"\n");
      }
      Statement st = connection.createStatement();
      ResultSet rs = st.executeQuery(sql);
      ArrayList lst = new ArrayList();
      while (rs.next()) {
        lst.add(new UserInfo(rs));
      }
      rs.close();
      st.close();

      return lst;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getSubuserList: " + e.getMessage());
    }
  }

  /**
   * Returns one page of the groups a user belongs to, found through USER_GROUP and sorted by
   * GROUP_NAME. GROUP_ID is qualified with GROUPS because both joined tables have that column.
   */
  public ArrayList getGroups(String userId, int numRow, int numLimit) throws DbException {
    String sql = null;
    try {
      sql = paginate(new StringBuffer().append("SELECT GROUPS.GROUP_ID,GROUP_NAME,GROUP_DESCRIPTION,GROUP_TYPE,GROUP_FEATURE,STATUS,CREATE_TIME,MODIFY_TIME FROM GROUPS,USER_GROUP WHERE GROUPS.GROUP_ID = USER_GROUP.GROUP_ID AND USER_ID='").append(inputReplace(userId)).append("' ORDER BY GROUP_NAME LIMIT ").append(numRow).append(", ").append(numLimit).toString(), numRow, numLimit);

      if (debugSql) {
        System.out.println(sql+"\n");
      }
      Statement st = connection.createStatement();
      ResultSet rs = st.executeQuery(sql);

      ArrayList lst = new ArrayList();
      while (rs.next()) {
        GroupInfo info = new GroupInfo(rs);
        lst.add(info);
      }
      rs.close();
      st.close();

      return lst;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getGroupsA: " + e.getMessage());
    }
  }

  /**
   * Returns one page of all groups sorted by name. getGroupCount() gives the total behind these
   * pages.
   */
  public ArrayList getGroups(int numRow, int numLimit) throws DbException {
    String sql = null;
    try {
      sql = paginate(new StringBuffer().append("SELECT GROUP_ID,GROUP_NAME,GROUP_DESCRIPTION,GROUP_TYPE,GROUP_FEATURE,STATUS,CREATE_TIME,MODIFY_TIME FROM GROUPS ORDER BY GROUP_NAME LIMIT ").append(numRow).append(", ").append(numLimit).toString(), numRow, numLimit);

      if (debugSql) {
        System.out.println(sql+"\n");
      }
      Statement st = connection.createStatement();
      ResultSet rs = st.executeQuery(sql);

      ArrayList lst = new ArrayList();
      while (rs.next()) {
        GroupInfo info = new GroupInfo(rs);
        lst.add(info);
      }
      rs.close();
      st.close();

      return lst;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getGroups: " + e.getMessage());
    }
  }

  /**
   * Returns one page of the hosts a user owns in HOSTS, sorted by HOST_DESC. countUserHosts counts
   * the same set.
   */
  public ArrayList getHosts(String userId, int numRow, int numLimit) throws DbException {
    String sql = null;
    try {
      sql = paginate(new StringBuffer().append("SELECT HOST_ID, HOST_NAME, HOST_DESC, USER_ID, IP, MAC_ADDRESS, URL, HOST_SECRET, HOST_TYPE, SCREEN_WIDTH, SCREEN_HEIGHT, BEHIND_FIREWALL, SESSION_ID, SECRET_KEY, EXTRA_INA, CONNECTED, STATUS, ACTIVE, CREATE_TIME, MODIFY_TIME FROM HOSTS WHERE USER_ID = '").append(inputReplace(userId)).append("' ORDER BY HOST_DESC LIMIT ").append(numRow).append(", ").append(numLimit).toString(), numRow, numLimit);

      if (debugSql) {
        System.out.println(sql+"\n");
      }
      Statement st = connection.createStatement();
      ResultSet rs = st.executeQuery(sql);

      ArrayList lst = new ArrayList();
      while (rs.next()) {
        lst.add(new HostInfo(rs));
      }
      rs.close();
      st.close();

      return lst;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getHostsA: " + e.getMessage());
    }
  }

  /**
   * Returns one page of all hosts sorted by owner USER_ID. countGroups counts the same HOSTS
   * table.
   */
  public ArrayList getHosts(int numRow, int numLimit) throws DbException {
    String sql = null;
    try {
      sql = paginate(new StringBuffer().append("SELECT HOST_ID, HOST_NAME, HOST_DESC, USER_ID, IP, MAC_ADDRESS, URL, HOST_SECRET, HOST_TYPE, SCREEN_WIDTH, SCREEN_HEIGHT, BEHIND_FIREWALL, SESSION_ID, SECRET_KEY, EXTRA_INA, CONNECTED, STATUS, ACTIVE, CREATE_TIME, MODIFY_TIME FROM HOSTS ORDER BY USER_ID LIMIT ").append(numRow).append(", ").append(numLimit).toString(), numRow, numLimit);

      if (debugSql) {
        System.out.println(sql+"\n");
      }
      Statement st = connection.createStatement();
      ResultSet rs = st.executeQuery(sql);

      ArrayList l = new ArrayList();
      while (rs.next()) {
        l.add(new HostInfo(rs));
      }
      rs.close();
      st.close();

      return l;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getHostsB: " + e.getMessage());
    }
  }

  /**
   * Returns hosts linked to userId through USER_HOST rows, as opposed to the hosts the user owns
   * in HOSTS. HOST_ID and USER_ID are qualified where needed because both tables carry them.
   */
  public ArrayList getManagedHosts(String userId, int numRow, int numLimit) throws DbException {
    String sql = null;
    try {
      sql = paginate(new StringBuffer().append("SELECT HOSTS.HOST_ID, HOST_NAME, HOST_DESC, HOSTS.USER_ID, IP, MAC_ADDRESS, URL, HOST_SECRET, HOST_TYPE, SCREEN_WIDTH, SCREEN_HEIGHT, BEHIND_FIREWALL, SESSION_ID, SECRET_KEY, EXTRA_INA, CONNECTED, STATUS, ACTIVE, CREATE_TIME, MODIFY_TIME FROM HOSTS, USER_HOST WHERE HOSTS.HOST_ID = USER_HOST.HOST_ID AND USER_HOST.USER_ID = '").append(inputReplace(userId)).append("' ORDER BY USER_ID LIMIT ").append(numRow).append(", ").append(numLimit).toString(), numRow, numLimit);

      if (debugSql) {
        System.out.println(sql+"\n");
      }
      Statement st = connection.createStatement();
      ResultSet rs = st.executeQuery(sql);

      ArrayList lst = new ArrayList();
      while (rs.next()) {
        lst.add(new HostInfo(rs));
      }
      rs.close();
      st.close();

      return lst;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getManagedHosts: " + e.getMessage());
    }
  }

  /**
   * Unfiltered and unordered. This LIMIT clause uses a space instead of a comma, which makes no
   * difference because paginate drops everything from LIMIT onward.
   */
  public ArrayList getLogs(int numRow, int numLimit) throws DbException {
    String sql = null;
    try {
      sql = paginate(new StringBuffer().append("SELECT USER_ID, HOST_ID, REMOTE_IP, VISIT_TIME, EVENT FROM LOGS LIMIT ").append(numRow).append(" ").append(numLimit).toString(), numRow, numLimit);

      if (debugSql) {
        System.out.println(sql+"\n");
      }
      Statement st = connection.createStatement();
      ResultSet rs = st.executeQuery(sql);

      ArrayList l = new ArrayList();
      while (rs.next()) {
        l.add(new LogInfo(rs));
      }
      rs.close();
      st.close();

      return l;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getLogs: " + e.getMessage());
    }
  }

  /**
   * Returns one page of a user's log entries, newest VISIT_TIME first. getLogCount gives the
   * matching total.
   */
  public ArrayList getLogs(String userId, int numRow, int numLimit) throws DbException {
    String sql = null;
    try {
      sql = paginate(new StringBuffer().append("SELECT USER_ID, HOST_ID, REMOTE_IP, VISIT_TIME, EVENT FROM LOGS WHERE USER_ID = '").append(inputReplace(userId)).append("' ORDER BY VISIT_TIME DESC LIMIT ").append(numRow).append(", ").append(numLimit).toString(), numRow, numLimit);

      if (debugSql) {
        System.out.println(sql+"\n");
      }
      Statement st = connection.createStatement();
      ResultSet rs = st.executeQuery(sql);

      ArrayList l = new ArrayList();
      while (rs.next()) {
        l.add(new LogInfo(rs));
      }
      rs.close();
      st.close();

      return l;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getLogs: " + e.getMessage());
    }
  }

  /**
   * serverType is placed raw inside IN ( ), so callers pass a list of already quoted literals such
   * as 'SSH','TELNET'. A null serverType leaves every type in the result.
   */
  public ArrayList getServers(int numRow, int numLimit, String serverType) throws DbException {
    String sql = null;
    try {
      sql = "SELECT SERVER_ID,SERVER_NAME,SERVER_TYPE,SERVER_DESC,SERVER_URL,SERVER_PORT,SERVER_URI,SERVER_KEY,PUBLIC_ACCESS,STATUS,EXTRA_INFO FROM SERVERS";
      if (serverType != null) {
        sql = new StringBuffer().append(sql).append(" WHERE SERVER_TYPE IN (").append(serverType).append(")").toString();
      }
      sql = paginate(new StringBuffer().append(sql).append(" ORDER BY SERVER_NAME LIMIT ").append(numRow).append(", ").append(numLimit).toString(), numRow, numLimit);

      if (debugSql) {
        System.out.println(sql+"\n");
      }
      Statement st = connection.createStatement();
      ResultSet rs = st.executeQuery(sql);

      ArrayList lst = new ArrayList();
      while (rs.next()) {
        ServerInfo info = new ServerInfo(rs);
        lst.add(info);
      }
      rs.close();
      st.close();

      return lst;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getServers: " + e.getMessage());
    }
  }

  /**
   * Returns the servers a user can reach through any of their groups whose STATUS is 'Y'. DISTINCT
   * collapses a server reached through several groups into one row. Unlike getServers, the result
   * is not paged.
   */
  public ArrayList getServersByUser(String userId, String serverType) throws DbException {
    String sql = null;
    try {
      sql = new StringBuffer().append("SELECT DISTINCT SERVERS.SERVER_ID,SERVER_NAME,SERVER_TYPE,SERVER_DESC,SERVER_URL,SERVER_PORT,SERVER_URI,SERVER_KEY,PUBLIC_ACCESS,SERVERS.STATUS,EXTRA_INFO FROM SERVERS,GROUP_SERVER,USER_GROUP,GROUPS WHERE SERVERS.SERVER_ID=GROUP_SERVER.SERVER_ID AND GROUP_SERVER.GROUP_ID=USER_GROUP.GROUP_ID AND GROUPS.GROUP_ID=USER_GROUP.GROUP_ID AND GROUPS.STATUS = 'Y' AND USER_GROUP.USER_ID = '").append(inputReplace(userId)).append("'").toString();
      if (serverType != null) {
        sql = new StringBuffer().append(sql).append(" AND SERVER_TYPE IN (").append(serverType).append(")").toString();
      }
      sql = new StringBuffer().append(sql).append(" ORDER BY SERVER_NAME").toString();

      if (debugSql) {
        System.out.println(sql+"\n");
      }
      Statement st = connection.createStatement();
      ResultSet rs = st.executeQuery(sql);

      ArrayList lst = new ArrayList();
      while (rs.next()) {
        lst.add(new ServerInfo(rs));
      }
      rs.close();
      st.close();

      return lst;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getServerByUser: " + e.getMessage());
    }
  }

  /**
   * Returns the servers linked to one group through GROUP_SERVER, whatever that group's STATUS is.
   * serverType follows the same raw IN-list rule as in getServers, and the result is sorted by
   * name but not paged.
   */
  public ArrayList getServersByGroup(String groupId, String serverType) throws DbException {
    String sql = null;
    try {
      sql = new StringBuffer().append("SELECT SERVERS.SERVER_ID,SERVER_NAME,SERVER_TYPE,SERVER_DESC,SERVER_URL,SERVER_PORT,SERVER_URI,SERVER_KEY,PUBLIC_ACCESS,STATUS,EXTRA_INFO FROM SERVERS,GROUP_SERVER WHERE SERVERS.SERVER_ID=GROUP_SERVER.SERVER_ID AND GROUP_SERVER.GROUP_ID = '").append(inputReplace(groupId)).append("'").toString();
      if (serverType != null) {
        sql = new StringBuffer().append(sql).append(" AND SERVER_TYPE IN (").append(serverType).append(")").toString();
      }
      sql = new StringBuffer().append(sql).append(" ORDER BY SERVER_NAME").toString();

      if (debugSql) {
        System.out.println(sql+"\n");
      }
      Statement st = connection.createStatement();
      ResultSet rs = st.executeQuery(sql);

      ArrayList lst = new ArrayList();
      while (rs.next()) {
        lst.add(new ServerInfo(rs));
      }
      rs.close();
      st.close();

      return lst;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getServerByGroup: " + e.getMessage());
    }
  }

  /**
   * A group named exactly "public" stands for every user, so groupId is not used in that case. Any
   * other name restricts the result to members of groupId. Emails are joined with a trailing
   * comma: two users give "e1,e2," and no users give an empty string.
   */
  public String getEmailsByGroup(String groupId, String groupName) throws DbException {
    String sql = null;
    try {
      if (!"public".equals(groupName)) {
        sql = new StringBuffer().append("SELECT EMAIL FROM USERS,USER_GROUP WHERE USERS.USER_ID=USER_GROUP.USER_ID AND USER_GROUP.GROUP_ID = '").append(inputReplace(groupId)).append("'").toString();
        sql = new StringBuffer().append(sql).append(" ORDER BY USER_ID").toString();
      } else {
        sql = "SELECT EMAIL FROM USERS ORDER BY USER_ID";
      }

      Statement st = connection.createStatement();
      ResultSet rs = st.executeQuery(sql);

      String emails = "";
      while (rs.next()) {
        // A new buffer is built for each row, copying the growing string every time, so the cost
        // grows with the square of the member count.
        emails = new StringBuffer().append(emails).append(rs.getString("EMAIL")).append(",").toString();
      }
      rs.close();
      st.close();

      return emails;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getEmailsByGroup: " + e.getMessage());
    }
  }

  /**
   * Returns one SequenceInfo per SEQUENCE row. getNextId reads only the first of those rows.
   */
  public ArrayList getSequences() throws DbException {
    String sql = null;

    sql = "SELECT SEQUENCE_ID FROM SEQUENCE";
    if (debugSql) {
      System.out.println(sql+"\n");
    }
    try {
      Statement st = connection.createStatement();
      ResultSet rs = st.executeQuery(sql);

      ArrayList lst = new ArrayList();
      while (rs.next()) {
        lst.add(new SequenceInfo(rs));
      }
      rs.close();
      st.close();

      return lst;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getSequences: " + e.getMessage());
    }
  }

  /**
   * Returns one ConfigInfo per CONFIG row, reading VERSION only. getDnNames also reads CRL_NAMES.
   */
  public ArrayList getConfigs() throws DbException {
    String sql = null;

    sql = "SELECT VERSION FROM CONFIG";
    if (debugSql) {
      System.out.println(sql+"\n");
    }
    try {
      Statement st = connection.createStatement();
      ResultSet rs = st.executeQuery(sql);

      ArrayList lst = new ArrayList();
      while (rs.next()) {
        lst.add(new ConfigInfo(rs));
      }
      rs.close();
      st.close();

      return lst;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getConfigs: " + e.getMessage());
    }
  }

  /**
   * Returns raw pages of the GROUP_SERVER link table. With no ORDER BY, which rows land on a given
   * page depends on the database's own row order.
   */
  public ArrayList getGroupServers(int numRow, int numLimit) throws DbException {
    String sql = new StringBuffer().append("SELECT GROUP_ID, SERVER_ID FROM GROUP_SERVER LIMIT ").append(numRow).append(", ").append(numLimit).toString();
    try {
      sql = paginate(sql,numRow,numLimit);
      if (debugSql) {
        System.out.println(sql+"\n");
      }
      Statement st = connection.createStatement();
      ResultSet rs = st.executeQuery(sql);
      ArrayList l = new ArrayList();
      while (rs.next()) {
        l.add(new GroupServer(rs));
      }
      rs.close();
      st.close();

      return l;
    } catch (SQLException sqlexception) {
      closeConnection();
      throw new DbException((new StringBuffer()).append("Error in database query in getGroupServers: ").append(sqlexception.getMessage()).toString());
    }
  }

  /**
   * Returns raw pages of USER_HOST, master user included. As with getGroupServers, there is no
   * ordering, so page boundaries follow the database's row order.
   */
  public ArrayList getUserHosts(int numRow, int numLimit) throws DbException {
    String sql = new StringBuffer().append("SELECT USER_ID, HOST_ID, MASTER_USER FROM USER_HOST LIMIT ").append(numRow).append(", ").append(numLimit).toString();
    try {
      sql = paginate(sql,numRow,numLimit);
      if (debugSql) {
        System.out.println(sql+"\n");
      }
      Statement st = connection.createStatement();
      ResultSet rs = st.executeQuery(sql);

      ArrayList l = new ArrayList();
      while (rs.next()) {
        l.add(new UserHost(rs));
      }
      rs.close();
      st.close();

      return l;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getUserHosts: " + e.getMessage());
    }
  }

  /**
   * Returns raw pages of USER_GROUP with no ordering. Each row becomes a UserGroup.
   */
  public ArrayList getUserGroups(int numRow, int numLimit) throws DbException {
    String sql = new StringBuffer().append("SELECT USER_ID, GROUP_ID FROM USER_GROUP LIMIT ").append(numRow).append(", ").append(numLimit).toString();
    try {
      sql = paginate(sql,numRow,numLimit);
      if (debugSql) {
        System.out.println(sql+"\n");
      }
      Statement st = connection.createStatement();
      ResultSet rs = st.executeQuery(sql);
      ArrayList l = new ArrayList();
      while (rs.next()) {
        l.add(new UserGroup(rs));
      }
      rs.close();
      st.close();

      return l;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getUserGroups: "+ e.getMessage());
    }
  }

  /**
   * Returns one page of a user's hardware bindings, keyed by user number, with no ordering.
   * getUserHardware fetches a single binding by its full key instead.
   */
  public ArrayList getHardwaresByUser(String userNo, int numRow, int numLimit) throws DbException {
    String sql = new StringBuffer().append("SELECT USER_NO,HARDWARE_ID,STATUS,CREATE_TIME FROM USER_HARDWARE WHERE USER_NO='").append(inputReplace(userNo)).append("'  LIMIT ").append(numRow).append(", ").append(numLimit).toString();
    try {
      sql = paginate(sql,numRow,numLimit);
      if (debugSql) {
        System.out.println(sql+"\n");
      }
      Statement st = connection.createStatement();
      ResultSet rs = st.executeQuery(sql);
      ArrayList l = new ArrayList();
      while (rs.next()) {
        l.add(new UserHardware(rs));
      }
      rs.close();
      st.close();

      return l;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getHardwaresByUser: " + e.getMessage());
    }
  }

  /**
   * Returns the favorites linked to a user through USER_FAVORITE, joined on FAVORITE_ID. The
   * result is neither paged nor ordered.
   */
  public ArrayList getFavorites(String userId) throws DbException {
    String sql = null;
    try {
      sql = new StringBuffer().append("SELECT FAVORITES.FAVORITE_ID, FAVORITES.FAVORITE_NAME, FAVORITES.FAVORITE_URL FROM FAVORITES, USER_FAVORITE WHERE USER_FAVORITE.USER_ID = '").append(inputReplace(userId)).append("' AND FAVORITES.FAVORITE_ID = USER_FAVORITE.FAVORITE_ID").toString();

      Statement st = connection.createStatement();
      ResultSet rs = st.executeQuery(sql);

      ArrayList lst = new ArrayList();
      while (rs.next()) {
        FavoriteInfo info = new FavoriteInfo(rs);
        lst.add(info);
      }
      rs.close();
      st.close();

      return lst;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getFavorites: " + e.getMessage());
    }
  }

  /**
   * Returns one favorite by id, or null. saveFavorite uses that null to decide between INSERT and
   * UPDATE.
   */
  public FavoriteInfo getFavorite(String favoriteId) throws DbException {
    String sql = null;
    try {
      sql = new StringBuffer().append("SELECT FAVORITE_ID, FAVORITE_NAME, FAVORITE_URL FROM FAVORITES WHERE FAVORITE_ID = '").append(inputReplace(favoriteId)).append("'").toString();

      Statement st = connection.createStatement();
      ResultSet rs = st.executeQuery(sql);
      FavoriteInfo info = null;
      if (rs.next()) {
        info = new FavoriteInfo(rs);
      }
      rs.close();
      st.close();

      return info;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getFavorite: " + e.getMessage());
    }
  }

  /**
   * Returns all bookmarks linked to a group. DISTINCT removes repeats when the same bookmark is
   * linked to the group more than once.
   */
  public ArrayList getBookmarks(String groupId) throws DbException {
    String sql = null;
    try {
      sql = new StringBuffer().append("SELECT DISTINCT BOOKMARKS.BOOKMARK_ID, BOOKMARKS.BOOKMARK_NAME, BOOKMARKS.BOOKMARK_URL FROM BOOKMARKS, GROUP_BOOKMARK WHERE GROUP_BOOKMARK.GROUP_ID = '").append(inputReplace(groupId)).append("' AND GROUP_BOOKMARK.BOOKMARK_ID = BOOKMARKS.BOOKMARK_ID").toString();

      Statement st = connection.createStatement();
      ResultSet rs = st.executeQuery(sql);
      ArrayList lst = new ArrayList();
      while (rs.next()) {
        BookmarkInfo info = new BookmarkInfo(rs);
        lst.add(info);
      }
      rs.close();
      st.close();

      return lst;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getBookmarks: " + e.getMessage());
    }
  }

  /**
   * Paged variant of getBookmarks. It has no DISTINCT and no ORDER BY, so a bookmark linked twice
   * can appear twice and page contents follow the database's row order.
   */
  public ArrayList getBookmarks(String groupId, int numRow, int numLimit) throws DbException {
    String sql = null;

    try {
      sql = new StringBuffer().append("SELECT BOOKMARKS.BOOKMARK_ID, BOOKMARKS.BOOKMARK_NAME, BOOKMARKS.BOOKMARK_URL FROM BOOKMARKS, GROUP_BOOKMARK WHERE GROUP_BOOKMARK.GROUP_ID = '").append(inputReplace(groupId)).append("' AND GROUP_BOOKMARK.BOOKMARK_ID = BOOKMARKS.BOOKMARK_ID").toString();

      sql = paginate(new StringBuffer().append(sql).append(" LIMIT ").append(numRow).append(", ").append(numLimit).toString(), numRow, numLimit);

      Statement st = connection.createStatement();
      ResultSet rs = st.executeQuery(sql);

      ArrayList lst = new ArrayList();
      while (rs.next()) {
        BookmarkInfo info = new BookmarkInfo(rs);
        lst.add(info);
      }
      rs.close();
      st.close();

      return lst;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getBookmarks: " + e.getMessage());
    }
  }

  /**
   * COUNT(*) always yields exactly one row, so the result of rs.next() is not checked. The local
   * named userId holds the count.
   */
  public int getBookmarkCount(String groupId) throws DbException {
    String sql = null;
    try {
      sql = new StringBuffer().append("SELECT COUNT(*) FROM BOOKMARKS, GROUP_BOOKMARK WHERE GROUP_BOOKMARK.GROUP_ID = '").append(inputReplace(groupId)).append("' AND GROUP_BOOKMARK.BOOKMARK_ID = BOOKMARKS.BOOKMARK_ID").toString();
      Statement st = connection.createStatement();
      ResultSet rs = st.executeQuery(sql);
      rs.next();
      int userId = rs.getInt(1);
      rs.close();
      st.close();
      return userId;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getBookmarkCount: " + e.getMessage());
    }
  }

  /**
   * Returns one bookmark by id, or null. saveBookmark uses that null to decide between INSERT and
   * UPDATE.
   */
  public BookmarkInfo getBookmark(String bookmarkId) throws DbException {
    String sql = null;
    try {
      sql = new StringBuffer().append("SELECT BOOKMARK_ID, BOOKMARK_NAME, BOOKMARK_URL FROM BOOKMARKS WHERE BOOKMARK_ID = '").append(inputReplace(bookmarkId)).append("'").toString();

      Statement st = connection.createStatement();
      ResultSet rs = st.executeQuery(sql);
      BookmarkInfo info = null;
      if (rs.next()) {
        info = new BookmarkInfo(rs);
      }
      rs.close();
      st.close();

      return info;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getBookmark: " + e.getMessage());
    }
  }

  /**
   * Counts every USERS row by calling getUserCount with no condition.
   */
  public int countSequences() throws DbException {
    return getUserCount(null);
  }

  /**
   * condition follows the same verbatim rule as in getUsers. Passing the same string to both gives
   * the total behind that method's pages.
   */
  public int getUserCount(String condition) throws DbException {
    String sql = null;
    try {
      sql = "SELECT COUNT(*) FROM USERS";
      if ((condition != null) && (condition.length() > 0)) {
        sql = new StringBuffer().append(sql).append(" WHERE ").append(condition).toString();
      }
      if (debugSql) {
        System.out.println(sql+"\n");
      }
      Statement st = connection.createStatement();
      ResultSet rs = st.executeQuery(sql);
      rs.next();
      int num = rs.getInt(1);
      rs.close();
      st.close();

      return num;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getUserCountA: " + e.getMessage());
    }
  }

  /**
   * Counts all GROUPS rows, the total behind getGroups(numRow, numLimit).
   */
  public int getGroupCount() throws DbException {
    String sql = null;
    try {
      sql = "SELECT COUNT(*) FROM GROUPS";
      if (debugSql) {
        System.out.println(sql+"\n");
      }
      Statement stmt = connection.createStatement();
      ResultSet rs = stmt.executeQuery(sql);
      rs.next();
      int num = rs.getInt(1);
      rs.close();
      stmt.close();
      return num;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getGroupCountA: " + e.getMessage());
    }
  }

  /**
   * Counts a user's USER_GROUP rows, the total behind getGroups(userId, numRow, numLimit).
   */
  public int getGroupCount(String userId) throws DbException {
    String sql = null;
    try {
      sql = new StringBuffer().append("SELECT COUNT(*) FROM USER_GROUP WHERE USER_ID = '").append(inputReplace(userId)).append("'").toString();
      if (debugSql) {
        System.out.println(sql+"\n");
      }
      Statement st = connection.createStatement();
      ResultSet rs = st.executeQuery(sql);
      rs.next();
      int num = rs.getInt(1);
      rs.close();
      st.close();

      return num;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getGroupCountB: " + e.getMessage());
    }
  }

  /**
   * Counts rows in HOSTS, not GROUPS, and its error text refers to hosts.
   */
  public int countGroups() throws DbException {
    String sql = null;
    try {
      sql = "SELECT COUNT(*) FROM HOSTS";
      if (debugSql) {
        System.out.println(sql+"\n");
      }
      Statement st = connection.createStatement();
      ResultSet rs = st.executeQuery(sql);
      rs.next();
      int num = rs.getInt(1);
      rs.close();
      st.close();
      return num;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getHostCountB: " + e.getMessage());
    }
  }

  /**
   * Counts the hosts a user owns in HOSTS, matching the set that getHosts(userId, ...) pages
   * through.
   */
  public int countUserHosts(String userId) throws DbException {
    String sql = null;
    try {
      sql = new StringBuffer().append("SELECT COUNT(*) FROM HOSTS WHERE USER_ID = '").append(inputReplace(userId)).append("'").toString();
      if (debugSql) {
        System.out.println(sql+"\n");
      }
      Statement st = connection.createStatement();
      ResultSet rs = st.executeQuery(sql);
      rs.next();
      int num = rs.getInt(1);
      rs.close();
      st.close();

      return num;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getHostCountA: " + e.getMessage());
    }
  }

  /**
   * Counts USER_HOST rows that link userId under masterUser. Any value above 0 means that master
   * has linked the user to at least one host.
   */
  public int getHostCount(String masterUser, String userId) throws DbException {
    String sql = null;
    try {
      sql = new StringBuffer().append("SELECT COUNT(*) FROM USER_HOST WHERE USER_ID = '").append(inputReplace(userId)).append("'").append(" AND MASTER_USER='").append(inputReplace(masterUser)).append("'").toString();

      if (debugSql) {
        System.out.println(sql+"\n");
      }
      Statement st = connection.createStatement();
      ResultSet rs = st.executeQuery(sql);
      rs.next();
      int num = rs.getInt(1);
      rs.close();
      st.close();

      return num;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getHostCount: " + e.getMessage());
    }
  }

  /**
   * Narrows the count to one host. Because assignHost deletes the pair before inserting, the
   * result is normally 0 or 1.
   */
  public int getHostCount(String masterUser, String userId, String hostId) throws DbException {
    String sql = null;
    try {
      sql = new StringBuffer().append("SELECT COUNT(*) FROM USER_HOST WHERE USER_ID = '").append(inputReplace(userId)).append("'").append(" AND MASTER_USER='").append(inputReplace(masterUser)).append("'").append(" AND HOST_ID='").append(inputReplace(hostId)).append("'").toString();

      if (debugSql) {
        System.out.println(sql+"\n");
      }
      Statement st = connection.createStatement();
      ResultSet rs = st.executeQuery(sql);
      rs.next();
      int num = rs.getInt(1);
      rs.close();
      st.close();

      return num;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getHostCount: " + e.getMessage());
    }
  }

  /**
   * Counts a user's LOGS rows, the total behind getLogs(userId, ...).
   */
  public int getLogCount(String userId) throws DbException {
    String sql = null;
    try {
      sql = new StringBuffer().append("SELECT COUNT(*) FROM LOGS WHERE USER_ID = '").append(inputReplace(userId)).append("'").toString();
      if (debugSql) {
        System.out.println(sql+"\n");
      }
      Statement st = connection.createStatement();
      ResultSet rs = st.executeQuery(sql);
      rs.next();
      int num = rs.getInt(1);
      rs.close();
      st.close();

      return num;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getLogCount: " + e.getMessage());
    }
  }

  /**
   * Counts all SERVERS rows regardless of type.
   */
  public int getServerCount() throws DbException {
    String sql = null;
    try {
      sql = "SELECT COUNT(*) FROM SERVERS";
      if (debugSql) {
        System.out.println(sql+"\n");
      }
      Statement st = connection.createStatement();
      ResultSet rs = st.executeQuery(sql);
      rs.next();
      int num = rs.getInt(1);
      rs.close();
      st.close();

      return num;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getServerCount: " + e.getMessage());
    }
  }

  /**
   * Matches one type exactly as an escaped literal, unlike getServers, which takes a raw IN list.
   */
  public int getServerCount(String serverType) throws DbException {
    String sql = null;
    try {
      sql = new StringBuffer().append("SELECT COUNT(*) FROM SERVERS WHERE SERVER_TYPE = '").append(inputReplace(serverType)).append("'").toString();
      if (debugSql) {
        System.out.println(sql+"\n");
      }
      Statement st = connection.createStatement();
      ResultSet rs = st.executeQuery(sql);
      rs.next();
      int num = rs.getInt(1);
      rs.close();
      st.close();

      return num;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getServerCount: " + e.getMessage());
    }
  }

  /**
   * Groups HOSTS by owner and sorts the per-owner counts in descending order, so the first row is
   * the largest. For owners with 3 and 5 hosts the result is 5, and an empty HOSTS table returns
   * 0.
   */
  public int getMaxHostPerUser() throws DbException {
    String sql = null;
    try {
      sql = "SELECT COUNT(*) CNT FROM HOSTS GROUP BY USER_ID ORDER BY CNT DESC";
      if (debugSql) {
        System.out.println(sql+"\n");
      }
      Statement st = connection.createStatement();
      ResultSet rs = st.executeQuery(sql);
      int count = 0;
      if (rs.next()) {
        count = rs.getInt(1);
      }
      rs.close();
      st.close();

      return count;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getMaxHostPerUser: " + e.getMessage());
    }
  }

  /**
   * synchronized locks this object, so two calls on the same instance cannot both read the value
   * before either increments it. It reads SEQUENCE_ID, adds 1 in the database and returns the new
   * stored value. An empty SEQUENCE table leaves getInt with no current row to read.
   */
  public synchronized String getNextId() throws DbException {
    String sql = null;
    try {
      Statement st = connection.createStatement();
      // read the current sequence value, then increment it
      sql = "SELECT SEQUENCE_ID FROM SEQUENCE";
      if (debugSql) {
        System.out.println(sql+"\n");
      }
      ResultSet rs = st.executeQuery(sql);
      rs.next();
      int newId = rs.getInt(1);
      sql = "UPDATE SEQUENCE SET SEQUENCE_ID = SEQUENCE_ID + 1";
      if (debugSql) {
        System.out.println(sql+"\n");
      }
      st.executeUpdate(sql);
      rs.close();
      st.close();

      // Returns old value plus one, which equals the value just stored. A stored 100 becomes 101,
      // and "101" is returned as a decimal string.
      return (new StringBuffer().append("").append(newId + 1)).toString();
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getNextHostId: " + e.getMessage());
    }
  }

  /**
   * Replaces a group's server list. All existing GROUP_SERVER rows for the group are deleted
   * first, then one row is inserted per entry in serverIds.
   */
  public void assignServers(String groupId, ArrayList serverIds) throws DbException {
    String sql = null;
    try {
      // delete old assignment
      sql = new StringBuffer().append("DELETE GROUP_SERVER WHERE GROUP_ID='").append(inputReplace(groupId)).append("'").toString();

      if (debugSql) {
        System.out.println(sql+"\n");
      }
      Statement st = connection.createStatement();
      st.executeUpdate(sql);
      st.close();

      // insert new assignment
      String newSql = new StringBuffer().append("INSERT GROUP_SERVER (GROUP_ID, SERVER_ID) VALUES ('").append(inputReplace(groupId)).append("', ?)").toString();
      if (debugSql) {
        System.out.println(newSql+"\n");
      }
      // groupId is inlined once, escaped. Each server id is bound to the single ? and queued, so
      // the batch inserts one row per list entry. An empty list leaves the group with no servers
      // after the delete.
      PreparedStatement pst = connection.prepareStatement(newSql);
      for (int i = 0; i < serverIds.size(); ++i) {
        pst.setString(1, (String)serverIds.get(i));
        pst.addBatch();
      }
      pst.executeBatch();
      pst.close();
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in assignServers: " + e.getMessage());
    }
  }

  /**
   * Replaces a user's memberships with groupIds plus the group named 'public', when such a group
   * exists. The public id is appended to the caller's list itself, so the caller sees that extra
   * entry after the call.
   */
  public void assignGroups(String userId, ArrayList groupIds) throws DbException {
    String sql = null;
    try {
      sql = new StringBuffer().append("DELETE USER_GROUP WHERE USER_ID='").append(inputReplace(userId)).append("'").toString();
      if (debugSql) {
        System.out.println(sql+"\n");
      }
      Statement stmt = connection.createStatement();
      stmt.executeUpdate(sql);

      String publicSql = "SELECT GROUP_ID FROM GROUPS WHERE GROUP_NAME = 'public'";
      if (debugSql) {
        System.out.println(publicSql+ "\n");
      }
      // stmt is reused for this query after the delete. Its update count has already been
      // returned, so executing again loses nothing.
      ResultSet rsPublic = stmt.executeQuery(publicSql);
      if (rsPublic.next()) {
        groupIds.add(rsPublic.getString(1));
      }
      rsPublic.close();
      stmt.close();

      String newSql = new StringBuffer().append("INSERT USER_GROUP (USER_ID, GROUP_ID) VALUES ('").append(inputReplace(userId)).append("', ?)").toString();

      if (debugSql) {
        System.out.println(newSql+"\n");
      }
      // userId is inlined and escaped, and each group id is bound in turn, so the batch holds one
      // insert per entry, the public group included.
      PreparedStatement pst = connection.prepareStatement(newSql);
      for (int i = 0; i < groupIds.size(); ++i) {
        pst.setString(1, (String)groupIds.get(i));
        pst.addBatch();
      }
      pst.executeBatch();
      pst.close();
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in assignHost: " + e.getMessage());
    }
  }

  /**
   * Leaves the user in exactly one group: all of the user's memberships are deleted and a single
   * row is inserted. Unlike assignGroups, no public group is added.
   */
  public void assignGroup(String userId, String groupId) throws DbException {
    String sql = null;
    try {
      sql = new StringBuffer().append("DELETE FROM USER_GROUP WHERE USER_ID='").append(inputReplace(userId)).append("'").toString();
      Statement st = connection.createStatement();
      st.executeUpdate(sql);
      st.executeUpdate(new StringBuffer().append("INSERT INTO USER_GROUP (USER_ID, GROUP_ID) VALUES ('").append(inputReplace(userId)).append("','").append(inputReplace(groupId)).append("')").toString());

      st.close();
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in assignGroup: " + e.getMessage());
    }
  }

  /**
   * Adds memberships for the listed users without removing or checking the group's existing ones.
   * groupId is inlined and each user id is bound.
   */
  public void assignUsers(String groupId, ArrayList userIds) throws DbException {
    String sql = null;
    try {
      sql = new StringBuffer().append("INSERT USER_GROUP (USER_ID, GROUP_ID) VALUES (?, '").append(inputReplace(groupId)).append("')").toString();
      if (debugSql) {
        System.out.println(sql+"\n");
      }
      PreparedStatement pst = connection.prepareStatement(sql);
      for (int i = 0; i < userIds.size(); ++i) {
        pst.setString(1, (String)userIds.get(i));
        pst.addBatch();
      }
      pst.executeBatch();
      pst.close();
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in assignUssers: " + e.getMessage());
    }
  }

  /**
   * Removes only the listed users from the group. An empty list returns before any SQL is built,
   * which also avoids get(0) on an empty list.
   */
  public void unAssignUsers(String groupId, ArrayList userIds) throws DbException {
    if (userIds.size() == 0) {
      return;
    }
    String sql = null;
    try {
      // delete old assignment
      StringBuffer buffer = new StringBuffer("DELETE USER_GROUP WHERE GROUP_ID = '").append(inputReplace(groupId)).append("' AND USER_ID IN ('");
      buffer.append(inputReplace((String)userIds.get(0)));
      for (int i = 1; i < userIds.size(); i++) {
        buffer.append("','");
        buffer.append(inputReplace((String)userIds.get(i)));
      }
      buffer.append("')");
      if (debugSql) {
        System.out.println(buffer.toString()+"\n");
      }
      Statement st = connection.createStatement();
      st.executeUpdate(buffer.toString());
      st.close();
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in assignUssers: " + e.getMessage());
    }
  }

  /**
   * Deleting the pair before inserting keeps a single USER_HOST row per user and host, and the new
   * masterUser replaces whatever was stored before.
   */
  public void assignHost(String userId, String hostId, String masterUser) throws DbException {
    String sql = null;
    try {
      // delete old assignment
      sql = new StringBuffer().append("DELETE USER_HOST WHERE USER_ID='").append(inputReplace(userId)).append("' AND HOST_ID='").append(inputReplace(hostId)).append("'").toString();
      if (debugSql) {
        System.out.println(sql+"\n");
      }
      Statement st = connection.createStatement();
      st.executeUpdate(sql);

      // insert into database USER_HOST table
      String newSql = new StringBuffer().append("INSERT USER_HOST (USER_ID, HOST_ID, MASTER_USER) VALUES ('").append(inputReplace(userId)).append("', '").append(inputReplace(hostId)).append("', '").append(inputReplace(masterUser)).append("')").toString();
      if (debugSql) {
        System.out.println(newSql+"\n");
      }
      st.executeUpdate(newSql);
      st.close();
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in assignHost: " + e.getMessage());
    }
  }

  /**
   * Removes every USER_HOST link for the user, whichever master created it.
   */
  public void unAssignHost(String userId) throws DbException {
    String sql = null;
    try {
      sql = new StringBuffer().append("DELETE USER_HOST WHERE USER_ID='").append(inputReplace(userId)).append("'").toString();
      if (debugSql) {
        System.out.println(sql+"\n");
      }
      Statement st = connection.createStatement();
      st.executeUpdate(sql);
      st.close();

      return;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in unAssignHostA: " + e.getMessage());
    }
  }

  /**
   * Removes the link between one user and one host, leaving the user's other links in place.
   */
  public void unAssignHost(String userId, String hostId) throws DbException {
    String sql = null;
    try {
      sql = new StringBuffer().append("DELETE USER_HOST WHERE USER_ID='").append(inputReplace(userId)).append("' AND HOST_ID='").append(inputReplace(hostId)).append("'").toString();
      if (debugSql) {
        System.out.println(sql+"\n");
      }
      Statement st = connection.createStatement();
      st.executeUpdate(sql);
      st.close();

      return;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in unAssignHostB: " + e.getMessage());
    }
  }

  /**
   * Deleting the link before inserting it keeps a single USER_FAVORITE row per user and favorite.
   * Only userId goes through inputReplace.
   */
  public void assignFavorite(String userId, String favoriteId) throws DbException {
    String sql = null;

    try {
      sql = new StringBuffer().append("DELETE FROM USER_FAVORITE WHERE USER_ID='").append(inputReplace(userId)).append("' AND FAVORITE_ID='").append(favoriteId).append("'").toString();

      Statement st = connection.createStatement();
      st.executeUpdate(sql);
      st.executeUpdate(new StringBuffer().append("INSERT INTO USER_FAVORITE (USER_ID, FAVORITE_ID) VALUES ('").append(inputReplace(userId)).append("', '").append(favoriteId).append("')").toString());

      st.close();
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in assignFavorite: " + e.getMessage());
    }
  }

  /**
   * Removes every favorite link for the user. The FAVORITES rows themselves stay.
   */
  public void unAssignFavorite(String userId) throws DbException {
    String sql = null;
    try {
      sql = new StringBuffer().append("DELETE FROM USER_FAVORITE WHERE USER_ID='").append(inputReplace(userId)).append("'").toString();
      Statement st = connection.createStatement();
      st.executeUpdate(sql);
      st.close();

      return;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in unAssignFavorite: " + e.getMessage());
    }
  }

  /**
   * Deleting the link before inserting it keeps a single GROUP_BOOKMARK row per group and
   * bookmark. Only groupId goes through inputReplace.
   */
  public void assignBookmark(String groupId, String bookmarkId) throws DbException {
    String sql = null;
    try {
      sql = new StringBuffer().append("DELETE FROM GROUP_BOOKMARK WHERE GROUP_ID='").append(inputReplace(groupId)).append("' AND BOOKMARK_ID='").append(bookmarkId).append("'").toString();

      Statement st = connection.createStatement();
      st.executeUpdate(sql);
      st.executeUpdate(new StringBuffer().append("INSERT INTO GROUP_BOOKMARK (GROUP_ID, BOOKMARK_ID) VALUES ('").append(inputReplace(groupId)).append("', '").append(bookmarkId).append("')").toString());

      st.close();
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in assignBookmark: " + e.getMessage());
    }
  }

  /**
   * Removes every bookmark link for the group. The BOOKMARKS rows themselves stay.
   */
  public void unAssignBookmark(String groupId) throws DbException {
    String sql = null;
    try {
      sql = new StringBuffer().append("DELETE FROM GROUP_BOOKMARK WHERE GROUP_ID='").append(inputReplace(groupId)).append("'").toString();
      Statement st = connection.createStatement();
      st.executeUpdate(sql);
      st.close();

      return;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in unAssignBookmark: " + e.getMessage());
    }
  }

  /**
   * Inserts or updates a user keyed by USER_ID, reading values from getValue indexes 0 to 20 in
   * the column order of the user selects above. A missing USER_NO is drawn from getNextId and
   * written back into the user object, so the caller can read the assigned number afterwards.
   */
  public void saveUser(UserInfo user) throws DbException {
    String sql = null;
    try {
      String userNo = user.getValue(0);
      if (userNo == null || userNo.length() == 0) {
        userNo = getNextId();
        user.setValue(0, userNo);
      }
      String userId = inputReplace(user.getValue(1));
      // Index 19 is CREATE_TIME: an existing value is kept, and an empty one becomes the current
      // time in DATE_FORMAT. MODIFY_TIME is set to the current time on every save.
      String createTime = user.getValue(19);
      if (createTime == null || createTime.length() == 0) {
        createTime = DATE_FORMAT.format(new Date());
      }
      String modifyTime = DATE_FORMAT.format(new Date());
      // Existence is decided by USER_ID, not USER_NO, so a user object carrying a USER_ID that is
      // not yet stored is inserted as a new row.
      boolean isNew = getUser(userId) == null;
      if (isNew) {
        sql = "INSERT USERS (USER_NO,USER_ID,PASSWORD,LAST_NAME,FIRST_NAME,MIDDLE_NAME,EMAIL,PHONE,EXPIRATION,QUESTION,ANSWER,USER_TYPE,AUTH_TYPE,MASTER_USER,USER_PRIVILEGES,USER_SOURCE,CERTIFICATE,HARDWARE_BINDING,ACTIVE,CREATE_TIME,MODIFY_TIME) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      } else {
        // The UPDATE rewrites every column, USER_NO and USER_ID included. Only the WHERE value is
        // inlined, and all the new values are bound.
        sql = new StringBuffer().append("UPDATE USERS SET USER_NO=?,USER_ID=?,PASSWORD=?,LAST_NAME=?,FIRST_NAME=?,MIDDLE_NAME=?,EMAIL=?,PHONE=?,EXPIRATION=?,QUESTION=?,ANSWER=?,USER_TYPE=?,AUTH_TYPE=?,MASTER_USER=?,USER_PRIVILEGES=?,USER_SOURCE=?,CERTIFICATE=?,HARDWARE_BINDING=?,ACTIVE=?,CREATE_TIME=?,MODIFY_TIME=? WHERE USER_ID='").append(userId).append("'").toString();
      }
      PreparedStatement pst = connection.prepareStatement(sql);
      pst.setString(1, userNo);
      pst.setString(2, userId);
      pst.setString(3, user.getValue(2));
      pst.setString(4, user.getValue(3));
      pst.setString(5, user.getValue(4));
      pst.setString(6, user.getValue(5));
      pst.setString(7, user.getValue(6));

      pst.setString(8, user.getValue(7));
      pst.setString(9, user.getValue(8));
      pst.setString(10, user.getValue(9));
      pst.setString(11, user.getValue(10));
      pst.setString(12, user.getValue(11));
      pst.setString(13, user.getValue(12));
      pst.setString(14, user.getValue(13));

      pst.setString(15, user.getValue(14));
      pst.setString(16, user.getValue(15));
      pst.setString(17, user.getValue(16));
      pst.setString(18, user.getValue(17));
      pst.setString(19, user.getValue(18));
      pst.setString(20, createTime);
      pst.setString(21, modifyTime);

      pst.executeUpdate();
      pst.close();
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in saveUser: " + e.getMessage());
    }
  }

  /**
   * Parameter 7 fills CREATE_TIME from getValue(6), the CREATE_TIME slot in the GROUPS select
   * order, falling back to the current time when it is empty. Parameter 8 sets MODIFY_TIME to the
   * current time on every save.
   */
  public void saveGroup(GroupInfo group) throws DbException {
    String sql = null;
    try {
      String groupId = inputReplace(group.getValue(0));
      String modifyTime = group.getValue(6);
      if(modifyTime == null || modifyTime.length() == 0) {
        modifyTime = DATE_FORMAT.format(new Date());
      }
      String createTime = DATE_FORMAT.format(new Date());
      // find if group already exist
      boolean isNew = getGroup(groupId) == null || "".equals(getGroup(groupId));
      if (isNew) {
        sql = "INSERT GROUPS (GROUP_ID,GROUP_NAME,GROUP_DESCRIPTION,GROUP_TYPE,GROUP_FEATURE,STATUS,CREATE_TIME,MODIFY_TIME) VALUES (?,?,?,?,?,?,?,?)";
      } else {
        sql = new StringBuffer().append(
            "UPDATE GROUPS SET GROUP_ID=?,GROUP_NAME=?,GROUP_DESCRIPTION=?,GROUP_TYPE=?,GROUP_FEATURE=?,STATUS=?,CREATE_TIME=?,MODIFY_TIME=? WHERE GROUP_ID='").append(groupId).append("'").toString();
      }
      if (debugSql) {
        System.out.println(new StringBuffer().append("Save Group: ").append(sql).append("\n").toString());
      }
      // Values 1 to 5 map to name, description, type, feature and status in the select order,
      // followed by the two timestamps.
      PreparedStatement pst = connection.prepareStatement(sql);
      pst.setString(1, groupId);
      pst.setString(2, group.getValue(1));
      pst.setString(3, group.getValue(2));

      pst.setString(4, group.getValue(3));
      pst.setString(5, group.getValue(4));
      pst.setString(6, group.getValue(5));
      pst.setString(7, modifyTime);
      pst.setString(8, createTime);

      pst.executeUpdate();
      pst.close();
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in saveGroup: " + e.getMessage());
    }
  }

  /**
   * Follows the same pattern as saveGroup: parameter 19 fills CREATE_TIME from getValue(18), the
   * CREATE_TIME slot in the HOSTS select order, or the current time when it is empty, and
   * parameter 20 sets MODIFY_TIME to the current time.
   */
  public void saveHost(HostInfo host) throws DbException {
    String sql = null;
    try {
      String hostId = inputReplace(host.getValue(0));
      String modifyTime = host.getValue(18);
      if (modifyTime == null || modifyTime.length() == 0) {
        modifyTime = DATE_FORMAT.format(new Date());
      }
      String createTime = DATE_FORMAT.format(new Date());
      // find if host already exist
      boolean isNew = getHost(hostId) == null;
      if (isNew) {
        sql = "INSERT HOSTS (HOST_ID,HOST_NAME,HOST_DESC,USER_ID,IP,MAC_ADDRESS,URL,HOST_SECRET,HOST_TYPE,SCREEN_WIDTH,SCREEN_HEIGHT,BEHIND_FIREWALL,SESSION_ID,SECRET_KEY,EXTRA_INA,CONNECTED,STATUS,ACTIVE,CREATE_TIME,MODIFY_TIME) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      } else {
        sql = new StringBuffer().append(
            "UPDATE HOSTS SET HOST_ID=?,HOST_NAME=?,HOST_DESC=?,USER_ID=?,IP=?,MAC_ADDRESS=?,URL=?,HOST_SECRET=?,HOST_TYPE=?,SCREEN_WIDTH=?,SCREEN_HEIGHT=?,BEHIND_FIREWALL=?,SESSION_ID=?,SECRET_KEY=?,EXTRA_INA=?,CONNECTED=?,STATUS=?,ACTIVE=?,CREATE_TIME=?,MODIFY_TIME=? WHERE HOST_ID='").append(hostId).append("'").toString();
      }
      PreparedStatement pst = connection.prepareStatement(sql);
      pst.setString(1, hostId);
      pst.setString(2, host.getValue(1));
      pst.setString(3, host.getValue(2));

      pst.setString(4, host.getValue(3));
      pst.setString(5, host.getValue(4));
      pst.setString(6, host.getValue(5));
      pst.setString(7, host.getValue(6));
      pst.setString(8, host.getValue(7));
      pst.setString(9, host.getValue(8));
      // SCREEN_WIDTH and SCREEN_HEIGHT are bound as integers. A null or non-numeric value throws
      // NumberFormatException, which is not caught here, so the connection stays open and no
      // DbException is raised.
      pst.setInt(10, Integer.parseInt(host.getValue(9)));
      pst.setInt(11, Integer.parseInt(host.getValue(10)));

      pst.setString(12, host.getValue(11));
      pst.setString(13, host.getValue(12));
      pst.setString(14, host.getValue(13));
      pst.setString(15, host.getValue(14));
      pst.setString(16, host.getValue(15));
      pst.setString(17, host.getValue(16));
      pst.setString(18, host.getValue(17));
      pst.setString(19, modifyTime);
      pst.setString(20, createTime);

      pst.executeUpdate();
      pst.close();
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in saveHost: " + e.getMessage());
    }
  }

  /**
   * The favorite id is not generated here, so the caller must set index 0. A null or blank id is
   * looked up as '' by getFavorite.
   */
  public void saveFavorite(FavoriteInfo info) throws DbException {
    String sql = null;
    try {
      String favoriteId = info.getValue(0);
      // find if favorite already exist
      boolean isNew = getFavorite(favoriteId) == null;
      if (isNew) {
        sql = "INSERT INTO FAVORITES (FAVORITE_ID,FAVORITE_NAME,FAVORITE_URL) VALUES (?,?,?)";
      } else {
        sql = new StringBuffer().append(
            "UPDATE FAVORITES SET FAVORITE_ID=?,FAVORITE_NAME=?,FAVORITE_URL=? WHERE FAVORITE_ID='").append(inputReplace(favoriteId)).append("'").toString();
      }
      PreparedStatement pst = connection.prepareStatement(sql);
      pst.setString(1, favoriteId);
      pst.setString(2, info.getValue(1));
      pst.setString(3, info.getValue(2));

      pst.executeUpdate();
      pst.close();
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in saveFavorite: " + e.getMessage());
    }
  }

  /**
   * The bookmark id is taken from index 0 as given, and getBookmark's null result chooses between
   * INSERT and UPDATE.
   */
  public void saveBookmark(BookmarkInfo bookmark) throws DbException {
    String sql = null;
    try {
      String bookmarkId = bookmark.getValue(0);
      // find if bookmark already exist
      boolean isNew = getBookmark(bookmarkId) == null;
      if (isNew) {
        sql = "INSERT INTO BOOKMARKS (BOOKMARK_ID,BOOKMARK_NAME,BOOKMARK_URL) VALUES (?,?,?)";
      } else {
        sql = new StringBuffer().append(
            "UPDATE BOOKMARKS SET BOOKMARK_ID=?,BOOKMARK_NAME=?,BOOKMARK_URL=? WHERE BOOKMARK_ID='").append(inputReplace(bookmarkId)).append("'").toString();
      }
      PreparedStatement pst = connection.prepareStatement(sql);
      pst.setString(1, bookmarkId);
      pst.setString(2, bookmark.getValue(1));
      pst.setString(3, bookmark.getValue(2));

      pst.executeUpdate();
      pst.close();
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in saveBookmark: " + e.getMessage());
    }
  }

  /**
   * Values 0 to 4 map to USER_ID, HOST_ID, REMOTE_IP, VISIT_TIME and EVENT in that order, each
   * escaped and inlined. Null values become empty strings.
   */
  public void saveLog(LogInfo info) throws DbException {
    String sql = null;
    try {
      StringBuffer buffer = new StringBuffer();
      buffer.append("INSERT LOGS (USER_ID, HOST_ID, REMOTE_IP, VISIT_TIME, EVENT) VALUES ('");
      buffer.append(inputReplace(info.getValue(0)));
      buffer.append("', '");
      buffer.append(inputReplace(info.getValue(1)));
      buffer.append("', '");
      buffer.append(inputReplace(info.getValue(2)));
      buffer.append("', '");
      buffer.append(inputReplace(info.getValue(3)));
      buffer.append("', '");
      buffer.append(inputReplace(info.getValue(4)));
      buffer.append("')");

      sql = buffer.toString();
      String dbLog = SystemConfig.getSetting("ENABLE_DB_LOG");
      // Writing is on unless ENABLE_DB_LOG is missing, empty, "N" or "0". A value such as "Y" or
      // "1" writes the row, and otherwise the built SQL is discarded without error.
      if (dbLog != null && !"".equals(dbLog) && !"N".equals(dbLog) && !"0".equals(dbLog)) {
        if (debugSql) {
          System.out.println(new StringBuffer().append("Save Log: ").append(sql).append(
              "\n").toString());
        }
        Statement st = connection.createStatement();
        st.executeUpdate(sql);
        st.close();
      }
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in saveLog: " + e.getMessage());
    }
  }

  /**
   * Index 5 holds the port as text. An empty or null value stores -1, and a non-numeric one throws
   * NumberFormatException, which is not caught here.
   */
  public void saveServer(ServerInfo server) throws DbException {
    String sql = null;
    try {
      String serverId = inputReplace(server.getValue(0));
      int port = -1;
      String defaultPort = server.getValue(5);
      if (defaultPort != null && defaultPort.length() > 0) {
        port = Integer.parseInt(defaultPort);
      }
      // find if server already exist
      boolean isNew = getServer(serverId) == null || "".equals(getServer(serverId));
      if (isNew) {
        sql = "INSERT SERVERS (SERVER_ID,SERVER_NAME,SERVER_TYPE,SERVER_DESC,SERVER_URL,SERVER_PORT,SERVER_URI,SERVER_KEY,PUBLIC_ACCESS,STATUS,EXTRA_INFO) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      } else {
        sql = new StringBuffer().append(
            "UPDATE SERVERS SET SERVER_ID=?,SERVER_NAME=?,SERVER_TYPE=?,SERVER_DESC=?,SERVER_URL=?,SERVER_PORT=?,SERVER_URI=?,SERVER_KEY=?,PUBLIC_ACCESS=?,STATUS=?,EXTRA_INFO=? WHERE SERVER_ID='").append(serverId).append("'").toString();
      }
      if (debugSql) {
        System.out.println(new StringBuffer().append("Save Server: ").append(sql).append("\n").toString());
      }
      // Parameters follow the SERVERS select order: id, name, type, description, URL, the parsed
      // port, URI, key, PUBLIC_ACCESS, status and EXTRA_INFO.
      PreparedStatement pst = connection.prepareStatement(sql);
      pst.setString(1, serverId);
      pst.setString(2, server.getValue(1));
      pst.setString(3, server.getValue(2));

      pst.setString(4, server.getValue(3));
      pst.setString(5, server.getValue(4));
      pst.setInt(6, port);
      pst.setString(7, server.getValue(6));
      pst.setString(8, server.getValue(7));
      pst.setString(9, server.getValue(8));
      pst.setString(10, server.getValue(9));
      pst.setString(11, server.getValue(10));

      pst.executeUpdate();
      pst.close();
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in saveLog: " + e.getMessage());
    }
  }

  /**
   * Inserts or updates one hardware binding, keyed by user number and hardware id together. Index
   * 3 is CREATE_TIME, which defaults to the current time when it is empty. The UPDATE rewrites all
   * four columns.
   */
  public void saveUserHardware(UserHardware hardware) throws DbException {
    String sql = null;
    try {
      String userNo = hardware.getValue(0);
      String hardwareId = inputReplace(hardware.getValue(1));
      String status = hardware.getValue(2);
      String createTime = hardware.getValue(3);
      if (createTime == null || createTime.length() == 0) {
        createTime = DATE_FORMAT.format(new Date());
      }
      boolean isNew = getUserHardware(userNo, hardwareId) == null;
      if (isNew) {
        sql = "INSERT USER_HARDWARE (USER_NO,HARDWARE_ID,STATUS,CREATE_TIME) VALUES (?,?,?,?)";
      } else {
        sql = new StringBuffer().append(
            "UPDATE USER_HARDWARE SET USER_NO=?,HARDWARE_ID=?,STATUS=?,CREATE_TIME=? WHERE USER_NO='").append(inputReplace(userNo)).append("' AND HARDWARE_ID='").append(inputReplace(hardwareId)).append("'").toString();
      }
      if (debugSql) {
        System.out.println(new StringBuffer().append("Save User Hardware: ").append(sql).append("\n").toString());
      }
      PreparedStatement pst = connection.prepareStatement(sql);
      pst.setString(1, userNo);
      pst.setString(2, hardwareId);
      pst.setString(3, status);
      pst.setString(4, createTime);
      pst.execute();
      pst.close();
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in saveUserHardware: " + e.getMessage());
    }
  }

  /**
   * Inserts or updates the SSO user and password for one user number and server id, keyed by that
   * pair. getUserServer's null result decides between INSERT and UPDATE.
   */
  public void saveUserServer(UserServer server) throws DbException {
    String sql = null;
    try {
      String userNo = server.getValue(0);
      String SERVER_ID = inputReplace(server.getValue(1));
      String ssoUser = server.getValue(2);
      String ssoPwd = server.getValue(3);
      boolean isNew = getUserServer(userNo, SERVER_ID) == null;
      if (isNew) {
        sql = "INSERT USER_SERVER (USER_NO,SERVER_ID,SSO_USER,SSO_PWD) VALUES (?,?,?,?)";
      } else {
        sql = new StringBuffer().append(
            "UPDATE USER_SERVER SET USER_NO=?,SERVER_ID=?,SSO_USER=?,SSO_PWD=? WHERE USER_NO='").append(inputReplace(userNo)).append("' AND SERVER_ID='").append(SERVER_ID).append("'").toString();
      }
      if (debugSql) {
        System.out.println(new StringBuffer().append("Save User Server: ").append(sql).append("\n").toString());
      }
      PreparedStatement pst = connection.prepareStatement(sql);
      pst.setString(1, userNo);
      pst.setString(2, SERVER_ID);
      pst.setString(3, ssoUser);
      pst.setString(4, ssoPwd);
      pst.execute();
      pst.close();
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in saveUserServer: " + e.getMessage());
    }
  }

  /**
   * Removes a user in this order: USER_HOST links where the user is master, the user's own
   * USER_HOST links, group memberships, hosts the user owns, sub-users whose MASTER_USER is this
   * user, and finally the user row. With auto-commit on, each statement commits on its own, so a
   * failure midway leaves the earlier deletions applied.
   */
  public void deleteUser(String userId) throws DbException {
    String sql = null;
    try {
      // The id is escaped once here and then inlined into all six statements.
      userId = inputReplace(userId);
      // delete related subuser host configs
      sql = new StringBuffer().append("DELETE USER_HOST WHERE MASTER_USER = '").append(userId).append("'").toString();
      if (debugSql) {
        System.out.println(sql+"\n");
      }
      Statement st = connection.createStatement();
      st.executeUpdate(sql);
      // delete host configs
      sql = new StringBuffer().append("DELETE USER_HOST WHERE USER_ID = '").append(userId).append("'").toString();
      if (debugSql) {
        System.out.println(sql+"\n");
      }
      st.executeUpdate(sql);
      // delete group assignment
      sql = new StringBuffer().append("DELETE USER_GROUP WHERE USER_ID = '").append(userId).append("'").toString();
      if (debugSql) {
        System.out.println(sql+"\n");
      }
      st.executeUpdate(sql);
      // delete hosts
      sql = new StringBuffer().append("DELETE HOSTS WHERE USER_ID = '").append(userId).append("'").toString();
      if (debugSql) {
        System.out.println(sql+"\n");
      }
      st.executeUpdate(sql);
      // delete sub-users
      sql = new StringBuffer().append("DELETE USERS WHERE MASTER_USER = '").append(userId).append("'").toString();
      if (debugSql) {
        System.out.println(sql+"\n");
      }
      st.executeUpdate(sql);
      // delete user
      sql = new StringBuffer().append("DELETE USERS WHERE USER_ID = '").append(userId).append("'").toString();
      if (debugSql) {
        System.out.println(sql+"\n");
      }
      st.executeUpdate(sql);

      st.close();
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query deleteUser: "+e.getMessage());
    }
  }

  /**
   * Removes a group's memberships and server links before the GROUPS row itself. All three
   * statements share one Statement.
   */
  public void deleteGroup(String groupId) throws DbException {
    String sql = null;
    try {
      Statement st = connection.createStatement();
      // delete group assignment
      sql = new StringBuffer().append("DELETE USER_GROUP WHERE GROUP_ID = '").append(inputReplace(groupId)).append("'").toString();
      if (debugSql) {
        System.out.println(sql+"\n");
      }
      st.executeUpdate(sql);
      // delete server assignment
      sql = new StringBuffer().append("DELETE GROUP_SERVER WHERE GROUP_ID = '").append(inputReplace(groupId)).append("'").toString();
      if (debugSql) {
        System.out.println(sql+"\n");
      }
      st.executeUpdate(sql);
      // delete group
      sql = new StringBuffer().append("DELETE GROUPS WHERE GROUP_ID = '").append(inputReplace(groupId)).append("'").toString();
      if (debugSql) {
        System.out.println(sql+"\n");
      }
      st.executeUpdate(sql);
      st.close();
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in deleteGroup: " + e.getMessage());
    }
  }

  /**
   * Removes every USER_HOST link to the host before deleting the HOSTS row.
   */
  public void deleteHost(String hostId) throws DbException {
    String sql = null;
    try {
      // delete host configs
      sql = new StringBuffer().append("DELETE USER_HOST WHERE HOST_ID = '").append(inputReplace(hostId)).append("'").toString();

      if (debugSql) {
        System.out.println(sql+"\n");
      }
      Statement st = connection.createStatement();
      st.executeUpdate(sql);
      // delete host
      sql = new StringBuffer().append("DELETE HOSTS WHERE HOST_ID = '").append(inputReplace(hostId)).append("'").toString();

      if (debugSql) {
        System.out.println(sql+"\n");
      }
      st.executeUpdate(sql);
      st.close();
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in deleteUser: " + e.getMessage());
    }
  }

  /**
   * Deletes the SERVERS row first and then its GROUP_SERVER links. If the second statement fails,
   * the server is already gone.
   */
  public void deleteServer(String serverId) throws DbException {
    String sql = null;
    try {
      sql = new StringBuffer().append("DELETE SERVERS WHERE SERVER_ID = '").append(inputReplace(serverId)).append("'").toString();
      if (debugSql) {
        System.out.println(sql+"\n");
      }
      Statement st = connection.createStatement();
      st.executeUpdate(sql);
      // delete server assignment
      sql = new StringBuffer().append("DELETE GROUP_SERVER WHERE SERVER_ID = '").append(inputReplace(serverId)).append("'").toString();
      if (debugSql) {
        System.out.println(sql+"\n");
      }
      st.executeUpdate(sql);
      st.close();
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in deleteServer: " + e.getMessage());
    }
  }

  /**
   * Deletes the favorite and then every USER_FAVORITE link to it.
   */
  public void deleteFavorite(String favoriteId) throws DbException {
    String sql = null;
    try {
      sql = new StringBuffer().append("DELETE FROM FAVORITES WHERE FAVORITE_ID = '").append(inputReplace(favoriteId)).append("'").toString();

      Statement st = connection.createStatement();
      st.executeUpdate(sql);
      st.executeUpdate(new StringBuffer().append("DELETE FROM USER_FAVORITE WHERE FAVORITE_ID = '").append(inputReplace(favoriteId)).append("'").toString());

      st.close();
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in deleteFavorite: " + e.getMessage());
    }
  }

  /**
   * Deletes the bookmark and then every GROUP_BOOKMARK link to it.
   */
  public void deleteBookmark(String bookmarkId) throws DbException {
    String sql = null;
    try {
      Statement st = connection.createStatement();
      st.executeUpdate(new StringBuffer().append("DELETE FROM BOOKMARKS WHERE BOOKMARK_ID = '").append(inputReplace(bookmarkId)).append("'").toString());
      st.executeUpdate(new StringBuffer().append("DELETE FROM GROUP_BOOKMARK WHERE BOOKMARK_ID = '").append(inputReplace(bookmarkId)).append("'").toString());

      st.close();
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in deleteBookmark: " + e.getMessage());
    }
  }

  /**
   * Counts FAVORITES rows with this id: 0 means no such favorite, and nothing here stops the count
   * from exceeding 1.
   */
  public int getFavoriteCount(String favoriteId) throws DbException {
    String sql = null;
    try {
      sql = new StringBuffer().append("SELECT COUNT(*) FROM FAVORITES WHERE FAVORITE_ID = '").append(inputReplace(favoriteId)).append("'").toString();

      Statement st = connection.createStatement();
      ResultSet rs = st.executeQuery(sql);
      rs.next();
      int count = rs.getInt(1);
      rs.close();
      st.close();

      return count;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getFavoriteCount: " + e.getMessage());
    }
  }

  /**
   * Reads VERSION and CRL_NAMES from the first CONFIG row and returns null when CONFIG is empty.
   * CRL_NAMES exists only after the version 10 upgrade block has run.
   */
  public ConfigInfo getDnNames() throws DbException {
    String sql = null;
    try {
      sql = "SELECT VERSION, CRL_NAMES FROM CONFIG";
      Statement st = connection.createStatement();
      ResultSet rs = st.executeQuery(sql);
      ConfigInfo info = null;
      if (rs.next()) {
        info = new ConfigInfo(rs);
      }
      rs.close();
      st.close();
      return info;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getDnName: " + e.getMessage());
    }
  }

  /**
   * Index 1 matches CRL_NAMES in getDnNames' column order. With no WHERE clause, every CONFIG row
   * receives the value.
   */
  public void saveDnNames(ConfigInfo info) throws DbException {
    String sql = null;
    try {
      Statement st = connection.createStatement();
      String crlNames = info.getValue(1);
      sql = new StringBuffer().append("UPDATE CONFIG SET CRL_NAMES='").append(inputReplace(crlNames)).append("'").toString();

      st.executeUpdate(sql);
      st.close();
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in saveUserServer: " + e.getMessage());
    }
  }

  /**
   * Empty, so the connection stays open. Among the methods here, only closeConnection closes it.
   */
  public void close() {}

  /**
   * Empty, like close, so it leaves the connection open.
   */
  public void shutdown() {}

  /**
   * Called from the catch block of nearly every method here. Errors on close are ignored, and the
   * inherited instance field is set to null. After this, later calls on the same object fail when
   * they try to create a Statement.
   */
  private void closeConnection() {
    try {
      connection.close();
    } catch (SQLException e) {
    }
    instance = null;
  }

  /**
   * Escapes a value for a single-quoted SQL literal by doubling each quote and then trimming. For
   * example, " ab'c " becomes "ab''c". Null, empty and whitespace-only input all come back as an
   * empty string.
   */
  public String inputReplace(String in) {
    if (in == null || in.length() == 0) {
      return "";
    }
    in = in.replaceAll("'", "''"); // double single quotes
    return in.trim();
  }

  /**
   * Re-decodes the string's ISO-8859-1 bytes as GBK before escaping, for text whose bytes were
   * decoded with the wrong charset. A null input makes getBytes throw; the exception is printed
   * and then caught by the null check below, which returns an empty string.
   */
  public String inputReplace(String in, boolean arf) {
    try {
      in = new String(in.getBytes("ISO-8859-1"), "GBK");
    } catch(Exception e) {
      e.printStackTrace();
    }
    // Same null or empty rule as the one-argument version. From here on, the method does the same
    // quote doubling and trimming.
    if (in == null || in.length() == 0) {
      return "";
    }
    in = in.replaceAll("'", "''"); // double single quotes
    return in.trim();
  }
}
