/*
 * Describes the USERS table to the shared Row base class as twenty-one string columns. Row drives
 * every operation from the parallel name, type and length arrays. It fills data from a ResultSet
 * by position, or from a comma-separated record, cuts values in setValue, and emits an INSERT with
 * one placeholder per column. The COL_ constants are indexes into those arrays and the data array,
 * so all four must keep the same order and length. Because no column is numeric, parsing never
 * rejects a field for its format, and bindParameters binds every column with setString.
 */
package com.zaldavex.vps.util.db;

import java.io.Serializable;
import java.sql.ResultSet;

/**
 * class UserInfo
 *
 * 
 */
public class UserInfo extends Row implements Serializable {
   /**
	 * serial version id.
	 */
	private static final long serialVersionUID = -1917365316493034226L;
	
	/**
	 * Each of these one-character codes is a String, matching the text columns it is compared
	 * with.
	 */
	public static final String CUSTOM_USER        = "0";
	public static final String DB_USER        = "1";
	public static final String AD_USER        = "2";
	public static final String LDAP_USER        = "3";
	public static final String RADIUS_USER        = "4";
	public static final String RSA_USER        = "5";
	
	/**
	 * The values are text, compared directly with stored column strings.
	 */
	public static final String AUTH_VALUE_1       = "1";
	public static final String AUTH_VALUE_2       = "2";
	
	/**
    * column index constant
    */
   public static final int COL_USER_NO          = 0;
   /**
    * Each index is the column's position in COLUMN_NAMES.
    */
   public static final int COL_USER_ID          = 1;
   public static final int COL_PASSWORD         = 2;
   public static final int COL_LAST_NAME        = 3;
   public static final int COL_FIRST_NAME       = 4;
   public static final int COL_MIDDLE_NAME      = 5;
   public static final int COL_EMAIL            = 6;
   public static final int COL_PHONE            = 7;
   public static final int COL_EXPIRATION       = 8;
   public static final int COL_QUESTION         = 9;
   public static final int COL_ANSWER           = 10;
   public static final int COL_USER_TYPE        = 11;
   public static final int COL_AUTH_TYPE        = 12;
   public static final int COL_MASTER_USER      = 13;
   public static final int COL_USER_PRIVILEGES  = 14;
   public static final int COL_USER_SOURCE      = 15;
   public static final int COL_CERTIFICATE      = 16;
   public static final int COL_HARDWARE_BINDING = 17;
   public static final int COL_ACTIVE           = 18;
   public static final int COL_CREATE_TIME      = 19;
   public static final int COL_MODIFY_TIME      = 20;
   
   /**
    * table metadata
    */
   private final static String[] COLUMN_NAMES = {
         "USER_NO", 
         "USER_ID", 
         "PASSWORD",
         "LAST_NAME",
         "FIRST_NAME",
         "MIDDLE_NAME",
         "EMAIL",
         "PHONE",
         "EXPIRATION",
         "QUESTION",
         "ANSWER",
         "USER_TYPE", 
         "AUTH_TYPE",
         "MASTER_USER",
         "USER_PRIVILEGES",
         "USER_SOURCE",
         "CERTIFICATE",
         "HARDWARE_BINDING",
         "ACTIVE",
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
         TYPE_STRING,
         TYPE_STRING,
         TYPE_STRING,
         TYPE_STRING,
         TYPE_STRING,
         TYPE_STRING,
         TYPE_STRING,
         TYPE_STRING,
         TYPE_STRING,
         TYPE_STRING,
         TYPE_STRING,
         TYPE_STRING,
         TYPE_STRING,
         TYPE_STRING};
    
    /**
     * Character limits that setValue enforces by truncation. For example, a 60-character password
     * keeps its first 50 characters. CERTIFICATE allows up to 4000 characters, and the
     * one-character columns keep only the first character.
     */
    private final static short[] COLUMN_LENGTHS = {
       	20,
     	20,
     	50,
     	200,
     	20,
     	20,
     	80,
     	20,
     	20,
     	80,
     	80,
     	1,
     	1,
      20,
      1,
      1,
      4000,
      1,
      1,
      20,
      20};

    /**
     * constructor for empty UserInfo
     */
    public UserInfo() throws DbException {
       // Every column starts as an empty string.
       super("USERS", COLUMN_NAMES, COLUMN_TYPES, COLUMN_LENGTHS, ""); 
    }
    
    /**
     * constructor by ResultSet
     * 
     * @param rs
     * @throws DbException
     */
    public UserInfo(ResultSet rs) throws DbException {
       // Columns are read by position i+1, so the SELECT must return them in COLUMN_NAMES order.
       // NULL string columns become "".
       super("USERS", COLUMN_NAMES, COLUMN_TYPES, COLUMN_LENGTHS, rs);
    }
    
    /**
     * constructor by record string
     * 
     * @param record
     * @throws DbException
     */
    public UserInfo(String record) throws DbException {
       // The record is the toString form: each field is its UTF-8 bytes read as ISO-8859-1, with
       // CR, LF and comma swapped for control characters, and each field is followed by a comma.
       // parseRecord undoes this. Empty fields stay "", so "a,,b," sets column 0 to "a" and column
       // 2 to "b".
       super("USERS", COLUMN_NAMES, COLUMN_TYPES, COLUMN_LENGTHS, record);
    }
}
