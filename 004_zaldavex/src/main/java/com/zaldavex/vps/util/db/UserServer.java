/*
 * Stores one USER_SERVER row linking a user number to a server id, with SSO_USER and SSO_PWD
 * values, all four held as CHAR strings.
 */
package com.zaldavex.vps.util.db;

import java.io.Serializable;
import java.sql.ResultSet;

public class UserServer extends Row implements Serializable {
	private static final long serialVersionUID = 2984605116112709551L;
	
	public static final int USER_NO = 0;
	public static final int SERVER_ID = 1;
	public static final int SSO_USER = 2;
	public static final int SSO_PWD = 3;
	
    private static final String COL_NAME[] = {
        "USER_NO", "SERVER_ID", "SSO_USER", "SSO_PWD"
    };
    private static final byte COL_TYPE[] = {
        Row.CHAR, Row.CHAR, Row.CHAR, Row.CHAR
    };
    
    /**
     * Through set, SSO_USER and SSO_PWD accept up to 256 characters each and the two id columns up
     * to 20. Longer input is cut, not rejected.
     */
    private static final short COL_LEN[] = {
        20, 20, 256, 256
    };
    
	public UserServer() throws DbException {
		super("USER_SERVER", COL_NAME, COL_TYPE, COL_LEN, "");
	}

	public UserServer(ResultSet rs) throws DbException {
		super("USER_SERVER", COL_NAME, COL_TYPE, COL_LEN, rs);
	}

	public UserServer(String data) throws DbException {
		super("USER_SERVER", COL_NAME, COL_TYPE, COL_LEN, data);
	}
}
