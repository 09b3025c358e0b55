/*
 * Holds five int values that start at zero and are read and written through plain accessors with
 * no range checks. reset sets all five back to zero. Extended and Session build on it, and their
 * own reset methods call this one first through super.
 */
package com.zaldavex.tsclient.state;

public class Base implements Record {

	private int kind = 0;
	private int size = 0;
	private int tag = 0;
	private int mode = 0;
	private int level = 0;
	
	public int getKind() {
		return(kind);
	}
	
	public int getSize() {
		return(size);
	}
	
	public int getTag() {
		return(tag);
	}
	
	public int getMode() {
		return(mode);
	}
	
	public int getLevel() {
		return(level);
	}
	
	public void setKind(int value) {
		this.kind = value;
	}
	
	public void setSize(int value) {
		this.size = value;
	}
	
	public void setTag(int value) {
		this.tag = value;
	}
	
	public void setMode(int value) {
		this.mode = value;
	}
	
	public void setLevel(int value) {
		this.level = value;
	}
	
	public void reset() {
		
		kind = 0;
		size = 0;
		tag = 0;
		mode = 0;
		level = 0;
	}
	
}
