/*
 * Configures the relay logger once, when the class loads, to write through a rotating file handler
 * in the Tomcat log directory, and offers plain console logging beside it. The logger's level
 * comes from DebugScheme's relay debug level and is applied again each time getRelayLogger is
 * called.
 */
package com.zaldavex.vps.util;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Logger;

public class VPSLogger {

	/**
	 * If catalina.home is unset, string concatenation makes this path start with "null".
	 */
	public final static String LOG_PATH = System.getProperty("catalina.home") + System.getProperty("file.separator") + "logs" + System.getProperty("file.separator");

	static {
		try {
         Logger relayLogger = getRelayLogger();
         String relayLogName = LOG_PATH + "relay-%g.log";
         PlainLogFormatter relayFormatter = new PlainLogFormatter();
         
         // Rotates across two files, relay-0.log and relay-1.log, each capped at 10,000,000 bytes.
         FileHandler fhandler = new FileHandler(relayLogName, 10000000, 2);
         
         fhandler.setFormatter(relayFormatter);
         relayLogger.addHandler(fhandler);
         // Keeps relay records out of the parent handlers, so they go only to the file.
         relayLogger.setUseParentHandlers(false);
         
         // Logged at SEVERE so the line appears at every level except 0, which turns the logger
         // off.
         relayLogger.log(java.util.logging.Level.SEVERE, "Relay Debug Level: " + DebugScheme.getRelayDebugLevel());
		}
		catch (IOException ioe) {
			// nothing we can do
		}
		catch (SecurityException e) {
			e.printStackTrace();
		}

	}
	
	public static Logger getRelayLogger() {
		
		Logger logger = Logger.getLogger("com.zaldavex.vps.relay.RelayLogger");
		
		// Levels 0 to 7 map to the cases below; any other value leaves the logger's level as it
		// was.
		switch(DebugScheme.getRelayDebugLevel()) {
			case 0:
				logger.setLevel(java.util.logging.Level.OFF);
				break;
			case 1:
				logger.setLevel(java.util.logging.Level.INFO);
				break;
			case 2:
				logger.setLevel(java.util.logging.Level.WARNING);
				break;
			case 3:
				logger.setLevel(java.util.logging.Level.CONFIG);
				break;
			case 4:
				logger.setLevel(java.util.logging.Level.SEVERE);
				break;
			case 5:
				logger.setLevel(java.util.logging.Level.FINE);
				break;
			case 6:
				logger.setLevel(java.util.logging.Level.FINER);
				break;
			case 7:
				logger.setLevel(java.util.logging.Level.FINEST);
				break;
		}
		
		return logger;
	}

	public static void log(String msg) {
		// Goes to standard output, not to the relay log.
		System.out.println(msg);
	}
	
	public static void log(Throwable e) {
		e.printStackTrace();
	}
}
