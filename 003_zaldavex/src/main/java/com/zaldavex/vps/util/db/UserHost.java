package com.zaldavex.vps.util.db;

import java.io.Serializable;
import java.sql.ResultSet;

/**
 * class UserHost
 *
 * 
 */
public class UserHost extends Row implements Serializable {
   /**
	 * serial version id.
	 */
	private static final long serialVersionUID = -2342625144758612611L;
	
	/**
    * column index constant
    */
   public static final int COL_USER_ID        = 0;
   /**
    * Indexes must follow COLUMN_NAMES order.
    */
   public static final int COL_HOST_ID        = 1;
   public static final int COL_MASTER_USER    = 2;
   
	/**
	 * Master-user values are one-character strings.
	 */
	public static final String MASTER_USER_VALUE_1       = "1";
	public static final String MASTER_USER_VALUE_2       = "2";
	
   /**
    * table metadata
    */
   private final static String[] COLUMN_NAMES = {
         "USER_ID", 
         "HOST_ID",
         "MASTER_USER"};

    //type: Int(1), Float(2), String(3), Date(4)         
    private final static byte[] COLUMN_TYPES = {
         TYPE_STRING,
         TYPE_STRING,
         TYPE_STRING};
    
    /**
     * setValue cuts each of the three fields to 20 characters.
     */
    private final static short[] COLUMN_LENGTHS = {
       	20,
     	20,
     	20};

    /**
     * constructor for empty UserHost
     */
    public UserHost() throws DbException {
       // Starts with all fields "".
       super("USER_HOST", COLUMN_NAMES, COLUMN_TYPES, COLUMN_LENGTHS, ""); 
    }
    
    /**
     * constructor by ResultSet
     * 
     * @param rs
     * @throws DbException
     */
    public UserHost(ResultSet rs) throws DbException {
       // Reads by position: USER_ID, HOST_ID, MASTER_USER in that order.
       super("USER_HOST", COLUMN_NAMES, COLUMN_TYPES, COLUMN_LENGTHS, rs);
    }
    
    /**
     * constructor by record string
     * 
     * @param record
     * @throws DbException
     */
    public UserHost(String record) throws DbException {
       // Parsing stops at a fourth comma-separated value; extra values are ignored.
       super("USER_HOST", COLUMN_NAMES, COLUMN_TYPES, COLUMN_LENGTHS, record);
    }
}
