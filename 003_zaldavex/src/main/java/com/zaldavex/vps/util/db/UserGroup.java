package com.zaldavex.vps.util.db;

import java.io.Serializable;
import java.sql.ResultSet;

/**
 * class UserGroup
 *
 * 
 */
public class UserGroup extends Row implements Serializable {
   /**
	 * serial version id.
	 */
	private static final long serialVersionUID = 246241453514968484L;
	
	/**
    * column index constant
    */
   public static final int COL_USER_ID          = 0;
   /**
    * Indexes must follow COLUMN_NAMES order.
    */
   public static final int COL_GROUP_ID         = 1;
   
   /**
    * table metadata
    */
   private final static String[] COLUMN_NAMES = {
         "USER_ID", 
         "GROUP_ID"};

    //type: Int(1), Float(2), String(3), Date(4)         
    private final static byte[] COLUMN_TYPES = {
         TYPE_STRING,
         TYPE_STRING};
    
    /**
     * setValue cuts both ids to 20 characters, the same limit as USER_ID in UserInfo and GROUP_ID
     * in GroupInfo.
     */
    private final static short[] COLUMN_LENGTHS = {
       	20,
     	20};

    /**
     * constructor for empty UserGroup
     */
    public UserGroup() throws DbException {
       // An empty record leaves both fields "".
       super("USER_GROUP", COLUMN_NAMES, COLUMN_TYPES, COLUMN_LENGTHS, ""); 
    }
    
    /**
     * constructor by ResultSet
     * 
     * @param rs
     * @throws DbException
     */
    public UserGroup(ResultSet rs) throws DbException {
       // Reads by position: USER_ID first, GROUP_ID second.
       super("USER_GROUP", COLUMN_NAMES, COLUMN_TYPES, COLUMN_LENGTHS, rs);
    }
    
    /**
     * constructor by record string
     * 
     * @param record
     * @throws DbException
     */
    public UserGroup(String record) throws DbException {
       super("USER_GROUP", COLUMN_NAMES, COLUMN_TYPES, COLUMN_LENGTHS, record);
    }
}
