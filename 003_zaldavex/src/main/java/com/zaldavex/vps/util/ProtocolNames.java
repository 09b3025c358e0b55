/*
 * Shared string identifiers for the protocols the application handles. Classes that implement the
 * interface can refer to them unqualified.
 */
package com.zaldavex.vps.util;

public interface ProtocolNames {
	
	public final static String RDP_PROTOCOL = "RDP";
	public final static String TERMINAL_SERVER_PROTOCOL = "TERMINAL_SERVER";
	public final static String TELNET_PROTOCOL = "TELNET";
	public final static String SSH_PROTOCOL = "SSH";
	public final static String FTP_PROTOCOL = "FTP";
	public final static String CLIENT_SERVER_PROTOCOL = "CLIENT_SERVER";
	public final static String GENERIC_CS_PROTOCOL = "GENERIC_CS";
	public final static String VPN_PROTOCOL = "VPN";
	public final static String POP3_PROTOCOL = "POP3";
	public final static String IMAP_PROTOCOL = "IMAP";
	/**
	 * Unlike the others, this value is mixed case, so string comparisons must use exactly
	 * "IP_Phone".
	 */
	public static final String IP_PHONE_PROTOCOL = "IP_Phone";

}
