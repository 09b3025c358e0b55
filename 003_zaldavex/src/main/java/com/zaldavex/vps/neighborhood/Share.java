/*
 * One share on a host, with its name, type and description; SmbClient creates shares with type
 * Disk. A user name or password left null falls back to the host's value, so setting one here
 * overrides the host for this share only.
 */
package com.zaldavex.vps.neighborhood;

import java.io.Serializable;

public class Share implements Serializable
{
	private static final long serialVersionUID = -4974576917144744355L;

	private String shareName;
	private String type;

	private Host host;
	private String userName;
	private String password;

	private String description;

	public Share()
	{
		super();
	}

	public Share(Host host,String shareName,String type)
	{
		super();
		this.host=host;
		this.shareName=shareName;
		this.type=type;
	}

	public String getShareName()
	{
		return shareName;
	}

	public String getType()
	{
		return type;
	}
	
	public void setDescription(String description)
	{
		this.description=description;
	}
	
	public String getDescription()
	{
		return description;
	}

	public Host getHost()
	{
		return host;
	}

	public void setUserName(String userName)
	{
		this.userName=userName;
	}

	/**
	 * Falls back to the host when unset, so the host must then be non-null, which the no-arg
	 * constructor does not provide.
	 */
	public String getUserName()
	{
		if(userName==null)
		{
			return host.getUserName();
		}
		return userName;
	}

	public void setPassword(String password)
	{
		this.password=password;
	}
	
	/**
	 * Same fallback as getUserName; null means neither the share nor its host has a password.
	 */
	public String getPassword()
	{
		if(password==null)
		{
			return host.getPassword();
		}
		return password;
	}

}
