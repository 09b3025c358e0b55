/*
 * Describes one row of the GROUPS table for the generic Row base, with eight columns that are all
 * CHAR. The three constructors hand the table name and column metadata to Row, together with an
 * empty string, a ResultSet or one text line. DbHelper.restore creates an empty instance when it
 * reads the GROUPS backup file.
 */
package com.zaldavex.vps.util.db;

import java.io.Serializable;
import java.sql.ResultSet;

/** Group info in config database. */
public class GroupInfo extends Row implements Serializable {

  private static final long serialVersionUID = 389267331410785544L;

  public final static String DB_GROUP = "1";
  public final static String AD_GROUP = "2";

  public final static String FILE_SHARING = "1";
  public final static String REMOTE_CONTROL = "2";
  public final static String APPS = "3";

  /**
   * Each index equals the position of that column in COL_NAME, COL_TYPE and COL_LEN, so reordering
   * any of them means reordering them all.
   */
  public final static int GROUP_ID = 0;
  public final static int GROUP_NAME = 1;
  public final static int GROUP_DESCRIPTION = 2;
  public final static int GROUP_TYPE = 3;
  public final static int GROUP_FEATURE = 4;
  public final static int STATUS = 5;
  public final static int CREATE_TIME = 6;
  public final static int MODIFY_TIME = 7;

  private final static String[] COL_NAME = { "GROUP_ID", "GROUP_NAME", "GROUP_DESCRIPTION", "GROUP_TYPE",
          "GROUP_FEATURE", "STATUS", "CREATE_TIME", "MODIFY_TIME" };
  private final static byte[] COL_TYPE = { Row.CHAR, Row.CHAR, Row.CHAR, Row.CHAR, Row.CHAR, Row.CHAR,
          Row.CHAR, Row.CHAR };
  /**
   * Paired by position with COL_NAME, e.g. GROUP_DESCRIPTION (index 2) allows 250 while GROUP_TYPE
   * and STATUS allow 1.
   */
  private final static short[] COL_LEN = { 20, 20, 250, 1, 20, 1, 20, 20 };

  /** new GroupInfo. 
   * @throws DbException
   */
  public GroupInfo() throws DbException {
    super("GROUPS", COL_NAME, COL_TYPE, COL_LEN, "");
  }

  /** new GroupInfo from resultset.
   * @param rs
   * @throws DbException
   */
  public GroupInfo(ResultSet rs) throws DbException {
    super("GROUPS", COL_NAME, COL_TYPE, COL_LEN, rs);
  }

  /** new GroupInfo from line data.
   * @param dataLine
   * @throws DbException
   */
  public GroupInfo(String dataLine) throws DbException {
    super("GROUPS", COL_NAME, COL_TYPE, COL_LEN, dataLine);
  }
}
