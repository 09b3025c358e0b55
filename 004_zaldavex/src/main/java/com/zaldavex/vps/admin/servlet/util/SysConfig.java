/*
 * Serves four admin actions chosen by the "action" request parameter. GetStat writes JVM memory
 * figures and HTTP server counters to the response as an XML document. The debug action sets the
 * debug scheme, and config copies prefixed request parameters into VPSConfig and saves them.
 * SessionTimeout stores the user timeout in VPSConfig and writes the admin and application
 * timeouts into two web.xml files through the private updateWebFile helper. Any other action
 * value, including a missing one, matches no branch and writes no response.
 */
package com.zaldavex.vps.admin.servlet.util;

import com.zaldavex.io.IoHelper;
import com.zaldavex.vps.admin.util.JspHelper;
import com.zaldavex.vps.http.HttpServer;
import com.zaldavex.vps.http.HttpServerStatistics;
import com.zaldavex.vps.util.DebugScheme;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.VPSLogger;
import com.zaldavex.vps.util.VPSMessage;
import com.zaldavex.vps.util.VPSUtility;
import com.zaldavex.vps.util.XmlUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class SysConfig implements ActionHandler {   
    public void handleIt(HttpServletRequest request, HttpServletResponse response)
        throws java.io.IOException, ServletException {
	    // The constant is compared first, so a null parameter simply matches no branch instead of
	    // throwing.
	    String action = request.getParameter("action");
	    if ("GetStat".equals(action)) {
		    // Get server statistics in XML format
		    HttpServerStatistics stat = HttpServer.getHttpServerStatistics();	    
		    
		    // Write out server statistics
		    OutputStream os = response.getOutputStream();
		    // The tree built here is a ServerStatistics root. It has a Memory child holding max,
		    // total and free bytes, and an HttpServer child holding the connection and request
		    // counters, each value written as text.
		    Document docStat = XmlUtil.newDocument();
		    Element eleServerStatistics = docStat.createElement("ServerStatistics");
		    docStat.appendChild(eleServerStatistics);
		    
		    //JVM Memory Statistics
		    System.gc();
		    // The System.gc() request just before this runs ahead of the readings, so FreeMemory
		    // reflects memory after a collection, though the JVM may treat the request only as a
		    // hint.
		    Runtime rt = Runtime.getRuntime();
		    
		    //Memory Statistics
		    Element eleMemory = docStat.createElement("Memory");
		    eleServerStatistics.appendChild(eleMemory);
		    Element eleMaxMemory = docStat.createElement("MaxMemory");
		    eleMaxMemory.appendChild(docStat.createTextNode("" + rt.maxMemory()));
		    eleMemory.appendChild(eleMaxMemory);
		    Element eleTotalMemory = docStat.createElement("TotalMemory");
		    eleTotalMemory.appendChild(docStat.createTextNode("" + rt.totalMemory()));
		    eleMemory.appendChild(eleTotalMemory);
		    Element eleFreeMemory = docStat.createElement("FreeMemory");
		    eleFreeMemory.appendChild(docStat.createTextNode("" + rt.freeMemory()));
		    eleMemory.appendChild(eleFreeMemory);
		    
		    // Http Server statistics
		    Element eleHttpServer = docStat.createElement("HttpServer");
		    eleServerStatistics.appendChild(eleHttpServer);		    
		    //	Active HTTP thread.
		    Element eleActiveThread = docStat.createElement("ActiveHttpThread");
		    eleActiveThread.appendChild(docStat.createTextNode("" + stat.getActiveCount()));
		    eleHttpServer.appendChild(eleActiveThread);
		    //	Active connections.
		    Element eleActiveConnections = docStat.createElement("ActiveConnections");
		    eleActiveConnections.appendChild(docStat.createTextNode("" + stat.getActiveConnections()));
		    eleHttpServer.appendChild(eleActiveConnections);
		    //	VPS session size.
		    Element eleVpsSessionSize = docStat.createElement("VpsSessionSize");
		    eleVpsSessionSize.appendChild(docStat.createTextNode("" + stat.getVpsSessionSize()));
		    eleHttpServer.appendChild(eleVpsSessionSize);
		    //	Total connections.
		    Element eleTotalConnection = docStat.createElement("TotalConnection");
		    eleTotalConnection.appendChild(docStat.createTextNode("" + stat.getTotalConnection()));
		    eleHttpServer.appendChild(eleTotalConnection);
		    //	Total connection time.
		    Element eleTotalConnectionTime = docStat.createElement("TotalConnectionTime");
		    eleTotalConnectionTime.appendChild(docStat.createTextNode("" + stat.getTotalConnectionTime()));
		    eleHttpServer.appendChild(eleTotalConnectionTime);
		    //	Everage connection time.
		    Element eleEverageConnectionTime = docStat.createElement("EverageConnectionTime");
		    // The average element is appended only when at least one connection was counted, so
		    // with zero connections EverageConnectionTime is missing from the output rather than
		    // empty. For example, a total time of 900 over 3 connections gives 300.
		    if (stat.getTotalConnection() != 0) {
			    //Avoid division by zero
			    eleEverageConnectionTime.appendChild(docStat.createTextNode("" + stat.getTotalConnectionTime() / stat.getTotalConnection()));
			    eleHttpServer.appendChild(eleEverageConnectionTime);			
		    }
		    //	Max connection time.
		    Element eleMaxConnectionTime = docStat.createElement("MaxConnectionTime");
		    eleMaxConnectionTime.appendChild(docStat.createTextNode("" + stat.getMaxConnectionTime()));
		    eleHttpServer.appendChild(eleMaxConnectionTime);			
		    //	Min connection time.
		    Element eleMinConnectionTime = docStat.createElement("MinConnectionTime");
		    eleMinConnectionTime.appendChild(docStat.createTextNode("" + stat.getMinConnectionTime()));
		    eleHttpServer.appendChild(eleMinConnectionTime);
		    //	Total request.
		    Element eleTotalRequest = docStat.createElement("TotalRequest");
		    eleTotalRequest.appendChild(docStat.createTextNode("" + stat.getTotalRequest()));
		    eleHttpServer.appendChild(eleTotalRequest);
		    //	Total processing time.
		    Element eleTotalProcessingTime = docStat.createElement("TotalProcessingTime");
		    eleTotalProcessingTime.appendChild(docStat.createTextNode("" + stat.getTotalProcessingTime()));
		    eleHttpServer.appendChild(eleTotalProcessingTime);
		    //	Everage processing request time.
		    Element eleEverageProcessingTime = docStat.createElement("EverageProcessingTime");
		    // The same rule applies to requests: when TotalRequest is 0, no EverageProcessingTime
		    // element appears.
		    if (stat.getTotalRequest() != 0) {
			    //Avoid division by zero
			    eleEverageProcessingTime.appendChild(docStat.createTextNode("" + stat.getTotalProcessingTime() / stat.getTotalRequest()));
			    eleHttpServer.appendChild(eleEverageProcessingTime);			
		    }
		    //	Max processing request time.
		    Element eleMaxProcessingTime = docStat.createElement("MaxProcessingTime");
		    eleMaxProcessingTime.appendChild(docStat.createTextNode("" + stat.getMaxProcessingTime()));
		    eleHttpServer.appendChild(eleMaxProcessingTime);			
		    //	Min processing request time.
		    Element eleMinProcessingTime = docStat.createElement("MinProcessingTime");
		    eleMinProcessingTime.appendChild(docStat.createTextNode("" + stat.getMinProcessingTime()));
		    eleHttpServer.appendChild(eleMinProcessingTime);
		    
		    // The document is serialized only after every element has been appended, and the flush
		    // then pushes the bytes to the client.
		    XmlUtil.serialize(docStat, os);
		    os.flush();		
	    } else if ("debug".equals(action)) {
		final String PARAM_NAME  = "DebugScheme";
		String debugScheme = request.getParameter(PARAM_NAME);
		// An empty scheme skips both the numeric check and the page update. A null or non-numeric
		// scheme throws inside the try, and the catch returns without deleting the dump, storing
		// anything or writing a response.
		if (!"".equals(debugScheme)) {
		    try {
		        // Validate that the scheme is numeric
		        Integer.parseInt(debugScheme);
		    	// The page parameter reaches DebugScheme only after the scheme has parsed as an
		    	// integer.
		    	DebugScheme.setDebugPage(request.getParameter("page"));
		    } catch (Exception e) {
		    	return;
		    }
		}
		// Any existing dump.txt in the log directory is removed before the new scheme is stored.
		// The boolean result of delete is ignored, so a missing file is not an error.
		new java.io.File(VPSLogger.LOG_PATH + java.io.File.separator + "dump.txt").delete();
		// This sets the attribute in VPSConfig without a saveConfig call in this branch.
		VPSConfig.setAttribute("DEBUG_SCHEME", debugScheme);
		JspHelper.sendError (request, response, "Sucess", "Set configuration sucessfully.", "", false);
	    } else if ("config".equals(action)) {    
		// Every parameter name is scanned, and only names starting with "SysConfig." are applied,
		// with that ten-character prefix cut off. For example, SysConfig.SERVER_NAME=x sets
		// SERVER_NAME to x.
		Enumeration enum1 = request.getParameterNames();
		while (enum1.hasMoreElements()) {
		    String key = (String) enum1.nextElement();
		    String value = request.getParameter(key);
		    if (key.startsWith("SysConfig.") && value != null) {
			VPSConfig.setAttribute(key.substring(10), value);
		    }
		}
		
		// The configuration is saved once, after all attributes are set, so a form with many
		// fields writes it a single time.
		VPSConfig.saveConfig();	
		
		VPSMessage vpsMsg = VPSUtility.getVpsMessageObject(request);
		JspHelper.sendError (request, response, vpsMsg.INFO_TITLE, vpsMsg.MSG_ADM_SYS_CONFIG_OK, "", false);
	    } else if ("SessionTimeout".equals(action)) {
		// Updating session timeout
		VPSMessage vpsMsg = VPSUtility.getVpsMessageObject(request);
		try {
		    // All three values are parsed before anything is changed. One missing or non-numeric
		    // value therefore goes to the NumberFormatException path with nothing written.
		    int adminTimeout = Integer.parseInt(request.getParameter("adminTimeout"));
		    int appTimeout   = Integer.parseInt(request.getParameter("appTimeout"));
		    int vpsTimeout   = Integer.parseInt(request.getParameter("userTimeout"));
		    
		    //	Update server configuration
		    String webFile;
		    // Updates run in this order: VPSConfig, then the admin web.xml, then the application
		    // web.xml. An exception in a later step leaves the earlier updates in place.
		    VPSConfig.setAttribute("USER_TIME_OUT", vpsTimeout + "");
		    VPSConfig.saveConfig();		    
		    
		    //	Update admin session time out
		    webFile = System.getProperty("catalina.home") + "/webapps/admin/ROOT/WEB-INF/web.xml";
		    updateWebFile(webFile, adminTimeout);
		    
		    // Update application session timeout.
		    webFile = System.getProperty("catalina.home") + "/webapps/application/WEB-INF/web.xml";
		    updateWebFile(webFile, appTimeout);
		} catch (NumberFormatException nfe) {
		    // The return keeps the success page at the end of the branch from also being sent
		    // after this error page.
		    JspHelper.sendError (request, response, vpsMsg.ERROR_TITLE, vpsMsg.MSG_INVALID_PARAMETER, false);
		    nfe.printStackTrace();
		    return;
		} catch (Exception ex) {
		    VPSLogger.log(ex);
		    JspHelper.sendError(request, response, ex);
		    ex.printStackTrace();
		    return;
		}
		// This is reached only when the VPSConfig save and both web.xml updates completed without
		// an exception.
		JspHelper.sendError (request, response, vpsMsg.INFO_TITLE, vpsMsg.MSG_ADM_SYS_CONFIG_OK, "", false);
	    }
	}
    
    // Update the session timeout in web.xml
    private void updateWebFile(String webFile, int timeout) throws IOException, SAXException {
	// The helper parses the file, reads the text of the first session-timeout element as an int,
	// and rewrites the file only when that differs from timeout. A file holding 30 with timeout 30
	// is left untouched.
	Document docWebXml = null;
	FileInputStream fis = null;
	try {
	    fis = new FileInputStream(webFile);
	    docWebXml = XmlUtil.parse(fis);
	} finally {
	    // The input stream is closed before any writing, so the file is no longer open for reading
	    // when it is replaced.
	    IoHelper.closeInputStream(fis);
	}
	Element eleSessionTimeOut = (Element) docWebXml.getElementsByTagName("session-timeout").item(0);
	Node text = XmlUtil.getTextNode(eleSessionTimeOut);
	int sessionTimeout = Integer.parseInt(text.getNodeValue());
	if (timeout != sessionTimeout) {
	    text.setNodeValue(timeout + "");
	    File fleWebFile = new File(webFile);
	    // The new content is written to a sibling .tmp file first. Only after that stream is
	    // closed is the original deleted and the temp file renamed onto its name.
	    File fleTemp = new File(webFile + ".tmp");
	    FileOutputStream fos = null;
	    try {
		fos = new FileOutputStream(fleTemp);
		XmlUtil.serialize(docWebXml, fos);
	    } finally {
		IoHelper.closeOutputStream(fos);
	    }
	    fleWebFile.delete();
	    fleTemp.renameTo(fleWebFile);
	}
    }
        
}
