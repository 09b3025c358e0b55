package com.zaldavex.vps.util.db;

import com.zaldavex.vps.util.VPSConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** <code>DbHelper</code> gives access to the database. */
public abstract class DbHelper {
  /**
   * Indices into TABLES. Backup walks TABLES in this order, and backupTable and restore switch on
   * these values, so each constant must equal its table's position in the array.
   */
  public final static int SEQUENCE = 0;
  public final static int CONFIG = 1;
  public final static int HOSTS = 2;
  public final static int USERS = 3;
  public final static int GROUPS = 4;
  public final static int SERVERS = 5;
  public final static int LOGS = 6;
  public final static int USER_HOST = 7;
  public final static int USER_GROUP = 8;
  public final static int GROUP_SERVER = 9;
  public final static int USER_HARDWARE = 10;
  public final static int USER_SERVER = 11;
  
  /**
   * Page size for backup reads and for the managed host and hardware defaults, and the queue
   * threshold for restore's insert batches.
   */
  private final static int BATCH_SIZE = 1000;
  private final static String[] TABLES = new String[] { "SEQUENCE", "CONFIG", "HOSTS", "USERS", 
    "GROUPS", "SERVERS", "LOGS", "USER_HOST", "USER_GROUP", "GROUP_SERVER", "USER_HARDWARE" };

  protected final static int CURRENT_VERSION = 13;

  /**
   * One shared formatter fixed to GMT, so formatted times do not depend on the server's time zone.
   */
  protected final static SimpleDateFormat DATE_FORMAT = 
    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  static {
    DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
  }

  /** Instance of <code>DbHelper</code>. */
  protected static DbHelper helper;

  /** Connection to database. */
  protected Connection conn;

  /** get instance of DbHelper. 
   * @return an instance of DbHelper, created with setting in config file. 
   * @throws DbException
   */
  public synchronized static DbHelper getInstance() throws DbException {
    // Reuses the existing helper if there is one; see getInstance(boolean).
    return getInstance(false);
  }
  
  /** get instance of DbHelper. 
   * @param isNew
   * @return an instance of DbHelper, created with setting in config file. 
   * @throws DbException
   */
  public synchronized static DbHelper getInstance(boolean isNew) throws DbException {
    // With isNew the current helper's connection is closed and a fresh helper is built from the
    // config, even when one already exists.
    if (isNew) {
      if (helper != null) {
        helper.close();
      }
      helper = null;
    }

    if (helper == null) {
      try {
        // DATABASE_TYPE picks the subclass. MYSQL, ORACLE and SQL_SERVER must match exactly, while
        // any value starting with HSQL selects HsqlHelper.
        if ("MYSQL".equals(VPSConfig.getAttribute("DATABASE_TYPE"))) {
          helper = new MysqlHelper();          
        } else if (VPSConfig.getAttribute("DATABASE_TYPE").startsWith("HSQL")) {
          helper = new HsqlHelper();          
        } else if ("ORACLE".equals(VPSConfig.getAttribute("DATABASE_TYPE"))) {
          helper = new OracleHelper();          
        } else if ("SQL_SERVER".equals(VPSConfig.getAttribute("DATABASE_TYPE"))) {
          helper = new SQLServerHelper();          
        }
      } catch (ClassNotFoundException e) {
        // A missing driver class and a failed connection both surface as the same DbException
        // message.
        throw new DbException("Failed to connect to database!");
      } catch (SQLException e) {
        e.printStackTrace();
        throw new DbException("Failed to connect to database!");
      } 
      // Runs only when a helper is newly created, so the update check happens once per helper
      // rather than on every call.
      helper.checkUpdate();
    }
    return helper;
  }

