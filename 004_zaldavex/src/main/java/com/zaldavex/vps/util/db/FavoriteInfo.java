package com.zaldavex.vps.util.db;

import java.io.Serializable;
import java.sql.ResultSet;

/** favorite info in config database. */
public class FavoriteInfo extends Row implements Serializable {
  private static final long serialVersionUID = -4034059301546581319L;

  /**
   * Index constants give each column's position in COL_NAME, COL_TYPE and COL_LEN; the three
   * arrays are parallel and must keep the same order and length.
   */
  public final static int FAVORITE_ID = 0;
  public final static int FAVORITE_NAME = 1;
  public final static int FAVORITE_URL = 2;

  private final static String[] COL_NAME = { "FAVORITE_ID", "FAVORITE_NAME", "FAVORITE_URL" };
  private final static byte[] COL_TYPE = { Row.CHAR, Row.CHAR, Row.CHAR };
  private final static short[] COL_LEN = { 20, 50, 300 };

  /** new FavoriteInfo. 
   * @throws DbException
   */
  public FavoriteInfo() throws DbException {
    // FAVORITES is not in DbHelper's table list, so backup does not write these rows and restore
    // does not read them.
    super("FAVORITES", COL_NAME, COL_TYPE, COL_LEN, "");
  }

  /** new FavoriteInfo from resultset.
   * @param rs
   * @throws DbException
   */
  public FavoriteInfo(ResultSet rs) throws DbException {
    super("FAVORITES", COL_NAME, COL_TYPE, COL_LEN, rs);
  }

  /** new FavoriteInfo from line data.
   * @param dataLine
   * @throws DbException
   */
  public FavoriteInfo(String dataLine) throws DbException {
    super("FAVORITES", COL_NAME, COL_TYPE, COL_LEN, dataLine);
  }
}
