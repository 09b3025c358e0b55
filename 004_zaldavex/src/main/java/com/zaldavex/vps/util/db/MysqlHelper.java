/*
 * Stores and reads the application's users, groups, hosts, servers, logs, bookmarks, favorites,
 * hardware bindings and configuration in MySQL over a single JDBC connection held in conn. Most
 * methods follow one pattern: build SQL text with caller values passed through inputReplace, run
 * it on a fresh Statement, turn each row into an info object through that object's ResultSet
 * constructor, and close the statement. On SQLException most methods call closeInternal, which
 * closes the connection, and then throw DbException, so the instance cannot be reused after a
 * failure. checkUpdate must run against an older schema before the other queries, because they
 * select columns and tables that its migration steps create. The save methods read the row first
 * and choose between INSERT and UPDATE, and new user numbers come from the SEQUENCE counter
 * through getNextId.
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

/**
 * Wraps one connection for its whole life; the connection opened or passed in at construction is
 * the one every method uses until closeInternal closes it.
 */
public class MysqlHelper extends DbHelper
{
  /**
   * Loaded by the no-argument constructor through Class.forName so that DriverManager can resolve
   * the jdbc:mysql URL read from the configuration.
   */
  public static final String DRIVER = "com.mysql.jdbc.Driver";
  /**
   * When true, most methods print their SQL text to standard output before running it; it starts
   * false and nothing in this class sets it.
   */
  boolean debug = false;

  /**
   * Set only by the no-argument constructor; shutdown checks it and does nothing when it is false,
   * which is always the case for an instance built from an existing connection.
   */
  private boolean isLocalDb;

  // Constructor
  MysqlHelper(Connection conn)
  {
    // Takes the connection as given: autocommit is left as the caller set it and isLocalDb stays
    // false, so shutdown is a no-op for helpers made this way.
    this.conn = conn;
  }

  // Constructor
  MysqlHelper() throws SQLException, ClassNotFoundException
  {
	// Load the JDBC driver
	  Class.forName(DRIVER);

    // Initialize the database connection
    String url = VPSConfig.getAuthentication().getDb().getUrl();
    isLocalDb = (url.indexOf("jdbc:mysql://localhost") >= 0);
    // A local URL connects with an explicit user and password; any other URL is passed alone to
    // DriverManager, so its credentials must be written into the URL itself.
    if (isLocalDb)
    	conn = DriverManager.getConnection(url,"root","DB_PASSWORD");
    else
    	conn = DriverManager.getConnection(url);
  	
    // With autocommit on, each statement commits as soon as it runs, so in the multi-step methods
    // below a failure partway through leaves the earlier steps already saved.
    conn.setAutoCommit(true);
  }

  /**
   * Do a CHECKPOINT
   */
  public void checkPoint()
  {
    // Runs a CHECKPOINT DEFRAG statement and discards any SQLException without calling
    // closeInternal, so a failure here neither reports anything nor closes the connection.
    ResultSet rs = null;
    Statement stmt = null;
    try
    {
      stmt = conn.createStatement();
      rs = stmt.executeQuery("CHECKPOINT DEFRAG");
      rs.close();
      stmt.close();
    }
    catch (SQLException e)
    {
    }
  }

  /**
   * Get the DB version
   *
   * @return the version
   */
  protected int getDbVersion()
  {
    ResultSet rs = null;
    Statement stmt = null;
    // Starts at 0 so that both a failed query, such as when CONFIG does not exist yet, and an
    // empty CONFIG table report version 0, which checkUpdate treats as a schema that has never
    // been versioned.
    int version = 0;
    try
    {
      stmt = conn.createStatement();
      String sql = "SELECT VERSION FROM CONFIG";
      if (debug)
        System.out.println(sql + "\n");
      rs = stmt.executeQuery(sql);
      // Only the first row is read; checkUpdate creates CONFIG with exactly one row, and every
      // later version stamp updates that row.
      if (rs.next())
        version = rs.getInt(1);
      rs.close();
      stmt.close();
    }
    catch (SQLException e)
    {
    }
    return version;
  }

  /**
   * Check if update is required
   */
  public void checkUpdate() throws DbException
  {
    // Reads the stored schema version once and then applies, in order, every migration block whose
    // number is at or above it.
    int dbVersion = getDbVersion();
    // 13 is the newest version these blocks produce; a new migration needs a new block after the
    // last one, a raised threshold here and a matching final message.
    if (dbVersion >= 13)   // database is up to date
      return;
    ResultSet rs = null;
    Statement stmt = null;
    try
    {
      String sql = "";
      stmt = conn.createStatement();
      // Version 0 is the only block that creates CONFIG and inserts its single row, so it must run
      // before any later block tries to stamp a version.
      if (dbVersion == 0)
      {
        sql = "CREATE TABLE CONFIG(VERSION SMALLINT)";
        stmt.executeUpdate(sql);
        sql = "INSERT INTO CONFIG VALUES(0)";
        stmt.executeUpdate(sql);
        // USER_NO is added and then filled for every existing user, because later tables such as
        // USER_HARDWARE and USER_SERVER key on it rather than on USER_ID.
        sql = "ALTER TABLE USERS ADD COLUMN USER_NO CHAR(20)";  
        stmt.executeUpdate(sql);
        sql = "SELECT USER_ID FROM USERS";
        rs = stmt.executeQuery(sql);
        String userId;
        // A second Statement is used for the updates because running another statement on stmt
        // would close the result set still being iterated in this loop.
        Statement stmt2 = conn.createStatement();
        while (rs.next())
        {
          userId = rs.getString(1);
          // Each existing user receives its own number from getNextId, which uses its own
          // statement and advances the SEQUENCE counter once per user; with two users and the
          // counter at 10 they get 11 and 12.
          sql = "UPDATE USERS SET USER_NO = '" + getNextId() + "' WHERE USER_ID = '" + inputReplace(userId) + "'"; 
          stmt2.executeUpdate(sql);
        }
        stmt2.close();
        sql = "ALTER TABLE SERVERS ADD COLUMN SERVER_PORT INT DEFAULT 0";
        stmt.executeUpdate(sql);
        // Existing servers get the standard port for their type: 23 for TELNET, 22 for SSH and
        // 3389 for TERMINAL_SERVER; other types keep the column default of 0.
        sql = "UPDATE SERVERS SET SERVER_PORT=23 WHERE SERVER_TYPE='TELNET'";
        stmt.executeUpdate(sql);
        sql = "UPDATE SERVERS SET SERVER_PORT=22 WHERE SERVER_TYPE='SSH'";
        stmt.executeUpdate(sql);
        sql = "UPDATE SERVERS SET SERVER_PORT=3389 WHERE SERVER_TYPE='TERMINAL_SERVER'";
        stmt.executeUpdate(sql);
        sql = "ALTER TABLE SERVERS ADD COLUMN SERVER_URI VARCHAR(250)";
        stmt.executeUpdate(sql);
        // Each block ends by writing its own version, so with autocommit on a later run restarts
        // from the first block whose stamp was never written.
        sql = "UPDATE CONFIG SET VERSION=1";
        stmt.executeUpdate(sql);
      }
      // The tests use <= so blocks cascade: starting from version 5, the blocks for 5 through 12
      // all run in order and the last one stamps 13; starting from 0, every block runs.
      if (dbVersion <= 1)  // add PUBLIC_ACCESS, EXTRA_INFO
      {
        sql = "ALTER TABLE SERVERS ADD COLUMN PUBLIC_ACCESS CHAR(1)";
        stmt.executeUpdate(sql);
        // EXTRA_INFO is dropped and re-added as VARCHAR(2000), so any values it held before this
        // step are discarded rather than carried over.
        sql = "ALTER TABLE SERVERS DROP COLUMN EXTRA_INFO";
        stmt.executeUpdate(sql);
        sql = "ALTER TABLE SERVERS ADD COLUMN EXTRA_INFO VARCHAR(2000)";
        stmt.executeUpdate(sql);
        sql = "UPDATE CONFIG SET VERSION=2";
        stmt.executeUpdate(sql);
      }
      if (dbVersion <= 2)  // incorporate Group
      {
        // Creates the group model: GROUPS, plus the link tables USER_GROUP and GROUP_SERVER that
        // getServersByUser joins through to decide which servers a user reaches.
        sql = "CREATE TABLE GROUPS(GROUP_ID CHAR(20),GROUP_NAME CHAR(50),GROUP_DESCRIPTION VARCHAR(250),GROUP_TYPE CHAR(1),STATUS CHAR(1),CREATE_TIME CHAR(20),MODIFY_TIME CHAR(20))";
        stmt.executeUpdate(sql);
        sql = "CREATE TABLE USER_GROUP(USER_ID CHAR(20),GROUP_ID CHAR(20))";
        stmt.executeUpdate(sql);
        sql = "CREATE TABLE GROUP_SERVER(GROUP_ID CHAR(20),SERVER_ID CHAR(20))";
        stmt.executeUpdate(sql);
        // The old USER_SERVER table is removed here; the version 9 block later creates a new table
        // under the same name with a different layout keyed by USER_NO.
        sql = "DROP TABLE USER_SERVER";
        stmt.executeUpdate(sql);
        sql = "UPDATE CONFIG SET VERSION=3";
        stmt.executeUpdate(sql);
      }
      if (dbVersion <= 3)  // add GROUP_FEATURE to GROUP TABLE
      {
        sql = "ALTER TABLE GROUPS ADD COLUMN GROUP_FEATURE VARCHAR(20)";
        stmt.executeUpdate(sql);
        sql = "UPDATE CONFIG SET VERSION=4";
        stmt.executeUpdate(sql);
      }
      if (dbVersion <= 4)  // add CERTIFICATE to USERS TABLE
      {
        sql = "ALTER TABLE USERS ADD COLUMN CERTIFICATE VARCHAR(4000)";
        stmt.executeUpdate(sql);
        sql = "UPDATE CONFIG SET VERSION=5";
        stmt.executeUpdate(sql);
      }
      if (dbVersion <= 5)  // add PHONE and EXPIRATION to USERS TABLE
      {
        sql = "ALTER TABLE USERS ADD COLUMN PHONE VARCHAR(20)";
        stmt.executeUpdate(sql);
        sql = "ALTER TABLE USERS ADD COLUMN EXPIRATION VARCHAR(20)";
        stmt.executeUpdate(sql);
        sql = "UPDATE CONFIG SET VERSION=6";
        stmt.executeUpdate(sql);
      }
      if (dbVersion <= 6)  // add AUTH_TYPE to USERS TABLE
      {
        sql = "ALTER TABLE USERS ADD COLUMN AUTH_TYPE CHAR(1)";
        stmt.executeUpdate(sql);
        sql = "UPDATE CONFIG SET VERSION=7";
        stmt.executeUpdate(sql);
      }
      if (dbVersion <= 7)  // change LAST_NAME of USERS TABLE
      {
        // LAST_NAME is dropped and re-added as VARCHAR(200), so existing last names are discarded
        // by this step.
        sql = "ALTER TABLE USERS DROP COLUMN LAST_NAME";
        stmt.executeUpdate(sql);
        sql = "ALTER TABLE USERS ADD COLUMN LAST_NAME VARCHAR(200)";
        stmt.executeUpdate(sql);
        sql = "UPDATE CONFIG SET VERSION=8";
        stmt.executeUpdate(sql);
      }
      if (dbVersion <= 8)
      {
        // Hardware bindings are keyed by USER_NO, the number assigned in the version 0 block, and
        // carry their own status and creation time.
        sql = "CREATE TABLE USER_HARDWARE(USER_NO CHAR(20),HARDWARE_ID VARCHAR(40), STATUS CHAR(1), CREATE_TIME CHAR(20))";
        stmt.executeUpdate(sql);
        sql = "ALTER TABLE USERS ADD COLUMN HARDWARE_BINDING CHAR(1)";   // whether or not hardware binding is enabled for the user
        stmt.executeUpdate(sql);
        sql = "UPDATE CONFIG SET VERSION=9";
        stmt.executeUpdate(sql);
      }
      if (dbVersion <= 9)
      {
        // The recreated USER_SERVER stores per-user single sign-on credentials for a server, read
        // and written by getUserServer and saveUserServer.
        sql = "CREATE TABLE USER_SERVER(USER_NO CHAR(20),SERVER_ID VARCHAR(20),SSO_USER VARCHAR(256),SSO_PWD VARCHAR(256))";
        stmt.executeUpdate(sql);
        sql = "UPDATE CONFIG SET VERSION=10";
        stmt.executeUpdate(sql);
      }
      if (dbVersion <= 10)
      {
        // CRL_NAMES lives in the single CONFIG row and is the value read by getDnNames and written
        // by saveDnNames.
        sql = "ALTER TABLE CONFIG ADD COLUMN CRL_NAMES VARCHAR(50)" ;
        stmt.executeUpdate(sql);
        sql = "UPDATE CONFIG SET VERSION=11";
        stmt.executeUpdate(sql);
      }
      if (dbVersion <= 11)
      {
        // Favorites belong to users through USER_FAVORITE, while the bookmarks created in the next
        // block belong to groups through GROUP_BOOKMARK.
        sql = "CREATE TABLE FAVORITES(FAVORITE_ID CHAR(20),FAVORITE_NAME VARCHAR(50), FAVORITE_URL VARCHAR(300))";
        stmt.executeUpdate(sql);
        sql = "CREATE TABLE USER_FAVORITE(USER_ID CHAR(20),FAVORITE_ID CHAR(20))";
        stmt.executeUpdate(sql);
        sql = "UPDATE CONFIG SET VERSION=12";
        stmt.executeUpdate(sql);
      }
      if (dbVersion <= 12)
      {
        sql = "CREATE TABLE BOOKMARKS(BOOKMARK_ID CHAR(20),BOOKMARK_NAME VARCHAR(50), BOOKMARK_URL VARCHAR(300))";
        stmt.executeUpdate(sql);
        sql = "CREATE TABLE GROUP_BOOKMARK(GROUP_ID CHAR(20),BOOKMARK_ID CHAR(20))";
        stmt.executeUpdate(sql);
        sql = "UPDATE CONFIG SET VERSION=13";
        stmt.executeUpdate(sql);
      }
      stmt.close();
      // Reached only when every pending block succeeded; the message names version 13 whatever
      // version the run started from.
      System.out.println("Database upgrade to version: 13");
    }
    catch (SQLException e)
    {
      // Any failing step closes the connection before the exception is raised, so the caller must
      // obtain a new helper instead of retrying on this one.
      closeInternal();
      throw new DbException("Error in database upgrade: " + e.getMessage());
    }
  }

