/*
 * Loads a properties file into a Properties object and appends timestamped error records to a
 * shared log file. Every class in the mobile package reads its settings and per-user state through
 * getProp, and most of them log through fileSave.
 */
package com.elvivik.io;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;

public class GetProperties {

	private static String LOGFILE = System.getProperty("catalina.home") + "/logs/mobile.log";
	
	public Properties getProp(String propertiesFile) {
		Properties  prop = new Properties();
		try {
			InputStream File_Stream = new FileInputStream(propertiesFile);
			if(File_Stream!=null) {
				prop.load(File_Stream);
				File_Stream.close();
			}else {
		        Date log_Date = new Date();
		        DateFormat df_log = DateFormat.getDateTimeInstance();
		        String log= df_log.format(log_Date)+propertiesFile+" don't find";
		        GetProperties getProp = new GetProperties();
		        getProp.fileSave(LOGFILE, log);
			}
	 	}catch(IOException e){
	         Date log_Date = new Date();
	         DateFormat df_log = DateFormat.getDateTimeInstance();
	         String log= df_log.format(log_Date)+propertiesFile+" Open file is Error:"+e.getMessage();
	         GetProperties getProp = new GetProperties();
	         getProp.fileSave(LOGFILE, log);
	         // A missing file is logged and then yields an empty Properties, so callers see no
	         // keys. Only a file that exists but cannot be read ends with an exception.
	         if (new File(propertiesFile).exists()) {
	        	 throw new RuntimeException(propertiesFile + " could not be read", e);
	         }
	  	} 
		return prop; 
	}
	
	
	/**
	 * Opens in append mode, which creates the file if it is absent, and writes a newline before
	 * each record. Any failure is swallowed, so logging never disturbs the caller.
	 */
	public void fileSave(String file,String strAppend)
	{
		try{
			BufferedWriter out = new BufferedWriter(new FileWriter(file, true)); 
			out.write("\n"); // 多写一个换行
			out.write(strAppend); // 追加一条记录
			out.close();
		}catch(Exception ignorre){}
	}
	
}
