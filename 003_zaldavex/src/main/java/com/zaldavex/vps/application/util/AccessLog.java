/*
 * Records user access events through two paths. recordAccess stores a log row in the database and
 * sends a one-line summary to syslog. writeLogLine appends a timestamped line to a daily file
 * under catalina.home/logs and also sends it to syslog. The file writer and current day are shared
 * static state, opened at class load and replaced when writeLogLine sees the date change. Syslog
 * forwarding is skipped unless SYSLOG_SERVER is configured.
 */
package com.zaldavex.vps.application.util;

import com.zaldavex.vps.util.DebugScheme;
import com.zaldavex.vps.util.SyslogSender;
import com.zaldavex.vps.util.db.DatabaseManager;
import com.zaldavex.vps.util.db.DbException;
import com.zaldavex.vps.util.db.LogInfo;
import com.zaldavex.vps.util.SystemConfig;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AccessLog {
    /**
     * SimpleDateFormat is not thread-safe, so outside class initialization both formatters are
     * only used in code synchronized on AccessLog.class.
     */
    private static final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Builds catalina.home, then logs, with a trailing separator so file names append directly; an
     * unset catalina.home property becomes the text null in the path.
     */
    private static final String logDirectory = new StringBuffer().append(System.getProperty("catalina.home"))
                                                                 .append(System.getProperty("file.separator"))
                                                                 .append("logs")
                                                                 .append(System.getProperty("file.separator"))
                                                                 .toString();

    /**
     * Stays null if the file cannot be opened; writeLogLine then skips the file but still sends to
     * syslog.
     */
    private static PrintWriter logWriter;
    /**
     * Day of the currently open file, compared on each writeLogLine call to detect a date change.
     */
    private static String currentDay = dayFormat.format(new Date());

    static {
        try {
            // FileWriter opens today's file in overwrite mode, so a restart on the same day
            // truncates that day's file.
            logWriter = new PrintWriter(new FileWriter(new StringBuffer().append(logDirectory)
                                                                         .append("user_access_log.")
                                                                         .append(currentDay)
                                                                         .append(".txt")
                                                                         .toString()));
        } catch (IOException e) {
        }
    }

    /**
     * Returns false when the database layer throws DbException; syslog send errors are swallowed
     * in sendToSyslog and do not affect the result.
     */
    public static boolean recordAccess(String userName, String hostKey, String sessionId, String remoteAddr) {
        try {
            String timestamp;
            synchronized (AccessLog.class) {
                timestamp = timeFormat.format(new Date());
            }
            LogInfo logInfo = new LogInfo();
            logInfo.setValue(3, timestamp);
            logInfo.setValue(0, userName);
            logInfo.setValue(1, hostKey);
            logInfo.setValue(2, sessionId);
            logInfo.setValue(4, remoteAddr);

            DatabaseManager db = DatabaseManager.getInstance();
            db.saveLog(logInfo);
            db.close();

            // The syslog line has the form [timestamp] -- userName remoteAddr hostKey.
            StringBuffer sb = new StringBuffer("[");
            sb.append(timestamp);
            sb.append("] -- ");
            sb.append(userName);
            sb.append(" ");
            sb.append(remoteAddr);
            sb.append(" ");
            sb.append(hostKey);
            sendToSyslog(sb.toString());
            return true;
        } catch (DbException e) {
            return false;
        }
    }

    /**
     * Static synchronized locks AccessLog.class, so rollover, writing and flushing run one caller
     * at a time and share the formatter lock with recordAccess.
     */
    public synchronized static boolean writeLogLine(String logLine) {
        Date date = new Date();
        String day = dayFormat.format(date);
        try {
            // Each char is taken as an ISO-8859-1 byte and the bytes are decoded as GBK; if the
            // conversion throws, the line is kept unchanged.
            logLine = new String(logLine.getBytes("ISO-8859-1"), "GBK");
		} catch (Exception e) {
		}

		// On the first write of a new day the old writer is closed and user_access_log.<day>.txt
		// is opened in its place.
		if (!currentDay.equals(day)) {
            currentDay = day;
            try {
                if (logWriter != null) {
                    logWriter.close();
                }
                logWriter = new PrintWriter(new FileWriter(
                                                           new StringBuffer().append(logDirectory)
                                                                             .append("user_access_log.")
                                                                             .append(currentDay)
                                                                             .append(".txt")
                                                                             .toString()));
            } catch (IOException e) {
            }
        }

        // Each entry is the bracketed time, a separator and the line, then a blank line, flushed
        // so the file is current after every call.
        StringBuffer sb = new StringBuffer("[");
        String time = timeFormat.format(date);
        sb.append(time);
        sb.append("] -- ");
        sb.append(logLine);
        if (logWriter != null) {
            logWriter.println(sb.toString());
            logWriter.println();
            logWriter.flush();
        }

        sendToSyslog(sb.toString());
        return true;
    }

    /**
     * Send message to syslog server
     * 
     * @param message
     */
    private static void sendToSyslog(String message) {
        String syslogServer = SystemConfig.getSetting("SYSLOG_SERVER");
        String syslogPort = SystemConfig.getSetting("SYSLOG_PORT");

        if ((syslogServer != null) && !"".equals(syslogServer)) {
            // A missing or empty port defaults to 514, the standard syslog port; a non-numeric
            // port makes parseInt throw outside the try, so that exception reaches the caller.
            if ((syslogPort == null) || "".equals(syslogPort)) {
                syslogPort = "514";
            }

            SyslogSender sender = new SyslogSender(syslogServer, Integer.parseInt(syslogPort));

            try {
                // A send failure never reaches the caller; it is printed only when debugging is
                // enabled.
                sender.send(message);
            } catch (Exception e) {
                if (DebugScheme.isDebugEnabled()) {
                    e.printStackTrace();
                }
            }
        }
    }
}
