package com.zaldavex.vps.util.db;

import java.io.Serializable;
import java.sql.ResultSet;

/** config info in config database. */
public class ConfigInfo extends Row implements Serializable {
  private static final long serialVersionUID = -7609805263356389300L;

  /**
   * Positions in the parallel COL_NAME, COL_TYPE and COL_LEN arrays; all three must keep the same
   * order and length.
   */
  public final static int VERSION = 0;
  public final static int CRL_NAMES = 1;

  private final static String[] COL_NAME = { "VERSION", "CRL_NAMES" };
  private final static byte[] COL_TYPE = { Row.INT, Row.CHAR };
  private final static short[] COL_LEN = { 5, 50 };

  /** new ConfigInfo. 
   * @throws DbException
   */
  public ConfigInfo() throws DbException {
    // Restore builds a row this way, then loads each backup line into it.
    super("CONFIG", COL_NAME, COL_TYPE, COL_LEN, "");
  }

  /** new ConfigInfo from resultset.
   * @param rs
   * @throws DbException
   */
  public ConfigInfo(ResultSet rs) throws DbException {
    super("CONFIG", COL_NAME, COL_TYPE, COL_LEN, rs);
  }

  /** new ConfigInfo from line data.
   * @param dataLine
   * @throws DbException
   */
  public ConfigInfo(String dataLine) throws DbException {
    super("CONFIG", COL_NAME, COL_TYPE, COL_LEN, dataLine);
  }
}
