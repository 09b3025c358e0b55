package com.zaldavex.vps.admin.util;

import java.util.Timer;

/**
 * Schedules the admin maintenance tasks: MaintenanceTask runs once a minute
 * after start, then once a day, on a daemon timer.
 */
public class AdmTasks {

	private static final long DELAY = 60 * 1000l;

	private static final long PERIOD = 24 * 60 * 60 * 1000l;

	private static Timer timer = null;

	public static synchronized void startTasks() {
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer("AdmTasks", true);
		timer.schedule(new MaintenanceTask(), DELAY, PERIOD);
	}
}
