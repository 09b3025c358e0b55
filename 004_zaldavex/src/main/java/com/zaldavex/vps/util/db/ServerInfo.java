/*
 * Describes one SERVERS row of eleven columns, each held as a string in Row. A row is filled from
 * a ResultSet by position or from comma-joined text, and it is written out through getInsertSql
 * and prepareInsert.
 */
package com.zaldavex.vps.util.db;

import java.io.Serializable;
import java.sql.ResultSet;

public class ServerInfo extends Row implements Serializable {
    private static final long serialVersionUID = -4064055301546581326L;

    public static final int SERVER_ID = 0;
    public static final int SERVER_NAME = 1;
    public static final int SERVER_TYPE = 2;
    public static final int SERVER_DESC = 3;
    public static final int SERVER_URL = 4;
    public static final int SERVER_PORT = 5;
    public static final int SERVER_URI = 6;
    public static final int SERVER_KEY = 7;
    public static final int PUBLIC_ACCESS = 8;
    public static final int STATUS = 9;
    public static final int EXTRA_INFO = 10;
    

    private static final String COL_NAME[] = {
    	"SERVER_ID", "SERVER_NAME", "SERVER_TYPE", "SERVER_DESC", "SERVER_URL",
    	"SERVER_PORT", "SERVER_URI", "SERVER_KEY", "PUBLIC_ACCESS", "STATUS", "EXTRA_INFO"
    };
    /**
     * SERVER_PORT is the only INT column, so prepareInsert binds it with setInt after
     * Integer.parseInt, while every other column is bound with setString.
     */
    private static final byte COL_TYPE[] = {
    	Row.CHAR, Row.CHAR, Row.CHAR, Row.CHAR, Row.CHAR,
    	Row.INT, Row.CHAR, Row.CHAR, Row.CHAR, Row.CHAR, Row.CHAR
    };
    /**
     * set cuts longer input to these character counts, so set(PUBLIC_ACCESS, "yes") stores "y" and
     * EXTRA_INFO keeps at most 2000 characters.
     */
    private static final short COL_LEN[] = {
    	20, 50, 20, 250, 250, 10, 250, 64, 1, 1, 2000
    };

    public ServerInfo() throws DbException {
        super("SERVERS", COL_NAME, COL_TYPE, COL_LEN, "");
    }
        public ServerInfo(ResultSet rs) throws DbException  {
                super("SERVERS", COL_NAME, COL_TYPE, COL_LEN, rs);
        }
        public ServerInfo(String data) throws DbException  {
                super("SERVERS", COL_NAME, COL_TYPE, COL_LEN, data);
        }
}