  /** test connection to database. */
  public static boolean testConnection(String type, String url) {
    // Reports whether a connection can be opened for the given type and URL. Any connection opened
    // here is closed again before returning.
    Connection conn = null;
    boolean canConnect = true;
    try {
      if ("HSQL".equals(type)) {
        // Loading the driver class registers it with DriverManager before getConnection looks up
        // the URL.
        Class.forName("org.hsqldb.jdbcDriver");
        conn = DriverManager.getConnection(url);
      } else if ("MYSQL".equals(type)) {
        Class.forName("com.mysql.jdbc.Driver");
        conn = DriverManager.getConnection(url);
      } else if ("ORACLE".equals(type)) {
        Class.forName("oracle.jdbc.driver.OracleDriver");
        conn = DriverManager.getConnection(url);
      } else if ("SQL_SERVER".equals(type)) {
        Class.forName("com.microsoft.jdbc.sqlserver.SQLServerDriver");
        conn = DriverManager.getConnection(url);
      }
    } catch (Exception e) {
      // Any failure, including a missing driver class, yields false rather than an exception.
      canConnect = false;
    } finally {
      if (conn != null) {
        try {
          // Close errors are ignored and do not change the result.
          conn.close();
        } catch (SQLException e) {
        }
      }
    }
    return canConnect;
  }

  /** get user by userNo. 
   * @param userNo
   * @return the corresponding user.
   * @throws DbException
   */
  public abstract UserInfo getUserByNo(String userNo) throws DbException;

  /** get next unique id for specific purpose. 
   * @return an unique id.
   * @throws DbException
   */
  public abstract String getNextId() throws DbException;

  /** get users in database. 
   * @return an list of users 
   * @throws DbException
   */
  public ArrayList<UserInfo> getUsers() throws DbException {
    // Returns only the first 100 users; callers needing more must page with getUsers(int, int).
    return getUsers(0, 100);
  }

  /** get all users in database. 
   * @param firstResultIndex - index of result where at which to get first result. 
   * @param maxResults - max number of results. 
   * @return an list of users 
   * @throws DbException
   */
  public abstract ArrayList<UserInfo> getUsers(int firstResultIndex, int maxResults) throws DbException;

  /** get users by namePattern. 
   * @param namePattern - search pattern of userName. 
   * @param firstResultIndex - index of result where at which to get first result. 
   * @param maxResults - max number of results. 
   * @return an list of users 
   * @throws DbException 
   */
  public abstract ArrayList<UserInfo> getUsers(String namePattern, 
      int firstResultIndex, int maxResults) throws DbException;

  /** get all users by list of userNo. 
   * @param userNos - a list of userNo. 
   * @return an list of users 
   * @throws DbException
   */
  public abstract ArrayList<UserInfo> getUsersByNo(ArrayList<String> userNos) throws DbException;

  /** get groups in database. 
   * @return an list of groups 
   * @throws DbException
   */
  public ArrayList<GroupInfo> getGroups() throws DbException {
    // Returns only the first 100 groups.
    return getGroups(0, 100);
  }

  /** get all group in database. 
   * @param firstIndex - index of result where at which to get first result. 
   * @param maxResult - max number of results. 
   * @return an list of group 
   * @throws DbException 
   */
  public abstract ArrayList<GroupInfo> getGroups(int firstIndex, int maxResult) throws DbException;

  /** get all group in database. 
   * @param namePattern - search pattern of groupName. 
   * @param firstResultIndex - index of result where at which to get first result. 
   * @param maxResults - max number of results. 
   * @return an list of group 
   * @throws DbException 
   */
  public abstract ArrayList<GroupInfo> getGroups(String namePattern, int firstResultIndex, 
      int maxResults) throws DbException;

  /** get sub users of user. 
   * @param userId
   * @return an list of sub users 
   * @throws DbException 
   */
  public abstract ArrayList<UserInfo> getSubuserList(String userId) throws DbException;

  /** get host for user. 
   * @param userId
   * @return an list of host for user 
   * @throws DbException 
   */
  public ArrayList<HostInfo> getHosts(String userId) throws DbException {
    // Returns only the first 100 hosts of the user.
    return getHosts(userId, 0, 100);
  }

  /** get host for user. 
   * @param userId
   * @param firstIndex - index of result where at which to get first result. 
   * @param maxResults - max number of results. 
   * @return an list of host for user 
   * @throws DbException 
   */
  public abstract ArrayList<HostInfo> getHosts(String userId, int firstIndex, int maxResults) throws DbException;

  /** get all host in database. 
   * @param firstIndex - index of result where at which to get first result. 
   * @param maxResults - max number of results. 
   * @return an list of host 
   * @throws DbException 
   */
  public abstract ArrayList<HostInfo> getHosts(int firstIndex, int maxResults) throws DbException;

  /** get a log of host. 
   * @param hostId
   * @return an list of logs for host. 
   * @throws DbException 
   */
  public ArrayList<LogInfo> getLogs(String hostId) throws DbException {
    // Returns only the first 100 logs of the host.
    return getLogs(hostId, 0, 100);
  }

