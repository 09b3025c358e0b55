/*
 * Bundles the list of back-end ConnectionInfo servers with a white list and a black list of
 * strings. Both string lists start empty, and each setter keeps the caller's list itself, so the
 * caller's later changes show through the getters.
 */
package com.zaldavex.vps.http;

import java.io.Serializable;
import java.util.ArrayList;

public class ConnectionParam implements Serializable {
	private ArrayList<ConnectionInfo> serverList;
	private ArrayList<String> whiteList = new ArrayList<String>();
	private ArrayList<String> blackList = new ArrayList<String>();
	
	public ConnectionParam(ArrayList<ConnectionInfo> serverList) {
		this.serverList = serverList;
	}
	public void setServerList(ArrayList<ConnectionInfo> serverList) {
		this.serverList = serverList;
	}
	public ArrayList<ConnectionInfo> getServerList() {
		return serverList;
	}
	public void setWhiteList(ArrayList<String> whiteList) {
		this.whiteList = whiteList;
	}
	public ArrayList<String> getWhiteList() {
		return whiteList;
	}
	public void setBlackList(ArrayList<String> blackList) {
		this.blackList = blackList;
	}
	public ArrayList<String> getBlackList() {
		return blackList;
	}
}
