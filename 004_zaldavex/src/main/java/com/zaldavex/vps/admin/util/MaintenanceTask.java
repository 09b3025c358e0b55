/*
 * Periodic cleanup for a Timer. It deletes files under the server's logs directory that are older
 * than a configured age, then deletes old rows from two database tables. Any Throwable is printed
 * instead of thrown, so one failed run does not end the Timer's thread.
 */
package com.zaldavex.vps.admin.util;

import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.db.DbHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.TimerTask;

public class MaintenanceTask extends TimerTask {

	@Override
	public void run() {
		try {
			// delete old log files
			String exp = VPSConfig.getAttribute("LOG_EXPIRATION");
			// LOG_EXPIRATION is in milliseconds. The l suffix makes the product long: 2,592,000 ×
			// 1000 = 2,592,000,000.
			long expiration = 30 * 24 * 60 * 60 * 1000l; // default to 30 days
			if (exp != null) {
				try {
					expiration = Long.parseLong(exp);
				} catch (NumberFormatException e) {
					// ignore; use default
				}
			}

			File f = new File(System.getProperty("catalina.home")
					+ File.separator + "logs");
			// A missing logs directory also skips the database cleanup below.
			if (!f.exists() || !f.isDirectory()) {
				return;
			}
			File[] fs = f.listFiles();
			if (fs == null) {
				return;
			}
			for (int i = 0; i < fs.length; i++) {
				// Age is measured from the last-modified time. A failed delete is ignored.
				if (System.currentTimeMillis() - fs[i].lastModified() > expiration) {
					fs[i].delete();
				}
			}

			// delete old history data
			DbHelper dbh = null;
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				// Timestamps are compared as text in SQL; the fixed-width GMT pattern keeps text
				// order equal to time order.
				sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
				String hwExpDate = sdf.format(new Date(System
						.currentTimeMillis()
						- 3 * 24 * 60 * 60 * 1000l));
				StringBuffer sb = new StringBuffer();
				sb.append("DELETE FROM USER_HARDWARE WHERE CREATE_TIME < '")
						.append(hwExpDate).append("'");
				sb.append(" AND STATUS = '")
						.append("1").append("'");
				String sqlUserHardware = sb.toString();

				String logsExpDate = sdf.format(new Date(System
						.currentTimeMillis()
						- (expiration / 2)));
				sb = new StringBuffer();
				sb.append("DELETE FROM LOGS WHERE VISIT_TIME < '")
						.append(logsExpDate).append("'");
				String sqlLogs = sb.toString();

				dbh = DbHelper.getInstance();
				dbh.execute(sqlUserHardware);
				dbh.execute(sqlLogs);
				dbh.checkPoint();
			} finally {
				if(dbh != null) {
					dbh.close();
				}
			}

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
