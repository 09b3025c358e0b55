/*
 * Formats each log record as one line, "timestamp: thread name: message", followed by the stack
 * trace of any attached throwable.
 */
package com.zaldavex.vps.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class PlainLogFormatter extends Formatter {

	/**
	 * One formatter instance is shared by all PlainLogFormatter objects.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * The platform line ending, so each record ends in "\n" or "\r\n" depending on the system.
	 */
	private static final String lineSeparator = System.getProperty("line.separator");
	private Date date = new Date();
	
	/**
	 * Synchronized because each call reuses the single date field instead of allocating one.
	 */
	public synchronized String format(LogRecord record) {
		date.setTime(record.getMillis());
		StringBuffer message = new StringBuffer();
		message.append(dateFormat.format(date));
		message.append(": ");
		// The thread running format, not a name stored in the record.
		message.append(Thread.currentThread().getName());
		message.append(": ");
		message.append(formatMessage(record));
		message.append(lineSeparator);

		if (record.getThrown() != null) {

			try {
				StringWriter writer = new StringWriter();
				PrintWriter printer = new PrintWriter(writer);
				// Any failure while printing the trace is ignored, and the record is returned
				// without it.
				record.getThrown().printStackTrace(printer);
				printer.close();
				message.append(writer.toString());
			} 
			catch (Exception e) {
			}
		}
		return message.toString();
	}
}