  /** get all logs in database. 
   * @param firstIndex - index of result where at which to get first result. 
   * @param maxResults - max number of results. 
   * @return an list of logs. 
   * @throws DbException 
   */
  public abstract ArrayList<LogInfo> getLogs(int firstIndex, int maxResults) throws DbException;

  /** get a log of host. 
   * @param hostId
   * @param firstIndex - index of result where at which to get first result. 
   * @param maxResults - max number of results. 
   * @return an list of logs for host. 
   * @throws DbException 
   */
  public abstract ArrayList<LogInfo> getLogs(String hostId, int firstIndex, int maxResults) throws DbException;

  /** get all managed hosts for user (both of his and his group). 
   * @param userId
   * @return an list of all managed hosts for user 
   * @throws DbException 
   */
  public ArrayList<HostInfo> getManagedHosts(String userId) throws DbException {
    // Unlike the 100-row defaults above, this reads up to BATCH_SIZE (1000) rows.
    return getManagedHosts(userId, 0, BATCH_SIZE);
  }

  /** get all managed hosts for user (both of his and his group). 
   * @param userId
   * @param firstIndex - index of result where at which to get first result. 
   * @param maxResults - max number of results. 
   * @return an list of all managed hosts for user 
   * @throws DbException 
   */
  public abstract ArrayList<HostInfo> getManagedHosts(String userId, int firstIndex, int maxResults) throws DbException;

  /** get all hardwares assocated with user. 
   * @param userId
   * @return an list of all hardwares for user 
   * @throws DbException 
   */
  public ArrayList<UserHardware> getHardwaresByUser(String userId) throws DbException {
    // Reads up to BATCH_SIZE (1000) rows.
    return getHardwaresByUser(userId, 0, BATCH_SIZE);
  }

  /** get all hardwares assocated with user. 
   * @param userId
   * @param firstIndex - index of result where at which to get first result. 
   * @param maxResults - max number of results. 
   * @return an list of all hardwares for user 
   * @throws DbException 
   */
  public abstract ArrayList<UserHardware> getHardwaresByUser(String userId, int firstIndex, int maxResults) throws DbException;

  /** get all server in database. 
   * @param firstIndex - index of result where at which to get first result. 
   * @param maxResult - max number of results. 
   * @param serverType 
   * @return an list of servers 
   * @throws DbException 
   */
  public abstract ArrayList<ServerInfo> getServers(int firstIndex, int maxResult, String serverType) throws DbException;

  /** get emails of users in group. 
   * @param groupId
   * @param groupName
   * @return emails of the group. 
   * @throws DbException 
   */
  public abstract String getEmailsByGroup(String groupId, String groupName) throws DbException;

  /** check if email is exists in database or not. 
   * @param email
   * @return true if email is exists, false otherwise.
   * @throws DbException 
   */
  public abstract boolean existEmail(String email) throws DbException;

  /** get all sequences. 
   * @return ArrayList of <code>SequenceInfo</code>.
   * @throws DbException 
   */
  public abstract ArrayList<SequenceInfo> getSequences() throws DbException;

  /** get all configs. 
   * @return ArrayList of configs.
   * @throws DbException 
   */
  public abstract ArrayList<ConfigInfo> getConfigs() throws DbException;

  /** get list of GroupServer. 
   * @param firstResult
   * @param maxResults
   * @return list of GroupServer
   * @throws DbException 
   */
  public abstract ArrayList<GroupServer> getGroupServers(int firstResult, int maxResults) throws DbException;

  /** get list of UserHost. 
   * @param firstResult
   * @param maxResults
   * @return list of UserHost
   * @throws DbException 
   */
  public abstract ArrayList<UserHost> getUserHosts(int firstResult, int maxResults) throws DbException;

  /** get list of UserGroup. 
   * @param firstResult
   * @param maxResults
   * @return list of UserGroup
   * @throws DbException 
   */
  public abstract ArrayList<UserGroup> getUserGroups(int firstResult, int maxResults) throws DbException;

  /** get dn::name mapping. 
   * @return ConfigInfo
   * @throws DbException 
   */
  public abstract ConfigInfo getDnNames() throws DbException;

