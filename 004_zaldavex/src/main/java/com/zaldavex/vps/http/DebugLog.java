/*
 * Collects lines as byte arrays and appends them, with an optional exception, to logs/dump.txt
 * under catalina.home. dumpToFile always empties the list afterwards, even when writing fails, so
 * each dump holds only the lines added since the previous one.
 */
package com.zaldavex.vps.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;

/**
 * This log list is dumped to a file when a communication error occurs.
 */
public class DebugLog extends ArrayList<byte[]> {
	
	private final static int THRESHOLD = Integer.getInteger("srv.logsize", 2000);
	/**
	 * Counts dumps across all instances. Once the count passes THRESHOLD (system property
	 * srv.logsize, default 2000), the file is deleted before writing; with 2000, the 2002nd call
	 * starts a fresh file and the count restarts at 0.
	 */
	private static int counter = 0;
	
	public synchronized void dumpToFile(Throwable e) {
		try {
			File dumpFile = new File(System.getProperty("catalina.home")
					+ File.separator + "logs" + File.separator
					+ "dump.txt");
			if (counter++ > THRESHOLD) {
				dumpFile.delete();
				counter = 0;
			}
			FileOutputStream fos = new FileOutputStream(dumpFile, true);
			PrintStream ps = new PrintStream(fos);
			// The timestamp is written only when there is an exception or at least one line.
			if (e != null || size() > 0) {
				ps.print(new Date() + " : ");
			}
			if (e != null) {
				// Each line and each marker ends with CR LF, whatever the platform's line
				// separator.
				ps
						.print("======================== Exception Begin ============================");
				ps.write((byte) '\r');
				ps.write((byte) '\n');
			}
			for (int i = 0; i < size(); i++) {
				ps.write(get(i));
				ps.write((byte) '\r');
				ps.write((byte) '\n');
			}
			if (e != null) {
				e.printStackTrace(ps);
				ps.write((byte) '\r');
				ps.write((byte) '\n');
				ps
						.print("======================== Exception End ============================");
				ps.write((byte) '\r');
				ps.write((byte) '\n');
			}
			ps.close();
			fos.close();
		} catch (Exception e2) {
			
		} finally {
			clear();
		}
	}
}
