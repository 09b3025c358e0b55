/*
 * Submits a text message by inserting a row into the tbl_SMToSend table of a SQL Server database
 * reached over JDBC. smsSend returns 1 when the insert completes and 0 on any failure, which it
 * appends to the given log file through its own fileSave.
 */
package com.elvivik.mobile;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

public class SmsGateway {

	/**
	 * The initial number is always replaced by the constructor.
	 */
	private String mobile = "13800000000";
	private String Content = null;
	private String mobileServer_ip = null;
	private int mobileServer_port;
	private String LOGFILE = null; 

	public SmsGateway(String mobile, String Content,String LOGFILE, String mobileServer_ip, int mobileServer_port) {
		this.Content = Content;   // 要发送的短信内容
		this.mobile = mobile; //接收短信的手机号
		this.mobileServer_ip = mobileServer_ip;
		this.mobileServer_port = mobileServer_port;
		this.LOGFILE = LOGFILE;
	}

	public static void fileSave(String file,String strAppend)
	{
		try{
			BufferedWriter out = new BufferedWriter(new FileWriter(file, true)); 
			out.write("\n"); // 多写一个换行
			out.write(strAppend); // 追加一条记录
			out.close();
		}catch(Exception ignorre){}
	}
		//是否发送成功，1：成功，0：失败
		public int smsSend(){
		try {
			// 使用MSSQL JDBC 驱动
			String url_SMSData = "jdbc:microsoft:sqlserver://"+mobileServer_ip+":"+mobileServer_port+";DatabaseName=DB_CustomSMS";
			System.out.println(url_SMSData);
			String user = "CustomSMS";
			String password = "<DB_PASSWORD>";
			//实例化JDBC驱动
			Class.forName("com.microsoft.jdbc.sqlserver.SQLServerDriver");
			//获取到连接
			Connection conn_SMSData = DriverManager.getConnection(url_SMSData, user, password);

			// 给服务器插入短信的sql语句
			String insertstr = "INSERT INTO tbl_SMToSend(Reserve2, NeedStateReport, SendTime, ServiceID, FeeCode, SubTime, MsgID, TryTimes, FeeType, SM_Content, DestAddr, OrgAddr, CreatorID)VALUES ('null', '0', '2005-1-1 12:00:00', 'EIES', '10', '2005-1-1 12:00:00', '', '0', '01', ?, ?, '0880000000000', '5002')";
			PreparedStatement stmt_SMSData = conn_SMSData.prepareStatement(insertstr, java.sql.ResultSet.TYPE_SCROLL_SENSITIVE, java.sql.ResultSet.CONCUR_UPDATABLE);
			// Only the message text and the destination number are bound as parameters; every
			// other column takes the fixed values written in the statement.
			stmt_SMSData.setString(1, Content);
			stmt_SMSData.setString(2, mobile);
			//执行语句，发送短信
			stmt_SMSData.execute(); // 发送短信
			
			// 关闭链接
			stmt_SMSData.close();
			conn_SMSData.close();
			return 1;
		} catch (Exception e) {
	         String log= "Error:"+e.getMessage();
	         fileSave(LOGFILE, log);
	         return 0;
		}
		}
		/**
		 * Manual test run with fixed arguments; the database host can be overridden through the
		 * MobileServer_IP system property.
		 */
		public static void main(String[] args) {
			SmsGateway sms = new SmsGateway("13800000000","测试","/root/mobile.log", System.getProperty("MobileServer_IP", "10.44.12.202"), 1433);
			sms.smsSend();
		}
	
}
