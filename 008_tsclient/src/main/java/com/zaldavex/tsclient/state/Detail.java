/*
 * Adds alpha and beta to Summary's four values. reset clears Summary's values through super before
 * zeroing its own.
 */
package com.zaldavex.tsclient.state;

public class Detail extends Summary {

	private int alpha = 0;
	private int beta = 0;
	
	public int getAlpha() {
		return(alpha);
	}
	
	public int getBeta() {
		return(beta);
	}
	
	public void setAlpha(int value) {
		alpha = value;
	}
	
	public void setBeta(int value) {
		beta = value;
	}
	
	public void reset() {
		
		super.reset();
		
		alpha = 0;
		beta = 0;
	}
	
}