  /** get max number of host for each user. 
   * @return max number of host.
   * @throws DbException 
   */
  public abstract int getMaxHostPerUser() throws DbException;

  /** get all servers for host. 
   * @param hostId
   * @param groupName
   * @return an list of servers. 
   * @throws DbException 
   */
  public abstract ArrayList<ServerInfo> getServersByGroup(String hostId, String groupName) throws DbException;

  /** get all servers for host by user. 
   * @param hostId
   * @param userId
   * @return an list of servers. 
   * @throws DbException 
   */
  public abstract ArrayList<ServerInfo> getServersByUser(String hostId, String userId) throws DbException;

  /** get user information. 
   * @param userId
   * @return user information, else null if record is not exists.
   * @throws DbException 
   */
  public abstract UserInfo getUser(String userId) throws DbException;

  /** get group information. 
   * @param groupId
   * @return group information, else null if record is not exists.
   * @throws DbException 
   */
  public abstract GroupInfo getGroup(String groupId) throws DbException;

  /** get group information. 
   * @param groupName
   * @return group information, else null if record is not exists.
   * @throws DbException 
   */
  public abstract GroupInfo getGroupByName(String groupName) throws DbException;

  /** get host information. 
   * @param hostId
   * @return hostInfo information, else null if record is not exists.
   * @throws DbException 
   */
  public abstract HostInfo getHost(String hostId) throws DbException;

  /** get host information. 
   * @param userId
   * @param hostName
   * @return hostInfo information, else null if record is not exists.
   * @throws DbException 
   */
  public abstract HostInfo getHostByName(String userId, String hostName) throws DbException;

  /** get server information. 
   * @param serverId
   * @return serverInfo, else null if record is not exists.
   * @throws DbException 
   */
  public abstract ServerInfo getServer(String serverId) throws DbException;

  /** get hardware associated with user. 
   * @param userNo
   * @param hardwareId
   * @return UserHardware
   * @throws DbException 
   */
  public abstract UserHardware getUserHardware(String userNo, String hardwareId) throws DbException;

  /** get UserSever with specific conditions. 
   * @param userId
   * @param serverId
   * @throws DbException 
   */
  public abstract UserServer getUserServer(String userId, String serverId) throws DbException;

  /** get userNos for groupId. 
   * @param userNos
   * @param groupId
   * @return set of userNo.
   * @throws DbException 
   */
  public abstract HashSet<String> getUserNos(String[] userNos, String groupId) throws DbException; 
  
  /** get userIds for userNos. 
   * @param userNos
   * @return set of userId.
   * @throws DbException 
   */
  public abstract HashSet<String> getUserIds(String[] userNos) throws DbException; 
  
  /** assign groups to user. 
   * @param userId
   * @param groupIds
   * @throws DbException 
   */
  public abstract void assignGroups(String userId, ArrayList<String> groupIds) throws DbException ;

  /** assign group to user. 
   * @param userId
   * @param groupId
   * @throws DbException 
   */
  public abstract void assignGroup(String userId, String groupId) throws DbException ;

  /** assign host. 
   * @param hostId
   * @param userId
   * @param groupId
   * @throws DbException 
   */
  public abstract void assignHost(String hostId, String userId, String groupId) throws DbException ;

  /** assign users to a group. 
   * @param groupId
   * @param userIds
   * @throws DbException 
   */
  public abstract void assignUsers(String groupId, ArrayList<String> userIds) throws DbException ;

  /** unassign users to a group. 
   * @param groupId
   * @param userIds
   * @throws DbException 
   */
  public abstract void unAssignUsers(String groupId, ArrayList<String> userIds) throws DbException ;

  /** assign servers to a group. 
   * @param groupId
   * @param serverIds
   * @throws DbException 
   */
  public abstract void assignServers(String groupId, ArrayList<String> serverIds) throws DbException ;

  /** save user information into database. 
   * @param user
   * @throws DbException 
   */
  public abstract void saveUser(UserInfo user) throws DbException ;

  /** unassign host. 
   * @param hostId
   * @throws DbException 
   */
  public abstract void unAssignHost(String hostId) throws DbException ;

  /** unassign groups from host db. 
   * @param hostId
   * @param groupId
   * @throws DbException 
   */
  public abstract void unAssignHost(String hostId, String groupId) throws DbException ;

