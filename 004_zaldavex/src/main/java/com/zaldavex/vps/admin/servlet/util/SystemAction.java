package com.zaldavex.vps.admin.servlet.util;

import com.zaldavex.io.IoHelper;
import com.zaldavex.vps.admin.util.Ddns;
import com.zaldavex.vps.admin.util.JspHelper;
import com.zaldavex.vps.util.MultipartParser;
import com.zaldavex.vps.util.UploadFile;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.VPSLogger;
import com.zaldavex.vps.util.VPSMessage;
import com.zaldavex.vps.util.VPSUtility;
import com.zaldavex.vps.util.ZipHelper;
import com.zaldavex.vps.util.auth.DbAuthentication;
import com.zaldavex.vps.util.db.ConfigInfo;
import com.zaldavex.vps.util.db.DbHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class handles the 'SystemAction' action for AdmServlet: the system
 * settings that have a page (JspHelper doDdns, doCrlDNSetting,
 * doDatabaseProfile) but no other handler, the database restore from the
 * ExportDatabase (type=DB) zip, the version update from a rapupdate.bin
 * package (AdmViewFile) and its undo from bak/ (doUpdateVersion), and the
 * server restart.
 * cmd = ddns | crlDN | dbProfile | restoreDB | updateVersion | restoreVersion | restart.
 */
public class SystemAction implements ActionHandler {

	/** The data files that ExportDatabase puts in the DB backup beside the tables. */
	private static final String[] DATA_FILES = { "customize.xml", "sysconfig.xml",
			"vpstore", "mobile.properties" };

	public void handleIt(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		VPSMessage vpsMsg = VPSUtility.getVpsMessageObject(req);
		String cmd = req.getParameter("cmd");
		if ("ddns".equals(cmd)) {
			doDdns(req, resp, vpsMsg);
		} else if ("crlDN".equals(cmd)) {
			doCrlDN(req, resp, vpsMsg);
		} else if ("dbProfile".equals(cmd)) {
			doDbProfile(req, resp, vpsMsg);
		} else if ("restoreDB".equals(cmd)) {
			doRestoreDB(req, resp, vpsMsg);
		} else if ("updateVersion".equals(cmd)) {
			doUpdateVersion(req, resp, vpsMsg);
		} else if ("restoreVersion".equals(cmd)) {
			doRestoreVersion(req, resp, vpsMsg);
		} else if ("restart".equals(cmd)) {
			JspHelper.sendError(req, resp, vpsMsg.INFO_TITLE, vpsMsg.MSG_ADM_RESTARTING, false);
			VPSUtility.restartSys();
		} else {
			JspHelper.sendError(req, resp, vpsMsg.ERROR_TITLE, vpsMsg.MSG_ADM_NO_MATCH_SYS_ACTION, false);
		}
	}

	/**
	 * Saves the dynamic DNS client settings (the fields doDdns shows) into
	 * data/inadyn.conf and restarts the client with them.
	 */
	private void doDdns(HttpServletRequest req, HttpServletResponse resp, VPSMessage vpsMsg)
			throws ServletException, IOException {
		int updatePeriod;
		try {
			updatePeriod = Integer.parseInt(req.getParameter("updatePeriod"));
		} catch (NumberFormatException e) {
			JspHelper.sendError(req, resp, vpsMsg.ERROR_TITLE, vpsMsg.MSG_INVALID_PARAMETER, false);
			return;
		}
		Ddns ddns = Ddns.getInstance();
		ddns.setDdnsEnabled("true".equals(req.getParameter("ddnsEnabled")));
		ddns.setDdnsUsername(req.getParameter("ddnsUsername"));
		ddns.setDdnsPasswd(req.getParameter("ddnsPasswd"));
		ddns.setDdnsHostname(req.getParameter("ddnsHostname"));
		ddns.setUpdatePeriod(updatePeriod);
		try {
			ddns.save();
		} catch (IOException e) {
			VPSLogger.log(e);
			JspHelper.sendError(req, resp, vpsMsg.ERROR_TITLE, vpsMsg.MSG_SAVE_FILE_ERR, false);
			return;
		}
		// start() stops the running client first
		if (ddns.isDdnsEnabled()) {
			ddns.start();
		} else {
			ddns.stop();
		}
		JspHelper.sendError(req, resp, vpsMsg.INFO_TITLE, vpsMsg.MSG_ADM_SYS_CONFIG_OK, false);
	}

