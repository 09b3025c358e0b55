/*
 * Runs the program's reads, writes and deletes for users, groups, hosts, servers, logs, favorites
 * and bookmarks over one JDBC connection, turning result rows into UserInfo, GroupInfo, HostInfo,
 * ServerInfo and similar row objects. Paged list methods append a LIMIT marker to their SQL, and
 * applyPaging rewrites that into a nested ROWNUM range query. Save methods look the row up first
 * and pick INSERT or UPDATE from whether it exists, while most assign methods delete the old link
 * rows before inserting new ones. Outside getDbVersion, an SQLException closes the connection
 * through closeConnection and is rethrown as DbException, so a failure leaves this object
 * unusable. checkUpdate brings an older schema up to version 13 step by step, keeping its progress
 * in the CONFIG table.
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
 * Holds one JDBC connection in the inherited connection field. Every database method uses that
 * connection directly, creates a fresh Statement or PreparedStatement for each call, and closes it
 * before returning normally.
 */
public class VpsDatabase extends DatabaseManager {
  /**
   * Loaded by name in the no-argument constructor so the driver class is initialised and
   * registered with DriverManager before getConnection runs.
   */
  public static final String DRIVER_CLASS = "oracle.jdbc.driver.OracleDriver";

  /**
   * When set, many methods print their SQL text to standard output before running it. Some do not,
   * such as the favorite, bookmark and email queries.
   */
  boolean debug = false;

  VpsDatabase() throws SQLException, ClassNotFoundException {
    super();

    // Class.forName throws ClassNotFoundException when the driver is not on the classpath, and
    // this constructor passes that exception to its caller.
    Class.forName(DRIVER_CLASS);

    // The URL comes from SystemConfig's authentication settings. No user or password is passed
    // separately, so any credentials must be part of that URL.
    connection = DriverManager.getConnection(SystemConfig.getAuthentication().getDatabase().getUrl());
    // Auto-commit makes each executed statement commit on its own. Multi-step methods such as
    // deleteUser and assignServers therefore commit step by step, not as one unit.
    connection.setAutoCommit(true);
  }

  VpsDatabase(Connection oCon) {
    // Wraps a connection opened elsewhere. No driver is loaded, and the connection's auto-commit
    // mode stays as the caller set it.
    this.connection = oCon;
  }

  /**
   * Rewrites a query that ends in a LIMIT clause into a ROWNUM range query. Everything before
   * LIMIT becomes the inner query, its rows are numbered in that order, and the outer filter keeps
   * numbers nStart+1 through nStart+nLimit. For example, nStart=20 and nLimit=10 keep rows 21 to
   * 30. Text after LIMIT is discarded, so the offset and count written there only need to be
   * present, not well formed. A query with no LIMIT comes back unchanged.
   */
  private String applyPaging(String strSql,int nStart,int nLimit) {
    String strApply="select * from (select a.*,rownum row_num from (ORIGSQL) a ) b where b.row_num between START and LIMIT";
    // The lowercase spelling is tried first. Every caller in this class writes LIMIT in uppercase,
    // so those calls reach the second branch.
    if (strSql.indexOf("limit")>=0) {
      String strPartSql=strSql.substring(0, strSql.indexOf("limit"));
      // quoteReplacement stops replaceFirst from treating dollar signs or backslashes in the SQL
      // as group references or escapes. inputReplace adds backslashes, so such characters do
      // occur.
      strApply=strApply.replaceFirst("ORIGSQL", Matcher.quoteReplacement(strPartSql));
      // ROWNUM counts from 1, so the first kept row is the offset plus one.
      strApply=strApply.replaceFirst("START", Integer.toString(nStart + 1));
      // The upper bound is inclusive, so start plus count yields exactly nLimit rows when enough
      // rows exist.
      strApply=strApply.replaceFirst("LIMIT", Integer.toString(nStart + nLimit));;
    } else if (strSql.indexOf("LIMIT")>=0) {
      String strPartSql=strSql.substring(0, strSql.indexOf("LIMIT"));
      strApply=strApply.replaceFirst("ORIGSQL", Matcher.quoteReplacement(strPartSql));
      strApply=strApply.replaceFirst("START", Integer.toString(nStart + 1));
      strApply=strApply.replaceFirst("LIMIT", Integer.toString(nStart + nLimit));;
    } else {
      // A query without a LIMIT runs as written and returns all rows.
      return strSql;
    }
    return strApply;
  }
  
  /**
   * Does the same rewriting as applyPaging, but the outer select list becomes strFieldStr. The
   * caller therefore chooses which columns come back, instead of getting every inner column plus
   * row_num.
   */
  private String applyPagingWithField(String strSql,int nStart,int nLimit,String strFieldStr) {
    String strApply="select FILEDSTR from (select a.*,rownum row_num from (ORIGSQL) a ) b where b.row_num between START and LIMIT";
    if (strSql.indexOf("limit")>=0) {
      String strPartSql=strSql.substring(0, strSql.indexOf("limit"));
      strApply=strApply.replaceFirst("ORIGSQL", Matcher.quoteReplacement(strPartSql));
      strApply=strApply.replaceFirst("START", Integer.toString(nStart + 1));
      strApply=strApply.replaceFirst("LIMIT", Integer.toString(nStart + nLimit));;
      // FILEDSTR is a placeholder token in the template above, swapped for the caller's column
      // list after the numbers are filled in.
      strApply=strApply.replaceFirst("FILEDSTR", strFieldStr);;
    } else if (strSql.indexOf("LIMIT")>=0) {
      String strPartSql=strSql.substring(0, strSql.indexOf("LIMIT"));
      strApply=strApply.replaceFirst("ORIGSQL", Matcher.quoteReplacement(strPartSql));
      strApply=strApply.replaceFirst("START", Integer.toString(nStart + 1));
      strApply=strApply.replaceFirst("LIMIT", Integer.toString(nStart + nLimit));;
      strApply=strApply.replaceFirst("FILEDSTR", strFieldStr);
    } else {
      return strSql;
    }
    return strApply;
  }
  
  /**
   * Has no body, so calling it has no effect on the connection or the data.
   */
  public void checkPoint() {
  }

  /* check the version of database */
  protected int getDbVersion() {
    String sql;
    ResultSet rs;
    Statement stmt;

    // Starts at 0, which is also the result when CONFIG has no rows or the query fails, for
    // example because the CONFIG table does not exist yet. checkUpdate treats 0 as a database with
    // no version table.
    int vers = 0;

    try {
      stmt = connection.createStatement();
      sql = "SELECT VERSION FROM CONFIG";
      if (debug) System.out.println(sql + "\n");
      rs = stmt.executeQuery(sql);

      // Only the first CONFIG row is read.
      if ((rs.next()) && (null != rs)) {
        vers = rs.getInt(1);
      }
      rs.close();
      stmt.close();
    } catch (SQLException exc) {
    }

    return vers;
  }

  /* database upgrade from older versions */
  public void checkUpdate() throws DbException {
    // Reads the schema version once. Each block below compares against this starting value, not
    // against the value the block writes.
    int version = getDbVersion();

    /* the newest database format */
    if (version >= 13) {
      return;
    }

    try {
      // One statement runs all the DDL and version updates in sequence. The version-0 block also
      // uses a second statement for its row updates.
      Statement stmt1 = connection.createStatement();

      // Version 0 creates CONFIG and seeds it with one row. Later UPDATE CONFIG statements then
      // have a row to change, and getDbVersion finds a value on the next run.
      if (version == 0) {
        String sql2 = "CREATE TABLE CONFIG(VERSION SMALLINT)";
        stmt1.executeQuery(sql2);

        String sql3 = "INSERT INTO CONFIG VALUES(0)";
        stmt1.executeQuery(sql3);

        /* Upgrade to assign user_no to each user */
        String sql6 = "ALTER TABLE USERS ADD COLUMN USER_NO CHAR(20) BEFORE USER_ID";
        stmt1.executeQuery(sql6);

        String sql7 = "SELECT USER_ID FROM USERS";
        ResultSet rs7 = stmt1.executeQuery(sql7);
        // The row loop reads from stmt1's result set while stmt2 issues the updates. A JDBC
        // statement keeps only one open result set, so executing anything else on stmt1 inside the
        // loop would close rs7.
        Statement stmt2 = connection.createStatement();

        while (rs7.next()) {
          String userId = rs7.getString(1);
          // Each existing user gets its own number from the shared SEQUENCE counter via getNextId,
          // which opens its own statement on the same connection.
          String userNo = getNextId();
          // The user id from the row is escaped with inputReplace before it is placed in quotes.
          String sql8 = "UPDATE USERS SET USER_NO = '" + userNo + "' WHERE USER_ID = '" + inputReplace(userId) + "'";
          stmt2.executeQuery(sql8);
        }
        stmt2.close();

        /* Add the SERVER_PORT column with default ports per server type */
        String sql10 = "ALTER TABLE SERVERS ADD COLUMN SERVER_PORT INT DEFAULT 0 BEFORE SERVER_KEY";
        stmt1.executeQuery(sql10);

        String sql11a = "UPDATE SERVERS SET SERVER_PORT=23 WHERE SERVER_TYPE='TELNET'";
        stmt1.executeQuery(sql11a);
        String sql11b = "UPDATE SERVERS SET SERVER_PORT=22 WHERE SERVER_TYPE='SSH'";
        stmt1.executeQuery(sql11b);
        String sql11c = "UPDATE SERVERS SET SERVER_PORT=3389 WHERE SERVER_TYPE='TERMINAL_SERVER'";
        stmt1.executeQuery(sql11c);

        /* Add the SERVER_URI column */
        String sql10a = "ALTER TABLE SERVERS ADD COLUMN SERVER_URI VARCHAR(250) BEFORE SERVER_KEY";
        stmt1.executeQuery(sql10a);
        // Each block records its version at the end. A failure partway through leaves CONFIG at
        // the last fully finished step, and the next run starts from that value.
        String sql98 = "UPDATE CONFIG SET VERSION=1";
        stmt1.executeQuery(sql98);
      }

      // The checks use <= rather than ==, so a database at any older version falls through every
      // later block in order. For example, a database at version 5 runs the steps that write 6
      // through 13.
      if (version <= 1) {
        /* Upgrades to version 2: add public_access column to table SERVERS */
        String sql13 = "ALTER TABLE SERVERS ADD COLUMN PUBLIC_ACCESS CHAR(1) BEFORE STATUS";
        stmt1.executeQuery(sql13);
        
        // EXTRA_INFO is dropped and then added back, so the column ends up with the VARCHAR(2000)
        // type. Any values it held are not carried over.
        String sql14 = "ALTER TABLE SERVERS DROP COLUMN EXTRA_INFO";
        stmt1.executeQuery(sql14);
        
        String sql15 = "ALTER TABLE SERVERS ADD COLUMN EXTRA_INFO VARCHAR(2000)";
        stmt1.executeQuery(sql15);
        String sql98 = "UPDATE CONFIG SET VERSION=2";
        stmt1.executeQuery(sql98);
      }

      if (version <= 2) {
        /* Upgrades to version 3 */
        String GET_GROUPS = "CREATE TABLE GROUPS(GROUP_ID CHAR(20),GROUP_NAME CHAR(50),GROUP_DESCRIPTION VARCHAR(250),GROUP_TYPE CHAR(1),STATUS CHAR(1),CREATE_TIME CHAR(20),MODIFY_TIME CHAR(20))";
        stmt1.executeQuery(GET_GROUPS);

        String GET_USER_GROUP = "CREATE TABLE USER_GROUP(USER_ID CHAR(20),GROUP_ID CHAR(20))";
        stmt1.executeQuery(GET_USER_GROUP);

        String GET_GROUP_SERVER = "CREATE TABLE GROUP_SERVER(GROUP_ID CHAR(20),SERVER_ID CHAR(20))";
        stmt1.executeQuery(GET_GROUP_SERVER);

        // The old USER_SERVER table is dropped here. The version 10 step later creates a table
        // with the same name but a different layout, keyed by USER_NO and SERVER_ID.
        String DROP_USER_SERVER_TABLE = "DROP TABLE USER_SERVER";
        stmt1.executeQuery(DROP_USER_SERVER_TABLE);
        String sql98 = "UPDATE CONFIG SET VERSION=3";
        stmt1.executeQuery(sql98);
      }
      
      if (version <= 3) {
        /* Upgrades to version 4 */
        String GET_GROUPS4 = "ALTER TABLE GROUPS ADD COLUMN GROUP_FEATURE VARCHAR(20) BEFORE STATUS";
        stmt1.executeQuery(GET_GROUPS4);
        String sql98 = "UPDATE CONFIG SET VERSION=4";
        stmt1.executeQuery(sql98);
      }
      
      if (version <= 4) {
        /* Upgrades to version 5: add CERTIFICATE column */
        String sql4 = "ALTER TABLE USERS ADD COLUMN CERTIFICATE VARCHAR(4000) BEFORE ACTIVE";
        stmt1.executeQuery(sql4);
        String sql98 = "UPDATE CONFIG SET VERSION=5";
        stmt1.executeQuery(sql98);
      }
      
      if (version <= 5) {
        /* Add columns to version 6 */
        String sql5 = "ALTER TABLE USERS ADD COLUMN PHONE VARCHAR(20) BEFORE QUESTION";
        stmt1.executeQuery(sql5);
        
        sql5 = "ALTER TABLE USERS ADD COLUMN EXPIRATION VARCHAR(20) BEFORE QUESTION";
        stmt1.executeQuery(sql5);
        String sql98 = "UPDATE CONFIG SET VERSION=6";
        stmt1.executeQuery(sql98);
      }
      
      if (version <= 6) {
        /* Add columns to version 7 */
        String sql6 = "ALTER TABLE USERS ADD COLUMN AUTH_TYPE CHAR(1) BEFORE MASTER_USER";
        stmt1.executeQuery(sql6);
        String sql98 = "UPDATE CONFIG SET VERSION=7";
        stmt1.executeQuery(sql98);
      }
      
      if (version <= 7) {
        /* Recreate LAST_NAME as VARCHAR(200) for version 8 */
        String sql6 = "ALTER TABLE USERS DROP COLUMN LAST_NAME";
        stmt1.executeQuery(sql6);
        
        String sql7 = "ALTER TABLE USERS ADD COLUMN LAST_NAME VARCHAR(200) BEFORE FIRST_NAME";
        stmt1.executeQuery(sql7);
        String sql98 = "UPDATE CONFIG SET VERSION=8";
        stmt1.executeQuery(sql98);
      }
      
      if (version <= 8) {
        /* User hardware binding for version 9 */
        String sql8 = "CREATE TABLE USER_HARDWARE(USER_NO CHAR(20),HARDWARE_ID VARCHAR(40), STATUS CHAR(1), CREATE_TIME CHAR(20))";
        stmt1.executeQuery(sql8); 
        
        sql8 = "ALTER TABLE USERS ADD COLUMN HARDWARE_BINDING CHAR(1) BEFORE ACTIVE";
        stmt1.executeQuery(sql8); 
        String sql98 = "UPDATE CONFIG SET VERSION=9";
        stmt1.executeQuery(sql98);
      }

      if (version <= 9) {
        /* server SSO credentials */
        String sql9 = "CREATE TABLE USER_SERVER(USER_NO CHAR(20),SERVER_ID VARCHAR(20),SSO_USER VARCHAR(256),SSO_PWD VARCHAR(256))";
        stmt1.executeQuery(sql9); 
        String sql98 = "UPDATE CONFIG SET VERSION=10";
        stmt1.executeQuery(sql98); 
      }
      
      if (version <= 10) {
        /* CRL names */
        String sql10 = "ALTER TABLE CONFIG ADD COLUMN CRL_NAMES VARCHAR(50)";
        stmt1.executeQuery(sql10);
        
        String sql98 = "UPDATE CONFIG SET VERSION=11";
        stmt1.executeQuery(sql98);
      }
      
      if (version <= 11) {
        /* add FAVORITES tables */
        String sql2 = "CREATE TABLE FAVORITES(FAVORITE_ID CHAR(20),FAVORITE_NAME VARCHAR(50), FAVORITE_URL VARCHAR(300))";
        stmt1.executeQuery(sql2);

        String sql3 = "CREATE TABLE USER_FAVORITE(USER_ID CHAR(20),FAVORITE_ID CHAR(20))";
        stmt1.executeQuery(sql3);
        
        String sql98 = "UPDATE CONFIG SET VERSION=12";
        stmt1.executeQuery(sql98);
      }
      
      if (version <= 12) {
        /* add BOOKMARKS tables */
        String sql2 = "CREATE TABLE BOOKMARKS(BOOKMARK_ID CHAR(20),BOOKMARK_NAME VARCHAR(50), BOOKMARK_URL VARCHAR(300))";
        stmt1.executeQuery(sql2);

        String sql3 = "CREATE TABLE GROUP_BOOKMARK(GROUP_ID CHAR(20),BOOKMARK_ID CHAR(20))";
        stmt1.executeQuery(sql3);
        
        String sql98 = "UPDATE CONFIG SET VERSION=13";
        stmt1.executeQuery(sql98);
      }

      stmt1.close();
      // The message always reports 13, the version every path through the blocks ends at, even
      // when only one step ran.
      System.out.println("Database upgrade to version: 13");
    } catch (SQLException e) {
      // On failure the connection is closed first, then the error is printed and rethrown. The
      // schema stays at whatever version the last finished block recorded.
      closeConnection();
      System.out.println("Error in database upgrade: " + e.getMessage());
      throw new DbException("Error in database upgrade: " + e.getMessage());
    }
  }

