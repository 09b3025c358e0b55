package com.elvivik.mobile;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PasswdDigest {
	private String passwd = null;

	public PasswdDigest(String passwd) {
		this.passwd = passwd;
	}

	//密码摘要，十六进制字符串
	public String getDigestStr() throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(passwd.getBytes());
		StringBuffer str = new StringBuffer();
		for(int i=0;i<digest.length;i++){
			str.append(Integer.toHexString((digest[i] & 0xff) | 0x100).substring(1));
		}
		return str.toString();
	}
}
