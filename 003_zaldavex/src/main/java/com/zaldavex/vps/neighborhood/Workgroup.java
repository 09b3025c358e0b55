/*
 * Top of the browse tree: a named workgroup holding its hosts by name in insertion order, one of
 * which may be the master browser that listHosts queries. designateMasterBrowser records the
 * master browser and also lists it as a host. The no-arg constructor leaves the host map null, so
 * adding hosts needs the named constructor.
 */
package com.zaldavex.vps.neighborhood;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class Workgroup implements Serializable
{
	private static final long serialVersionUID = -7860961749547992529L;

	private String workgroupName;

	private Host masterBrowser;

	private HashMap hostList;

	public Workgroup()
	{
		super();
	}

	public Workgroup(String workgroupName)
	{
		super();
		this.workgroupName=workgroupName;
		
		this.hostList=new LinkedHashMap();
	}

	public void designateMasterBrowser(Host masterBrowser)
	{
		this.masterBrowser=masterBrowser;
		this.addHost(masterBrowser);
	}

	public String getWorkgroupName()
	{
		return workgroupName;
	}

	/**
	 * Unlike designateMasterBrowser, this does not add the host to the host list.
	 */
	public void setMasterBrowser(Host masterBrowser)
	{
		this.masterBrowser=masterBrowser;
	}
	
	public Host getMasterBrowser()
	{
		return this.masterBrowser;
	}

	/**
	 * Returns the live map, which SmbClient reads to skip host names it already has.
	 */
	public HashMap getHostList()
	{
		return hostList;
	}

	/**
	 * A host whose name is already present replaces the earlier entry.
	 */
	public void addHost(Host host)
	{
		this.hostList.put(host.getHostName(),host);
	}

	/**
	 * Null when no master browser is set; otherwise its own user name, which may also be null.
	 */
	public String getMasterBrowserUserName()
	{
		if(masterBrowser==null)
		{
			return null;
		}
		return masterBrowser.getUserName();
	}

	public String getMasterBrowserPassword()
	{
		if(masterBrowser==null)
		{
			return null;
		}
		return masterBrowser.getPassword();
	}
}
