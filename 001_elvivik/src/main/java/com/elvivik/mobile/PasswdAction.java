/*
 * Generates, stores and checks a user's password against the shared properties file. A new
 * instance either draws a random password or takes one supplied by the caller. passwdSave writes
 * that password's digest and the current time under <userID>_passwd and <userID>_time. passwdOK
 * later compares the instance password's digest with that entry, as long as the global time window
 * has not passed. Only digests reach the file; the plain password stays in the instance for
 * sending.
 */
package com.elvivik.mobile;

import com.elvivik.io.GetProperties;

import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;

public class PasswdAction {
	private String userID;
	private String passwd;
	private static String PROPFILE = System.getProperty("catalina.home") + "/data/mobile.properties";
	private static String LOGFILE = System.getProperty("catalina.home") + "/logs/mobile.log";

	public PasswdAction(String userID,String passwd) {
		this.userID = userID;
		this.passwd = passwd;
	}

	public PasswdAction(String userID) {
		this.userID = userID;
		this.passwd = RandomPasswd.getPasswd();
	}
	
	public String getPasswd(){
		return this.passwd;
	}
	
	/**
	 * Returns an empty string after logging when computing the digest throws.
	 */
	private String passwdDigest() {
		String str_passwdDigest = "";
		PasswdDigest passwdDigest = new PasswdDigest(passwd);
		try{
	        str_passwdDigest = passwdDigest.getDigestStr();
		}catch(Exception e) {
	         Date log_Date = new Date();
	         DateFormat df_log = DateFormat.getDateTimeInstance();
	         String log= df_log.format(log_Date)+" PasswdAction.passwdDigest Error:"+e.getMessage();
	         GetProperties getProp = new GetProperties();
	         getProp.fileSave(LOGFILE, log);
			}
			return str_passwdDigest; 
	}
	
	/**
	 * Returns the stored digest, issue time and window in slots 0 to 2; a slot is null when its
	 * key is absent.
	 */
	public String[] getUserInfo(){
		String[] userInfo = new String[3];
		Properties prop;
		
		try{
			GetProperties getProperties = new GetProperties();
			prop = getProperties.getProp(PROPFILE);
			if(prop!=null){
				userInfo[0] = prop.getProperty(userID+"_passwd");
				userInfo[1] = prop.getProperty(userID+"_time");
				userInfo[2] = prop.getProperty("time");
			}
		} catch(Exception e) {
	         Date log_Date = new Date();
	         DateFormat df_log = DateFormat.getDateTimeInstance();
	         String log= df_log.format(log_Date)+" PasswdAction.getUserInfo Error:"+e.getMessage();
	         GetProperties getProp = new GetProperties();
	         getProp.fileSave(LOGFILE, log);
		}
		return userInfo;
	}
	
	public boolean passwdOK() {
		boolean OK = false;
		String[] userInfo = getUserInfo();
		Date today = new Date();
		Date passwd_Date;
		DateFormat df = DateFormat.getDateTimeInstance();
		
		try{
			passwd_Date = df.parse(userInfo[1]);
    		int time = Integer.parseInt(userInfo[2]);
    		long elapsed = today.getTime()- passwd_Date.getTime();
    		// Expiry is checked before the digest, so window 300000 and an issue 400000 ms ago
    		// fail even with the right password. A missing entry makes this block throw, which
    		// also yields false.
    		if(elapsed>time){
    			OK = false; 
    		}else{
    			if(userInfo[0].equals(passwdDigest())){
    				OK = true;
    			}	
    		}
		} catch(Exception e) {
			OK = false;
	         Date log_Date = new Date();
	         DateFormat df_log = DateFormat.getDateTimeInstance();
	         String log= df_log.format(log_Date)+" PasswdAction.passwdOK Error:"+e.getMessage();
	         GetProperties getProp = new GetProperties();
	         getProp.fileSave(LOGFILE, log);
		}
		return OK;
		
	}

	/**
	 * The time is formatted with the same default date-time format that GetPasswd parses, so both
	 * must run under the same default locale.
	 */
	public void passwdSave() {
		String time = "";
		Date today = new Date();
		DateFormat df = DateFormat.getDateTimeInstance();
		
		try{
			time = df.format(today);
		} catch(Exception e) {
	         Date log_Date = new Date();
	         DateFormat df_log = DateFormat.getDateTimeInstance();
	         String log= df_log.format(log_Date)+" PasswdAction.passwdSave.time Error:"+e.getMessage();
	         GetProperties getProp = new GetProperties();
	         getProp.fileSave(LOGFILE, log);
			}
			
		Properties prop;
		try {
			GetProperties getProperties = new GetProperties();
			// Reading the file first and storing it back keeps every other user's entries, since
			// store rewrites the whole file.
			prop = getProperties.getProp(PROPFILE);
			prop.setProperty(userID+"_passwd",passwdDigest());
			prop.setProperty(userID+"_time",time);
			prop.store(new FileOutputStream(PROPFILE), null);
		} catch(Exception e) {
	         Date log_Date = new Date();
	         DateFormat df_log = DateFormat.getDateTimeInstance();
	         String log= df_log.format(log_Date)+" PasswdAction.passwdSave Error:"+e.getMessage();
	         GetProperties getProp = new GetProperties();
	         getProp.fileSave(LOGFILE, log);
		}
				
	}

	
}
