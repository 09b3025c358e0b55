/*
 * Describes one row of the HOSTS table for the generic Row base, with twenty columns. Only
 * SCREEN_WIDTH and SCREEN_HEIGHT are typed INT; all others are CHAR. The constructors pass the
 * table name and column arrays to Row, together with an empty string, a ResultSet or a backup text
 * line. DbHelper.backupTable writes hosts in pages of 1000 through getHosts, and restore rebuilds
 * them from an empty instance.
 */
package com.zaldavex.vps.util.db;

import java.io.Serializable;
import java.sql.ResultSet;

/** host info in config database. */
public class HostInfo extends Row implements Serializable {
  private static final long serialVersionUID = 4209307181377380827L;

  /**
   * Indexes 0 to 19 follow COL_NAME order, and the three parallel arrays must keep that same
   * order.
   */
  public final static int HOST_ID = 0;
  public final static int HOST_NAME = 1;
  public final static int HOST_DESC = 2;
  public final static int USER_ID = 3;
  public final static int IP = 4;
  public final static int MAC_ADDRESS = 5;
  public final static int URL = 6;
  public final static int HOST_SECRET = 7;
  public final static int HOST_TYPE = 8;
  public final static int SCREEN_WIDTH = 9;
  public final static int SCREEN_HEIGHT = 10;
  public final static int BEHIND_FIREWALL = 11;
  public final static int SESSION_ID = 12;
  public final static int SECRET_KEY = 13;
  public final static int EXTRA_INA = 14;
  public final static int CONNECTED = 15;
  public final static int STATUS = 16;
  public final static int ACTIVE = 17;
  public final static int CREATE_TIME = 18;
  public final static int MODIFY_TIME = 19;

  public final static String LINUX_HOST = "6";

  private final static String[] COL_NAME = { "HOST_ID", "HOST_NAME", "HOST_DESC", "USER_ID",
    "IP", "MAC_ADDRESS", "URL", "HOST_SECRET", "HOST_TYPE", "SCREEN_WIDTH", "SCREEN_HEIGHT",
    "BEHIND_FIREWALL", "SESSION_ID", "SECRET_KEY", "EXTRA_INA", "CONNECTED", "STATUS", 
    "ACTIVE", "CREATE_TIME", "MODIFY_TIME" };
  /**
   * The two INT entries sit at positions 9 and 10, matching SCREEN_WIDTH and SCREEN_HEIGHT.
   */
  private final static byte[] COL_TYPE = { Row.CHAR, Row.CHAR, Row.CHAR, Row.CHAR,
    Row.CHAR, Row.CHAR, Row.CHAR, Row.CHAR, Row.CHAR, Row.INT, Row.INT, Row.CHAR, 
    Row.CHAR, Row.CHAR, Row.CHAR, Row.CHAR, Row.CHAR, Row.CHAR, Row.CHAR, Row.CHAR };
  /**
   * Twenty lengths in column order, e.g. IP (4) allows 16, URL (6) allows 160, EXTRA_INA (14)
   * allows 250.
   */
  private final static short[] COL_LEN = { 20, 80, 80, 20, 16, 20, 160, 32, 1, 6, 6, 1, 32, 32, 250, 1, 4, 1, 20, 20 };

  /** new HostInfo. 
   * @throws DbException
   */
  public HostInfo() throws DbException {
    super("HOSTS", COL_NAME, COL_TYPE, COL_LEN, "");
  }

  /** new HostInfo from resultset.
   * @param rs
   * @throws DbException
   */
  public HostInfo(ResultSet rs) throws DbException {
    // Reads the row from the cursor's current position using the column names above.
    super("HOSTS", COL_NAME, COL_TYPE, COL_LEN, rs);
  }

  /** new HostInfo from line data.
   * @param dataLine
   * @throws DbException
   */
  public HostInfo(String dataLine) throws DbException {
    super("HOSTS", COL_NAME, COL_TYPE, COL_LEN, dataLine);
  }
}
