package com.zaldavex.vps.util.db;

import java.io.Serializable;
import java.sql.ResultSet;

/**
 * class GroupServer
 *
 * 
 */
public class GroupServer extends Row implements Serializable {
   /**
	 * serial version id.
	 */
	private static final long serialVersionUID = -1654412878272739968L;
	
	/**
    * column index constant
    */
   public static final int COL_GROUP_ID         = 0;
   /**
    * Indexes must follow COLUMN_NAMES order.
    */
   public static final int COL_SERVER_ID        = 1;
   
   
   /**
    * table metadata
    */
   private final static String[] COLUMN_NAMES = {
         "GROUP_ID", 
         "SERVER_ID"};

    //type: Int(1), Float(2), String(3), Date(4)         
    private final static byte[] COLUMN_TYPES = {
         TYPE_STRING,
         TYPE_STRING};
    
    /**
     * setValue cuts each id to 20 characters.
     */
    private final static short[] COLUMN_LENGTHS = {
       	20,
     	20};

    /**
     * constructor for empty GroupServer
     */
    public GroupServer() throws DbException {
       // Starts with both fields set to "".
       super("GROUP_SERVER", COLUMN_NAMES, COLUMN_TYPES, COLUMN_LENGTHS, ""); 
    }
    
    /**
     * constructor by ResultSet
     * 
     * @param rs
     * @throws DbException
     */
    public GroupServer(ResultSet rs) throws DbException {
       // Columns are read by position, so GROUP_ID must be selected first and SERVER_ID second.
       super("GROUP_SERVER", COLUMN_NAMES, COLUMN_TYPES, COLUMN_LENGTHS, rs);
    }
    
    /**
     * constructor by record string
     * 
     * @param record
     * @throws DbException
     */
    public GroupServer(String record) throws DbException {
       super("GROUP_SERVER", COLUMN_NAMES, COLUMN_TYPES, COLUMN_LENGTHS, record);
    }
}
