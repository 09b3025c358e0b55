/*
 * Configures the shared relay logger once, when the class is first initialised. Its level comes
 * from DebugScheme.getMidBits, and its output goes through LogFormatter to a rotating file set in
 * the logs directory under catalina.home. printMessage and printError simply write to the console.
 */
package com.zaldavex.vps.util;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogConfig {

	// log file directory
	public static final String logDirectory = System.getProperty("catalina.home") +
												System.getProperty("file.separator") + "logs" + System.getProperty("file.separator");

	// relay log pattern
	private static final String relayLoggerName = "com.zaldavex.vps.relay.RelayLogger";
	private static final String relayLogPattern = "relay-%g.log"; 
	/**
	 * With %g as the generation number, output rotates between relay-0.log and relay-1.log, moving
	 * on after about 10,000,000 bytes.
	 */
	private static final int relayLogLimit = 10000000;
	private static final int relayLogCount = 2; 

	static {
		try {
			// An IOException opening the file is swallowed, leaving the logger with its level set
			// but no file handler.
			Logger logger = configureLogger();
			String fileNamePattern = logDirectory+relayLogPattern;
			LogFormatter formatter = new LogFormatter();
			// File name pattern, log limit, number to rotate
			FileHandler  fh = new FileHandler(fileNamePattern, relayLogLimit, relayLogCount);
			fh.setFormatter(formatter);
			logger.addHandler(fh);
			
			// don't use the parent log handlers
			logger.setUseParentHandlers(false);
			// log the debug level
			logger.log(Level.SEVERE,"Relay Debug Level: "+ DebugScheme.getMidBits());
		
		} catch( IOException ie) {
		} catch ( SecurityException se) {
			// A SecurityException also leaves the logger without the file handler; only its trace
			// is printed.
			se.printStackTrace();
		}
	}
	
	
	/**
	 * Each call resets the level on the same named logger. Mid bits 0 turn logging off, 1 to 7 map
	 * in turn to INFO, WARNING, CONFIG, SEVERE, FINE, FINER and FINEST, and any other value leaves
	 * the level unchanged.
	 */
	public static Logger configureLogger() {
		Logger logger = Logger.getLogger(relayLoggerName);
		// set the base log level based on debug level
		switch(DebugScheme.getMidBits()) {
		case 0:
			logger.setLevel(Level.OFF);
			break;
		case 1:
			logger.setLevel(Level.INFO);
			break;
		case 2:
			logger.setLevel(Level.WARNING);
			break;
		case 3:
			logger.setLevel(Level.CONFIG);
			break;
		case 4:
			logger.setLevel(Level.SEVERE);
			break;
		case 5:
			logger.setLevel(Level.FINE);
			break;
		case 6:
			logger.setLevel(Level.FINER);
			break;
		case 7:
			logger.setLevel(Level.FINEST);
			break;
		}
		return logger;
	}
	
	public static void printMessage(String message) {
			System.out.println(message);
	}

	public static void printError(Throwable throwable) {
			throwable.printStackTrace();
	}
	
}
