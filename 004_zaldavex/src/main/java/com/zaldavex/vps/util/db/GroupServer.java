package com.zaldavex.vps.util.db;

import java.io.Serializable;
import java.sql.ResultSet;

/** group-server info for group assignment. */
public class GroupServer extends Row implements Serializable {
  private static final long serialVersionUID = -1654412878272739968L;

  /**
   * Positions in the parallel COL_NAME, COL_TYPE and COL_LEN arrays; all three must keep the same
   * order.
   */
  public final static int GROUP_ID = 0;
  public final static int SERVER_ID = 1;

  private final static String[] COL_NAME = { "GROUP_ID", "SERVER_ID" };
  private final static byte[] COL_TYPE = { Row.CHAR, Row.CHAR };
  private final static short[] COL_LEN = { 20, 20 };

  /** new GroupServer. 
   * @throws DbException
   */
  public GroupServer() throws DbException {
    // Restore builds a row this way for the GROUP_SERVER backup entry, then loads each line into
    // it.
    super("GROUP_SERVER", COL_NAME, COL_TYPE, COL_LEN, "");
  }

  /** new GroupServer from resultset.
   * @param rs
   * @throws DbException
   */
  public GroupServer(ResultSet rs) throws DbException {
    super("GROUP_SERVER", COL_NAME, COL_TYPE, COL_LEN, rs);
  }

  /** new GroupServer from line data.
   * @param dataLine
   * @throws DbException
   */
  public GroupServer(String dataLine) throws DbException {
    super("GROUP_SERVER", COL_NAME, COL_TYPE, COL_LEN, dataLine);
  }
}