  /* query functions */

  /* get user of a given no */
  public UserInfo getUserByNo(String userNo) throws DbException {
    ResultSet rs;
    Statement stmt;

    // Stays null when no user has this number. Callers must check for null rather than expect an
    // exception.
    UserInfo user = null;

    try {
      // The same select list is used by getUser, getUsers, getUsersByNo and getSubuserList, so
      // every UserInfo in this class is built from rows of one shape.
      String sql = "SELECT USER_NO,USER_ID,PASSWORD,LAST_NAME,FIRST_NAME,MIDDLE_NAME,EMAIL,PHONE,EXPIRATION,QUESTION,ANSWER,USER_TYPE,AUTH_TYPE,MASTER_USER,USER_PRIVILEGES,USER_SOURCE,CERTIFICATE,HARDWARE_BINDING,ACTIVE,CREATE_TIME,MODIFY_TIME FROM USERS WHERE USER_NO = '" + inputReplace(userNo) + "'";
      if (debug) System.out.println(sql + "\n");
      stmt = connection.createStatement();
      rs = stmt.executeQuery(sql);

      // Only the first matching row is used; any further matches are ignored.
      if ((rs.next()) && (null != rs)) {
        user = new UserInfo(rs);
      }
      rs.close();
      stmt.close();

      return user;
    } catch (SQLException e) {
      // closeConnection runs before the DbException is thrown, so after this failure the object's
      // connection is closed.
      closeConnection();
      throw new DbException("Error in database query in getUser: " + e.getMessage());
    }
  }

  /* get user profile by given user name */
  public UserInfo getUser(String userId) throws DbException {
    ResultSet rs;
    Statement stmt1;

    // Looks the user up by login id rather than by number. saveUser calls this to decide between
    // INSERT and UPDATE.
    UserInfo user = null;

    try {
      String sql = "SELECT USER_NO,USER_ID,PASSWORD,LAST_NAME,FIRST_NAME,MIDDLE_NAME,EMAIL,PHONE,EXPIRATION,QUESTION,ANSWER,USER_TYPE,AUTH_TYPE,MASTER_USER,USER_PRIVILEGES,USER_SOURCE,CERTIFICATE,HARDWARE_BINDING,ACTIVE,CREATE_TIME,MODIFY_TIME FROM USERS WHERE USER_ID = '" + inputReplace(userId) + "'";
      if (debug) System.out.println(sql + "\n");
      stmt1 = connection.createStatement();
      rs = stmt1.executeQuery(sql);

      if ((rs.next()) && (null != rs)) {
        user = new UserInfo(rs);
      }
      rs.close();
      stmt1.close();

      return user;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getUser: " + e.getMessage());
    }
  }

  /* test if exists specified email */
  public boolean existEmail(String email) throws DbException {
    ResultSet rs;
    Statement stmt;

    // Stays null unless at least one row matches, which is what the boolean result is derived
    // from.
    String checkEmail = null;

    try {
      // inputReplace trims the input, so leading and trailing spaces do not take part in the
      // comparison.
      String sql = "SELECT EMAIL FROM USERS WHERE EMAIL = '" + inputReplace(email) + "'";
      stmt = connection.createStatement();
      rs = stmt.executeQuery(sql);

      // The loop keeps the last EMAIL read. Any single match makes the result true, and an empty
      // result leaves checkEmail null and the answer false.
      while (rs.next()) {
        checkEmail = rs.getString("EMAIL");
      }
      rs.close();
      stmt.close();

      return checkEmail != null;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in existEmail: " + e.getMessage());
    }
  }

  /* get group profile by given group id */
  public GroupInfo getGroup(String groupId) throws DbException {
    ResultSet rs;
    Statement stmt;

    GroupInfo group = null;

    try {
      // Selects by group id. GROUP_FEATURE is present in the column list because the version 4
      // upgrade step adds it.
      String sql = "SELECT GROUP_ID,GROUP_NAME,GROUP_DESCRIPTION,GROUP_TYPE,GROUP_FEATURE,STATUS,CREATE_TIME,MODIFY_TIME FROM GROUPS WHERE GROUP_ID = '" + inputReplace(groupId) + "'";
      if (debug) System.out.println(sql + "\n");
      stmt = connection.createStatement();
      rs = stmt.executeQuery(sql);

      if ((rs.next()) && (null != rs)) {
        group = new GroupInfo(rs);
      }
      rs.close();
      stmt.close();

      return group;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getGroup: " + e.getMessage());
    }
  }

  /* get group profile by given group name */
  public GroupInfo getGroupByName(String groupName) throws DbException {
    ResultSet rs;
    Statement stmt;

    GroupInfo group = null;

    try {
      // Matches on the name column. If several groups share a name, only the first row returned is
      // used.
      String sql = "SELECT GROUP_ID,GROUP_NAME,GROUP_DESCRIPTION,GROUP_TYPE,GROUP_FEATURE,STATUS,CREATE_TIME,MODIFY_TIME FROM GROUPS WHERE GROUP_NAME = '" + inputReplace(groupName) + "'";
      if (debug) System.out.println(sql + "\n");
      stmt = connection.createStatement();
      rs = stmt.executeQuery(sql);

      if ((rs.next()) && (null != rs)) {
        group = new GroupInfo(rs);
      }
      rs.close();
      stmt.close();

      return group;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getGroup: " + e.getMessage());
    }
  }

  /* getHost */
  public HostInfo getHost(String hostId) throws DbException {
    ResultSet rs;
    Statement stmt;

    HostInfo host = null;

    try {
      String sql = "SELECT HOST_ID, HOST_NAME, HOST_DESC, USER_ID, IP, MAC_ADDRESS, URL, HOST_SECRET, HOST_TYPE, SCREEN_WIDTH, SCREEN_HEIGHT, BEHIND_FIREWALL, SESSION_ID, SECRET_KEY, EXTRA_INA, CONNECTED, STATUS, ACTIVE, CREATE_TIME, MODIFY_TIME FROM HOSTS WHERE HOST_ID = ?";
      if (debug) System.out.println(sql + "\n");
      // This lookup binds the id as a parameter instead of splicing it into the text, so the id is
      // compared exactly as given, without inputReplace.
      PreparedStatement ps = connection.prepareStatement(sql);
      ps.setString(1, hostId);
      // stmt refers to the prepared statement so that the shared close call below releases it.
      stmt = ps;
      rs = ps.executeQuery();

      if ((rs.next()) && (null != rs)) {
        host = new HostInfo(rs);
      }
      rs.close();
      stmt.close();

      return host;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getHost: " + e.getMessage());
    }
  }

  /* getHostByName */
  public HostInfo getHostByName(String userId, String hostDesc) throws DbException {
    ResultSet rs;
    Statement stmt;

    HostInfo host = null;

    try {
      // A host is found by its owner plus its description. Both values are escaped, and both must
      // match.
      String sql = "SELECT HOST_ID, HOST_NAME, HOST_DESC, USER_ID, IP, MAC_ADDRESS, URL, HOST_SECRET, HOST_TYPE, SCREEN_WIDTH, SCREEN_HEIGHT, BEHIND_FIREWALL, SESSION_ID, SECRET_KEY, EXTRA_INA, CONNECTED, STATUS, ACTIVE, CREATE_TIME, MODIFY_TIME FROM HOSTS WHERE USER_ID = '" + inputReplace(userId) + "' AND HOST_DESC = '" + inputReplace(hostDesc) + "'";
      if (debug) System.out.println(sql + "\n");
      stmt = connection.createStatement();
      rs = stmt.executeQuery(sql);

      if ((rs.next()) && (null != rs)) {
        host = new HostInfo(rs);
      }
      rs.close();
      stmt.close();

      return host;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getHostByName: " + e.getMessage());
    }
  }

  /* getServer */
  public ServerInfo getServer(String serverId) throws DbException {
    ResultSet rs;
    Statement stmt;

    ServerInfo server = null;

    try {
      // The eleven columns appear in the order saveServer writes them, with SERVER_PORT sixth.
      String sql = "SELECT SERVER_ID,SERVER_NAME,SERVER_TYPE,SERVER_DESC,SERVER_URL,SERVER_PORT,SERVER_URI,SERVER_KEY,PUBLIC_ACCESS,STATUS,EXTRA_INFO FROM SERVERS WHERE SERVER_ID = '" + inputReplace(serverId) + "'";
      if (debug) System.out.println(sql + "\n");
      stmt = connection.createStatement();
      rs = stmt.executeQuery(sql);

      if ((rs.next()) && (null != rs)) {
        server = new ServerInfo(rs);
      }
      rs.close();
      stmt.close();

      return server;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getServer: " + e.getMessage());
    }
  }
  