	/**
	 * Saves the CRL issuer names (issuerNames, as doCrlDNSetting shows them)
	 * in the CONFIG table.
	 */
	private void doCrlDN(HttpServletRequest req, HttpServletResponse resp, VPSMessage vpsMsg)
			throws ServletException, IOException {
		String names = req.getParameter("issuerNames");
		if (names == null) {
			JspHelper.sendError(req, resp, vpsMsg.ERROR_TITLE, vpsMsg.MSG_INVALID_PARAMETER, false);
			return;
		}
		DbHelper dbh = null;
		try {
			dbh = DbHelper.getInstance();
			ConfigInfo config = dbh.getDnNames();
			config.set(ConfigInfo.CRL_NAMES, names);
			dbh.saveDnNames(config);
		} catch (Exception e) {
			VPSLogger.log(e);
			JspHelper.sendError(req, resp, e);
			return;
		} finally {
			if (dbh != null) {
				dbh.close();
			}
		}
		JspHelper.sendError(req, resp, vpsMsg.INFO_TITLE, vpsMsg.MSG_ADM_SYS_CONFIG_OK, false);
	}

	/**
	 * Sets the database (dbType, dbUrl, as doDatabaseProfile shows them) once a
	 * connection to it opens, then restarts the server on it. EMBEDDED is the
	 * HSQL file database with its default URL.
	 */
	private void doDbProfile(HttpServletRequest req, HttpServletResponse resp, VPSMessage vpsMsg)
			throws ServletException, IOException {
		String dbType = req.getParameter("dbType");
		String dbUrl = req.getParameter("dbUrl");
		if (dbType == null) {
			JspHelper.sendError(req, resp, vpsMsg.ERROR_TITLE, vpsMsg.MSG_INVALID_PARAMETER, false);
			return;
		}
		if ("EMBEDDED".equals(dbType)) {
			dbType = "HSQL";
			dbUrl = null;
		} else if (dbUrl == null || dbUrl.length() == 0 || !DbHelper.testConnection(dbType, dbUrl)) {
			JspHelper.sendError(req, resp, vpsMsg.ERROR_TITLE, vpsMsg.MSG_ADM_INVALID_DB_URL, false);
			return;
		}
		DbAuthentication dba = VPSConfig.getAuthentication().getDb();
		dba.setUrl(dbUrl);
		VPSConfig.setAttribute("DATABASE_TYPE", dbType);
		if (!VPSConfig.saveConfig()) {
			JspHelper.sendError(req, resp, vpsMsg.ERROR_TITLE, vpsMsg.MSG_SAVE_FILE_ERR, false);
			return;
		}
		JspHelper.sendError(req, resp, vpsMsg.INFO_TITLE, vpsMsg.MSG_ADM_RESTARTING, false);
		VPSUtility.restartSys();
	}

