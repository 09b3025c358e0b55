/*
 * A Properties map of connection settings that turns into a single string and back. toString joins
 * entries as key=value with semicolons, converts them to ISO-8859-1 bytes, XORs them with an
 * Rc4Cipher keyed by fixedKey and passes the result to StreamUtil.encode; the string constructor
 * undoes those steps in reverse order. The ENCRYPT value, as ISO-8859-1 bytes, becomes the content
 * key.
 */
package com.zaldavex.httpsocket.util;

import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import com.zaldavex.util.StreamUtil;

public class ConnInfo extends Properties {
	public static final String PLUGIN_KEY = "PLUGIN";
	public static final String ENCRYPT_KEY = "ENCRYPT";
	public static final String RELAY_PORT_KEY = "RELAY_PORT";
	
	// placeholder key
	private byte[] fixedKey = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };		
	private byte[] contentKey;
	
	public ConnInfo() {
	}
	
	public ConnInfo(String str){		
		this();
		
		// A new cipher on each call starts the keystream at its beginning, matching the new cipher
		// in toString.
		Rc4Cipher cipher = new Rc4Cipher();
		cipher.initEncrypt(fixedKey);
		
		String decodeStr = null;

		try {
			byte[] decodeBytes = cipher.transformAll(StreamUtil.decode(str));
			decodeStr = new String(decodeBytes, "ISO-8859-1");
		} catch (Exception e) {
			e.printStackTrace();
		}

		StringTokenizer tok = new StringTokenizer(decodeStr , ";");
		
		while(tok.hasMoreTokens()){
			String propStr = tok.nextToken();
			int pos = propStr.indexOf('=');
			
			// pos > 0 skips tokens with no '=' or an empty name; only the first '=' splits, so
			// "A=b=c" gives A mapped to "b=c". Keys and values must not contain ';'.
			if(pos > 0){
				put(propStr.substring(0, pos), propStr.substring(pos + 1));
			}
		}
		
		String encryptStr = (String)get(ENCRYPT_KEY);

		if(encryptStr != null){
			try {
				contentKey = encryptStr.getBytes("ISO-8859-1");
			} catch (Exception ignore) {}			
		}
	}	
	
	public byte[] getContentKey(){
		return contentKey;
	}
	
	public String toString(){
		Rc4Cipher cipher = new Rc4Cipher();
		cipher.initEncrypt(fixedKey);		
		
		// Entries come out in hash table order, so the string may change between runs while still
		// decoding to the same map.
		Enumeration keys = keys();		
		StringBuffer outBuf = new StringBuffer();
		boolean isFirst = true;		
		
		while(keys.hasMoreElements()){
			String key = (String)keys.nextElement();
			String value = (String)get(key);
			
			if(isFirst == true)
				isFirst = false;
			else
				outBuf.append(";");
				
			outBuf.append(key);
			outBuf.append("=");
			outBuf.append(value);
		}
		
		byte[] bytes = null;
		
		try {
			bytes = outBuf.toString().getBytes("ISO-8859-1");
		} catch (Exception e) {
		}			
		
		return StreamUtil.encode(cipher.transformAll(bytes));				
	}	
}