  /* getUserHardware */
  public UserHardware getUserHardware(String userNo,String hardwareId) throws DbException {
    ResultSet rs;
    Statement stmt;

    UserHardware userHardware = null;

    try {
      // Selects the record for one user number and one hardware id. A null result means that
      // hardware has not been recorded for the user.
      String sql = "SELECT USER_NO,HARDWARE_ID,STATUS,CREATE_TIME FROM USER_HARDWARE WHERE USER_NO='"+inputReplace(userNo)+"' AND HARDWARE_ID='"+inputReplace(hardwareId)+"'";
      if (debug) System.out.println(sql + "\n");

      stmt = connection.createStatement();
      rs = stmt.executeQuery(sql);

      if ((rs.next()) && (null != rs)) {
        userHardware = new UserHardware(rs);
      }
      rs.close();
      stmt.close();
      return userHardware;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getUserHardware: " + e.getMessage());
    }
  }
  
  /* getUserServer */
  public UserServer getUserServer(String userNo,String serverId) throws DbException {
    ResultSet rs;
    Statement stmt;

    UserServer userServer = null;

    try {
      // Returns the stored SSO user and password for one user and server pair, or null when none
      // is saved.
      String sql = "SELECT USER_NO,SERVER_ID,SSO_USER,SSO_PWD FROM USER_SERVER WHERE USER_NO='"+inputReplace(userNo)+"' AND SERVER_ID='"+inputReplace(serverId)+"'";
      if (debug) System.out.println(sql + "\n");
      stmt = connection.createStatement();
      rs = stmt.executeQuery(sql);

      if ((rs.next()) && (null != rs)) {
        userServer = new UserServer(rs);
      }
      rs.close();
      stmt.close();

      return userServer;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getHardwaresByUser: " + e.getMessage());
    }
  }

  /* getUserIds */
  public HashSet getUserIds(String userIds[]) throws DbException {
    ResultSet rs;
    Statement stmt;
    // Holds only the input ids that exist in USERS. Duplicate ids in the input collapse into a
    // single entry in the set.
    HashSet matchedIds = new HashSet();

    try {
      String sql = "SELECT USER_ID FROM USERS WHERE USER_ID IN (?";
      StringBuffer sb = new StringBuffer(sql);

      // An empty array returns before anything is prepared, so no statement is built with a
      // placeholder that would never be bound.
      if (userIds.length == 0) {
        return matchedIds;
      }
      else {
        // The base text already holds one placeholder, so the loop adds one more for each id after
        // the first. Three ids give IN (?,?,?).
        for (int i = 1; i < userIds.length; i++) {
          sb.append(",?");
        }
      }
      sb.append(")");

      if (debug) System.out.println(sb.toString() + "\n");
      PreparedStatement ps = connection.prepareStatement(sb.toString());
      for (int i = 0; i < userIds.length; i++) {
        // JDBC parameter indexes start at 1, so array slot i is bound to placeholder i+1.
        ps.setString(i + 1, userIds[i]);
      }
      stmt = ps;
      rs = ps.executeQuery();

      while (rs.next()) {
        matchedIds.add(rs.getString(1));
      }

      rs.close();
      stmt.close();

      return matchedIds;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getUserIds: " + e.getMessage());
    }
  }

  /* getUserNos */
  public HashSet getUserNos(String userNos[], String groupId) throws DbException {
    ResultSet rs;
    Statement stmt;
    HashSet matchedNos = new HashSet();

    try {
      // The first placeholder is the group id, and the user numbers fill the IN list after it. A
      // number is returned only if that user belongs to the group.
      String sql = "SELECT USER_NO FROM USERS,USER_GROUP WHERE USERS.USER_ID = USER_GROUP.USER_ID AND GROUP_ID = ? AND USER_NO IN (?";
      StringBuffer sb = new StringBuffer(sql);

      if (userNos.length == 0) {
        return matchedNos;
      }
      else {
        for (int i = 1; i < userNos.length; i++) {
          sb.append(",?");
        }
      }
      sb.append(")");

      if (debug) System.out.println(sb.toString() + "\n");
      PreparedStatement ps = connection.prepareStatement(sb.toString());
      ps.setString(1, groupId);
      for (int i = 0; i < userNos.length; i++) {
        // Placeholder 1 holds groupId, so user number i goes to placeholder i+2. With two numbers,
        // they land at 2 and 3.
        ps.setString(i + 2, userNos[i]);
      }
      stmt = ps;
      rs = ps.executeQuery();

      while (rs.next()) {
        matchedNos.add(rs.getString(1));
      }

      rs.close();
      stmt.close();

      return matchedNos;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getUserNos: " + e.getMessage());
    }
  }

  /* getUsers */
  public ArrayList getUsers(int nStart, int nLimit) throws DbException {
    // Passing null skips the WHERE clause, so this pages over every user ordered by USER_ID.
    return getUsers(null, nStart, nLimit);
  }

  /* getUsers with an optional where clause */
  public ArrayList getUsers(String userName, int nStart, int nLimit) throws DbException {
    ArrayList userList;
    ResultSet rs;
    Statement stmt;

    try {
      String sql = "SELECT USER_NO,USER_ID,PASSWORD,LAST_NAME,FIRST_NAME,MIDDLE_NAME,EMAIL,PHONE,EXPIRATION,QUESTION,ANSWER,USER_TYPE,AUTH_TYPE,MASTER_USER,USER_PRIVILEGES,USER_SOURCE,CERTIFICATE,HARDWARE_BINDING,ACTIVE,CREATE_TIME,MODIFY_TIME FROM USERS";

      // userName is not a name value but a ready SQL condition appended after WHERE, such as a
      // column comparison. A null or empty value means no filter.
      if ((userName != null) && (userName.length() > 0)) {
        sql += " WHERE " + userName;
      }
      // The LIMIT text is only a marker for applyPaging; the offset and count that take effect are
      // the ones passed to it separately. The ORDER BY stays inside the inner query, so row
      // numbers follow USER_ID order.
      sql += (" ORDER BY USER_ID LIMIT " + nStart + ", " + nLimit);
      
      sql=applyPaging(sql, nStart, nLimit);
      if (debug) System.out.println(sql + "\n");
      stmt = connection.createStatement();
      rs = stmt.executeQuery(sql);
      userList = new ArrayList();

      while (rs.next()) {
        userList.add(new UserInfo(rs));
      }
      rs.close();
      stmt.close();

      return userList;

    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getUsers: " + e.getMessage());
    }
  }

  /* getUsersByNo */
  public ArrayList getUsersByNo(ArrayList userNos) throws DbException {
    ArrayList userList;
    ResultSet rs;
    Statement stmt;

    // An empty list returns an empty result without touching the database.
    userList = new ArrayList();
    if (userNos.size() == 0) {
      return userList;
    }

    StringBuffer sql = new StringBuffer("SELECT USER_NO,USER_ID,PASSWORD,LAST_NAME,FIRST_NAME,MIDDLE_NAME,EMAIL,PHONE,EXPIRATION,QUESTION,ANSWER,USER_TYPE,AUTH_TYPE,MASTER_USER,USER_PRIVILEGES,USER_SOURCE,CERTIFICATE,HARDWARE_BINDING,ACTIVE,CREATE_TIME,MODIFY_TIME FROM USERS WHERE USER_NO IN ('");

    try {
      // Elements must be Strings. The cast throws ClassCastException for anything else, and this
      // method does not catch it.
      sql.append((String) userNos.get(0));

      for (int i = 1; i < userNos.size(); i++) {
        // Each further number is joined with ',' so the list reads IN ('a','b','c') once the
        // closing quote and bracket are added.
        sql.append("','");
        sql.append((String) userNos.get(i));
      }
      sql.append("')");
      if (debug) System.out.println(sql.toString() + "\n");
      stmt = connection.createStatement();

      rs = stmt.executeQuery(sql.toString());

      while (rs.next()) {
        userList.add(new UserInfo(rs));
      }
      rs.close();
      stmt.close();

      return userList;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getUsersByNo: " + e.getMessage());
    }
  }

  /* getSubuserList */
  public ArrayList getSubuserList(String masterUser) throws DbException {
    ArrayList userList;
    ResultSet rs;
    Statement stmt;

    try {
      // Sub-users are the rows whose MASTER_USER equals the given id and whose USER_TYPE is 2.
      // This list is not paged.
      String sql = "SELECT USER_NO,USER_ID,PASSWORD,LAST_NAME,FIRST_NAME,MIDDLE_NAME,EMAIL,PHONE,EXPIRATION,QUESTION,ANSWER,USER_TYPE,AUTH_TYPE,MASTER_USER,USER_PRIVILEGES,USER_SOURCE,CERTIFICATE,HARDWARE_BINDING,ACTIVE,CREATE_TIME,MODIFY_TIME FROM USERS WHERE MASTER_USER='" + inputReplace(masterUser) + "' AND USER_TYPE=2";
      if (debug) System.out.println(sql + "\n");
      stmt = connection.createStatement();
      rs = stmt.executeQuery(sql);
      userList = new ArrayList();

      while (rs.next()) {
        userList.add(new UserInfo(rs));
      }
      rs.close();
      stmt.close();

      return userList;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getSubuserList: " + e.getMessage());
    }
  }

  /* getGroupsA */
  public ArrayList getGroups(String userId, int nStart, int nLimit) throws DbException {
    ArrayList groupList;
    ResultSet rs;
    Statement stmt;

    try {
      // Joins through USER_GROUP to list only the groups this user belongs to, sorted by name
      // before the row window is applied.
      String sql = "SELECT GROUPS.GROUP_ID,GROUP_NAME,GROUP_DESCRIPTION,GROUP_TYPE,GROUP_FEATURE,STATUS,CREATE_TIME,MODIFY_TIME FROM GROUPS,USER_GROUP WHERE GROUPS.GROUP_ID = USER_GROUP.GROUP_ID AND USER_ID='" + inputReplace(userId) + "' ORDER BY GROUP_NAME LIMIT " + nStart + ", " + nLimit;
      sql=applyPaging(sql, nStart, nLimit);
      
      if (debug) System.out.println(sql + "\n");
      stmt = connection.createStatement();
      rs = stmt.executeQuery(sql);
      groupList = new ArrayList();

      while (rs.next()) {
        groupList.add(new GroupInfo(rs));
      }
      rs.close();
      stmt.close();

      return groupList;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getGroupsA: " + e.getMessage());
    }
  }

  /* getGroups */
  public ArrayList getGroups(int nStart, int nLimit) throws DbException {
    ArrayList groupList;
    ResultSet rs;
    Statement stmt;

    try {
      // Pages over all groups, sorted by name.
      String sql = "SELECT GROUP_ID,GROUP_NAME,GROUP_DESCRIPTION,GROUP_TYPE,GROUP_FEATURE,STATUS,CREATE_TIME,MODIFY_TIME FROM GROUPS ORDER BY GROUP_NAME LIMIT " + nStart + ", " + nLimit;
      sql=applyPaging(sql, nStart, nLimit);
      
      if (debug) System.out.println(sql + "\n");
      stmt = connection.createStatement();
      rs = stmt.executeQuery(sql);
      groupList = new ArrayList();

      while (rs.next()) {
        groupList.add(new GroupInfo(rs));
      }
      rs.close();
      stmt.close();

      return groupList;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getGroups: " + e.getMessage());
    }
  }

  /* getHostsA */
  public ArrayList getHosts(String userId, int nStart, int nLimit) throws DbException {
    ArrayList hostList;
    ResultSet rs;
    Statement stmt;

    try {
      // Lists hosts owned by one user, sorted by description before the row window is applied.
      String sql = "SELECT HOST_ID, HOST_NAME, HOST_DESC, USER_ID, IP, MAC_ADDRESS, URL, HOST_SECRET, HOST_TYPE, SCREEN_WIDTH, SCREEN_HEIGHT, BEHIND_FIREWALL, SESSION_ID, SECRET_KEY, EXTRA_INA, CONNECTED, STATUS, ACTIVE, CREATE_TIME, MODIFY_TIME FROM HOSTS WHERE USER_ID = '" + inputReplace(userId) + "' ORDER BY HOST_DESC LIMIT " + nStart + ", " + nLimit;
      sql=applyPaging(sql, nStart, nLimit);
      
      if (debug) System.out.println(sql + "\n");
      stmt = connection.createStatement();

      rs = stmt.executeQuery(sql);

      hostList = new ArrayList();

      while (rs.next()) {
        hostList.add(new HostInfo(rs));
      }
      rs.close();
      stmt.close();

      return hostList;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getHostsA: " + e.getMessage());
    }
  }

  /* getHostsB */
  public ArrayList getHosts(int nStart, int nLimit) throws DbException {
    ArrayList hostList;
    ResultSet rs;
    Statement stmt;

    try {
      // Pages over all hosts, sorted by owner id.
      String sql = "SELECT HOST_ID, HOST_NAME, HOST_DESC, USER_ID, IP, MAC_ADDRESS, URL, HOST_SECRET, HOST_TYPE, SCREEN_WIDTH, SCREEN_HEIGHT, BEHIND_FIREWALL, SESSION_ID, SECRET_KEY, EXTRA_INA, CONNECTED, STATUS, ACTIVE, CREATE_TIME, MODIFY_TIME FROM HOSTS ORDER BY USER_ID LIMIT " + nStart + ", " + nLimit;
      sql=applyPaging(sql, nStart, nLimit);
      
      if (debug) System.out.println(sql + "\n");
      stmt = connection.createStatement();

      rs = stmt.executeQuery(sql);

      hostList = new ArrayList();

      while (rs.next()) {
        hostList.add(new HostInfo(rs));
      }
      rs.close();
      stmt.close();

      return hostList;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getHostsB: " + e.getMessage());
    }
  }

