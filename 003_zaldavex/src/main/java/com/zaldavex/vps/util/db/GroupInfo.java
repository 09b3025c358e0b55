/*
 * Describes the GROUPS table to the shared Row base class as eight string columns. Row uses the
 * parallel name, type and length arrays to fill a row from a ResultSet or from a comma-separated
 * record, to cut values on set and to build a parameterised INSERT. The three constructors pass
 * the same table name and arrays and differ only in where the data comes from. The COL_ constants
 * index all three arrays and the data array, so their order must match COLUMN_NAMES.
 */
package com.zaldavex.vps.util.db;

import java.io.Serializable;
import java.sql.ResultSet;

/**
 * class GroupInfo
 *
 * 
 */
public class GroupInfo extends Row implements Serializable {
   /**
	 * serial version id.
	 */
	private static final long serialVersionUID = 389267331410785544L;
	
	/**
	 * Codes are Strings because every column here is held and compared as text.
	 */
	public static final String DB_GROUP     = "1";
	public static final String AD_GROUP     = "2";
	public static final String GROUP_STATUS_ONE   = "1";
	public static final String GROUP_STATUS_TWO   = "2";
	public static final String GROUP_TYPE_THREE   = "3";
	/**
    * column index constant
    */
   public static final int COL_GROUP_ID             = 0;
   /**
    * Each index is the column's position in COLUMN_NAMES.
    */
   public static final int COL_GROUP_NAME           = 1;
   public static final int COL_GROUP_DESCRIPTION    = 2;
   public static final int COL_GROUP_TYPE           = 3;
   public static final int COL_GROUP_FEATURE        = 4;
   public static final int COL_STATUS               = 5;
   public static final int COL_CREATE_TIME          = 6;
   public static final int COL_MODIFY_TIME          = 7;
   
   /**
    * table metadata
    */
   private final static String[] COLUMN_NAMES = {
         "GROUP_ID", 
         "GROUP_NAME",
         "GROUP_DESCRIPTION",
         "GROUP_TYPE",   
         "GROUP_FEATURE",
         "STATUS",
         "CREATE_TIME", 
         "MODIFY_TIME"};


    //type: Int(1), Float(2), String(3), Date(4)         
    private final static byte[] COLUMN_TYPES = {
         TYPE_STRING,
         TYPE_STRING,
         TYPE_STRING,
         TYPE_STRING,
         TYPE_STRING,
         TYPE_STRING,
         TYPE_STRING,
         TYPE_STRING};
    
    /**
     * Character limits that setValue applies by cutting longer input; for example, a 300-character
     * description keeps its first 250 characters.
     */
    private final static short[] COLUMN_LENGTHS = {
       	20,
     	20,
     	250,
     	1,
     	20,
     	1,
     	20,
      20};
    
    /**
     * constructor for empty GroupInfo
     */
    public GroupInfo() throws DbException{
       // An empty record leaves all eight columns as empty strings.
       super("GROUPS", COLUMN_NAMES, COLUMN_TYPES, COLUMN_LENGTHS, ""); 
    }
    
    /**
     * constructor by ResultSet
     * 
     * @param rs
     * @throws DbException
     */
    public GroupInfo(ResultSet rs) throws DbException{
       // Columns are read by position i+1, so the query must select them in COLUMN_NAMES order.
       super("GROUPS", COLUMN_NAMES, COLUMN_TYPES, COLUMN_LENGTHS, rs);
    }
    
    /**
     * constructor by record string
     * 
     * @param record
     * @throws DbException
     */
    public GroupInfo(String record) throws DbException {
       // Fields are matched to columns by comma position.
       super("GROUPS", COLUMN_NAMES, COLUMN_TYPES, COLUMN_LENGTHS, record);
    }
}
