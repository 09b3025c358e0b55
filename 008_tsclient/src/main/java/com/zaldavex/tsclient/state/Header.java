/*
 * Holds five ints describing a header; each starts at zero and is stored exactly as its setter
 * receives it. Nothing here computes the checksum or checks it, the length or the version against
 * anything. reset zeroes all five.
 */
package com.zaldavex.tsclient.state;

public class Header implements Record {

	private int version = 0;
	private int length = 0;
	private int type = 0;
	private int flagBits = 0;
	private int checksum = 0;
	
	public int getVersion() {
		return(version);
	}
	
	public int getLength() {
		return(length);
	}
	
	public int getType() {
		return(type);
	}
	
	public int getFlagBits() {
		return(flagBits);
	}
	
	public int getChecksum() {
		return(checksum);
	}
	
	public void setVersion(int value) {
		this.version = value;
	}
	
	public void setLength(int value) {
		this.length = value;
	}
	
	public void setType(int value) {
		this.type = value;
	}
	
	public void setFlagBits(int value) {
		this.flagBits = value;
	}
	
	public void setChecksum(int value) {
		this.checksum = value;
	}
	
	public void reset() {
		
		version = 0;
		length = 0;
		type = 0;
		flagBits = 0;
		checksum = 0;
	}
	
}
