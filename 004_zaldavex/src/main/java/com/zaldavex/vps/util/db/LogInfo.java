/*
 * Maps rows of the LOGS table, five CHAR columns, onto Row, which keeps every value as a string at
 * the position given by the index constants below.
 */
package com.zaldavex.vps.util.db;

import java.io.Serializable;
import java.sql.ResultSet;

public class LogInfo extends Row implements Serializable {
    private static final long serialVersionUID = -898006198901522220L;

    public static final int USER_ID = 0;
    public static final int HOST_ID = 1;
    public static final int REMOTE_IP = 2;
    public static final int VISIT_TIME = 3;
    public static final int EVENT = 4;

    /**
     * COL_NAME, COL_TYPE and COL_LEN are parallel arrays, and each index constant must equal its
     * column's position, because get and set index the data array directly.
     */
    private static final String COL_NAME[] = {
    	"USER_ID", "HOST_ID", "REMOTE_IP", "VISIT_TIME", "EVENT"
    };
    private static final byte COL_TYPE[] = {
    	Row.CHAR, Row.CHAR, Row.CHAR, Row.CHAR, Row.CHAR
    };
    private static final short COL_LEN[] = {
    	20, 20, 20, 20, 100
    };

    public LogInfo() throws DbException {
        super("LOGS", COL_NAME, COL_TYPE, COL_LEN, "");
    }
    public LogInfo(ResultSet rs) throws DbException {
    	super("LOGS", COL_NAME, COL_TYPE, COL_LEN, rs);
    }
    public LogInfo(String data) throws DbException {
    	super("LOGS", COL_NAME, COL_TYPE, COL_LEN, data);
    }
}
