/*
 * Streams one of three downloads chosen by the fileName parameter. "sim.rz" sends that data file
 * as it is. "rapupdate.bin" sends an AES-encrypted zip of vps.jar and the webapps tree. Any other
 * name sends a one-entry zip of that file from the log directory. Every exception is logged and
 * swallowed, so a failure can leave a partial or empty response.
 */
package com.zaldavex.vps.admin.servlet.util;

import com.zaldavex.io.IoHelper;
import com.zaldavex.vps.util.VPSLogger;
import com.zaldavex.vps.util.ZipHelper;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DownloadLog implements ActionHandler {

	/* (non-Javadoc)
	 * @see com.zaldavex.vps.admin.servlet.util.ActionHandler#handleIt(
	 * javax.servlet.http.HttpServletRequest, 
	 * javax.servlet.http.HttpServletResponse)
	 */
	public void handleIt(HttpServletRequest req, HttpServletResponse resp)
			throws IOException, ServletException {

		String fileName =
			req.getParameter("fileName");

		try {
			if ("sim.rz".equals(fileName)) {
	
				File simrz = 
					new File(System.getProperty("catalina.home") + "/data/sim.rz");
				
				OutputStream sout = resp.getOutputStream();
				// Without the file, a plain-text notice is sent instead, before any content type
				// is set.
				if (!simrz.exists()) {
					sout.write("Please initialize your system.".getBytes());
					return;
				}
				resp.setContentType("application/x-zip");
				
				InputStream fin = new FileInputStream(simrz);
				IoHelper.transferData(fin, sout);
		
				fin.close();
				sout.close();
			} else if ("rapupdate.bin".equals(fileName)) {
				resp.setContentType("application/octet-stream");
				
				// Giving only "AES" takes the provider's default mode and padding.
				Cipher cipher = Cipher.getInstance("AES");
				
				// key to decrypt file on the box				
				byte[] b = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
						0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
				SecretKeySpec key = new SecretKeySpec(b, "AES");
				cipher.init(Cipher.ENCRYPT_MODE, key);
								
				// Zip data is encrypted on its way to the client; closing dzout also closes the
				// CipherOutputStream, which writes the final block.
				ZipOutputStream dzout = new ZipOutputStream(new CipherOutputStream(resp.getOutputStream(), cipher));
				
				File ctHome = new File(System.getProperty("catalina.home"));
				File vpsJar = new File(ctHome, "shared/lib/vps.jar");
				File webapps = new File(ctHome, "webapps");

				// The canonical catalina.home path is passed to ZipHelper as the base for both
				// additions.
				String fParent = ctHome.getCanonicalPath();
				// The filter rejects any name starting with "j2re-".
				FileFilter ff = new FileFilter() {
					public boolean accept(File pathname) {
						if (pathname.getName().startsWith("j2re-")) {
							return false;
						} else {
							return true;
						}
					}
				};
				ZipHelper zh = ZipHelper.getInstance();
				zh.addToZip(dzout, vpsJar, fParent, null);
				zh.addToZip(dzout, webapps, fParent, ff);
				dzout.close();
			} else {
				// only plain file names inside the log directory
				if (fileName != null && !new File(fileName).getName().equals(fileName)) {
					return;
				}
				resp.setContentType("application/x-zip");
				// The requested name is also used as the single zip entry name below.
				File file = 
					new File(VPSLogger.LOG_PATH+File.separator+fileName);
				
				FileInputStream fin = 
					new FileInputStream(file);
				// The finally block closes the log file even if writing to the response fails.
				try {
					
				ZipOutputStream zor =
					new ZipOutputStream(resp.getOutputStream());
				
				zor.putNextEntry(
					new ZipEntry(fileName));
				IoHelper.transferData(fin, zor);
				zor.closeEntry();									
				zor.flush();
				
				zor.close();
				} finally {
					fin.close();
				}
			}
		} catch (Exception e) {
			// Errors go only to the log, not to the client.
			VPSLogger.log(e);
		}
	}
}
