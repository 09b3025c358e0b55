/*
 * Holds seven int values and a package-private byte array named table that starts at 256 bytes.
 * getTable returns the live array, not a copy. setTable stores any array without a length check.
 */
package com.zaldavex.tsclient.state;

public class Table implements Record {

	private int mode = 0;
	private int index = 0;
	private int count = 0;
	private int limit = 0;
	private int pos = 0;
	private int result = 0;
	private int offset = 0;
	
	byte[] table = new byte[256];
	
	public int getMode() {
		return(mode);
	}
	
	public int getIndex() {
		return(index);
	}
	
	public int getCount() {
		return(count);
	}
	
	public int getLimit() {
		return(limit);
	}
	
	public int getPos() {
		return(pos);
	}
	
	public int getOffset() {
		return(offset);
	}
	
	public byte[] getTable() {
		return(table);
	}
	
	public int getResult() {
		return(result);
	}
	
	public void setMode(int value) {
		this.mode = value;
	}
	
	public void setIndex(int value) {
		index = value;
	}
	
	public void setCount(int value) {
		count = value;
	}
	
	public void setLimit(int value) {
		limit = value;
	}
	
	public void setPos(int value) {
		this.pos = value;
	}
	
	public void setOffset(int value) {
		offset = value;
	}
	
	public void setTable(byte[] value) {
		table = value;
	}
	
	public void setResult(int value) {
		result = value;
	}
	
	public void reset() {
		
		mode = 0;
		index = 0;
		count = 0;
		limit = 0;
		pos = 0;
		result = 0;
		offset = 0;
		
		// A new array replaces the old one instead of zero-filling it, so an array obtained
		// earlier from getTable keeps its bytes but no longer belongs to this table.
		table = new byte[256];
	}
	
}
