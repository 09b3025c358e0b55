/*
 * Adds width and height to Base's five values. reset calls Base's reset first, so one call clears
 * all seven.
 */
package com.zaldavex.tsclient.state;

public class Extended extends Base {

	private int width = 0;
	private int height = 0;

	public int getWidth() {
		return(width);
	}
	
	public int getHeight() {
		return(height);
	}
	
	public void setWidth(int value) {
		width = value;
	}
	
	public void setHeight(int value) {
		height = value;
	}
	
	public void reset() {
		
		super.reset();
		
		width = 0;
		height = 0;
	}
}
