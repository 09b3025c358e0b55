/*
 * Adds three int values on top of Extended. reset first runs the inherited chain, which clears
 * width, height and Base's five values, then zeroes its own three.
 */
package com.zaldavex.tsclient.state;

public class Config extends Extended {

	private int rate = 0;
	private int depth = 0;
	private int level2 = 0;

	public int getRate() {
		return(rate);
	}
	
	public int getDepth() {
		return(depth);
	}
	
	public int getLevel2() {
		return(level2);
	}
	
	public void setRate(int value) {
		this.rate = value;
	}
	
	public void setDepth(int value) {
		this.depth = value;
	}
	
	public void setLevel2(int value) {
		this.level2 = value;
	}
	
	public void reset() {
		
		super.reset();
		
		rate = 0;
		depth = 0;
		level2 = 0;
	}
	
}
