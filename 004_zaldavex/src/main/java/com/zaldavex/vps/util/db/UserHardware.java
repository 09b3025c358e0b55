/*
 * Holds one USER_HARDWARE row that ties a user number to a hardware id, with a status and a
 * creation time, all four kept as CHAR strings.
 */
package com.zaldavex.vps.util.db;

import java.io.Serializable;
import java.sql.ResultSet;

public class UserHardware extends Row implements Serializable {
    private static final long serialVersionUID = 2037599484063009105L;

    public static final int USER_NO = 0;
    public static final int HARDWARE_ID = 1;
    public static final int STATUS = 2;
    public static final int CREATE_TIME = 3;
    
    /**
     * Both values are one character long, so either passes unchanged through set's truncation even
     * in STATUS, whose width is 1.
     */
    public static final String UNASSIGNED = "1";
    public static final String ASSIGNED = "2";

    private static final String COL_NAME[] = {
    	"USER_NO", "HARDWARE_ID", "STATUS", "CREATE_TIME"
    };
    private static final byte COL_TYPE[] = {
    	Row.CHAR, Row.CHAR, Row.CHAR, Row.CHAR
    };
    private static final short COL_LEN[] = {
    	20, 40, 1, 20
    };

    public UserHardware() throws DbException {
        super("USER_HARDWARE", COL_NAME, COL_TYPE, COL_LEN, "");
    }
    
    public UserHardware(ResultSet rs) throws DbException {
    	super("USER_HARDWARE", COL_NAME, COL_TYPE, COL_LEN, rs);
    }
	/**
	 * Fields missing from the text stay "", so "7,hw1" fills USER_NO and HARDWARE_ID and leaves
	 * STATUS and CREATE_TIME empty.
	 */
	public UserHardware(String data) throws DbException  { // "," delimiter
		super("USER_HARDWARE", COL_NAME, COL_TYPE, COL_LEN, data);
	}
}
