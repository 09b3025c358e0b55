/*
 * Holds x, y and z coordinates starting at zero. Status creates one and clears it through this
 * reset rather than replacing it.
 */
package com.zaldavex.tsclient.state;

public class Position {

	private int x = 0;
	private int y = 0;
	private int z = 0;
	
	public int getX() {
		return(x);
	}
	
	public int getY() {
		return(y);
	}
	
	public int getZ() {
		return(z);
	}
	
	public void setX(int value) {
		x = value;
	}
	
	public void setY(int value) {
		y = value;
	}
	
	public void setZ(int value) {
		z = value;
	}

	public void reset() {
	
		x = 0;
		y = 0;
		z = 0;
	}

}
