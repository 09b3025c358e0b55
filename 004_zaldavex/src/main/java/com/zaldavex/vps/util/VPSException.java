/*
 * Checked exception carrying either a message or an integer error code, which stays 0 when only a
 * message is given.
 */
package com.zaldavex.vps.util;

public class VPSException extends Exception {

	private int errorCode;
	
	public VPSException(String msg) {
		super(msg);
	}
	
	public VPSException(int errorCode) {
		this.errorCode = errorCode;
	}
	
	public int getErrorCode() {
		return errorCode;	
	}
	
	
}