  /* getManagedHosts */
  public ArrayList getManagedHosts(String userId, int nStart, int nLimit) throws DbException {
    ArrayList hostList;
    ResultSet rs;
    Statement stmt;

    try {
      // Lists hosts linked to the user through USER_HOST rather than hosts the user owns. The
      // returned HOSTS.USER_ID column still holds the owner.
      String sql = "SELECT HOSTS.HOST_ID, HOST_NAME, HOST_DESC, HOSTS.USER_ID, IP, MAC_ADDRESS, URL, HOST_SECRET, HOST_TYPE, SCREEN_WIDTH, SCREEN_HEIGHT, BEHIND_FIREWALL, SESSION_ID, SECRET_KEY, EXTRA_INA, CONNECTED, STATUS, ACTIVE, CREATE_TIME, MODIFY_TIME FROM HOSTS, USER_HOST WHERE HOSTS.HOST_ID = USER_HOST.HOST_ID AND USER_HOST.USER_ID = '" + inputReplace(userId) + "' ORDER BY USER_ID LIMIT " + nStart + ", " + nLimit;
      sql=applyPaging(sql, nStart, nLimit);      
      if (debug) System.out.println(sql + "\n");

      stmt = connection.createStatement();
      rs = stmt.executeQuery(sql);
      hostList = new ArrayList();

      while (rs.next()) {
        hostList.add(new HostInfo(rs));
      }
      rs.close();
      stmt.close();

      return hostList;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getManagedHosts: " + e.getMessage());
    }
  }

  /* getLogs */
  public ArrayList getLogs(int nStart, int nLimit) throws DbException {
    ArrayList logList;
    ResultSet rs;
    Statement stmt;

    try {
      // This LIMIT has no comma between its numbers, which makes no difference because applyPaging
      // discards everything after LIMIT. With no ORDER BY, ROWNUM numbers the rows in the order
      // the database returns them.
      String sql = "SELECT USER_ID, HOST_ID, REMOTE_IP, VISIT_TIME, EVENT FROM LOGS LIMIT " + nStart + " " + nLimit;
      sql=applyPaging(sql, nStart, nLimit);
      if (debug) System.out.println(sql + "\n");
      
      stmt = connection.createStatement();
      rs = stmt.executeQuery(sql);
      logList = new ArrayList();

      while (rs.next()) {
        logList.add(new LogInfo(rs));
      }
      rs.close();
      stmt.close();

      return logList;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getLogs: " + e.getMessage());
    }
  }

  /* getLogs */
  public ArrayList getLogs(String userId, int nStart, int nLimit) throws DbException {
    ArrayList logList;
    ResultSet rs;
    Statement stmt;

    try {
      // Newest visits come first, so nStart=0 returns the most recent entries for the user.
      String sql = "SELECT USER_ID, HOST_ID, REMOTE_IP, VISIT_TIME, EVENT FROM LOGS WHERE USER_ID = '" + inputReplace(userId) + "' ORDER BY VISIT_TIME DESC LIMIT " + nStart + ", " + nLimit;
      sql=applyPaging(sql, nStart, nLimit);      
      if (debug) System.out.println(sql + "\n");
      stmt = connection.createStatement();
      rs = stmt.executeQuery(sql);
      logList = new ArrayList();

      while (rs.next()) {
        logList.add(new LogInfo(rs));
      }
      rs.close();
      stmt.close();

      return logList;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getLogs: " + e.getMessage());
    }
  }

  /* getServers */
  public ArrayList getServers(int nStart, int nLimit, String serverType) throws DbException {
    ArrayList serverList;
    ResultSet rs;
    Statement stmt;

    try {
      String sql = "SELECT SERVER_ID,SERVER_NAME,SERVER_TYPE,SERVER_DESC,SERVER_URL,SERVER_PORT,SERVER_URI,SERVER_KEY,PUBLIC_ACCESS,STATUS,EXTRA_INFO FROM SERVERS";
      // serverType is spliced into the IN list as written, so it must already be a comma-separated
      // list of quoted values such as 'SSH','TELNET'. A null value lists every type.
      if (serverType != null) {
        sql += (" WHERE SERVER_TYPE IN (" + serverType + ")");
      }

      sql += (" ORDER BY SERVER_NAME LIMIT " + nStart + ", " + nLimit);
      sql=applyPaging(sql, nStart, nLimit);
            
      if (debug) System.out.println(sql + "\n");
      stmt = connection.createStatement();
      rs = stmt.executeQuery(sql);
      serverList = new ArrayList();

      while (rs.next()) {
        serverList.add(new ServerInfo(rs));
      }
      rs.close();
      stmt.close();

      return serverList;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getServers: " + e.getMessage());
    }
  }

  /* getServerByUser */
  public ArrayList getServersByUser(String userId, String serverType) throws DbException {
    ArrayList serverList;
    ResultSet rs;
    Statement stmt;

    try {
      // A user reaches a server through any group with STATUS 'Y' that lists it. DISTINCT keeps
      // each server once, even when several of the user's groups include it.
      String sql = "SELECT DISTINCT SERVERS.SERVER_ID,SERVER_NAME,SERVER_TYPE,SERVER_DESC,SERVER_URL,SERVER_PORT,SERVER_URI,SERVER_KEY,PUBLIC_ACCESS,SERVERS.STATUS,EXTRA_INFO FROM SERVERS,GROUP_SERVER,USER_GROUP,GROUPS WHERE SERVERS.SERVER_ID=GROUP_SERVER.SERVER_ID AND GROUP_SERVER.GROUP_ID=USER_GROUP.GROUP_ID AND GROUPS.GROUP_ID=USER_GROUP.GROUP_ID AND GROUPS.STATUS = 'Y' AND USER_GROUP.USER_ID = '" + inputReplace(userId)+"'";
      if (serverType != null) {
        // Follows the same IN-list rule as getServers. The filter is joined with AND because a
        // WHERE clause already exists.
        sql += (" AND SERVER_TYPE IN (" + serverType + ")");
      }

      // This list is not paged, so every matching server is returned.
      sql += " ORDER BY SERVER_NAME";
      if (debug) System.out.println(sql + "\n");
      stmt = connection.createStatement();
      rs = stmt.executeQuery(sql);
      serverList = new ArrayList();

      while (rs.next()) {
        serverList.add(new ServerInfo(rs));
      }
      rs.close();
      stmt.close();

      return serverList;

    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getServerByUser: " + e.getMessage());
    }
  }

  /* getServerByGroup */
  public ArrayList getServersByGroup(String groupId, String serverType) throws DbException {
    ArrayList serverList;
    ResultSet rs;
    Statement stmt;

    try {
      // Lists the servers linked to one group, whatever the group's STATUS. There is no DISTINCT,
      // so a repeated link row yields a repeated server.
      String sql = "SELECT SERVERS.SERVER_ID,SERVER_NAME,SERVER_TYPE,SERVER_DESC,SERVER_URL,SERVER_PORT,SERVER_URI,SERVER_KEY,PUBLIC_ACCESS,STATUS,EXTRA_INFO FROM SERVERS,GROUP_SERVER WHERE SERVERS.SERVER_ID=GROUP_SERVER.SERVER_ID AND GROUP_SERVER.GROUP_ID = '" + inputReplace(groupId)+"'";
      if (serverType != null) {
        sql += (" AND SERVER_TYPE IN (" + serverType + ")");
      }

      sql += " ORDER BY SERVER_NAME";
      if (debug) System.out.println(sql + "\n");
      stmt = connection.createStatement();
      rs = stmt.executeQuery(sql);
      serverList = new ArrayList();

      while (rs.next()) {
        serverList.add(new ServerInfo(rs));
      }
      rs.close();
      stmt.close();

      return serverList;

    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getServerByGroup: " + e.getMessage());
    }
  }

  /* getFavorites */
  public ArrayList getFavorites(String userId) throws DbException {
    ArrayList favoriteList;
    ResultSet rs;
    Statement stmt;

    try {
      // Returns every favorite linked to the user, with no ordering or paging.
      String sql = "SELECT FAVORITES.FAVORITE_ID, FAVORITES.FAVORITE_NAME, FAVORITES.FAVORITE_URL" +
        " FROM FAVORITES, USER_FAVORITE WHERE USER_FAVORITE.USER_ID = '" + inputReplace(userId) +
        "' AND FAVORITES.FAVORITE_ID = USER_FAVORITE.FAVORITE_ID";

      stmt = connection.createStatement();

      rs = stmt.executeQuery(sql);

      favoriteList = new ArrayList();

      while (rs.next()) {
        favoriteList.add(new FavoriteInfo(rs));
      }
      rs.close();
      stmt.close();

      return favoriteList;

    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getFavorites: " + e.getMessage());
    }
  }

  /* getFavorite */
  public FavoriteInfo getFavorite(String favoriteId) throws DbException {
    ResultSet rs;
    Statement stmt;

    // Stays null when the id is unknown. saveFavorite relies on this to choose INSERT.
    FavoriteInfo favorite = null;

    try {
      String sql = "SELECT FAVORITE_ID, FAVORITE_NAME, FAVORITE_URL FROM FAVORITES WHERE FAVORITE_ID = '" + favoriteId + "'";

      stmt = connection.createStatement();

      rs = stmt.executeQuery(sql);

      if ((rs.next()) && (null != rs)) {
        favorite = new FavoriteInfo(rs);
      }
      rs.close();
      stmt.close();

      return favorite;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getFavorite: " + e.getMessage());
    }
  }

  /* getBookmarks */
  public ArrayList getBookmarks(String groupId) throws DbException {
    ArrayList bookmarkList;
    ResultSet rs;
    Statement stmt;

    try {
      // Lists the bookmarks linked to one group. DISTINCT drops repeats when the same bookmark is
      // linked more than once.
      String sql = "SELECT DISTINCT BOOKMARKS.BOOKMARK_ID, BOOKMARKS.BOOKMARK_NAME, BOOKMARKS.BOOKMARK_URL" +
        " FROM BOOKMARKS, GROUP_BOOKMARK WHERE GROUP_BOOKMARK.GROUP_ID = '" + inputReplace(groupId) +
        "' AND GROUP_BOOKMARK.BOOKMARK_ID = BOOKMARKS.BOOKMARK_ID";

      stmt = connection.createStatement();

      rs = stmt.executeQuery(sql);

      bookmarkList = new ArrayList();

      while (rs.next()) {
        bookmarkList.add(new BookmarkInfo(rs));
      }
      rs.close();
      stmt.close();

      return bookmarkList;

    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getBookmarks: " + e.getMessage());
    }
  }

  /* getBookmarks */
  public ArrayList getBookmarks(String groupId, int nStart, int nLimit) throws DbException {
    ArrayList bookmarkList;
    ResultSet rs;
    Statement stmt;

    try {
      String sql = "SELECT BOOKMARKS.BOOKMARK_ID, BOOKMARKS.BOOKMARK_NAME, BOOKMARKS.BOOKMARK_URL" +
        " FROM BOOKMARKS, GROUP_BOOKMARK WHERE GROUP_BOOKMARK.GROUP_ID = '" + inputReplace(groupId) +
        "' AND GROUP_BOOKMARK.BOOKMARK_ID = BOOKMARKS.BOOKMARK_ID";
      
      // The LIMIT suffix is added only so that applyPaging finds a marker to cut at. The query has
      // no ORDER BY, so rows are numbered in the order the join returns them.
      String strPagingSql=applyPaging(sql + " LIMIT " + nStart + ", " + nLimit, nStart, nLimit);
      stmt = connection.createStatement();
      rs = stmt.executeQuery(strPagingSql);
      bookmarkList = new ArrayList();
      while (rs.next()) {
        bookmarkList.add(new BookmarkInfo(rs));
      }
      rs.close();
      stmt.close();

      return bookmarkList;

    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getBookmarks: " + e.getMessage());
    }
  }

  /* getBookmark */
  public BookmarkInfo getBookmark(String bookmarkId) throws DbException {
    ResultSet rs;
    Statement stmt;

    // Stays null when the bookmark does not exist. saveBookmark uses this to decide between INSERT
    // and UPDATE.
    BookmarkInfo bookmark = null;

    try {
      String sql = "SELECT BOOKMARK_ID, BOOKMARK_NAME, BOOKMARK_URL FROM BOOKMARKS WHERE BOOKMARK_ID = '" + bookmarkId + "'";

      stmt = connection.createStatement();

      rs = stmt.executeQuery(sql);

      if ((rs.next()) && (null != rs)) {
        bookmark = new BookmarkInfo(rs);
      }
      rs.close();
      stmt.close();

      return bookmark;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getBookmark: " + e.getMessage());
    }
  }

  /* getBookmarkCount */
  public int getBookmarkCount(String groupId) throws DbException {
    ResultSet rs;
    Statement stmt;
    int countMatches;

    try {
      String sql = "SELECT COUNT(*) FROM BOOKMARKS, GROUP_BOOKMARK WHERE GROUP_BOOKMARK.GROUP_ID = '" + groupId +
        "' AND GROUP_BOOKMARK.BOOKMARK_ID = BOOKMARKS.BOOKMARK_ID";

      stmt = connection.createStatement();

      rs = stmt.executeQuery(sql);

      // COUNT(*) always yields exactly one row, so next() is not checked before the value is read.
      rs.next();
      countMatches = rs.getInt(1);

      rs.close();
      stmt.close();

      return countMatches;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getBookmarkCount: " + e.getMessage());
    }
  }