  /**
   * Get user information by userNo
   *
   * @param userNo - uniq identifier
   * @throws DbException
   * @return User or null
   */
  public UserInfo getUserByNo(String userNo) throws DbException
  {
    ResultSet rs = null;
    Statement stmt = null;
    String sql = "";
    try
    {
      // This USERS column list is repeated in every user query in this class; keep all copies in
      // step when a column is added. USER_NO is not declared unique by the schema here, so only
      // the first matching row is used.
      sql = "SELECT USER_NO,USER_ID,PASSWORD,LAST_NAME,FIRST_NAME,MIDDLE_NAME,EMAIL,PHONE,EXPIRATION,QUESTION,ANSWER,USER_TYPE,AUTH_TYPE,MASTER_USER,USER_PRIVILEGES,USER_SOURCE,CERTIFICATE,HARDWARE_BINDING,ACTIVE,CREATE_TIME,MODIFY_TIME FROM USERS WHERE USER_NO = '" + inputReplace(userNo) + "'";
      if (debug)
        System.out.println(sql + "\n");
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      UserInfo user = null;
      // Returns null when no row matches, which callers can use as a not-found test.
      if (rs.next())
        user = new UserInfo(rs);
      rs.close();
      stmt.close();
      return user;
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in getUser: " + e.getMessage());
    }
  }

  /**
   * Verify if a user is valid
   *
   * @param userId the desired user id
   * @throws DbException
   * @return User or null
   */
  public UserInfo getUser(String userId) throws DbException
  {
    ResultSet rs = null;
    Statement stmt = null;
    String sql = "";
    try
    {
      // Looks up by USER_ID; saveUser relies on a null result from this method to choose INSERT
      // over UPDATE.
      sql = "SELECT USER_NO,USER_ID,PASSWORD,LAST_NAME,FIRST_NAME,MIDDLE_NAME,EMAIL,PHONE,EXPIRATION,QUESTION,ANSWER,USER_TYPE,AUTH_TYPE,MASTER_USER,USER_PRIVILEGES,USER_SOURCE,CERTIFICATE,HARDWARE_BINDING,ACTIVE,CREATE_TIME,MODIFY_TIME FROM USERS WHERE USER_ID = '" + inputReplace(userId) + "'";
      if (debug)
        System.out.println(sql + "\n");
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      UserInfo user = null;
      if (rs.next())
        user = new UserInfo(rs);
      rs.close();
      stmt.close();
      return user;
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in getUser: " + e.getMessage());
    }
  }

  /**
   * Check if email is already registered
   *
   * @param email
   * @return boolean
   * @throws DbException
   */
  public boolean existEmail(String email) throws DbException
  {
    ResultSet rs = null;
    Statement stmt = null;
    String sql = "";
    try
    {
      sql = "SELECT EMAIL FROM USERS WHERE EMAIL = '" + inputReplace(email) + "'";
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      String foundUser = null;
      // Reads every matching row and keeps the last EMAIL value, so the result is true when at
      // least one matching row has a non-null EMAIL and false for no rows.
      while (rs.next())
        foundUser = rs.getString("EMAIL");
      rs.close();
      stmt.close();
      return (foundUser != null);
    }
    catch (SQLException e)
    {
      closeInternal();
      StringBuffer msg = new StringBuffer();
      msg.append("Error in database query in existEmail: ");
      msg.append(e.getMessage());
      throw new DbException(msg.toString());
    }
  }

  /**
   * Get a group
   *
   * @param groupId - unique identifier
   * @throws DbException
   * @return GroupInfo
   */
  public GroupInfo getGroup(String groupId) throws DbException
  {
    ResultSet rs = null;
    Statement stmt = null;
    String sql = "";
    try
    {
      // Returns the first group with this id, or null; saveGroup calls it to decide between insert
      // and update.
      sql = "SELECT GROUP_ID,GROUP_NAME,GROUP_DESCRIPTION,GROUP_TYPE,GROUP_FEATURE,STATUS,CREATE_TIME,MODIFY_TIME FROM GROUPS WHERE GROUP_ID = '" + inputReplace(groupId) + "'";
      if (debug)
        System.out.println(sql + "\n");
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      GroupInfo group = null;
      if (rs.next())
        group = new GroupInfo(rs);
      rs.close();
      stmt.close();
      return group;
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in getGroup: " + e.getMessage());
    }
  }

  /**
   * Get a group by group name
   *
   * @param groupName - group name
   * @throws DbException
   * @return GroupInfo
   */
  public GroupInfo getGroupByName(String groupName) throws DbException
  {
    ResultSet rs = null;
    Statement stmt = null;
    String sql = "";
    try
    {
      // Looks groups up by name rather than id; with two groups of the same name only the first
      // row returned is used, and failures report the same message as getGroup.
      sql = "SELECT GROUP_ID,GROUP_NAME,GROUP_DESCRIPTION,GROUP_TYPE,GROUP_FEATURE,STATUS,CREATE_TIME,MODIFY_TIME FROM GROUPS WHERE GROUP_NAME = '" + inputReplace(groupName) + "'";
      if (debug)
        System.out.println(sql + "\n");
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      GroupInfo group = null;
      if (rs.next())
        group = new GroupInfo(rs);
      rs.close();
      stmt.close();
      return group;
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in getGroup: " + e.getMessage());
    }
  }

  /**
   * Get a host by host id
   *
   * @param hostId unique identifier
   * @throws DbException
   * @return host or null
   */
  public HostInfo getHost(String hostId) throws DbException
  {
    ResultSet rs = null;
    Statement stmt = null;
    String sql = "";
    try
    {
      // This HOSTS column list is repeated in every host query here and must stay in step with the
      // others; a missing id yields null.
      sql = "SELECT HOST_ID, HOST_NAME, HOST_DESC, USER_ID, IP, MAC_ADDRESS, URL, HOST_SECRET, HOST_TYPE, SCREEN_WIDTH, SCREEN_HEIGHT, BEHIND_FIREWALL, SESSION_ID, SECRET_KEY, EXTRA_INA, CONNECTED, STATUS, ACTIVE, CREATE_TIME, MODIFY_TIME FROM HOSTS WHERE HOST_ID = '" + inputReplace(hostId) + "'";
      if (debug)
        System.out.println(sql + "\n");
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      HostInfo host = null;
      if (rs.next())
        host = new HostInfo(rs);
      rs.close();
      stmt.close();
      return host;
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in getHost: " + e.getMessage());
    }
  }

  /**
   * Get a host by name
   *
   * @param userId - unique identifier
   * @param hostDesc
   * @throws DbException
   * @return host or null
   */
  public HostInfo getHostByName(String userId, String hostDesc) throws DbException
  {
    ResultSet rs = null;
    Statement stmt = null;
    String sql = "";
    try
    {
      // Matches on the owner and description pair, so two hosts of one user with the same
      // HOST_DESC return only the first row found.
      sql = "SELECT HOST_ID, HOST_NAME, HOST_DESC, USER_ID, IP, MAC_ADDRESS, URL, HOST_SECRET, HOST_TYPE, SCREEN_WIDTH, SCREEN_HEIGHT, BEHIND_FIREWALL, SESSION_ID, SECRET_KEY, EXTRA_INA, CONNECTED, STATUS, ACTIVE, CREATE_TIME, MODIFY_TIME FROM HOSTS WHERE USER_ID = '" + inputReplace(userId) + "' AND HOST_DESC = '" + inputReplace(hostDesc) + "'";
      if (debug)
        System.out.println(sql + "\n");
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      HostInfo host = null;
      if (rs.next())
        host = new HostInfo(rs);
      rs.close();
      stmt.close();
      return host;
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in getHostByName: " + e.getMessage());
    }
  }

  /**
   * Get a server by server id
   *
   * @param serverId - unique identifier
   * @throws DbException
   *          database exception
   * @return server or null
   */
  public ServerInfo getServer(String serverId) throws DbException
  {
    ResultSet rs = null;
    Statement stmt = null;
    String sql = "";
    try
    {
      // This SERVERS column list is shared by every server query; saveServer uses a null result
      // from this method to insert a new row.
      sql = "SELECT SERVER_ID,SERVER_NAME,SERVER_TYPE,SERVER_DESC,SERVER_URL,SERVER_PORT,SERVER_URI,SERVER_KEY,PUBLIC_ACCESS,STATUS,EXTRA_INFO FROM SERVERS WHERE SERVER_ID = '" + inputReplace(serverId) + "'";
      if (debug)
        System.out.println(sql + "\n");
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      ServerInfo server = null;
      if (rs.next())
        server = new ServerInfo(rs);
      rs.close();
      stmt.close();
      return server;
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in getServer: " + e.getMessage());
    }
  }
  /**
   * Get a user hardware by user no and hardware id
   *
   * @param userNo
   * @param hardwareId
   *          
   * @throws DbException
   * @return user hardware
   */
  public UserHardware getUserHardware(String userNo, String hardwareId) throws DbException
  {
    ResultSet rs = null;
    Statement stmt = null;
    // The SQL is built before the try block; inputReplace turns a null user number or hardware id
    // into an empty string, so the query then matches empty values.
    String sql = "SELECT USER_NO,HARDWARE_ID,STATUS,CREATE_TIME FROM USER_HARDWARE " +
    		"WHERE USER_NO='" + inputReplace(userNo) + "' AND HARDWARE_ID='" + inputReplace(hardwareId) + "'";
    if (debug)
      System.out.println(sql + "\n");
    try
    {
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      UserHardware userHardware = null;
      if (rs.next())
      	userHardware = new UserHardware(rs);
      rs.close();
      stmt.close();
      return userHardware;
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in getUserHardware: " + e.getMessage());
    }
  }
  
  /**
   * Get user server by user no and server id
   *
   * @param userNo
   * @param serverId
   *          
   * @throws DbException
   * @return user server
   */
  public UserServer getUserServer(String userNo, String serverId) throws DbException
  {
    ResultSet rs = null;
    Statement stmt = null;
    // Returns the stored single sign-on entry for one user and server pair, or null;
    // saveUserServer uses that null to choose INSERT.
    String sql = "SELECT USER_NO,SERVER_ID,SSO_USER,SSO_PWD FROM USER_SERVER " +
    		"WHERE USER_NO='" + inputReplace(userNo) + "' AND SERVER_ID='" + inputReplace(serverId) + "'";
    if (debug)
      System.out.println(sql + "\n");
    try
    {
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      UserServer userServer = null;
      if (rs.next())
        userServer = new UserServer(rs);
      rs.close();
      stmt.close();
      return userServer;
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in getHardwaresByUser: " + e.getMessage());
    }
  }

  /**
   * Check existing userIds
   *
   * @param userIds
   * @throws DbException
   * @return HashSet of existing user ids
   */
  public HashSet<String> getUserIds(String[] userIds) throws DbException
  {
    HashSet<String> users = new HashSet<String>();
    ResultSet rs = null;
    Statement stmt = null;
    StringBuffer userList = new StringBuffer("SELECT USER_ID FROM USERS WHERE USER_ID IN ('");
    try
    {
      // An empty array returns the empty set without touching the database.
      if (userIds.length == 0)
        return users;
      // Builds a quoted IN list: for ids a, b and O'Neil the query ends with IN
      // ('a','b','O\'Neil'). Ids not present in USERS are absent from the returned set.
      userList.append(inputReplace(userIds[0]));
      for (int i = 1; i < userIds.length; i++)
      {
        userList.append("','");
        userList.append(inputReplace(userIds[i]));
      }
      userList.append("')");
      if (debug)
        System.out.println(userList.toString() + "\n");
      stmt = conn.createStatement();
      rs = stmt.executeQuery(userList.toString());
      String userId;
      while (rs.next())
      {
        userId = rs.getString(1);
        users.add(userId);
      }
      rs.close();
      stmt.close();
      return users;
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in getUserIds: " + e.getMessage());
    }
  }

  /**
   * Check existing userNos
   *
   * @param userNos
   * @param groupId
   * @throws DbException
   * @return HashSet of user no
   */
  public HashSet<String> getUserNos(String[] userNos, String groupId) throws DbException
  {
    HashSet<String> users = new HashSet<String>();
    ResultSet rs = null;
    Statement stmt = null;
    // The join keeps only users who are members of groupId; for numbers 7 and 9 where only 7 is a
    // member, the result is {7}.
    StringBuffer userList = new StringBuffer("SELECT USER_NO FROM USERS,USER_GROUP WHERE USERS.USER_ID = USER_GROUP.USER_ID AND GROUP_ID = '" + inputReplace(groupId)  + "' AND USER_NO IN ('");
    try
    {
      // An empty array returns the empty set before any query runs.
      if (userNos.length == 0)
        return users;
      userList.append(inputReplace(userNos[0]));
      for (int i = 1; i < userNos.length; i++)
      {
        userList.append("','");
        userList.append(inputReplace(userNos[i]));
      }
      userList.append("')");
      if (debug)
        System.out.println(userList.toString() + "\n");
      stmt = conn.createStatement();
      rs = stmt.executeQuery(userList.toString());
      String userNo;
      while (rs.next())
      {
        userNo = rs.getString(1);
        users.add(userNo);
      }
      rs.close();
      stmt.close();
      return users;
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in getUserNos: " + e.getMessage());
    }
  }

  /**
   * Get an array list of users. Default to alphabetic order
   *
   * @param offset
   * @param rows
   * @throws DbException
   * @return List
   */
  public ArrayList<UserInfo> getUsers(int offset, int rows) throws DbException
  {
    // Delegates with a null filter, so the unfiltered overload lists all users in USER_ID order.
    return getUsers(null, offset, rows);
  }

