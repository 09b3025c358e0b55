/*
 * Delivers a password to a mobile number through one of three channels chosen from the shared
 * properties file. msgSend first loads the server address, port, Sms_flag, validity window and
 * service credentials. For Sms_flag 1 it hands a text message to SmsGateway, for 2 to SmsService,
 * and otherwise it sends a raw UDP datagram. The result is left in successFlag for the caller to
 * read.
 */
package com.elvivik.mobile;

import com.elvivik.io.GetProperties;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;

public class PasswdSend {
	private String passwd = null;
	private String mobileServer_ip = null;
	private int mobileServer_port;
	private String mobile = null;
	private int smsFlag = 0;
	private int availTime = 0; // 密码有效时间，单位毫秒
	
	private static String PROPFILE = System.getProperty("catalina.home") + "/data/mobile.properties";
	private static String LOGFILE = System.getProperty("catalina.home") + "/logs/mobile.log";
	
	private String smsUserID = null;
	private String smsServicePasswd = null;
	//是否发送成功标志，1：成功，0：失败
	private int successFlag = 0;
	
	public PasswdSend(String passwd, String mobile) {
		this.passwd = passwd;
		this.mobile = mobile;
	}
	
	/**
	 * Keys are parsed in order, so a failure stops at that key and later fields keep their
	 * defaults. For example, a missing MobileServer_port leaves smsFlag 0, which routes msgSend to
	 * the UDP branch.
	 */
	private void getUDPInfo(String propertiesFile) {
		Properties  prop;
		try {
			GetProperties getProperties = new GetProperties();
			prop = getProperties.getProp(propertiesFile);
			if(prop!=null){
				mobileServer_ip = prop.getProperty("MobileServer_IP");
				mobileServer_port = Integer.parseInt(prop.getProperty("MobileServer_port"));
				smsFlag = Integer.parseInt(prop.getProperty("Sms_flag"));
				availTime = Integer.parseInt(prop.getProperty("time"));
				smsUserID = prop.getProperty("sms_ID");
				smsServicePasswd = prop.getProperty("sms_passwd");
			}
		} catch(Exception e) {
	         Date log_Date = new Date();
	         DateFormat df_log = DateFormat.getDateTimeInstance();
	         String log= df_log.format(log_Date)+" PasswdSend.getUDPInfo Error:"+e.getMessage();
	         GetProperties getProp = new GetProperties();
	         getProp.fileSave(LOGFILE, log);
		}
	}
	
	public void msgSend() {
		getUDPInfo(PROPFILE);
		// Whole minutes by integer division; for example, 90000 ms gives 1.
		int availM = availTime/60000;
		if(smsFlag==1){
			// The passwd field is replaced by the full message text, and that text is what the
			// gateway receives.
			passwd = "您的密码是"+passwd+"，该密码在"+availM+"分钟内登录有效，谢谢！";
			SmsGateway sms = new SmsGateway(mobile,passwd,LOGFILE, mobileServer_ip, mobileServer_port);
			successFlag = sms.smsSend();
		}else if(smsFlag ==2){   //短信服务商
			passwd = "您的密码是"+passwd+"，该密码在"+availM+"分钟内登录有效，谢谢！";
			SmsService smsService = new SmsService(smsUserID,smsServicePasswd,mobile,passwd,LOGFILE);
			successFlag = smsService.smsSend(); 
		}else{
			try {
				//使用UDP socket传递消息； 发送消息格式为：<mobile>/<passwd>	
				InetAddress ip = InetAddress.getByName(mobileServer_ip);
				DatagramSocket UDP = new DatagramSocket();
				DatagramPacket request = new DatagramPacket((mobile+"/"+passwd).getBytes(), (mobile+"/"+passwd).getBytes().length,ip,mobileServer_port);
				try {
					UDP.send(request);
					// Success here means only that the datagram left the socket; no reply is
					// awaited.
					successFlag = 1;
				} finally {
					UDP.close();
				}
			} catch(Exception e) {
		         Date log_Date = new Date();
		         DateFormat df_log = DateFormat.getDateTimeInstance();
		         String log= df_log.format(log_Date)+" PasswdSend.msgSend Error:"+e.getMessage();
		         GetProperties getProp = new GetProperties();
		         getProp.fileSave(LOGFILE, log);
			}
		}
	}

	public int getSuccessFlag() {
		return successFlag;
	}

	public void setSuccessFlag(int successFlag) {
		this.successFlag = successFlag;
	}
}
