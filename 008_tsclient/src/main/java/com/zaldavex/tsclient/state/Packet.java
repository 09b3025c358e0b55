/*
 * Extends Session with sequence, ack, window, mss, ttl and crc values. reset runs Session's reset
 * first, which clears Base's values, id, flags and the shared Frame in place, then zeroes these
 * six. crc is stored as given and is never computed here.
 */
package com.zaldavex.tsclient.state;

public class Packet extends Session {

	private int sequence = 0;
	private int ack = 0;
	private int window = 0;
	private int mss = 0;
	private int ttl = 0;
	private int crc = 0;
	
	public int getSequence() {
		return(sequence);
	}
	
	public int getAck() {
		return(ack);
	}
	
	public int getWindow() {
		return(window);
	}
	
	public int getMss() {
		return(mss);
	}
	
	public int getTtl() {
		return(ttl);
	}
	
	public int getCrc() {
		return(crc);
	}
	
	public void setSequence(int value) {
		sequence = value;
	}
	
	public void setAck(int value) {
		ack = value;
	}
	
	public void setWindow(int value) {
		window = value;
	}
	
	public void setMss(int value) {
		mss = value;
	}
	
	public void setTtl(int value) {
		ttl = value;
	}
	
	public void setCrc(int value) {
		crc = value;
	}
	
	public void reset() {
		
		super.reset();
		
		sequence = 0;
		ack = 0;
		window = 0;
		mss = 0;
		ttl = 0;
		crc = 0;
	}
	
}
