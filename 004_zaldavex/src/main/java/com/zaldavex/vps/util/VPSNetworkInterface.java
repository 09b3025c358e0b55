/*
 * Holds one network interface's name, IP, subnet mask, gateway and NAT flag, and derives its
 * broadcast address. The broadcast address is cached, and the IP and mask setters clear that
 * cache.
 */
package com.zaldavex.vps.util;

import com.zaldavex.io.IoHelper;

/** Network interface information object.

**/
public class VPSNetworkInterface
{
	private String name;
	private String ip;
	private String subnetMask;
	private String defaultGateway;
	/**
	 * The constructor does not set this, so it is false until setNatEnabled is called.
	 */
	private boolean natEnabled;
	/**
	 * Computed on the first getBroadcastIp call and cached until the IP or subnet mask changes.
	 */
	private byte[] broadcastIp;

	public VPSNetworkInterface( String name, String ip, String subnetMask,
		String defaultGateway )
	{
		this.name = name;
		this.ip = ip;
		this.subnetMask = subnetMask;
		this.defaultGateway = defaultGateway;
	}

	public String getName()
	{
		return name;
	}

	public String getIp()
	{
		return ip;
	}

	public String getSubnetMask()
	{
		return subnetMask;
	}

	public String getDefaultGateway()
	{
		return defaultGateway;
	}

	public void setIp( String ip )
	{
		this.ip = ip;
		broadcastIp = null;
	}

	public void setSubnetMask( String subnetMask )
	{
		this.subnetMask = subnetMask;
		broadcastIp = null;
	}

	public void setDefaultGateway( String gw )
	{
		defaultGateway = gw;
	}

	public byte[] getBroadcastIp()
	{
		if ( broadcastIp == null )
		{
			long ipLong = VPSUtility.getConvertLong(ip);
			long maskLong = VPSUtility.getConvertLong(subnetMask);
			long broadcastLong = ipLong & maskLong  |  ~maskLong;
			broadcastIp = new byte[4];
			// The int cast keeps only the low 32 bits and drops the upper bits that ~ sets in the
			// long.
			IoHelper.writeInt( (int) broadcastLong, broadcastIp, 0);
		}
		// The cached array itself is returned, so a caller that changes its bytes also changes
		// later results.
		return broadcastIp;
	}

	public void setNatEnabled( boolean isNatEnabled )
	{
		natEnabled = isNatEnabled;
	}

	public boolean isNatEnabled()
	{
		return natEnabled;
	}

}
