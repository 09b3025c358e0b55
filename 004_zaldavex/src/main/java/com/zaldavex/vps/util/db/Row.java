package com.zaldavex.vps.util.db;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.StringTokenizer;

public abstract class Row implements Serializable {
    private static final long serialVersionUID = 2208883187736867479L;
    
    public static final byte INT = 1;
    public static final byte FLOAT = 2;
    public static final byte CHAR = 3;
    public static final byte DATE = 4;

    protected String tableName;
    protected String[] columnName;
    protected byte[] columnType;
    protected short[] columnLen;
    protected String[] data;

    public Row() {
    }

    protected Row(
            String tableName, String[] columnName, byte[] columnType,
            short[] columnLen, ResultSet rs) throws DbException {
        this.tableName = tableName;
        this.columnName = columnName;
        this.columnType = columnType;
        this.columnLen = columnLen;
        this.data = new String[columnName.length];
        try {
            for (int i = 0; i < columnName.length; i++) {
                switch (columnType[i]) {
                case INT:
                    data[i] = "" + rs.getInt(i + 1);
                    break;
                case FLOAT:
                    data[i] = "" + rs.getFloat(i + 1);
                    break;
                case CHAR:
                	try {
						byte[] bytes = rs.getBytes(i + 1);
						if(bytes != null) {
							data[i] = new String(bytes, "UTF-8");
						}else {
							data[i] = "";
						}
					} catch (UnsupportedEncodingException e) {
						// UTF-8 is always available
					}
                    break;
                case DATE:
                    Timestamp ts = rs.getTimestamp(i + 1);
                    data[i] = ts == null ? "" : "" + ts.getTime();
                    break;
                default:
                    throw new SQLException("Invalid data Format!");
                }
            }
        }
        catch (SQLException e) {
            throw new DbException("Invalid data Format!");
        }
    }

    protected Row(
            String tableName, String[] columnName, byte[] columnType,
            short[] columnLen, String data) throws DbException {
        this.tableName = tableName;
        this.columnName = columnName;
        this.columnType = columnType;
        this.columnLen = columnLen;
        setData(data);
    }

    // fills the columns from a "," separated string as produced by toString()
    public void setData(String dataStr) throws DbException {
        data = new String[columnName.length];
        for (int i =0; i < data.length; i++) {
        	data[i] = "";
        }
    	if ((dataStr == null) || (dataStr.length() == 0)) {
            return;
        }
        StringTokenizer st = new StringTokenizer(dataStr, ",", true);
        int num = 0;
        while (st.hasMoreElements()) {
            String token = st.nextToken();
            if (token.equals(",")) {
                num++;
                continue;
            }
            if (num >= columnName.length) {
                break;
            }
            data[num] = decode(token);
            
            
            try {
                switch (columnType[num]) {
                case INT:
                    Integer.parseInt(data[num]);
                    break;
                case FLOAT:
                    Float.parseFloat(data[num]);
                    break;
                case CHAR:
                	try {
						data[num] =  new String(data[num].getBytes("ISO-8859-1"),"UTF-8");
					} catch (Exception e) {
						e.printStackTrace();
					}
                }
            }
            catch (NumberFormatException e) {
                throw new DbException("Invalid data Format!");
            }
            
        }
    }


    public String get(int num) {
        return data[num];
    }

    public String get(String name) {
        int num = indexOf(name);
        return data[num];
    }

    public int indexOf(String name) {
        int i;
        for (i = 0; i < columnName.length; i++) {
            if (columnName[i].equalsIgnoreCase(name)) {
                break;
            }
        }
        return i;
    }

    public void set(int num, String str) {
        if (str == null) {
            data[num] = "";
            return;
        }
        if (str.length() > columnLen[num]) {
            str = str.substring(0, columnLen[num]);
        }
		try {
			data[num] = new String(str.getBytes("ISO-8859-1"),"GBK");
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    public void set(String name, String str) {
        int i = indexOf(name);
        set(i, str);
    }

    public String getInsertSql() {
        StringBuffer sb = new StringBuffer("INSERT INTO ");
        sb.append(tableName);
        sb.append(" (");
        for (int i = 0; i < columnName.length; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(columnName[i]);
        }
        sb.append(") VALUES (?");
        for (int i = 0; i < columnName.length - 1; i++) {
            sb.append(",?");
        }
        sb.append(")");
        return sb.toString();
    }

    public void prepareInsert(PreparedStatement ps) throws SQLException {
        for (int i = 0; i < data.length; i++) {
            switch (columnType[i]) {
            case INT:
                ps.setInt(i + 1, Integer.parseInt(data[i]));
                break;
            case FLOAT:
                ps.setFloat(i + 1, Float.parseFloat(data[i]));
                break;
            default:
                ps.setString(i + 1, data[i]);
            }
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(258);
        for (int num = 0; num < columnName.length; num++) {
            sb.append(encode(data[num])).append(",");
        }
        return sb.toString();
    }

    private String encode(String str) {
        if (str == null) {
            return "";
        }
        return new String(str.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1)
                .replaceAll("\r", "\001").replaceAll("\n", "\002").replaceAll(",", "\003");
    }

    private String decode(String str) {
        if (str == null) {
            return "";
        }
        return str.replaceAll("\\u0001", "\r").replaceAll("\\u0002", "\n")
                .replaceAll("\\u0003", ",");
    }
}
