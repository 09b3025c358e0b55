/*
 * Deletes the comma-separated file names posted in SelectedFiles from catalina.home/data/crldns,
 * then forwards to the certificate update page with certType=crlFile. A missing parameter makes it
 * return without deleting or forwarding.
 */
package com.zaldavex.vps.admin.servlet.util;

import com.zaldavex.vps.util.VPSUtility;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeleteFiles implements ActionHandler {

	/* (non-Javadoc)
	 * @see com.zaldavex.vps.admin.servlet.util.ActionHandler#handleIt(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public void handleIt(HttpServletRequest req, HttpServletResponse resp)
			throws IOException, ServletException {
			
			String crlPath = 
				System.getProperty("catalina.home")+
				System.getProperty("file.separator")+
				"data"+System.getProperty("file.separator")+
				"crldns"+System.getProperty("file.separator");
			
			String queryString = req.getParameter("SelectedFiles");
			
			if (queryString == null) {
				return;
			}
			
			StringTokenizer st =
				new StringTokenizer(queryString, ",");
			
			String fileName = null;
			while(st.hasMoreTokens()) {
				fileName = st.nextToken().trim();
				// Blank tokens are skipped, e.g. the middle entry of "a.crl, ,b.crl" trims to "".
				if (fileName.length() == 0) continue;
				// only plain file names inside the CRL directory
				if (!new File(fileName).getName().equals(fileName) || "..".equals(fileName)) continue;
				// The delete result is ignored, so names that do not exist are passed over
				// silently.
				new File(
			    crlPath+File.separator+fileName).delete();	 
			}
			
			String page =
				VPSUtility.determineFileName(req, "admUpdateCert");
			
			// The page name comes from determineFileName, and the certType query selects the CRL
			// view.
			req.getRequestDispatcher("/jsp/"+page+".jsp?certType=crlFile").forward(req, resp);
		
	}
	
}
