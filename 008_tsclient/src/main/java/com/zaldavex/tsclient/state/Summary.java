/*
 * Holds four int values starting at zero behind plain accessors. Detail extends it, and Detail's
 * reset calls this reset first, so clearing a Detail clears these four too.
 */
package com.zaldavex.tsclient.state;

public class Summary implements Record {

	private int first = 0;
	private int second = 0;
	private int third = 0;
	private int fourth = 0;
	
	public int getFirst() {
		return(first);
	}
	
	public int getSecond() {
		return(second);
	}
	
	public int getThird() {
		return(third);
	}
	
	public int getFourth() {
		return(fourth);
	}
	
	public void setFirst(int value) {
		first = value;
	}
	
	public void setSecond(int value) {
		second = value;
	}
	
	public void setThird(int value) {
		third = value;
	}
	
	public void setFourth(int value) {
		fourth = value;
	}

	public void reset() {
		
		first = 0;
		second = 0;
		third = 0;
		fourth = 0;
	}
	
}
