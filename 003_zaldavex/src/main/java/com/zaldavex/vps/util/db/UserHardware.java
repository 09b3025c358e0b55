package com.zaldavex.vps.util.db;

import java.io.Serializable;
import java.sql.ResultSet;

/**
 * class UserHardware
 *
 * 
 */
public class UserHardware extends Row implements Serializable {
   /**
	 * serial version id.
	 */
	private static final long serialVersionUID = 2037599484063009105L;
	
	
	/**
	 * Status codes are single characters, matching the length of 1 for STATUS.
	 */
	public static final String HARDWARE_STATUS_ONE        = "1";
	public static final String HARDWARE_STATUS_TWO        = "2";
	
	/**
    * column index constant
    */
   public static final int COL_USER_NO          = 0;
   /**
    * Indexes follow COLUMN_NAMES order; the trailing commas in the arrays add no column.
    */
   public static final int COL_HARDWARE_ID      = 1;
   public static final int COL_STATUS           = 2;
   public static final int COL_CREATE_TIME      = 3;
   
   /**
    * table metadata
    */
   private final static String[] COLUMN_NAMES = {
         "USER_NO", 
         "HARDWARE_ID",
         "STATUS",
         "CREATE_TIME",    
   };

    //type: Int(1), Float(2), String(3), Date(4)         
    private final static byte[] COLUMN_TYPES = {
         TYPE_STRING,
         TYPE_STRING,
         TYPE_STRING,
         TYPE_STRING,
    };
    
    /**
     * HARDWARE_ID allows 40 characters; a longer id given to setValue keeps only its first 40.
     */
    private final static short[] COLUMN_LENGTHS = {
       	20,
     	40,
     	1,
     	20,
      
    };

    /**
     * constructor for empty UserHardware
     */
    public UserHardware() throws DbException {
       // An empty record leaves all four fields "".
       super("USER_HARDWARE", COLUMN_NAMES, COLUMN_TYPES, COLUMN_LENGTHS, ""); 
    }
    
    /**
     * constructor by ResultSet
     * 
     * @param rs
     * @throws DbException
     */
    public UserHardware(ResultSet rs) throws DbException {
       // Reads by position; a NULL value in any column becomes "".
       super("USER_HARDWARE", COLUMN_NAMES, COLUMN_TYPES, COLUMN_LENGTHS, rs);
    }
    
    /**
     * constructor by record string
     * 
     * @param record
     * @throws DbException
     */
    public UserHardware(String record) throws DbException {
       super("USER_HARDWARE", COLUMN_NAMES, COLUMN_TYPES, COLUMN_LENGTHS, record);
    }
}
