/*
 * Decides whether an IP address and port pass a set of allow and deny rule strings, and serializes
 * those rules into fixed-size binary records. The lists hold only strings, so each rule is parsed
 * into a private AclRule again on every check and every write. Deny rules are consulted before
 * allow rules, so a deny match always wins.
 */
package com.zaldavex.vps.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import com.zaldavex.common.StreamUtil;

/**
 * Access control list of host[/mask][:port[-port]] rules.
 */
public class AccessControlList {

	private ArrayList allowRules;
	private ArrayList denyRules;

	public AccessControlList() {}

	public AccessControlList(ArrayList allowRules, ArrayList denyRules) {
		this.allowRules = allowRules;
		this.denyRules = denyRules;
	}

	/**
	 * An empty allow list permits any address that was not denied; otherwise the address must
	 * match an allow rule. A rule without a mask needs an exact string match on host, and a rule
	 * with a mask hands the subnet test to StringUtil.isInSubnet. Any exception, including one
	 * from parsing, yields false.
	 */
	public boolean isAllowed(String ipaddr, int port) {

		try {
			for (int i=0; i< this.denyRules.size(); i++) {
				AclRule rule = new AclRule((String) this.denyRules.get(i));
				if (port <= rule.toPort && port >= rule.fromPort) {
					if (rule.mask == null) {
						if (ipaddr.equals(rule.host)) {
							return false;
						}
					}
					else {
						if (StringUtil.isInSubnet(rule.host, rule.mask, ipaddr)) {
							return false;
						}
					}
				}
			}

			if (this.allowRules.size() == 0) {
				return true;
			}
			for (int i=0; i< this.allowRules.size(); i++) {
				AclRule rule = new AclRule((String) this.allowRules.get(i));
				if (port <= rule.toPort && port >= rule.fromPort) {
					if (rule.mask == null) {
						if (ipaddr.equals(rule.host)) {
							return true;
						}
					}
					else {
						if (StringUtil.isInSubnet(rule.host, rule.mask, ipaddr)) {
							return true;
						}
					}
				}
			}

			return false;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * Writes all allow records and then all deny records, twelve bytes each, with no count or
	 * marker between the two lists.
	 */
	public void writeTo(ByteArrayOutputStream baos) throws IOException {
		for (int i=0; i< allowRules.size(); i++) {
			AclRule rule = new AclRule((String) allowRules.get(i));
			baos.write(rule.toBytes());
		}
		for (int i=0; i< denyRules.size(); i++) {
			AclRule rule = new AclRule((String) denyRules.get(i));
			baos.write(rule.toBytes());
		}
	}

	private static class AclRule {

		String host;
		String mask;
		int fromPort = 0;
		int toPort = 65535;

		AclRule(String rule) {

			String [] sp = rule.split(":");
			String [] sp1 = sp[0].split("/");
			host = sp1[0];
			if (sp1.length > 1) mask = sp1[1];
			if (sp.length > 1) {
				sp1 = sp[1].split("-");

				try {
					fromPort = Integer.parseInt(sp1[0]);
					if (sp1.length > 1) {
						toPort = Integer.parseInt(sp1[1]);
					}
					else if (sp[1].indexOf('-') < 0) {
						toPort = fromPort;
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}

		}

		byte[] toBytes() {

			// Layout: host at 0, mask at 4 (left zero when absent or empty), fromPort at 8 and
			// toPort at 10. The short casts keep the low 16 bits, so 65535 is written with the
			// same bits as the short -1.
			byte [] b = new byte[12];
			StreamUtil.putInt((int) StringUtil.ipToLong(host), b, 0);
			if (mask != null && mask.length()>0)
				StreamUtil.putInt((int) StringUtil.ipToLong(mask), b, 4);
			StreamUtil.putShort((short) fromPort, b, 8);
			StreamUtil.putShort((short) toPort, b, 10);

			return b;

		}

	} // end of AclRule class


}
