/*
 * A serializable, named group of hosts, kept in insertion order, where one host is marked as
 * master browser and its credentials stand for the whole workgroup. setBrowser both marks the
 * master browser and registers it in the host map, while setMasterBrowser only marks it. Hosts are
 * keyed by name, so adding a host with an existing name replaces the earlier entry.
 */
package com.zaldavex.vps.neighborhood;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class Workgroup implements Serializable {

	private static final long serialVersionUID = -7860961749547992529L;
	private String workgroupName;
	private Host masterBrowser;
	private HashMap<String,Host> hostList;
	
	public Workgroup() {}
	
	public Workgroup(String workgroupName) {
		super();
		this.workgroupName = workgroupName;
		hostList = new LinkedHashMap<String,Host>();
	}

	public void setBrowser(Host masterBrowser) {
		this.masterBrowser = masterBrowser;
		addHost(masterBrowser);
	}

	public String getWorkgroupName() {
		return workgroupName;
	}
	
	public void setMasterBrowser(Host masterBrowser) {
		this.masterBrowser = masterBrowser;
	}

	public Host getMasterBrowser() {
		return masterBrowser;
	}
	
	public HashMap<String,Host> getHostList() {
		return hostList;
	}
	
	public void addHost(Host host) {
		hostList.put(host.getHostName(),host);
	}
	
	/**
	 * Returns null when no master browser has been set; getPassword does the same.
	 */
	public String getUserName() {
		if(masterBrowser == null)
			return null;
		return masterBrowser.getUserName();
	}
	
	public String getPassword() {
		if(masterBrowser == null)
			return null;
		return masterBrowser.getPassword();
		
	}	
}
