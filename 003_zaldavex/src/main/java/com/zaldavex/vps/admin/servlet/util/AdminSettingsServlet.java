/*
 * Handles admin settings requests and dispatches on the action parameter. GetStat writes an XML
 * snapshot of JVM memory and connection statistics straight to the response. The debug, config and
 * SessionTimeout actions write settings through SystemConfig and answer with a message page via
 * JspHelper. SessionTimeout also rewrites the session-timeout value in two web.xml files under
 * catalina.home through setSessionTimeout. An unrecognised action produces no response at all.
 */
package com.zaldavex.vps.admin.servlet.util;

import com.zaldavex.common.StreamUtil;
import com.zaldavex.vps.admin.util.JspHelper;
import com.zaldavex.vps.http.ConnectionStats;
import com.zaldavex.vps.http.WebTunnelServer;
import com.zaldavex.vps.util.ActionMessages;
import com.zaldavex.vps.util.DebugScheme;
import com.zaldavex.vps.util.LogConfig;
import com.zaldavex.vps.util.StringUtil;
import com.zaldavex.vps.util.SystemConfig;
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

public class AdminSettingsServlet implements Action {

	public void handle(HttpServletRequest req, HttpServletResponse res)
			throws IOException, ServletException {
		String action = req.getParameter("action");
		if ("GetStat".equals(action)) {
			ConnectionStats stats = WebTunnelServer.getStatistics();
			OutputStream out = res.getOutputStream();
			Document doc = XmlUtil.newDocument();
			Element stat = doc.createElement("ServerStatistics");
			doc.appendChild(stat);

			// memory
			System.gc();
			Runtime runtime = Runtime.getRuntime();
			Element mem = null;
			Element e = null;
			mem = doc.createElement("Memory");
			stat.appendChild(mem);
			e = doc.createElement("MaxMemory");
			e.appendChild(doc.createTextNode(runtime.maxMemory() + ""));
			mem.appendChild(e);
			e = doc.createElement("TotalMemory");
			e.appendChild(doc.createTextNode(runtime.totalMemory() + ""));
			mem.appendChild(e);
			e = doc.createElement("FreeMemory");
			e.appendChild(doc.createTextNode(runtime.freeMemory() + ""));
			mem.appendChild(e);

			// http server
			mem = doc.createElement("HttpServer");
			stat.appendChild(mem);
			e = doc.createElement("ActiveHttpThread");
			e.appendChild(doc.createTextNode(stats.getActiveCount() + ""));
			mem.appendChild(e);
			e = doc.createElement("ActiveConnections");
			e.appendChild(doc.createTextNode(stats.getIdleCount() + ""));
			mem.appendChild(e);
			e = doc.createElement("VpsSessionSize");
			e.appendChild(doc.createTextNode(stats.getRequestCount() + ""));
			mem.appendChild(e);
			e = doc.createElement("TotalConnection");
			e.appendChild(doc.createTextNode(stats.getPeakCount() + ""));
			mem.appendChild(e);
			e = doc.createElement("TotalConnectionTime");
			e.appendChild(doc.createTextNode(stats.getBytesSent() + ""));
			mem.appendChild(e);
			e = doc.createElement("EverageConnectionTime");
			// The average element is appended only when the divisor is non-zero, so a zero peak
			// count omits EverageConnectionTime instead of dividing by zero; for example, values
			// of 1000 and 4 give 250.
			if (stats.getPeakCount() != 0) {
				e.appendChild(doc.createTextNode((stats.getBytesSent() / stats.getPeakCount()) + ""));
				mem.appendChild(e);
			}
			e = doc.createElement("MaxConnectionTime");
			e.appendChild(doc.createTextNode(stats.getBytesReceived() + ""));
			mem.appendChild(e);
			e = doc.createElement("MinConnectionTime");
			e.appendChild(doc.createTextNode(stats.getStartTime() + ""));
			mem.appendChild(e);
			e = doc.createElement("TotalRequest");
			e.appendChild(doc.createTextNode(stats.getQueueLength() + ""));
			mem.appendChild(e);
			e = doc.createElement("TotalProcessingTime");
			e.appendChild(doc.createTextNode(stats.getEndTime() + ""));
			mem.appendChild(e);
			e = doc.createElement("EverageProcessingTime");
			// The same guard applies here: a zero queue length leaves EverageProcessingTime out of
			// the document.
			if (stats.getQueueLength() != 0) {
				e.appendChild(doc.createTextNode((stats.getEndTime() / stats.getQueueLength()) + ""));
				mem.appendChild(e);
			}
			e = doc.createElement("MaxProcessingTime");
			e.appendChild(doc.createTextNode(stats.getLastTime() + ""));
			mem.appendChild(e);
			e = doc.createElement("MinProcessingTime");
			e.appendChild(doc.createTextNode(stats.getTotalTime() + ""));
			mem.appendChild(e);

			XmlUtil.write(doc, out);
			out.flush();
		} else if ("debug".equals(action)) {
			String debugScheme = req.getParameter("DebugScheme");
			// A null DebugScheme also enters this block; Integer.parseInt then throws, and the
			// method returns with no response and no setting changed. Only an empty string skips
			// the numeric check.
			if ("".equals(debugScheme) == false) {
				try {
					Integer.parseInt(debugScheme);
					DebugScheme.setScheme(req.getParameter("page"));
				} catch (Exception e) {
					return;
				}
			}
			File f = new File(LogConfig.logDirectory + File.separator + "dump.txt");
			f.delete();
			SystemConfig.setSetting("DEBUG_SCHEME", debugScheme);
			JspHelper.sendError(req, res, "Sucess", "Set configuration sucessfully.", "", false);
		} else if ("config".equals(action)) {
			Enumeration e = req.getParameterNames();
			while (e.hasMoreElements()) {
				String name = (String) e.nextElement();
				String value = req.getParameter(name);
				// Only parameters prefixed with SysConfig. are stored, under the name with the
				// 10-character prefix removed, so SysConfig.PORT becomes PORT. Every matching
				// value is set before the single saveConfig call.
				if (name.startsWith("SysConfig.") && value != null) {
					SystemConfig.setSetting(name.substring(10), value);
				}
			}

			SystemConfig.saveConfig();
			ActionMessages msg = StringUtil.getActionMessages(req);
			JspHelper.sendError(req, res, msg.messageText03, msg.messageText77, "", false);
		} else if ("SessionTimeout".equals(action)) {
			ActionMessages msg = StringUtil.getActionMessages(req);
			try {
				// All three values are parsed before anything is written, so one non-numeric field
				// leaves every setting unchanged and produces the messageText08 error page.
				int admTimeout = Integer.parseInt(req.getParameter("adminTimeout"));
				int appTimeout = Integer.parseInt(req.getParameter("appTimeout"));
				int misTimeout = Integer.parseInt(req.getParameter("userTimeout"));
				SystemConfig.setSetting("USER_TIME_OUT", misTimeout + "");
				// USER_TIME_OUT is saved before either web.xml is touched, so a failure in a
				// rewrite leaves the user timeout already stored, and possibly the admin file
				// already changed.
				SystemConfig.saveConfig();
				setSessionTimeout(System.getProperty("catalina.home") + "/webapps/admin/ROOT/WEB-INF/web.xml", admTimeout);
				setSessionTimeout(System.getProperty("catalina.home") + "/webapps/application/WEB-INF/web.xml", appTimeout);
			} catch (NumberFormatException e) {
				JspHelper.sendError(req, res, msg.messageText01, msg.messageText08, false);
				e.printStackTrace();
				return;
			} catch (Exception e) {
				LogConfig.printError(e);
				JspHelper.sendError(req, res, e);
				e.printStackTrace();
				return;
			}
			JspHelper.sendError(req, res, msg.messageText03, msg.messageText77, "", false);
		}
	}

	/**
	 * Sets the text of the first session-timeout element in the given XML file and rewrites the
	 * file only when the stored number differs. The file must contain that element with integer
	 * text, and the parse stream is closed before any write.
	 */
	private void setSessionTimeout(String filename, int timeout)
			throws IOException, SAXException {
		FileInputStream in = null;
		Document doc = null;
		try {
			in = new FileInputStream(filename);
			doc = XmlUtil.parse(in);
		} finally {
			StreamUtil.closeQuietly(in);
		}

		Element elem = (Element) doc.getElementsByTagName("session-timeout").item(0);
		Node text = XmlUtil.getTextNode(elem);
		if (timeout != Integer.parseInt(text.getNodeValue())) {
			text.setNodeValue(timeout + "");
			// Write to a temporary file, then replace the original with it
			File f = new File(filename);
			File tmp = new File(filename + ".tmp");

			FileOutputStream out = null;
			try {
				out = new FileOutputStream(tmp);
				XmlUtil.write(doc, out);
			} finally {
				StreamUtil.closeQuietly(out);
			}
			// The new content is complete in the .tmp file before the original is deleted and the
			// temporary file is renamed over it.
			f.delete();
			tmp.renameTo(f);
		}
	}
}
