/*
 * Holds a count, offset and limit with a data array that starts at 8 bytes. setData accepts an
 * array of any length. reset zeroes the ints and allocates a new 8-byte array, which detaches any
 * array previously returned by getData.
 */
package com.zaldavex.tsclient.state;

public class Frame {

	private int count = 0;
	private int offset = 0;
	private int limit = 0;
	
	private byte[] data = new byte[8];
	
	
	public int getCount() {
		return(count);
	}
	
	public int getOffset() {
		return(offset);
	}
	
	public int getLimit() {
		return(limit);
	}
	
	public byte[] getData() {
		return(data);
	}
	
	public void setCount(int value) {
		count = value;
	}
	
	public void setOffset(int value) {
		offset = value;
	}
	
	public void setLimit(int value) {
		limit = value;
	}
	
	public void setData(byte[] value) {
		data = value;
	}

	public void reset() {
		
		count = 0;
		offset = 0;
		limit = 0;
	
		data = new byte[8];
	}
	
}
