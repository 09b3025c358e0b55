package com.elvivik.mobile;

import com.zaldavex.io.IoHelper;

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
		return IoHelper.toHexString(digest);
	}
}
