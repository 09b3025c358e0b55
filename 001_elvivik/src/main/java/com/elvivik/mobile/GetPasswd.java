/*
 * Decides whether a user needs a new password, has it generated and sent, and records the outcome.
 * Both trans methods read the validity window and the user's last issue time from the shared
 * properties file, then use PasswdAction to generate a password and PasswdSend to deliver it; the
 * password is saved only after the send succeeds. transPasswd writes the outcome code to the file
 * as <userID>_backFlag for getMessageFlag, while transPassword returns it.
 */
package com.elvivik.mobile;

import com.elvivik.io.GetProperties;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;

public class GetPasswd {
	private String userID = null;
	private String mobile = null;
	private int getPasswdFlag = 0;	//0第一次登录，1：得到密码失败后的再申请密码

	private static String PROPFILE = System.getProperty("catalina.home") + "/data/mobile.properties";
	private static String LOGFILE = System.getProperty("catalina.home") + "/logs/mobile.log";
	
    //申请密码
	public GetPasswd(String userID, int getPasswdFlag) {
		this.userID = userID;
		this.getPasswdFlag = getPasswdFlag;
	}
	
    //申请密码
	public GetPasswd(String userID, String mobile, int getPasswdFlag) {
		this.userID = userID;
		this.mobile = mobile;
		this.getPasswdFlag = getPasswdFlag;
	}
	
	//转发请求密码消息
	//backFlag -1:发送不成功，0：密码创建,1:已有密码，2:用户低次登录发送成功
	//backFlag -> <userID>_backFlag
	public void transPasswd() {
		int backFlag = 0;		
		Date today = new Date();
		Date passwdDate = new Date();
		long time = 0;
		int noStoredPasswd = 0 ;  //0 有密码，1 没有密码
		Properties prop;
		DateFormat df = DateFormat.getDateTimeInstance();
		
		try{
			GetProperties getProperties = new GetProperties();
			prop = getProperties.getProp(PROPFILE);
			if(prop!=null){
				// time is the validity window in milliseconds. If it is missing or not a number,
				// the block ends early with time 0, passwdDate equal to now and noStoredPasswd 0,
				// so no new password is sent on first login.
				time = Long.parseLong(prop.getProperty("time"));
			}
			if(prop.getProperty(userID+"_time")!=null && !prop.getProperty(userID+"_time").equals("")){
			  passwdDate = df.parse(prop.getProperty(userID+"_time"));
			}else{
			  noStoredPasswd = 1;
			}
		} catch(Exception e) {
	         Date log_Date = new Date();
	         DateFormat df_log = DateFormat.getDateTimeInstance();
	         String log= df_log.format(log_Date)+"GetPasswd.transPasswd Error:"+e.getMessage();
	         GetProperties getProp = new GetProperties();
	         getProp.fileSave(LOGFILE, log);
		}

		if(getPasswdFlag==0){
			// For example, time 300000 and an issue ten minutes ago give 600000 minus 300000,
			// which is positive, so a new password is sent; a still-valid one is left in place
			// with code 1.
			if((today.getTime()-passwdDate.getTime()-time)>0||noStoredPasswd==1){
				PasswdAction passwdAction = new PasswdAction(userID);
				PasswdSend passwdSend = new PasswdSend(passwdAction.getPasswd(),mobile);
				passwdSend.msgSend();
				// Saving only after a successful send leaves the stored digest and time untouched
				// when delivery fails.
				if(passwdSend.getSuccessFlag()==0){backFlag = -1;}else{backFlag = 0;passwdAction.passwdSave();}
			}else{backFlag = 1;}
		}else{
			// Any nonzero getPasswdFlag skips the age check and always sends a fresh password.
			PasswdAction passwdAction = new PasswdAction(userID);
			PasswdSend passwdSend = new PasswdSend(passwdAction.getPasswd(),mobile);
			passwdSend.msgSend();
			if(passwdSend.getSuccessFlag()==0){backFlag = -1;}else{backFlag = 2;passwdAction.passwdSave();}
		}
		
        try{
            Properties pr;
            GetProperties pt = new GetProperties();
            // The file is read again because passwdSave may have just rewritten it. store replaces
            // the whole file, so reusing the earlier copy would drop the new password entries.
            pr = pt.getProp(PROPFILE);
            pr.setProperty(userID+"_backFlag",Integer.toString(backFlag));
            pr.store(new FileOutputStream(PROPFILE), null);
        }catch(FileNotFoundException e){
            e.printStackTrace();
        }catch(IOException e){
            e.printStackTrace();
        }
	}

	/**
	 * Makes the same decision as transPasswd, but the code is returned rather than stored, and the
	 * file is read only on the first-login path.
	 */
	public int transPassword() {
		//1:已有密码，2:用户低次登录发送成功
		int backFlag = 0;
		if(getPasswdFlag==0){
			Date today = new Date();
			Date passwdDate = new Date();
			long time = 0;
			int noStoredPasswd = 0 ;  //0 有密码，1 没有密码
			Properties prop;
			DateFormat df = DateFormat.getDateTimeInstance();
			
			try{
				GetProperties getProperties = new GetProperties();
				prop = getProperties.getProp(PROPFILE);
				if(prop!=null){
					time = Long.parseLong(prop.getProperty("time"));
				}
				if(prop.getProperty(userID+"_time")!=null && !prop.getProperty(userID+"_time").equals("")){
				  passwdDate = df.parse(prop.getProperty(userID+"_time"));
				}else{
				  noStoredPasswd = 1;
				}
			} catch(Exception e) {
		         Date log_Date = new Date();
		         DateFormat df_log = DateFormat.getDateTimeInstance();
		         String log= df_log.format(log_Date)+"GetPasswd.transPasswd Error:"+e.getMessage();
		         GetProperties getProp = new GetProperties();
		         getProp.fileSave(LOGFILE, log);
			}
	
			System.out.println("userID--------->"+userID);
			System.out.println("mobile--------->"+mobile);
			System.out.println(passwdDate);
			System.out.println(today);
			if((today.getTime()-passwdDate.getTime()-time)>0||noStoredPasswd==1){
				PasswdAction passwdAction = new PasswdAction(userID);
				PasswdSend passwdSend = new PasswdSend(passwdAction.getPasswd(),mobile);
				passwdSend.msgSend();
				if(passwdSend.getSuccessFlag()==0){backFlag = -1;}else{backFlag = 0;passwdAction.passwdSave();}
			}else{backFlag = 1;}

		}else{
			PasswdAction passwdAction = new PasswdAction(userID);
			PasswdSend passwdSend = new PasswdSend(passwdAction.getPasswd(),mobile);
			passwdSend.msgSend();
			if(passwdSend.getSuccessFlag()==0){backFlag = -1;}else{backFlag = 2;passwdAction.passwdSave();}
		}
		return backFlag;
	}
	
	/**
	 * Returns 0 when no code is stored or the stored code is not a number, which is the same value
	 * as a newly created password.
	 */
	public int getMessageFlag() {
		int messageFlag = 0;
		Properties prop;
		GetProperties getProperties = new GetProperties();
		prop = getProperties.getProp(PROPFILE);

		try{
			if(prop.getProperty(userID+"_backFlag")!=null){
				String strBackFlag = prop.getProperty(userID+"_backFlag").trim();
				messageFlag = Integer.parseInt(strBackFlag);
			}
		}catch (NumberFormatException e) {
			e.printStackTrace();
		}
		
		return messageFlag;
	}
}
