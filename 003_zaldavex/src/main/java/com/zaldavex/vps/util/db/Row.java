package com.zaldavex.vps.util.db;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.StringTokenizer;

/**
 * class Row
 *
 * 
 */
public abstract class Row implements Serializable {
   /**
	 * serial version id.
	 */
	private static final long serialVersionUID = 2208883187736867479L;
	
	/**
    * constants for data types
    */
   public static final byte TYPE_INT                   = 1;
   public static final byte TYPE_FLOAT                 = 2;
   public static final byte TYPE_STRING                = 3;
   public static final byte TYPE_TIMESTAMP             = 4;
   
   protected String tableName;
   protected String[] columnName;
   protected byte[] columnType;
   protected short[] columnLen;
   protected String[] data;
   
   public Row() {
   }
   
   protected Row(String tableName, String[] columnName, byte[] columnType, short[] columnLen, ResultSet rs) throws DbException{
      this.tableName = tableName;
      this.columnName = columnName;
      this.columnType = columnType;
      this.columnLen = columnLen;
      data = new String[columnName.length];
      try{
         for(int i = 0; i < columnName.length; i++){
            switch(columnType[i]){
               case TYPE_INT:
                  data[i] = "" + rs.getInt(i + 1);
                  break;
               case TYPE_FLOAT:
                  data[i] = "" + rs.getFloat(i + 1);
                  break;
               case TYPE_STRING:
                  try{
                     byte[] bytes = rs.getBytes(i + 1);
                     if(bytes != null){
                       data[i] = new String(bytes, "UTF-8");
                     }else{
                       data[i] = "";
                     }
                  }catch(UnsupportedEncodingException ex){} 
                  break;
               case TYPE_TIMESTAMP:
                  Timestamp timeStamp = rs.getTimestamp(i + 1);
                  data[i] = timeStamp == null ? "" : "" + timeStamp.getTime(); 
                  break;
               default:
                  throw new SQLException("Invalid data Format!");
            }
         }
      }catch(SQLException ex){
         throw new DbException("Invalid data Format!");
      }
   }
   protected Row(String tableName, String[] columnName, byte[] columnType, short[] columnLen, String record) throws DbException{
      this.tableName = tableName;
      this.columnName = columnName;
      this.columnType = columnType;
      this.columnLen = columnLen;
      parseRecord(record);
   }
   
   public void parseRecord(String record) throws DbException{
      data = new String[columnName.length];
      for(int i = 0; i < data.length; i++){
         data[i] = "";
      }
      if(record == null || record.length() == 0){
         return;
      }
      int col = 0;
      StringTokenizer st = new StringTokenizer(record, ",", true);
      while(st.hasMoreElements()){
         String strTmp = st.nextToken();
         if(strTmp.equals(",")){
            col++;
            continue;
         }
         if(col >= columnName.length){ //illegal record format
            return;
         }
         data[col] = decodeField(strTmp);
         try{
            switch(columnType[col]){
               case TYPE_INT:
                  Integer.parseInt(data[col]);
                  break;
               case TYPE_FLOAT:
                  Float.parseFloat(data[col]);
                  break;
               case TYPE_STRING:
                  try {
                     data[col] = new String(data[col].getBytes("ISO-8859-1"), "UTF-8");
                  } catch (Exception e1) {
                     e1.printStackTrace();
                  }
                  break;
               default:    //nothing
            }
         }catch(NumberFormatException ex){
            throw new DbException("Invalid data Format!");
         }
      }
   }
   
   public String getValue(int col){
      return data[col];
   }
   
   public String getValue(String strColumnName){
      int col = getColumnIndex(strColumnName);
      return data[col];
   }
   
   public int getColumnIndex(String strColumnName){
      int i = 0;
      for(i = 0; i < columnName.length; i++){
         if(columnName[i].equalsIgnoreCase(strColumnName)){
            return i;
         }
      }
      return i;
   }
   
   public void setValue(int col, String value){
      if(value == null){
         data[col] = "";
         return;
      }
      if(value.length() > columnLen[col]){
         value = value.substring(0, columnLen[col]);
      }
      try {
    	  data[col] = new String(value.getBytes("ISO-8859-1"), "GBK");
      } catch (Exception e) {
  		e.printStackTrace();
  	  }
   }
   
   public void setValue(String strColumnName, String value){
      int col = getColumnIndex(strColumnName);
      setValue(col, value);
   }
   
   
   
   public String buildInsertSql(){
      StringBuffer sql = new StringBuffer("INSERT INTO "); 
      sql.append(tableName);
      sql.append(" (");
      for(int i = 0; i < columnName.length; i++){
         if(i > 0){
            sql.append(",");
         } 
         sql.append(columnName[i]);
      }
      sql.append(") VALUES (?");
      for(int i = 0; i < columnName.length - 1; i++){
         sql.append(",?");
      }
      sql.append(")");
      return sql.toString();
   }
   
   public void bindParameters(PreparedStatement ps) throws SQLException {
      for(int i = 0; i < data.length; i++){
         switch(columnType[i]){
            case 1:
               ps.setInt(i+1, Integer.parseInt(data[i]));
               break;
            case 2:
               ps.setFloat(i+1, Float.parseFloat(data[i]));
               break;
            default:
               ps.setString(i+1, data[i]);  
         }
      }
   }
   
   public String toString(){
      StringBuffer sb = new StringBuffer(258);
      for(int i = 0; i < columnName.length; i++){
         sb.append(encodeField(data[i])).append(",");
      }
      return sb.toString();
   }
   
   private String encodeField(String str){
      if(str == null){
         return "";
      }
      return new String(str.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1).replaceAll("\r", "\u0001").replaceAll("\n", "\u0002").replaceAll(",", "\u0003");
   }
   
   private String decodeField(String str){
      if(str == null){
         return "";
      }
      return str.replaceAll("\\u0001", "\r").replaceAll("\\u0002", "\n").replaceAll("\\u0003", ",");
   }
   
}
