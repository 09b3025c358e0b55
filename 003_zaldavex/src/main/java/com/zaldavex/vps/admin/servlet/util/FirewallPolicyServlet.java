/*
 * Edits an XML firewall policy made of ordered Rule elements under a Policy root, dispatching on
 * the cmd parameter. Changes are staged: add, update, delete and the two moves read
 * data/fw.tmp.xml under catalina.home, or data/fw.xml when nothing is staged, and always write the
 * result back to fw.tmp.xml. Apply copies the staged file over fw.xml, deletes it and asks
 * VpnManager to apply the firewall, while Revert just deletes the staged file. Rules are addressed
 * by their zero-based position among the root's Rule children. Successful commands forward to
 * StringUtil.getForwardUrl, and errors return a message page instead.
 */
package com.zaldavex.vps.admin.servlet.util;

import com.zaldavex.common.StreamUtil;
import com.zaldavex.vps.admin.util.JspHelper;
import com.zaldavex.vps.relay.VpnManager;
import com.zaldavex.vps.util.ActionMessages;
import com.zaldavex.vps.util.LogConfig;
import com.zaldavex.vps.util.StringUtil;
import com.zaldavex.vps.util.XmlUtil;
import com.zaldavex.vps.util.db.DbException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class FirewallPolicyServlet implements Action {
	public void handle(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		try {
			String cmd = req.getParameter("cmd");
			ActionMessages msg = StringUtil.getActionMessages(req);
			// A missing cmd and an unknown cmd both get the same noActionMessage error page.
			if (cmd == null) {
				JspHelper.sendError(req, res, msg.messageText01,
						msg.noActionMessage, false);
				return;
			} else if (cmd.equals("PolicyDel")) {
				deleteRules(req, res);
			} else if (cmd.equals("PolicyAdd")) {
				addRule(req, res);
			} else if (cmd.equals("PolicyMod")) {
				updateRule(req, res);
			} else if (cmd.equals("MoveUp")) {
				moveRuleUp(req, res);
			} else if (cmd.equals("MoveDown")) {
				moveRuleDown(req, res);
			} else if (cmd.equals("Revert")) {
				revertRules(req, res);
			} else if (cmd.equals("Apply")) {
				applyRules(req, res);
			} else {
				JspHelper.sendError(req, res, msg.messageText01,
						msg.noActionMessage, false);
			}
		} catch (DbException e) {
			LogConfig.printError(e);
			JspHelper.sendError(req, res, e);
		}
	}

	/**
	 * Appends one Rule built from the request parameters to the end of the policy, so its index
	 * becomes the previous rule count; with three rules, the new one is index 3. Unlike the other
	 * editors, it starts a fresh Policy document when neither file exists.
	 */
	private void addRule(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException, DbException {
		String ruleName = req.getParameter("ruleName");
		String description = req.getParameter("desc");
		String action = req.getParameter("action");
		String destMode = req.getParameter("destMode");
		String dest = req.getParameter("dest");
		String protoMode = req.getParameter("protoMode");
		String proto = req.getParameter("proto");
		String destPortType = req.getParameter("destPortType");
		String destPortMode = req.getParameter("destPortMode");
		String destPort = req.getParameter("destPort");
		String destPortRangeMode = req.getParameter("destPortRangeMode");
		String destPortFrom = req.getParameter("destPortFrom");
		String destPortTo = req.getParameter("destPortTo");

		// Edits go to the staged file; fall back to the active policy if none is staged yet
		String path = System.getProperty("catalina.home") + File.separator
				+ "data" + File.separator + "fw.tmp.xml";
		File file = new File(path);

		if (!file.exists()) {
			path = System.getProperty("catalina.home") + File.separator
					+ "data" + File.separator + "fw.xml";
			file = new File(path);
		}

		InputStream in = null;
		FileOutputStream out = null;
		try {
			Document doc = null;
			if (file.exists()) {
				in = new FileInputStream(file);
				doc = XmlUtil.parse(in);
				// The input is closed before the output is opened, because when the source is
				// fw.tmp.xml, opening a FileOutputStream on the same path truncates it. Setting it
				// to null keeps the finally block from closing it again.
				in.close();
				in = null;
			} else {
				doc = XmlUtil.newDocument();
				doc.appendChild(doc.createElement("Policy"));
			}

			Element root = doc.getDocumentElement();
			Element elem = doc.createElement("Rule");

			root.appendChild(elem);
			elem.setAttribute("RuleName", ruleName);
			elem.setAttribute("Description", description);
			elem.setAttribute("Action", action);
			elem.setAttribute("DestMode", destMode);
			elem.setAttribute("Dest", dest);
			elem.setAttribute("ProtoMode", protoMode);
			elem.setAttribute("Proto", proto);
			elem.setAttribute("DestPortType", destPortType);
			elem.setAttribute("DestPortMode", destPortMode);
			elem.setAttribute("DestPort", destPort);
			elem.setAttribute("DestPortRangeMode", destPortRangeMode);
			elem.setAttribute("DestPortFrom", destPortFrom);
			elem.setAttribute("DestPortTo", destPortTo);

			// The output is opened only after the document is fully built. A SAXException from
			// parsing skips this write and leaves the files as they were, but the request is still
			// forwarded.
			out = new FileOutputStream(System.getProperty("catalina.home")
					+ File.separator + "data" + File.separator + "fw.tmp.xml");
			XmlUtil.write(doc, out);
		} catch (SAXException e) {
			e.printStackTrace();
		} finally {
			StreamUtil.closeQuietly(in);
			StreamUtil.closeQuietly(out);
		}
		req.getRequestDispatcher(
				"" + StringUtil.getForwardUrl(req, "") + "")
				.forward(req, res);
	}

	/**
	 * Overwrites every attribute of the rule at position policyId with the submitted values. A
	 * non-numeric policyId throws NumberFormatException out of handle. An index outside 0 to
	 * size-1, or a missing policy file, returns an error page before anything is written.
	 */
	private void updateRule(HttpServletRequest req, HttpServletResponse res)
			throws DbException, ServletException, IOException {
		String policyId = req.getParameter("policyId");
		String ruleName = req.getParameter("ruleName");
		String description = req.getParameter("desc");
		String action = req.getParameter("action");
		String destMode = req.getParameter("destMode");
		String dest = req.getParameter("dest");
		String protoMode = req.getParameter("protoMode");
		String proto = req.getParameter("proto");
		String destPortType = req.getParameter("destPortType");
		String destPortMode = req.getParameter("destPortMode");
		String destPort = req.getParameter("destPort");
		String destPortRangeMode = req.getParameter("destPortRangeMode");
		String destPortFrom = req.getParameter("destPortFrom");
		String destPortTo = req.getParameter("destPortTo");

		String path = System.getProperty("catalina.home") + File.separator
				+ "data" + File.separator + "fw.tmp.xml";
		File file = new File(path);

		if (!file.exists()) {
			path = System.getProperty("catalina.home") + File.separator
					+ "data" + File.separator + "fw.xml";
			file = new File(path);
		}

		InputStream in = null;
		FileOutputStream out = null;
		try {
			Document doc = null;
			// Unlike addRule, a missing policy file is an error here, since there is no rule to
			// update.
			if (file.exists()) {
				in = new FileInputStream(file);
				doc = XmlUtil.parse(in);
				in.close();
				in = null;

				Element root = doc.getDocumentElement();
				ArrayList rules = XmlUtil.getChildElements(root, "Rule");

				int index = Integer.parseInt(policyId);
				if (index < 0 || index >= rules.size()) {
					JspHelper.sendError(req, res, "Error",
							"Invalid parameter.", false);
					return;
				}

				Element elem = (Element) rules.get(index);

				elem.setAttribute("RuleName", ruleName);
				elem.setAttribute("Description", description);
				elem.setAttribute("Action", action);
				elem.setAttribute("DestMode", destMode);
				elem.setAttribute("Dest", dest);
				elem.setAttribute("ProtoMode", protoMode);
				elem.setAttribute("Proto", proto);
				elem.setAttribute("DestPortType", destPortType);
				elem.setAttribute("DestPortMode", destPortMode);
				elem.setAttribute("DestPort", destPort);
				elem
						.setAttribute(
								"DestPortRangeMode", destPortRangeMode);
				elem.setAttribute("DestPortFrom", destPortFrom);
				elem.setAttribute("DestPortTo", destPortTo);

				out = new FileOutputStream(System
						.getProperty("catalina.home")
						+ File.separator
						+ "data"
						+ File.separator
						+ "fw.tmp.xml");
				XmlUtil.write(doc, out);
			} else {
				JspHelper.sendError(req, res, "Error",
						"Invalid state.", false);
				return;
			}
		} catch (SAXException e) {
			e.printStackTrace();
		} finally {
			StreamUtil.closeQuietly(in);
			StreamUtil.closeQuietly(out);
		}
		req.getRequestDispatcher(
				"" + StringUtil.getForwardUrl(req, "") + "")
				.forward(req, res);
	}

	/**
	 * Removes each rule whose index appears in a parameter named del_N; for example, del_0 and
	 * del_2 remove the first and third rules.
	 */
	private void deleteRules(HttpServletRequest req, HttpServletResponse res)
			throws DbException, ServletException, IOException {
		Enumeration e = req.getParameterNames();

		String path = System.getProperty("catalina.home") + File.separator
				+ "data" + File.separator + "fw.tmp.xml";
		File file = new File(path);

		if (!file.exists()) {
			path = System.getProperty("catalina.home") + File.separator
					+ "data" + File.separator + "fw.xml";
			file = new File(path);
		}

		InputStream in = null;
		FileOutputStream out = null;
		try {
			Document doc = null;
			if (file.exists()) {
				in = new FileInputStream(file);
				doc = XmlUtil.parse(in);
				in.close();
				in = null;
			} else {
				JspHelper.sendError(req, res, "Error",
						"Invalid state.", false);
				return;
			}

			Element root = doc.getDocumentElement();
			// The rule list is taken once before any removal, so each del_ index refers to the
			// original order, and removing one rule does not shift the indices of the others.
			ArrayList rules = XmlUtil.getChildElements(root, "Rule");

			String paramName = null;
			if (e != null) {
				while (e.hasMoreElements()) {
					paramName = (String) e.nextElement();

					// substring(4) drops the del_ prefix. An out-of-range index returns an error
					// before the file is written, so rules already removed in this loop are
					// discarded along with the in-memory document.
					if (paramName.startsWith("del_")) {
						int id = Integer.parseInt(paramName.substring(4));
						if (id < 0 || id >= rules.size()) {
							JspHelper.sendError(req, res, "Error",
									"Invalid parameter.", false);
							return;
						}
						root.removeChild((Element) rules.get(id));
					}
				}
			}

			out = new FileOutputStream(System
					.getProperty("catalina.home")
					+ File.separator
					+ "data"
					+ File.separator + "fw.tmp.xml");
			XmlUtil.write(doc, out);
		} catch (SAXException ex) {
			ex.printStackTrace();
		} finally {
			StreamUtil.closeQuietly(in);
			StreamUtil.closeQuietly(out);
		}
		req.getRequestDispatcher(
				"" + StringUtil.getForwardUrl(req, "") + "")
				.forward(req, res);
	}

	/**
	 * Swaps the rule at policyId with the one before it. policyId must be at least 1, which is
	 * checked before any file is read, and below the rule count; for example, policyId 2 moves the
	 * old rule 2 to index 1 and the old rule 1 to index 2.
	 */
	private void moveRuleUp(HttpServletRequest req, HttpServletResponse res)
			throws DbException, ServletException, IOException {
		int policyId = Integer.parseInt(req.getParameter("policyId"));

		if (policyId < 1) {
			JspHelper.sendError(req, res, "Error",
					"Invalid parameter.", false);
			return;
		}

		String path = System.getProperty("catalina.home") + File.separator
				+ "data" + File.separator + "fw.tmp.xml";
		File file = new File(path);

		if (!file.exists()) {
			path = System.getProperty("catalina.home") + File.separator
					+ "data" + File.separator + "fw.xml";
			file = new File(path);
		}

		InputStream in = null;
		FileOutputStream out = null;
		try {
			Document doc = null;
			if (file.exists()) {
				in = new FileInputStream(file);
				doc = XmlUtil.parse(in);
				in.close();
				in = null;
			} else {
				JspHelper.sendError(req, res, "Error",
						"Invalid state.", false);
				return;
			}

			Element root = doc.getDocumentElement();
			ArrayList rules = XmlUtil.getChildElements(root, "Rule");

			if (policyId >= rules.size()) {
				JspHelper.sendError(req, res, "Error",
						"Invalid parameter.", false);
				return;
			}

			Element prev;
			Element current;

			prev = (Element) rules.get(policyId - 1);
			current = (Element) rules.get(policyId);
			// Inserting current immediately before prev swaps the two among the Rule elements.
			root.removeChild(current);
			root.insertBefore(current, prev);

			out = new FileOutputStream(System
					.getProperty("catalina.home")
					+ File.separator
					+ "data"
					+ File.separator + "fw.tmp.xml");
			XmlUtil.write(doc, out);
		} catch (SAXException e) {
			e.printStackTrace();
		} finally {
			StreamUtil.closeQuietly(in);
			StreamUtil.closeQuietly(out);
		}
		req.getRequestDispatcher(
				"" + StringUtil.getForwardUrl(req, "") + "")
				.forward(req, res);
	}

	/**
	 * Swaps the rule at policyId with the one after it by inserting the next rule before the
	 * current one. Valid values run from 0 to count-2: with three rules, 1 swaps rules 1 and 2,
	 * while 2 has no successor and is rejected.
	 */
	private void moveRuleDown(HttpServletRequest req, HttpServletResponse res)
			throws DbException, ServletException, IOException {
		int policyId = Integer.parseInt(req.getParameter("policyId"));

		String path = System.getProperty("catalina.home") + File.separator
				+ "data" + File.separator + "fw.tmp.xml";
		File file = new File(path);

		if (!file.exists()) {
			path = System.getProperty("catalina.home") + File.separator
					+ "data" + File.separator + "fw.xml";
			file = new File(path);
		}

		InputStream in = null;
		FileOutputStream out = null;
		try {
			Document doc = null;
			if (file.exists()) {
				in = new FileInputStream(file);
				doc = XmlUtil.parse(in);
				in.close();
				in = null;
			} else {
				JspHelper.sendError(req, res, "Error",
						"Invalid state.", false);
				return;
			}

			Element root = doc.getDocumentElement();
			ArrayList rules = XmlUtil.getChildElements(root, "Rule");

			if (policyId < 0 || policyId >= (rules.size() - 1)) {
				JspHelper.sendError(req, res, "Error",
						"Invalid parameter.", false);
				return;
			}

			Element current = (Element) rules.get(policyId);
			Element next = (Element) rules.get(policyId + 1);
			root.removeChild(next);
			root.insertBefore(next, current);

			out = new FileOutputStream(System
					.getProperty("catalina.home")
					+ File.separator
					+ "data"
					+ File.separator + "fw.tmp.xml");
			XmlUtil.write(doc, out);
		} catch (SAXException e) {
			e.printStackTrace();
		} finally {
			StreamUtil.closeQuietly(in);
			StreamUtil.closeQuietly(out);
		}
		req.getRequestDispatcher(
				"" + StringUtil.getForwardUrl(req, "") + "")
				.forward(req, res);
	}

	/**
	 * Discards staged edits by deleting fw.tmp.xml, so later edits start again from fw.xml. With
	 * nothing staged, it returns an error page instead of forwarding.
	 */
	private void revertRules(HttpServletRequest req, HttpServletResponse res)
			throws DbException, ServletException, IOException {
		String path = System.getProperty("catalina.home") + File.separator
				+ "data" + File.separator + "fw.tmp.xml";
		File file = new File(path);

		if (file.exists()) {
			file.delete();
			req.getRequestDispatcher(
					"" + StringUtil.getForwardUrl(req, "") + "")
					.forward(req, res);
		} else {
			JspHelper.sendError(req, res, "Error",
					"Invalid state.", false);
		}
	}

	/**
	 * Makes the staged policy active. With no staged file, nothing is copied or applied, yet the
	 * request is still forwarded as on success.
	 */
	private void applyRules(HttpServletRequest req, HttpServletResponse res)
			throws DbException, ServletException, IOException {
		String path = System.getProperty("catalina.home") + File.separator
				+ "data" + File.separator + "fw.tmp.xml";
		File file = new File(path);

		if (file.exists()) {
			InputStream in = null;
			OutputStream out = null;
			try {
				// Copy the staged rules over the active policy, then drop the staged file
				in = new FileInputStream(file);
				out = new FileOutputStream(System
						.getProperty("catalina.home")
						+ File.separator
						+ "data"
						+ File.separator
						+ "fw.xml");
				StreamUtil.copy(in, out);
				// Both streams are closed explicitly before the staged file is deleted and the
				// firewall applied, so fw.xml is fully written by then. The nulls keep the finally
				// block from closing the streams twice.
				in.close();
				in = null;
				out.close();
				out = null;

				file.delete();
				// Runs only after fw.xml holds the copied rules and the staged file has been
				// removed; an exception during the copy skips both the delete and this call.
				VpnManager.getInstance().applyFirewall();
			} finally {
				StreamUtil.closeQuietly(in);
				StreamUtil.closeQuietly(out);
			}
		}

		req.getRequestDispatcher(
				"" + StringUtil.getForwardUrl(req, "") + "")
				.forward(req, res);
	}
}