  /* getEmailsByGroup */
  public String getEmailsByGroup(String groupId, String groupName) throws DbException {
    ResultSet rs;
    Statement stmt;

    String emailList = "";

    try {
      String sql = "SELECT EMAIL FROM USERS,USER_GROUP WHERE USERS.USER_ID=USER_GROUP.USER_ID AND USER_GROUP.GROUP_ID = '" + inputReplace(groupId) + "'";
      // The group named public stands for every user: that branch replaces the whole query and
      // ignores groupId.
      if (!"public".equals(groupName)) {
        sql += " ORDER BY USER_ID";
      }
      else {
        sql = "SELECT EMAIL FROM USERS ORDER BY USER_ID";
      }

      stmt = connection.createStatement();

      rs = stmt.executeQuery(sql);

      while (rs.next()) {
        // Each address is followed by a comma. Two users give a@x,b@y, with a trailing comma, and
        // no users give an empty string. A null EMAIL becomes the text null through string
        // concatenation.
        emailList = emailList + rs.getString("EMAIL") + ",";
      }
      rs.close();
      stmt.close();

      return emailList;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getEmailsByGroup: " + e.getMessage());
    }
  }

  /* getSequences */
  public ArrayList getSequences() throws DbException {
    ArrayList sequenceList;
    ResultSet rs;
    Statement stmt;

    // Each SEQUENCE row becomes one SequenceInfo, while getNextId reads only the first row.
    String sql = "SELECT SEQUENCE_ID FROM SEQUENCE";
    if (debug) System.out.println(sql + "\n");

    try {
      stmt = connection.createStatement();
      rs = stmt.executeQuery(sql);

      sequenceList = new ArrayList();

      while (rs.next()) {
        sequenceList.add(new SequenceInfo(rs));
      }

      rs.close();
      stmt.close();

      return sequenceList;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getSequences: " + e.getMessage());
    }
  }

  /* getConfigs */
  public ArrayList getConfigs() throws DbException {
    ArrayList configList;
    ResultSet rs;
    Statement stmt;

    // Returns one ConfigInfo per CONFIG row, built from the VERSION column only; getDnNames also
    // reads CRL_NAMES.
    String sql = "SELECT VERSION FROM CONFIG";
    if (debug) System.out.println(sql + "\n");

    try {
      stmt = connection.createStatement();
      rs = stmt.executeQuery(sql);

      configList = new ArrayList();

      while (rs.next()) {
        configList.add(new ConfigInfo(rs));
      }

      rs.close();
      stmt.close();

      return configList;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getConfigs: " + e.getMessage());
    }
  }

  /* getGroupServers */
  public ArrayList getGroupServers(int nStart, int nLimit) throws DbException {
    ArrayList gsList;
    ResultSet rs;
    Statement stmt;

    // Reads the group-server link table page by page. applyPaging replaces the LIMIT marker inside
    // the try block, so any error it raises is not wrapped in DbException.
    String sql = "SELECT GROUP_ID, SERVER_ID FROM GROUP_SERVER LIMIT " + nStart + ", " + nLimit;

    try {
      sql=applyPaging(sql, nStart, nLimit);
      if (debug) System.out.println(sql + "\n");
      stmt = connection.createStatement();
      rs = stmt.executeQuery(sql);

      gsList = new ArrayList();

      while (rs.next()) {
        gsList.add(new GroupServer(rs));
      }

      rs.close();
      stmt.close();

      return gsList;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getGroupServers: " + e.getMessage());
    }
  }
  
  /* getUserHosts */
  public ArrayList getUserHosts(int nStart, int nLimit) throws DbException {
    ArrayList gsList;
    ResultSet rs;
    Statement stmt;

    // Pages through USER_HOST links, including the master user recorded by assignHost.
    String sql = "SELECT USER_ID, HOST_ID, MASTER_USER FROM USER_HOST LIMIT " + nStart + ", " + nLimit;
    try {
      sql=applyPaging(sql, nStart, nLimit);      
      if (debug) System.out.println(sql + "\n");
      
      stmt = connection.createStatement();
      rs = stmt.executeQuery(sql);
      gsList = new ArrayList();
      while (rs.next()) {
        gsList.add(new UserHost(rs));
      }
      rs.close();
      stmt.close();
      return gsList;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getUserHosts: " + e.getMessage());
    }
  }

  /* getUserGroups */
  public ArrayList getUserGroups(int nStart, int nLimit) throws DbException {
    ArrayList gsList;
    ResultSet rs;
    Statement stmt;

    // Pages through the USER_GROUP membership links.
    String sql = "SELECT USER_ID, GROUP_ID FROM USER_GROUP LIMIT " + nStart + ", " + nLimit;

    try {
      sql=applyPaging(sql, nStart, nLimit);     
      
      if (debug) System.out.println(sql + "\n");
      stmt = connection.createStatement();
      rs = stmt.executeQuery(sql);

      gsList = new ArrayList();

      while (rs.next()) {
        gsList.add(new UserGroup(rs));
      }

      rs.close();
      stmt.close();

      return gsList;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getUserGroups: " + e.getMessage());
    }
  }

  /* getHardwaresByUser */
  public ArrayList getHardwaresByUser(String userNo, int nStart, int nLimit) throws DbException {
    ResultSet rs;
    Statement stmt;
    
    // The trailing space before LIMIT does no harm, because applyPaging removes LIMIT and
    // everything after it.
    String sql = "SELECT USER_NO,HARDWARE_ID,STATUS,CREATE_TIME FROM USER_HARDWARE WHERE USER_NO='"+inputReplace(userNo)+"' ";
    sql+=" LIMIT " + nStart + ", " + nLimit;

    try {
      
      sql = applyPaging(sql, nStart, nLimit);
                 
      if (debug) System.out.println(sql + "\n");
      stmt = connection.createStatement();
      
      rs = stmt.executeQuery(sql);
      ArrayList userHardwares= new ArrayList();

      while (rs.next()) {
        userHardwares.add(new UserHardware(rs));
      }

      rs.close();
      stmt.close();

      return userHardwares;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getHardwaresByUser: " + e.getMessage());
    }
  }

  /* getUserCount */
  public int countSequences() throws DbException {
    // Returns the total number of USERS rows by calling getUserCount with no filter.
    return getUserCount(null);
  }

  /* getUserCountA */
  public int getUserCount(String userName) throws DbException {
    ResultSet rs;
    Statement stmt;

    int userCount;

    try {
      String sql = "SELECT COUNT(*) FROM USERS";
      // Takes the same raw WHERE condition as getUsers, so a list page and its total can be
      // computed with the same filter.
      if ((userName != null) && (userName.length() > 0)) {
        sql += " WHERE " + userName;
      }

      if (debug) System.out.println(sql + "\n");
      stmt = connection.createStatement();
      rs = stmt.executeQuery(sql);

      rs.next();
      userCount = rs.getInt(1);

      rs.close();
      stmt.close();

      return userCount;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getUserCountA: " + e.getMessage());
    }
  }

  /* getGroupCountA */
  public int getGroupCount() throws DbException {
    ResultSet rs;
    Statement stmt;

    int groupCount;

    try {
      String sql = "SELECT COUNT(*) FROM GROUPS";

      if (debug) System.out.println(sql + "\n");
      stmt = connection.createStatement();
      rs = stmt.executeQuery(sql);

      rs.next();
      groupCount = rs.getInt(1);

      rs.close();
      stmt.close();

      return groupCount;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getGroupCountA: " + e.getMessage());
    }
  }

  /* getGroupCountB */
  public int getGroupCount(String userId) throws DbException {
    ResultSet rs;
    Statement stmt;

    int groupCount;

    try {
      // Counts the user's memberships in USER_GROUP, the same rows that getGroups(userId, ...)
      // pages over.
      String sql = "SELECT COUNT(*) FROM USER_GROUP WHERE USER_ID = '" + inputReplace(userId) + "'";

      if (debug) System.out.println(sql + "\n");
      stmt = connection.createStatement();
      rs = stmt.executeQuery(sql);

      rs.next();
      groupCount = rs.getInt(1);

      rs.close();
      stmt.close();
      return groupCount;
    } catch (SQLException e) {
            closeConnection();
            throw new DbException("Error in database query in getGroupCountB: " + e.getMessage());
        }
    }

    /* getHostCountB */
    public int countGroups() throws DbException {
        ResultSet rs;
        Statement stmt;

        int hostCount;

        try {
            // Counts every row in HOSTS.
            String sql = "SELECT COUNT(*) FROM HOSTS";

            if (debug) System.out.println(sql + "\n");
            stmt = connection.createStatement();
            rs = stmt.executeQuery(sql);

            rs.next();
            hostCount = rs.getInt(1);

            rs.close();
            stmt.close();

            return hostCount;
        } catch (SQLException e) {
            closeConnection();
            throw new DbException("Error in database query in getHostCountB: " + e.getMessage());
        }
    }

  /* getHostCountA */
  public int countUserHosts(String userId) throws DbException {
    ResultSet rs;
    Statement stmt;

    int hostCount;

    try {
      // Counts the hosts owned by the user, the same set that getHosts(userId, ...) pages over.
      String sql = "SELECT COUNT(*) FROM HOSTS WHERE USER_ID = '" + inputReplace(userId) + "'";

      if (debug) System.out.println(sql + "\n");
      stmt = connection.createStatement();
      rs = stmt.executeQuery(sql);

      rs.next();
      hostCount = rs.getInt(1);

      rs.close();
      stmt.close();

      return hostCount;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getHostCountA: " + e.getMessage());
    }
  }

  /* getHostCount */
  public int getHostCount(String masterUser, String userId) throws DbException {
    ResultSet rs;
    Statement stmt;

    int hostCount;

    try {
      // Counts the USER_HOST links for one user under one master user.
      String sql = "SELECT COUNT(*) FROM USER_HOST WHERE USER_ID = '" + inputReplace(userId) +"'" + " AND MASTER_USER='"+inputReplace(masterUser)+"'";

      if (debug) System.out.println(sql + "\n");
      stmt = connection.createStatement();
      rs = stmt.executeQuery(sql);

      rs.next();
      hostCount = rs.getInt(1);

      rs.close();
      stmt.close();

      return hostCount;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getHostCount: " + e.getMessage());
    }
  }

  /* getHostCount */
  public int getHostCount(String masterUser, String userId, String hostId) throws DbException {
    ResultSet rs;
    Statement stmt;

    int hostCount;

    try {
      // Adding the host id narrows the count to one link, so the result shows whether that host is
      // assigned. assignHost deletes before it inserts, so for links it creates this count is 0 or
      // 1.
      String sql = "SELECT COUNT(*) FROM USER_HOST WHERE USER_ID = '" + inputReplace(userId) +"'" + " AND MASTER_USER='"+inputReplace(masterUser)+"' AND HOST_ID='"+inputReplace(hostId)+"'";

      if (debug) System.out.println(sql + "\n");
      stmt = connection.createStatement();
      rs = stmt.executeQuery(sql);

      rs.next();
      hostCount = rs.getInt(1);

      rs.close();
      stmt.close();

      return hostCount;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getHostCount: " + e.getMessage());
    }
  }

  /* getLogCount */
  public int getLogCount(String userId) throws DbException {
    ResultSet rs;
    Statement stmt;

    int logCount;

    try {
      // Counts all LOGS rows for the user, the same rows that getLogs(userId, ...) pages over.
      String sql = "SELECT COUNT(*) FROM LOGS WHERE USER_ID = '" + inputReplace(userId) + "'";

      if (debug) System.out.println(sql + "\n");
      stmt = connection.createStatement();
      rs = stmt.executeQuery(sql);

      rs.next();
      logCount = rs.getInt(1);

      rs.close();
      stmt.close();

      return logCount;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getLogCount: " + e.getMessage());
    }
  }

  /* getServerCount */
  public int getServerCount() throws DbException {
    ResultSet rs;
    Statement stmt;

    int serverCount;

    try {
      String sql = "SELECT COUNT(*) FROM SERVERS";

      if (debug) System.out.println(sql + "\n");
      stmt = connection.createStatement();
      rs = stmt.executeQuery(sql);

      rs.next();
      serverCount = rs.getInt(1);

      rs.close();
      stmt.close();

      return serverCount;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getServerCount: " + e.getMessage());
    }
  }

  /* getServerCount */
  public int getServerCount(String serverType) throws DbException {
    ResultSet rs;
    Statement stmt;

    int serverCount;

    try {
      // Matches exactly one type, unlike the IN-list filter in getServers.
      String sql = "SELECT COUNT(*) FROM SERVERS WHERE SERVER_TYPE = '" + inputReplace(serverType) + "'";

      if (debug) System.out.println(sql + "\n");
      stmt = connection.createStatement();
      rs = stmt.executeQuery(sql);

      rs.next();
      serverCount = rs.getInt(1);

      rs.close();
      stmt.close();

      return serverCount;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getServerCount: " + e.getMessage());
    }
  }

