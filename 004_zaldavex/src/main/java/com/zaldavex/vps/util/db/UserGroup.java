/*
 * Links a user id to a group id as one USER_GROUP row, both CHAR columns of 20 characters.
 */
package com.zaldavex.vps.util.db;

import java.io.Serializable;
import java.sql.ResultSet;

public class UserGroup extends Row implements Serializable {
    private static final long serialVersionUID = 246241453514968484L;

    public static final int USER_ID = 0;
    public static final int GROUP_ID = 1;

    private static final String COL_NAME[] = {
            "USER_ID", "GROUP_ID"
    };
    private static final byte COL_TYPE[] = {
            Row.CHAR, Row.CHAR
    };
    private static final short COL_LEN[] = {
            20, 20
    };

    public UserGroup() throws DbException {
        super("USER_GROUP", COL_NAME, COL_TYPE, COL_LEN, "");
    }
        /**
         * The ResultSet is read by column position, so the query must select USER_ID and then
         * GROUP_ID. A SQL NULL in either becomes "" rather than null.
         */
        public UserGroup(ResultSet rs) throws DbException  {
                super("USER_GROUP", COL_NAME, COL_TYPE, COL_LEN, rs);
        }
        public UserGroup(String data) throws DbException  {
                super("USER_GROUP", COL_NAME, COL_TYPE, COL_LEN, data);
        }
}
