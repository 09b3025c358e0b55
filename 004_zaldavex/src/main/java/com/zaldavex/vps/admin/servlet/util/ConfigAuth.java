/*
 * Saves the connection settings for one authentication method, chosen by the authType parameter
 * and matched without regard to case: RADIUS, Active Directory, LDAP, custom or cell phone. Each
 * branch copies request parameters into the shared Authentication objects from VPSConfig or into a
 * properties file, persists them, and shows a success page that links back to the authentication
 * type page. The Active Directory branch also rewrites a Kerberos krb5.conf under the Tomcat home
 * data directory. An IOException from any branch becomes an error page carrying its message.
 */
package com.zaldavex.vps.admin.servlet.util;

import com.zaldavex.io.IoHelper;
import com.zaldavex.vps.admin.util.JspHelper;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.VPSMessage;
import com.zaldavex.vps.util.VPSUtility;
import com.zaldavex.vps.util.auth.AdAuthentication;
import com.zaldavex.vps.util.auth.CustomAuthentication;
import com.zaldavex.vps.util.auth.LdapAuthentication;
import com.zaldavex.vps.util.auth.RadiusAuthentication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConfigAuth implements ActionHandler {

	@SuppressWarnings("unchecked")
	public void handleIt(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		String authType = request.getParameter("authType");
		VPSMessage vpsMessageObject = VPSUtility.getVpsMessageObject(request);
		
		try {
			// Integer.parseInt throws NumberFormatException for a missing or non-numeric port
			// before any RADIUS setting changes, and the IOException handler below does not catch
			// it.
			if("RADIUS".equalsIgnoreCase(authType)) {
				String server = request.getParameter("radiusServer");
				int port = Integer.parseInt(request.getParameter("radiusPort"));
				String sharedSecret = request.getParameter("sharedSecret");
				String authMethod = request.getParameter("authMethod");
				RadiusAuthentication radius = VPSConfig.getAuthentication().getRadius();
				radius.setServer(server);
				radius.setPort(port);
				radius.setSharedSecret(sharedSecret);
				radius.setAuthMethod(authMethod);
				VPSConfig.saveConfig();
				String targetUrl = VPSUtility.determineFileName(request,
							"/jsp/admAuthType")
					+ ".jsp";
				JspHelper.sendError(request, response, 
				vpsMessageObject.SUCCESS_TITLE,
				vpsMessageObject.MSG_ADM_CONFIG_RADIUS_OK,targetUrl,false);
				return;
			}
			if("ACTIVE_DIRECTORY".equalsIgnoreCase(authType)) {
				
				String server = request.getParameter("adServer");
				String domainName = request.getParameter("domainName");
				String url = request.getParameter("url");
				String autoEnroll = request.getParameter("autoEnroll");
				String port = request.getParameter("port");
				// Both values are written verbatim into krb5.conf, where a CR or LF would start
				// new lines or sections, so such values and missing ones are rejected before the
				// file is touched.
				if(server == null || domainName == null
						|| containsLineBreak(server)
						|| containsLineBreak(domainName)) {
					JspHelper.sendError(request, response, 
							vpsMessageObject.ERROR_TITLE,
							vpsMessageObject.MSG_ADM_INVALID_PARAMETER, false);
					return;
				}
				
				// The path is <catalina.home>/data/krb5.conf, built with the platform separator;
				// with catalina.home set to /opt/tomcat on Unix this is
				// /opt/tomcat/data/krb5.conf.
				String filePath = 
					System.getProperty("catalina.home") 
					+ System.getProperty("file.separator")
					+ "data"
					+ System.getProperty("file.separator")
					+ "krb5.conf";
				
				// FileWriter truncates any existing file, so the whole configuration is
				// regenerated on every save; if the file cannot be opened, the IOException leaves
				// the stored AD settings unchanged.
				PrintWriter out = new PrintWriter(new FileWriter(filePath));
				out.println("[libdefaults]"); //libdefaults
				out.println("\tdefault_realm = " + domainName); 
				out.println("\tdefault_checksum = rsa-md5");
				out.println("");
				out.println("[realms]");
				out.println("\t" + domainName + " = " + "{");
				out.println("\t\tkdc = " + server);
				out.println("\t}");
				out.println("");
				out.println("[domain_realm]");
				// The domain_realm entry maps the lowercased domain with a leading dot to the name
				// as typed; for EXAMPLE.COM this writes .example.com = EXAMPLE.COM.
				out.println("\t." + domainName.toLowerCase() + " = " + domainName);
				out.println("");
				out.println("[logging]");
				out.println("\tdefault = FILE:/var/krb5/kdc.log");
				out.println("");
				out.println("\tkdc_rotate = {");
				out.println("\t\tperiod = 1d");
				out.println("\t\tversions = 10");
				out.println("\t}");
				out.println("");
				out.println("[appdefaults]");
				out.println("");
				out.println("\t\thelp_url = "
						+ "http://localhost:8888/");
				out.println("\t}");
				out.println("\tkinit = {");
				out.println("\t\trenewable = true");
				out.println("\t\tforwardable= true");
				out.println("\t}");
				out.println("\trlogin = {");
				out.println("\t\tforwardable= true");
				out.println("\t}");
				out.println("");
				out.println("\t\tforwardable= true");
				out.println("\t}");
				out.println("\ttelnet = {");
				out.println("\t\tautologin = true ");				
				out.println("\t\tforwardable= true");
				out.println("\t}");
				out.close();
				AdAuthentication ad = VPSConfig.getAuthentication().getAd();
				ad.setServer(server);
				// The stored realm is uppercased, so corp.local becomes CORP.LOCAL, while
				// krb5.conf keeps the submitted case.
				ad.setRealm(domainName.toUpperCase());
				ad.setAutoEnroll("on".equals(autoEnroll));
				ad.setDomainUrl(url);
				// An empty or missing port keeps the AD port that was stored before.
				if(port != null && port.length() > 0) {
					ad.setPort(Integer.parseInt(port));
				}
				VPSConfig.saveConfig();
				String targetUrl = VPSUtility.determineFileName(request,
							"/jsp/admAuthType")
					+ ".jsp";
				JspHelper.sendError(request, response, 
				vpsMessageObject.SUCCESS_TITLE,
				vpsMessageObject.MSG_ADM_CONFIG_AD_OK,targetUrl,false);
				return;
			}
			if ("LDAP".equalsIgnoreCase(authType)) {
				final String ldapServer = request.getParameter("ldapServer");
				// As with RADIUS, a missing or non-numeric ldapPort throws NumberFormatException
				// before any LDAP setting changes.
				final int ldapPort = Integer.parseInt(request.getParameter("ldapPort"));
				final String baseDN = request.getParameter("baseDN");
				final String ldapUrl = request.getParameter("ldapUrl");
				LdapAuthentication ldap = VPSConfig.getAuthentication().getLdap();
				ldap.setServer(ldapServer);
				ldap.setPort(ldapPort);
				ldap.setBaseDN(baseDN);
				ldap.setChangePasswordUrl(ldapUrl);
				VPSConfig.saveConfig();
				String targetUrl = VPSUtility.determineFileName(request,
							"/jsp/admAuthType")
					+ ".jsp";
				JspHelper.sendError(request, response, 
				vpsMessageObject.SUCCESS_TITLE,
				vpsMessageObject.MSG_ADM_CONFIG_LDAP_OK,targetUrl,false);
				return;
			}
			if("CUSTOM".equalsIgnoreCase(authType)){
				CustomAuthentication custom = VPSConfig.getAuthentication().getCustom();
				// Attributes are replaced only when the custom module has a name; otherwise
				// nothing is cleared or saved, and the checks below run.
				if (custom.getName() != null) {
					// Clearing first means attributes that are absent from this form are dropped
					// instead of kept from the last save.
					custom.getAttributes().clear();
					String pName;
					Enumeration<String> enumP = request.getParameterNames();

					if (enumP != null) {
						while (enumP.hasMoreElements()) {
							pName = enumP.nextElement();
							// strip the four-character prefix of custom attribute parameters
							if (pName.startsWith("")) {
								// Each matching parameter becomes one attribute; when a name has
								// several values, getParameter supplies only the first.
								custom.setAttribute(pName.substring(4), request.getParameter(pName));
							}
						}
					}
					VPSConfig.saveConfig();
					String targetUrl = VPSUtility.determineFileName(request, "/jsp/admAuthType")
							+ ".jsp";
					JspHelper.sendError(request, response,vpsMessageObject.SUCCESS_TITLE,
							vpsMessageObject.MSG_ADM_CONFIG_CUSTOM_OK, targetUrl, false);
					return;
				}
			}
			if ("CELL_PHONE".equalsIgnoreCase(authType)) {
				
				String smsFlag = request.getParameter("smsFlag");
				String mobileServerIP = request.getParameter("mobileServerIP");
				String mobileServerPort = request.getParameter("mobileServerPort");
				String time = request.getParameter("time");
				String smsId = request.getParameter("smsId");
				String smsPasswd = request.getParameter("smsPasswd");
				// Only smsFlag "2" keeps the SMS account credentials; any other flag drops them,
				// so they are removed from the file below.
				if(!"2".equals(smsFlag)){
					smsId = null;
					smsPasswd = null;
				}
				
				Properties props = new Properties();
				FileInputStream fis = null;
				// Existing properties are loaded first so that keys not set below survive; a
				// missing file counts as empty, but an I/O error on an existing file is rethrown.
				try {
					fis = new FileInputStream(System.getProperty("catalina.home")
							+ "/data/mobile.properties");
					props.load(fis);
				} catch (IOException e) {
					if (new File(System.getProperty("catalina.home")
							+ "/data/mobile.properties").exists()) throw e;
				} finally {
					IoHelper.closeInputStream(fis);
				}
				// Properties.setProperty rejects null values, so a missing smsFlag, server IP,
				// port or time parameter throws NullPointerException here.
				props.setProperty("Sms_flag", smsFlag);
				props.setProperty("MobileServer_IP", mobileServerIP);
				props.setProperty("MobileServer_port", mobileServerPort);
				props.setProperty("time", time);
				// Blank or dropped credentials remove the key instead of storing an empty value.
				if (null == smsId || smsId.trim().length() == 0) {
					props.remove("sms_ID");
				} else {
					props.setProperty("sms_ID", smsId);
				}
				if (null == smsPasswd || smsPasswd.trim().length() == 0) {
					props.remove("sms_passwd");
				} else {
					props.setProperty("sms_passwd", smsPasswd);
				}
				
				FileOutputStream fop = null;
				try {
					// The file is rewritten in full with the merged properties, and the stream is
					// closed in finally even if store fails.
					fop = new FileOutputStream(System.getProperty("catalina.home")
							+ "/data/mobile.properties");
					props.store(fop, null);
				} finally {
					IoHelper.closeOutputStream(fop);
				}
				
				String targetUrl = VPSUtility.determineFileName(request,
							"/jsp/admAuthType")
					+ ".jsp";
				JspHelper.sendError(request, response, 
				vpsMessageObject.SUCCESS_TITLE,vpsMessageObject.MSG_ADM_CONFIG_CELL_PHONE_OK,targetUrl,false);
				return;
			}
		} catch (IOException ex) {
			JspHelper.sendError(request, response, 
					vpsMessageObject.ERROR_TITLE, 
					ex.getMessage(), false);
			return;
		}
	}

	/**
	 * Returns true if a carriage return or line feed appears anywhere in the value; a null value
	 * would throw, which is why the caller checks for null first.
	 */
	private static boolean containsLineBreak(String value) {
		return value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0;
	}
}
