/*
 * Parses a multipart upload and, by its certType field, passes the uploaded keystore, certificate
 * and key pair, or revocation list to the matching CertUtil method. Keystore and key-pair imports
 * end on a success page linking to the UserMgr handler. The revocation-list case forwards back to
 * the admUpdateCert page instead. An IOException raised anywhere in this flow is shown on an error
 * page carrying its message.
 */
package com.zaldavex.vps.admin.servlet.util;

import com.zaldavex.vps.admin.util.CertUtil;
import com.zaldavex.vps.admin.util.JspHelper;
import com.zaldavex.vps.util.MultipartParser;
import com.zaldavex.vps.util.UploadFile;
import com.zaldavex.vps.util.VPSLogger;
import com.zaldavex.vps.util.VPSMessage;
import com.zaldavex.vps.util.VPSUtility;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UpdateCert implements ActionHandler {
	public void handleIt(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, ServletException {
		VPSMessage vpsMsg   = VPSUtility.getVpsMessageObject(request);
		try {
			ServletInputStream fin = request.getInputStream();
			String contentType = request.getContentType();
			HashMap params     = null;
			try {
			  // A parse failure is logged and answered with an invalid-parameter error, so params
			  // is non-null after this block.
			  params        = new MultipartParser().parse(fin, contentType);
			} catch (Exception e) {
			    VPSLogger.log(e);
			    JspHelper.sendError(request, response, vpsMsg.ERROR_TITLE, vpsMsg.MSG_INVALID_PARAMETER, false);
				return;
			}
			   
			String certType = (String) params.get("certType");
			String storePass = (String) params.get("storePass");
			String keyPass = (String) params.get("keyPass");
			
			
			CertUtil certUtil = new CertUtil(vpsMsg);
			// An empty certType takes the JKS path. It requires storePass, and a missing keyPass
			// defaults to storePass.
			if("".equalsIgnoreCase(certType)){
			    if((storePass == null)){
				    JspHelper.sendError(request, response, vpsMsg.ERROR_TITLE, vpsMsg.MSG_INVALID_PARAMETER, false);
					return;
				}else if((keyPass == null)){
						keyPass = storePass;
					}
				UploadFile jksKeyStoreFile = (UploadFile) params.get("jksKeystore");
				try {
					certUtil.importFromJks(jksKeyStoreFile.getInputStream(), storePass.toCharArray(), keyPass.toCharArray());
				} finally {
					// The upload is closed in finally, so it is released even when the import
					// throws.
					jksKeyStoreFile.close();
				}
				
			}else if ("".equalsIgnoreCase(certType)) {
				if (storePass == null) {
				    JspHelper.sendError(request, response, vpsMsg.ERROR_TITLE, vpsMsg.MSG_INVALID_PARAMETER, false);
					return;
				}
				UploadFile pfxKeyStoreFile = (UploadFile) params.get("pfxKeystore");
				try {
					certUtil.importFromPfx(pfxKeyStoreFile.getInputStream(), storePass.toCharArray());
				} finally {
					pfxKeyStoreFile.close();
				}
			} else if ("certFile".equalsIgnoreCase(certType)) {

				UploadFile certFile = (UploadFile) params.get("cert");
				UploadFile keyFile = (UploadFile) params.get("pKey");
				// Both uploads are read into byte arrays before the import, and the finally closes
				// both of them.
				byte[] cert = certFile.getFileContent();
				byte[] readKey = keyFile.getFileContent();
				try{
				certUtil.importFromKeyFile(cert, readKey);
				}finally{
					certFile.close();
					keyFile.close();
				}	
			}  else if ("crlFile".equalsIgnoreCase(certType)) {
				    UploadFile crlFile = (UploadFile)params.get("");
				    // With no upload, the import is skipped but the request still forwards back to
				    // the page.
				    if(crlFile != null){
				        byte[] crl = crlFile.getFileContent();
				        String oriFileName = crlFile.getOriginalFileName();
				        // The extension keeps its dot, so "list.crl" gives ".crl". A name without
				        // a dot makes substring(-1) throw StringIndexOutOfBoundsException.
				        String ext = oriFileName.substring(oriFileName.lastIndexOf('.'));
				        try{
				        	certUtil.uploadCertFile(ext, crl);
				        }finally{
						  crlFile.close();
				        }
			        }				    
					request.getRequestDispatcher(  
						"/jsp/" + VPSUtility.determineFileName(request, "admUpdateCert") + ".jsp" + "?certType=crlFile"		
					).forward(request, response);
					return;
			}
				else{
					// Any other certType, including a missing one, is rejected as an invalid
					// parameter.
					JspHelper.sendError(request, response, vpsMsg.ERROR_TITLE, vpsMsg.MSG_INVALID_PARAMETER, false);
					return;
				}
			
			String action = "/servlet/AdmServlet?handler=UserMgr";
			// An empty certType gets the upload message; every other path reaching here gets the
			// update message.
			if("".equalsIgnoreCase(certType)){
				JspHelper.sendError (request, response, vpsMsg.SUCCESS_TITLE, vpsMsg.MSG_ADM_UPLOAD_CERT_OK, action, false);
			}else{
				JspHelper.sendError (request, response, vpsMsg.SUCCESS_TITLE, vpsMsg.MSG_ADM_UPDATE_CERT_OK, action, false);
			}
		}catch(IOException iex) {
			JspHelper.sendError (request, response, vpsMsg.ERROR_TITLE, iex.getMessage(), false);
		}
	}
}
