/*
 * Wraps the one-column SEQUENCE table as a Row whose single value is an INT held as a string.
 */
package com.zaldavex.vps.util.db;

import java.io.Serializable;
import java.sql.ResultSet;

public class SequenceInfo extends Row implements Serializable {
    private static final long serialVersionUID = 4448645837408545087L;

    public static final int SEQUENCE_ID = 0;

    private static final String COL_NAME[] = {
            "SEQUENCE_ID"
    };
    /**
     * Because the column is INT, the string constructor runs Integer.parseInt on a parsed value
     * and turns a failure into a DbException: "42" is accepted, "4x" is not.
     */
    private static final byte COL_TYPE[] = {
            Row.INT
    };
    private static final short COL_LEN[] = {
            13
    };

    public SequenceInfo() throws DbException {
        super("SEQUENCE", COL_NAME, COL_TYPE, COL_LEN, "");
    }
        public SequenceInfo(ResultSet rs) throws DbException  {
                super("SEQUENCE", COL_NAME, COL_TYPE, COL_LEN, rs);
        }
        public SequenceInfo(String data) throws DbException  {
                super("SEQUENCE", COL_NAME, COL_TYPE, COL_LEN, data);
        }
}
