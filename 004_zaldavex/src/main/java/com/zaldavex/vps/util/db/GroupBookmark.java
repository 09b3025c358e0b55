package com.zaldavex.vps.util.db;

import java.io.Serializable;
import java.sql.ResultSet;

/** GroupBookmark info in config database. */
public class GroupBookmark extends Row implements Serializable {
  private static final long serialVersionUID = 246241454714968562L;

  /**
   * Positions in the parallel COL_NAME, COL_TYPE and COL_LEN arrays; all three must keep the same
   * order.
   */
  public final static int GROUP_ID = 0;
  public final static int BOOKMARK_ID = 1;

  private final static String[] COL_NAME = { "GROUP_ID", "BOOKMARK_ID" };
  private final static byte[] COL_TYPE = { Row.CHAR, Row.CHAR };
  private final static short[] COL_LEN = { 20, 20 };

  /** new GroupBookmark. 
   * @throws DbException
   */
  public GroupBookmark() throws DbException {
    // GROUP_BOOKMARK is not in DbHelper's table list, so backup and restore skip these rows.
    super("GROUP_BOOKMARK", COL_NAME, COL_TYPE, COL_LEN, "");
  }

  /** new GroupBookmark from resultset.
   * @param rs
   * @throws DbException
   */
  public GroupBookmark(ResultSet rs) throws DbException {
    super("GROUP_BOOKMARK", COL_NAME, COL_TYPE, COL_LEN, rs);
  }

  /** new GroupBookmark from line data.
   * @param dataLine
   * @throws DbException
   */
  public GroupBookmark(String dataLine) throws DbException {
    super("GROUP_BOOKMARK", COL_NAME, COL_TYPE, COL_LEN, dataLine);
  }
}