  /**
   * Get an array list of users. Default to alphabetic order
   *
   * @param sql - filter condition
   * @param offset
   * @param rows
   * @throws DbException
   * @return List
   */
  public ArrayList<UserInfo> getUsers(String sql, int offset, int rows) throws DbException
  {
    ResultSet rs = null;
    Statement stmt = null;
    String query = "SELECT USER_NO,USER_ID,PASSWORD,LAST_NAME,FIRST_NAME,MIDDLE_NAME,EMAIL,PHONE,EXPIRATION,QUESTION,ANSWER,USER_TYPE,AUTH_TYPE,MASTER_USER,USER_PRIVILEGES,USER_SOURCE,CERTIFICATE,HARDWARE_BINDING,ACTIVE,CREATE_TIME,MODIFY_TIME FROM USERS";
    // The filter is inserted as raw SQL text after WHERE without escaping, so callers must pass a
    // complete condition such as USER_TYPE=2 with any literal values already escaped.
    if (sql != null && sql.length() > 0)
    	query = query + " WHERE " + sql;
    // MySQL's LIMIT offset, rows form: offset 20 and rows 10 returns the 21st through 30th users
    // in USER_ID order.
    query = query + " ORDER BY USER_ID LIMIT " + offset + ", " + rows;
    try
    {
      if (debug)
        System.out.println(query + "\n");
      stmt = conn.createStatement();
      rs = stmt.executeQuery(query);
      UserInfo user;
      ArrayList<UserInfo> users = new ArrayList<UserInfo>();
      while (rs.next())
      {
        user = new UserInfo(rs);
        users.add(user);
      }
      rs.close();
      stmt.close();
      return users;
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in getUsers: " + e.getMessage());
    }
  }

  /**
   * Get an array list of users.
   *
   * @param userNos
   * @throws DbException
   * @return List
   */
  public ArrayList<UserInfo> getUsersByNo(ArrayList<String> userNos) throws DbException
  {
    ArrayList<UserInfo> users = new ArrayList<UserInfo>();
    // An empty list returns at once; otherwise the rows come back in database order, not in the
    // order of the given numbers, and a number repeated in the list produces only one row.
    if (userNos.size() == 0)
      return users;
    StringBuffer userList = new StringBuffer("SELECT USER_NO,USER_ID,PASSWORD,LAST_NAME,FIRST_NAME,MIDDLE_NAME,EMAIL,PHONE,EXPIRATION,QUESTION,ANSWER,USER_TYPE,AUTH_TYPE,MASTER_USER,USER_PRIVILEGES,USER_SOURCE,CERTIFICATE,HARDWARE_BINDING,ACTIVE,CREATE_TIME,MODIFY_TIME FROM USERS WHERE USER_NO IN ('");
    try
    {
      // The first number is appended without a leading separator and each later one is preceded by
      // ',' so that the quotes balance around the whole list.
      userList.append(inputReplace(userNos.get(0)));
      for (int i = 1; i < userNos.size(); i++)
      {
        userList.append("','");
        userList.append(inputReplace(userNos.get(i)));
      }
      userList.append("')");
      if (debug)
        System.out.println(userList.toString() + "\n");
      Statement stmt = conn.createStatement();
      ResultSet rs = stmt.executeQuery(userList.toString());
      UserInfo user;
      while (rs.next())
      {
        user = new UserInfo(rs);
        users.add(user);
      }
      rs.close();
      stmt.close();
      return users;
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in getUsersByNo: " + e.getMessage());
    }
  }

  /**
   * Get subuser list of a master user
   *
   * @param masterUser
   * @throws DbException
   * @return List
   */
  public ArrayList<UserInfo> getSubuserList(String masterUser) throws DbException
  {
    ResultSet rs = null;
    Statement stmt = null;
    // Returns only users whose MASTER_USER equals the given id and whose USER_TYPE is 2; an
    // unknown master yields an empty list.
    String sql = "SELECT USER_NO,USER_ID,PASSWORD,LAST_NAME,FIRST_NAME,MIDDLE_NAME,EMAIL,PHONE,EXPIRATION,QUESTION,ANSWER,USER_TYPE,AUTH_TYPE,MASTER_USER,USER_PRIVILEGES,USER_SOURCE,CERTIFICATE,HARDWARE_BINDING,ACTIVE,CREATE_TIME,MODIFY_TIME FROM USERS WHERE MASTER_USER='" + inputReplace(masterUser)+ "' AND USER_TYPE=2";
    try
    {
      if (debug)
        System.out.println(sql + "\n");
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      UserInfo user;
      ArrayList<UserInfo> users = new ArrayList<UserInfo>();
      while (rs.next())
      {
        user = new UserInfo(rs);
        users.add(user);
      }
      rs.close();
      stmt.close();
      return users;
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in getSubuserList: " + e.getMessage());
    }
  }
  
  /**
   * Get groups of user
   *
   * @param userId
   * @param offset
   * @param rows
   * @throws DbException
   * @return List
   */
  public ArrayList<GroupInfo> getGroups(String userId, int offset, int rows) throws DbException
  {
    ResultSet rs = null;
    Statement stmt = null;
    // GROUPS.GROUP_ID is qualified because both joined tables have that column; the join limits
    // the page to groups linked to the user in USER_GROUP, ordered by name.
    String query = "SELECT GROUPS.GROUP_ID,GROUP_NAME,GROUP_DESCRIPTION,GROUP_TYPE,GROUP_FEATURE,STATUS,CREATE_TIME,MODIFY_TIME FROM GROUPS,USER_GROUP WHERE GROUPS.GROUP_ID = USER_GROUP.GROUP_ID AND USER_ID='" + inputReplace(userId) + "' ORDER BY GROUP_NAME LIMIT " + offset + ", " + rows;
    try
    {
      if (debug)
        System.out.println(query + "\n");
      stmt = conn.createStatement();
      rs = stmt.executeQuery(query);
      GroupInfo group;
      ArrayList<GroupInfo> groups = new ArrayList<GroupInfo>();
      while (rs.next())
      {
        group = new GroupInfo(rs);
        groups.add(group);
      }
      rs.close();
      stmt.close();
      return groups;
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in getGroupsA: " + e.getMessage());
    }
  }
  
  /**
   * Get an array list of groups. Default to alphabetic order
   *
   * @param offset
   * @param rows
   * @throws DbException
   * @return List
   */
  public ArrayList<GroupInfo> getGroups(int offset, int rows) throws DbException
  {
    ResultSet rs = null;
    Statement stmt = null;
    // Pages through all groups ordered by name, for example offset 0 and rows 25 for the first
    // page.
    String sql = "SELECT GROUP_ID,GROUP_NAME,GROUP_DESCRIPTION,GROUP_TYPE,GROUP_FEATURE,STATUS,CREATE_TIME,MODIFY_TIME FROM GROUPS ORDER BY GROUP_NAME LIMIT " + offset + ", " + rows;
    try
    {
      if (debug)
        System.out.println(sql + "\n");
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      GroupInfo group;
      ArrayList<GroupInfo> groups = new ArrayList<GroupInfo>();
      while (rs.next())
      {
        group = new GroupInfo(rs);
        groups.add(group);
      }
      rs.close();
      stmt.close();
      return groups;
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in getGroups: " + e.getMessage());
    }
  }

  /**
   * Get an array list of hosts
   *
   * @param userId
   * @param offset
   * @param rows
   * @throws DbException
   * @return List
   */
  public ArrayList<HostInfo> getHosts(String userId, int offset, int rows) throws DbException
  {
    ResultSet rs = null;
    Statement stmt = null;
    // Pages over hosts owned by the user, as recorded in HOSTS.USER_ID, ordered by description.
    String sql = "SELECT HOST_ID, HOST_NAME, HOST_DESC, USER_ID, IP, MAC_ADDRESS, URL, HOST_SECRET, HOST_TYPE, SCREEN_WIDTH, SCREEN_HEIGHT, BEHIND_FIREWALL, SESSION_ID, SECRET_KEY, EXTRA_INA, CONNECTED, STATUS, ACTIVE, CREATE_TIME, MODIFY_TIME FROM HOSTS WHERE USER_ID = '" + inputReplace(userId) + "' ORDER BY HOST_DESC LIMIT " + offset + ", " + rows;
    try
    {
      if (debug)
        System.out.println(sql + "\n");
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      HostInfo host;
      ArrayList<HostInfo> hosts = new ArrayList<HostInfo>();
      while (rs.next())
      {
        host = new HostInfo(rs);
        hosts.add(host);
      }
      rs.close();
      stmt.close();
      return hosts;
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in getHostsA: " + e.getMessage());
    }
  }

  /**
   * Get an array list of hosts. Default to order by user id
   *
   * @param offset
   * @param rows
   * @throws DbException
   * @return List
   */
  public ArrayList<HostInfo> getHosts(int offset, int rows) throws DbException
  {
    ResultSet rs = null;
    Statement stmt = null;
    // Pages over every host regardless of owner, ordered by owning USER_ID.
    String sql = "SELECT HOST_ID, HOST_NAME, HOST_DESC, USER_ID, IP, MAC_ADDRESS, URL, HOST_SECRET, HOST_TYPE, SCREEN_WIDTH, SCREEN_HEIGHT, BEHIND_FIREWALL, SESSION_ID, SECRET_KEY, EXTRA_INA, CONNECTED, STATUS, ACTIVE, CREATE_TIME, MODIFY_TIME FROM HOSTS ORDER BY USER_ID LIMIT " + offset + ", " + rows;
    try
    {
      if (debug)
        System.out.println(sql + "\n");
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      HostInfo host;
      ArrayList<HostInfo> hosts = new ArrayList<HostInfo>();
      while (rs.next())
      {
        host = new HostInfo(rs);
        hosts.add(host);
      }
      rs.close();
      stmt.close();
      return hosts;
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in getHostsB: " + e.getMessage());
    }
  }

  /**
   * Get an array list of hosts
   *
   * @param userId
   * @param offset
   * @param rows
   * @throws DbException
   * @return List
   */
  public ArrayList<HostInfo> getManagedHosts(String userId, int offset, int rows) throws DbException
  {
    ResultSet rs = null;
    Statement stmt = null;
    // Selects hosts assigned to the user through USER_HOST rather than hosts the user owns;
    // HOSTS.USER_ID, the owner, is the value returned in each row.
    String sql = "SELECT HOSTS.HOST_ID, HOST_NAME, HOST_DESC, HOSTS.USER_ID, IP, MAC_ADDRESS, URL, HOST_SECRET, HOST_TYPE, SCREEN_WIDTH, SCREEN_HEIGHT, BEHIND_FIREWALL, SESSION_ID, SECRET_KEY, EXTRA_INA, CONNECTED, STATUS, ACTIVE, CREATE_TIME, MODIFY_TIME FROM HOSTS, USER_HOST WHERE HOSTS.HOST_ID = USER_HOST.HOST_ID AND USER_HOST.USER_ID = '" + inputReplace(userId) + "' ORDER BY USER_ID LIMIT " + offset + ", " + rows;
    try
    {
      if (debug)
        System.out.println(sql + "\n");
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      HostInfo host;
      ArrayList<HostInfo> hosts = new ArrayList<HostInfo>();
      while (rs.next())
      {
        host = new HostInfo(rs);
        hosts.add(host);
      }
      rs.close();
      stmt.close();
      return hosts;
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in getManagedHosts: " + e.getMessage());
    }
  }

  /**
   * Get an array list of login information.
   *
   * @param offset
   * @param rows
   * @throws DbException
   * @return List
   */
  public ArrayList<LogInfo> getLogs(int offset, int rows) throws DbException
  {
    ResultSet rs = null;
    Statement stmt = null;
    // There is no ORDER BY, so the order of entries within a page is whatever the engine returns.
    String sql = "SELECT USER_ID, HOST_ID, REMOTE_IP, VISIT_TIME, EVENT FROM LOGS LIMIT " + offset + ", " + rows;
    try
    {
      if (debug)
        System.out.println(sql + "\n");
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      LogInfo user;
      ArrayList<LogInfo> users = new ArrayList<LogInfo>();
      while (rs.next())
      {
        user = new LogInfo(rs);
        users.add(user);
      }
      rs.close();
      stmt.close();
      return users;
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in getLogs: " + e.getMessage());
    }
  }

  /**
   * Get an array list of login information. Default to order by time descending
   *
   * @param userId
   * @param offset
   * @param rows
   * @throws DbException
   * @return List
   */
  public ArrayList<LogInfo> getLogs(String userId, int offset, int rows) throws DbException
  {
    ResultSet rs = null;
    Statement stmt = null;
    String sql = "";
    try
    {
      // Newest first: ordering by VISIT_TIME descending puts the most recent visits on the first
      // page.
      sql = "SELECT USER_ID, HOST_ID, REMOTE_IP, VISIT_TIME, EVENT FROM LOGS WHERE USER_ID = '" + inputReplace(userId) + "' ORDER BY VISIT_TIME DESC" + " LIMIT " + offset + ", " + rows;
      if (debug)
        System.out.println(sql + "\n");
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      LogInfo user;
      ArrayList<LogInfo> users = new ArrayList<LogInfo>();
      while (rs.next())
      {
        user = new LogInfo(rs);
        users.add(user);
      }
      rs.close();
      stmt.close();
      return users;
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in getLogs: " + e.getMessage());
    }
  }

  /**
   * Get an array list of servers. Default to alphabetic order
   *
   * @param offset
   * @param rows
   * @param serverType - type of servers
   * @throws DbException
   * @return List
   */
  public ArrayList<ServerInfo> getServers(int offset, int rows, String serverType) throws DbException
  {
    ResultSet rs = null;
    Statement stmt = null;
    String sql = "SELECT SERVER_ID,SERVER_NAME,SERVER_TYPE,SERVER_DESC,SERVER_URL,SERVER_PORT,SERVER_URI,SERVER_KEY,PUBLIC_ACCESS,STATUS,EXTRA_INFO FROM SERVERS";
    // serverType is inserted verbatim inside IN (...), so it must already be a list of quoted
    // literals: passing 'SSH','TELNET' produces IN ('SSH','TELNET'); null means no type filter.
    if (serverType != null)
      sql += " WHERE SERVER_TYPE IN (" + serverType + ")";
    sql +=  " ORDER BY SERVER_NAME LIMIT " + offset + ", " + rows;
    try
    {
      if (debug)
        System.out.println(sql + "\n");
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      ServerInfo server;
      ArrayList<ServerInfo> servers = new ArrayList<ServerInfo>();
      while (rs.next())
      {
        server = new ServerInfo(rs);
        servers.add(server);
      }
      rs.close();
      stmt.close();
      return servers;
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in getServers: " + e.getMessage());
    }
  }

