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
	
	public String getFirst() {
		return first;
	}
	
	public String getSecond() {
		return second;
	}
	
	public String getThird() {
		return third;
	}
	
	public void setFirst(String str) {
		first = str;
	}
	
	public void setSecond(String str) {
		second = str;
	}
	
	public void setThird(String str) {
		third = str;
	}
}
