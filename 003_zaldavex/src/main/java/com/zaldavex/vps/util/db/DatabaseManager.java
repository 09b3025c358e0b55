package com.zaldavex.vps.util.db;

import com.zaldavex.vps.util.SystemConfig;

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

/**
 * Base for the per-database implementations, which are picked by the DATABASE_TYPE setting. It
 * keeps one shared instance with its own connection, and the zip export and import are written
 * once here for every backend.
 */
public abstract class DatabaseManager
{
	public final static int SEQUENCE_TABLE 		= 0;
	public final static int CONFIG_TABLE 		= 1;
	public final static int HOSTS_TABLE 		= 2;
	public final static int USERS_TABLE 		= 3;
	public final static int GROUPS_TABLE 		= 4;
	public final static int SERVERS_TABLE 		= 5;
	public final static int LOGS_TABLE 			= 6;
	public final static int USER_HOST_TABLE 	= 7;
	public final static int USER_GROUP_TABLE 	= 8;
	public final static int GROUP_SERVER_TABLE 	= 9;
	public final static int USER_HARDWARE_TABLE = 10;
	/**
	 * Equals TABLE_NAMES.length (11), the first index with no name.
	 */
	public final static int UNUSED_TABLE_INDEX 	= 11;

	private final static int PAGE_SIZE = 1000;

	/**
	 * Table names are read by index through the *_TABLE constants, so this order must match them.
	 * Export writes one zip entry per name in this order, and import looks names up here.
	 */
	private final static String[] TABLE_NAMES =
	{
		"SEQUENCE", "CONFIG", "HOSTS", "USERS", "GROUPS", "SERVERS", "LOGS",
		"USER_HOST", "USER_GROUP", "GROUP_SERVER", "USER_HARDWARE"
	};

