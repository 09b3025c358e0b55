package com.zaldavex.vps.util.db;

import java.io.Serializable;
import java.sql.ResultSet;

/**
 * class FavoriteInfo
 *
 * 
 */
public class FavoriteInfo extends Row implements Serializable {
   /**
	 * serial version id.
	 */
	private static final long serialVersionUID = -4034059301546581319L;
	
	/**
    * column index constant
    */
   public static final int COL_FAVORITE_ID      = 0;
   /**
    * Indexes address COLUMN_NAMES, COLUMN_TYPES and COLUMN_LENGTHS alike; reordering one array
    * without the others mismatches every field.
    */
   public static final int COL_FAVORITE_NAME    = 1;
   public static final int COL_FAVORITE_URL     = 2;
   
   /**
    * table metadata
    */
   private final static String[] COLUMN_NAMES = {
         "FAVORITE_ID", 
         "FAVORITE_NAME", 
         "FAVORITE_URL"};

    //type: Int(1), Float(2), String(3), Date(4)         
    private final static byte[] COLUMN_TYPES = {
         TYPE_STRING,
         TYPE_STRING,
         TYPE_STRING};
    
    /**
     * setValue truncates to these character counts; a 60-character name keeps its first 50.
     */
    private final static short[] COLUMN_LENGTHS = {
       	20,
     	50,
     	300};

    /**
     * constructor for empty FavoriteInfo
     */
    public FavoriteInfo() throws DbException {
       super("FAVORITES", COLUMN_NAMES, COLUMN_TYPES, COLUMN_LENGTHS, ""); 
    }
    
    /**
     * constructor by ResultSet
     * 
     * @param rs
     * @throws DbException
     */
    public FavoriteInfo(ResultSet rs) throws DbException {
       // Values are read by column position, so the SELECT must list columns in COLUMN_NAMES
       // order; a NULL string becomes "".
       super("FAVORITES", COLUMN_NAMES, COLUMN_TYPES, COLUMN_LENGTHS, rs);
    }
    
    /**
     * constructor by record string
     * 
     * @param record
     * @throws DbException
     */
    public FavoriteInfo(String record) throws DbException {
       super("FAVORITES", COLUMN_NAMES, COLUMN_TYPES, COLUMN_LENGTHS, record);
    }
}
