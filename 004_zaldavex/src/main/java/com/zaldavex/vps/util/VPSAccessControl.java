/*
 * Decides whether a client address may use a given port by checking it against blacklist and
 * whitelist entries, and can write both lists out in a fixed binary form. Each entry is a string
 * made of an address, an optional /mask and an optional :port or :low-high. Entries are parsed
 * into the private ACL class on every call. An entry without a mask matches by exact string
 * equality; one with a mask matches through VPSUtility.isSameSubnet.
 */
package com.zaldavex.vps.util;

import com.zaldavex.io.IoHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class VPSAccessControl {
	private ArrayList<String> whiteList;
	private ArrayList<String> blackList;
	
	public VPSAccessControl() {
	}
	
	public VPSAccessControl(ArrayList<String> whiteList, ArrayList<String> blackList) {
		this.whiteList = whiteList;
		this.blackList = blackList;
	}
	
	public boolean isAllowed(String ip, int port) {
		
		ACL acl;
		// Any blacklist hit denies at once, before the whitelist is consulted.
		try {
			// Black list takes precedence
			for (int i = 0; i < blackList.size(); i ++) {
				acl = new ACL(blackList.get(i));
				if (port <= acl.portHigh && port >= acl.portLow) {
					if (acl.mask == null) {
						if (ip.equals(acl.subnet)) { return false; }
					}
					else {
						if (VPSUtility.isSameSubnet(acl.subnet, acl.mask, ip)) { return false; }
					}
				}
			}
			
			// An empty whitelist allows everything the blacklist did not deny; a non-empty one
			// denies any address and port not covered by one of its entries.
			if (whiteList.size() == 0) {
				return true;
			}
			
			for (int i = 0; i < whiteList.size(); i ++) {
				acl = new ACL(whiteList.get(i));
				if (port <= acl.portHigh && port >= acl.portLow) {
					if (acl.mask == null) {
						if (ip.equals(acl.subnet)) { return true; }
					}
					else {
						if (VPSUtility.isSameSubnet(acl.subnet, acl.mask, ip)) { return true; }
					}
				}
			}
			return false;
		}
		catch (Exception ex) {
			// Any exception, such as one from a null list or a malformed entry, denies access.
			ex.printStackTrace();
			return false;
		}
	}
	
	public void export(ByteArrayOutputStream baos) throws IOException {
		// Whitelist records come first, then blacklist records, 12 bytes each, with no count or
		// marker between the two lists.
		for (int i = 0; i < whiteList.size(); i ++) {
			ACL acl = new ACL(whiteList.get(i));
			baos.write(acl.getEncoded());
		}
		
		for (int i = 0; i < blackList.size(); i ++) {
			ACL acl = new ACL(blackList.get(i));
			baos.write(acl.getEncoded());
		}
	}
	
	// Inner class for holding ACL
	
	private static class ACL {
		String subnet, mask;
		/**
		 * These defaults cover every port and apply when an entry has no port part or its port
		 * text fails to parse.
		 */
		int portLow = 0, portHigh = 0xFFFF;
		
		ACL(String aclStr) {
			String[] strs = aclStr.split(":");
			
			String[] ip = strs[0].split("/");
			subnet = ip[0];
			if (ip.length > 1) { mask = ip[1]; }
			
			if (strs.length > 1) {
				String[] ports = strs[1].split("-");
				try {
					portLow = Integer.parseInt(ports[0]);
					// For "80" the range is 80-80 and for "1000-2000" it is 1000-2000. For
					// "1000-", split drops the empty tail, so portHigh stays 65535.
					if (ports.length > 1) { portHigh = Integer.parseInt(ports[1]); }
					else if (strs[1].indexOf('-') < 0) { portHigh = portLow; }
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		byte[] getEncoded() {
		   // Layout: subnet at offset 0, mask at offset 4 (left zero when absent), low port at 8
		   // and high port at 10; casting 65535 to short keeps its bit pattern.
		   byte [] enc = new byte [12];
		   IoHelper.writeInt((int)VPSUtility.getConvertLong(subnet), enc, 0); 
		   if (mask != null && mask.length() > 0) {
		       IoHelper.writeInt((int)VPSUtility.getConvertLong(mask), enc, 4); 
		   }
		   IoHelper.writeShort((short)portLow, enc, 8); 
		   IoHelper.writeShort((short)portHigh, enc, 10); 
		   return enc;
		}
	}
}