	/**
	 * Restores an ExportDatabase (type=DB) zip, posted as the multipart field
	 * dbFile: each db/TABLE entry replaces that table, and the data files are
	 * written back into catalina.home/data; then the server restarts on them.
	 */
	private void doRestoreDB(HttpServletRequest req, HttpServletResponse resp, VPSMessage vpsMsg)
			throws ServletException, IOException {
		UploadFile dbFile = uploaded(req, "dbFile");
		if (dbFile == null) {
			JspHelper.sendError(req, resp, vpsMsg.ERROR_TITLE, vpsMsg.MSG_INVALID_PARAMETER, false);
			return;
		}
		File data = new File(System.getProperty("catalina.home"), "data");
		DbHelper dbh = null;
		ZipInputStream zin = null;
		try {
			zin = new ZipInputStream(dbFile.getInputStream());
			dbh = DbHelper.getInstance();
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				String name = entry.getName();
				if (entry.isDirectory()) {
					continue;
				}
				if (name.startsWith("db/")) {
					dbh.restore(zin, name.substring(3));
					continue;
				}
				for (int i = 0; i < DATA_FILES.length; i++) {
					if (name.equals("data/" + DATA_FILES[i])) {
						FileOutputStream fout = new FileOutputStream(new File(data, DATA_FILES[i]));
						try {
							IoHelper.transferData(zin, fout);
						} finally {
							fout.close();
						}
					}
				}
			}
			dbh.checkPoint();
		} catch (Exception e) {
			VPSLogger.log(e);
			JspHelper.sendError(req, resp, e);
			return;
		} finally {
			IoHelper.closeInputStream(zin);
			dbFile.close();
			if (dbh != null) {
				dbh.close();
			}
		}
		JspHelper.sendError(req, resp, vpsMsg.INFO_TITLE, vpsMsg.MSG_ADM_DB_RESTORE_OK, false);
		VPSUtility.restartSys();
	}

	/**
	 * Installs a rapupdate.bin package, posted as the multipart field
	 * updateFile: the AES zip that AdmViewFile makes of shared/lib/vps.jar and
	 * webapps is unpacked into catalina.home, after the running vps.jar and
	 * webapps are copied to bak/; then the server restarts on them.
	 */
	private void doUpdateVersion(HttpServletRequest req, HttpServletResponse resp, VPSMessage vpsMsg)
			throws ServletException, IOException {
		UploadFile pkg = uploaded(req, "updateFile");
		File home = new File(System.getProperty("catalina.home"));
		ZipInputStream zin = null;
		try {
			if (pkg == null) {
				throw new IOException("No update package");
			}
			// the key DownloadLog encrypts the package with
			byte[] b = new byte[16];
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(b, "AES"));
			zin = new ZipInputStream(new CipherInputStream(pkg.getInputStream(), cipher));
			ZipEntry entry = zin.getNextEntry();
			if (entry == null) {
				throw new IOException("Not an update package");
			}
			File bak = new File(home, "bak");
			copy(new File(home, "shared/lib/vps.jar"), new File(bak, "vps.jar"));
			copy(new File(home, "webapps"), new File(bak, "webapps"));
			ZipHelper.getInstance().extract(entry, zin, home);
			ZipHelper.getInstance().extract(zin, home);
		} catch (Exception e) {
			VPSLogger.log(e);
			JspHelper.sendError(req, resp, vpsMsg.ERROR_TITLE, vpsMsg.MSG_ADM_UPDATE_VERSION_FAILED, false);
			return;
		} finally {
			IoHelper.closeInputStream(zin);
			if (pkg != null) {
				pkg.close();
			}
		}
		JspHelper.sendError(req, resp, vpsMsg.INFO_TITLE, vpsMsg.MSG_ADM_RESTARTING, false);
		VPSUtility.restartSys();
	}

	/**
	 * Puts the vps.jar and webapps kept in bak/ by the last update back, and
	 * restarts the server on them.
	 */
	private void doRestoreVersion(HttpServletRequest req, HttpServletResponse resp, VPSMessage vpsMsg)
			throws ServletException, IOException {
		File home = new File(System.getProperty("catalina.home"));
		File bak = new File(home, "bak");
		try {
			if (!new File(bak, "vps.jar").exists() || !new File(bak, "webapps").exists()) {
				throw new IOException("No backup in " + bak);
			}
			copy(new File(bak, "vps.jar"), new File(home, "shared/lib/vps.jar"));
			copy(new File(bak, "webapps"), new File(home, "webapps"));
		} catch (IOException e) {
			VPSLogger.log(e);
			JspHelper.sendError(req, resp, vpsMsg.ERROR_TITLE, vpsMsg.MSG_ADM_RESTORE_VERSION_FAILED, false);
			return;
		}
		JspHelper.sendError(req, resp, vpsMsg.INFO_TITLE, vpsMsg.MSG_ADM_RESTARTING, false);
		VPSUtility.restartSys();
	}

	/** The file posted as this multipart field, or null. */
	private static UploadFile uploaded(HttpServletRequest req, String field) {
		try {
			HashMap map = new MultipartParser().parse(req.getInputStream(), req.getContentType());
			return (UploadFile) map.get(field);
		} catch (Exception e) {
			VPSLogger.log(e);
			return null;
		}
	}

	/** Copies a file, or a folder with all it holds, over to. */
	private static void copy(File from, File to) throws IOException {
		if (from.isDirectory()) {
			to.mkdirs();
			File[] files = from.listFiles();
			for (int i = 0; i < files.length; i++) {
				copy(files[i], new File(to, files[i].getName()));
			}
			return;
		}
		to.getParentFile().mkdirs();
		FileInputStream fin = new FileInputStream(from);
		FileOutputStream fout = null;
		try {
			fout = new FileOutputStream(to);
			IoHelper.transferData(fin, fout);
		} finally {
			fin.close();
			IoHelper.closeOutputStream(fout);
		}
	}
}
