package com.zaldavex.vps.util.db;

import java.io.Serializable;
import java.sql.ResultSet;

/**
 * class UserServer
 *
 * 
 */
public class UserServer extends Row implements Serializable {
   /**
	 * serial version id.
	 */
	private static final long serialVersionUID = 2984605116112709551L;
	
	/**
    * column index constant
    */
   public static final int COL_USER_NO          = 0;
   /**
    * Indexes follow COLUMN_NAMES order.
    */
   public static final int COL_SERVER_ID        = 1;   
   public static final int COL_SSO_USER         = 2;   
   public static final int COL_SSO_PWD          = 3;   
   
   
   
   /**
    * table metadata
    */
   private final static String[] COLUMN_NAMES = {
         "USER_NO", 
         "SERVER_ID",
         "SSO_USER",
         "SSO_PWD"};

    //type: Int(1), Float(2), String(3), Date(4)         
    private final static byte[] COLUMN_TYPES = {
         TYPE_STRING,
         TYPE_STRING,
         TYPE_STRING,
         TYPE_STRING};
    
    /**
     * SSO_USER and SSO_PWD allow 256 characters each; a 300-character value given to setValue
     * keeps its first 256.
     */
    private final static short[] COLUMN_LENGTHS = {
       	20,
     	20,
     	256,
     	256};

    /**
     * constructor for empty UserServer
     */
    public UserServer() throws DbException {
       // Starts with all four fields "".
       super("USER_SERVER", COLUMN_NAMES, COLUMN_TYPES, COLUMN_LENGTHS, ""); 
    }
    
    /**
     * constructor by ResultSet
     * 
     * @param rs
     * @throws DbException
     */
    public UserServer(ResultSet rs) throws DbException {
       // Reads by position: USER_NO, SERVER_ID, SSO_USER, SSO_PWD.
       super("USER_SERVER", COLUMN_NAMES, COLUMN_TYPES, COLUMN_LENGTHS, rs);
    }
    
    /**
     * constructor by record string
     * 
     * @param record
     * @throws DbException
     */
    public UserServer(String record) throws DbException {
       // A record is split on commas, so a comma inside a field must be encoded as toString does.
       super("USER_SERVER", COLUMN_NAMES, COLUMN_TYPES, COLUMN_LENGTHS, record);
    }
}