  /**
   * Get an array list of servers by user
   *
   * @param userId
   * @param serverType - type of servers
   * @throws DbException
   * @return List
   */
  public ArrayList<ServerInfo> getServersByUser(String userId, String serverType) throws DbException
  {
    ResultSet rs = null;
    Statement stmt = null;
    // DISTINCT collapses a server reached through several of the user's groups into one row, and
    // only groups whose STATUS is 'Y' grant access.
    String sql = "SELECT DISTINCT SERVERS.SERVER_ID,SERVER_NAME,SERVER_TYPE,SERVER_DESC,SERVER_URL,SERVER_PORT,SERVER_URI,SERVER_KEY,PUBLIC_ACCESS,SERVERS.STATUS,EXTRA_INFO FROM SERVERS,GROUP_SERVER,USER_GROUP,GROUPS WHERE SERVERS.SERVER_ID=GROUP_SERVER.SERVER_ID AND GROUP_SERVER.GROUP_ID=USER_GROUP.GROUP_ID AND GROUPS.GROUP_ID=USER_GROUP.GROUP_ID AND GROUPS.STATUS = 'Y' AND USER_GROUP.USER_ID = '" + inputReplace(userId) + "'";
    // Same raw IN-list convention as getServers; this list is not paged.
    if (serverType != null)
      sql += " AND SERVER_TYPE IN (" + serverType + ")";
    sql +=  " ORDER BY SERVER_NAME";
    try
    {
      if (debug)
        System.out.println(sql + "\n");
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      ServerInfo server;
      ArrayList<ServerInfo> servers = new ArrayList<ServerInfo>();
      while (rs.next())
      {
        server = new ServerInfo(rs);
        servers.add(server);
      }
      rs.close();
      stmt.close();
      return servers;
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in getServerByUser: " + e.getMessage());
    }
  }

  /**
   * Get an array list of servers by group
   *
   * @param groupId
   * @param serverType - type of servers
   * @throws DbException
   * @return List
   */
  public ArrayList<ServerInfo> getServersByGroup(String groupId, String serverType) throws DbException
  {
    ResultSet rs = null;
    Statement stmt = null;
    // Returns every server linked to the group, ordered by name, with the same raw IN-list filter
    // for serverType.
    String sql = "SELECT SERVERS.SERVER_ID,SERVER_NAME,SERVER_TYPE,SERVER_DESC,SERVER_URL,SERVER_PORT,SERVER_URI,SERVER_KEY,PUBLIC_ACCESS,STATUS,EXTRA_INFO FROM SERVERS,GROUP_SERVER WHERE SERVERS.SERVER_ID=GROUP_SERVER.SERVER_ID AND GROUP_SERVER.GROUP_ID = '" + inputReplace(groupId) + "'";
    if (serverType != null)
      sql += " AND SERVER_TYPE IN (" + serverType + ")";
    sql +=  " ORDER BY SERVER_NAME";
    try
    {
      if (debug)
        System.out.println(sql + "\n");
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      ServerInfo server;
      ArrayList<ServerInfo> servers = new ArrayList<ServerInfo>();
      while (rs.next())
      {
        server = new ServerInfo(rs);
        servers.add(server);
      }
      rs.close();
      stmt.close();
      return servers;
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in getServerByGroup: " + e.getMessage());
    }
  }
  
  /**
   * Get all the emails by group
   *
   * @param groupId
   * @param groupName
   * @throws DbException
   * @return String
   */
  public String getEmailsByGroup(String groupId, String groupName) throws DbException
  {
    ResultSet rs = null;
    Statement stmt = null;
    String sql = "";
    try
    {
      // The group named public is treated as containing every user, so its list is built from the
      // whole USERS table instead of the USER_GROUP links.
      if (!"public".equals(groupName))
      {
        sql = "SELECT EMAIL FROM USERS,USER_GROUP WHERE USERS.USER_ID=USER_GROUP.USER_ID AND USER_GROUP.GROUP_ID = '" + inputReplace(groupId) + "'";
        sql += " ORDER BY USERS.USER_ID";
      }
      else  // public group
        sql = "SELECT EMAIL FROM USERS ORDER BY USER_ID";
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      String email;
      String emails = "";
      while (rs.next())
      {
        email = rs.getString("EMAIL");
        // Each address is followed by a comma, so two users give a@x,b@y, with a trailing comma;
        // no rows give an empty string, and a null EMAIL is appended as the text null.
        emails += email + ",";
      }
      rs.close();
      stmt.close();
      return emails;
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in getEmailsByGroup: " + e.getMessage());
    }
  }

  /**
   * Get an array list of Sequence information.
   *
   * @throws DbException
   * @return List
   */
  public ArrayList<SequenceInfo> getSequences() throws DbException
  {
    ResultSet rs = null;
    Statement stmt = null;
    // Returns every SEQUENCE row as written; getNextId reads only the first one.
    String sql = "SELECT SEQUENCE_ID FROM SEQUENCE";
    if (debug)
      System.out.println(sql + "\n");
    try
    {
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      SequenceInfo sequence;
      ArrayList<SequenceInfo> sequences = new ArrayList<SequenceInfo>();
      while (rs.next())
      {
        sequence = new SequenceInfo(rs);
        sequences.add(sequence);
      }
      rs.close();
      stmt.close();
      return sequences;
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in getSequences: " + e.getMessage());
    }
  }

  /**
   * Get an array list of database configurations.
   *
   * @throws DbException
   * @return List
   */
  public ArrayList<ConfigInfo> getConfigs() throws DbException
  {
    ResultSet rs = null;
    Statement stmt = null;
    // Returns every CONFIG row as ConfigInfo; getDnNames reads the same columns but keeps only the
    // first row.
    String sql = "SELECT VERSION, CRL_NAMES FROM CONFIG";
    if (debug)
      System.out.println(sql + "\n");
    try
    {
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      ConfigInfo config;
      ArrayList<ConfigInfo> configs = new ArrayList<ConfigInfo>();
      while (rs.next())
      {
        config = new ConfigInfo(rs);
        configs.add(config);
      }
      rs.close();
      stmt.close();
      return configs;
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in getConfigs: " + e.getMessage());
    }
  }

  /**
   * Get an array list of GroupServer
   *
   * @param offset
   * @param rows
   * @throws DbException
   * @return List
   */
  public ArrayList<GroupServer> getGroupServers(int offset, int rows) throws DbException
  {
    ResultSet rs = null;
    Statement stmt = null;
    // Raw link rows from GROUP_SERVER with no ORDER BY, paged with the same LIMIT offset, rows
    // form.
    String sql = "SELECT GROUP_ID, SERVER_ID FROM GROUP_SERVER LIMIT " + offset + ", " + rows ;
    try
    {
      if (debug)
        System.out.println(sql + "\n");
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      GroupServer groupServer;
      ArrayList<GroupServer> groups = new ArrayList<GroupServer>();
      while (rs.next())
      {
        groupServer = new GroupServer(rs);
        groups.add(groupServer);
      }
      rs.close();
      stmt.close();
      return groups;
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in getGroupServers: " + e.getMessage());
    }
  }

  /**
   * Get an array list of UserHost
   *
   * @param offset
   * @param rows
   * @throws DbException
   * @return List
   */
  public ArrayList<UserHost> getUserHosts(int offset, int rows) throws DbException
  {
    ResultSet rs = null;
    Statement stmt = null;
    // Raw link rows from USER_HOST, including the MASTER_USER recorded by assignHost, with no
    // ordering.
    String sql = "SELECT USER_ID, HOST_ID, MASTER_USER FROM USER_HOST LIMIT " + offset + ", " + rows ;
    try
    {
      if (debug)
        System.out.println(sql + "\n");
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      UserHost userHost;
      ArrayList<UserHost> userHosts = new ArrayList<UserHost>();
      while (rs.next())
      {
        userHost = new UserHost(rs);
        userHosts.add(userHost);
      }
      rs.close();
      stmt.close();
      return userHosts;
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in getUserHosts: " + e.getMessage());
    }
  }

  /**
   * Get an array list of UserGroup
   *
   * @param offset
   * @param rows
   * @throws DbException
   * @return List
   */
  public ArrayList<UserGroup> getUserGroups(int offset, int rows) throws DbException
  {
    ResultSet rs = null;
    Statement stmt = null;
    // Raw membership rows from USER_GROUP, paged with no ordering.
    String sql = "SELECT USER_ID, GROUP_ID FROM USER_GROUP LIMIT " + offset + ", " + rows ;
    try
    {
      if (debug)
        System.out.println(sql + "\n");
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      UserGroup userGroup;
      ArrayList<UserGroup> userGroups = new ArrayList<UserGroup>();
      while (rs.next())
      {
        userGroup = new UserGroup(rs);
        userGroups.add(userGroup);
      }
      rs.close();
      stmt.close();
      return userGroups;
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in getUserGroups: " + e.getMessage());
    }
  }
  
  /**
   * Get an array list of hardwares of certain user
   *
   * @param userNo 
   * @param offset
   * @param rows
   * @throws DbException
   * @return List
   */
  public ArrayList<UserHardware> getHardwaresByUser(String userNo, int offset, int rows) throws DbException
  {
    ResultSet rs = null;
    Statement stmt = null;
    // Lists the hardware bindings of one user number; the page order is not fixed because the
    // query has no ORDER BY.
    String sql = "SELECT USER_NO,HARDWARE_ID,STATUS,CREATE_TIME FROM USER_HARDWARE" +
    		" WHERE USER_NO='" + inputReplace(userNo) + "' " +
    		" LIMIT " + offset + ", " + rows ;
    try
    {
      if (debug)
        System.out.println(sql + "\n");
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      UserHardware userHardware;
      ArrayList<UserHardware> hardwares = new ArrayList<UserHardware>();
      while (rs.next())
      {
        userHardware = new UserHardware(rs);
        hardwares.add(userHardware);
      }
      rs.close();
      stmt.close();
      return hardwares;
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in getHardwaresByUser: " + e.getMessage());
    }
  }

  /**
   * Get favorites
   *
   * @param userId 
   * @throws DbException
   *           database exception
   * @return List
   */
  public ArrayList<FavoriteInfo> getFavorites(String userId) throws DbException
  {
    ResultSet rs = null;
    Statement stmt = null;
    String sql = "";
    try
    {
      // The join keeps only favorites linked to the user in USER_FAVORITE; a favorite with no link
      // row is never returned here.
      sql = "SELECT FAVORITES.FAVORITE_ID, FAVORITES.FAVORITE_NAME, FAVORITES.FAVORITE_URL FROM FAVORITES, USER_FAVORITE" +
      		" WHERE USER_FAVORITE.USER_ID = '" + inputReplace(userId) + "' AND FAVORITES.FAVORITE_ID = USER_FAVORITE.FAVORITE_ID";
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      ArrayList<FavoriteInfo> favorites = new ArrayList<FavoriteInfo>();
      FavoriteInfo favorite;
      while (rs.next())
      {
        favorite = new FavoriteInfo(rs);
        favorites.add(favorite);
      }
      rs.close();
      stmt.close();
      return favorites;
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in getFavorites: " + e.getMessage());
    }
  }

  /**
   * Get favorite by id
   *
   * @param favoriteId 
   * @throws DbException
   *           database exception
   * @return FavoriteInfo
   */
  public FavoriteInfo getFavorite(String favoriteId) throws DbException
  {
    ResultSet rs = null;
    Statement stmt = null;
    String sql = "";
    try
    {
      // Returns the favorite or null; saveFavorite uses the null to choose INSERT.
      sql = "SELECT FAVORITE_ID, FAVORITE_NAME, FAVORITE_URL FROM FAVORITES" +
      		" WHERE FAVORITE_ID = '" + inputReplace(favoriteId) + "'";
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      FavoriteInfo favorite = null;
      if (rs.next())
        favorite = new FavoriteInfo(rs);
      rs.close();
      stmt.close();
      return favorite;
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in getFavorite: " + e.getMessage());
    }
  }

  /**
   * Get a collection of bookmarks 
   *
   * @param groupId -
   *          id of the group
   * @return bookmarks
   * @throws DbException
   */
  public ArrayList<BookmarkInfo> getBookmarks(String groupId) throws DbException
  {
    ResultSet rs = null;
    Statement stmt = null;
    String sql = "";
    try
    {
      // DISTINCT makes a bookmark linked to the group more than once appear once here, whereas the
      // paged overload has no DISTINCT and would list it each time.
      sql = "SELECT DISTINCT BOOKMARKS.BOOKMARK_ID, BOOKMARKS.BOOKMARK_NAME," +
      		" BOOKMARKS.BOOKMARK_URL FROM BOOKMARKS, GROUP_BOOKMARK" +
      		" WHERE GROUP_BOOKMARK.GROUP_ID = '" + inputReplace(groupId) + "'" +
      		" AND GROUP_BOOKMARK.BOOKMARK_ID = BOOKMARKS.BOOKMARK_ID";
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      ArrayList<BookmarkInfo> bookmarks = new ArrayList<BookmarkInfo>();
      BookmarkInfo bookmark;
      while (rs.next())
      {
        bookmark = new BookmarkInfo(rs);
        bookmarks.add(bookmark);
      }
      rs.close();
      stmt.close();
      return bookmarks;
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in getBookmarks: " + e.getMessage());
    }
  }

