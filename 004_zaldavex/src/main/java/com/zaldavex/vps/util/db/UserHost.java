/*
 * Represents a USER_HOST row joining a user id to a host id, plus a MASTER_USER column, all held
 * as CHAR strings.
 */
package com.zaldavex.vps.util.db;

import java.io.Serializable;
import java.sql.ResultSet;

public class UserHost extends Row implements Serializable {
	private static final long serialVersionUID = -2342625144758612611L;

	public static final int USER_ID = 0;
	public static final int HOST_ID = 1;
	public static final int MASTER_USER = 2;
	
	/**
	 * Both are one-character strings, and set only truncates past 20 characters here, so either is
	 * stored as given.
	 */
	public static final String MASTER_USER_TYPE = "1";
	public static final String SUB_USER_TYPE = "2";
		
	private static final String COL_NAME[] = { "USER_ID", "HOST_ID", 
		"MASTER_USER" };

	/**
	 * All three columns are CHAR, so parsing text runs no numeric check.
	 */
	private static final byte COL_TYPE[] = { Row.CHAR, Row.CHAR, Row.CHAR };
	private static final short COL_LEN[] = { 20, 20, 20 };
    
	public UserHost() throws DbException {
        super("USER_HOST", COL_NAME, COL_TYPE, COL_LEN, "");
    }
    
	public UserHost(ResultSet rs) throws DbException {
    	super("USER_HOST", COL_NAME, COL_TYPE, COL_LEN, rs);
    }

	public UserHost(String data) throws DbException {
		super("USER_HOST", COL_NAME, COL_TYPE, COL_LEN, data);
	}
}
