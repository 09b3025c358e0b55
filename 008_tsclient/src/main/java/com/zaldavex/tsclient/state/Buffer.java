/*
 * Holds seventeen int positions and counters plus a byte array, each field read and written by a
 * plain accessor. No setter checks one value against another or against the array's length, so
 * keeping pos, len, cap and similar values inside data is up to the caller. reset zeroes every int
 * and swaps in a new array.
 */
package com.zaldavex.tsclient.state;

public class Buffer implements Record {

	private int start = 0;
	private int end = 0;
	private int head = 0;
	private int tail = 0;
	private int mark = 0;
	
	private int size = 0;
	private int cap = 0;
	private int pos = 0;
	private int len = 0;
	private int flag = 0;
	
	private int cursor = 0;
	
	private int window = 0;
	private int lo = 0;
	private int hi = 0;
	private int top = 0;
	private int bottom = 0;
	
	private int limit = 0;
	
	/**
	 * Package-private and 256 bytes long at first, so code in the same package can reach it
	 * without going through the accessors.
	 */
	byte[] data = new byte[256];
	
	public int getPos() {
		return(pos);
	}
	
	public int getLen() {
		return(len);
	}
	
	public int getCursor() {
		return(cursor);
	}

	
	public int getFlag() {
		return(flag);
	}
	
	public int getWindow() {
		return(window);
	}
	
	public int getLo() {
		return(lo);
	}
	
	public int getTop() {
		return(top);
	}
	
	public int getHi() {
		return(hi);
	}
	
	public int getBottom() {
		return(bottom);
	}
	
	public int getMark() {
		return(mark);
	}
	
	public int getCap() {
		return(cap);
	}
	
	public int getSize() {
		return(size);
	}
	
	public int getStart() {
		return(start);
	}
	
	public int getEnd() {
		return(end);
	}
	
	public int getHead() {
		return(head);
	}
	
	public int getTail() {
		return(tail);
	}
	
	public int getLimit() {
		return(limit);
	}
	
	/**
	 * Returns the live array, not a copy, so writes through the result change this buffer's
	 * contents until the array is replaced.
	 */
	public byte[] getData() {
		return(data);
	}
	
	public void setPos(int value) {
		this.pos = value;
	}
	
	public void setMark(int value) {
		this.mark = value;
	}
	
	public void setCap(int value) {
		this.cap = value;
	}
	
	public void setSize(int value) {
		this.size = value;
	}
	
	public void setEnd(int value) {
		this.end = value;
	}
	
	public void setStart(int value) {
		this.start = value;
	}
	
	public void setHead(int value) {
		this.head = value;
	}
	
	public void setTail(int value) {
		this.tail = value;
	}
	
	public void setLen(int value) {
		this.len = value;
	}

	public void setCursor(int value) {
		this.cursor = value;
	}
	
	public void setFlag(int value) {
		this.flag = value;
	}
	
	public void setWindow(int value) {
		this.window = value;
	}

	public void setLo(int value) {
		this.lo = value;
	}
	
	public void setTop(int value) {
		this.top = value;
	}
	
	public void setHi(int value) {
		this.hi = value;
	}
	
	public void setBottom(int value) {
		this.bottom = value;
	}
	
	/**
	 * Takes the given array as storage with no length check, so its length may differ from 256.
	 */
	public void setData(byte[] value) {
		this.data = value;
	}
	
	public void setLimit(int value) {
		this.limit = value;
	}
	
	public void reset() {
		
		pos = 0;
		start = 0;
		end = 0;
		cap = 0;
		head = 0;
		tail = 0;
		len = 0;
		flag = 0;
		cursor = 0;
		window = 0;
		lo = 0;
		hi = 0;
		top = 0;
		bottom = 0;
		mark = 0;
		size = 0;
		limit = 0;
		
		// Allocates a fresh array rather than zero-filling the old one, so an array obtained
		// earlier from getData keeps its bytes and is no longer this buffer's.
		data = new byte[256];
	}
	
}
