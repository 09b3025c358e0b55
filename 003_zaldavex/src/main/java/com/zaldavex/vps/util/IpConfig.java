/*
 * Holds one network interface's name, address, netmask and host name, and works out its IPv4
 * broadcast address when asked. The four-byte result is cached. The address and netmask setters
 * drop the cache, so the next call computes it again. Callers receive the cached array itself.
 */
package com.zaldavex.vps.util;

import com.zaldavex.common.StreamUtil;

/**
 * Configuration settings for a single network interface 
 * 
 *
 */
public class IpConfig
{
  private String name;
  private String ipAddress;
  private String netmask;
  private String hostName;
  /**
   * Defaults to false until setEnabled is called.
   */
  private boolean enabled;
  private byte[] broadcastBytes;
  
  public IpConfig (String name, String ipAddress, String netmask, String hostName)
  {
    this.name = name;
    this.ipAddress = ipAddress;
    this.netmask = netmask;
    this.hostName = hostName;
  }
  
  public String getName ()
  {
    return name;
  }
  
  public String getIpAddress ()
  {
    return ipAddress;
  }
  
  public String getNetmask ()
  {
    return netmask;
  }
  
  public String getHostName ()
  {
    return hostName;
  }
  
  public void setIpAddress (String addr)
  {
    ipAddress = addr;
    broadcastBytes = null;
  }
  
  public void setNetmask (String mask)
  {
    netmask = mask;
    broadcastBytes = null;
  }
  
  public void setHostName (String name)
  {
    hostName = name;
  }
  
  public byte[] getBroadcastAddress ()
  {
    if (broadcastBytes == null)
    {
      long ip = StringUtil.ipToLong(ipAddress);
      long mask = StringUtil.ipToLong(netmask);
      ip = (ip & mask) | (~mask);
      broadcastBytes = new byte[4];
      StreamUtil.writeInt((int)ip, broadcastBytes, 0);
    }
    return broadcastBytes;
  }
  
  // does this represent part of the running configuration?
  public void setEnabled (boolean enabled)
  {
    this.enabled = enabled;
  }
  
  public boolean isEnabled ()
  {
    return enabled;
  }
}