  /**
   * Get a collection of bookmarks 
   *
   * @param groupId -
   *          id of the group
   * @param offset
   * @param rows
   * @return bookmarks
   * @throws DbException
   */
  public ArrayList<BookmarkInfo> getBookmarks(String groupId, int offset, int rows) throws DbException
  {
    ResultSet rs = null;
    Statement stmt = null;
    String sql = "";
    try
    {
      // Same join as the unpaged overload with LIMIT offset, rows appended; getBookmarkCount
      // counts the same join for page totals.
      sql = "SELECT BOOKMARKS.BOOKMARK_ID, BOOKMARKS.BOOKMARK_NAME," +
      		" BOOKMARKS.BOOKMARK_URL FROM BOOKMARKS, GROUP_BOOKMARK" +
      		" WHERE GROUP_BOOKMARK.GROUP_ID = '" + inputReplace(groupId) + "'" +
      		" AND GROUP_BOOKMARK.BOOKMARK_ID = BOOKMARKS.BOOKMARK_ID" +
      	    " LIMIT " + offset + ", " + rows;
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      ArrayList<BookmarkInfo> bookmarks = new ArrayList<BookmarkInfo>();
      BookmarkInfo bookmark;
      while (rs.next())
      {
        bookmark = new BookmarkInfo(rs);
        bookmarks.add(bookmark);
      }
      rs.close();
      stmt.close();
      return bookmarks;
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in getBookmarks: " + e.getMessage());
    }
  }

  /**
   * Get the number of bookmarks assigned to a group
   *
   * @param groupId - id of the group
   * @throws DbException
   * @return number of bookmarks
   */
  public int getBookmarkCount(String groupId) throws DbException
  {
    ResultSet rs = null;
    Statement stmt = null;
    String sql = "";
    try
    {
      sql = "SELECT COUNT(*) FROM BOOKMARKS, GROUP_BOOKMARK" +
      		" WHERE GROUP_BOOKMARK.GROUP_ID = '" + inputReplace(groupId) + "'" +
      		" AND GROUP_BOOKMARK.BOOKMARK_ID = BOOKMARKS.BOOKMARK_ID";
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      // COUNT(*) always yields exactly one row, so next() is called without checking its result;
      // the same holds for every count method below.
      rs.next();
      int count = rs.getInt(1);
      rs.close();
      stmt.close();
      return count;
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in getBookmarkCount: " + e.getMessage());
    }
  }

  /**
   * Get bookmark by id
   *
   * @param bookmarkId 
   * @throws DbException
   *           database exception
   * @return BookmarkInfo
   */
  public BookmarkInfo getBookmark(String bookmarkId) throws DbException
  {
    ResultSet rs = null;
    Statement stmt = null;
    String sql = "";
    try
    {
      // Returns the bookmark or null; saveBookmark uses the null to choose INSERT.
      sql = "SELECT BOOKMARK_ID, BOOKMARK_NAME, BOOKMARK_URL FROM BOOKMARKS" +
          " WHERE BOOKMARK_ID = '" + inputReplace(bookmarkId) + "'";
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      BookmarkInfo bookmark = null;
      if (rs.next())
        bookmark = new BookmarkInfo(rs);
      rs.close();
      stmt.close();
      return bookmark;
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in getBookmark: " + e.getMessage());
    }
  }

  /**
   * Get the total count of users
   *
   * @throws DbException
   * @return count of user
   */
  public int getUserCount() throws DbException
  {
    // Delegates with a null filter, counting all users.
    return getUserCount(null);
  }

