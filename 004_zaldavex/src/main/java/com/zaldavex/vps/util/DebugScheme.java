/*
 * Decodes the numeric DEBUG_SCHEME configuration attribute as a bit field, re-reading it on every
 * call. Bits 0 to 2 hold the HTTP level (0 to 7), bits 3 to 5 the relay level, bit 6 the install
 * flag and bit 7 the SMB flag. For example, 203 gives HTTP level 3, relay level 1, and both
 * install and SMB enabled. A missing or non-numeric value is treated as 0, turning everything off.
 */
package com.zaldavex.vps.util;

public class DebugScheme {
	public static final int OFF = 0;
	public static final int INFO = 1;
	public static final int WARNING = 2;
	public static final int CONFIG = 3;
	public static final int SEVERE = 4;
	public static final int FINE = 5;
	public static final int FINER = 6;
	public static final int FINEST = 7;
	
	/**
	 * The level constants above fit these three-bit fields.
	 */
	private static final int HTTP_MASK = 7;
	private static final int RELAY_MASK = 7 << 3;
	private static final int INSTALL_MASK = 1 << 6;	
	private static final int SMB_MASK = 1 << 7;	
	
	private static String debugPage = null;
	
	public static int getHttpDebugLevel() {
		long mask = 0;
		try {
			mask = Long.parseLong(VPSConfig.getAttribute("DEBUG_SCHEME"));
		} catch (Exception ex) {
		}
		
		return (int) (mask & HTTP_MASK);
	}	

	public static int getRelayDebugLevel() {
		long mask = 0;
		try {			
			mask = Long.parseLong(VPSConfig.getAttribute("DEBUG_SCHEME"));
		} catch (Exception ex) {
		}
		
		// Masks bits 3 to 5 and shifts them down; for example, 203 & 56 = 8, and 8 >> 3 = 1.
		return (int) ((mask & RELAY_MASK) >> 3);
	}	
	
	public static boolean isDebugSmbEnabled() {
		long mask = 0;
		try {
			mask = Long.parseLong(VPSConfig.getAttribute("DEBUG_SCHEME"));
		} catch (Exception ex) {
		}
		
		return ((mask & SMB_MASK) >> 7) == 1;
	}
	
	public static boolean isDebugInstallEnabled() {
		long mask = 0;
		try {			
			mask = Long.parseLong(VPSConfig.getAttribute("DEBUG_SCHEME"));
		} catch (Exception ex) {
		}
		
		return ((mask & INSTALL_MASK) >> 6) == 1;
	}	
	
	public static boolean isDebugRelayEnabled() {
		return getRelayDebugLevel() > 0;
	}

	public static boolean isDebugEnabled() {
		long mask = 0;
		try {			
			mask = Long.parseLong(VPSConfig.getAttribute("DEBUG_SCHEME"));
		} catch (Exception ex) {
		}
		
		// Any positive value counts, including bits beyond the masks above, while a negative value
		// gives false.
		return mask > 0;
	}
	

	public static void setDebugPage(String debugPage) {
		DebugScheme.debugPage = debugPage; 
	}
	
	public static String getDebugPage() {
		return DebugScheme.debugPage; 
	}
}