  /** save Group into database. 
   * @param group
   * @throws DbException 
   */
  public abstract void saveGroup(GroupInfo group) throws DbException ;

  /** delete user. 
   * @param userId
   * @throws DbException 
   */
  public abstract void deleteUser(String userId) throws DbException ;

  /** delete group. 
   * @param groupId
   * @throws DbException 
   */
  public abstract void deleteGroup(String groupId) throws DbException ;

  /** save host into database. 
   * @param host
   * @throws DbException 
   */
  public abstract void saveHost(HostInfo host) throws DbException ;

  /** save log into database. 
   * @param log
   * @throws DbException 
   */
  public abstract void saveLog(LogInfo log) throws DbException ;

  /** delete host. 
   * @param hostId
   * @throws DbException 
   */
  public abstract void deleteHost(String hostId) throws DbException ;

  /** save server information into database. 
   * @param server
   * @throws DbException 
   */
  public abstract void saveServer(ServerInfo server) throws DbException ;

  /** save hardware assoticated with user into database. 
   * @param userHardware
   * @throws DbException 
   */
  public abstract void saveUserHardware(UserHardware userHardware) throws DbException ;

  /** save server assoticated with user into database. 
   * @param userServer
   * @throws DbException 
   */
  public abstract void saveUserServer(UserServer userServer) throws DbException ;

  /** delete server. 
   * @param serverId
   * @throws DbException 
   */
  public abstract void deleteServer(String serverId) throws DbException ;

  /** get list of favorite. 
   * @param userId
   * @return list of FavoriteInfo
   * @throws DbException 
   */
  public abstract ArrayList<FavoriteInfo> getFavorites(String userId) throws DbException ;

  /** get a favorite. 
   * @param favoriteId
   * @return FavoriteInfo
   * @throws DbException 
   */
  public abstract FavoriteInfo getFavorite(String favoriteId) throws DbException ;

  /** get count of favorite. 
   * @param userId
   * @return count of favorite 
   * @throws DbException 
   */
  public abstract int getFavoriteCount(String userId) throws DbException ;

  /** save Favorite into database. 
   * @param favorite
   * @throws DbException 
   */
  public abstract void saveFavorite(FavoriteInfo favorite) throws DbException ;

  /** assign Favorite. 
   * @param userId
   * @param favoriteId
   * @throws DbException 
   */
  public abstract void assignFavorite(String userId, String favoriteId) throws DbException ;

  /** delete Favorite. 
   * @param favoriteId
   * @throws DbException 
   */
  public abstract void deleteFavorite(String favoriteId) throws DbException ;

  /** unassign Favorite. 
   * @param userId
   * @throws DbException 
   */
  public abstract void unAssignFavorite(String userId) throws DbException ;

  /** get list of bookmark. 
   * @param userId
   * @return list of BookmarkInfo
   * @throws DbException 
   */
  public abstract ArrayList<BookmarkInfo> getBookmarks(String userId) throws DbException ;

  /** get list of bookmark. 
   * @param userId
   * @param firstResult
   * @param maxResult
   * @return list of BookmarkInfo
   * @throws DbException 
   */
  public abstract ArrayList<BookmarkInfo> getBookmarks(String userId, int firstResult, 
      int maxResult) throws DbException ;

  /** get a bookmark. 
   * @param bookmarkId
   * @return BookmarkInfo
   * @throws DbException 
   */
  public abstract BookmarkInfo getBookmark(String bookmarkId) throws DbException ;

  /** get count of bookmark. 
   * @param userId
   * @return count of bookmark 
   * @throws DbException 
   */
  public abstract int getBookmarkCount(String userId) throws DbException ;

  /** save Bookmark into database. 
   * @param bookmark
   * @throws DbException 
   */
  public abstract void saveBookmark(BookmarkInfo bookmark) throws DbException ;

  /** assign Bookmark. 
   * @param userId
   * @param bookmarkId
   * @throws DbException 
   */
  public abstract void assignBookmark(String userId, String bookmarkId) throws DbException ;

  /** delete Bookmark. 
   * @param bookmarkId
   * @throws DbException 
   */
  public abstract void deleteBookmark(String bookmarkId) throws DbException ;

  /** unassign Bookmark. 
   * @param userId
   * @throws DbException 
   */
  public abstract void unAssignBookmark(String userId) throws DbException ;

