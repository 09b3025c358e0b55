/*
 * Submits a text message through an external SMS provider client and turns its reply into 1 for
 * success or 0 for failure, logging failures to the given file.
 */
package com.elvivik.mobile;

import com.chinasms.sms.Sender;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class SmsService {

	private String smsUserID = null;
	private String smsServicePasswd = null;
	private String mobile = "13800000000";
	private String content = null;
	private String logFile = null; 

	public SmsService(String smsUserID, String smsServicePasswd, String mobile, String content, String logFile) {
		this.smsUserID = smsUserID;
		this.smsServicePasswd = smsServicePasswd;
		this.mobile = mobile; //接收短信的手机号
		this.content = content;
		this.logFile = logFile;
	}

	public static void fileSave(String file,String strAppend) {
		try{
			BufferedWriter out = new BufferedWriter(new FileWriter(file, true)); 
			out.write("\n"); // 多写一个换行
			out.write(strAppend); // 追加一条记录
			out.close();
		}catch(Exception ignorre){}
	}
		public int smsSend(){
			// Success is the default, so a reply that is null or has fewer than three &-separated
			// fields counts as sent unless an exception was caught.
			int successFlag = 1;
			String msg =  null;
			try{
				Sender smsSender = new Sender(smsUserID,smsServicePasswd);
				msg = smsSender.singleSend(mobile, content, "示例公司");
			} catch (Exception e) {
				successFlag = 0;
				String log= "Error:"+e.getMessage();
				fileSave(logFile, log);
				System.out.println(log);
		        e.printStackTrace();
			}
			
			if (msg != null) {
	            String[] error = msg.split("&");
	            if (error != null && error.length >= 3) {
	            	if(error[0]!=null) {
		            	// The error number is the text of the first field after its first three
		            	// characters. For example, a first field of abc0 gives 0, which marks a
		            	// failure, while any other number keeps success.
		            	int errorID = Integer.parseInt(error[0].substring(3));
		            	if (errorID == 0) {
			            	fileSave(logFile, smsUserID+"发送不成功，具体信息："+error[1]+"错误编号ID："+error[2]);
			            	System.out.println(smsUserID+"发送不成功，具体信息："+error[1]+"错误编号ID："+error[2]);
			            	successFlag = 0;
			            }
	            	}
	            }
			}
			 
			return successFlag;
		}
		/**
		 * Manual test run with fixed arguments.
		 */
		public static void main(String[] args) {
			SmsService sms = new SmsService("<SMS_USER_ID>","<SMS_PASSWORD>","13800000000","短信测试","d:\\test.txt");
			sms.smsSend();
		}
	
}
