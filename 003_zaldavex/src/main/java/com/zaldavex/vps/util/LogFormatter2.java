/*
 * Formats java.util.logging records as one line holding a millisecond timestamp, the level name
 * and the formatted message. When the record carries an exception, its stack trace follows that
 * line.
 */
package com.zaldavex.vps.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class LogFormatter2 extends Formatter {
	private static final SimpleDateFormat TIMESTAMP_FORMAT =
		new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	private static final String LINE_SEPARATOR =
		System.getProperty("line.separator");

	private Date timestamp = new Date();

	/**
	 * Synchronized because the Date instance and the static SimpleDateFormat are shared across
	 * calls, and SimpleDateFormat keeps mutable state while formatting. A failure while rendering
	 * the stack trace is ignored, and the message line is still returned.
	 */
	public synchronized String format(LogRecord record) {
		timestamp.setTime(record.getMillis());
		StringBuffer buf = new StringBuffer();
		buf.append(TIMESTAMP_FORMAT.format(timestamp));
		buf.append(" ");
		String message = formatMessage(record);
		buf.append(record.getLevel().getLocalizedName());
		buf.append(": ");
		buf.append(message);
		buf.append(LINE_SEPARATOR);
		if (record.getThrown() != null) {
			try {
				StringWriter writer = new StringWriter();
				PrintWriter printer = new PrintWriter(writer);
				record.getThrown().printStackTrace(printer);
				printer.close();
				buf.append(writer.toString());
			} catch (Exception e) {}
		}
		return buf.toString();
	}
}