  /** save dn::names mapping into database. 
   * @param configInfo
   * @throws DbException 
   */
  public abstract void saveDnNames(ConfigInfo configInfo) throws DbException ;

  /** get count of user. 
   * @return count of user. 
   * @throws DbException 
   */
  public abstract int getUserCount() throws DbException ;

  /** get count of user by name. 
   * @param userName 
   * @return count of user. 
   * @throws DbException 
   */
  public abstract int getUserCount(String userName) throws DbException ;

  /** get count of group. 
   * @return count of group. 
   * @throws DbException 
   */
  public abstract int getGroupCount() throws DbException ;

  /** get count of group by name. 
   * @param groupName 
   * @return count of group. 
   * @throws DbException 
   */
  public abstract int getGroupCount(String groupName) throws DbException ;

  /** get count of host. 
   * @return count of host. 
   * @throws DbException 
   */
  public abstract int getHostCount() throws DbException ;

  /** get count of host of user. 
   * @param userId
   * @return count of host. 
   * @throws DbException 
   */
  public abstract int getHostCount(String userId) throws DbException ;

  /** get count of host of user that belong to at least one group. 
   * @param userId
   * @param groupId
   * @return count of host. 
   * @throws DbException 
   */
  public abstract int getHostCount(String userId, String groupId) throws DbException ;

  /** get count of host of user that belong to at least one group. 
   * @param userId
   * @param userName 
   * @param serverType 
   * @return count of host. 
   * @throws DbException 
   */
  public abstract int getHostCount(String userId, String userName, String serverType) throws DbException ;

  /** get count of log of host. 
   * @param hostId
   * @return count of log. 
   * @throws DbException 
   */
  public abstract int getLogCount(String hostId) throws DbException ;

  /** get count of server. 
   * @return count of server. 
   * @throws DbException 
   */
  public abstract int getServerCount() throws DbException ;

  /** get count of server by pattern. 
   * @param serverPattern
   * @return count of server. 
   * @throws DbException 
   */
  public abstract int getServerCount(String serverPattern) throws DbException ;

  /** close database connection. */
  public abstract void close();

  /** shutdown database. */
  public abstract void shutdown();

  /** check point to transfer data in cache to disk. */
  public abstract void checkPoint() throws DbException ;

  /** modify some special field in input. 
   * @param input
   * @return modified input.
   */
  public abstract String inputReplace(String input);

  /** modify some special field in input. 
   * @param input
   * @param withBracket
   * @return modified input.
   */
  public abstract String inputReplace(String input, boolean withBracket);

  /** check database against VPS version to see if the database is need to be upgraded or not. 
   * @throws DbException
   */
  public abstract void checkUpdate() throws DbException;

  /** get the database version. 
   * @return current database version.
   */
  protected abstract int getDbVersion();

  /** execute a sql command. */
  public void execute(String sql) throws SQLException {
    // The statement is closed even when execution throws.
    Statement stat = conn.createStatement();
    try {
      stat.execute(sql);
    } finally {
      stat.close();
    }
  }

  /** backup data of vps. */
  public void backup(ZipOutputStream zos) throws IOException, DbException {
    // A directory entry comes first, then one entry per table named db/ plus the table name;
    // restore matches the bare table name.
    zos.putNextEntry(new ZipEntry("db/"));
    for (int i = 0; i < TABLES.length; i++) {
      backupTable(zos, i);
    }
  }

