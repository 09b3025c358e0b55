/*
 * Mutable holder for a name, an IP address and a port, all kept as strings. The no-argument
 * constructor leaves them null until the setters fill them.
 */
package com.zaldavex.vps.util;

public class RemoteRap {
	private String name;
	private String ip;
	private String port;
	
	public RemoteRap() {
		
	}

	public RemoteRap(String name, String ip, String port) {
		this.name = name;
		this.ip = ip;
		this.port = port;
	}
	
	public String getName() {
		return name;
	}
	
	public String getIp() {
		return ip;
	}
	
	public String getPort() {
		return port;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setIp(String ip) {
		this.ip = ip;
	}
	
	public void setPort(String port) {
		this.port = port;
	}
}
