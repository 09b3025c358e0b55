/*
 * Holds the server list given at construction plus white and black lists that start empty. Setters
 * and getters pass the list references through, so callers share and may change the stored lists.
 */
package com.zaldavex.vps.http;

import java.io.Serializable;
import java.util.ArrayList;

public class ConnectionParam implements Serializable {
	private ArrayList serverList;
	private ArrayList whiteList = new ArrayList();
	private ArrayList blackList = new ArrayList();
	public ConnectionParam(ArrayList serverList){
		this.serverList = serverList;
	}
	public void setServerList(ArrayList serverList){
		this.serverList = serverList;
	}
	public ArrayList getServerList(){
		return serverList;
	}
	public void setWhiteList (ArrayList whiteList){
		this.whiteList = whiteList;
	}
	public ArrayList getWhiteList(){
		return whiteList;
	}
	public void setBlackList(ArrayList blackList){
		this.blackList = blackList;
	}
	public ArrayList getBlackList(){
		return blackList;
	}
}
