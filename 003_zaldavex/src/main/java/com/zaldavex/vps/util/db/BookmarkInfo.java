package com.zaldavex.vps.util.db;

import java.io.Serializable;
import java.sql.ResultSet;

/**
 * class BookmarkInfo
 *
 * 
 */
public class BookmarkInfo extends Row implements Serializable {
   /**
	 * serial version id.
	 */
	private static final long serialVersionUID = -4034059401547321389L;
	
	/**
    * column index constant
    */
   public static final int COL_BOOKMARK_ID      = 0;
   /**
    * Indexes are positions in COLUMN_NAMES, COLUMN_TYPES and COLUMN_LENGTHS; all three arrays must
    * keep the same order.
    */
   public static final int COL_BOOKMARK_NAME    = 1;
   public static final int COL_BOOKMARK_URL     = 2;
   
   /**
    * table metadata
    */
   private final static String[] COLUMN_NAMES = {
         "BOOKMARK_ID", 
         "BOOKMARK_NAME", 
         "BOOKMARK_URL"};

    //type: Int(1), Float(2), String(3), Date(4)         
    private final static byte[] COLUMN_TYPES = {
         TYPE_STRING,
         TYPE_STRING,
         TYPE_STRING};
    
    /**
     * setValue cuts longer values to these character counts, so a 320-character URL keeps its
     * first 300.
     */
    private final static short[] COLUMN_LENGTHS = {
       	20,
     	50,
     	300};

    /**
     * constructor for empty BookmarkInfo
     */
    public BookmarkInfo() throws DbException {
       super("BOOKMARKS", COLUMN_NAMES, COLUMN_TYPES, COLUMN_LENGTHS, ""); 
    }
    
    /**
     * constructor by ResultSet
     * 
     * @param rs
     * @throws DbException
     */
    public BookmarkInfo(ResultSet rs) throws DbException {
       // Columns are read by position, so the query must select them in COLUMN_NAMES order.
       super("BOOKMARKS", COLUMN_NAMES, COLUMN_TYPES, COLUMN_LENGTHS, rs);
    }
    
    /**
     * constructor by record string
     * 
     * @param record
     * @throws DbException
     */
    public BookmarkInfo(String record) throws DbException {
       super("BOOKMARKS", COLUMN_NAMES, COLUMN_TYPES, COLUMN_LENGTHS, record);
    }
}
