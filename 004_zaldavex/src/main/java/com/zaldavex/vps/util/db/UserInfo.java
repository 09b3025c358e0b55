/*
 * Models one USERS row of 21 columns, every one CHAR, held as strings in Row. The index constants
 * pick columns for get(int) and set(int), and the short string constants are one-character codes
 * defined alongside them.
 */
package com.zaldavex.vps.util.db;

import java.io.Serializable;
import java.sql.ResultSet;

public class UserInfo extends Row implements Serializable {
    private static final long serialVersionUID = -1917365316493034226L;
    
    
    // user type
    public static final String CUSTOM_USER = "0";
    /**
     * A one-character code like these passes set's truncation unchanged, even in a column of width
     * 1 such as USER_TYPE.
     */
    public static final String DB_USER = "1";
    public static final String AD_USER = "2";
    public static final String LDAP_USER = "3";
    public static final String RADIUS_USER = "4";
    public static final String RSA_USER = "5";
    
    // user relative type
    public static final String MASTER_USER_TYPE = "1";
    public static final String SUBUSER_TYPE = "2";

    // column indexes
    public static final int USER_NO = 0; 
    /**
     * get(String) matches names without regard to case, so get("user_id") returns the same value
     * as get(USER_ID).
     */
    public static final int USER_ID = 1;
    public static final int PASSWORD = 2;
    public static final int LAST_NAME = 3;
    public static final int FIRST_NAME = 4;
    public static final int MIDDLE_NAME = 5;
    public static final int EMAIL = 6;
    public static final int PHONE = 7;
    public static final int EXPIRATION = 8;
    public static final int QUESTION = 9;
    public static final int ANSWER = 10;
    public static final int USER_TYPE = 11;
    public static final int AUTH_TYPE = 12;
    public static final int MASTER_USER = 13;
    public static final int USER_PRIVILEGES = 14;
    public static final int USER_SOURCE = 15;
    public static final int CERTIFICATE = 16;
    public static final int HARDWARE_BINDING = 17;
    public static final int ACTIVE = 18;
    public static final int CREATE_TIME = 19;
    public static final int MODIFY_TIME = 20;

    private static final String COL_NAME[] = {
            "USER_NO", "USER_ID", "PASSWORD", "LAST_NAME", "FIRST_NAME",
            "MIDDLE_NAME", "EMAIL", "PHONE", "EXPIRATION", "QUESTION",
            "ANSWER", "USER_TYPE", "AUTH_TYPE", "MASTER_USER", "USER_PRIVILEGES",
            "USER_SOURCE", "CERTIFICATE", "HARDWARE_BINDING", "ACTIVE", "CREATE_TIME", "MODIFY_TIME"
    };
    /**
     * With no INT or FLOAT column, prepareInsert binds all 21 values with setString, and the
     * string constructor applies no numeric check.
     */
    private static final byte COL_TYPE[] = {
            Row.CHAR, Row.CHAR, Row.CHAR, Row.CHAR, Row.CHAR,
            Row.CHAR, Row.CHAR, Row.CHAR, Row.CHAR, Row.CHAR,
            Row.CHAR, Row.CHAR, Row.CHAR, Row.CHAR, Row.CHAR,
            Row.CHAR, Row.CHAR, Row.CHAR, Row.CHAR, Row.CHAR, Row.CHAR
    };
    /**
     * set cuts longer input to these character counts, so a 60-character PASSWORD keeps its first
     * 50 and CERTIFICATE holds up to 4000.
     */
    private static final short COL_LEN[] = {
        20, 20, 50, 200, 20, 
        20, 80, 20, 20, 80, 
        80, 1, 1, 20, 1, 
        1, 4000, 1, 1, 20, 20        
    };

    public UserInfo() throws DbException {
        super("USERS", COL_NAME, COL_TYPE, COL_LEN, "");
    }
    public UserInfo(ResultSet rs) throws DbException  {
            super("USERS", COL_NAME, COL_TYPE, COL_LEN, rs);
    }
    /**
     * In text from toString, commas, carriage returns and line feeds inside a value are escaped to
     * control characters, so a multi-line ANSWER round-trips intact.
     */
    public UserInfo(String data) throws DbException  { // "," delimiter
            super("USERS", COL_NAME, COL_TYPE, COL_LEN, data);
    }
}