  /* getMaxHostPerUser */
  public int getMaxHostPerUser() throws DbException {
    ResultSet rs;
    Statement stmt;

    int count = 0;

    try {
      // Groups hosts by owner and sorts the counts in descending order, so the first row holds the
      // largest per-user count. With no hosts there is no row, and 0 is returned.
      String sql = "SELECT COUNT(*) CNT FROM HOSTS GROUP BY USER_ID ORDER BY CNT DESC";

      if (debug) System.out.println(sql + "\n");
      stmt = connection.createStatement();
      rs = stmt.executeQuery(sql);

      if (rs.next()) {
        count = rs.getInt(1);
      }

      rs.close();
      stmt.close();

      return count;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getMaxHostPerUser: " + e.getMessage());
    }
  }

  /* getNextHostId: reads the sequence and increments it */
  public synchronized String getNextId() throws DbException {

    // The method is synchronized on this object, so two threads sharing it cannot both read the
    // same counter value before either increments it.
    ResultSet rs;
    Statement stmt;

    try {
      stmt = connection.createStatement();

      String sql = "SELECT SEQUENCE_ID FROM SEQUENCE";

      if (debug) System.out.println(sql + "\n");
      rs = stmt.executeQuery(sql);

      int s = 0;
      // If SEQUENCE is empty, next() returns false and getInt then fails; that failure surfaces as
      // a DbException.
      rs.next();
      s = rs.getInt(1);

      String sql2 = "UPDATE SEQUENCE SET SEQUENCE_ID = SEQUENCE_ID + 1";

      if (debug) System.out.println(sql2 + "\n");
      // Running the update on the same statement closes rs, which is why the value was read before
      // this call.
      stmt.executeUpdate(sql2);

      rs.close();
      stmt.close();

      StringBuffer sb = new StringBuffer("");
      // The returned id is the old value plus one, which matches the new stored value. A stored 41
      // becomes 42 in the table and is returned as "42".
      sb.append(s + 1);

      return sb.toString();
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getNextHostId: " + e.getMessage());
    }
  }

  /* update functions */

  /* assignServers */
  public void assignServers(String groupId, ArrayList serverIds) throws DbException {
    Statement stmt;

    try {
      // Deleting first makes the call a full replacement: afterwards the group is linked only to
      // the listed servers, and an empty list leaves it with none.
      String sql0 = "DELETE FROM GROUP_SERVER WHERE GROUP_ID='" + inputReplace(groupId) + "'";
      if (debug) System.out.println(sql0 + "\n");
      stmt = connection.createStatement();

      stmt.executeUpdate(sql0);
      stmt.close();

      String sql = "INSERT INTO GROUP_SERVER (GROUP_ID, SERVER_ID) VALUES ('" + inputReplace(groupId) + "', ?)";
      if (debug) System.out.println(sql + "\n");
      PreparedStatement ps = connection.prepareStatement(sql);

      // All inserts go in one batch through a single prepared statement. The group id is fixed in
      // the SQL text, and each server id is bound in turn.
      for (int i = 0; i < serverIds.size(); i++) {
        ps.setString(1, (String) serverIds.get(i));
        ps.addBatch();
      }
      ps.executeBatch();
      ps.close();
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in assignServers: " + e.getMessage());
    }
  }

  /* assign groups to a user, always including the public group */
  public void assignGroups(String userId, ArrayList groupIds) throws DbException {
    Statement stmt;

    try {
      String sql0 = "DELETE FROM USER_GROUP WHERE USER_ID='" + inputReplace(userId) + "'";
      if (debug) System.out.println(sql0 + "\n");
      stmt = connection.createStatement();
      stmt.executeUpdate(sql0);

      // The id of the group named public is appended to the caller's own list, so that list
      // changes as a side effect. If no such group exists, nothing is added.
      String sqlX = "SELECT GROUP_ID FROM GROUPS WHERE GROUP_NAME = 'public'";
      if (debug) System.out.println(sqlX + "\n");
      // The query can reuse stmt after the delete, because executeUpdate left no result set open
      // on it.
      ResultSet rs = stmt.executeQuery(sqlX);
      if (rs.next()) {
        groupIds.add(rs.getString(1));
      }
      rs.close();
      stmt.close();

      String sql = "INSERT INTO USER_GROUP (USER_ID, GROUP_ID) VALUES ('" + inputReplace(userId) + "', ?)";
      if (debug) System.out.println(sql + "\n");
      PreparedStatement ps = connection.prepareStatement(sql);

      for (int i = 0; i < groupIds.size(); i++) {
        ps.setString(1, (String) groupIds.get(i));
        ps.addBatch();
      }
      ps.executeBatch();
      ps.close();
      return;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in assignHost: " + e.getMessage());
    }
  }

  /* assignGroup */
  public void assignGroup(String userId, String groupId) throws DbException {
    String sql;
    Statement stmt;

    try {

      // Replaces every membership of the user with this single group.
      sql = "DELETE FROM USER_GROUP WHERE USER_ID='" + inputReplace(userId) + "'";
      stmt = connection.createStatement();

      stmt.executeUpdate(sql);

      sql = "INSERT INTO USER_GROUP (USER_ID, GROUP_ID) VALUES ('" + inputReplace(userId) + "','" + inputReplace(groupId) + "')";
      stmt.executeUpdate(sql);

      stmt.close();
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in assignGroup: " + e.getMessage());
    }
  }
  
  /* assignUsers */
  public void assignUsers(String groupId, ArrayList userIds) throws DbException {
    PreparedStatement ps;

    try {
      // Only adds rows. Existing memberships of the group are kept, and nothing is deleted first.
      String sql = "INSERT INTO USER_GROUP (USER_ID, GROUP_ID) VALUES (?, '" + inputReplace(groupId) + "')";
      if (debug) System.out.println(sql + "\n");
      ps = connection.prepareStatement(sql);

      for (int i = 0; i < userIds.size(); i++) {
        ps.setString(1, (String) userIds.get(i));
        ps.addBatch();
      }

      ps.executeBatch();
      ps.close();
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in assignUssers: " + e.getMessage());
    }
  }

  /* remove users from a group */
  public void unAssignUsers(String groupId, ArrayList userIds) throws DbException {
    Statement stmt;

    // An empty list returns early, because the SQL below always contains at least one placeholder.
    if (userIds.size() == 0) {
      return;
    }

    try {
      StringBuffer sb = new StringBuffer("DELETE FROM USER_GROUP WHERE GROUP_ID = '");
      sb.append(inputReplace(groupId) + "' AND USER_ID IN (?");

      // Adds one placeholder per user after the first, matching the bind loop below.
      for (int i = 1; i < userIds.size(); i++) {
        sb.append(",?");
      }
      sb.append(")");

      if (debug) System.out.println(sb.toString() + "\n");
      PreparedStatement ps = connection.prepareStatement(sb.toString());
      for (int i = 0; i < userIds.size(); i++) {
        ps.setString(i + 1, (String) userIds.get(i));
      }
      stmt = ps;

      ps.executeUpdate();
      stmt.close();
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in assignUssers: " + e.getMessage());
    }
  }

