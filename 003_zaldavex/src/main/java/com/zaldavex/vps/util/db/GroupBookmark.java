package com.zaldavex.vps.util.db;

import java.io.Serializable;
import java.sql.ResultSet;

/**
 * class GroupBookmark
 *
 * 
 */
public class GroupBookmark extends Row implements Serializable {
   /**
	 * serial version id.
	 */
	private static final long serialVersionUID = 246241454714968562L;
	
	/**
    * column index constant
    */
   public static final int COL_GROUP_ID         = 0;
   /**
    * Both indexes must follow COLUMN_NAMES order.
    */
   public static final int COL_BOOKMARK_ID      = 1;
   
   /**
    * table metadata
    */
   private final static String[] COLUMN_NAMES = {
         "GROUP_ID", 
         "BOOKMARK_ID"};

    //type: Int(1), Float(2), String(3), Date(4)         
    private final static byte[] COLUMN_TYPES = {
         TYPE_STRING,
         TYPE_STRING};
    
    /**
     * Both ids share the 20-character limit of BOOKMARK_ID in BookmarkInfo, so setValue cuts
     * either to 20 characters.
     */
    private final static short[] COLUMN_LENGTHS = {
       	20,
     	20};

    /**
     * constructor for empty GroupBookmark
     */
    public GroupBookmark() throws DbException {
       super("GROUP_BOOKMARK", COLUMN_NAMES, COLUMN_TYPES, COLUMN_LENGTHS, ""); 
    }
    
    /**
     * constructor by ResultSet
     * 
     * @param rs
     * @throws DbException
     */
    public GroupBookmark(ResultSet rs) throws DbException {
       // Reads by position: GROUP_ID must be the first selected column, BOOKMARK_ID the second.
       super("GROUP_BOOKMARK", COLUMN_NAMES, COLUMN_TYPES, COLUMN_LENGTHS, rs);
    }
    
    /**
     * constructor by record string
     * 
     * @param record
     * @throws DbException
     */
    public GroupBookmark(String record) throws DbException {
       super("GROUP_BOOKMARK", COLUMN_NAMES, COLUMN_TYPES, COLUMN_LENGTHS, record);
    }
}
