/*
 * A name and value header that formats as "Name: value\r\n", writing null parts as empty.
 * getValues() passes the raw value to HeaderElement.parseElements.
 */
package com.zaldavex.vps.http;

public class ResponseHeader extends NameValuePair {
	public ResponseHeader(){
		this(null, null);
	}
	public ResponseHeader(String name, String value){
		super (name, value);
	}
	public String format(){
		return (
			new StringBuffer()
				.append(null == getName() ? "" : getName())
				.append(": ")
				.append(null == getValue() ? "" : getValue())
				.append("\r\n")
		).toString();
	}
	public String toString(){
		return this.format();
	}
	public HeaderElement[] getValues() throws HttpException{
	    	return HeaderElement.parseElements(getValue());
	}
}
