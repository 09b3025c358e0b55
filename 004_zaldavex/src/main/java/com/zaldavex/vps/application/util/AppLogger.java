package com.zaldavex.vps.application.util;

import com.zaldavex.vps.util.DebugScheme;
import com.zaldavex.vps.util.SyslogAgent;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.db.DbException;
import com.zaldavex.vps.util.db.DbHelper;
import com.zaldavex.vps.util.db.LogInfo;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppLogger {

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * SimpleDateFormat for logging entries.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    /**
     * path to store log file.
     */
    private static final String LOG_PATH = (new StringBuffer())
            .append(System.getProperty("catalina.home")).append(System.getProperty("file.separator"))
            .append("logs").append(System.getProperty("file.separator")).toString();


    /**
     * access log writer
     */
    private static PrintWriter writer = null;

    /**
     * dateStr used as date stamp for access log file name
     */
    private static String dateStr = DATE_FORMAT.format(new Date()); // do not make this a final variable

    static {
      try
      {

        writer = new PrintWriter(new FileWriter(new StringBuffer()
          .append(LOG_PATH)
          .append("user_access_log.")
          .append(dateStr)
          .append(".txt")
          .toString()));
      }
      catch (IOException ioe)
      {
        // do not capture this exception
      }
    }

    /**
     * Record user's operations to DB.
     *
     * @param userId user id
     * @param hostId host or destination the entry is about
     * @param remoteIp client IP address
     * @param event event text, such as "Login" or "Logout"
     */
    public static boolean logRecord(String userId, String hostId, String remoteIp, String event) {

        try {
            String currDateTime;
            synchronized (AppLogger.class) {
                currDateTime = TIME_FORMAT.format(new Date());
            }
            LogInfo logInfo = new LogInfo();
            logInfo.set(LogInfo.VISIT_TIME, currDateTime);
            logInfo.set(LogInfo.USER_ID, userId);
            logInfo.set(LogInfo.HOST_ID, hostId);
            logInfo.set(LogInfo.REMOTE_IP, remoteIp);
            logInfo.set(LogInfo.EVENT, event);

            DbHelper db = DbHelper.getInstance();
            db.saveLog(logInfo);
            db.close();

            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("[");
            stringBuffer.append(currDateTime);
            stringBuffer.append("] -- ");
            stringBuffer.append(userId);
            stringBuffer.append(" ");
            stringBuffer.append(event);
            stringBuffer.append(" ");
            stringBuffer.append(hostId);

            String tmpString = stringBuffer.toString();
            sendSyslog(tmpString);

        } catch (DbException dbe) {
            // do nothing ...
            return false;
        }
        return true;
    }

    /**
     * Record user operations to file
     *
     * @param userOperateInfo activity string to log
     */
    public static synchronized boolean setUsersRecordToFile(String userOperateInfo) {

      // log to access log file
      Date currentDate = new Date();
      String newDateStr = DATE_FORMAT.format(currentDate);
      try
      {
        userOperateInfo = new String(userOperateInfo.getBytes("ISO-8859-1"),"GBK");
      }catch(Exception ex)
      {
        // do nothing
      }
      if (!dateStr.equals(newDateStr)) {
        dateStr = newDateStr;
        try
        {
          if (writer != null) {
            writer.close();
          }
          writer = new PrintWriter(new FileWriter(new StringBuffer()
            .append(LOG_PATH)
            .append("user_access_log.")
            .append(dateStr)
            .append(".txt")
            .toString()));
        }
        catch (IOException ioe)
        {
          // do nothing ...
        }
      }

      StringBuffer stringBuffer = new StringBuffer();
      stringBuffer.append("[");
      stringBuffer.append(TIME_FORMAT.format(currentDate));
      stringBuffer.append("] -- ");
      stringBuffer.append(userOperateInfo);

      if (writer != null) {
        writer.println(stringBuffer.toString());
        writer.println();
        writer.flush();
      }

      // send log to remote syslog server
      sendSyslog(stringBuffer.toString());

      return true;
    }


    /**
     *
     * send activity log to remote syslog server
     *
     * @param logMsg The content of syslog.
     */
    private static void sendSyslog(final String logMsg) {
        final String serverIp = VPSConfig.getAttribute("SYSLOG_SERVER");
        String port = VPSConfig.getAttribute("SYSLOG_PORT");
        if (null == serverIp) {
            return;
        }
        if (null == port || "".equals(port)) {
            port = "514";
        }
        if (!"".equals(serverIp)) {
            final SyslogAgent syslogAgent = new SyslogAgent(serverIp, Integer.parseInt(port));
            try {
                syslogAgent.sendLog(logMsg);
            } catch (Exception ex) {
                if (DebugScheme.isDebugEnabled()) {
                    ex.printStackTrace();
                }
            }
        }
    }

}