    protected final static int CURRENT_VERSION = 13;
	protected final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );

    static
	{
		// Dates are formatted in GMT so that stored timestamps do not change with the server's
		// time zone.
		DATE_FORMAT.setTimeZone( TimeZone.getTimeZone("GMT"));
	}

    /**
     * Created and replaced only inside the synchronized static methods below.
     */
    protected static DatabaseManager instance;

	protected Connection connection;

	// get shared instance
	public static synchronized DatabaseManager getInstance() throws DbException
	{
		return openInstance( false);
	}

	// open instance
	public static synchronized DatabaseManager openInstance( boolean reset) throws DbException
	{
		// The old instance is disconnected before it is dropped, so its connection is released
		// before a new one is opened.
		if ( reset)
		{
			if ( instance != null)
				instance.close();
			instance = null;
		}
		if ( instance == null)
		{
			try
			{
				// MYSQL, ORACLE and SQL_SERVER must match exactly, but any value starting with
				// HSQL selects the HSQL backend.
				if ( "MYSQL".equals( SystemConfig.getSetting( "DATABASE_TYPE")))
					instance = new MySqlDatabase();
				else if ( SystemConfig.getSetting( "DATABASE_TYPE").startsWith( "HSQL"))
					instance = new HsqlDatabase();
				else if ( "ORACLE".equals( SystemConfig.getSetting( "DATABASE_TYPE")))
            		instance = new VpsDatabase();
				else if("SQL_SERVER".equals(SystemConfig.getSetting("DATABASE_TYPE")))
            		instance = new DatabaseAccess();
			}
			catch ( SQLException ex)
			{
                ex.printStackTrace();
				// Both failure kinds reach the caller with the same message, and only the SQL
				// failure prints its stack trace.
				throw new DbException( "Failed to connect to database!");
			}
			catch ( ClassNotFoundException ex)
			{
				throw new DbException( "Failed to connect to database!");
			}
			// A failed connect leaves no instance. A failed upgrade closes the connection and
			// clears the instance (each backend's close), and throws.
			instance.checkUpdate();
		}
		return instance;
	}

	// test connection
	public static boolean testConnection( String databaseType, String url)
	{
		Connection connection = null;

		try
		{
			if ( "HSQL".equals( databaseType))
			{
				// Loading the driver class by name registers it with DriverManager before the
				// connection is requested.
				Class.forName("org.hsqldb.jdbcDriver");
				connection = DriverManager.getConnection( url);
			}
			else if ( "MYSQL".equals( databaseType))
			{
				Class.forName("com.mysql.jdbc.Driver");
				connection = DriverManager.getConnection( url);
			}
			else if ( "ORACLE".equals( databaseType))
			{
				Class.forName("oracle.jdbc.driver.OracleDriver");
				connection = DriverManager.getConnection( url);
			}
			else if ("SQL_SERVER".equals(databaseType))
			{
				Class.forName("com.microsoft.jdbc.sqlserver.SQLServerDriver");
				connection = DriverManager.getConnection( url);
			}
			return true;
		}
		catch ( Exception ex)
		{
			// Any failure, including a missing driver class, is reported as false instead of being
			// thrown.
			return false;
		}
		finally
		{
			if ( connection != null)
			{
				try
				{
					// The test connection is always closed, and a failure while closing is
					// ignored.
					connection.close();
				}
				catch ( SQLException ex) {}
			}
		}
    }

	// execute sql
	public void executeSql( String sql) throws SQLException
	{
		Statement stat = connection.createStatement();
		try
		{
			stat.execute( sql);
		}
		finally
		{
			// The statement is closed even when execute throws.
			stat.close();
		}
	}

    // lookup user
    public abstract UserInfo getUserByNo( String userNo) throws DbException;

    // lookup user
    public abstract UserInfo getUser( String userId) throws DbException;

    // lookup group
    public abstract GroupInfo getGroup( String groupId) throws DbException;

    // lookup group
    public abstract GroupInfo getGroupByName( String name) throws DbException;

    // lookup host
    public abstract HostInfo getHost( String hostId) throws DbException;

    // find host by name and type
    public abstract HostInfo getHostByName( String userId, String hostName) throws DbException;

	// lookup server
	public abstract ServerInfo getServer( String id) throws DbException;

	// get user hardware
	public abstract UserHardware getUserHardware( String userId, String hardwareId) throws DbException;

    // get user server
    public abstract UserServer getUserServer( String userId, String serverId) throws DbException;

	// get user favorite
	public abstract FavoriteInfo getFavorite( String id) throws DbException;

	// get user bookmark
	public abstract BookmarkInfo getBookmark( String bookmarkId) throws DbException;

    // get application configuration
    public abstract ConfigInfo getDnNames() throws DbException;

	// get list of users from id in ()
	public abstract HashSet getUserIds( String[] userIds) throws DbException;

	// get list of users from id in ()
	public abstract HashSet getUserNos( String[] userNos, String groupId) throws DbException;

	// retrieve page of users
	public abstract ArrayList getUsers( int offset, int limit) throws DbException;

	// retrieve page of hosts
	public abstract ArrayList getUsers( String pattern, int offset, int limit) throws DbException;

	// resolve hosts
	public abstract ArrayList getUsersByNo( ArrayList userNos) throws DbException;

	// get hosts for user
	public abstract ArrayList getSubuserList( String masterUser) throws DbException;

	// find all hosts matching a string;
	public ArrayList getHosts( String userId) throws DbException
	{
		// Fixed windows, these return at most the first 100 matches.
		return getHosts( userId, 0, 100);
	}

	// retrieve logs matching pattern
	public ArrayList getLogs( String userId) throws DbException
	{
		return getLogs( userId, 0, 100);
	}

	// retrieve users matching pattern
	public ArrayList getManagedHosts( String userId) throws DbException
	{
		// At most the first 1000 matches are returned.
		return getManagedHosts( userId, 0, 1000);
	}

	// retrieve servers matching pattern
	public ArrayList getHardwaresByUser( String userNo) throws DbException
	{
		return getHardwaresByUser( userNo, 0, 1000);
	}

	// get list of users
	public ArrayList getUsers() throws DbException
	{
		return getUsers( 0, 100);
	}

	// retrieve page of groups
	public abstract ArrayList getGroups( int offset, int limit) throws DbException;

	// retrieve page of groups
	public abstract ArrayList getGroups( String userId, int offset, int limit) throws DbException;

	// retrieve hosts matching pattern
	public abstract ArrayList getHosts( String userId, int offset, int limit) throws DbException;

    // get group list
	public ArrayList getGroups() throws DbException
	{
		return getGroups( 0, 100);
	}

    // get page from hosts table
	public abstract ArrayList getHosts( int offset, int limit) throws DbException;

	// retrieve users matching pattern
	public abstract ArrayList getManagedHosts( String userId, int offset, int limit) throws DbException;

	// retrieve page of logs
	public abstract ArrayList getLogs( int offset, int limit) throws DbException;

	// get log page matching criteria
	public abstract ArrayList getLogs( String userId, int offset, int limit) throws DbException;

	// retrieve servers for page
	public abstract ArrayList getServers( int offset, int limit, String serverTypes) throws DbException;

	// get user groups
	public abstract ArrayList getServersByUser( String userId, String serverTypes) throws DbException;

	// get user's hosts
    public abstract ArrayList getServersByGroup( String groupId, String serverTypes) throws DbException;

	// get list of sequences
	public abstract ArrayList getSequences() throws DbException;

    // get list of configurations defined
    public abstract ArrayList getConfigs() throws DbException;

    // get users for host table row
	public abstract ArrayList getGroupServers( int offset, int limit) throws DbException;

    // get users for group table row
	public abstract ArrayList getUserHosts( int offset, int limit) throws DbException;

    // get groups for server table row
	public abstract ArrayList getUserGroups( int offset, int limit) throws DbException;

	// retrieve servers matching pattern
	public abstract ArrayList getHardwaresByUser( String userNo, int offset, int limit) throws DbException;

	// get logs for type,id
	public abstract ArrayList getFavorites( String userId) throws DbException;

	// get servers for key
	public abstract ArrayList getBookmarks( String groupId) throws DbException;

	// retrieve groups matching pattern
	public abstract ArrayList getBookmarks( String groupId, int offset, int limit) throws DbException;

	// count sequences
	public abstract int countSequences() throws DbException;

	// count rows in table
	public abstract int getUserCount( String condition) throws DbException;

	// count users
	public abstract  int getGroupCount() throws DbException;

	// count hosts
	public abstract  int getGroupCount( String userId) throws DbException;

	// count groups
	public abstract  int countGroups() throws DbException;

	// count user hosts
	public abstract int countUserHosts( String criteria) throws DbException;

	// count user groups
	public abstract int getHostCount( String masterUser, String userId) throws DbException;

	// count group servers
	public abstract int getHostCount( String masterUser, String userId, String hostId) throws DbException;

	// count servers
	public abstract  int getLogCount( String userId) throws DbException;

	// count logs
	public abstract  int getServerCount() throws DbException;

	// count logs for user key expression
	public abstract int getServerCount( String serverType) throws DbException;

	// count users with naming
	public abstract  int getFavoriteCount( String favoriteId) throws DbException;

	// count rows that match key
	public abstract int getBookmarkCount( String groupId) throws DbException;

	// get value for key
	public abstract String getEmailsByGroup( String groupId, String groupName) throws DbException;

	// if exists sequence for table
	public abstract boolean existEmail( String email) throws DbException;

	// count configuration entries
	public abstract int getMaxHostPerUser() throws DbException;

	// lookup a value
	public abstract String inputReplace( String input);

	// quote value
	public abstract String inputReplace( String value, boolean quoted);

	// connect
    public abstract void checkUpdate() throws DbException;

	// initialize
	public abstract void checkPoint() throws DbException;

	// get version
	protected abstract int getDbVersion();

	// get timestamp for now
	public abstract String getNextId() throws DbException;

	// update a value, creating it if necessary
	public abstract void assignHost( String userId, String hostId, String masterUser) throws DbException;

	// insert rows
	public abstract void assignGroups( String userId, ArrayList groupIds) throws DbException;

	// delete row
	public abstract void assignGroup( String userId, String groupId) throws DbException;

	// replace rows
	public abstract void assignUsers( String groupId, ArrayList userIds) throws DbException;

	// append rows
	public abstract void unAssignUsers( String groupId, ArrayList userIds) throws DbException;

	// update rows
	public abstract void assignServers( String groupId, ArrayList serverIds) throws DbException;

	// delete key
    public abstract void unAssignHost( String userId) throws DbException;

	// set value
    public abstract void unAssignHost( String userId, String hostId) throws DbException;

	// rename
    public abstract void assignFavorite( String userId, String favoriteId) throws DbException;

	// move
    public abstract void assignBookmark( String groupId, String bookmarkId) throws DbException;

	// clear a table
    public abstract void unAssignFavorite( String userId) throws DbException;

	// drop
    public abstract void unAssignBookmark( String groupId) throws DbException;

    // save user
    public abstract void saveUser( UserInfo user) throws DbException;

    // save group
    public abstract void saveGroup( GroupInfo group) throws DbException;

    // save host
    public abstract void saveHost( HostInfo host) throws DbException;

    // save log
    public abstract void saveLog( LogInfo log) throws DbException;

    // save server
    public abstract void saveServer( ServerInfo server) throws DbException;

	// save user hardware
	public abstract void saveUserHardware( UserHardware ref) throws DbException;

    // save user server
    public abstract void saveUserServer( UserServer userServer) throws DbException;

    // save favorites
	public abstract void saveFavorite( FavoriteInfo favorite) throws DbException;

    // save bookmark
	public abstract void saveBookmark( BookmarkInfo bookmark) throws DbException;

    // save config
    public abstract void saveDnNames( ConfigInfo config) throws DbException;

    // delete user
    public abstract void deleteUser( String userId) throws DbException;

    // delete group
    public abstract void deleteGroup( String groupId) throws DbException;

    // delete host
    public abstract void deleteHost( String hostId) throws DbException;

    // delete server
    public abstract void deleteServer( String serverId) throws DbException;

    // delete log
    public abstract void deleteFavorite( String favoriteId) throws DbException;

    // delete favorite
	public abstract void deleteBookmark( String bookmarkId) throws DbException;

	// disconnect database
	public abstract void close();

	// close
    public abstract void shutdown();

	// export database to zip
	public void exportAll( ZipOutputStream zostream) throws IOException, DbException
	{
		// A "db/" directory entry comes first, and each table's entry sits under it.
		zostream.putNextEntry( new ZipEntry( "db/"));
		for ( int i = 0; i < TABLE_NAMES.length; i++)
		{
        	exportTable( zostream, i);
		}
    }

	// export table
	private void exportTable( ZipOutputStream zostream, int tableId) throws IOException, DbException
	{
		zostream.putNextEntry( new ZipEntry( "db/" + TABLE_NAMES[ tableId]));
		// The writer is only flushed, never closed, because closing it would also close the zip
		// stream.
		PrintWriter out = new PrintWriter( new OutputStreamWriter( zostream, "UTF-8"));
		ArrayList rows = null;
		// offset counts the rows already written, so each page starts after the last one. With
		// 2500 rows, pages start at 0, 1000 and 2000, and the third returns 500 rows, which ends
		// the loop.
		int offset = 0;
		do
		{
			switch ( tableId)
			{
				case SEQUENCE_TABLE:
					// Sequences and configs are fetched whole rather than by page.
					rows = getSequences();
					break;
				case CONFIG_TABLE:
					rows = getConfigs();
					break;
				case HOSTS_TABLE:
					rows = getHosts( offset, PAGE_SIZE);
					break;
				case USERS_TABLE:
					rows = getUsers( offset, PAGE_SIZE);
					break;
				case GROUPS_TABLE:
					rows = getGroups( offset, PAGE_SIZE);
					break;
				case SERVERS_TABLE:
					rows = getServers( offset, PAGE_SIZE, null);
					break;
				case LOGS_TABLE:
					rows = getLogs( offset, PAGE_SIZE);
					break;
				case USER_HOST_TABLE:
					rows = getUserHosts( offset, PAGE_SIZE);
					break;
				case USER_GROUP_TABLE:
					rows = getUserGroups( offset, PAGE_SIZE);
					break;
				case GROUP_SERVER_TABLE:
					rows = getGroupServers( offset, PAGE_SIZE);
					break;
				default:
					return;
			}
			for ( int i = 0; i< rows.size(); i++)
			{
				offset++;
				// One row per line. importTable reads a line back with parseRecord, so toString
				// and parseRecord must use the same format.
				out.println( ((Row) rows.get(i)).toString());
			}
		}
		while ( rows.size() == PAGE_SIZE);

		// Buffered characters must be flushed before closeEntry, or they would land in the next
		// entry.
		out.flush();
		zostream.closeEntry();
    }

	// import table
	public void importTable( InputStream istream, String tableName) throws IOException, SQLException, DbException
	{
		Row ref = null;
		// The name must match a TABLE_NAMES entry exactly, including case.
		if ( TABLE_NAMES[ SEQUENCE_TABLE].equals( tableName))
		{
			ref = new SequenceInfo();
		}
		else if ( TABLE_NAMES[ CONFIG_TABLE].equals( tableName))
		{
			ref = new ConfigInfo();
		}
		else if ( TABLE_NAMES[ HOSTS_TABLE].equals( tableName))
		{
			ref = new HostInfo();
		}
		else if ( TABLE_NAMES[ USERS_TABLE].equals( tableName))
		{
			ref = new UserInfo();
		}
		else if ( TABLE_NAMES[ GROUPS_TABLE].equals( tableName))
		{
			ref = new GroupInfo();
		}
		else if ( TABLE_NAMES[ SERVERS_TABLE].equals( tableName))
		{
			ref = new ServerInfo();
		}
		else if ( TABLE_NAMES[ LOGS_TABLE].equals( tableName))
		{
			ref = new LogInfo();
		}
		else if ( TABLE_NAMES[ USER_HOST_TABLE].equals( tableName))
		{
			ref = new UserHost();
		}
		else if ( TABLE_NAMES[ USER_GROUP_TABLE].equals( tableName))
		{
			ref = new UserGroup();
		}
		else if ( TABLE_NAMES[ GROUP_SERVER_TABLE].equals( tableName))
		{
			ref = new GroupServer();
		}
		// only known tables may be cleared
		if ( ref == null)
		{
			throw new SQLException( "Unknown table: " + tableName);
		}
		// tableName is only put into SQL after it has matched a known name. Existing rows are
		// removed before any line is read, so an empty stream leaves the table empty.
		String sql = "DELETE FROM " + tableName;
		Statement dstat = connection.createStatement();
		dstat.execute( sql);
		dstat.close();

		// One Row object is reused for every line. parseRecord overwrites its fields and
		// bindParameters sets the statement's parameters from them.
		sql = ref.buildInsertSql();

		PreparedStatement pstat = connection.prepareStatement( sql);
		// Read as UTF-8 to match the encoding exportTable writes.
		BufferedReader in = new BufferedReader( new InputStreamReader( istream, "UTF-8"));
		int count = 0;
		String line = null;
		while (( line = in.readLine()) != null)
		{
			// Blank lines, including whitespace-only ones, are skipped and not parsed.
			if ( line.trim().length() == 0) continue;
			ref.parseRecord( line);
			ref.bindParameters( pstat);
			pstat.addBatch();
			// The comparison uses count before the increment, so a batch runs when its 1002nd row
			// is added, and count then starts again at 0.
			if ( count++ > PAGE_SIZE)
			{
				pstat.executeBatch();
				count = 0;
			}
		}
		// Runs the rows left over after the last full batch. Nothing is left when the final line
		// has just triggered a batch.
		if ( count > 0)
		{
			pstat.executeBatch();
		}
		pstat.close();
	}
}
