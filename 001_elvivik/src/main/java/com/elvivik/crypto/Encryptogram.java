package com.elvivik.crypto;

import com.zaldavex.io.IoHelper;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class Encryptogram {

	//用客户密钥加密密码，结果为十六进制字符串
	public static String encryptOp(String plain, String key) throws Exception {
		byte[] keyBytes = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(keyBytes)));
		byte[] encrypted = cipher.doFinal(plain.getBytes("UTF-8"));
		return IoHelper.toHexString(encrypted);
	}

	//校验密码与保存的密文是否一致
	public static boolean checkPassword(String plain, String stored, String key) {
		try{
			return stored != null && encryptOp(plain, key).equals(stored.trim());
		}catch(Exception e){
			return false;
		}
	}
}
