/*
 * Takes a multipart upload and writes each part that is present to a fixed location: the "conf"
 * part goes to sdconf.rec and the "secret" part goes to securid. On Windows both files go in the
 * system32 directory under windir; elsewhere they go in catalina.home/data. System properties do
 * not hold environment variables, so on Windows loadEnv first copies them in when windir is
 * missing. An existing sdconf.rec is renamed to a .bak file before it is replaced. The result goes
 * back through JspHelper.sendError, and the success message links to the authentication-type page.
 */
package com.zaldavex.vps.admin.servlet.util;

import com.zaldavex.vps.admin.util.JspHelper;
import com.zaldavex.vps.util.MultipartParser;
import com.zaldavex.vps.util.UploadFile;
import com.zaldavex.vps.util.VPSLogger;
import com.zaldavex.vps.util.VPSMessage;
import com.zaldavex.vps.util.VPSUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConfigSecurID implements ActionHandler {

	/* (non-Javadoc)
	 * @see com.zaldavex.vps.admin.servlet.util.ActionHandler#handleIt(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public void handleIt(HttpServletRequest req, HttpServletResponse resp)
			throws IOException, ServletException {

			VPSMessage vpsMessageObject =
				VPSUtility.getVpsMessageObject(req);
			try{
				
		        ServletInputStream sin = req.getInputStream();
		        String contentType = req.getContentType();
		        UploadFile confFile = null;
		        UploadFile securidFile = null;
		        HashMap map;
		        // A parse failure is logged and reported as an invalid parameter, and the handler
		        // returns before any file is touched.
		        try {
		            MultipartParser multipartParser = new MultipartParser();            
		            map = multipartParser.parse(sin, contentType);
		        } catch (Exception e) {
		        	VPSLogger.log(e);
					JspHelper.sendError(req, resp, vpsMessageObject.ERROR_TITLE,
							vpsMessageObject.MSG_INVALID_PARAMETER, false);
					return;
		        }
		        // Either part may be absent; a null leaves the matching file on disk unchanged.
		        confFile = (UploadFile)map.get("conf");
		        securidFile = (UploadFile)map.get("secret");
		        
		        String confFileLoc = null;
		        String securidFileLoc = null;
		        
				if (System.getProperty("os.name").startsWith("Windows")) {
		        	// detect if windir is defined as environment
		        	if (System.getProperty("windir") == null) {
		        		loadEnv();
		        	}
	        		String windir = System.getProperty("windir");
	        		if ( windir != null ) {
	        			confFileLoc = windir + File.separator + "system32" + File.separator + "sdconf.rec";
	        			securidFileLoc = windir + File.separator + "system32" + File.separator + "securid";
	        		} else {
	        			// Without windir no target path can be built, so the request fails before
	        			// anything is written.
	        			JspHelper.sendError(req, resp, vpsMessageObject.ERROR_TITLE,
	        					vpsMessageObject.MSG_INVALID_PARAMETER, false);
	        			return;
	        		}
				} else {
					confFileLoc = System.getProperty("catalina.home")
						+ File.separator + "data"
						+ File.separator + "sdconf.rec";
					securidFileLoc =  System.getProperty("catalina.home")
						+ File.separator + "data"
						+ File.separator + "securid";
				}
				
				File currentConf = new File( confFileLoc );
				// A backup is made only when a new conf part arrived and an old file exists; the
				// old .bak is deleted first so that renameTo has a free target.
				if ( confFile != null && currentConf.exists() ) {
					// Save a backup first
					File backupConf = new File(confFileLoc + ".bak" );
					backupConf.delete();
					currentConf.renameTo(backupConf);
				}
				FileOutputStream fout;
				if (confFile != null) {
					fout = new FileOutputStream(confFileLoc);	
					fout.write(confFile.getFileContent());
					fout.close();
				}
				
				// The secret file is overwritten with no backup.
				if (securidFile != null) {				
					fout = new FileOutputStream(securidFileLoc);
					fout.write(securidFile.getFileContent());
					fout.close();
				}
			
				String url = VPSUtility.determineFileName(req, "/jsp/admAuthType");
				url +=".jsp";

				JspHelper.sendError(req, resp, vpsMessageObject.SUCCESS_TITLE,
						vpsMessageObject.MSG_ADM_CONFIG_SECURID_OK, 
						url, false);
				
			}catch(IOException e){
				JspHelper.sendError(req, resp, vpsMessageObject.ERROR_TITLE, e
						.getMessage(), 
						false);
			}
			
	}
	
	/**
	 * Runs "cmd /c set" and turns each NAME=value output line into a system property. Lines
	 * without a value are skipped, e.g. "A=" splits to one element. Anything after a second '=' is
	 * dropped, e.g. "A=b=c" sets A to "b". Failures are ignored and leave the properties as they
	 * were.
	 */
	private void loadEnv() {
		InputStream in = null;
		// load environment variables
		try {
			Process np = Runtime.getRuntime().exec("cmd /c set");
			in = np.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String var;
			String[] keyValue = null;
			while ((var = br.readLine()) != null) {
				keyValue = var.split("=");
				if ( keyValue == null || keyValue.length < 2 ) {
					continue;
				}
				System.setProperty(keyValue[0], keyValue[1]);
			}
			in.close();
			// The output is read fully before waitFor, so the child process does not block on a
			// full pipe.
			np.waitFor();
		} catch (IOException e) {
			
		} catch (InterruptedException e) {
			
		}
	}
}
