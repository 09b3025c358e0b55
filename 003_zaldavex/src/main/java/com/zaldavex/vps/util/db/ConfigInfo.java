package com.zaldavex.vps.util.db;

import java.io.Serializable;
import java.sql.ResultSet;

/**
 * class ConfigInfo
 *
 * 
 */
public class ConfigInfo extends Row implements Serializable {
   /**
	 * serial version id.
	 */
	private static final long serialVersionUID = -7609805263356389300L;
	
	/**
    * column index constant
    */
   public static final int COL_VERSION    = 0;
   /**
    * Indexes must match the order of COLUMN_NAMES, COLUMN_TYPES and COLUMN_LENGTHS.
    */
   public static final int COL_CRL_NAMES  = 1;
   /**
    * table metadata
    */
   private final static String[] COLUMN_NAMES = {
         "VERSION", 
         "CRL_NAMES"};

    //type: Int(1), Float(2), String(3), Date(4)         
    private final static byte[] COLUMN_TYPES = {
         TYPE_INT, 
         TYPE_STRING};
    
    /**
     * VERSION is an int column, yet setValue still cuts it to 5 characters, so "123456" is stored
     * as "12345".
     */
    private final static short[] COLUMN_LENGTHS = {
       	 5,
       	50};

    /**
     * constructor for empty ConfigInfo
     */
    public ConfigInfo() throws DbException {
       // An empty record leaves both fields as empty strings.
       super("CONFIG", COLUMN_NAMES, COLUMN_TYPES, COLUMN_LENGTHS, ""); 
    }
    
    /**
     * constructor by ResultSet
     * 
     * @param rs
     * @throws DbException
     */
    public ConfigInfo(ResultSet rs) throws DbException {
       super("CONFIG", COLUMN_NAMES, COLUMN_TYPES, COLUMN_LENGTHS, rs);
    }
    
    /**
     * constructor by record string
     * 
     * @param record
     * @throws DbException
     */
    public ConfigInfo(String record) throws DbException {
       super("CONFIG", COLUMN_NAMES, COLUMN_TYPES, COLUMN_LENGTHS, record);
    }
}
