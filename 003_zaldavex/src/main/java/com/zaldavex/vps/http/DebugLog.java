/*
 * Collects byte-array entries and, on writeDump, appends them with an optional stack trace to
 * logs/dump.txt under catalina.home, then empties the list. A static counter deletes the file
 * after a set number of dumps.
 */
package com.zaldavex.vps.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;

public class DebugLog extends ArrayList {
	/**
	 * Read once from the system property srv.logsize, default 2000.
	 */
	private static final int maxSize = Integer.getInteger("srv.logsize", 2000).intValue();
	private static int writeCount;

    public synchronized void writeDump(Throwable e) {
    	try {
			StringBuffer logName = (new StringBuffer())
				.append(System.getProperty("catalina.home"))
				.append(File.separator)
				.append("logs")
				.append(File.separator)
				.append("dump.txt");
			File file = new File (logName.toString());
			
			// The old count is compared, so by default the file is deleted on the 2002nd call and
			// counting restarts at 0.
			if (writeCount++ > maxSize) {
				file.delete();				
				writeCount = 0;
			}
			
			FileOutputStream outputStream = new FileOutputStream (file, true);
			PrintStream printStream = new PrintStream (outputStream);
			if (e != null || size() > 0) {
				printStream.print(new Date() + " : ");
			}
			if (e != null) {
				printStream.print("======================== Exception Begin ============================");
				printStream.write('\r');
				printStream.write('\n');
			}
	    	for (int i=0; i< size(); i++) {
	    		// Each element must be a byte[]; any other type throws, and the catch below
	    		// swallows it.
	    		printStream.write((byte[])get(i));
	    		printStream.write('\r');
				printStream.write('\n');
	    	}
	    	if (e != null){
	    		e.printStackTrace(printStream);
	    		printStream.write('\r');
				printStream.write('\n');
				printStream.print("======================== Exception End ============================");
				printStream.write('\r');
				printStream.write('\n');
	 		}

	    	printStream.close();
	    	outputStream.close();
		}
		catch (Exception e1) { /* ignore */}
		finally {
			// Runs in finally, so the entries are dropped even when writing fails.
			this.clear();
		}
    }
}
