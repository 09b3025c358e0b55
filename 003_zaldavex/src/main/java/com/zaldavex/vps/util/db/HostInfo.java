/*
 * Describes the HOSTS table to the shared Row base class as twenty columns, with SCREEN_WIDTH and
 * SCREEN_HEIGHT as the only integers. Row walks the parallel name, type and length arrays by index
 * to load, parse, cut and insert values, so the COL_ constants and all three arrays must stay in
 * the same order. For the two integer columns, the ResultSet path stores getInt as text, so SQL
 * NULL becomes "0". The record path rejects a non-numeric value with DbException. bindParameters
 * calls Integer.parseInt on both columns, so they must hold digits before an insert.
 */
package com.zaldavex.vps.util.db;

import java.io.Serializable;
import java.sql.ResultSet;

/**
 * class HostInfo
 *
 * 
 */
public class HostInfo extends Row implements Serializable {
   /**
	 * serial version id.
	 */
	private static final long serialVersionUID = 4209307181377380827L;
	/**
    * column index constant
    */
   public static final int COL_HOST_ID             = 0;
   /**
    * Each index is the column's position in COLUMN_NAMES and in the data array.
    */
   public static final int COL_HOST_NAME           = 1;
   public static final int COL_HOST_DESC           = 2;
   public static final int COL_USER_ID             = 3;
   public static final int COL_IP                  = 4;
   public static final int COL_MAC_ADDRESS         = 5;
   public static final int COL_URL                 = 6;
   public static final int COL_HOST_SECRET         = 7;
   public static final int COL_HOST_TYPE           = 8;
   public static final int COL_SCREEN_WIDTH        = 9;
   public static final int COL_SCREEN_HEIGHT       = 10;
   public static final int COL_BEHIND_FIREWALL     = 11;
   public static final int COL_SESSION_ID          = 12;
   public static final int COL_SECRET_KEY          = 13;
   public static final int COL_EXTRA_INA           = 14;
   public static final int COL_CONNECTED           = 15;
   public static final int COL_STATUS              = 16;
   public static final int COL_ACTIVE              = 17;
   public static final int COL_CREATE_TIME         = 18;
   public static final int COL_MODIFY_TIME         = 19;
   
   /**
    * This code is kept as a String because column values are held and compared as text.
    */
   public static final String LINUX_HOST                = "6";
   
   /**
    * table metadata
    */
   private final static String[] COLUMN_NAMES = {
         "HOST_ID", 
         "HOST_NAME", 
         "HOST_DESC", 
         "USER_ID", 
         "IP",
         "MAC_ADDRESS",
         "URL",
         "HOST_SECRET",
         "HOST_TYPE",
         "SCREEN_WIDTH",
         "SCREEN_HEIGHT",
         "BEHIND_FIREWALL",
         "SESSION_ID",
         "SECRET_KEY",
         "EXTRA_INA",
         "CONNECTED",
         "STATUS",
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
         TYPE_INT,
         TYPE_INT,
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
     * Character limits used by setValue, which keeps only the first n characters. For example, a
     * 200-character URL keeps 160, and the six-character limits bound the screen sizes to at most
     * 999999.
     */
    private final static short[] COLUMN_LENGTHS = {
       	20,
     	80,
     	80,
     	20,
     	16,
     	20,
     	160,
     	32,
     	1,
     	6,
     	6,
     	1,
     	32,
     	32,
     	250,
     	1,
     	4,
     	1,
     	20,
     	20};

    /**
     * constructor for empty HostInfo
     */
    public HostInfo() throws DbException{
       // The empty record leaves every column as "". The integer columns then have no number until
       // they are set.
       super("HOSTS", COLUMN_NAMES, COLUMN_TYPES, COLUMN_LENGTHS, ""); 
    }
    
    /**
     * constructor by ResultSet
     * 
     * @param rs
     * @throws DbException
     */
    public HostInfo(ResultSet rs) throws DbException{
       // Columns are fetched by position i+1, so the SELECT must list them in COLUMN_NAMES order.
       super("HOSTS", COLUMN_NAMES, COLUMN_TYPES, COLUMN_LENGTHS,  rs);
    }
    
    /**
     * constructor by record string
     * 
     * @param record
     * @throws DbException
     */
    public HostInfo(String record) throws DbException {
       // The record is split on commas. A field that is not a number in an integer column throws
       // DbException.
       super("HOSTS", COLUMN_NAMES, COLUMN_TYPES, COLUMN_LENGTHS, record);
    }
}
