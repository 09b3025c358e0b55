/*
 * Keeps one shared set of dynamic DNS settings, writes them to a config file under the server's
 * data directory, reads them back, and starts or stops an external update client that reads the
 * same file. save writes six lines in a fixed order and load reads them back by position, so the
 * two must change together. start acts only when enabled and always runs stop first, so callers
 * should save before start for the client to see current values.
 */
package com.zaldavex.vps.admin.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class Ddns {
	private String home = System.getProperty("catalina.home");
	/**
	 * Both paths are fixed when the single instance is built, so a later change to catalina.home
	 * has no effect on them.
	 */
	private String confFileName = home + "/data/inadyn.conf";

	private boolean ddnsEnabled;
	private String ddnsUsername;
	private String ddnsPasswd;
	private String ddnsHostname;
	private int updatePeriod;

	/**
	 * Built eagerly; every caller of getInstance reads and writes these same fields.
	 */
	private final static Ddns ddns = new Ddns();

	private Ddns() {
	}

	public static Ddns getInstance() {
		return ddns;
	}

	public void save() throws IOException {
		PrintWriter pw = null;
		try {
			pw = new PrintWriter(new FileWriter(confFileName));
			// The first line is "#true" or "#false"; load recovers the flag with endsWith("true").
			pw.append('#').println(ddnsEnabled);
			pw.append("update_period_sec ").println(updatePeriod);
			pw.append("username ").println(ddnsUsername);
			pw.append("password ").println(ddnsPasswd);
			pw.append("dyndns_system ").println("dyndns@dyndns.org");
			pw.append("alias ").println(ddnsHostname);
		} finally {
			if (pw != null) {
				pw.close();
			}
		}
	}

	/**
	 * Parses by position and stops at the first missing line or line that does not split into
	 * exactly two words. Fields read before that point keep their new values and later ones stay
	 * as they were. For example, "password a b" splits into three words, so the password and
	 * hostname are left unchanged. A missing file changes nothing.
	 */
	public void load() {
		if (new File(confFileName).exists()) {
			BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader(confFileName));
				String l = br.readLine();
				if (l == null) {
					return;
				}
				ddnsEnabled = l.endsWith("true");
				l = br.readLine();
				if (l == null) {
					return;
				}
				String[] fields = l.split(" ");
				if (fields.length != 2) {
					return;
				}
				// A non-numeric period throws NumberFormatException, which the IOException handler
				// does not catch, so it reaches the caller.
				updatePeriod = Integer.parseInt(fields[1]);
				l = br.readLine();
				if (l == null) {
					return;
				}
				fields = l.split(" ");
				if (fields.length != 2) {
					return;
				}
				ddnsUsername = fields[1];
				l = br.readLine();
				if (l == null) {
					return;
				}
				fields = l.split(" ");
				if (fields.length != 2) {
					return;
				}
				ddnsPasswd = fields[1];
				// The constant line is skipped without a check. If it is missing, the next read
				// also returns null and the method returns.
				l = br.readLine(); // dyndns_system dyndns@dyndns.org
				l = br.readLine();
				if (l == null) {
					return;
				}
				fields = l.split(" ");
				if (fields.length != 2) {
					return;
				}
				ddnsHostname = fields[1];
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						// ignore
					}
				}
			}
		}
	}

	public void start() {
		if (ddnsEnabled) {
			// Kills any running client first, so at most one started by this code keeps running.
			stop();
			String cmd = home + "/bin/inadyn --background --input_file "
					+ confFileName + " --log_file " + home
					+ "/logs/inadyn_sav.log";
			try {
				Runtime.getRuntime().exec(cmd);
			} catch (IOException e) {
				// ignore
			}
		}
	}

	/**
	 * Ends every process with the client's name, not only one started here. Errors and
	 * interruption are swallowed, so callers cannot tell whether it worked.
	 */
	public void stop() {
		try {
			// done before a start goes on, so that it stops no client started after it
			Runtime.getRuntime().exec("killall inadyn").waitFor();
		} catch (IOException e) {
			// ignore
		} catch (InterruptedException e) {
			// ignore
		}
	}

	public void setDdnsEnabled(boolean ddnsEnabled) {
		this.ddnsEnabled = ddnsEnabled;
	}

	public boolean isDdnsEnabled() {
		return ddnsEnabled;
	}

	public void setDdnsUsername(String ddnsUsername) {
		this.ddnsUsername = ddnsUsername;
	}

	public String getDdnsUsername() {
		// The three string getters return an empty string for unset values, so callers never see
		// null.
		return ddnsUsername == null ? "" : ddnsUsername;
	}

	public void setDdnsPasswd(String ddnsPasswd) {
		this.ddnsPasswd = ddnsPasswd;
	}

	public String getDdnsPasswd() {
		return ddnsPasswd == null ? "" : ddnsPasswd;
	}

	public void setDdnsHostname(String ddnsHostname) {
		this.ddnsHostname = ddnsHostname;
	}

	public String getDdnsHostname() {
		return ddnsHostname == null ? "" : ddnsHostname;
	}

	public void setUpdatePeriod(int updatePeriod) {
		this.updatePeriod = updatePeriod;
	}

	public int getUpdatePeriod() {
		return updatePeriod;
	}
}
