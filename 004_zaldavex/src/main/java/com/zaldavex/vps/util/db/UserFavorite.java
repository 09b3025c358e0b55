/*
 * Pairs a user id with a favorite id as one USER_FAVORITE row, both CHAR strings of up to 20
 * characters.
 */
package com.zaldavex.vps.util.db;

import java.io.Serializable;
import java.sql.ResultSet;

public class UserFavorite extends Row implements Serializable {
    private static final long serialVersionUID = 246241453514968486L;

    public static final int USER_ID = 0;
    public static final int FAVORITE_ID = 1;

    private static final String COL_NAME[] = {
            "USER_ID", "FAVORITE_ID"
    };
    private static final byte COL_TYPE[] = {
            Row.CHAR, Row.CHAR
    };
    private static final short COL_LEN[] = {
            20, 20
    };

    /**
     * An empty data string leaves both fields as "". new UserFavorite("u1,f9,") sets USER_ID to
     * "u1" and FAVORITE_ID to "f9", which is the text toString produces.
     */
    public UserFavorite() throws DbException {
        super("USER_FAVORITE", COL_NAME, COL_TYPE, COL_LEN, "");
    }
        public UserFavorite(ResultSet rs) throws DbException  {
                super("USER_FAVORITE", COL_NAME, COL_TYPE, COL_LEN, rs);
        }
        public UserFavorite(String data) throws DbException  {
                super("USER_FAVORITE", COL_NAME, COL_TYPE, COL_LEN, data);
        }
}