  /**
   * Get the total count of users
   *
   * @param filter - filter condition
   * @throws DbException
   * @return count of user
   */
  public int getUserCount(String filter) throws DbException
  {
    ResultSet rs = null;
    Statement stmt = null;
    String sql = "";
    try
    {
      sql = "SELECT COUNT(*) FROM USERS";
      // Same raw filter convention as getUsers; passing the same filter to both keeps page counts
      // and page contents consistent.
      if (filter != null && filter.length() > 0)
    	  sql = sql + " WHERE " + filter;
      if (debug)
        System.out.println(sql + "\n");
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      rs.next();
      int count = rs.getInt(1);
      rs.close();
      stmt.close();
      return count;
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in getUserCountA: " +
                            e.getMessage());
    }
  }

  /**
   * Get the total count of groups
   *
   * @throws DbException
   * @return count of group
   */
  public int getGroupCount() throws DbException
  {
    ResultSet rs = null;
    Statement stmt = null;
    String sql = "";
    try
    {
      // Counts all groups, matching what getGroups(offset, rows) pages over.
      sql = "SELECT COUNT(*) FROM GROUPS";
      if (debug)
        System.out.println(sql + "\n");
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      rs.next();
      int count = rs.getInt(1);
      rs.close();
      stmt.close();
      return count;
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in getGroupCountA: " +
                            e.getMessage());
    }
  }

  /**
   * Get the total count of groups
   *
   * @param userId -
   *          id of user
   * @throws DbException
   * @return count of groups of a user
   */
  public int getGroupCount(String userId) throws DbException
  {
    ResultSet rs = null;
    Statement stmt = null;
    String sql = "";
    try
    {
      // Counts membership rows in USER_GROUP, so it does not check that each group still exists in
      // GROUPS.
      sql = "SELECT COUNT(*) FROM USER_GROUP WHERE USER_ID = '" + inputReplace(userId) + "'";
      if (debug)
        System.out.println(sql + "\n");
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      rs.next();
      int count = rs.getInt(1);
      rs.close();
      stmt.close();
      return count;
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in getGroupCountB: " +
                            e.getMessage());
    }
  }

  /**
   * Get the total number of hosts
   *
   * @throws DbException
   * @return count of host
   */
  public int getHostCount() throws DbException
  {
    ResultSet rs = null;
    Statement stmt = null;
    String sql = "";
    try
    {
      // Counts every host, matching what getHosts(offset, rows) pages over.
      sql = "SELECT COUNT(*) FROM HOSTS";
      if (debug)
        System.out.println(sql + "\n");
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      rs.next();
      int count = rs.getInt(1);
      rs.close();
      stmt.close();
      return count;
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in getHostCountB: " +
                            e.getMessage());
    }
  }

  /**
   * Get the total number of hosts for a specified user
   *
   * @param userId -
   *          id of user
   * @throws DbException
   * @return number of hosts
   */
  public int getHostCount(String userId) throws DbException
  {
    ResultSet rs = null;
    Statement stmt = null;
    String sql = "";
    try
    {
      // Counts hosts owned by the user, matching the rows getHosts(userId, offset, rows) pages
      // over.
      sql = "SELECT COUNT(*) FROM HOSTS WHERE USER_ID = '" + inputReplace(userId) + "'";
      if (debug)
        System.out.println(sql + "\n");
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      rs.next();
      int count = rs.getInt(1);
      rs.close();
      stmt.close();
      return count;
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in getHostCountA: " +
                            e.getMessage());
    }
  }

  /**
   * Get the total number of managed hosts for owner id.
   *
   * @param masterUser - owner id for hosts
   * @param userId - mamanger id
   * @throws DbException
   * @return number of hosts
   */
  public int getHostCount(String masterUser, String userId) throws DbException
  {
    ResultSet rs = null;
    Statement stmt = null;
    String sql = "";
    try
    {
      // Counts USER_HOST assignments for this user that were made under the given master user.
      sql = "SELECT COUNT(*) FROM USER_HOST WHERE USER_ID = '" + inputReplace(userId) + "'";
      sql += " AND MASTER_USER='" + inputReplace(masterUser) + "'";
      if (debug)
        System.out.println(sql + "\n");
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      rs.next();
      int count = rs.getInt(1);
      rs.close();
      stmt.close();
      return count;
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in getHostCount: " +
                            e.getMessage());
    }
  }

  /**
   * Get the total number of managed hosts for owner id.
   *
   * @param masterUser - owner id for hosts
   * @param userId - mamanger id
   * @param hostId - host id
   * @throws DbException
   * @return number of hosts
   */
  public int getHostCount(String masterUser, String userId, String hostId) throws DbException
  {
    ResultSet rs = null;
    Statement stmt = null;
    String sql = "";
    try
    {
      // Narrows the previous count to one host, so the result is normally 0 or 1 and shows whether
      // that assignment exists.
      sql = "SELECT COUNT(*) FROM USER_HOST WHERE USER_ID = '" + inputReplace(userId) + "'";
      sql += " AND MASTER_USER='" + inputReplace(masterUser) + "' AND HOST_ID='" + inputReplace(hostId) + "'";
      if (debug)
        System.out.println(sql + "\n");
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      rs.next();
      int count = rs.getInt(1);
      rs.close();
      stmt.close();
      return count;
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in getHostCount: " +
                            e.getMessage());
    }
  }

  /**
   * Get the number of login information for a specified user
   *
   * @param userId - id of user
   * @throws DbException
   * @return number of log entries
   */
  public int getLogCount(String userId) throws DbException
  {
    ResultSet rs = null;
    Statement stmt = null;
    String sql = "";
    try
    {
      // Counts log entries of the user, matching what getLogs(userId, offset, rows) pages over.
      sql = "SELECT COUNT(*) FROM LOGS WHERE USER_ID = '" + inputReplace(userId) + "'";
      if (debug)
        System.out.println(sql + "\n");
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      rs.next();
      int count = rs.getInt(1);
      rs.close();
      stmt.close();
      return count;
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in getLogCount: " +
                            e.getMessage());
    }
  }

  /**
   * Get the total number of servers
   *
   * @throws DbException
   * @return count of servers
   */
  public int getServerCount() throws DbException
  {
    ResultSet rs = null;
    Statement stmt = null;
    String sql = "";
    try
    {
      // Counts every server regardless of type.
      sql = "SELECT COUNT(*) FROM SERVERS";
      if (debug)
        System.out.println(sql + "\n");
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      rs.next();
      int count = rs.getInt(1);
      rs.close();
      stmt.close();
      return count;
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in getServerCount: " +
                            e.getMessage());
    }
  }

  /**
   * Get the total number of servers of a certain server type
   *
   * @param serverType - type of servers
   * @throws DbException
   * @return count of servers
   */
  public int getServerCount(String serverType) throws DbException
  {
    ResultSet rs = null;
    Statement stmt = null;
    String sql = "";
    try
    {
      // Exact match on one type, unlike getServers, so pass the bare value such as SSH, not a
      // quoted list.
      sql = "SELECT COUNT(*) FROM SERVERS WHERE SERVER_TYPE = '" + inputReplace(serverType) + "'";
      if (debug)
        System.out.println(sql + "\n");
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      rs.next();
      int count = rs.getInt(1);
      rs.close();
      stmt.close();
      return count;
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in getServerCount: " +
                            e.getMessage());
    }
  }

  /**
   * Get the maximum number of hosts belonging to a user
   *
   * @throws DbException
   * @return max number of hosts
   */
  public int getMaxHostPerUser() throws DbException
  {
    ResultSet rs = null;
    Statement stmt = null;
    String sql = "";
    try
    {
      // Groups hosts by owner and sorts the counts descending, so the first row holds the largest
      // count; owners A with 3 hosts and B with 5 give 5.
      sql = "SELECT COUNT(*) CNT FROM HOSTS GROUP BY USER_ID ORDER BY CNT DESC";
      if (debug)
        System.out.println(sql + "\n");
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      // Stays 0 when HOSTS is empty, because no group rows come back.
      int maxHosts = 0;
      if (rs.next())
        maxHosts = rs.getInt(1);
      rs.close();
      stmt.close();
      return maxHosts;
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in getMaxHostPerUser: " +
                            e.getMessage());
    }
  }

  /**
   * Get unique id
   *
   * @throws DbException
   * @return next id
   */
  public synchronized String getNextId() throws DbException
  {
    // synchronized on this helper, so concurrent calls through one instance do not interleave
    // their read and increment; calls through separate helpers are not coordinated by this lock.
    ResultSet rs = null;
    Statement stmt = null;
    String sql = "";
    try
    {
      stmt = conn.createStatement();
      sql = "SELECT SEQUENCE_ID FROM SEQUENCE";
      if (debug)
        System.out.println(sql + "\n");
      rs = stmt.executeQuery(sql);
      rs.next();
      // Reads the current counter, then increments it in the table and returns the incremented
      // value: a stored 41 becomes 42 and the method returns the string 42.
      int nextId = rs.getInt(1);
      sql = "UPDATE SEQUENCE SET SEQUENCE_ID = SEQUENCE_ID + 1";
      if (debug)
        System.out.println(sql + "\n");
      stmt.executeUpdate(sql);
      rs.close();
      stmt.close();
      return "" + (nextId + 1);
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in getNextHostId: " +
                            e.getMessage());
    }
  }

  /**
   * Assign servers to a group
   *
   * @param groupId - id of the group
   * @param serverIds - id of the servers
   * @throws DbException
   *           database exception
   */
  public void assignServers(String groupId, ArrayList<String> serverIds) throws DbException
  {
    Statement stmt = null;
    String sql = "";
    PreparedStatement ps = null;
    try
    {
      // delete assignments first
      sql = "DELETE FROM GROUP_SERVER WHERE GROUP_ID='" + inputReplace(groupId) + "'";
      if (debug)
        System.out.println(sql + "\n");
      // The old links are deleted before the new ones are inserted; with autocommit this delete is
      // committed on its own, before the batch runs.
      stmt = conn.createStatement();
      stmt.executeUpdate(sql);
      stmt.close();

      // assign servers
      sql = "INSERT INTO GROUP_SERVER (GROUP_ID, SERVER_ID) VALUES ('" + inputReplace(groupId) + "', ?)";
      if (debug)
        System.out.println(sql + "\n");
      // The group id is escaped into the SQL text while each server id is bound as the single
      // parameter, so the batch reuses one statement for every server.
      ps = conn.prepareStatement(sql);
      String serverId;
      for (int i = 0; i < serverIds.size(); i++)
      {
    	serverId = serverIds.get(i);
        ps.setString(1, serverId);
        ps.addBatch();
      }
      // An empty list sends an empty batch, which leaves the group with no servers after the
      // delete above.
      ps.executeBatch();
      ps.close();
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in assignServers: " +
                            e.getMessage());
    }
  }

  /**
   * Assign groups to a user
   *
   * @param userId - id of the user
   * @param groupIds - id of the groups
   * @throws DbException
   *           database exception
   */
  public void assignGroups(String userId, ArrayList<String> groupIds) throws DbException
  {
    Statement stmt = null;
    String sql = "";
    PreparedStatement ps = null;
    try
    {
      // delete assignments first
      sql = "DELETE FROM USER_GROUP WHERE USER_ID='" + inputReplace(userId) + "'";
      if (debug)
        System.out.println(sql + "\n");
      // After clearing the user's memberships, the same statement is reused to look up the group
      // named public.
      stmt = conn.createStatement();
      stmt.executeUpdate(sql);
      // assign default group public
      sql = "SELECT GROUP_ID FROM GROUPS WHERE GROUP_NAME = 'public'";
      if (debug)
        System.out.println(sql + "\n");
      ResultSet rs = stmt.executeQuery(sql);
      // The public group's id is appended to the caller's own list, so the list is changed after
      // the call; if the caller already included it, it is inserted twice.
      if (rs.next())
    	groupIds.add(rs.getString(1));
      rs.close();
      stmt.close();
      // assign groups
      sql = "INSERT INTO USER_GROUP (USER_ID, GROUP_ID) VALUES ('" + inputReplace(userId) + "', ?)";
      if (debug)
        System.out.println(sql + "\n");
      // Each group id, including the appended public one, is bound as the parameter and batched
      // into one insert run.
      ps = conn.prepareStatement(sql);
      String groupId;
      for (int i = 0; i < groupIds.size(); i++)
      {
    	groupId = groupIds.get(i);
        ps.setString(1, groupId);
        ps.addBatch();
      }
      ps.executeBatch();
      ps.close();
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in assignHost: " +
                            e.getMessage());
    }
  }

  /**
   * Assign a group to a user
   *
   * @param userId -
   *          id of the user
   * @param groupId -
   *          id of the group
   * @throws DbException
   *           database exception
   */
  public void assignGroup(String userId, String groupId) throws DbException
  {
    Statement stmt = null;
    String sql = "";
    try
    {
      // delete old assignment first
      sql = "DELETE FROM USER_GROUP WHERE USER_ID='" + inputReplace(userId) + "'";
      // Replaces all of the user's memberships with exactly the one group given; unlike
      // assignGroups it does not add the public group.
      stmt = conn.createStatement();
      stmt.executeUpdate(sql);
      // insert new assignment
      sql = "INSERT INTO USER_GROUP (USER_ID, GROUP_ID) VALUES ('" + inputReplace(userId) + "','" + inputReplace(groupId) + "')";
      stmt.executeUpdate(sql);
      stmt.close();
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in assignGroup: " +
                            e.getMessage());
    }
  }

  /**
   * Assign users to a group
   *
   * @param groupId - id of the group
   * @param userIds - id of the users
   * @throws DbException
   *           database exception
   */
  public void assignUsers(String groupId, ArrayList<String> userIds) throws DbException
  {
    PreparedStatement ps = null;
    String sql = "";
    try
    {
      // assign users
      sql = "INSERT INTO USER_GROUP (USER_ID, GROUP_ID) VALUES (?, '" + inputReplace(groupId) + "')";
      if (debug)
        System.out.println(sql + "\n");
      // Adds links without deleting existing ones first, so assigning a user who is already a
      // member creates a second identical USER_GROUP row.
      ps = conn.prepareStatement(sql);
      String userId;
      for (int i = 0; i < userIds.size(); i++)
      {
    	userId = userIds.get(i);
        ps.setString(1, userId);
        ps.addBatch();
      }
      ps.executeBatch();
      ps.close();
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in assignUssers: " +
                            e.getMessage());
    }
  }

  /**
   * UnAssign users from a group
   *
   * @param groupId - id of the group
   * @param userIds - id of the users
   * @throws DbException
   *           database exception
   */
  public void unAssignUsers(String groupId, ArrayList<String> userIds) throws DbException
  {
    Statement stmt = null;
    String sql = "";
    // An empty list returns before any SQL is built or run.
    if (userIds.size() == 0)
   	  return;
    try
    {
      // Builds DELETE ... WHERE GROUP_ID = 'g' AND USER_ID IN ('u1','u2'), so only the listed
      // users lose membership in that one group.
      StringBuffer buffer = new StringBuffer("DELETE FROM USER_GROUP WHERE GROUP_ID = '"); 
      buffer.append(inputReplace(groupId) + "' AND USER_ID IN ('");
      buffer.append(inputReplace(userIds.get(0)));
      for (int i = 1; i < userIds.size(); i++)
      {
        buffer.append("','");
        buffer.append(inputReplace(userIds.get(i)));
      }
      buffer.append("')");
      // unassign users
      sql = buffer.toString();
      if (debug)
        System.out.println(sql + "\n");
      stmt = conn.createStatement();
      stmt.executeUpdate(sql);
      stmt.close();
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in assignUssers: " +
                            e.getMessage());
    }
  }

  /**
   * Assign a host to a user
   *
   * @param userId -
   *          id of the user
   * @param hostId -
   *          id of the host
   * @param masterUser
   * @throws DbException
   *           database exception
   */
  public void assignHost(String userId, String hostId, String masterUser) throws DbException
  {
    Statement stmt = null;
    String sql = "";
    try
    {
      // delete old assignment first
      sql = "DELETE FROM USER_HOST WHERE USER_ID='" + inputReplace(userId) + "' AND HOST_ID='" + inputReplace(hostId) + "'";
      if (debug)
        System.out.println(sql + "\n");
      // Deleting the exact user and host pair first keeps repeated calls from piling up duplicate
      // USER_HOST rows; the insert then records masterUser as the assigning owner.
      stmt = conn.createStatement();
      stmt.executeUpdate(sql);
      // insert new assignment
      sql = "INSERT INTO USER_HOST (USER_ID, HOST_ID, MASTER_USER) VALUES ('" + inputReplace(userId) + "', '" + inputReplace(hostId) + "', '" + inputReplace(masterUser) + "')";
      if (debug)
        System.out.println(sql + "\n");
      stmt.executeUpdate(sql);
      stmt.close();
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in assignHost: " +
                            e.getMessage());
    }
  }

  /**
   * Un-assign all hosts of a user
   *
   * @param userId -
   *          id of the user
   * @throws DbException
   *           database exception
   */
  public void unAssignHost(String userId) throws DbException
  {
    Statement stmt = null;
    String sql = "";
    try
    {
      // delete all assignments of the user
      sql = "DELETE FROM USER_HOST WHERE USER_ID='" + inputReplace(userId) + "'";
      if (debug)
        System.out.println(sql + "\n");
      // Removes every USER_HOST row for the user, covering hosts assigned under any master user.
      stmt = conn.createStatement();
      stmt.executeUpdate(sql);
      stmt.close();
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in unAssignHostA: " +
                            e.getMessage());
    }
  }

  /**
   * Un-assign a host from a user
   *
   * @param userId -
   *          id of the user
   * @param hostId -
   *          id of the host
   * @throws DbException
   *           database exception
   */
  public void unAssignHost(String userId, String hostId) throws DbException
  {
    Statement stmt = null;
    String sql = "";
    try
    {
      // delete the assignment
      sql = "DELETE FROM USER_HOST WHERE USER_ID='" + inputReplace(userId) + "' AND HOST_ID='" + inputReplace(hostId) + "'";
      if (debug)
        System.out.println(sql + "\n");
      // Removes just one user and host pair; other assignments of the user remain.
      stmt = conn.createStatement();
      stmt.executeUpdate(sql);
      stmt.close();
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in unAssignHostB: " +
                            e.getMessage());
    }
  }

  /**
   * Assign a favorite to a user
   *
   * @param userId -
   *          id of the user
   * @param favoriteId -
   *          id of the favorite to assign
   * @throws DbException
   *           database exception
   */
  public void assignFavorite(String userId, String favoriteId) throws DbException
  {
    Statement stmt = null;
    String sql = "";
    try
    {
      // delete the old assignment first
      sql = "DELETE FROM USER_FAVORITE WHERE USER_ID='" + inputReplace(userId) + "' AND FAVORITE_ID='" + inputReplace(favoriteId) + "'";
      // Delete-then-insert on the same pair keeps a single USER_FAVORITE row however often the
      // favorite is assigned.
      stmt = conn.createStatement();
      stmt.executeUpdate(sql);
      // insert new assignment
      sql = "INSERT INTO USER_FAVORITE (USER_ID, FAVORITE_ID) VALUES ('" + inputReplace(userId) + "', '" + inputReplace(favoriteId) + "')";
      stmt.executeUpdate(sql);
      stmt.close();
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in assignFavorite: " +
                            e.getMessage());
    }
  }

  /**
   * Unassign the favorites for user 
   *
   * @param userId -
   *          id of the user
   * @throws DbException
   *           database exception
   */
  public void unAssignFavorite(String userId) throws DbException
  {
    Statement stmt = null;
    String sql = "";
    try
    {
      // delete all the assignment 
      sql = "DELETE FROM USER_FAVORITE WHERE USER_ID='" + inputReplace(userId) + "'";
      // Removes all of the user's favorite links; the FAVORITES rows themselves stay.
      stmt = conn.createStatement();
      stmt.executeUpdate(sql);
      stmt.close();
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in unAssignFavorite: " +
                            e.getMessage());
    }
  }

  /**
   * Assign a bookmark to a group
   *
   * @param groupId -
   *          id of the group
   * @param bookmarkId -
   *          id of the bookmark to assign
   * @throws DbException
   *           database exception
   */
  public void assignBookmark(String groupId, String bookmarkId) throws DbException
  {
    Statement stmt = null;
    String sql = "";
    try
    {
      // delete the old assignment first
      sql = "DELETE FROM GROUP_BOOKMARK WHERE GROUP_ID='" + inputReplace(groupId) + "' AND BOOKMARK_ID='" + inputReplace(bookmarkId) + "'";
      // Delete-then-insert on the pair keeps one GROUP_BOOKMARK row, which matters because the
      // paged getBookmarks would otherwise list duplicates.
      stmt = conn.createStatement();
      stmt.executeUpdate(sql);
      // insert new assignment
      sql = "INSERT INTO GROUP_BOOKMARK (GROUP_ID, BOOKMARK_ID) VALUES ('" + inputReplace(groupId) + "', '" + inputReplace(bookmarkId) + "')";
      stmt.executeUpdate(sql);
      stmt.close();
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in assignBookmark: " +
                            e.getMessage());
    }
  }

  /**
   * Unassign the bookmarks for group 
   *
   * @param groupId -
   *          id of the group
   * @throws DbException
   *           database exception
   */
  public void unAssignBookmark(String groupId) throws DbException
  {
    Statement stmt = null;
    String sql = "";
    try
    {
      // delete all the assignment 
      sql = "DELETE FROM GROUP_BOOKMARK WHERE GROUP_ID='" + inputReplace(groupId) + "'";
      // Removes every bookmark link of the group; the BOOKMARKS rows themselves remain.
      stmt = conn.createStatement();
      stmt.executeUpdate(sql);
      stmt.close();
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in unAssignBookmark: " +
                            e.getMessage());
    }
  }

  /**
   * Save user information
   *
   * @param userInfo -
   *          user information
   * @throws DbException
   *           database exception
   */
  public void saveUser(UserInfo userInfo) throws DbException
  {
    PreparedStatement ps = null;
    String sql = "";
    try
    {
      // A user without USER_NO gets a new number from getNextId, written back into userInfo so the
      // caller can see the assigned value after saving.
      String userNo = userInfo.get(UserInfo.USER_NO);
      if (userNo == null || userNo.length() == 0)
      {
        userNo = getNextId();
        userInfo.set(UserInfo.USER_NO, userNo);
      }
      // The escaped id is what is looked up with getUser and what the UPDATE's WHERE clause
      // compares against.
      String userId = inputReplace(userInfo.get(UserInfo.USER_ID));
      String createTime = userInfo.get(UserInfo.CREATE_TIME);
      // An existing creation time is kept; only a missing or empty one is replaced by the current
      // time, while the modify time is always the current time.
      if (createTime == null || createTime.length() == 0)
        createTime = DATE_FORMAT.format(new Date());
      String modifyTime = DATE_FORMAT.format(new Date());
      // Insert versus update is decided by whether a row with this USER_ID exists; getUser throws
      // DbException on failure, which then stops the save.
      boolean newUser = (getUser(userId) == null);
      if (newUser)
      {
        sql = "INSERT INTO USERS (USER_NO,USER_ID,PASSWORD,LAST_NAME,FIRST_NAME,MIDDLE_NAME,EMAIL,PHONE,EXPIRATION,QUESTION,ANSWER,USER_TYPE,AUTH_TYPE,MASTER_USER,USER_PRIVILEGES,USER_SOURCE,CERTIFICATE,HARDWARE_BINDING,ACTIVE,CREATE_TIME,MODIFY_TIME) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }
      else
      {
        sql = "UPDATE USERS SET USER_NO=?,USER_ID=?,PASSWORD=?,LAST_NAME=?,FIRST_NAME=?,MIDDLE_NAME=?,EMAIL=?,PHONE=?,EXPIRATION=?,QUESTION=?,ANSWER=?,USER_TYPE=?,AUTH_TYPE=?,MASTER_USER=?,USER_PRIVILEGES=?,USER_SOURCE=?,CERTIFICATE=?,HARDWARE_BINDING=?,ACTIVE=?,CREATE_TIME=?,MODIFY_TIME=? WHERE USER_ID='" + userId + "'";
      }
      // Both statement forms list the 21 columns in the same order, so the bindings below serve
      // either one; position 9 is the EXPIRATION column.
      ps = conn.prepareStatement(sql);
      ps.setString(1, userNo);
      ps.setString(2, userId);
      ps.setString(3, userInfo.get(UserInfo.PASSWORD));
      ps.setString(4, userInfo.get(UserInfo.LAST_NAME));
      ps.setString(5, userInfo.get(UserInfo.FIRST_NAME));
      ps.setString(6, userInfo.get(UserInfo.MIDDLE_NAME));
      ps.setString(7, userInfo.get(UserInfo.EMAIL));
      ps.setString(8, userInfo.get(UserInfo.PHONE));
      ps.setString(9, userInfo.get(8));
      ps.setString(10, userInfo.get(UserInfo.QUESTION));
      ps.setString(11, userInfo.get(UserInfo.ANSWER));
      ps.setString(12, userInfo.get(UserInfo.USER_TYPE));
      ps.setString(13, userInfo.get(UserInfo.AUTH_TYPE));
      ps.setString(14, userInfo.get(UserInfo.MASTER_USER));
      ps.setString(15, userInfo.get(UserInfo.USER_PRIVILEGES));
      ps.setString(16, userInfo.get(UserInfo.USER_SOURCE));
      ps.setString(17, userInfo.get(UserInfo.CERTIFICATE));
      ps.setString(18, userInfo.get(UserInfo.HARDWARE_BINDING));
      ps.setString(19, userInfo.get(UserInfo.ACTIVE));
      ps.setString(20, createTime);
      ps.setString(21, modifyTime);
      ps.executeUpdate();
      ps.close();
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in saveUser: " +
                            e.getMessage());
    }
  }

  /**
   * Save group information
   *
   * @param groupInfo -
   *          group information
   * @throws DbException
   *           database exception
   */
  public void saveGroup(GroupInfo groupInfo) throws DbException
  {
    PreparedStatement ps = null;
    String sql = "";
    try
    {
      // The escaped group id is bound as GROUP_ID and also used in the UPDATE's WHERE clause.
      String groupId = inputReplace(groupInfo.get(GroupInfo.GROUP_ID));
      String createTime = groupInfo.get(GroupInfo.CREATE_TIME);
      if (createTime == null || createTime.length() == 0)
        createTime = DATE_FORMAT.format(new Date());
      String modifyTime = DATE_FORMAT.format(new Date());
      // A null result means the group does not exist yet, so the INSERT form is chosen.
      GroupInfo group = getGroup(groupId);
      boolean newHost = ((group == null) || "".equals(group));
      if (newHost)
      {
        sql = "INSERT INTO GROUPS (GROUP_ID,GROUP_NAME,GROUP_DESCRIPTION,GROUP_TYPE,GROUP_FEATURE,STATUS,CREATE_TIME,MODIFY_TIME) VALUES (?,?,?,?,?,?,?,?)";
      }
      else
      {
        sql = "UPDATE GROUPS SET GROUP_ID=?,GROUP_NAME=?,GROUP_DESCRIPTION=?,GROUP_TYPE=?,GROUP_FEATURE=?,STATUS=?,CREATE_TIME=?,MODIFY_TIME=? WHERE GROUP_ID='" + groupId + "'";
      }
      if (debug)
        System.out.println("Save Group: " + sql + "\n");
      ps = conn.prepareStatement(sql);

      ps.setString(1, groupId);
      ps.setString(2, groupInfo.get(GroupInfo.GROUP_NAME));
      ps.setString(3, groupInfo.get(GroupInfo.GROUP_DESCRIPTION));
      ps.setString(4, groupInfo.get(GroupInfo.GROUP_TYPE));
      ps.setString(5, groupInfo.get(GroupInfo.GROUP_FEATURE));
      ps.setString(6, groupInfo.get(GroupInfo.STATUS));
      ps.setString(7, createTime);
      ps.setString(8, modifyTime);
      ps.executeUpdate();
      ps.close();
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in saveGroup: " +
                            e.getMessage());
    }
  }

  /**
   * Save host information
   *
   * @param hostInfo -
   *          host information
   * @throws DbException
   *           database exception
   */
  public void saveHost(HostInfo hostInfo) throws DbException
  {
    PreparedStatement ps = null;
    String sql = "";
    try
    {
      String hostId = inputReplace(hostInfo.get(HostInfo.HOST_ID));
      String createTime = hostInfo.get(HostInfo.CREATE_TIME);
      if (createTime == null || createTime.length() == 0)
        createTime = DATE_FORMAT.format(new Date());
      String modifyTime = DATE_FORMAT.format(new Date());
      // A null result from getHost selects the INSERT form; otherwise every column of the existing
      // row is overwritten by the values in hostInfo.
      HostInfo host = getHost(hostId);
      boolean newHost = (host == null);
      if (newHost)
      {
        sql = "INSERT INTO HOSTS (HOST_ID,HOST_NAME,HOST_DESC,USER_ID,IP,MAC_ADDRESS,URL,HOST_SECRET,HOST_TYPE,SCREEN_WIDTH,SCREEN_HEIGHT,BEHIND_FIREWALL,SESSION_ID,SECRET_KEY,EXTRA_INA,CONNECTED,STATUS,ACTIVE,CREATE_TIME,MODIFY_TIME) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }
      else
      {
        sql = "UPDATE HOSTS SET HOST_ID=?,HOST_NAME=?,HOST_DESC=?,USER_ID=?,IP=?,MAC_ADDRESS=?,URL=?,HOST_SECRET=?,HOST_TYPE=?,SCREEN_WIDTH=?,SCREEN_HEIGHT=?,BEHIND_FIREWALL=?,SESSION_ID=?,SECRET_KEY=?,EXTRA_INA=?,CONNECTED=?,STATUS=?,ACTIVE=?,CREATE_TIME=?,MODIFY_TIME=? WHERE HOST_ID='" + hostId + "'";
      }
      ps = conn.prepareStatement(sql);

      ps.setString(1, hostId);
      ps.setString(2, hostInfo.get(HostInfo.HOST_NAME));
      ps.setString(3, hostInfo.get(HostInfo.HOST_DESC));
      ps.setString(4, hostInfo.get(HostInfo.USER_ID));
      ps.setString(5, hostInfo.get(HostInfo.IP));
      ps.setString(6, hostInfo.get(HostInfo.MAC_ADDRESS));
      ps.setString(7, hostInfo.get(HostInfo.URL));
      ps.setString(8, hostInfo.get(HostInfo.HOST_SECRET));
      ps.setString(9, hostInfo.get(HostInfo.HOST_TYPE));
      // Screen sizes are parsed as integers; a null or non-numeric value throws
      // NumberFormatException, which is not caught here and so leaves the connection open.
      ps.setInt(10, Integer.parseInt(hostInfo.get(HostInfo.SCREEN_WIDTH)));
      ps.setInt(11, Integer.parseInt(hostInfo.get(HostInfo.SCREEN_HEIGHT)));
      ps.setString(12, hostInfo.get(HostInfo.BEHIND_FIREWALL));
      ps.setString(13, hostInfo.get(HostInfo.SESSION_ID));
      ps.setString(14, hostInfo.get(HostInfo.SECRET_KEY));
      ps.setString(15, hostInfo.get(HostInfo.EXTRA_INA));
      ps.setString(16, hostInfo.get(HostInfo.CONNECTED));
      ps.setString(17, hostInfo.get(HostInfo.STATUS));
      ps.setString(18, hostInfo.get(HostInfo.ACTIVE));
      ps.setString(19, createTime);
      ps.setString(20, modifyTime);
      ps.executeUpdate();
      ps.close();
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in saveHost: " +
                            e.getMessage());
    }
  }

  /**
   * Save favorite information
   *
   * @param favoriteInfo -
   *          favorite information
   * @throws DbException
   *           database exception
   */
  public void saveFavorite(FavoriteInfo favoriteInfo) throws DbException
  {
    PreparedStatement ps = null;
    String sql = "";
    try
    {
      // The id is passed unescaped to getFavorite, which escapes it itself, and is bound as a
      // parameter for both statement forms.
      String favoriteId = favoriteInfo.get(FavoriteInfo.FAVORITE_ID);
      FavoriteInfo favorite = getFavorite(favoriteId);
      boolean newFavorite = (favorite == null);
      if (newFavorite)
      {
        sql = "INSERT INTO FAVORITES (FAVORITE_ID,FAVORITE_NAME,FAVORITE_URL) VALUES (?,?,?)";
      }
      else
      {
        sql = "UPDATE FAVORITES SET FAVORITE_ID=?,FAVORITE_NAME=?,FAVORITE_URL=? WHERE FAVORITE_ID='" + inputReplace(favoriteId) + "'";
      }
      ps = conn.prepareStatement(sql);
      ps.setString(1, favoriteId);
      ps.setString(2, favoriteInfo.get(FavoriteInfo.FAVORITE_NAME));
      ps.setString(3, favoriteInfo.get(FavoriteInfo.FAVORITE_URL));
      ps.executeUpdate();
      ps.close();
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in saveFavorite: " +
                            e.getMessage());
    }
  }

  /**
   * Save bookmark information
   *
   * @param bookmarkInfo -
   *          bookmark information
   * @throws DbException
   *           database exception
   */
  public void saveBookmark(BookmarkInfo bookmarkInfo) throws DbException
  {
    PreparedStatement ps = null;
    String sql = "";
    try
    {
      // Same pattern as saveFavorite: look up by id, insert when absent, otherwise overwrite the
      // name and URL.
      String bookmarkId = bookmarkInfo.get(BookmarkInfo.BOOKMARK_ID);
      BookmarkInfo bookmark = getBookmark(bookmarkId);
      boolean newBookmark = (bookmark == null);
      if (newBookmark)
      {
        sql = "INSERT INTO BOOKMARKS (BOOKMARK_ID,BOOKMARK_NAME,BOOKMARK_URL) VALUES (?,?,?)";
      }
      else
      {
        sql = "UPDATE BOOKMARKS SET BOOKMARK_ID=?,BOOKMARK_NAME=?,BOOKMARK_URL=? WHERE BOOKMARK_ID='" + inputReplace(bookmarkId) + "'";
      }
      ps = conn.prepareStatement(sql);
      ps.setString(1, bookmarkId);
      ps.setString(2, bookmarkInfo.get(BookmarkInfo.BOOKMARK_NAME));
      ps.setString(3, bookmarkInfo.get(BookmarkInfo.BOOKMARK_URL));
      ps.executeUpdate();
      ps.close();
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in saveBookmark: " +
                            e.getMessage());
    }
  }

  /**
   * Save log information
   *
   * @param log -
   *          log information
   * @throws DbException
   *           database exception
   */
  public void saveLog(LogInfo log) throws DbException
  {
    Statement stmt = null;
    String sql = "";
    try
    {
      // dealing with single quote
      StringBuffer sb = new StringBuffer();
      // Every value is escaped with inputReplace and quoted into one INSERT; the statement is
      // built even when logging turns out to be disabled.
      sb.append("INSERT INTO LOGS (USER_ID, HOST_ID, REMOTE_IP, VISIT_TIME, EVENT) VALUES ('");
      sb.append(inputReplace(log.get(LogInfo.USER_ID)));
      sb.append("', '");
      sb.append(inputReplace(log.get(LogInfo.HOST_ID)));
      sb.append("', '");
      sb.append(inputReplace(log.get(LogInfo.REMOTE_IP)));
      sb.append("', '");
      sb.append(inputReplace(log.get(LogInfo.VISIT_TIME)));
      sb.append("', '");
      sb.append(inputReplace(log.get(LogInfo.EVENT)));
      sb.append("')");
      sql = sb.toString();
      // only save when DB_LOG is enabled
      String logged = VPSConfig.getAttribute("ENABLE_DB_LOG");
      // Logging is on for any configured value except empty, N or 0; for example Y or 1 saves the
      // entry, while an absent setting skips it.
      if (logged != null && !"".equals(logged) && !"N".equals(logged) && !"0".equals(logged))
      {
        if (debug)
          System.out.println("Save Log: " + sql + "\n");
        stmt = conn.createStatement();
        stmt.executeUpdate(sql);
        stmt.close();
      }
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in saveLog: " +
                            e.getMessage());
    }
  }

  /**
   * Save server information
   *
   * @param serverInfo -
   *          server information
   * @throws DbException
   *           database exception
   */
  public void saveServer(ServerInfo serverInfo) throws DbException
  {
    PreparedStatement ps = null;
    String sql = "";
    try
    {
      String serverId = inputReplace(serverInfo.get(ServerInfo.SERVER_ID));
      // A missing or empty port is stored as -1; a non-numeric one throws NumberFormatException,
      // which this method does not catch.
      int serverPort = -1;
      String serverPortS = serverInfo.get(ServerInfo.SERVER_PORT);
      if (serverPortS != null && serverPortS.length() > 0)
        serverPort  = Integer.parseInt(serverPortS);
      // A null result from getServer selects INSERT; otherwise the UPDATE rewrites all eleven
      // columns, including the id itself.
      ServerInfo server = getServer(serverId);
      boolean newServer = ((server == null) || "".equals(server));
      if (newServer)
      {
        sql = "INSERT INTO SERVERS (SERVER_ID,SERVER_NAME,SERVER_TYPE,SERVER_DESC,SERVER_URL,SERVER_PORT,SERVER_URI,SERVER_KEY,PUBLIC_ACCESS,STATUS,EXTRA_INFO) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }
      else
      {
        sql = "UPDATE SERVERS SET SERVER_ID=?,SERVER_NAME=?,SERVER_TYPE=?,SERVER_DESC=?,SERVER_URL=?,SERVER_PORT=?,SERVER_URI=?,SERVER_KEY=?,PUBLIC_ACCESS=?,STATUS=?,EXTRA_INFO=? WHERE SERVER_ID='" + serverId + "'";
      }
      if (debug)
        System.out.println("Save Server: " + sql + "\n");
      ps = conn.prepareStatement(sql);

      ps.setString(1, serverId);
      ps.setString(2, serverInfo.get(ServerInfo.SERVER_NAME));
      ps.setString(3, serverInfo.get(ServerInfo.SERVER_TYPE));
      ps.setString(4, serverInfo.get(ServerInfo.SERVER_DESC));
      ps.setString(5, serverInfo.get(ServerInfo.SERVER_URL));
      ps.setInt(6, serverPort);
      ps.setString(7, serverInfo.get(ServerInfo.SERVER_URI));
      ps.setString(8, serverInfo.get(ServerInfo.SERVER_KEY));
      ps.setString(9, serverInfo.get(ServerInfo.PUBLIC_ACCESS));
      ps.setString(10, serverInfo.get(ServerInfo.STATUS));
      ps.setString(11, serverInfo.get(ServerInfo.EXTRA_INFO));
      ps.executeUpdate();
      ps.close();
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in saveLog: " +
                            e.getMessage());
    }
  }

  /**
   * Save user hardware information
   *
   * @param hardwareInfo -
   * 		   user and hardware information
   * @throws DbException
   *           database exception
   */
  public void saveUserHardware(UserHardware hardwareInfo) throws DbException
  {
    PreparedStatement ps = null;
    String sql = "";
    try
    {
      String userNo = hardwareInfo.get(UserHardware.USER_NO);
      String hardwareId = inputReplace(hardwareInfo.get(UserHardware.HARDWARE_ID));
      String status = hardwareInfo.get(UserHardware.STATUS);
      String createTime = hardwareInfo.get(UserHardware.CREATE_TIME);
      // Only a missing creation time is replaced with the current time, so re-saving an existing
      // binding keeps its original timestamp if the caller passes it back.
      if (createTime == null || createTime.length() == 0)
        createTime = DATE_FORMAT.format(new Date());
      // An existing user number and hardware id pair is updated in place, so each pair keeps a
      // single row.
      UserHardware userHardware = getUserHardware(userNo, hardwareId);
      boolean newUserHardware = (userHardware == null);
      if (newUserHardware)
      {
        sql = "INSERT INTO USER_HARDWARE (USER_NO,HARDWARE_ID,STATUS,CREATE_TIME) VALUES (?,?,?,?)";
      }
      else
      {
        sql = "UPDATE USER_HARDWARE SET USER_NO=?,HARDWARE_ID=?,STATUS=?,CREATE_TIME=? " +
        		"WHERE USER_NO='" + inputReplace(userNo) + "' AND HARDWARE_ID='" + inputReplace(hardwareId) + "'";
      }
      if (debug)
        System.out.println("Save User Hardware: " + sql + "\n");
      ps = conn.prepareStatement(sql);

      ps.setString(1, userNo);
      ps.setString(2, hardwareId);
      ps.setString(3, status);
      ps.setString(4, createTime);
      // execute is used instead of executeUpdate; both run the single INSERT or UPDATE, and the
      // row count is not needed here.
      ps.execute();
      ps.close();
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in saveUserHardware: " +
                            e.getMessage());
    }
  }

  /**
   * Save user server information
   *
   * @param userServer -
   * 		   user and server information
   * @throws DbException
   *           database exception
   */
  public void saveUserServer(UserServer userServer) throws DbException
  {
    PreparedStatement ps = null;
    String sql = "";
    try
    {
      String userNo = userServer.get(UserServer.USER_NO);
      String serverId = inputReplace(userServer.get(UserServer.SERVER_ID));
      String ssoUser = userServer.get(UserServer.SSO_USER);
      String ssoPwd = userServer.get(UserServer.SSO_PWD);
      // Keyed by the user number and server id pair: an existing pair has its stored single
      // sign-on user and password overwritten, and a new pair is inserted.
      UserServer server = getUserServer(userNo, serverId);
      boolean newUserServer = (server == null);
      if (newUserServer)
      {
        sql = "INSERT INTO USER_SERVER (USER_NO,SERVER_ID,SSO_USER,SSO_PWD) VALUES (?,?,?,?)";
      }
      else
      {
        sql = "UPDATE USER_SERVER SET USER_NO=?,SERVER_ID=?,SSO_USER=?,SSO_PWD=? " +
        		"WHERE USER_NO='" + inputReplace(userNo) + "' AND SERVER_ID='" + serverId + "'";
      }
      if (debug)
        System.out.println("Save User Server: " + sql + "\n");
      ps = conn.prepareStatement(sql);

      ps.setString(1, userNo);
      ps.setString(2, serverId);
      ps.setString(3, ssoUser);
      ps.setString(4, ssoPwd);
      ps.execute();
      ps.close();
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in saveUserServer: " +
                            e.getMessage());
    }
  }

  /**
   * Delete user information
   *
   * @param userId -
   *          id of the user
   * @throws DbException
   *           database exception
   */
  public void deleteUser(String userId) throws DbException
  {
    Statement stmt = null;
    String sql = "";
    try
    {
      // The escaped id is reused in all six deletes that follow, which run in dependency order on
      // one statement.
      userId = inputReplace(userId);
      // remove host links for subset users
      sql = "DELETE FROM USER_HOST WHERE MASTER_USER = '" + userId + "'";
      if (debug)
        System.out.println(sql + "\n");
      // Host links made by this user as master are removed first, then the user's own host links,
      // group links and owned hosts.
      stmt = conn.createStatement();
      stmt.executeUpdate(sql);
      // remove host link for the user
      sql = "DELETE FROM USER_HOST WHERE USER_ID = '" + userId + "'";
      if (debug)
        System.out.println(sql + "\n");
      stmt.executeUpdate(sql);
      // remove group link
      sql = "DELETE FROM USER_GROUP WHERE USER_ID = '" + userId + "'";
      if (debug)
        System.out.println(sql + "\n");
      stmt.executeUpdate(sql);
      // remove user defined hosts
      sql = "DELETE FROM HOSTS WHERE USER_ID = '" + userId + "'";
      if (debug)
        System.out.println(sql + "\n");
      stmt.executeUpdate(sql);
      // remove subset users
      sql = "DELETE FROM USERS WHERE MASTER_USER = '" + userId + "'";
      if (debug)
        System.out.println(sql + "\n");
      // Sub-users are removed by MASTER_USER before the user row itself is deleted.
      stmt.executeUpdate(sql);
      // remove the user
      sql = "DELETE FROM USERS WHERE USER_ID = '" + userId + "'";
      if (debug)
        System.out.println(sql + "\n");
      stmt.executeUpdate(sql);
      stmt.close();
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query deleteUser: " +
                            e.getMessage());
    }
  }

  /**
   * Delete group information
   *
   * @param groupId -
   *          id of the group
   * @throws DbException
   *           database exception
   */
  public void deleteGroup(String groupId) throws DbException
  {
    Statement stmt = null;
    String sql = "";
    try
    {
      // Links in USER_GROUP and GROUP_SERVER are removed before the group row, so no membership or
      // server link points to a deleted group.
      stmt = conn.createStatement();
      // remove user link
      sql = "DELETE FROM USER_GROUP WHERE GROUP_ID = '" + inputReplace(groupId) + "'";
      if (debug)
        System.out.println(sql + "\n");
      stmt.executeUpdate(sql);
      // remove server link
      sql = "DELETE FROM GROUP_SERVER WHERE GROUP_ID = '" + inputReplace(groupId) + "'";
      if (debug)
        System.out.println(sql + "\n");
      stmt.executeUpdate(sql);
      // remove the group
      sql = "DELETE FROM GROUPS WHERE GROUP_ID = '" + inputReplace(groupId) + "'";
      if (debug)
        System.out.println(sql + "\n");
      stmt.executeUpdate(sql);
      stmt.close();
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in deleteGroup: " +
                            e.getMessage());
    }
  }

  /**
   * Delete host information
   *
   * @param hostId -
   *          id of the host
   * @throws DbException
   *           database exception
   */
  public void deleteHost(String hostId) throws DbException
  {
    Statement stmt = null;
    String sql = "";
    try
    {
      // remove link
      sql = "DELETE FROM USER_HOST WHERE HOST_ID = '" + inputReplace(hostId) + "'";
      if (debug)
        System.out.println(sql + "\n");
      // Assignments in USER_HOST are removed before the host row itself.
      stmt = conn.createStatement();
      stmt.executeUpdate(sql);
      // remove the host
      sql = "DELETE FROM HOSTS WHERE HOST_ID = '" + inputReplace(hostId) + "'";
      if (debug)
        System.out.println(sql + "\n");
      stmt.executeUpdate(sql);
      stmt.close();
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in deleteUser: " +
                            e.getMessage());
    }
  }

  /**
   * Delete server information
   *
   * @param serverId -
   *          id of the server
   * @throws DbException
   *           database exception
   */
  public void deleteServer(String serverId) throws DbException
  {
    Statement stmt = null;
    String sql = "";
    try
    {
      // remove the server
      sql = "DELETE FROM SERVERS WHERE SERVER_ID = '" + inputReplace(serverId) + "'";
      if (debug)
        System.out.println(sql + "\n");
      // The server row is deleted first and its GROUP_SERVER links second; with autocommit, a
      // failure between the two leaves links to a server that is gone.
      stmt = conn.createStatement();
      stmt.executeUpdate(sql);
      // remove the server associations
      sql = "DELETE FROM GROUP_SERVER WHERE SERVER_ID = '" + inputReplace(serverId) + "'";
      if (debug)
        System.out.println(sql + "\n");
      stmt.executeUpdate(sql);
      stmt.close();
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in deleteServer: " +
                            e.getMessage());
    }
  }

  /**
   * Delete a favorite
   *
   * @param favoriteId -
   *          id of the favorite to delete
   * @throws DbException
   *           database exception
   */
  public void deleteFavorite(String favoriteId) throws DbException
  {
    Statement stmt = null;
    String sql = "";
    try
    {
      // delete the favorite 
      sql = "DELETE FROM FAVORITES WHERE FAVORITE_ID = '" + inputReplace(favoriteId) + "'";
      // The favorite row is deleted first, then every user's link to it.
      stmt = conn.createStatement();
      stmt.executeUpdate(sql);
      // remove associations
      sql = "DELETE FROM USER_FAVORITE WHERE FAVORITE_ID = '" + inputReplace(favoriteId) + "'";
      stmt.executeUpdate(sql);
      stmt.close();
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in deleteFavorite: " +
                            e.getMessage());
    }
  }

  /**
   * Delete a bookmark
   *
   * @param bookmarkId -
   *          id of the bookmark to delete
   * @throws DbException
   *           database exception
   */
  public void deleteBookmark(String bookmarkId) throws DbException
  {
    Statement stmt = null;
    String sql = "";
    try
    {
      // delete the bookmark 
      sql = "DELETE FROM BOOKMARKS WHERE BOOKMARK_ID = '" + inputReplace(bookmarkId) + "'";
      // The bookmark row is deleted first, then every group's link to it.
      stmt = conn.createStatement();
      stmt.executeUpdate(sql);
      // remove associations
      sql = "DELETE FROM GROUP_BOOKMARK WHERE BOOKMARK_ID = '" + inputReplace(bookmarkId) + "'";
      stmt.executeUpdate(sql);
      stmt.close();
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in deleteBookmark: " +
                            e.getMessage());
    }
  }

  /**
   * Get count of favorites with the given id
   *
   * @param favoriteId - id of the favorite to check
   * @throws DbException
   *           database exception
   * @return number of favorites
   */
  public int getFavoriteCount(String favoriteId) throws DbException
  {
    ResultSet rs = null;
    Statement stmt = null;
    String sql = "";
    try
    {
      // Counts favorites with this id, so the result shows whether the id is already taken,
      // normally 0 or 1.
      sql = "SELECT COUNT(*) FROM FAVORITES WHERE FAVORITE_ID = '" + inputReplace(favoriteId) + "'";
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      rs.next();
      int count = rs.getInt(1);
      rs.close();
      stmt.close();
      return count;
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in getFavoriteCount: " +
                            e.getMessage());
    }
  }

  /**
   * Get a binded dn name
   *
   * @throws DbException
   *           database exception
   * @return ConfigInfo
   */
  public ConfigInfo getDnNames() throws DbException
  {
    ResultSet rs = null;
    Statement stmt = null;
    String sql = "";
    try
    {
      // Reads the single CONFIG row; the result is null when CONFIG is empty.
      sql = "SELECT VERSION, CRL_NAMES FROM CONFIG";
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      ConfigInfo config = null;
      if (rs.next())
        config = new ConfigInfo(rs);
      rs.close();
      stmt.close();
      return config;
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in getDnName: " + e.getMessage());
    }
  }

  /**
   * Save a bound dn name
   *
   * @param configInfo -
   *          configuration information
   * @throws DbException
   *           database exception
   */
  public void saveDnNames(ConfigInfo configInfo) throws DbException
  {
    Statement stmt = null;
    String sql = "";
    try
    {
      stmt = conn.createStatement();
      String dnNames = configInfo.get(ConfigInfo.CRL_NAMES);
      // No WHERE clause, so CRL_NAMES is written to every CONFIG row, which after checkUpdate is
      // the single row.
      sql = "UPDATE CONFIG SET CRL_NAMES='" + inputReplace(dnNames) + "'";
      stmt.executeUpdate(sql);
    }
    catch (SQLException e)
    {
      closeInternal();
      throw new DbException("Error in database query in saveUserServer: " +
                            e.getMessage());
    }
  }

  /**
   * Close opened db cursor
   */
  public void close()
  {
  }

  /**
   * Shutdown the database instance
   */
  public void shutdown()
  {
    try
    {
      // Only a connection opened by the no-argument constructor to a localhost URL is sent
      // SHUTDOWN; any other instance returns without action.
      if (isLocalDb)
      {
	      Statement stmt = conn.createStatement();
	      stmt.executeUpdate("SHUTDOWN");
	      stmt.close();
      }
    }
    catch (SQLException e)
    {
      closeInternal();
      // On failure the connection is closed and the error printed rather than thrown, so callers
      // of shutdown never see an exception.
      System.out.println("Error in shutdown database: " + e.getMessage());
    }
  }

  /**
   * Close connection and set helper null.
   */
  private void closeInternal()
  {
    try
    {
      // A failure while closing is ignored, so the field below is still cleared.
      conn.close();
    }
    catch (SQLException e)
    {
    }
    // Clearing helper after closing keeps the closed connection from being handed out again
    // through that field.
    helper = null;
  }

  /**
   * Escape single quotes and trim the input.
   */
 
  public String inputReplace(String input) {
    // Null and empty input both become an empty string, so callers never concatenate the text null
    // into SQL.
    if ((input == null) || (input.length() == 0)) {
        return "";
    }
    // Backslashes are doubled before quotes are escaped; in the other order the backslash added
    // for a quote would be doubled too. O'Neil becomes O\'Neil, a\b becomes a\\b, and surrounding
    // spaces are trimmed afterwards.
    return input.replace("\\", "\\\\").replace("'", "\\'").trim();
  }
  
  /**
   * Re-decodes the text by taking its ISO-8859-1 bytes and reading them as GBK, then escapes and
   * trims exactly like the one-argument form; the boolean parameter is not read.
   */
  public String inputReplace(String input,boolean junk) {
  try {
    // reinterpret ISO-8859-1 bytes as GBK
    input = new String(input.getBytes("ISO-8859-1"),"GBK");
   }catch(Exception ex){
       // A null input makes getBytes throw NullPointerException, which is printed here; the check
       // below then returns an empty string for it.
       ex.printStackTrace();
   }
    if ((input == null) || (input.length() == 0)) {
        return "";
    }
    return input.replace("\\", "\\\\").replace("'", "\\'").trim();
  }
  
}
