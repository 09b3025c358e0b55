/*
 * Holds one host of a workgroup: its name, description, optional user name and password, and its
 * shares keyed by share name in insertion order. Shares fall back to these credentials when they
 * have none of their own, and SmbClient uses them for commands against the host.
 */
package com.zaldavex.vps.neighborhood;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class Host implements Serializable
{
	private static final long serialVersionUID = -157566054637627014L;

	private String hostName;

	private Workgroup workgroup;

	private String userName;

	private String password;

	private String description;

	private HashMap shareList;

	/**
	 * Leaves workgroup and share map null, so addShare on such an object throws
	 * NullPointerException.
	 */
	public Host()
	{
		super();
	}

	public Host(Workgroup workgroup,String hostName)
	{
		super();
		this.workgroup=workgroup;
		this.hostName=hostName;
		
		this.shareList=new LinkedHashMap();
	}

	public void setHostName(String hostName)
	{
		this.hostName=hostName;
	}
	
	public String getHostName()
	{
		return hostName;
	}

	public Workgroup getWorkgroup()
	{
		return workgroup;
	}

	public void setUserName(String userName)
	{
		this.userName=userName;
	}
	
	public String getUserName()
	{
		return userName;
	}

	public void setPassword(String password)
	{
		this.password=password;
	}
	
	public String getPassword()
	{
		return password;
	}

	public void setDescription(String description)
	{
		this.description=description;
	}
	
	public String getDescription()
	{
		return description;
	}

	/**
	 * Returns the live map, which SmbClient checks so that it keeps shares it already knows.
	 */
	public HashMap getShareList()
	{
		return shareList;
	}

	/**
	 * A share whose name is already present replaces the earlier entry.
	 */
	public void addShare(Share share)
	{
		this.shareList.put(share.getShareName(),share);
	}

}
