package com.zaldavex.vps.util;

public class RemoteRap {
	private String first;
	private String second;
	private String third;
	
	public RemoteRap() {
		
	}

	public RemoteRap(String first, String second, String third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}
	
	public String getName() {
		return first;
	}
	
	public String getIp() {
		return second;
	}
	
	public String getPort() {
		return third;
	}
	
	public void setName(String str) {
		first = str;
	}
	
	public void setIp(String str) {
		second = str;
	}
	
	public void setPort(String str) {
		third = str;
	}
}
