/*
 * Holds seven int status values and a Position created in the constructor. The position field is
 * package-private with no setter. reset zeroes the seven ints and resets the same Position object
 * in place.
 */
package com.zaldavex.tsclient.state;

public class Status implements Record {

	private int code = 0;
	private int flags = 0;
	private int state = 0;
	private int retries = 0;
	
	private int timeout = 0;
	private int priority = 0;
	private int errors = 0;
	
	Position position = null;
	
	public Status() {
		position = new Position();
	}
	
	public int getCode() {
		return(code);
	}
	
	public int getFlags() {
		return(flags);
	}

	public int getState() {
		return(state);
	}
	
	public int getRetries() {
		return(retries);
	}
	
	public int getTimeout() {
		return(timeout);
	}
	
	public int getPriority() {
		return(priority);
	}
	
	public int getErrors() {
		return(errors);
	}
	
	public Position getPosition() {
		return(position);
	}
	
	public void setCode(int value) {
		code = value;
	}
	
	public void setFlags(int value) {
		flags = value;
	}
	
	public void setState(int value) {
		state = value;
	}
	
	public void setRetries(int value) {
		retries = value;
	}
	
	public void setTimeout(int value) {
		timeout = value;
	}
	
	public void setPriority(int value) {
		priority = value;
	}
	
	public void setErrors(int value) {
		errors = value;
	}
	
	public void reset() {
		
		code = 0;
		flags = 0;
		state = 0;
		retries = 0;
		timeout = 0;
		priority = 0;
		errors = 0;
		
		// Resetting in place keeps a Position obtained earlier from getPosition tied to this
		// status, unlike the arrays in Buffer and Table, which their reset methods replace.
		position.reset();
	}
	
}
