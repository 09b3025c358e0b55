package com.zaldavex.vps.util.db;

import java.io.Serializable;
import java.sql.ResultSet;

/**
 * class SequenceInfo
 *
 * 
 */
public class SequenceInfo extends Row implements Serializable {
   /**
	 * serial version id.
	 */
	private static final long serialVersionUID = 4448645837408545087L;
	
	/**
    * column index constant
    */
   public static final int COL_SEQUENCE_ID   = 0;
   
   
   /**
    * table metadata
    */
   private final static String[] COLUMN_NAMES = {
         "SEQUENCE_ID"};


    //type: Int(1), Float(2), String(3), Date(4)         
    private final static byte[] COLUMN_TYPES = {
         TYPE_INT};
    
    /**
     * setValue keeps at most 13 characters, though an int never needs more than 11, as in
     * -2147483648.
     */
    private final static short[] COLUMN_LENGTHS = {
       	13};

    /**
     * constructor for empty SequenceInfo
     */
    public SequenceInfo() throws DbException {
       super("SEQUENCE", COLUMN_NAMES, COLUMN_TYPES, COLUMN_LENGTHS, ""); 
    }
    
    /**
     * constructor by ResultSet
     * 
     * @param rs
     * @throws DbException
     */
    public SequenceInfo(ResultSet rs) throws DbException {
       // SEQUENCE_ID is read with getInt, so a NULL value becomes "0".
       super("SEQUENCE", COLUMN_NAMES, COLUMN_TYPES, COLUMN_LENGTHS, rs);
    }
    
    /**
     * constructor by record string
     * 
     * @param record
     * @throws DbException
     */
    public SequenceInfo(String record) throws DbException {
       // A non-numeric record value raises DbException because the column is TYPE_INT.
       super("SEQUENCE", COLUMN_NAMES, COLUMN_TYPES, COLUMN_LENGTHS, record);
    }
}
