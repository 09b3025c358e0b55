/*
 * Implements DatabaseManager's storage operations on one JDBC connection to an HSQLDB database. It
 * reads, counts, inserts, updates and deletes users, groups, hosts, servers, logs, favorites,
 * bookmarks, hardware bindings and per-user server rows, plus the link tables between them. The
 * connection is either passed in or opened from the configured URL; startServer can first launch
 * an embedded HSQLDB server, and checkUpdate should run after connecting so the tables and columns
 * the other methods name exist. Methods build SQL text and embed string values through
 * inputReplace, and each method that throws DbException calls releaseConnection first. Save
 * methods other than saveLog and saveDnNames look the row up first to choose INSERT or UPDATE.
 */
package com.zaldavex.vps.util.db;

import com.zaldavex.vps.util.SystemConfig;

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

public class HsqlDatabase
    extends DatabaseManager {
  /**
   * Loaded by the no-argument constructor through Class.forName so that DriverManager can find the
   * HSQLDB JDBC driver before getConnection is called.
   */
  public static final String DRIVER_CLASS = "org.hsqldb.jdbcDriver";
  /**
   * True when the configured URL names a file database or a server on localhost. Only then does
   * the no-argument constructor log in with a fixed user name and password, and only then does
   * shutdown send SHUTDOWN. It stays false for an object built from a passed-in connection.
   */
  private boolean localDatabase;

  /**
   * Wraps a connection that is already open; auto-commit is left as the caller set it and
   * localDatabase stays false, so shutdown on this object never issues SHUTDOWN.
   */
  HsqlDatabase(Connection connection) {
    this.connection = connection;
  }

  HsqlDatabase() throws SQLException, ClassNotFoundException {
    // Registers the driver class; a missing HSQLDB jar surfaces here as ClassNotFoundException to
    // the caller.
    Class.forName(DRIVER_CLASS);

    String url = SystemConfig.getAuthentication().getDatabaseConfig().getUrl();
    localDatabase = url.indexOf("jdbc:hsqldb:file:") >= 0
        || url.indexOf("jdbc:hsqldb:hsql://localhost") >= 0;

    if (localDatabase) {
      // Local databases are opened with an explicit user and password; the remote branch passes no
      // separate credentials, so whatever it needs must come from the URL itself.
      connection = DriverManager.getConnection(url,
                                               "sa", "");
    }
    else {
      connection = DriverManager.getConnection(url);
    }
    // Each statement commits as it runs. The upgrade steps and the delete-then-insert pairs below
    // depend on this rather than on explicit commits, so a failure between two statements leaves
    // the first one applied.
    connection.setAutoCommit(true);

  }

  /**
   * Starts an HSQLDB network server in this JVM that serves one database from files under the
   * servlet container's home directory. Call it before constructing an object whose URL names that
   * server.
   */
  public static void startServer() {
    // With catalina.home set to "/opt/tomcat" on a Unix system the database path becomes
    // "file:/opt/tomcat/data/db/vpsdb/"; if the property is unset, string concatenation puts the
    // text "null" in its place. The -no_system_exit option stops the server from calling
    // System.exit when it stops, which would end the whole JVM.
    String[] arg = new String[]{
        "-port",
        "4822",
        "-database.0",
        "file:" + System.getProperty("catalina" +
                                     ".home") + File.separator + "data"
        + File.separator + "db" + File.separator + "vpsdb" + File.separator,
        "-dbname.0",
        "vpsdb",
        "-silent",
        "true",
        "-no_system_exit",
        "true"
    };
    // Starts the server from the argument array just as its command-line entry point would.
    Server.main(arg);

    // give it a while to start up before attempting to connect
    try {
      // A fixed one-second wait that does not check whether the server is accepting connections
      // yet. An interruption throws InterruptedException, which the empty catch absorbs, so the
      // wait simply ends early.
      Thread.sleep(1000L);
    }
    catch (Exception e) {
    }
  }

  /**
   * Asks HSQLDB to write a checkpoint and defragment its files. Any SQLException is ignored and,
   * unlike the query methods, the connection is not released.
   */
  public void checkPoint() {
    Statement statement = null;
    try {
      statement = connection.createStatement();
      statement.executeQuery("CHECKPOINT DEFRAG").close();
      statement.close();
    }
    catch (SQLException e1) {

    }
  }

  /**
   * Reads the schema version stored in CONFIG. It returns 0 both when the table has no row and
   * when the query fails, for example because CONFIG does not exist yet; checkUpdate treats 0 as a
   * database that predates versioning. It does not call releaseConnection, so the connection stays
   * usable for the upgrade that follows.
   */
  protected int getDbVersion() {
    Statement statement = null;
    int versionTemp = 0;
    try {
      statement = connection.createStatement();
      ResultSet rs = statement.executeQuery("SELECT VERSION FROM CONFIG");
      if (rs.next()) {
        versionTemp = rs.getInt(1);
      }
      rs.close();
      statement.close();
    }
    catch (SQLException e1) {
    }
    return versionTemp;
  }

  /**
   * Brings the schema up to version 13 one step at a time. The blocks are not exclusive: each
   * tests oldVersion <= n, so every block from the stored version upward runs in order. With a
   * stored version of 9, the blocks for 9, 10, 11 and 12 run and CONFIG ends at 13; with 13 or
   * more nothing runs.
   */
  public void checkUpdate() throws DbException {
    // When a new block is appended, this number must rise with it, and that block must end by
    // setting VERSION to the same number.
    int newVersion = 13;
    int oldVersion = getDbVersion();

    System.out.println("DBVersion: " + oldVersion);

    // Don't do anything if already up to date
    if (oldVersion >= newVersion) {
      return;
    }

    // Do the updates as needed
    Statement statement = null;
    try {
      // One statement serves every step. Each block finishes by writing its target number into
      // CONFIG, so after a failure the stored version names the last block that completed.
      statement = connection.createStatement();

      // Version 0 stands for the schema before versioning: this block creates CONFIG with a single
      // row, then gives every existing user a USER_NO.
      if (oldVersion == 0) {
        statement.executeQuery(
            "CREATE CACHED TABLE CONFIG(VERSION SMALLINT)");
        statement.executeQuery("INSERT INTO CONFIG VALUES(0)");
        statement.executeQuery(
            "ALTER TABLE USERS ADD COLUMN USER_NO CHAR(20) BEFORE USER_ID");
        ResultSet rs =
            statement.executeQuery("SELECT USER_ID FROM USERS");
        // A second statement is needed because executing another query on statement would close rs
        // while the loop is still reading it.
        Statement sTemp = connection.createStatement();
        while (rs.next()) {
          String userId = rs.getString(1);
          // Each user gets a fresh number from getNextId, which advances the SEQUENCE table once
          // per row; the user id is quote-doubled because it is embedded in the SQL text.
          sTemp.executeQuery("UPDATE USERS SET USER_NO = '" + getNextId() + "' WHERE USER_ID = '" + inputReplace(userId) + "'");
        }
        sTemp.close();
        // The new SERVER_PORT column starts at 0, then the three named server types get their
        // usual ports; servers of any other type keep 0.
        statement.executeQuery("ALTER TABLE SERVERS ADD COLUMN SERVER_PORT INT DEFAULT 0 BEFORE SERVER_KEY");
        statement.executeQuery("UPDATE SERVERS SET SERVER_PORT=23 WHERE SERVER_TYPE='TELNET'");
        statement.executeQuery("UPDATE SERVERS SET SERVER_PORT=22 WHERE SERVER_TYPE='SSH'");
        statement.executeQuery("UPDATE SERVERS SET SERVER_PORT=3389 WHERE SERVER_TYPE='TERMINAL_SERVER'");
        statement.executeQuery("ALTER TABLE SERVERS ADD COLUMN SERVER_URI VARCHAR(250) BEFORE SERVER_KEY");
        statement.executeQuery("UPDATE CONFIG SET VERSION=1");
      }

      if (oldVersion <= 1) {
        statement.executeQuery("ALTER TABLE SERVERS ADD COLUMN PUBLIC_ACCESS CHAR(1) BEFORE STATUS");
        // Dropping and re-adding EXTRA_INFO changes its type to VARCHAR(2000) and leaves it null
        // in every existing row; without a BEFORE clause the re-added column goes at the end of
        // the table.
        statement.executeQuery("ALTER TABLE SERVERS DROP COLUMN EXTRA_INFO");
        statement.executeQuery("ALTER TABLE SERVERS ADD COLUMN EXTRA_INFO VARCHAR(2000)");
        statement.executeQuery("UPDATE CONFIG SET VERSION=2");
      }

      if (oldVersion <= 2) {
        // GROUPS, USER_GROUP and GROUP_SERVER are created and USER_SERVER is dropped. A table
        // named USER_SERVER is created again, with different columns, in the version 9 block.
        statement.executeQuery("CREATE CACHED TABLE GROUPS(GROUP_ID CHAR(20),GROUP_NAME CHAR(50),GROUP_DESCRIPTION VARCHAR(250),GROUP_TYPE CHAR(1),STATUS CHAR(1),CREATE_TIME CHAR(20),MODIFY_TIME CHAR(20))");
        statement.executeQuery("CREATE CACHED TABLE USER_GROUP(USER_ID CHAR(20),GROUP_ID CHAR(20))");
        statement.executeQuery("CREATE CACHED TABLE GROUP_SERVER(GROUP_ID CHAR(20),SERVER_ID CHAR(20))");
        statement.executeQuery("DROP TABLE USER_SERVER");
        statement.executeQuery("UPDATE CONFIG SET VERSION=3");
      }

      if (oldVersion <= 3) {
        statement.executeQuery("ALTER TABLE GROUPS ADD COLUMN GROUP_FEATURE VARCHAR(20) BEFORE STATUS");
        statement.executeQuery("UPDATE CONFIG SET VERSION=4");
      }

      if (oldVersion <= 4) {
        statement.executeQuery("ALTER TABLE USERS ADD COLUMN CERTIFICATE VARCHAR(4000) BEFORE ACTIVE");
        statement.executeQuery("UPDATE CONFIG SET VERSION=5");
      }

      if (oldVersion <= 5) {
        statement.executeQuery("ALTER TABLE USERS ADD COLUMN PHONE VARCHAR(20) BEFORE QUESTION");
        statement.executeQuery("ALTER TABLE USERS ADD COLUMN EXPIRATION VARCHAR(20) BEFORE QUESTION");
        statement.executeQuery("UPDATE CONFIG SET VERSION=6");
      }

      if (oldVersion <= 6) {
        statement.executeQuery("ALTER TABLE USERS ADD COLUMN AUTH_TYPE CHAR(1) BEFORE MASTER_USER");
        statement.executeQuery("UPDATE CONFIG SET VERSION=7");
      }

      if (oldVersion <= 7) {
        // Same drop-and-re-add pattern as EXTRA_INFO: LAST_NAME becomes VARCHAR(200) and existing
        // last names become null.
        statement.executeQuery("ALTER TABLE USERS DROP COLUMN LAST_NAME");
        statement.executeQuery("ALTER TABLE USERS ADD COLUMN LAST_NAME VARCHAR(200) BEFORE FIRST_NAME");
        statement.executeQuery("UPDATE CONFIG SET VERSION=8");
      }

      if (oldVersion <= 8) {
        // USER_HARDWARE rows are keyed by USER_NO rather than USER_ID; getUserHardware and
        // saveUserHardware match on that number together with HARDWARE_ID.
        statement.executeQuery(
            "CREATE CACHED TABLE USER_HARDWARE(USER_NO CHAR(20),HARDWARE_ID VARCHAR(40), STATUS CHAR(1), CREATE_TIME CHAR(20))");

        statement.executeQuery(
            "ALTER TABLE USERS ADD COLUMN HARDWARE_BINDING CHAR(1) BEFORE ACTIVE");
        statement.executeQuery("UPDATE CONFIG SET VERSION=9");
      }

      if (oldVersion <= 9) {
        // The new USER_SERVER holds SSO_USER and SSO_PWD per user number and server id;
        // getUserServer and saveUserServer use that pair as the key.
        statement.executeQuery(
            "CREATE CACHED TABLE USER_SERVER(USER_NO CHAR(20),SERVER_ID VARCHAR(20),SSO_USER VARCHAR(256),SSO_PWD VARCHAR(256))");
        statement.executeQuery("UPDATE CONFIG SET VERSION=10");
      }

      if (oldVersion <= 10) {
        // CRL_NAMES becomes the second CONFIG column, read by getDnNames and written by
        // saveDnNames.
        statement.executeQuery(
            "ALTER TABLE CONFIG ADD COLUMN CRL_NAMES VARCHAR(50)");
        statement.executeQuery("UPDATE CONFIG SET VERSION=11");
      }

      if (oldVersion <= 11) {
        statement.executeQuery("CREATE CACHED TABLE FAVORITES(FAVORITE_ID CHAR(20),FAVORITE_NAME VARCHAR(50), FAVORITE_URL VARCHAR(300))");
        statement.executeQuery("CREATE CACHED TABLE USER_FAVORITE(USER_ID CHAR(20),FAVORITE_ID CHAR(20))");
        statement.executeQuery("UPDATE CONFIG SET VERSION=12");
      }

      if (oldVersion <= 12) {
        statement.executeQuery("CREATE CACHED TABLE BOOKMARKS(BOOKMARK_ID CHAR(20),BOOKMARK_NAME VARCHAR(50), BOOKMARK_URL VARCHAR(300))");
        statement.executeQuery("CREATE CACHED TABLE GROUP_BOOKMARK(GROUP_ID CHAR(20),BOOKMARK_ID CHAR(20))");
        statement.executeQuery("UPDATE CONFIG SET VERSION=13");
      }

      statement.close();

      System.out.println("Database upgrade to version: " + newVersion);
    }
    catch (SQLException e) {
      // A failed step closes the connection, so this object cannot run further queries. CONFIG
      // keeps the number of the last completed block, and statements already run in the failing
      // block stay applied.
      releaseConnection();
      System.out.println("Error in database upgrade: " + e.getMessage());
      throw new DbException("Error in database upgrade: " + e.getMessage());
    }
  }

  /**
   * Get a representation of a specific user.
   *
   * @param userNo the user number
   * @return the information about the user
   */
  public UserInfo getUserByNo(String userNo) throws DbException {
    String sql = null;
    Statement statement = null;

    try {
      // This column order is the order saveUser binds through getValue indexes 0 (USER_NO) to 20
      // (MODIFY_TIME). A change to this list must be mirrored there and in the other user SELECTs.
      sql = "SELECT USER_NO,USER_ID,PASSWORD,LAST_NAME,FIRST_NAME,MIDDLE_NAME,EMAIL," +
          "PHONE,EXPIRATION,QUESTION,ANSWER,USER_TYPE,AUTH_TYPE,MASTER_USER,USER_PRIVILEGES,USER_SOURCE,CERTIFICATE,HARDWARE_BINDING,ACTIVE,CREATE_TIME,MODIFY_TIME " +
          "FROM USERS WHERE USER_NO = '" + inputReplace(userNo) + "'";

      statement = connection.createStatement();

      ResultSet rs = statement.executeQuery(sql);

      UserInfo user = null;
      // Only the first matching row is used; no match returns null.
      if (rs.next()) {
        user = new UserInfo(rs);
      }

      rs.close();
      statement.close();

      return user;
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in getUser: " +
                            e.getMessage());
    }
  }

  /**
   * Get a representation of a specific user.
   *
   * @param userId the user id
   * @return the information about the user
   */
  public UserInfo getUser(String userId) throws DbException {
    String sql = null;
    Statement statement = null;

    try {
      // Same column list as getUserByNo but matched on USER_ID. saveUser calls this to choose
      // between INSERT and UPDATE, so a null result here means a new user.
      sql = "SELECT USER_NO,USER_ID,PASSWORD,LAST_NAME,FIRST_NAME,MIDDLE_NAME,EMAIL," +
          "PHONE,EXPIRATION,QUESTION,ANSWER,USER_TYPE,AUTH_TYPE,MASTER_USER,USER_PRIVILEGES,USER_SOURCE,CERTIFICATE,HARDWARE_BINDING,ACTIVE,CREATE_TIME,MODIFY_TIME " +
          "FROM USERS WHERE USER_ID = '" + inputReplace(userId) + "'";

      statement = connection.createStatement();

      ResultSet rs = statement.executeQuery(sql);

      UserInfo user = null;
      if (rs.next()) {
        user = new UserInfo(rs);
      }

      rs.close();
      statement.close();

      return user;
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in getUser: " +
                            e.getMessage());
    }
  }

  /**
   * Check whether a user with the given email exists.
   *
   * @param email the email address.
   * @return true if a user has this email.
   */
  public boolean existEmail(String email) throws DbException {
    String sql = null;
    Statement statement = null;
    try {
      sql = "SELECT EMAIL FROM USERS WHERE EMAIL = '" + inputReplace(email) +
          "'";
      statement = connection.createStatement();
      ResultSet rs = statement.executeQuery(sql);

      String email1 = null;
      // Steps through every matching row. Because WHERE matches EMAIL exactly, any row makes
      // email1 non-null and the result true, and no row leaves it false.
      while (rs.next()) {
        email1 = rs.getString("EMAIL");
      }

      rs.close();
      statement.close();

      return (email1!=null);
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in existEmail: " +
                            e.getMessage());
    }
  }

  /**
   * Get a representation of a specific user group.
   *
   * @param groupId the group id
   * @return the information about the user group
   */
  public GroupInfo getGroup(String groupId) throws DbException {
    String sql = null;
    Statement statement = null;
    try {
      // Column order matches the order saveGroup binds: getValue(0) is GROUP_ID and getValue(6) is
      // CREATE_TIME. A null result makes saveGroup insert.
      sql =
          "SELECT GROUP_ID,GROUP_NAME,GROUP_DESCRIPTION,GROUP_TYPE,GROUP_FEATURE,STATUS,CREATE_TIME,MODIFY_TIME " +
          "FROM GROUPS WHERE GROUP_ID = '" + inputReplace(groupId) + "'";
      statement = connection.createStatement();
      ResultSet rs = statement.executeQuery(sql);

      GroupInfo group = null;
      if (rs.next()) {
        group = new GroupInfo(rs);
      }

      rs.close();
      statement.close();

      return group;
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in getGroup: " +
                            e.getMessage());
    }
  }

  /**
   * Get a representation of a specific user group.
   *
   * @param groupName the group name
   * @return the information about the user group
   */
  public GroupInfo getGroupByName(String groupName) throws DbException {
    String sql = null;
    Statement statement = null;
    try {
      // The shown schema does not make group names unique; when several groups share a name, the
      // first row returned is used.
      sql =
          "SELECT GROUP_ID,GROUP_NAME,GROUP_DESCRIPTION,GROUP_TYPE,GROUP_FEATURE,STATUS,CREATE_TIME,MODIFY_TIME " +
          "FROM GROUPS WHERE GROUP_NAME = '" + inputReplace(groupName) + "'";
      statement = connection.createStatement();
      ResultSet rs = statement.executeQuery(sql);

      GroupInfo group = null;
      if (rs.next()) {
        group = new GroupInfo(rs);
      }

      rs.close();
      statement.close();

      return group;
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in getGroup: " +
                            e.getMessage());
    }
  }

  /**
   * Get a representation of a specific host.
   *
   * @param hostId the host id
   * @return the information about the host
   */
  public HostInfo getHost(String hostId) throws DbException {
    String sql = null;
    Statement statement = null;
    try {
      // saveHost binds getValue(n) to the column in position n of this same list, so getValue(9)
      // and getValue(10) are the screen sizes and getValue(18) is CREATE_TIME.
      sql =
          "SELECT HOST_ID, HOST_NAME, HOST_DESC, USER_ID, IP, MAC_ADDRESS, URL, HOST_SECRET, HOST_TYPE, " +
          "SCREEN_WIDTH, SCREEN_HEIGHT, BEHIND_FIREWALL, SESSION_ID, SECRET_KEY, EXTRA_INA, CONNECTED, " +
          "STATUS, ACTIVE, CREATE_TIME, MODIFY_TIME FROM HOSTS WHERE HOST_ID = '" +
          inputReplace(hostId) + "'";

      statement = connection.createStatement();

      ResultSet rs = statement.executeQuery(sql);

      HostInfo host = null;
      if (rs.next()) {
        host = new HostInfo(rs);
      }

      rs.close();
      statement.close();

      return host;
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in getHost: " +
                            e.getMessage());
    }
  }

  /**
   * Get a representation of a specific host of a user.
   *
   * @param userId the user id
   * @param hostName the host description
   * @return the information about the host
   */
  public HostInfo getHostByName(String userId, String hostName) throws
      DbException {
    String sql = null;
    Statement statement = null;
    try {
      // The hostName parameter is matched against HOST_DESC, not HOST_NAME, and only among the
      // given user's hosts.
      sql =
          "SELECT HOST_ID, HOST_NAME, HOST_DESC, USER_ID, IP, MAC_ADDRESS, URL, HOST_SECRET, HOST_TYPE, " +
          "SCREEN_WIDTH, SCREEN_HEIGHT, BEHIND_FIREWALL, SESSION_ID, SECRET_KEY, EXTRA_INA, CONNECTED, " +
          "STATUS, ACTIVE, CREATE_TIME, MODIFY_TIME FROM HOSTS WHERE USER_ID = '" +
          inputReplace(userId) + "' AND HOST_DESC = '" +
          inputReplace(hostName) + "'";

      statement = connection.createStatement();

      ResultSet rs = statement.executeQuery(sql);

      HostInfo host = null;
      if (rs.next()) {
        host = new HostInfo(rs);
      }

      rs.close();
      statement.close();

      return host;
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in getHostByName: " +
                            e.getMessage());
    }
  }

  /**
   * Get a representation of a specific server.
   *
   * @param serverId the server id
   * @return the information about the server
   */
  public ServerInfo getServer(String serverId) throws DbException {
    String sql = null;
    Statement statement = null;
    try {
      // Column order matches saveServer's bindings, where index 5 is SERVER_PORT and is bound as
      // an int.
      sql =
          "SELECT SERVER_ID,SERVER_NAME,SERVER_TYPE,SERVER_DESC,SERVER_URL,SERVER_PORT,SERVER_URI,SERVER_KEY,PUBLIC_ACCESS,STATUS," +
          "EXTRA_INFO FROM SERVERS " +
          "WHERE SERVER_ID = '" + inputReplace(serverId) + "'";
      statement = connection.createStatement();
      ResultSet rs = statement.executeQuery(sql);

      ServerInfo server = null;
      if (rs.next()) {
        server = new ServerInfo(rs);
      }

      rs.close();
      statement.close();

      return server;
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in getServer: " +
                            e.getMessage());
    }
  }

  public UserHardware getUserHardware(String userNo, String hardwareId) throws DbException {
    // Looks up the binding for one user number and hardware id; null means there is none, which
    // makes saveUserHardware insert.
    String sql = "SELECT USER_NO,HARDWARE_ID,STATUS,CREATE_TIME FROM USER_HARDWARE "
        + "WHERE USER_NO='" + inputReplace(userNo)
        + "' AND HARDWARE_ID='" + inputReplace(hardwareId) + "'";

    Statement st = null;
    try {
      st = connection.createStatement();
      ResultSet rs = st.executeQuery(sql);
      UserHardware userServer = null;
      if (rs.next()) {
        userServer = new UserHardware(rs);
      }
      rs.close();
      st.close();

      return userServer;
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in getUserHardware: " +
                            e.getMessage());
    }
  }

  public UserServer getUserServer(String userNo, String serverId) throws DbException {
    // Looks up the row for one user number and server id; a null result makes saveUserServer
    // insert rather than update.
    String sql = "SELECT USER_NO,SERVER_ID,SSO_USER,SSO_PWD FROM USER_SERVER " +
        "WHERE USER_NO='" + inputReplace(userNo) + "' " +
        "AND SERVER_ID='" + inputReplace(serverId) + "'";

    Statement st = null;
    try {
      st = connection.createStatement();
      ResultSet rs = st.executeQuery(sql);
      UserServer userServer = null;
      if (rs.next()) {
        userServer = new UserServer(rs);
      }
      rs.close();
      st.close();

      return userServer;
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in getHardwaresByUser: " +
                            e.getMessage());
    }
  }

  /**
   * Get the users corresponding to the give collection of user IDs.
   *
   * @param userIds the collection of user IDs
   * @return the users found among the list
   */
  public HashSet getUserIds(String[] userIds) throws DbException {
    HashSet result = new HashSet();
    // Builds a quoted IN list: ["ann", "o'neil"] becomes IN ('ann','o''neil'). The set holds only
    // the ids that exist in USERS, so ids not found are simply absent.
    StringBuffer sql = new StringBuffer("SELECT USER_ID FROM USERS WHERE USER_ID IN ('");
    Statement statement = null;
    try {
      // An empty array returns an empty set without running any SQL.
      if(userIds.length==0){
        return result;
      }
      sql.append(inputReplace(userIds[0]));
      for(int i=1; i<userIds.length; i++){
        sql.append("','");
        sql.append(inputReplace(userIds[i]));
      }
      sql.append("')");

      statement = connection.createStatement();
      ResultSet rs = statement.executeQuery(sql.toString());
      while (rs.next()) {
        result.add(rs.getString(1));
      }

      rs.close();
      statement.close();
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in getUserIds: " +
                            e.getMessage());
    }
    return result;
  }

  public HashSet getUserNos(String[] userNos, String groupId) throws DbException {
    HashSet result = new HashSet();
    // Keeps only the user numbers whose user belongs to the given group: USERS and USER_GROUP are
    // joined on USER_ID, then filtered by GROUP_ID and by the IN list of numbers.
    StringBuffer sql = new StringBuffer(
        "SELECT USER_NO FROM USERS,USER_GROUP WHERE USERS.USER_ID = USER_GROUP.USER_ID AND GROUP_ID = '"
        + inputReplace(groupId) + "' AND USER_NO IN ('");
    Statement statement = null;
    try {
      // An empty array returns an empty set before any query is sent.
      if(userNos.length==0){
        return result;
      }
      sql.append(inputReplace(userNos[0]));
      for(int i=1; i<userNos.length; i++){
        sql.append("','");
        sql.append(inputReplace(userNos[i]));
      }
      sql.append("')");
      statement = connection.createStatement();
      ResultSet rs = statement.executeQuery(sql.toString());
      while (rs.next()) {
        result.add(rs.getString(1));
      }

      rs.close();
      statement.close();
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in getUserNos: " +
                            e.getMessage());
    }
    return result;
  }

  /**
   * Get the details for a set of users starting at a specific offset.
   *
   * @param offset the offset of the first user
   * @param rows   the number of users to return
   * @return the users
   */
  public ArrayList getUsers(int offset, int rows) throws DbException {
    // A null condition means no WHERE clause, so every user is paged in USER_ID order.
    return getUsers(null, offset, rows);
  }

  /**
   * Get the details for a set of users starting at a specific offset.
   *
   * @param condition an SQL condition appended as WHERE clause, may be null
   * @param offset the offset of the first user
   * @param rows   the number of users to return
   * @return the users
   */
  public ArrayList getUsers(String condition, int offset, int rows) throws DbException {
    String sql = null;
    Statement statement = null;
    try {
      // HSQLDB's SELECT LIMIT offset count form skips offset rows and returns up to count rows.
      // With offset 20 and rows 10 the call yields the 21st to 30th users by USER_ID.
      sql = "SELECT LIMIT " + offset + " " + rows +
          " USER_NO,USER_ID,PASSWORD,LAST_NAME,FIRST_NAME,MIDDLE_NAME,EMAIL," +
          "PHONE,EXPIRATION,QUESTION,ANSWER,USER_TYPE,AUTH_TYPE,MASTER_USER,USER_PRIVILEGES,USER_SOURCE,CERTIFICATE,HARDWARE_BINDING,ACTIVE,CREATE_TIME,MODIFY_TIME " +
          "FROM USERS";
      // The condition is appended as raw SQL, so callers must write any literals in it already
      // quoted. getUserCount accepts the same string so that page totals and page contents agree.
      if (condition != null && condition.length() > 0) {
        sql += " WHERE " + condition;
      }
      sql += " ORDER BY USER_ID";

      statement = connection.createStatement();

      ResultSet rs = statement.executeQuery(sql);

      ArrayList users = new ArrayList();
      while (rs.next()) {
        users.add(new UserInfo(rs));
      }

      rs.close();
      statement.close();

      return users;
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in getUsers: " +
                            e.getMessage());
    }
  }

  /**
   * Get the users with the given user numbers.
   *
   * @param userNos the user numbers
   * @return the information about the users
   */
  public ArrayList getUsersByNo(ArrayList userNos) throws DbException {
    ArrayList list = new ArrayList();
    // An empty list returns at once. Otherwise the numbers form a quoted IN list, and with no
    // ORDER BY the result follows the database's row order, not the order of userNos.
    if (userNos.size() == 0) {
      return list;
    }
    StringBuffer sql =
        new StringBuffer("SELECT USER_NO,USER_ID,PASSWORD,LAST_NAME,FIRST_NAME,MIDDLE_NAME,EMAIL,PHONE,EXPIRATION,QUESTION," +
                         "ANSWER,USER_TYPE,AUTH_TYPE,MASTER_USER,USER_PRIVILEGES,USER_SOURCE,CERTIFICATE,HARDWARE_BINDING,ACTIVE,CREATE_TIME,MODIFY_TIME FROM USERS WHERE USER_NO IN ('");
    Statement statement = null;
    try {
      sql.append(inputReplace( (String) userNos.get(0)));
      for (int i = 1; i < userNos.size(); i++) {
        sql.append("','");
        sql.append(inputReplace( (String) userNos.get(i)));
      }
      sql.append("')");
      statement = connection.createStatement();
      ResultSet rs = statement.executeQuery(sql.toString());
      while (rs.next()) {
        list.add(new UserInfo(rs));
      }
      rs.close();
      statement.close();
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in getUsersByNo: " +
                            e.getMessage());
    }
    return list;
  }

  /**
   * Get the sub-users of a master user.
   *
   * @param masterUser the master user id
   * @return the information about the sub-users
   */
  public ArrayList getSubuserList(String masterUser) throws DbException {
    String sql = null;
    Statement statement = null;

    try {
      // Sub-users are USERS rows whose MASTER_USER holds the master's id and whose USER_TYPE is 2;
      // deleteUser removes rows by MASTER_USER alone, whatever their type.
      sql = "SELECT USER_NO,USER_ID,PASSWORD,LAST_NAME,FIRST_NAME,MIDDLE_NAME,EMAIL," +
          "PHONE,EXPIRATION,QUESTION,ANSWER,USER_TYPE,AUTH_TYPE,MASTER_USER,USER_PRIVILEGES,USER_SOURCE,CERTIFICATE,HARDWARE_BINDING,ACTIVE,CREATE_TIME,MODIFY_TIME " +
          "FROM USERS WHERE MASTER_USER='" + inputReplace(masterUser) + "' AND USER_TYPE=2";

      statement = connection.createStatement();

      ResultSet rs = statement.executeQuery(sql);

      ArrayList users = new ArrayList();
      while (rs.next()) {
        users.add(new UserInfo(rs));
      }

      rs.close();
      statement.close();

      return users;
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in getSubuserList: " +
                            e.getMessage());
    }
  }

  /**
   * Get the groups of a user starting at a specific offset.
   *
   * @param userId the user id
   * @param offset the offset of the first group
   * @param rows   the number of groups to return
   * @return the groups
   */
  public ArrayList getGroups(String userId, int offset, int rows) throws DbException {
    String sql = null;
    Statement statement = null;
    try {
      // Joins GROUPS to USER_GROUP and pages the user's groups by name. GROUP_ID is qualified
      // because both tables have that column, while the other selected columns exist only in
      // GROUPS.
      sql = "SELECT LIMIT " + offset + " " + rows +
          " GROUPS.GROUP_ID,GROUP_NAME,GROUP_DESCRIPTION,GROUP_TYPE,GROUP_FEATURE,STATUS,CREATE_TIME,MODIFY_TIME " +
          "FROM GROUPS,USER_GROUP WHERE GROUPS.GROUP_ID = USER_GROUP.GROUP_ID AND USER_ID='" +
          inputReplace(userId) + "' ORDER BY GROUP_NAME";

      statement = connection.createStatement();

      ResultSet rs = statement.executeQuery(sql);

      ArrayList groups = new ArrayList();
      while (rs.next()) {
        groups.add(new GroupInfo(rs));
      }

      rs.close();
      statement.close();

      return groups;
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in getGroupsA: " +
                            e.getMessage());
    }
  }

  /**
   * Get the details for a set of groups starting at a specific offset.
   *
   * @param offset the offset of the first group
   * @param rows   the number of groups to return
   * @return the groups
   */
  public ArrayList getGroups(int offset, int rows) throws DbException {
    String sql = null;
    Statement statement = null;
    try {
      // Pages every group in name order; getGroupCount() gives the matching total.
      sql = "SELECT LIMIT " + offset + " " + rows +
          " GROUP_ID,GROUP_NAME,GROUP_DESCRIPTION,GROUP_TYPE,GROUP_FEATURE,STATUS,CREATE_TIME,MODIFY_TIME FROM GROUPS ORDER BY GROUP_NAME";

      statement = connection.createStatement();

      ResultSet rs = statement.executeQuery(sql);

      ArrayList groups = new ArrayList();
      while (rs.next()) {
        groups.add(new GroupInfo(rs));
      }

      rs.close();
      statement.close();

      return groups;
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in getGroups: " +
                            e.getMessage());
    }
  }

  /**
   * Get the details for a set of bookmarks.
   */
  public ArrayList getBookmarks(String groupId, int offset, int rows) throws DbException {
    String sql = null;
    Statement statement = null;
    try {
      // There is no ORDER BY, so which bookmarks fall on a given page follows the database's row
      // order. A bookmark linked to the group twice appears twice here, unlike in the unpaged
      // getBookmarks, which uses DISTINCT.
      sql = "SELECT LIMIT " + offset + " " + rows +
          " BOOKMARKS.BOOKMARK_ID, BOOKMARKS.BOOKMARK_NAME, BOOKMARKS.BOOKMARK_URL" +
          " FROM BOOKMARKS, GROUP_BOOKMARK WHERE GROUP_BOOKMARK.GROUP_ID = '" +
          inputReplace(groupId) + "' AND GROUP_BOOKMARK.BOOKMARK_ID = BOOKMARKS.BOOKMARK_ID";
      statement = connection.createStatement();
      ResultSet rs = statement.executeQuery(sql);
      ArrayList bookmarks = new ArrayList();
      while (rs.next()) {
        bookmarks.add(new BookmarkInfo(rs));
      }
      rs.close();
      statement.close();

      return bookmarks;
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in getBookmarks: " +
                            e.getMessage());
    }
  }

  public ArrayList getFavorites(String userId) throws DbException {
    String sql = null;
    Statement statement = null;
    try {
      // Returns the favorites linked to the user through USER_FAVORITE, unpaged and unordered.
      sql = "SELECT FAVORITES.FAVORITE_ID, FAVORITES.FAVORITE_NAME, FAVORITES.FAVORITE_URL FROM FAVORITES, USER_FAVORITE" +
          " WHERE USER_FAVORITE.USER_ID = '" +
          inputReplace(userId) + "' AND FAVORITES.FAVORITE_ID = USER_FAVORITE.FAVORITE_ID";
      statement = connection.createStatement();
      ResultSet rs = statement.executeQuery(sql);
      ArrayList favorites = new ArrayList();
      while (rs.next()) {
        favorites.add(new FavoriteInfo(rs));
      }
      rs.close();
      statement.close();

      return favorites;
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in getFavorites: " +
                            e.getMessage());
    }
  }

  /**
   * Count the favorites with the given id.
   *
   * @param favoriteId the favorite id.
   * @return the number of favorites found.
   */
  public int getFavoriteCount(String favoriteId) throws DbException {
    String sql = null;
    Statement statement = null;
    try {
      // COUNT(*) yields exactly one row, so rs.next() below needs no check, and an unknown id
      // gives 0. saveFavorite treats 0 as a new favorite.
      sql = "SELECT COUNT(*) FROM FAVORITES WHERE FAVORITE_ID = '" +
          inputReplace(favoriteId) + "'";
      statement = connection.createStatement();
      ResultSet rs = statement.executeQuery(sql);

      rs.next();

      int count = rs.getInt(1);

      rs.close();
      statement.close();

      return count;
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException(
          "Error in database query in getFavoriteCount: " +
          e.getMessage());
    }
  }

  /**
   * Get a representation of a specific favorite.
   *
   * @param favoriteId the favorite id
   * @return the information about the favorite
   */
  public FavoriteInfo getFavorite(String favoriteId) throws DbException {
    String sql = null;
    Statement statement = null;
    try {
      sql =
          "SELECT FAVORITE_ID, FAVORITE_NAME, FAVORITE_URL FROM FAVORITES WHERE FAVORITE_ID = '" +
          inputReplace(favoriteId) + "'";
      statement = connection.createStatement();
      ResultSet rs = statement.executeQuery(sql);

      FavoriteInfo favorite = null;
      if (rs.next()) {
        favorite = new FavoriteInfo(rs);
      }

      rs.close();
      statement.close();

      return favorite;
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in getFavorite: " +
                            e.getMessage());
    }
  }

  /**
   * Get the details for a set of bookmarks.
   */
  public ArrayList getBookmarks(String groupId) throws DbException {
    String sql = null;
    Statement statement = null;
    try {
      // DISTINCT collapses duplicate GROUP_BOOKMARK links, so each bookmark of the group appears
      // once.
      sql = "SELECT DISTINCT BOOKMARKS.BOOKMARK_ID, BOOKMARKS.BOOKMARK_NAME, BOOKMARKS.BOOKMARK_URL FROM BOOKMARKS, GROUP_BOOKMARK" +
          " WHERE GROUP_BOOKMARK.GROUP_ID = '" + inputReplace(groupId) + "' AND GROUP_BOOKMARK.BOOKMARK_ID = BOOKMARKS.BOOKMARK_ID";

      statement = connection.createStatement();
      ResultSet rs = statement.executeQuery(sql);

      ArrayList bookmarks = new ArrayList();
      while (rs.next()) {
        bookmarks.add(new BookmarkInfo(rs));
      }
      rs.close();
      statement.close();

      return bookmarks;
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in getBookmarks: " +
                            e.getMessage());
    }
  }

  /**
   * Count the distinct bookmarks assigned to a group.
   *
   * @param groupId the group id.
   * @return the number of bookmarks.
   */
  public int getBookmarkCount(String groupId) throws DbException {
    String sql = null;
    Statement statement = null;
    try {
      // Counts by stepping through the DISTINCT rows rather than with COUNT(*), so a bookmark
      // linked twice to the group counts once.
      sql = "SELECT DISTINCT BOOKMARK_ID FROM GROUP_BOOKMARK" +
          " WHERE GROUP_BOOKMARK.GROUP_ID = '" +
          inputReplace(groupId) + "'";

      statement = connection.createStatement();
      ResultSet rs = statement.executeQuery(sql);

      int count = 0;
      String subUser = "";
      while (rs.next()) {
        count++;
      }

      rs.close();
      statement.close();

      return count;
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException(
          "Error in database query in getBookmarkCount: " +
          e.getMessage());
    }
  }

  /**
   * Get a representation of a specific bookmark.
   *
   * @param bookmarkId
   *            the bookmark id
   * @return the information about the bookmark
   */
  public BookmarkInfo getBookmark(String bookmarkId) throws DbException {
    String sql = null;
    Statement statement = null;
    try {
      // Returns null for an unknown id; saveBookmark relies on that to choose INSERT.
      sql =
          "SELECT BOOKMARK_ID, BOOKMARK_NAME, BOOKMARK_URL FROM BOOKMARKS WHERE BOOKMARK_ID = '" +
          inputReplace(bookmarkId) + "'";
      statement = connection.createStatement();
      ResultSet rs = statement.executeQuery(sql);
      BookmarkInfo bookmark = null;
      if (rs.next()) {
        bookmark = new BookmarkInfo(rs);
      }
      rs.close();
      statement.close();
      return bookmark;
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in getBookmark: " +
                            e.getMessage());
    }
  }

  public ArrayList getHosts(String userId, int offset, int rows) throws
      DbException {
    String sql = null;
    Statement statement = null;
    try {
      // Pages one user's own hosts sorted by HOST_DESC, the field getHostByName matches against.
      sql = "SELECT LIMIT " + offset + " " + rows
          +
          " HOST_ID, HOST_NAME, HOST_DESC, USER_ID, IP, MAC_ADDRESS, URL," +
          " HOST_SECRET, HOST_TYPE, SCREEN_WIDTH, SCREEN_HEIGHT, BEHIND_FIREWALL," +
          " SESSION_ID, SECRET_KEY, EXTRA_INA, CONNECTED, STATUS, ACTIVE, CREATE_TIME, MODIFY_TIME" +
          " FROM HOSTS WHERE USER_ID = '" +
          inputReplace(userId) + "' ORDER BY HOST_DESC";

      statement = connection.createStatement();

      ResultSet rs = statement.executeQuery(sql);

      ArrayList hosts = new ArrayList();
      while (rs.next()) {
        hosts.add(new HostInfo(rs));
      }

      rs.close();
      statement.close();

      return hosts;
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in getHostsA: " +
                            e.getMessage());
    }
  }

  /**
   * Get the details for a set of hosts.
   *
   * @param offset the offset of the first host
   * @param rows   the number of hosts to return
   * @return the host
   */
  public ArrayList getHosts(int offset, int rows) throws DbException {
    String sql = null;
    Statement statement = null;

    try {
      // Pages every host ordered by USER_ID, so each owner's hosts come together.
      sql = "SELECT LIMIT " + offset + " " + rows +
          " HOST_ID, HOST_NAME, HOST_DESC, USER_ID, IP, MAC_ADDRESS, URL," +
          " HOST_SECRET, HOST_TYPE, SCREEN_WIDTH, SCREEN_HEIGHT, BEHIND_FIREWALL," +
          " SESSION_ID, SECRET_KEY, EXTRA_INA, CONNECTED, STATUS, ACTIVE, CREATE_TIME, MODIFY_TIME" +
          " FROM HOSTS ORDER BY USER_ID";

      statement = connection.createStatement();

      ResultSet rs = statement.executeQuery(sql);

      ArrayList hosts = new ArrayList();
      while (rs.next()) {
        hosts.add(new HostInfo(rs));
      }

      rs.close();
      statement.close();

      return hosts;
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in getHostsB: " +
                            e.getMessage());
    }
  }

  public ArrayList getManagedHosts(String userId, int offset, int rows) throws DbException {
    String sql = null;
    Statement statement = null;
    try {
      // Selects hosts linked to the user in USER_HOST rather than hosts the user owns. The USER_ID
      // returned is still the owner's, because that column is qualified with HOSTS.
      sql = "SELECT LIMIT " + offset + " " + rows
          +
          " HOSTS.HOST_ID, HOST_NAME, HOST_DESC, HOSTS.USER_ID, IP, MAC_ADDRESS, URL," +
          " HOST_SECRET, HOST_TYPE, SCREEN_WIDTH, SCREEN_HEIGHT, BEHIND_FIREWALL," +
          " SESSION_ID, SECRET_KEY, EXTRA_INA, CONNECTED, STATUS, ACTIVE, CREATE_TIME, MODIFY_TIME" +
          " FROM HOSTS, USER_HOST WHERE HOSTS.HOST_ID = USER_HOST.HOST_ID AND " +
          "USER_HOST.USER_ID = '" + inputReplace(userId) + "' ORDER BY USER_ID";

      statement = connection.createStatement();

      ResultSet rs = statement.executeQuery(sql);

      ArrayList hosts = new ArrayList();
      while (rs.next()) {
        hosts.add(new HostInfo(rs));
      }

      rs.close();
      statement.close();

      return hosts;
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException(
          "Error in database query in getManagedHosts: " +
          e.getMessage());
    }
  }

  /**
   * Get the details for a set of logs.
   *
   * @param offset the offset of the first log
   * @param rows   the number of logs to return
   * @return the logs
   */
  public ArrayList getLogs(int offset, int rows) throws DbException {
    String sql = null;
    Statement statement = null;
    try {
      // Pages the whole LOGS table with no ORDER BY, unlike the per-user overload, which puts the
      // newest VISIT_TIME first.
      sql = "SELECT LIMIT " + offset + " " + rows +
          " USER_ID, HOST_ID, REMOTE_IP, VISIT_TIME, EVENT" +
          " FROM LOGS";
      statement = connection.createStatement();

      ResultSet rs = statement.executeQuery(sql);

      ArrayList logs = new ArrayList();
      while (rs.next()) {
        logs.add(new LogInfo(rs));
      }

      rs.close();
      statement.close();

      return logs;
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in getLogs: " +
                            e.getMessage());
    }
  }

  public ArrayList getLogs(String userId, int offset, int rows) throws
      DbException {
    String sql = null;
    Statement statement = null;
    try {
      // Newest entries come first, so offset 0 holds the user's most recent visits; getLogCount
      // gives the matching total.
      sql = "SELECT LIMIT " + offset + " " + rows
          +
          " USER_ID, HOST_ID, REMOTE_IP, VISIT_TIME, EVENT" +
          " FROM LOGS WHERE USER_ID = '" +
          inputReplace(userId) + "' ORDER BY VISIT_TIME DESC";

      statement = connection.createStatement();

      ResultSet rs = statement.executeQuery(sql);

      ArrayList logs = new ArrayList();
      while (rs.next()) {
        logs.add(new LogInfo(rs));
      }

      rs.close();
      statement.close();

      return logs;
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in getLogs: " +
                            e.getMessage());
    }
  }

  /**
   * Get the details for a set of servers.
   *
   * @param offset the offset of the first server
   * @param rows   the number of servers to return
   * @param serverTypes a list of server types in SQL form, may be null
   * @return the servers
   */
  public ArrayList getServers(int offset, int rows, String serverTypes) throws DbException {
    String sql = null;
    Statement statement = null;
    try {
      // serverTypes is pasted inside IN (...) unchanged, so it must already be a quoted list such
      // as 'SSH','TELNET'; null lists servers of every type.
      sql = "SELECT LIMIT " + offset + " " + rows +
          " SERVER_ID,SERVER_NAME,SERVER_TYPE," +
          "SERVER_DESC,SERVER_URL,SERVER_PORT,SERVER_URI,SERVER_KEY,PUBLIC_ACCESS,STATUS,EXTRA_INFO FROM SERVERS";
      if (serverTypes != null) {
        sql += " WHERE SERVER_TYPE IN (" + serverTypes + ")";
      }
      sql += " ORDER BY SERVER_NAME";

      statement = connection.createStatement();

      ResultSet rs = statement.executeQuery(sql);

      ArrayList servers = new ArrayList();
      while (rs.next()) {
        servers.add(new ServerInfo(rs));
      }

      rs.close();
      statement.close();

      return servers;
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in getServers: " +
                            e.getMessage());
    }
  }

  /**
   * Get the servers available to a user through its active groups.
   *
   * @param userId  the user id
   * @param serverTypes a list of server types in SQL form, may be null
   * @return the servers
   */
  public ArrayList getServersByUser(String userId, String serverTypes) throws DbException {
    String sql = null;
    Statement statement = null;
    try {
      // A server is returned when it belongs to any group the user is in whose STATUS is 'Y'.
      // DISTINCT collapses a server reached through several groups into one row, and
      // SERVERS.STATUS is qualified because GROUPS also has a STATUS column.
      sql =
          "SELECT DISTINCT SERVERS.SERVER_ID,SERVER_NAME,SERVER_TYPE," +
          "SERVER_DESC,SERVER_URL,SERVER_PORT,SERVER_URI,SERVER_KEY,PUBLIC_ACCESS,SERVERS.STATUS,EXTRA_INFO FROM SERVERS,GROUP_SERVER," +
          "USER_GROUP,GROUPS WHERE SERVERS.SERVER_ID=GROUP_SERVER.SERVER_ID AND " +
          "GROUP_SERVER.GROUP_ID=USER_GROUP.GROUP_ID AND GROUPS.GROUP_ID=USER_GROUP.GROUP_ID AND " +
          "GROUPS.STATUS = 'Y' AND USER_GROUP.USER_ID = '" + inputReplace(userId) + "'";
      if (serverTypes != null) {
        sql += " AND SERVER_TYPE IN (" + serverTypes + ")";
      }
      sql += " ORDER BY SERVER_NAME";
      statement = connection.createStatement();

      ResultSet rs = statement.executeQuery(sql);

      ArrayList servers = new ArrayList();
      while (rs.next()) {
        servers.add(new ServerInfo(rs));
      }

      rs.close();
      statement.close();

      return servers;
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException(
          "Error in database query in getServerByUser: " +
          e.getMessage());
    }
  }

  /**
   * Get the servers assigned to a group.
   *
   * @param groupId  the group id
   * @param serverTypes a list of server types in SQL form, may be null
   * @return the servers
   */
  public ArrayList getServersByGroup(String groupId, String serverTypes) throws DbException {
    String sql = null;
    Statement statement = null;
    try {
      // A bare STATUS is unambiguous here because GROUP_SERVER holds only GROUP_ID and SERVER_ID.
      // There is no DISTINCT, so a server linked twice to the group appears twice.
      sql =
          "SELECT SERVERS.SERVER_ID,SERVER_NAME,SERVER_TYPE," +
          "SERVER_DESC,SERVER_URL,SERVER_PORT,SERVER_URI,SERVER_KEY,PUBLIC_ACCESS,STATUS,EXTRA_INFO FROM SERVERS,GROUP_SERVER " +
          "WHERE SERVERS.SERVER_ID=GROUP_SERVER.SERVER_ID AND GROUP_SERVER.GROUP_ID = '" + inputReplace(groupId) + "'";
      if (serverTypes != null) {
        sql += " AND SERVER_TYPE IN (" + serverTypes + ")";
      }
      sql += " ORDER BY SERVER_NAME";
      statement = connection.createStatement();

      ResultSet rs = statement.executeQuery(sql);

      ArrayList servers = new ArrayList();
      while (rs.next()) {
        servers.add(new ServerInfo(rs));
      }

      rs.close();
      statement.close();

      return servers;
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException(
          "Error in database query in getServerByGroup: " +
          e.getMessage());
    }
  }

  /**
   * Get the emails of the users in a group, or of all users for "public".
   *
   * @param groupId the group id
   * @param groupName   the group name
   * @return the emails, each followed by a comma
   */
  public String getEmailsByGroup(String groupId, String groupName) throws DbException {
    String sql = null;
    Statement statement = null;
    try {
      // The group name "public" selects every user and ignores groupId; any other name selects the
      // members of groupId.
      if (!"public".equals(groupName)) {
        sql = "SELECT EMAIL FROM USERS,USER_GROUP WHERE USERS.USER_ID=USER_GROUP.USER_ID AND USER_GROUP.GROUP_ID = '" +
            inputReplace(groupId) + "'";
        sql += " ORDER BY USER_ID";
      }
      else {
        sql = "SELECT EMAIL FROM USERS ORDER BY USER_ID";
      }

      statement = connection.createStatement();
      ResultSet rs = statement.executeQuery(sql);

      String list = "";
      while (rs.next()) {
        // Each address is followed by a comma, so two users give "a@x,b@y," and none give an empty
        // string; a null EMAIL is appended as the text "null".
        list += rs.getString("EMAIL") + ",";
      }

      rs.close();
      statement.close();

      return list;
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException(
          "Error in database query in getEmailsByGroup: " +
          e.getMessage());
    }
  }

  /**
   * Get the details for a set of sequences.
   *
   * @return the sequences
   */
  public ArrayList getSequences() throws DbException {
    // Reads every SEQUENCE row; getNextId reads and advances only the first.
    String sql =
        "SELECT SEQUENCE_ID FROM SEQUENCE";
    Statement statement = null;
    try {
      statement = connection.createStatement();
      ResultSet rs = statement.executeQuery(sql);
      ArrayList sequences = new ArrayList();
      while (rs.next()) {
        sequences.add(new SequenceInfo(rs));
      }
      rs.close();
      statement.close();
      return sequences;
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in getSequences: " +
                            e.getMessage());
    }
  }

  /**
   * Get the details for a set of configs.
   *
   * @return the configs
   */
  public ArrayList getConfigs() throws DbException {
    // Reads only VERSION, whereas getDnNames reads VERSION and CRL_NAMES into the same ConfigInfo
    // type.
    String sql =
        "SELECT VERSION FROM CONFIG";
    Statement statement = null;
    try {
      statement = connection.createStatement();
      ResultSet rs = statement.executeQuery(sql);
      ArrayList configs = new ArrayList();
      while (rs.next()) {
        configs.add(new ConfigInfo(rs));
      }
      rs.close();
      statement.close();
      return configs;
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in getConfigs: " +
                            e.getMessage());
    }
  }

  /**
   * Get the details for a set of group server assignments.
   *
   * @param offset the offset of the first assignment
   * @param rows   the number of assignments to return
   * @return the group servers
   */
  public ArrayList getGroupServers(int offset, int rows) throws DbException {
    // Pages the raw GROUP_SERVER link rows with no ORDER BY.
    String sql =
        "SELECT LIMIT " + offset + " " + rows + " GROUP_ID, SERVER_ID FROM GROUP_SERVER";
    Statement statement = null;
    try {
      statement = connection.createStatement();
      ResultSet rs = statement.executeQuery(sql);
      ArrayList groupServers = new ArrayList();
      while (rs.next()) {
        groupServers.add(new GroupServer(rs));
      }
      rs.close();
      statement.close();
      return groupServers;
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in getGroupServers: " +
                            e.getMessage());
    }
  }

  /**
   * Get the details for a set of user host assignments.
   *
   * @param offset the offset of the first assignment
   * @param rows   the number of assignments to return
   * @return the user hosts
   */
  public ArrayList getUserHosts(int offset, int rows) throws DbException {
    // Pages the raw USER_HOST rows, including the master user each assignment was made under.
    String sql =
        "SELECT LIMIT " + offset + " " + rows + " USER_ID, HOST_ID, MASTER_USER FROM USER_HOST";
    Statement statement = null;
    try {
      statement = connection.createStatement();
      ResultSet rs = statement.executeQuery(sql);
      ArrayList userHosts = new ArrayList();
      while (rs.next()) {
        userHosts.add(new UserHost(rs));
      }
      rs.close();
      statement.close();

      return userHosts;
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in getUserHosts: " +
                            e.getMessage());
    }
  }

  /**
   * Get the details for a set of user groups.
   *
   * @param offset the offset of the first group
   * @param rows   the number of groups to return
   * @return the user groups
   */
  public ArrayList getUserGroups(int offset, int rows) throws DbException {
    // Pages the raw USER_GROUP link rows with no ORDER BY.
    String sql =
        "SELECT LIMIT " + offset + " " + rows + " USER_ID, GROUP_ID FROM USER_GROUP";
    Statement statement = null;
    try {
      statement = connection.createStatement();
      ResultSet rs = statement.executeQuery(sql);
      ArrayList userGroups = new ArrayList();
      while (rs.next()) {
        userGroups.add(new UserGroup(rs));
      }
      rs.close();
      statement.close();

      return userGroups;
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in getUserGroups: " +
                            e.getMessage());
    }
  }

  public ArrayList getHardwaresByUser(String userNo, int offset, int rows) throws DbException {
    // Paged list of the hardware bindings stored under one user number, in database row order.
    String sql = "SELECT LIMIT " + offset + " " + rows
        + " USER_NO,HARDWARE_ID,STATUS,CREATE_TIME FROM USER_HARDWARE WHERE USER_NO='"
        + inputReplace(userNo) + "'";
    Statement st = null;
    try {
      st = connection.createStatement();
      ResultSet rs = st.executeQuery(sql);
      ArrayList hosts = new ArrayList();
      while (rs.next()) {
        hosts.add(new UserHardware(rs));
      }
      rs.close();
      st.close();

      return hosts;
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in getHardwaresByUser: " +
                            e.getMessage());
    }
  }

  /**
   * Count all users in the database.
   *
   * @return the number of users contained in the database
   */
  public int countSequences() throws DbException {
    // Delegates with a null condition, so getUserCount counts every USERS row.
    return getUserCount(null);
  }

  /**
   * Count the number of users in the database. This is used to create a model
   * for paging.
   *
   * @param condition the SQL condition matching the users to count
   * @return the number of users matching
   */
  public int getUserCount(String condition) throws DbException {
    String sql = null;
    Statement statement = null;
    try {
      // COUNT(*) returns exactly one row, so the single rs.next() is enough; an empty condition is
      // treated like null and counts every user.
      sql = "SELECT COUNT(*) FROM USERS";
      if (condition != null && condition.length() > 0) {
        sql += " WHERE " + condition;
      }

      statement = connection.createStatement();

      ResultSet rs = statement.executeQuery(sql);

      rs.next();

      int count = rs.getInt(1);

      rs.close();
      statement.close();

      return count;
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in getUserCount: " + e.getMessage());
    }
  }

  /**
   * Count the total number of groups in the database.
   *
   * @return the number of groups contained in the database
   */
  public int getGroupCount() throws DbException {
    String sql = null;
    Statement statement = null;
    try {
      sql = "SELECT COUNT(*) FROM GROUPS";
      statement = connection.createStatement();
      ResultSet rs = statement.executeQuery(sql);
      rs.next();
      int count = rs.getInt(1);
      rs.close();
      statement.close();
      return count;
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in getGroupCountA: " +
                            e.getMessage());
    }
  }

  /**
   * Count the number of groups of a specific user
   *
   * @param userId the user id
   * @return the number of groups
   */
  public int getGroupCount(String userId) throws DbException {
    String sql = null;
    Statement statement = null;
    try {
      // Counts USER_GROUP links, so a duplicate link to the same group is counted twice.
      sql = "SELECT COUNT(*) FROM USER_GROUP WHERE USER_ID = '" + inputReplace(userId) + "'";
      statement = connection.createStatement();
      ResultSet rs = statement.executeQuery(sql);
      rs.next();
      int count = rs.getInt(1);
      rs.close();
      statement.close();
      return count;
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in getGroupCountB: " +
                            e.getMessage());
    }
  }

  /**
   * Count the total number of hosts in the database.
   *
   * @return the number of hosts contained in the database
   */
  public int countGroups() throws DbException {
    String sql = null;
    Statement statement = null;
    try {
      sql = "SELECT COUNT(*) FROM HOSTS";
      statement = connection.createStatement();
      ResultSet rs = statement.executeQuery(sql);
      rs.next();
      int count = rs.getInt(1);
      rs.close();
      statement.close();
      return count;
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in getHostCountB: " +
                            e.getMessage());
    }
  }

  /**
   * Count the number of hosts of a user.
   *
   * @param userName the user id
   * @return the number of hosts of the user
   */
  public int countUserHosts(String userName) throws DbException {
    String sql = null;
    Statement statement = null;
    try {
      // Counts hosts the user owns through HOSTS.USER_ID, whereas the getHostCount overloads count
      // USER_HOST assignments.
      sql = "SELECT COUNT(*) FROM HOSTS WHERE USER_ID = '" + inputReplace(userName) + "'";
      statement = connection.createStatement();
      ResultSet rs = statement.executeQuery(sql);
      rs.next();
      int count = rs.getInt(1);
      rs.close();
      statement.close();
      return count;
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in getHostCountA: " +
                            e.getMessage());
    }
  }

  public int getHostCount(String masterUser, String userId) throws DbException {
    String sql = null;
    Statement statement = null;
    try {
      // Counts USER_HOST rows for this user under the given master user, across all hosts.
      sql = "SELECT COUNT(*) FROM USER_HOST WHERE USER_ID = '"
          + inputReplace(userId) + "'" + " AND MASTER_USER='" + inputReplace(masterUser) + "'";
      statement = connection.createStatement();
      ResultSet rs = statement.executeQuery(sql);
      rs.next();
      int count = rs.getInt(1);
      rs.close();
      statement.close();
      return count;
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in getHostCount: " +
                            e.getMessage());
    }
  }

  public int getHostCount(String masterUser, String userId, String hostId) throws DbException {
    String sql = null;
    Statement statement = null;
    try {
      // HOST_ID is added to the filter. assignHost deletes any row for the user and host before
      // inserting, so rows written by it give a count of 0 or 1 here.
      sql = "SELECT COUNT(*) FROM USER_HOST WHERE USER_ID = '"
          + inputReplace(userId) + "'" + " AND MASTER_USER='" + inputReplace(masterUser) + "' AND HOST_ID='" + inputReplace(hostId) + "'";
      statement = connection.createStatement();
      ResultSet rs = statement.executeQuery(sql);
      rs.next();
      int count = rs.getInt(1);
      rs.close();
      statement.close();
      return count;
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in getHostCount: " +
                            e.getMessage());
    }
  }

  /**
   * Count the number of logs of a user. This is used to create a model
   * for paging.
   *
   * @param userId the user id
   * @return the number logs of the user
   */
  public int getLogCount(String userId) throws DbException {
    String sql = null;
    Statement statement = null;
    try {
      sql = "SELECT COUNT(*) FROM LOGS WHERE USER_ID = '" + inputReplace(userId) + "'";
      statement = connection.createStatement();
      ResultSet rs = statement.executeQuery(sql);
      rs.next();
      int count = rs.getInt(1);
      rs.close();
      statement.close();

      return count;
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in getLogCount: " +
                            e.getMessage());
    }
  }

  /**
   * Count the total number of servers in the database.
   *
   * @return the number of servers contained in the database
   */
  public int getServerCount() throws DbException {
    String sql = null;
    Statement statement = null;
    try {
      sql = "SELECT COUNT(*) FROM SERVERS";
      statement = connection.createStatement();
      ResultSet rs = statement.executeQuery(sql);
      rs.next();
      int count = rs.getInt(1);
      rs.close();
      statement.close();

      return count;
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in getServerCount: " +
                            e.getMessage());
    }
  }

  /**
   * Count the number of servers of the given type.
   *
   * @param serverType the server type
   * @return the number servers found
   */
  public int getServerCount(String serverType) throws DbException {
    String sql = null;
    Statement statement = null;
    try {
      sql = "SELECT COUNT(*) FROM SERVERS WHERE SERVER_TYPE = '" +
          inputReplace(serverType) + "'";
      statement = connection.createStatement();
      ResultSet rs = statement.executeQuery(sql);
      rs.next();
      int count = rs.getInt(1);
      rs.close();
      statement.close();

      return count;
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in getServerCount: " +
                            e.getMessage());
    }
  }

  /**
   * Get max host per user.
   *
   * @return the max host
   */
  public int getMaxHostPerUser() throws DbException {
    String sql = null;
    Statement statement = null;
    try {
      // Groups hosts by owner and sorts the counts downward, so the first row holds the largest:
      // owners with 3, 5 and 1 hosts give 5, and an empty HOSTS table gives 0.
      sql =
          "SELECT COUNT(*) CNT FROM HOSTS GROUP BY USER_ID ORDER BY CNT DESC";
      statement = connection.createStatement();
      ResultSet rs = statement.executeQuery(sql);
      int cnt = 0;
      if (rs.next()) {
        cnt = rs.getInt(1);
      }
      rs.close();
      statement.close();
      return cnt;
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in getMaxHostPerUser: " +
                            e.getMessage());
    }
  }

  /**
   * Get the next value of the sequence and advance it.
   *
   * @return the next sequence value
   */
  public synchronized String getNextId() throws DbException {
    // The synchronized modifier makes read-and-advance a single step for threads sharing this
    // object; it does not coordinate other connections or objects.
    Statement statement = null;
    try {
      statement = connection.createStatement();
      ResultSet rs = statement.executeQuery("SELECT SEQUENCE_ID FROM SEQUENCE");
      rs.next();
      // The value is read before executeUpdate runs on the same statement, because re-executing a
      // Statement closes its open ResultSet. An empty SEQUENCE table makes getInt fail, which
      // surfaces as DbException.
      int id = rs.getInt(1);
      statement.executeUpdate("UPDATE SEQUENCE SET SEQUENCE_ID = SEQUENCE_ID + 1");
      rs.close();
      statement.close();
      // id + 1 is evaluated before the string concatenation, so a stored 41 becomes 42 in the
      // table and the call returns "42", not "411".
      return id + 1 + "";
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in getNextHostId: " +
                            e.getMessage());
    }
  }

  /**
   * Replace the servers assigned to a group in the GROUP_SERVER table
   *
   * @param groupId the group id
   * @param serverIds the server ids being assigned
   */
  public void assignServers(String groupId, ArrayList serverIds) throws DbException {
    String sql = null;
    Statement statement = null;
    PreparedStatement ps = null;
    try {
      // Replaces the group's whole server set: all existing links are deleted first, then one row
      // per list entry is batched. An empty list leaves the group with no servers.
      sql = "DELETE FROM GROUP_SERVER WHERE GROUP_ID='" + inputReplace(groupId) + "'";
      statement = connection.createStatement();
      statement.executeUpdate(sql);
      statement.close();
      sql = "INSERT INTO GROUP_SERVER " + "(GROUP_ID, SERVER_ID) " +
          "VALUES ('" + inputReplace(groupId) + "', ?)";
      // Only the server id is a bound parameter; the group id is fixed into the SQL text with its
      // quotes doubled.
      ps = connection.prepareStatement(sql);
      for (int i = 0; i < serverIds.size(); i++) {
        ps.setString(1, (String) serverIds.get(i));
        ps.addBatch();
      }
      ps.executeBatch();
      ps.close();
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in assignServers: " + e.getMessage());
    }
  }

  /**
   * Replace the groups of a user in the USER_GROUP table; the "public"
   * group is always added.
   *
   * @param userId the user id
   * @param groupIds the group ids being assigned
   */
  public void assignGroups(String userId, ArrayList groupIds) throws DbException {
    String sql = null;
    Statement statement = null;
    PreparedStatement ps = null;
    try {
      // Every existing group link for the user is removed before the new set is written.
      sql = "DELETE FROM USER_GROUP WHERE USER_ID='" + inputReplace(userId) + "'";
      statement = connection.createStatement();
      statement.executeUpdate(sql);
      // The id of the group named 'public' is appended to the caller's own list, so the caller
      // sees the list grow; if the list already held that id, two identical rows are inserted.
      sql = "SELECT GROUP_ID FROM GROUPS WHERE GROUP_NAME = 'public'";
      ResultSet rs = statement.executeQuery(sql);
      if (rs.next()) {
        groupIds.add(rs.getString(1));
      }
      rs.close();
      statement.close();
      sql = "INSERT INTO USER_GROUP " + "(USER_ID, GROUP_ID) " +
          "VALUES ('" + inputReplace(userId) + "', ?)";
      ps = connection.prepareStatement(sql);
      for (int i = 0; i < groupIds.size(); i++) {
        ps.setString(1, (String) groupIds.get(i));
        ps.addBatch();
      }
      ps.executeBatch();
      ps.close();
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in assignHost: " + e.getMessage());
    }
  }

  /**
   * Replace the groups of a user in the USER_GROUP table with a single group
   *
   * @param userId the user id
   * @param groupId the group id being assigned
   */
  public void assignGroup(String userId, String groupId) throws DbException {
    String sql = null;
    Statement statement = null;
    try {
      // Leaves the user in exactly the one given group; unlike assignGroups, the 'public' group is
      // not added.
      sql = "DELETE FROM USER_GROUP WHERE USER_ID='" + inputReplace(userId) + "'";
      statement = connection.createStatement();
      statement.executeUpdate(sql);
      sql = "INSERT INTO USER_GROUP " + "(USER_ID, GROUP_ID) " +
          "VALUES ('" + inputReplace(userId) + "','" + inputReplace(groupId) + "')";
      statement.executeUpdate(sql);
      statement.close();
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in assignGroup: " + e.getMessage());
    }
  }

  /**
   * Insert entries in an USER_GROUP table
   *
   * @param groupId the group id
   * @param userIds   the user ids being assigned
   */
  public void assignUsers(String groupId, ArrayList userIds) throws DbException {
    String sql = null;
    PreparedStatement ps = null;
    try {
      // Adds links without removing existing ones, so assigning a user already in the group
      // creates a second identical row.
      sql = "INSERT INTO USER_GROUP " + "(USER_ID, GROUP_ID) " +
          "VALUES (?, '" + inputReplace(groupId) + "')";
      ps = connection.prepareStatement(sql);
      for (int i = 0; i < userIds.size(); i++) {
        ps.setString(1, (String) userIds.get(i));
        ps.addBatch();
      }
      ps.executeBatch();
      ps.close();
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in assignUsers: " +
                            e.getMessage());
    }
  }

  /**
   * Remove users from a group in the USER_GROUP table
   *
   * @param groupId the group id
   * @param userIds   the user ids being removed
   */
  public void unAssignUsers(String groupId, ArrayList userIds) throws DbException {
    // An empty list returns before any SQL is built or run.
    if (userIds.size() == 0) {
      return;
    }

    String sql = null;
    Statement statement = null;
    try {
      // Example: group g1 with users ann and bob gives DELETE FROM USER_GROUP WHERE GROUP_ID =
      // 'g1' AND USER_ID IN ('ann','bob').
      sql = "DELETE FROM USER_GROUP WHERE GROUP_ID = '" + inputReplace(groupId) + "' AND USER_ID IN ('";
      StringBuffer buf = new StringBuffer(sql);
      buf.append(inputReplace( (String) userIds.get(0)));
      for (int i = 1; i < userIds.size(); i++) {
        buf.append("','");
        buf.append(inputReplace( (String) userIds.get(i)));
      }
      buf.append("')");

      statement = connection.createStatement();
      statement.executeUpdate(buf.toString());
      statement.close();
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in assignUsers: " +
                            e.getMessage());
    }
  }

  /**
   * Assign a host to a user in the USER_HOST table
   *
   * @param userId the user id
   * @param hostId   the host id
   * @param masterUser the master user
   */
  public void assignHost(String userId, String hostId, String masterUser) throws DbException {
    String sql = null;
    Statement statement = null;
    try {
      // Delete-then-insert keeps a single USER_HOST row per user and host and replaces its
      // MASTER_USER with the one given.
      sql = "DELETE FROM USER_HOST WHERE USER_ID='" + inputReplace(userId) + "' AND HOST_ID='" + inputReplace(hostId) + "'";
      statement = connection.createStatement();
      statement.executeUpdate(sql);
      sql = "INSERT INTO USER_HOST " + "(USER_ID, HOST_ID, MASTER_USER) " +
          "VALUES ('" + inputReplace(userId) + "', '" + inputReplace(hostId) + "', '" + inputReplace(masterUser) + "')";
      statement.executeUpdate(sql);
      statement.close();
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in assignHost: " + e.getMessage());
    }
  }


  /**
   * Delete all entries for the give user in the USER_HOST table
   *
   * @param userId the user id
   */
  public void unAssignHost(String userId) throws DbException {
    String sql = null;
    Statement statement = null;
    try {
      // Removes the user's host assignments only; rows where the user appears as MASTER_USER are
      // kept, unlike in deleteUser.
      sql = "DELETE FROM USER_HOST WHERE USER_ID='" + inputReplace(userId) + "'";
      statement = connection.createStatement();
      statement.executeUpdate(sql);
      statement.close();
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in unAssignHostA: " +
                            e.getMessage());
    }
  }

  /**
   * Delete the entry for the give user and host in the USER_HOST table
   *
   * @param userId the user id
   * @param hostId the host id
   */
  public void unAssignHost(String userId, String hostId) throws DbException {
    String sql = null;
    Statement statement = null;
    try {
      sql = "DELETE FROM USER_HOST WHERE USER_ID='" + inputReplace(userId) + "' AND HOST_ID='" + inputReplace(hostId) + "'";
      statement = connection.createStatement();
      statement.executeUpdate(sql);
      statement.close();
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in unAssignHostB: " +
                            e.getMessage());
    }
  }

  /**
   * Assign a favorite to a user in the USER_FAVORITE table
   *
   * @param userId the user id
   * @param favoriteId the favorite id
   */
  public void assignFavorite(String userId, String favoriteId) throws DbException {
    String sql = null;
    Statement statement = null;
    try {
      // Delete-then-insert keeps one USER_FAVORITE row per user and favorite, however often it is
      // called.
      sql = "DELETE FROM USER_FAVORITE WHERE USER_ID='" + inputReplace(userId) + "' AND FAVORITE_ID='" + inputReplace(favoriteId) + "'";
      statement = connection.createStatement();
      statement.executeUpdate(sql);
      sql = "INSERT INTO USER_FAVORITE " + "(USER_ID, FAVORITE_ID) " +
          "VALUES ('" + inputReplace(userId) + "', '" + inputReplace(favoriteId) + "')";
      statement.executeUpdate(sql);
      statement.close();
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in assignFavorite: " + e.getMessage());
    }
  }

  /**
   * Delete all entries for the give user in the USER_FAVORITE table
   *
   * @param userId the user id
   */
  public void unAssignFavorite(String userId) throws DbException {
    String sql = null;
    Statement statement = null;
    try {
      // Clears every favorite link of the user; the favorites themselves stay in FAVORITES.
      sql = "DELETE FROM USER_FAVORITE WHERE USER_ID='" + inputReplace(userId) + "'";
      statement = connection.createStatement();
      statement.executeUpdate(sql);
      statement.close();
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in unAssignFavorite: " +
                            e.getMessage());
    }
  }

  /**
   * Assign a bookmark to a group in the GROUP_BOOKMARK table
   *
   * @param groupId the group id
   * @param bookmarkId the bookmark id
   */
  public void assignBookmark(String groupId, String bookmarkId) throws DbException {
    String sql = null;
    Statement statement = null;
    try {
      // Delete-then-insert keeps one GROUP_BOOKMARK row per group and bookmark.
      sql = "DELETE FROM GROUP_BOOKMARK WHERE GROUP_ID='" + inputReplace(groupId) + "' AND BOOKMARK_ID='" + inputReplace(bookmarkId) + "'";
      statement = connection.createStatement();
      statement.executeUpdate(sql);
      sql = "INSERT INTO GROUP_BOOKMARK " + "(GROUP_ID, BOOKMARK_ID) " +
          "VALUES ('" + inputReplace(groupId) + "', '" + inputReplace(bookmarkId) + "')";
      statement.executeUpdate(sql);
      statement.close();
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in assignBookmark: " + e.getMessage());
    }
  }

  /**
   * Delete all entries for the give group in the GROUP_BOOKMARK table
   *
   * @param groupId the group id
   */
  public void unAssignBookmark(String groupId) throws DbException {
    String sql = null;
    Statement statement = null;
    try {
      // Clears every bookmark link of the group; the bookmarks themselves stay in BOOKMARKS.
      sql = "DELETE FROM GROUP_BOOKMARK WHERE GROUP_ID='" + inputReplace(groupId) + "'";
      statement = connection.createStatement();
      statement.executeUpdate(sql);
      statement.close();
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in unAssignBookmark: " +
                            e.getMessage());
    }
  }

  /**
   * Update the information about a user.
   *
   * @param info the information about the user
   */
  public void saveUser(UserInfo info) throws DbException {
    String sql = null;
    try {
      // An empty or missing USER_NO is filled from getNextId and written back into info, so the
      // caller's object carries the new number afterwards.
      String userNo = info.getValue(0);
      if (userNo == null || userNo.length()==0) {
        userNo = getNextId();
        info.setValue(0, userNo);
      }
      String userName = info.getValue(1);
      // Index 19 is CREATE_TIME: an existing value is kept and an empty one becomes the current
      // time, while MODIFY_TIME is always the current time; both use the inherited DATE_FORMAT.
      String createTime = info.getValue(19);
      if (createTime == null || createTime.length()==0) {
        createTime = DATE_FORMAT.format(new Date());
      }
      String modifyTime = DATE_FORMAT.format(new Date());

      // Whether the user exists is decided by USER_ID at index 1, not by USER_NO, and the UPDATE
      // also matches on USER_ID. An existing user saved with an empty index 0 therefore gets a
      // newly generated USER_NO.
      boolean isNew = getUser(userName) == null;
      if (isNew) {
        sql =
            "INSERT INTO USERS (USER_NO,USER_ID,PASSWORD,LAST_NAME,FIRST_NAME,MIDDLE_NAME,EMAIL,PHONE,EXPIRATION,QUESTION,ANSWER,USER_TYPE,AUTH_TYPE," +
            "MASTER_USER,USER_PRIVILEGES,USER_SOURCE,CERTIFICATE,HARDWARE_BINDING,ACTIVE,CREATE_TIME,MODIFY_TIME) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }
      else {
        sql = "UPDATE USERS SET USER_NO=?,USER_ID=?,PASSWORD=?,LAST_NAME=?,FIRST_NAME=?,MIDDLE_NAME=?,EMAIL=?,PHONE=?,EXPIRATION=?,QUESTION=?,ANSWER=?,USER_TYPE=?,AUTH_TYPE=?," +
            "MASTER_USER=?,USER_PRIVILEGES=?,USER_SOURCE=?,CERTIFICATE=?,HARDWARE_BINDING=?,ACTIVE=?,CREATE_TIME=?,MODIFY_TIME=? WHERE USER_ID='" +
            inputReplace(userName) + "'";
      }
      // Parameters 1 to 19 take getValue(0) to getValue(18) in the same column order as the user
      // SELECTs; 20 and 21 take the computed times.
      PreparedStatement ps = connection.prepareStatement(sql);

      ps.setString(1, userNo);
      ps.setString(2, userName);
      ps.setString(3, info.getValue(2));
      ps.setString(4, info.getValue(3));
      ps.setString(5, info.getValue(4));
      ps.setString(6, info.getValue(5));
      ps.setString(7, info.getValue(6));
      ps.setString(8, info.getValue(7));
      ps.setString(9, info.getValue(8));
      ps.setString(10, info.getValue(9));
      ps.setString(11, info.getValue(10));
      ps.setString(12, info.getValue(11));
      ps.setString(13, info.getValue(12));
      ps.setString(14, info.getValue(13));
      ps.setString(15, info.getValue(14));
      ps.setString(16, info.getValue(15));
      ps.setString(17, info.getValue(16));
      ps.setString(18, info.getValue(17));
      ps.setString(19, info.getValue(18));
      ps.setString(20, createTime);
      ps.setString(21, modifyTime);

      ps.executeUpdate();
      ps.close();
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in saveUser: " +
                            e.getMessage());
    }
  }

  /**
   * Update the information about a user group.
   *
   * @param info the information about the user group
   */
  public void saveGroup(GroupInfo info) throws DbException {
    String sql = null;
    try {
      // The group id is used as given; nothing here generates one, so the caller must fill index 0
      // before saving.
      String groupId = info.getValue(0);
      String createTime = info.getValue(6);
      if (createTime == null || createTime.length()==0) {
        createTime = DATE_FORMAT.format(new Date());
      }
      String modifyTime = DATE_FORMAT.format(new Date());

      // A group is new when getGroup finds no row with this id; the UPDATE then matches on the
      // same id.
      boolean isNew = getGroup(groupId) == null;
      if (isNew) {
        sql =
            "INSERT INTO GROUPS (GROUP_ID,GROUP_NAME,GROUP_DESCRIPTION,GROUP_TYPE,GROUP_FEATURE,STATUS," +
            "CREATE_TIME,MODIFY_TIME) VALUES (?,?,?,?,?,?,?,?)";
      }
      else {
        sql = "UPDATE GROUPS SET GROUP_ID=?,GROUP_NAME=?,GROUP_DESCRIPTION=?,GROUP_TYPE=?,GROUP_FEATURE=?,STATUS=?," +
            "CREATE_TIME=?,MODIFY_TIME=? WHERE GROUP_ID='" +
            inputReplace(groupId) + "'";
      }
      PreparedStatement ps = connection.prepareStatement(sql);

      ps.setString(1, groupId);
      ps.setString(2, info.getValue(1));
      ps.setString(3, info.getValue(2));
      ps.setString(4, info.getValue(3));
      ps.setString(5, info.getValue(4));
      ps.setString(6, info.getValue(5));
      ps.setString(7, createTime);
      ps.setString(8, modifyTime);

      ps.executeUpdate();
      ps.close();
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in saveGroup: " +
                            e.getMessage());
    }
  }

  /**
   * Update the information about a host.
   *
   * @param info the information about the host
   */
  public void saveHost(HostInfo info) throws DbException {
    String sql = null;
    try {
      String hostId = info.getValue(0);
      // Index 18 goes to CREATE_TIME as parameter 19 and the current time to MODIFY_TIME as
      // parameter 20. Despite their names, modifyTime carries the kept or new creation time and
      // createTime carries the current time.
      String modifyTime = info.getValue(18);
      if (modifyTime == null || modifyTime.length()==0) {
        modifyTime = DATE_FORMAT.format(new Date());
      }
      String createTime = DATE_FORMAT.format(new Date());

      boolean isNew = getHost(hostId) == null;
      if (isNew) {
        sql =
            "INSERT INTO HOSTS (HOST_ID,HOST_NAME,HOST_DESC,USER_ID,IP,MAC_ADDRESS,URL,HOST_SECRET,HOST_TYPE,SCREEN_WIDTH," +
            "SCREEN_HEIGHT,BEHIND_FIREWALL,SESSION_ID,SECRET_KEY,EXTRA_INA,CONNECTED,STATUS,ACTIVE,CREATE_TIME,MODIFY_TIME) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }
      else {
        sql = "UPDATE HOSTS SET HOST_ID=?,HOST_NAME=?,HOST_DESC=?,USER_ID=?,IP=?,MAC_ADDRESS=?,URL=?,HOST_SECRET=?,HOST_TYPE=?,SCREEN_WIDTH=?,SCREEN_HEIGHT=?," +
            "BEHIND_FIREWALL=?,SESSION_ID=?,SECRET_KEY=?,EXTRA_INA=?,CONNECTED=?,STATUS=?,ACTIVE=?,CREATE_TIME=?,MODIFY_TIME=? WHERE HOST_ID='" +
            inputReplace(hostId) + "'";
      }
      PreparedStatement ps = connection.prepareStatement(sql);

      ps.setString(1, hostId);
      ps.setString(2, info.getValue(1));
      ps.setString(3, info.getValue(2));
      ps.setString(4, info.getValue(3));
      ps.setString(5, info.getValue(4));
      ps.setString(6, info.getValue(5));
      ps.setString(7, info.getValue(6));
      ps.setString(8, info.getValue(7));
      ps.setString(9, info.getValue(8));
      // Screen width and height are bound as ints. An empty or non-numeric value throws
      // NumberFormatException, which is not an SQLException, so it reaches the caller unwrapped
      // and the connection stays open.
      ps.setInt(10, Integer.parseInt(info.getValue(9)));
      ps.setInt(11, Integer.parseInt(info.getValue(10)));
      ps.setString(12, info.getValue(11));
      ps.setString(13, info.getValue(12));
      ps.setString(14, info.getValue(13));
      ps.setString(15, info.getValue(14));
      ps.setString(16, info.getValue(15));
      ps.setString(17, info.getValue(16));
      ps.setString(18, info.getValue(17));
      ps.setString(19, modifyTime);
      ps.setString(20, createTime);

      ps.executeUpdate();
      ps.close();
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in saveHost: " +
                            e.getMessage());
    }
  }

  /**
   * Update the information about a favorite.
   *
   * @param info the information about the favorite
   */
  public void saveFavorite(FavoriteInfo info) throws DbException {
    String sql = null;
    try {
      // groupId holds the favorite id from index 0. A count of 0 for it selects INSERT; any other
      // count selects an UPDATE of every row with that id.
      String groupId = info.getValue(0);

      boolean isNew = getFavoriteCount(groupId) <= 0;
      if (isNew) {
        sql = "INSERT INTO FAVORITES (FAVORITE_ID,FAVORITE_NAME,FAVORITE_URL) VALUES (?,?,?)";
      }
      else {
        sql = "UPDATE FAVORITES SET FAVORITE_ID=?,FAVORITE_NAME=?,FAVORITE_URL=?" +
            " WHERE FAVORITE_ID='" + inputReplace(groupId) + "'";
      }
      PreparedStatement ps = connection.prepareStatement(sql);
      ps.setString(1, groupId);
      ps.setString(2, info.getValue(1));
      ps.setString(3, info.getValue(2));
      ps.executeUpdate();
      ps.close();
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in saveFavorite: " +
                            e.getMessage());
    }
  }

  /**
   * Update the information about a bookmark.
   *
   * @param info
   *            the information about the bookmark
   */
  public void saveBookmark(BookmarkInfo info) throws DbException {
    String sql = null;
    try {
      String bookmarkId = info.getValue(0);
      // A bookmark is new when getBookmark finds no row with this id; the UPDATE matches on the
      // same id.
      boolean isNew = getBookmark(bookmarkId) == null;
      if (isNew) {
        sql =
            "INSERT INTO BOOKMARKS (BOOKMARK_ID,BOOKMARK_NAME,BOOKMARK_URL)"
            + " VALUES (?,?,?)";
      }
      else {
        sql = "UPDATE BOOKMARKS SET BOOKMARK_ID=?,BOOKMARK_NAME=?,BOOKMARK_URL=?" +
            " WHERE BOOKMARK_ID='" + inputReplace(bookmarkId) + "'";
      }
      PreparedStatement ps = connection.prepareStatement(sql);
      ps.setString(1, bookmarkId);
      ps.setString(2, info.getValue(1));
      ps.setString(3, info.getValue(2));
      ps.executeUpdate();
      ps.close();
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in saveBookmark: " +
                            e.getMessage());
    }
  }

  public void saveLog(LogInfo info) throws DbException {
    String sql = null;
    Statement statement = null;
    try {
      // The INSERT text is built with all five values quote-doubled, a null value becoming an
      // empty string, before the setting is checked.
      StringBuffer buf = new StringBuffer();
      buf.append("INSERT INTO LOGS (USER_ID, HOST_ID, REMOTE_IP, VISIT_TIME, EVENT) VALUES ('");
      buf.append(inputReplace(info.getValue(0)));
      buf.append("', '");
      buf.append(inputReplace(info.getValue(1)));
      buf.append("', '");
      buf.append(inputReplace(info.getValue(2)));
      buf.append("', '");
      buf.append(inputReplace(info.getValue(3)));
      buf.append("', '");
      buf.append(inputReplace(info.getValue(4)));
      buf.append("')");
      sql = buf.toString();
      // A row is written only when ENABLE_DB_LOG is set, non-empty and neither "N" nor "0": "Y" or
      // "1" writes it, while an unset setting or "N" drops it without any error.
      String enableDbLog = SystemConfig.getSetting("ENABLE_DB_LOG");
      if (enableDbLog != null && !"".equals(enableDbLog)) {
        if (!"N".equals(enableDbLog) && !"0".equals(enableDbLog)) {
          statement = connection.createStatement();
          statement.executeUpdate(sql);
          statement.close();
        }
      }
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in saveLog: " +
                            e.getMessage());
    }
  }

  public void saveServer(ServerInfo info) throws DbException {
    String sql = null;
    try {
      String serverId = info.getValue(0);

      // SERVER_PORT at index 5 becomes -1 when left empty; a non-numeric value throws
      // NumberFormatException, which the SQLException handler does not catch.
      int port = -1;
      String tempPort = info.getValue(5);
      if(tempPort!=null && tempPort.length()>0){
        port = Integer.parseInt(tempPort);
      }

      // A server is new when getServer finds no row with this id; the UPDATE matches on the same
      // id.
      boolean isNew = getServer(serverId) == null;
      if (isNew) {
        sql =
            "INSERT INTO SERVERS (SERVER_ID,SERVER_NAME,SERVER_TYPE,SERVER_DESC,SERVER_URL,SERVER_PORT,SERVER_URI,SERVER_KEY,PUBLIC_ACCESS,STATUS,EXTRA_INFO) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }
      else {
        sql = "UPDATE SERVERS SET SERVER_ID=?,SERVER_NAME=?,SERVER_TYPE=?,SERVER_DESC=?," +
            "SERVER_URL=?,SERVER_PORT=?,SERVER_URI=?,SERVER_KEY=?,PUBLIC_ACCESS=?,STATUS=?,EXTRA_INFO=?" +
            " WHERE SERVER_ID='" + inputReplace(serverId) + "'";
      }
      PreparedStatement ps = connection.prepareStatement(sql);

      ps.setString(1, serverId);
      ps.setString(2, info.getValue(1));
      ps.setString(3, info.getValue(2));
      ps.setString(4, info.getValue(3));
      ps.setString(5, info.getValue(4));
      ps.setInt(6, port);
      ps.setString(7, info.getValue(6));
      ps.setString(8, info.getValue(7));
      ps.setString(9, info.getValue(8));
      ps.setString(10, info.getValue(9));
      ps.setString(11, info.getValue(10));

      ps.executeUpdate();
      ps.close();
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in saveLog: " +
                            e.getMessage());
    }
  }

  public void saveUserHardware(UserHardware info) throws DbException {
    String sql = null;
    try {
      // Despite their names, userId and serverId hold USER_NO and HARDWARE_ID, the pair
      // getUserHardware looks up.
      String userId = info.getValue(0);
      String serverId = info.getValue(1);
      String status = info.getValue(2);
      String createTime = info.getValue(3);
      // An existing creation time is kept and an empty one becomes the current time; unlike the
      // other tables, USER_HARDWARE has no modification time.
      if (createTime == null || createTime.length()==0) {
        createTime = DATE_FORMAT.format(new Date());
      }
      boolean isNew = getUserHardware(userId, serverId) == null;
      if (isNew) {
        sql =
            "INSERT INTO USER_HARDWARE (USER_NO,HARDWARE_ID,STATUS,CREATE_TIME) VALUES (?,?,?,?)";
      }
      else {
        sql = "UPDATE USER_HARDWARE SET USER_NO=?,HARDWARE_ID=?,STATUS=?,CREATE_TIME=? WHERE USER_NO='" +
            inputReplace(userId) + "' AND HARDWARE_ID='" + inputReplace(serverId) + "'";
      }

      PreparedStatement ps = connection.prepareStatement(sql);
      ps.setString(1, userId);
      ps.setString(2, serverId);
      ps.setString(3, status);
      ps.setString(4, createTime);

      ps.execute();
      ps.close();
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in saveUserHardware: " +
                            e.getMessage());
    }
  }

  public void saveUserServer(UserServer info) throws DbException {
    String sql = null;
    try {
      // userId holds the USER_NO; INSERT or UPDATE is chosen by whether getUserServer finds that
      // number together with the server id.
      String userId = info.getValue(0);
      String serverId = info.getValue(1);
      String ssoUser = info.getValue(2);
      String ssoPwd = info.getValue(3);

      boolean isNew = getUserServer(userId, serverId) == null;
      if (isNew) {
        sql =
            "INSERT INTO USER_SERVER (USER_NO,SERVER_ID,SSO_USER,SSO_PWD) VALUES (?,?,?,?)";
      }
      else {
        sql = "UPDATE USER_SERVER SET USER_NO=?,SERVER_ID=?,SSO_USER=?,SSO_PWD=? " +
            "WHERE USER_NO='" + inputReplace(userId) + "' " +
            "AND SERVER_ID='" + inputReplace(serverId) + "'";
      }

      PreparedStatement ps = connection.prepareStatement(sql);
      ps.setString(1, userId);
      ps.setString(2, serverId);
      ps.setString(3, ssoUser);
      ps.setString(4, ssoPwd);

      ps.execute();
      ps.close();
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in saveUserServer: " +
                            e.getMessage());
    }
  }

  /**
   * Delete the information about a user from the database, together with its
   * host and group assignments, its hosts and its sub-users.
   *
   * @param userId the user id
   */
  public void deleteUser(String userId) throws DbException {
    String sql = null;
    Statement statement = null;
    try {
      // The id is escaped once here and reused in every statement below, so its quotes are doubled
      // only once.
      userId = inputReplace(userId);

      // Order: links made with this user as master, the user's own host links, group links, owned
      // hosts, sub-users, then the user row. With auto-commit on, each DELETE takes effect as it
      // runs, so a failure part-way leaves the earlier ones applied.
      sql = "DELETE FROM USER_HOST WHERE MASTER_USER = '" + userId + "'";
      statement = connection.createStatement();
      statement.executeUpdate(sql);

      sql = "DELETE FROM USER_HOST WHERE USER_ID = '" + userId + "'";
      statement.executeUpdate(sql);

      sql = "DELETE FROM USER_GROUP WHERE USER_ID = '" + userId + "'";
      statement.executeUpdate(sql);

      sql = "DELETE FROM HOSTS WHERE USER_ID = '" + userId + "'";
      statement.executeUpdate(sql);

      // Removes sub-user rows by MASTER_USER alone; rows in other tables keyed on a sub-user's own
      // id are not touched by this method.
      sql = "DELETE FROM USERS WHERE MASTER_USER = '" + userId + "'";
      statement.executeUpdate(sql);

      sql = "DELETE FROM USERS WHERE USER_ID = '" + userId + "'";
      statement.executeUpdate(sql);

      statement.close();
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query deleteUser: " +
                            e.getMessage());
    }
  }

  /**
   * Delete the information about a user group from the database. Delete all
   * entries for a specific group from the USER_GROUP and the
   * GROUP_SERVER tables.
   *
   * @param groupId the user group id
   */
  public void deleteGroup(String groupId) throws DbException {
    String sql = null;
    Statement statement = null;
    try {
      // The group's USER_GROUP and GROUP_SERVER links are removed before the group row itself.
      statement = connection.createStatement();
      sql = "DELETE FROM USER_GROUP WHERE GROUP_ID = '" + inputReplace(groupId) + "'";
      statement.executeUpdate(sql);
      sql = "DELETE FROM GROUP_SERVER WHERE GROUP_ID = '" + inputReplace(groupId) + "'";
      statement.executeUpdate(sql);
      sql = "DELETE FROM GROUPS WHERE GROUP_ID = '" + inputReplace(groupId) + "'";
      statement.executeUpdate(sql);
      statement.close();
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in deleteGroup: " +
                            e.getMessage());
    }
  }

  /**
   * Delete the information about a specific host from the database. Delete all
   * entries for a specific host from the USER_HOST table.
   *
   * @param hostId the host id
   */
  public void deleteHost(String hostId) throws DbException {
    String sql = null;
    Statement statement = null;
    try {
      // The host's assignments are removed before the host row itself.
      sql = "DELETE FROM USER_HOST WHERE HOST_ID = '" + inputReplace(hostId) + "'";
      statement = connection.createStatement();
      statement.executeUpdate(sql);
      sql = "DELETE FROM HOSTS WHERE HOST_ID = '" + inputReplace(hostId) + "'";
      statement.executeUpdate(sql);
      statement.close();
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in deleteUser: " +
                            e.getMessage());
    }
  }

  /**
   * Delete the information about a server from the database. Delete all
   * entries for a specific server from the GROUP_SERVER.
   *
   * @param serverId the server id
   */
  public void deleteServer(String serverId) throws DbException {
    String sql = null;
    Statement statement = null;
    try {
      // Here the server row is deleted before its GROUP_SERVER links, the reverse of deleteGroup's
      // order.
      sql = "DELETE FROM SERVERS WHERE SERVER_ID = '" + inputReplace(serverId) + "'";

      statement = connection.createStatement();
      statement.executeUpdate(sql);
      sql = "DELETE FROM GROUP_SERVER WHERE SERVER_ID = '" + inputReplace(serverId) + "'";
      statement.executeUpdate(sql);
      statement.close();
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException(
          "Error in database query in deleteServer: " +
          e.getMessage());
    }
  }

  /**
   * Delete a favorite from the database. Delete all
   * entries for that favorite from the USER_FAVORITE table.
   *
   * @param favoriteId the favorite id
   */
  public void deleteFavorite(String favoriteId) throws DbException {
    String sql = null;
    Statement statement = null;
    try {
      statement = connection.createStatement();
      // The favorite row goes first, then every USER_FAVORITE link to it.
      sql = "DELETE FROM FAVORITES WHERE FAVORITE_ID = '" + inputReplace(favoriteId) + "'";
      statement.executeUpdate(sql);
      sql = "DELETE FROM USER_FAVORITE WHERE FAVORITE_ID = '" + inputReplace(favoriteId) + "'";
      statement.executeUpdate(sql);
      statement.close();
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in deleteFavorite: " +
                            e.getMessage());
    }
  }

  /**
   * Delete a bookmark from the database. Delete all
   * entries for that bookmark from the GROUP_BOOKMARK table.
   *
   * @param bookmarkId
   *            the bookmark id
   */
  public void deleteBookmark(String bookmarkId) throws DbException {
    String sql = null;
    Statement statement = null;
    try {
      statement = connection.createStatement();
      // The bookmark row goes first, then every GROUP_BOOKMARK link to it.
      sql = "DELETE FROM BOOKMARKS WHERE BOOKMARK_ID = '" + inputReplace(bookmarkId) + "'";
      statement.executeUpdate(sql);
      sql = "DELETE FROM GROUP_BOOKMARK WHERE BOOKMARK_ID = '"
          + inputReplace(bookmarkId) + "'";
      statement.executeUpdate(sql);
      statement.close();
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException(
          "Error in database query in deleteBookmark: " +
          e.getMessage());
    }
  }

  public ConfigInfo getDnNames() throws DbException {
    String sql = null;
    Statement statement = null;
    try {
      // Reads the CONFIG row that checkUpdate creates; the result is null when the table is empty.
      sql = "SELECT VERSION, CRL_NAMES FROM CONFIG";
      statement = connection.createStatement();
      ResultSet rs = statement.executeQuery(sql);

      ConfigInfo conf = null;
      if (rs.next()) {
        conf = new ConfigInfo(rs);
      }

      rs.close();
      statement.close();

      return conf;
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in getDnName: " +
                            e.getMessage());
    }
  }

  public void saveDnNames(ConfigInfo info) throws DbException {
    Statement statement = null;
    try {
      statement = connection.createStatement();
      String crlNames = info.getValue(1);
      // There is no WHERE clause, so every CONFIG row gets the new CRL_NAMES. Index 1 matches the
      // column order of getDnNames.
      statement.executeUpdate("UPDATE CONFIG SET CRL_NAMES='" + inputReplace(crlNames) + "'");
      statement.close();
    }
    catch (SQLException e) {
      releaseConnection();
      throw new DbException("Error in database query in saveUserServer: " +
                            e.getMessage());
    }
  }

  /**
   * This operation does nothing.
   */
  public void close() {
  }

  /**
   * Shut down the database if it is a local one.
   */
  public void shutdown() {
    // SHUTDOWN makes HSQLDB close the database. It is sent only when the no-argument constructor
    // judged the URL local; errors are printed rather than thrown.
    if (localDatabase) {
      Statement statement = null;
      try {
        statement = connection.createStatement();
        statement.executeUpdate("SHUTDOWN");
        statement.close();
      }
      catch (SQLException e) {
        releaseConnection();
        System.out.println("Error in shutdown database: " + e.getMessage());
      }
    }
  }

  /**
   * Closes the shared connection, ignoring any error from close, and clears
   * DatabaseManager.instance. Every method that throws DbException calls this first, so any failed
   * query ends this object's use of its connection.
   */
  private void releaseConnection() {
    try {
      connection.close();
    }
    catch (SQLException e) {
    }

    DatabaseManager.instance = null;
  }

  /**
   * Doubles each single quote so that a value can sit inside an SQL string literal: O'Brien
   * becomes O''Brien. Null and empty both give an empty string, so a null id is compared against
   * '' rather than NULL.
   */
  public String inputReplace(String rawString) {
    return ((rawString == null || rawString.length() == 0) ?
            "" :
            (rawString.replaceAll("'", "''")));
  }

  /**
   * Re-decodes the value: its characters are encoded as ISO-8859-1 bytes, those bytes are decoded
   * as GBK, then quotes are doubled and surrounding whitespace is trimmed. A null value throws
   * inside the try, and the exception is printed before an empty string is returned.
   */
  public String inputReplace(String valINA, boolean chk) {
    try {
      valINA = new String(valINA.getBytes("ISO-8859-1"), "GBK");
    }
    catch (Exception uee) {
      uee.printStackTrace();
    }
    return ((valINA == null || valINA.length() == 0) ?
            "" :
            (valINA.replaceAll("'", "''").trim()));
  }
}
