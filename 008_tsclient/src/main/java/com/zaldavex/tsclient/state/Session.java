/*
 * Extends Base with an id, flags and a Frame built once in the constructor. There is no setter for
 * the Frame, and reset clears it in place, so references from getFrame stay valid.
 */
package com.zaldavex.tsclient.state;

public class Session extends Base {

	private int id = 0;
	private int flags = 0;
	
	private Frame frame = null;
	
	public Session() {
		frame = new Frame();
	}
	
	
	public int getId() {
		return(id);
	}
	
	public int getFlags() {
		return(flags);
	}
	
	public Frame getFrame() {
		return(frame);
	}
	
	public void setId(int value) {
		id = value;
	}
	
	public void setFlags(int value) {
		flags = value;
	}
	
	public void reset() {
		
		super.reset();
		
		id = 0;
		flags = 0;
		
		frame.reset();
	}
	
}
