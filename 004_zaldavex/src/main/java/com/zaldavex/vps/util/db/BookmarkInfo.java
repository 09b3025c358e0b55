package com.zaldavex.vps.util.db;

import java.io.Serializable;
import java.sql.ResultSet;

/** bookmark info in config database. */
public class BookmarkInfo extends Row implements Serializable {
  private static final long serialVersionUID = -4034059401547321389L;

  /**
   * Index constants give each column's position in COL_NAME, COL_TYPE and COL_LEN; the three
   * arrays are parallel, so reordering one without the others misaligns columns.
   */
  public final static int BOOKMARK_ID = 0;
  public final static int BOOKMARK_NAME = 1;
  public final static int BOOKMARK_URL = 2;

  private final static String[] COL_NAME = { "BOOKMARK_ID", "BOOKMARK_NAME", "BOOKMARK_URL" };
  private final static byte[] COL_TYPE = { Row.CHAR, Row.CHAR, Row.CHAR };
  private final static short[] COL_LEN = { 20, 50, 300 };

  /** new BookmarkInfo. 
   * @throws DbException
   */
  public BookmarkInfo() throws DbException {
    // BOOKMARKS is not in DbHelper's table list, so backup does not write these rows and restore
    // does not read them.
    super("BOOKMARKS", COL_NAME, COL_TYPE, COL_LEN, "");
  }

  /** new BookmarkInfo from resultset.
   * @param rs
   * @throws DbException
   */
  public BookmarkInfo(ResultSet rs) throws DbException {
    super("BOOKMARKS", COL_NAME, COL_TYPE, COL_LEN, rs);
  }

  /** new BookmarkInfo from line data.
   * @param dataLine
   * @throws DbException
   */
  public BookmarkInfo(String dataLine) throws DbException {
    super("BOOKMARKS", COL_NAME, COL_TYPE, COL_LEN, dataLine);
  }
}