  /* assignHost */
  public void assignHost(String userId, String hostId, String masterUser) throws DbException {
    Statement stmt;

    try {
      // Removing any existing link for this user and host first keeps one row per pair. The insert
      // then records the current master user.
      String sql0 = "DELETE FROM USER_HOST WHERE USER_ID='" + inputReplace(userId) + "'" + " AND HOST_ID='" + hostId + "'";
      if (debug) System.out.println(sql0 + "\n");
      stmt = connection.createStatement();
      stmt.executeUpdate(sql0);

      String sql = "INSERT INTO USER_HOST (USER_ID, HOST_ID, MASTER_USER) VALUES ('" + inputReplace(userId) + "', '" + hostId + "', '" + inputReplace(masterUser) + "')";
      if (debug) System.out.println(sql + "\n");
      stmt.executeUpdate(sql);

      stmt.close();
    }
    catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in assignHost: " + e.getMessage());
    }
  }

  /* unAssignHostA */
  public void unAssignHost(String userId) throws DbException {
    String sql = "";
    Statement stmt;

    try {
      // Removes every host link held by the user.
      sql = "DELETE FROM USER_HOST WHERE USER_ID='" + userId + "'";
      if (debug) System.out.println(sql + "\n");
      stmt = connection.createStatement();

      stmt.executeUpdate(sql);
      stmt.close();
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in unAssignHostA: " + e.getMessage());
    }
  }

  /* unAssignHostB */
  public void unAssignHost(String userId, String hostId) throws DbException {
    String sql = "";
    Statement stmt;

    try {
      // Removes a single user-host link and leaves the user's other links in place.
      sql = "DELETE FROM USER_HOST WHERE USER_ID='" + inputReplace(userId) + "' AND HOST_ID='" + hostId + "'";
      if (debug) System.out.println(sql + "\n");
      stmt = connection.createStatement();

      stmt.executeUpdate(sql);
      stmt.close();
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in unAssignHostB: " + e.getMessage());
    }
  }

  /* assignFavorite */
  public void assignFavorite(String userId, String favoriteId) throws DbException {
    String sql = "";
    Statement stmt;

    try {

      // Delete-then-insert keeps one link row per user and favorite, so calling it twice still
      // leaves one row.
      sql = "DELETE FROM USER_FAVORITE WHERE USER_ID='" + inputReplace(userId) + "' AND FAVORITE_ID='" + favoriteId + "'";
      stmt = connection.createStatement();

      stmt.executeUpdate(sql);

      sql = "INSERT INTO USER_FAVORITE (USER_ID, FAVORITE_ID) VALUES ('" + inputReplace(userId) + "', '" + favoriteId + "')";
      stmt.executeUpdate(sql);

      stmt.close();
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in assignFavorite: " + e.getMessage());
    }
  }

  /* unAssignFavorite */
  public void unAssignFavorite(String userId) throws DbException {
    String sql = "";
    Statement stmt;

    try {

      // Clears all of the user's favorite links; the FAVORITES rows themselves stay.
      sql = "DELETE FROM USER_FAVORITE WHERE USER_ID='" + inputReplace(userId) + "'";
      stmt = connection.createStatement();

      stmt.executeUpdate(sql);
      stmt.close();
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in unAssignFavorite: " + e.getMessage());
    }
  }

  /* assignBookmark */
  public void assignBookmark(String groupId, String bookmarkId) throws DbException {
    String sql = "";
    Statement stmt;

    try {

      // Delete-then-insert keeps one link row per group and bookmark, so repeated calls leave a
      // single row.
      sql = "DELETE FROM GROUP_BOOKMARK WHERE GROUP_ID='" + inputReplace(groupId) + "' AND BOOKMARK_ID='" + bookmarkId + "'";
      stmt = connection.createStatement();

      stmt.executeUpdate(sql);

      sql = "INSERT INTO GROUP_BOOKMARK (GROUP_ID, BOOKMARK_ID) VALUES ('" + inputReplace(groupId) + "', '" + bookmarkId + "')";
      stmt.executeUpdate(sql);

      stmt.close();
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in assignBookmark: " + e.getMessage());
    }
  }

  /* unAssignBookmark */
  public void unAssignBookmark(String groupId) throws DbException {
    String sql = "";
    Statement stmt;

    try {

      // Clears all of the group's bookmark links; the BOOKMARKS rows themselves stay.
      sql = "DELETE FROM GROUP_BOOKMARK WHERE GROUP_ID='" + inputReplace(groupId) + "'";
      stmt = connection.createStatement();

      stmt.executeUpdate(sql);
      stmt.close();
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in unAssignBookmark: " + e.getMessage());
    }
  }

  /* save functions */

  /* saveUser */
  public void saveUser(UserInfo userInfo) throws DbException {
    String sql;
    PreparedStatement ps;

    try {
      // A missing or empty user number gets a new one from getNextId. The number is written back
      // into userInfo, so the caller sees which number was used.
      String userNo = userInfo.getValue(0);
      if ((userNo == null) || (userNo.length() == 0)) {
        userNo = getNextId();
        userInfo.setValue(0, userNo);
      }

      // The login id is escaped here and then used both for the existence check and as a bound
      // value.
      String userId = inputReplace(userInfo.getValue(1));

      // Keeps the timestamp from the object when present; otherwise uses the current time
      // formatted with the inherited DATE_FORMAT.
      String modifyTime = userInfo.getValue(19);
      if ((modifyTime == null) || (modifyTime.length() == 0)) {
        modifyTime = DATE_FORMAT.format(new Date());
      }

      // This value is always the current time, so an UPDATE rewrites it as well.
      String createTime = DATE_FORMAT.format(new Date());

      boolean isInsert = true;
      // An existing row with this login id turns the save into an UPDATE; otherwise a new row is
      // inserted.
      UserInfo oldUserInfo = getUser(userId);

      if (oldUserInfo != null) {
        isInsert = false;
      }

      if (isInsert) {
        sql = "INSERT INTO USERS (USER_NO,USER_ID,PASSWORD,LAST_NAME,FIRST_NAME,MIDDLE_NAME,EMAIL,PHONE,EXPIRATION,QUESTION,ANSWER,USER_TYPE,AUTH_TYPE,MASTER_USER,USER_PRIVILEGES,USER_SOURCE,CERTIFICATE,HARDWARE_BINDING,ACTIVE,CREATE_TIME,MODIFY_TIME) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }
      else {
        // The UPDATE sets every column, including USER_ID itself, and selects the row by the
        // escaped login id.
        sql = "UPDATE USERS SET USER_NO=?,USER_ID=?,PASSWORD=?,LAST_NAME=?,FIRST_NAME=?,MIDDLE_NAME=?,EMAIL=?,PHONE=?,EXPIRATION=?,QUESTION=?,ANSWER=?,USER_TYPE=?,AUTH_TYPE=?,MASTER_USER=?,USER_PRIVILEGES=?,USER_SOURCE=?,CERTIFICATE=?,HARDWARE_BINDING=?,ACTIVE=?,CREATE_TIME=?,MODIFY_TIME=? WHERE USER_ID='" + userId + "'";
      }

      ps = connection.prepareStatement(sql);
      // Parameters 1 to 21 follow the column list. Object values 2 to 18 map one-to-one onto
      // parameters 3 to 19.
      ps.setString(1,userNo);
      ps.setString(2, userId);
      ps.setString(3, userInfo.getValue(2));
      ps.setString(4, userInfo.getValue(3));
      ps.setString(5, userInfo.getValue(4));
      ps.setString(6, userInfo.getValue(5));
      ps.setString(7, userInfo.getValue(6));
      ps.setString(8, userInfo.getValue(7));
      ps.setString(9, userInfo.getValue(8));
      ps.setString(10, userInfo.getValue(9));
      ps.setString(11, userInfo.getValue(10));
      ps.setString(12, userInfo.getValue(11));
      ps.setString(13, userInfo.getValue(12));
      ps.setString(14, userInfo.getValue(13));
      ps.setString(15, userInfo.getValue(14));
      ps.setString(16, userInfo.getValue(15));
      ps.setString(17, userInfo.getValue(16));
      ps.setString(18, userInfo.getValue(17));
      ps.setString(19, userInfo.getValue(18));
      ps.setString(20, modifyTime);
      ps.setString(21, createTime);

      ps.executeUpdate();
      ps.close();
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in saveUser: " + e.getMessage());
    }
  }

  /* saveGroup */
  public void saveGroup(GroupInfo groupInfo) throws DbException {
    String sql;
    PreparedStatement ps;

    try {
      // The escaped group id is used both for the lookup and as the first bound value.
      String groupId = inputReplace(groupInfo.getValue(0));

      String modifyTime = groupInfo.getValue(6);
      if ((modifyTime == null) || (modifyTime.length() == 0)) {
        modifyTime = DATE_FORMAT.format(new Date());
      }

      String createTime = DATE_FORMAT.format(new Date());

      boolean isInsert = true;

      // getGroup with this id decides whether the save is an INSERT or an UPDATE.
      GroupInfo oldGroupInfo = getGroup(groupId);
      if ((oldGroupInfo != null) && (!"".equals(oldGroupInfo))) {
        isInsert = false;
      }

      if (isInsert) {
        sql = "INSERT INTO GROUPS (GROUP_ID,GROUP_NAME,GROUP_DESCRIPTION,GROUP_TYPE,GROUP_FEATURE,STATUS,CREATE_TIME,MODIFY_TIME) VALUES (?,?,?,?,?,?,?,?)";
      }
      else {
        sql = "UPDATE GROUPS SET GROUP_ID=?,GROUP_NAME=?,GROUP_DESCRIPTION=?,GROUP_TYPE=?,GROUP_FEATURE=?,STATUS=?,CREATE_TIME=?,MODIFY_TIME=? WHERE GROUP_ID='" + groupId + "'";
      }

      if (debug) System.out.println("Save Group: " + sql + "\n");
      ps = connection.prepareStatement(sql);

      // Values 1 to 5 of the group fill parameters 2 to 6, and the two timestamps fill parameters
      // 7 and 8.
      ps.setString(1, groupId);
      ps.setString(2, groupInfo.getValue(1));
      ps.setString(3, groupInfo.getValue(2));
      ps.setString(4, groupInfo.getValue(3));
      ps.setString(5, groupInfo.getValue(4));
      ps.setString(6, groupInfo.getValue(5));
      ps.setString(7, modifyTime);
      ps.setString(8, createTime);

      ps.executeUpdate();
      ps.close();
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in saveGroup: " + e.getMessage());
    }
  }

  /* saveHost */
  public void saveHost(HostInfo hostInfo) throws DbException {
    String sql;
    PreparedStatement ps;

    try {
      String hostId = inputReplace(hostInfo.getValue(0));

      String modifyTime = hostInfo.getValue(18);
      if ((modifyTime == null) || (modifyTime.length() == 0)) {
        modifyTime = DATE_FORMAT.format(new Date());
      }

      String createTime = DATE_FORMAT.format(new Date());

      boolean isInsert = true;
      // getHost binds the id as a parameter, so existence is checked against the escaped id
      // exactly as it will be written.
      HostInfo oldHostInfo = getHost(hostId);
      if (oldHostInfo != null) {
        isInsert = false;
      }

      if (isInsert) {
        sql = "INSERT INTO HOSTS (HOST_ID,HOST_NAME,HOST_DESC,USER_ID,IP,MAC_ADDRESS,URL,HOST_SECRET,HOST_TYPE,SCREEN_WIDTH,SCREEN_HEIGHT,BEHIND_FIREWALL,SESSION_ID,SECRET_KEY,EXTRA_INA,CONNECTED,STATUS,ACTIVE,CREATE_TIME,MODIFY_TIME) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }
      else {
        sql = "UPDATE HOSTS SET HOST_ID=?,HOST_NAME=?,HOST_DESC=?,USER_ID=?,IP=?,MAC_ADDRESS=?,URL=?,HOST_SECRET=?,HOST_TYPE=?,SCREEN_WIDTH=?,SCREEN_HEIGHT=?,BEHIND_FIREWALL=?,SESSION_ID=?,SECRET_KEY=?,EXTRA_INA=?,CONNECTED=?,STATUS=?,ACTIVE=?,CREATE_TIME=?,MODIFY_TIME=? WHERE HOST_ID='" + hostId + "'";
      }
      ps = connection.prepareStatement(sql);

      ps.setString(1, hostId);
      ps.setString(2, hostInfo.getValue(1));
      ps.setString(3, hostInfo.getValue(2));
      ps.setString(4, hostInfo.getValue(3));
      ps.setString(5, hostInfo.getValue(4));
      ps.setString(6, hostInfo.getValue(5));
      ps.setString(7, hostInfo.getValue(6));
      ps.setString(8, hostInfo.getValue(7));
      ps.setString(9, hostInfo.getValue(8));
      // Screen width and height are parsed to int. A blank or non-numeric value throws
      // NumberFormatException, which is not an SQLException, so it reaches the caller without the
      // connection being closed.
      ps.setInt(10, Integer.parseInt(hostInfo.getValue(9)));
      ps.setInt(11, Integer.parseInt(hostInfo.getValue(10)));
      ps.setString(12, hostInfo.getValue(11));
      ps.setString(13, hostInfo.getValue(12));
      ps.setString(14, hostInfo.getValue(13));
      ps.setString(15, hostInfo.getValue(14));
      ps.setString(16, hostInfo.getValue(15));
      ps.setString(17, hostInfo.getValue(16));
      ps.setString(18, hostInfo.getValue(17));
      ps.setString(19, modifyTime);
      ps.setString(20, createTime);

      ps.executeUpdate();
      ps.close();
    }
    catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in saveHost: " + e.getMessage());
    }
  }

  /* saveFavorite */
  public void saveFavorite(FavoriteInfo favoriteInfo) throws DbException {
    String sql;
    PreparedStatement ps;

    try {
      String favoriteId = favoriteInfo.getValue(0);

      boolean isInsert = true;
      // getFavorite decides the branch. The id is bound as given and is escaped only inside the
      // UPDATE's WHERE text.
      FavoriteInfo oldLinkInfo = getFavorite(favoriteId);
      if (oldLinkInfo != null) {
        isInsert = false;
      }

      if (isInsert) {
        sql = "INSERT INTO FAVORITES (FAVORITE_ID,FAVORITE_NAME,FAVORITE_URL) VALUES (?,?,?)";
      }
      else {
        sql = "UPDATE FAVORITES SET FAVORITE_ID=?,FAVORITE_NAME=?,FAVORITE_URL=? WHERE FAVORITE_ID='" + inputReplace(favoriteId) + "'";
      }

      ps = connection.prepareStatement(sql);
      ps.setString(1, favoriteId);
      ps.setString(2, favoriteInfo.getValue(1));
      ps.setString(3, favoriteInfo.getValue(2));

      ps.executeUpdate();
      ps.close();
    }
    catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in saveFavorite: " + e.getMessage());
    }
  }

  /* saveBookmark */
  public void saveBookmark(BookmarkInfo bookmarkInfo) throws DbException {
    String sql;
    PreparedStatement ps;

    try {
      String bookmarkId = bookmarkInfo.getValue(0);

      boolean isInsert = true;
      // getBookmark decides the branch. The id is bound as given and is escaped only inside the
      // UPDATE's WHERE text.
      BookmarkInfo oldBookmarkInfo = getBookmark(bookmarkId);
      if (oldBookmarkInfo != null) {
        isInsert = false;
      }

      if (isInsert) {
        sql = "INSERT INTO BOOKMARKS (BOOKMARK_ID,BOOKMARK_NAME,BOOKMARK_URL) VALUES (?,?,?)";
      }
      else {
        sql = "UPDATE BOOKMARKS SET BOOKMARK_ID=?,BOOKMARK_NAME=?,BOOKMARK_URL=? WHERE BOOKMARK_ID='" + inputReplace(bookmarkId) + "'";
      }

      ps = connection.prepareStatement(sql);
      ps.setString(1, bookmarkId);
      ps.setString(2, bookmarkInfo.getValue(1));
      ps.setString(3, bookmarkInfo.getValue(2));

      ps.executeUpdate();
      ps.close();
    }
    catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in saveBookmark: " + e.getMessage());
    }
  }

  /* saveLog */
  public void saveLog(LogInfo log) throws DbException {
    String sql;
    Statement stmt;

    try {
      StringBuffer sb = new StringBuffer();
      // The user id is spliced in escaped, while host id, remote address, visit time and event are
      // bound to parameters 1 to 4 from values 1 to 4 of the log.
      sb.append("INSERT INTO LOGS (USER_ID, HOST_ID, REMOTE_IP, VISIT_TIME, EVENT)");
      sb.append(" VALUES ('");
      sb.append(inputReplace(log.getValue(0)));
      sb.append("', ?, ?, ?, ?)");
      sql = sb.toString();

      // only write when DB logging is enabled
      String enableDBLog = SystemConfig.getSetting("ENABLE_DB_LOG");
      // Logging is on for any setting other than missing, empty, N or 0, so values such as Y or 1
      // enable it. When logging is off, the method returns without touching the database.
      if ((enableDBLog != null) && (!"".equals(enableDBLog)) && 
          (!"N".equals(enableDBLog)) && (!"0".equals(enableDBLog))) {
        if (debug) System.out.println("Save Log: " + sql + "\n");
        PreparedStatement ps = connection.prepareStatement(sql);
        ps.setString(1, log.getValue(1));
        ps.setString(2, log.getValue(2));
        ps.setString(3, log.getValue(3));
        ps.setString(4, log.getValue(4));
        stmt = ps;
        ps.executeUpdate();
        stmt.close();
      }
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in saveLog: " + e.getMessage());
    }
  }

  /* saveServer */
  public void saveServer(ServerInfo serverInfo) throws DbException {
    String sql;
    PreparedStatement ps;

    try {
      String serverId = inputReplace(serverInfo.getValue(0));
      // The port defaults to -1 when value 5 is blank, so "22" is stored as 22 and an empty string
      // as -1. Non-numeric text throws NumberFormatException, which is not caught here.
      int nPort=-1;
      {
        String strPort=serverInfo.getValue(5);
        if ((strPort!=null) && (strPort.length()>0)) {
          nPort=Integer.parseInt(strPort);
        }
      }
      boolean isInsert = true;
      // getServer with the escaped id decides between INSERT and UPDATE.
      ServerInfo oldServerInfo = getServer(serverId);
      if ((oldServerInfo != null) && (!"".equals(oldServerInfo))) {
        isInsert = false;
      }

      if (isInsert) {
        sql = "INSERT INTO SERVERS (SERVER_ID,SERVER_NAME,SERVER_TYPE,SERVER_DESC,SERVER_URL,SERVER_PORT,SERVER_URI,SERVER_KEY,PUBLIC_ACCESS,STATUS,EXTRA_INFO) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      } else {
        sql = "UPDATE SERVERS SET SERVER_ID=?,SERVER_NAME=?,SERVER_TYPE=?,SERVER_DESC=?,SERVER_URL=?,SERVER_PORT=?,SERVER_URI=?,SERVER_KEY=?,PUBLIC_ACCESS=?,STATUS=?,EXTRA_INFO=? WHERE SERVER_ID='" + serverId + "'";
      }

      if (debug) System.out.println("Save Server: " + sql + "\n");
      ps = connection.prepareStatement(sql);

      // The port is bound as an int at position 6; every other value is bound as a string in
      // column order.
      ps.setString(1, serverId);
      ps.setString(2, serverInfo.getValue(1));
      ps.setString(3, serverInfo.getValue(2));
      ps.setString(4, serverInfo.getValue(3));
      ps.setString(5, serverInfo.getValue(4));
      ps.setInt(6, nPort);
      ps.setString(7, serverInfo.getValue(6));
      ps.setString(8, serverInfo.getValue(7));
      ps.setString(9, serverInfo.getValue(8));     
      ps.setString(10, serverInfo.getValue(9));
      ps.setString(11, serverInfo.getValue(10));
      
      ps.executeUpdate();
      ps.close();
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in saveLog: " + e.getMessage());
    }
  }

  /* saveUserHardware */
  public void saveUserHardware(UserHardware userHardware) throws DbException {
    String sql;
    PreparedStatement ps;

    try {
      String userNo = userHardware.getValue(0);
      String hardwareId = inputReplace(userHardware.getValue(1));
      String status = userHardware.getValue(2);
      // A supplied creation time is kept; otherwise the current time is used. Re-saving with the
      // stored value therefore preserves the original time.
      String createTime = userHardware.getValue(3);

      if ((createTime == null) || (createTime.length() == 0)) {
        createTime = DATE_FORMAT.format(new Date());
      }

      boolean isInsert = true;

      // The user number and hardware id together identify the row. When the row exists, the key
      // columns are rewritten with the same values, so in effect only STATUS and CREATE_TIME
      // change.
      UserHardware oldUserHardware = getUserHardware(userNo, hardwareId);
      if (oldUserHardware != null) {
        isInsert = false;
      }

      if (isInsert) {
        sql = "INSERT INTO USER_HARDWARE (USER_NO,HARDWARE_ID,STATUS,CREATE_TIME) VALUES (?,?,?,?)";
      }
      else {
        sql = "UPDATE USER_HARDWARE SET USER_NO=?,HARDWARE_ID=?,STATUS=?,CREATE_TIME=? WHERE USER_NO='"+inputReplace(userNo)+"' AND HARDWARE_ID='"+inputReplace(hardwareId)+"'";
      }

      if (debug) System.out.println("Save User Hardware: " + sql + "\n");
      ps = connection.prepareStatement(sql);

      ps.setString(1, userNo);
      ps.setString(2, hardwareId);
      ps.setString(3, status);
      ps.setString(4, createTime);

      // execute is used instead of executeUpdate; for an INSERT or UPDATE the effect is the same.
      ps.execute();
      ps.close();
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in saveUserHardware: " + e.getMessage());
    }
  }
  
  /* saveUserServer */
  public void saveUserServer(UserServer userServer) throws DbException {
    String sql;
    PreparedStatement ps;

    try {
      String userNo = userServer.getValue(0);
      String serverId = inputReplace(userServer.getValue(1));
      String ssoUser = userServer.getValue(2);
      String ssoPwd = userServer.getValue(3);

      boolean isInsert = true;
      // There is one row per user number and server id, and saving an existing pair overwrites its
      // SSO user and password.
      UserServer oldUserServer = getUserServer(userNo, serverId);
      if (oldUserServer != null) {
        isInsert = false;
      }

      if (isInsert) {
        sql = "INSERT INTO USER_SERVER (USER_NO,SERVER_ID,SSO_USER,SSO_PWD) VALUES (?,?,?,?)";
      }
      else {
        sql = "UPDATE USER_SERVER SET USER_NO=?,SERVER_ID=?,SSO_USER=?,SSO_PWD=? WHERE USER_NO='"+inputReplace(userNo)+"' AND SERVER_ID='"+serverId+"'";
      }

      if (debug) System.out.println("Save User Server: " + sql + "\n");
      ps = connection.prepareStatement(sql);

      ps.setString(1, userNo);
      ps.setString(2, serverId);
      ps.setString(3, ssoUser);
      ps.setString(4, ssoPwd);

      ps.execute();
      ps.close();
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in saveUserServer: " + e.getMessage());
    }
  }
  
  /* delete functions */

  /* deleteUser */
  public void deleteUser(String userId) throws DbException {
    String sql = "";
    Statement stmt;

    try {
      // The id is escaped once here and reused in every statement below.
      userId = inputReplace(userId);

      // Links are removed first: USER_HOST rows where this user is the master, then rows where the
      // user is the assignee, then group memberships.
      sql = "DELETE FROM USER_HOST WHERE MASTER_USER = '" + userId + "'";
      if (debug) System.out.println(sql + "\n");
      stmt = connection.createStatement();
      stmt.executeUpdate(sql);

      sql = "DELETE FROM USER_HOST WHERE USER_ID = '" + userId + "'";
      if (debug) System.out.println(sql + "\n");
      stmt.executeUpdate(sql);

      sql = "DELETE FROM USER_GROUP WHERE USER_ID = '" + userId + "'";
      if (debug) System.out.println(sql + "\n");
      stmt.executeUpdate(sql);

      // Hosts the user owns are deleted next, then the users whose MASTER_USER is this user, and
      // finally the user's own row.
      sql = "DELETE FROM HOSTS WHERE USER_ID = '" + userId + "'";
      if (debug) System.out.println(sql + "\n");
      stmt.executeUpdate(sql);

      sql = "DELETE FROM USERS WHERE MASTER_USER = '" + userId + "'";
      if (debug) System.out.println(sql + "\n");
      stmt.executeUpdate(sql);

      sql = "DELETE FROM USERS WHERE USER_ID = '" + userId + "'";
      if (debug) System.out.println(sql + "\n");
      stmt.executeUpdate(sql);

      stmt.close();
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query deleteUser: " + e.getMessage());
    }
  }

  /* deleteGroup */
  public void deleteGroup(String groupId) throws DbException {
    String sql = "";
    Statement stmt;

    try {
      stmt = connection.createStatement();

      // Membership and server links are removed before the group row, each through executeWithId
      // with the id bound as a parameter.
      sql = "DELETE FROM USER_GROUP WHERE GROUP_ID = ?";
      if (debug) System.out.println(sql + "\n");
      executeWithId(sql, groupId);

      sql = "DELETE FROM GROUP_SERVER WHERE GROUP_ID = ?";
      if (debug) System.out.println(sql + "\n");
      executeWithId(sql, groupId);

      sql = "DELETE FROM GROUPS WHERE GROUP_ID = ?";
      if (debug) System.out.println(sql + "\n");
      executeWithId(sql, groupId);

      stmt.close();
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in deleteGroup: " + e.getMessage());
    }
  }

  /* deleteHost */
  public void deleteHost(String hostId) throws DbException {
    String sql;
    Statement stmt;

    try {
      // Links to the host are removed before the host row itself.
      sql = "DELETE FROM USER_HOST WHERE HOST_ID = '" + hostId + "'";
      if (debug) System.out.println(sql + "\n");
      stmt = connection.createStatement();
      stmt.executeUpdate(sql);

      sql = "DELETE FROM HOSTS WHERE HOST_ID = '" + hostId + "'";
      if (debug) System.out.println(sql + "\n");
      stmt.executeUpdate(sql);

      stmt.close();
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in deleteUser: " + e.getMessage());
    }
  }

  /* deleteServer */
  public void deleteServer(String serverId) throws DbException {
    String sql = "";
    Statement stmt;

    try {
      // The server row is deleted first, then its group links, using the same escaped id both
      // times.
      sql = "DELETE FROM SERVERS WHERE SERVER_ID = '" + inputReplace(serverId) + "'";
      if (debug) System.out.println(sql + "\n");
      stmt = connection.createStatement();
      stmt.executeUpdate(sql);

      sql = "DELETE FROM GROUP_SERVER WHERE SERVER_ID = '" + inputReplace(serverId) + "'";
      if (debug) System.out.println(sql + "\n");
      stmt.executeUpdate(sql);

      stmt.close();
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in deleteServer: " + e.getMessage());
    }
  }

  /* deleteFavorite */
  public void deleteFavorite(String favoriteId) throws DbException {
    String sql = "";
    Statement stmt;

    try {
      // Removes the favorite, then every user's link to it.
      sql = "DELETE FROM FAVORITES WHERE FAVORITE_ID = '" + favoriteId + "'";

      stmt = connection.createStatement();

      stmt.executeUpdate(sql);

      sql = "DELETE FROM USER_FAVORITE WHERE FAVORITE_ID = '" + favoriteId + "'";
      stmt.executeUpdate(sql);

      stmt.close();
    }
    catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in deleteFavorite: " + e.getMessage());
    }
  }

  /* deleteBookmark */
  public void deleteBookmark(String bookmarkId) throws DbException {
    String sql = "";
    Statement stmt;

    try {

      stmt = connection.createStatement();

      // Removes the bookmark, then every group's link to it.
      sql = "DELETE FROM BOOKMARKS WHERE BOOKMARK_ID = '" + bookmarkId + "'";

      stmt.executeUpdate(sql);

      sql = "DELETE FROM GROUP_BOOKMARK WHERE BOOKMARK_ID = '" + bookmarkId + "'";
      stmt.executeUpdate(sql);

      stmt.close();
    }
    catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in deleteBookmark: " + e.getMessage());
    }
  }

  /* getFavoriteCount */
  public int getFavoriteCount(String favoriteId) throws DbException {
    ResultSet rs;
    Statement stmt;

    int favoriteCount;

    try {
      // Counts FAVORITES rows with this id; 0 means the id is not in use.
      String sql = "SELECT COUNT(*) FROM FAVORITES WHERE FAVORITE_ID = '" + favoriteId + "'";

      stmt = connection.createStatement();

      rs = stmt.executeQuery(sql);

      rs.next();
      favoriteCount = rs.getInt(1);

      rs.close();
      stmt.close();

      return favoriteCount;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getFavoriteCount: " + e.getMessage());
    }
  }

  /* getDnName */
  public ConfigInfo getDnNames() throws DbException {
    ResultSet rs;
    Statement stmt;

    ConfigInfo config = null;

    try {
      // Reads the version and CRL_NAMES columns; only the first CONFIG row is used, and the result
      // is null when CONFIG is empty. CRL_NAMES exists from schema version 11 onward.
      String sql = "SELECT VERSION, CRL_NAMES FROM CONFIG";

      stmt = connection.createStatement();

      rs = stmt.executeQuery(sql);

      if ((rs.next()) && (null != rs)) {
        config = new ConfigInfo(rs);
      }
      rs.close();
      stmt.close();

      return config;
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in getDnName: " + e.getMessage());
    }
  }

  /* storeCrlName */
  public void saveDnNames(ConfigInfo config) throws DbException {
    Statement stmt;

    try {
      stmt = connection.createStatement();
      // Value 1 of the config holds the names. The update has no WHERE clause, so it writes every
      // CONFIG row; checkUpdate creates one such row.
      String crlNames = config.getValue(1);
      String sql = "UPDATE CONFIG SET CRL_NAMES='" + inputReplace(crlNames) + "'";
      stmt.executeUpdate(sql);
      stmt.close();
    } catch (SQLException e) {
      closeConnection();
      throw new DbException("Error in database query in saveUserServer: " + e.getMessage());
    }
  }

  /**
   * Has no body, so it does not close the connection. In this class, only closeConnection closes
   * the connection, and only after a failure.
   */
  public void close() {
  }

  /**
   * Has no body, so calling it has no effect.
   */
  public void shutdown() {
  }
  

  /**
   * Runs SQL that has exactly one placeholder, binding id to it, then closes the prepared
   * statement. A failure throws SQLException to the caller, which then closes the connection.
   */
  private void executeWithId(String sql, String id) throws SQLException {
    PreparedStatement ps = connection.prepareStatement(sql);
    ps.setString(1, id);
    ps.executeUpdate();
    ps.close();
  }

  private void closeConnection() {
    try {
      // Errors while closing are ignored so the caller can still throw its own DbException.
      connection.close();
    }
    catch (SQLException e) {
    }

    // Clearing the inherited INSTANCE field drops the shared reference that pointed at this object
    // and its now-closed connection.
    INSTANCE = null;
  }

  /**
   * @param content contains varchar content which needs backslash(\) lookup
   * @return String
   */
  public String inputReplace(String content) {
    // Null and empty input both become an empty string, so callers never concatenate the text null
    // into SQL.
    if ((content == null) || (content.length() == 0))
      return "";

    // The Java literal is the replacement text \\' in which the doubled backslash stands for one
    // literal backslash. Each single quote therefore becomes \' and it's becomes it\'s.
    content = content.replaceAll("'", "\\\\'");
    // Trimming comes after escaping, so leading and trailing spaces are removed from every value
    // that passes through here.
    return content.trim();

  }

  public String inputReplace(String content,boolean b) {
		try{
			// The string's characters are turned back into bytes as ISO-8859-1 and decoded again
			// as GBK, which re-reads text whose GBK bytes were taken as ISO-8859-1 characters.
			content = new String(content.getBytes("ISO-8859-1"),"GBK");
		}catch(Exception e){e.printStackTrace();};
    // A null input makes getBytes throw. The exception is printed and caught above, and this check
    // then returns an empty string.
    if ((content == null) || (content.length() == 0))
      return "";

    content = content.replaceAll("'", "\\\\'");

    return content.trim();
  }

}
