package com.zaldavex.vps.util.db;

import java.io.Serializable;
import java.sql.ResultSet;

/**
 * class UserFavorite
 *
 * 
 */
public class UserFavorite extends Row implements Serializable {
   /**
	 * serial version id.
	 */
	private static final long serialVersionUID = 246241453514968486L;
	
	/**
    * column index constant
    */
   public static final int COL_USER_ID          = 0;
   /**
    * Indexes must follow COLUMN_NAMES order.
    */
   public static final int COL_FAVORITE_ID      = 1;   
   
   /**
    * table metadata
    */
   private final static String[] COLUMN_NAMES = {
         "USER_ID", 
         "FAVORITE_ID"};

    //type: Int(1), Float(2), String(3), Date(4)         
    private final static byte[] COLUMN_TYPES = {
         TYPE_STRING,
         TYPE_STRING};
    
    /**
     * Both ids share the 20-character limit used for FAVORITE_ID in FavoriteInfo.
     */
    private final static short[] COLUMN_LENGTHS = {
       	20,
     	20};

    /**
     * constructor for empty UserFavorite
     */
    public UserFavorite() throws DbException {
       // An empty record leaves both ids "".
       super("USER_FAVORITE", COLUMN_NAMES, COLUMN_TYPES, COLUMN_LENGTHS, ""); 
    }
    
    /**
     * constructor by ResultSet
     * 
     * @param rs
     * @throws DbException
     */
    public UserFavorite(ResultSet rs) throws DbException {
       // Reads by position: USER_ID first, FAVORITE_ID second; NULL values become "".
       super("USER_FAVORITE", COLUMN_NAMES, COLUMN_TYPES, COLUMN_LENGTHS, rs);
    }
    
    /**
     * constructor by record string
     * 
     * @param record
     * @throws DbException
     */
    public UserFavorite(String record) throws DbException {
       super("USER_FAVORITE", COLUMN_NAMES, COLUMN_TYPES, COLUMN_LENGTHS, record);
    }
}
