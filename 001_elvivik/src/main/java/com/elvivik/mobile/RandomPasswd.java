package com.elvivik.mobile;

import java.security.SecureRandom;

public class RandomPasswd {
	private static final int LENGTH = 6;	//短信密码位数
	private static SecureRandom random = new SecureRandom();

	//生成随机数字密码
	public static String getPasswd() {
		StringBuffer passwd = new StringBuffer();
		for(int i=0;i<LENGTH;i++){
			passwd.append(random.nextInt(10));
		}
		return passwd.toString();
	}
}
