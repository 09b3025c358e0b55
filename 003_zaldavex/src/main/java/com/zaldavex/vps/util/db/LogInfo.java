package com.zaldavex.vps.util.db;

import java.io.Serializable;
import java.sql.ResultSet;

/**
 * class LogInfo
 *
 * 
 */
public class LogInfo extends Row implements Serializable {
   /**
	 * serial version id.
	 */
	private static final long serialVersionUID = -898006198901522220L;
	/**
    * column index constant
    */
   public static final int COL_USER_ID             = 0;
   /**
    * Indexes follow COLUMN_NAMES order.
    */
   public static final int COL_HOST_ID             = 1;
   /**
    * REMOTE_IP allows 20 characters, enough for a dotted IPv4 address of at most 15.
    */
   public static final int COL_REMOTE_IP           = 2;
   /**
    * VISIT_TIME is stored as a string, not as TYPE_TIMESTAMP.
    */
   public static final int COL_VISIT_TIME          = 3;
   public static final int COL_EVENT               = 4;
   
   
   /**
    * table metadata
    */
   private final static String[] COLUMN_NAMES = {
         "USER_ID", 
         "HOST_ID", 
         "REMOTE_IP", 
         "VISIT_TIME", 
         "EVENT"};

    //type: Int(1), Float(2), String(3), Date(4)         
    private final static byte[] COLUMN_TYPES = {
         TYPE_STRING,
         TYPE_STRING,
         TYPE_STRING,
         TYPE_STRING,
         TYPE_STRING};
    
    /**
     * setValue cuts EVENT to 100 characters and every other field to 20.
     */
    private final static short[] COLUMN_LENGTHS = {
       	20,
     	20,
     	20,
     	20,
     	100};

    /**
     * constructor for empty LogInfo
     */
    public LogInfo() throws DbException{
       super("LOGS", COLUMN_NAMES, COLUMN_TYPES, COLUMN_LENGTHS, ""); 
    }
    
    /**
     * constructor by ResultSet
     * 
     * @param rs
     * @throws DbException
     */
    public LogInfo(ResultSet rs) throws DbException{
       // Values are read by position, so the query must select in COLUMN_NAMES order.
       super("LOGS", COLUMN_NAMES, COLUMN_TYPES, COLUMN_LENGTHS,  rs);
    }
    
    /**
     * constructor by record string
     * 
     * @param record
     * @throws DbException
     */
    public LogInfo(String record) throws DbException {
       super("LOGS", COLUMN_NAMES, COLUMN_TYPES, COLUMN_LENGTHS, record);
    }
}