  /** backup data of table. */
  private void backupTable(ZipOutputStream zos, int table) throws IOException, DbException {
    // The writer is flushed but never closed, because closing it would close the whole
    // ZipOutputStream and prevent later entries.
    zos.putNextEntry(new ZipEntry("db/" + TABLES[table]));
    // UTF-8 here matches the charset restore reads with.
    PrintWriter w = new PrintWriter(new OutputStreamWriter(zos, "UTF-8"));
    // start counts rows already written and is the offset of the next page.
    int start = 0;
    ArrayList<? extends Row> rows;
    // Pages are read until one comes back short. For example, 2500 rows take pages of 1000, 1000
    // and 500, while exactly 2000 rows take a third, empty query.
    do {
      switch (table) {
      case SEQUENCE:
        // Sequences and configs are read in one unpaged call.
        rows = getSequences();
        break;
      case CONFIG:
        rows = getConfigs();
        break;
      case HOSTS:
        rows = getHosts(start, BATCH_SIZE);
        break;
      case USERS:
        rows = getUsers(start, BATCH_SIZE);
        break;
      case GROUPS:
        rows = getGroups(start, BATCH_SIZE);
        break;
      case SERVERS:
        rows = getServers(start, BATCH_SIZE, null);
        break;
      case LOGS:
        rows = getLogs(start, BATCH_SIZE);
        break;
      case USER_HOST:
        rows = getUserHosts(start, BATCH_SIZE);
        break;
      case USER_GROUP:
        rows = getUserGroups(start, BATCH_SIZE);
        break;
      case GROUP_SERVER:
        rows = getGroupServers(start, BATCH_SIZE);
        break;
      case USER_HARDWARE:
        // Read user by user, all on the first pass, so a further pass finds none.
        ArrayList<UserHardware> hardwares = new ArrayList<UserHardware>();
        if (start == 0) {
          for (UserInfo user : getUsers(0, Integer.MAX_VALUE)) {
            hardwares.addAll(getHardwaresByUser(user.get(UserInfo.USER_NO)));
          }
        }
        rows = hardwares;
        break;
      // Any other table index writes no rows.
      default:
        return;
      }

      for (int j = 0; j < rows.size(); j++, start++) {
        // One row per line. Restore parses each line back with setData, so toString and setData
        // must stay inverse.
        w.println(rows.get(j).toString());
      }
    } while (rows.size() == BATCH_SIZE);
    // Pushes buffered text into the current entry before it is closed.
    w.flush();
    zos.closeEntry();
  }

  /** restore info to database. */
  public void restore(InputStream sourceStream, String fileName) throws IOException, SQLException, DbException {
    // fileName must be a bare table name from TABLES; it picks the Row type used to parse and
    // insert the lines.
    Row row = null;
    if (TABLES[SEQUENCE].equals(fileName)) {
      row = new SequenceInfo();
    } else if (TABLES[CONFIG].equals(fileName)) {
      row = new ConfigInfo();
    } else if (TABLES[HOSTS].equals(fileName)) {
      row = new HostInfo();
    } else if (TABLES[USERS].equals(fileName)) {
      row = new UserInfo();
    } else if (TABLES[GROUPS].equals(fileName)) {
      row = new GroupInfo();
    } else if (TABLES[SERVERS].equals(fileName)) {
      row = new ServerInfo();
    } else if (TABLES[LOGS].equals(fileName)) {
      row = new LogInfo();
    } else if (TABLES[USER_HOST].equals(fileName)) {
      row = new UserHost();
    } else if (TABLES[USER_GROUP].equals(fileName)) {
      row = new UserGroup();
    } else if (TABLES[GROUP_SERVER].equals(fileName)) {
      row = new GroupServer();
    } else if (TABLES[USER_HARDWARE].equals(fileName)) {
      row = new UserHardware();
    } 
    // only known table names may reach the DELETE statement
    if (row == null) {
      throw new DbException("Unknown table: " + fileName);
    }
    
    // All existing rows of the table are deleted before any line is read.
    String sql = "DELETE FROM " + fileName;
    Statement stat = conn.createStatement();
    stat.execute(sql);
    stat.close();
    
    // The insert SQL is built once from the row type and reused for every line.
    sql = row.getInsertSql();
    
    PreparedStatement ps = conn.prepareStatement(sql);
    // The reader is not closed; the caller keeps ownership of sourceStream.
    BufferedReader r = new BufferedReader(new InputStreamReader(sourceStream, "UTF-8"));
    String line = null;
    int count = 0;
    while ((line = r.readLine()) != null) {
      // Blank or whitespace-only lines are skipped and do not count toward a batch.
      if (line.trim().length() == 0) {
        continue;
      }
      // The same Row is reused: each line overwrites its data before it is bound to the statement.
      row.setData(line);
      row.prepareInsert(ps);
      ps.addBatch();
      // count is compared before it increments, so a batch runs once 1002 statements are queued;
      // count then restarts at zero.
      if (count++ > BATCH_SIZE) {
        ps.executeBatch();
        count = 0;
      }
    }
    // Sends the remainder. With exactly 1002 lines count is already zero here, so no further batch
    // runs.
    if (count > 0) {
      ps.executeBatch();
    }
    ps.close();
  }

}
