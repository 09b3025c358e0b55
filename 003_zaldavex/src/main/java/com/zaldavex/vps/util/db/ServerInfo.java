/*
 * Describes the SERVERS table to the shared Row base class as eleven columns. SERVER_PORT is the
 * only integer column; the rest are strings. The COL_ constants index the name, type and length
 * arrays and the row's data array in parallel, so reordering one array means reordering all of
 * them. The trailing commas in the array initialisers add no elements. A port read from a
 * ResultSet becomes getInt as text, so NULL becomes "0". A port parsed from a record must be
 * numeric or DbException is thrown. bindParameters needs it numeric at insert time.
 */
package com.zaldavex.vps.util.db;

import java.io.Serializable;
import java.sql.ResultSet;

/**
 * class ServerInfo
 *
 * 
 */
public class ServerInfo extends Row implements Serializable {
   /**
	 * serial version id.
	 */
	private static final long serialVersionUID = -4064055301546581326L;
	
	/**
    * column index constant
    */
   public static final int COL_SERVER_ID         = 0;
   /**
    * Each index is the column's position in COLUMN_NAMES.
    */
   public static final int COL_SERVER_NAME       = 1;
   public static final int COL_SERVER_TYPE       = 2;
   public static final int COL_SERVER_DESC       = 3;
   public static final int COL_SERVER_URL        = 4;
   public static final int COL_SERVER_PORT       = 5;
   public static final int COL_SERVER_URI        = 6;
   public static final int COL_SERVER_KEY        = 7;
   public static final int COL_PUBLIC_ACCESS     = 8;
   public static final int COL_STATUS            = 9;
   public static final int COL_EXTRA_INFO        = 10;
   
   
   /**
    * table metadata
    */
   private final static String[] COLUMN_NAMES = {
         "SERVER_ID", 
         "SERVER_NAME", 
         "SERVER_TYPE", 
         "SERVER_DESC", 
         "SERVER_URL",
         "SERVER_PORT",
         "SERVER_URI",
         "SERVER_KEY",
         "PUBLIC_ACCESS",
         "STATUS",
         "EXTRA_INFO",
         };


    //type: Int(1), Float(2), String(3), Date(4)         
    private final static byte[] COLUMN_TYPES = {
         TYPE_STRING,
         TYPE_STRING,
         TYPE_STRING,
         TYPE_STRING,
         TYPE_STRING,
         TYPE_INT,
         TYPE_STRING,
         TYPE_STRING,
         TYPE_STRING,
         TYPE_STRING,
         TYPE_STRING,};
    
    /**
     * setValue cuts input to these character counts. For example, EXTRA_INFO keeps up to 2000
     * characters, and PUBLIC_ACCESS and STATUS keep one.
     */
    private final static short[] COLUMN_LENGTHS = {
       	20,
     	50,
     	20,
     	250,
     	250,
     	10,
     	250,
     	64,
     	1,
     	1,
     	2000,
     	};

    /**
     * constructor for empty ServerInfo
     */
    public ServerInfo() throws DbException {
       // Every column starts as "", including SERVER_PORT.
       super("SERVERS", COLUMN_NAMES, COLUMN_TYPES, COLUMN_LENGTHS, ""); 
    }
    
    /**
     * constructor by ResultSet
     * 
     * @param rs
     * @throws DbException
     */
    public ServerInfo(ResultSet rs) throws DbException {
       // Values are fetched by position i+1, so the query's column order must match COLUMN_NAMES.
       super("SERVERS", COLUMN_NAMES, COLUMN_TYPES, COLUMN_LENGTHS, rs);
    }
    
    /**
     * constructor by record string
     * 
     * @param record
     * @throws DbException
     */
    public ServerInfo(String record) throws DbException {
       // Commas split the record into fields in column order.
       super("SERVERS", COLUMN_NAMES, COLUMN_TYPES, COLUMN_LENGTHS, record);
    }
}
