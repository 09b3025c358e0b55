/*
 * Describes an external authentication device by type and name and checks the signatures it
 * produces. getPlugin supplies page markup for the USB_KEY type, and verifySignature checks a
 * Base64 signature over the user id with either the CEBC library or an X.509 certificate. Equality
 * and hashing use type and name only, so the description does not affect set or map membership.
 */
package com.zaldavex.vps.util;

import CebcapiJ.CebcapiJ_2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

import javax.crypto.Cipher;

import java.util.Base64;

public class ExternalAuthentication {
	private String type;
	private String name;
	private String description;
	
	public ExternalAuthentication(String type, String name, String description) {
		this.type = type;
		this.name = name;
		this.description = description;
	}
	
	public String getType() {
		return type;
	}
	
	public String getName() {
		return name;
	}
	
	public String getDescription() {
		return description;
	}

	public String getPlugin(String relayUrl) {
		String plugin = "";
		// Only USB_KEY produces markup, pointing at a cab file under relayUrl; every other type
		// gets an empty string.
		if ("USB_KEY".equals(type)) { 
			plugin += "<OBJECT ID=\"UsbPlugin\" CLASSID=\"CLSID:E3E30446-700A-4CED-919D-7398693981A4\" codebase=\"" + relayUrl + "/usbkey.cab" + "#version=2,0,1,202\" WIDTH=\"1\" HEIGHT=\"1\"></OBJECT>";
		} else {
			plugin = "";
		}
		
		return plugin;
	}
	
	public boolean verifySignature(String input, String signature, String uid) throws IOException, GeneralSecurityException {
		boolean verified = false;
		// Types other than USB_KEY always pass. A USB_KEY with a name other than the two handled
		// below returns false.
		if ("USB_KEY".equals(type) == false) {
			return true;
		}
		
		if ("CEBC".equals(name)) {
			Base64.Decoder decoder = Base64.getMimeDecoder();
			byte[] nkey = decoder.decode(input);
			// The MIME decoder tolerates line breaks in the Base64 input. The signature bytes are
			// reversed before being passed to the library, and a return value of 1 means verified.
			byte[] sSign = reverseByteArray(decoder.decode(signature));
			byte[] uidBytes = uid.getBytes();
	
			CebcapiJ_2 obj = new CebcapiJ_2();
			obj.initCebcapiJ();
			verified = 1 == obj.CebcVerifyMessage(nkey, nkey.length, uidBytes, uidBytes.length, sSign);
			obj.closeCebcapiJ();
			
		} else if ("HAIKEY_1000".equals(name)) {
			Base64.Decoder decoder = Base64.getMimeDecoder();
			byte[] nkey = decoder.decode(input);
			byte[] sSign = decoder.decode(signature);
			InputStream bais = new ByteArrayInputStream(nkey);
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			Certificate cert = certificateFactory.generateCertificate(bais);
			bais.close();
			
			// the signature's last 16 bytes hold the MD5 digest of the uid
	        Cipher cp = Cipher.getInstance("RSA/ECB/NoPadding");  
	        // Raw RSA without padding turns the signature back into the padded block with the
	        // public key from the certificate carried in input.
	        cp.init(Cipher.DECRYPT_MODE, cert.getPublicKey());  
	        byte[] plainText = cp.doFinal(sSign);  
	        byte[] decryptedMD5 = new byte[16];  
	        // The block must be at least 16 bytes long, or arraycopy throws an
	        // IndexOutOfBoundsException.
	        System.arraycopy(plainText, plainText.length - 16, decryptedMD5, 0, 16);
	        MessageDigest md5 = MessageDigest.getInstance("MD5");
	        // getBytes uses the platform default charset, so a non-ASCII uid must be encoded the
	        // same way as on the signing side.
	        byte[] md5CurrentUid = md5.digest(uid.getBytes());
	        verified = Arrays.equals(decryptedMD5, md5CurrentUid);  
		}
		
		return verified;
	}
	
	public boolean equals(Object o) {
		if (o == null || (o instanceof ExternalAuthentication) == false) {
			return false;
		}
		
		ExternalAuthentication ea = (ExternalAuthentication) o;
		// A null type or name throws NullPointerException here and in hashCode.
		return getType().equals(ea.getType()) && getName().equals(ea.getName());
	}
	
	public int hashCode() {
		return type.hashCode() ^ name.hashCode();
	}
	
	private byte[] reverseByteArray(byte[] bytes) {
		byte[] re = new byte[bytes.length];
		System.arraycopy(bytes, 0, re, 0, bytes.length);
		for (int i = 0; i < bytes.length; i++) {
			re[i] = bytes[bytes.length - i - 1];
		}
		
		return re;
	}

}
