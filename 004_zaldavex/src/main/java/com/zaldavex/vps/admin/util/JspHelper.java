/*
 * Generates the JavaScript statements and HTML fragments that the admin JSP pages embed. Each
 * method fills page variables or calls page-side functions such as oneUser, oneGroup, vUser or
 * oneServer. The data comes from request attributes set by an earlier servlet, request parameters,
 * session attributes, VPSConfig, the database through DbHelper, and files under catalina.home.
 * Almost every method first calls validateJspSession, which forwards to the admReport page through
 * sendError and returns false when the caller has no admin session or sits outside the admin
 * network; the method then writes nothing more. showReport later prints the title, msg, url and
 * relogin attributes that sendError stored. The class keeps no fields, and the only state it
 * shares across calls lives in session attributes such as UserFilter, onlineUserPage, IMPORT_USERS
 * and challenge.
 */
package com.zaldavex.vps.admin.util;

import com.zaldavex.io.IoHelper;
import com.zaldavex.vps.admin.servlet.util.UserFilter;
import com.zaldavex.vps.auth.UserData;
import com.zaldavex.vps.util.Authentication;
import com.zaldavex.vps.util.ExternalAuthentication;
import com.zaldavex.vps.util.FileList;
import com.zaldavex.vps.util.NameValuePair;
import com.zaldavex.vps.util.RemoteRap;
import com.zaldavex.vps.util.ServerDefinition;
import com.zaldavex.vps.util.UserList;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.VPSLogger;
import com.zaldavex.vps.util.VPSMessage;
import com.zaldavex.vps.util.VPSNetworkInterface;
import com.zaldavex.vps.util.VPSUtility;
import com.zaldavex.vps.util.VersionInfo;
import com.zaldavex.vps.util.XmlUtil;
import com.zaldavex.vps.util.auth.AdAuthentication;
import com.zaldavex.vps.util.auth.CustomAuthentication;
import com.zaldavex.vps.util.auth.LdapAuthentication;
import com.zaldavex.vps.util.auth.RadiusAuthentication;
import com.zaldavex.vps.util.db.BookmarkInfo;
import com.zaldavex.vps.util.db.ConfigInfo;
import com.zaldavex.vps.util.db.DbException;
import com.zaldavex.vps.util.db.DbHelper;
import com.zaldavex.vps.util.db.GroupInfo;
import com.zaldavex.vps.util.db.HostInfo;
import com.zaldavex.vps.util.db.LogInfo;
import com.zaldavex.vps.util.db.ServerInfo;
import com.zaldavex.vps.util.db.UserHardware;
import com.zaldavex.vps.util.db.UserInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Static helpers called from JSP scriptlets, each writing to the JspWriter passed in, so output
 * lands exactly where the call sits in the page. Most methods emit JavaScript statements and must
 * be called inside a script block. doDiagnose emits table rows, showUserGroups and
 * showGroupServers emit hidden inputs, and writePlugin emits whatever markup the plugin returns.
 */
public class JspHelper {
	/**
	 * Emits one oneUser call per entry of the userEntry request attribute, a map from UserInfo to
	 * that user's host count, then the filter flag and paging variables. Rows appear in the map's
	 * own iteration order, since nothing here sorts them.
	 */
	public static void doUserMgr(HttpServletRequest request,
			HttpServletResponse response, HttpSession session, JspWriter out)
			throws IOException, ServletException {
		// A false result means validateJspSession has already forwarded the request to the report
		// page, so the method must write nothing further; every guarded method below follows the
		// same pattern.
		if (!JspHelper.validateJspSession(request, response)) {
			return;
		}
		HashMap userEntry = (HashMap) request.getAttribute("userEntry");
		Set entrySet = userEntry.entrySet();
		Iterator it = entrySet.iterator();
		String group;
		String userSrc;
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			UserInfo user = (UserInfo) entry.getKey();
			Integer hostCount = (Integer) entry.getValue();
			String userNo = user.get(UserInfo.USER_NO);
			String userId = VPSUtility.outputReplace(user.get(UserInfo.USER_ID));
			String fullName = VPSUtility.outputReplace(user.get(UserInfo.FIRST_NAME));
			String type = user.get(UserInfo.USER_TYPE);
			String userSource = user.get(UserInfo.USER_SOURCE);
			String owner = user.get(UserInfo.MASTER_USER);
			// Only the exact text Y counts as active; N, lower-case y or a missing value all give
			// false.
			boolean active = "Y".equals(user.get(UserInfo.ACTIVE));
			// Maps the stored source code to the label shown in the list: 2 AD, 3 LDAP, 4 RADIUS,
			// 5 SecurID, 0 the custom module's own name, and any other value, null included, DB.
			// For example, a user stored with source 4 is listed as RADIUS.
			if ("2".equals(userSource)) {
				userSrc = "AD";
			} else if ("3".equals(userSource)) {
				userSrc = "LDAP";
			} else if ("4".equals(userSource)) {
				userSrc = "RADIUS";
			} else if ("5".equals(userSource)) {
				userSrc = "SecurID";
			} else if ("0".equals(userSource)) {
				// Code 0 shows the configured custom module's name only while that module is
				// enabled and named; otherwise the generic label Custom is used.
				CustomAuthentication custom = VPSConfig.getAuthentication()
						.getCustom();
				if (custom != null && custom.isEnabled()
						&& custom.getName() != null) {
					userSrc = custom.getName();
				} else {
					userSrc = "Custom";
				}
			} else {
				userSrc = "DB";
			}
			// User type 2 is shown with group letter S and every other type, including null, with
			// M.
			if ("2".equals(type)) {
				group = "S";
			} else {
				group = "M";
			}
			// StringBuffer.append writes a null String as the four letters null, so a missing
			// master user is turned into an empty literal first.
			if (owner == null) {
				owner = "";
			}
			// Every argument is quoted, so the page receives strings even for the host count and
			// the active flag, for example oneUser('12', 'jdoe', 'John Doe', 'M', 'DB', '', '3',
			// 'true');.
			out.println(new StringBuffer().append("oneUser('").append(userNo)
					.append("', '").append(userId).append("', '").append(
							fullName).append("', '").append(group).append(
							"', '").append(userSrc).append("', '").append(
							owner).append("', '").append(hostCount.intValue())
					.append("', '").append(active).append("');").toString());
		}
		// nPage and iPage are set by the listing servlet; when either is absent the page is told
		// it shows page 1 of 1. Both are printed unquoted, so they must be numeric text.
		String totalPage = (String) request.getAttribute("nPage");
		String pageNo = (String) request.getAttribute("iPage");
		if (totalPage == null) {
			totalPage = "1";
		}
		if (pageNo == null) {
			pageNo = "1";
		}

		// has set filter or not
		out.println(new StringBuffer().append("var hasFilter = ").append(
				session.getAttribute("UserFilter") != null).toString());
		out.println(new StringBuffer().append("var totalPage = ").append(
				totalPage).append(";").toString());
		out.println(new StringBuffer().append("var pageNo = ").append(pageNo)
				.append(";").toString());
	}

	/**
	 * Writes the filter currently stored in the session under UserFilter back into page variables
	 * so the filter form shows the last values entered. Without a stored filter every variable is
	 * the empty string.
	 */
	public static void doUserFilter(HttpServletRequest request,
			HttpServletResponse response, HttpSession session, JspWriter out)
			throws IOException, ServletException {
		if (!JspHelper.validateJspSession(request, response)) {
			return;
		}
		UserFilter filter = (UserFilter) session.getAttribute("UserFilter");

		String userId = "";
		String groupName = "";
		String phone = "";
		String fullName = "";
		String email = "";
		String userSrc = "";
		String authType = "";
		String active = "";
		if (filter != null) {
			// The free-text fields go through the two-argument outputReplace, phone and email
			// through the one-argument form, and source, auth type and active are copied from the
			// filter as they are.
			userId = VPSUtility.outputReplace(filter.getUserId(), true);
			groupName = VPSUtility.outputReplace(filter.getGroupName(), true);
			fullName = VPSUtility.outputReplace(filter.getFullName(), true);
			phone = VPSUtility.outputReplace(filter.getPhone());
			email = VPSUtility.outputReplace(filter.getEmail());
			userSrc = filter.getUserSource();
			authType = filter.getAuthType();
			active = filter.getActive();
		}
		out.println(new StringBuffer().append("var userId = '").append(userId)
				.append("';").toString());
		out.println(new StringBuffer().append("var groupName = '").append(
				groupName).append("';").toString());
		out.println(new StringBuffer().append("var phone = '").append(phone)
				.append("';").toString());
		out.println(new StringBuffer().append("var fullName = '").append(
				fullName).append("';").toString());
		out.println(new StringBuffer().append("var email = '").append(email)
				.append("';").toString());
		out.println(new StringBuffer().append("var userSource = '").append(
				userSrc).append("';").toString());
		out.println(new StringBuffer().append("var authType = '").append(
				authType).append("';").toString());
		out.println(new StringBuffer().append("var active = '").append(active)
				.append("';").toString());
	}

	/**
	 * Lists users currently held by UserList, sorted by name, one page at a time, with each user's
	 * IP address. The page comes from the pg parameter or, when pg is absent, from the
	 * onlineUserPage session attribute, and a supplied pg is saved there so a later visit without
	 * pg returns to the same page.
	 */
	public static void onlineUser(HttpServletRequest request,
			HttpServletResponse response, JspWriter out) throws IOException,
			ServletException {
		if (!JspHelper.validateJspSession(request, response)) {
			return;
		}
		String pg = request.getParameter("pg");
		// getSession(false) is expected to return a session here because validateJspSession has
		// just required one with ADMIN_ID.
		HttpSession session = request.getSession(false);
		if (pg == null) {
			pg = (String) session.getAttribute("onlineUserPage");
		} else {
			session.setAttribute("onlineUserPage", pg);
		}

		int rowPerPage = VPSConfig.getRowPerPage();
		int startNo = 0;
		try {
			// pg is one-based. A missing or non-numeric value makes parseInt throw, which leaves
			// startNo at 0, that is page 1. For example, pg=3 with 20 rows per page gives startNo
			// (3-1)*20 = 40.
			startNo = Integer.parseInt(pg) - 1;
		} catch (NumberFormatException e) {
			// ignore
		}
		startNo = rowPerPage * startNo;
		ArrayList keys = UserList.getUserListKeys();
		// Because startNo is always a whole multiple of rowPerPage, this gives back the requested
		// page: ceil(40/20)+1 = 3.
		int pageNo = (int) (Math.ceil((double) startNo / rowPerPage) + 1);
		// The keys are sorted before slicing so that pages walk the user names in alphabetical
		// order.
		Collections.sort(keys);
		// endNo is capped at the list size. With 45 users and 20 rows per page, page 3 shows
		// indexes 40 to 44. A page past the end gives startNo >= endNo, so no rows are printed.
		int endNo = (keys.size() > startNo + rowPerPage) ? (startNo + rowPerPage)
				: keys.size();
		for (int i = startNo; i < endNo; i++) {
			String name = (String) keys.get(i);
			String ip = UserList.getUserList(name).getIpAddress();

			out.println(new StringBuffer().append("oneUser('").append(
					VPSUtility.outputReplace(name, true)).append("', '")
					.append(ip).append("');").toString());
		}
		// For example, ceil(45/20) = 3 pages; with no users online totalPage is 0.
		int totalPage = (int) Math.ceil((double) keys.size() / rowPerPage);
		out.println(new StringBuffer().append("var totalPage = ").append(
				totalPage).append(";").toString());
		out.println(new StringBuffer().append("var pageNo = ").append(pageNo)
				.append(";").toString());
	}

	/**
	 * Rebuilds the group-selection step of the user form. It echoes the user fields submitted so
	 * far back into page variables, then lists every group in the groupEntry request attribute
	 * with a flag saying whether that group was ticked.
	 */
	public static void doUserGroup(HttpServletRequest request,
			HttpServletResponse response, HttpSession session, JspWriter out)
			throws IOException, ServletException {
		if (!JspHelper.validateJspSession(request, response)) {
			return;
		}
		String userId = request.getParameter("userId");
		String userName = request.getParameter("userName");
		String userSrc = request.getParameter("userSrc");
		String email = request.getParameter("email");
		String phone = request.getParameter("phone");
		String expiration = request.getParameter("expiration");
		String active = request.getParameter("active");
		String referer = request.getParameter("referer");
		String hostNumber = request.getParameter("hostCount");
		String hardwareBinding = request.getParameter("hardwareBinding");
		// Only these four text fields and the host count get defaults. The remaining parameters
		// are handed to outputReplace as they arrive.
		if (userId == null) {
			userId = "";
		}
		if (userName == null) {
			userName = "";
		}
		if (email == null) {
			email = "";
		}
		if (phone == null) {
			phone = "";
		}
		if (hostNumber == null) {
			hostNumber = "0";
		}
		ArrayList groupEntry = (ArrayList) request.getAttribute("groupEntry");
		out.println(new StringBuffer().append("userId = '").append(
				VPSUtility.outputReplace(userId, true)).append("';").toString());
		out.println(new StringBuffer().append("userName = '").append(
				VPSUtility.outputReplace(userName, true)).append("';")
				.toString());
		out.println(new StringBuffer().append("userSrc = '").append(
				VPSUtility.outputReplace(userSrc)).append("';").toString());
		out.println(new StringBuffer().append("email = '").append(
				VPSUtility.outputReplace(email)).append("';").toString());
		out.println(new StringBuffer().append("phone = '").append(
				VPSUtility.outputReplace(phone)).append("';").toString());
		out.println(new StringBuffer().append("expiration = '").append(
				VPSUtility.outputReplace(expiration)).append("';").toString());
		out.println(new StringBuffer().append("active = '").append(
				VPSUtility.outputReplace(active)).append("';").toString());
		out.println(new StringBuffer().append("action = '").append(
				VPSUtility.outputReplace(referer)).append("';").toString());
		out.println(new StringBuffer().append("hostCount = '").append(
				VPSUtility.outputReplace(hostNumber)).append("';").toString());
		out.println(new StringBuffer().append("hardwareBinding = '").append(
				VPSUtility.outputReplace(hardwareBinding)).append("';").toString());

		// A ticked group arrives as a parameter named sel_ followed by the group id; the first
		// four characters are cut off to get the id. For example, sel_sales marks group sales.
		// Only the key's presence is used, and the stored value is ignored.
		HashMap selGroup = new HashMap();
		for (Enumeration e = request.getParameterNames(); e.hasMoreElements();) {
			String parameterName = (String) e.nextElement();
			if (parameterName.startsWith("sel_")) {
				selGroup.put(parameterName.substring(4), parameterName);
			}
		}

		for (int i = 0; i < groupEntry.size(); i++) {
			GroupInfo gi = (GroupInfo) groupEntry.get(i);
			String groupId = VPSUtility.outputReplace(gi.get(GroupInfo.GROUP_ID));
			String groupName = VPSUtility.outputReplace(gi.get(GroupInfo.GROUP_NAME));
			String description = VPSUtility.outputReplace(gi.get(GroupInfo.GROUP_DESCRIPTION));
			String type = VPSUtility.outputReplace(gi.get(GroupInfo.GROUP_TYPE));
			// A group is marked selected when some sel_ parameter names its id, so ticks survive a
			// round trip through this page.
			boolean selected = (selGroup.get(groupId) != null) ? true : false;
			// The selection flag is quoted like the other fields, so the page receives the text
			// true or false.
			out.println(new StringBuffer().append("oneGroup('").append(
					groupId).append("','").append(groupName).append("','")
					.append(description).append("','").append(type).append("','")
					.append(selected).append("');").toString());
		}
	}

	/**
	 * Fills the user profile form. When the servlet stored a UserInfo as userEntry, the stored
	 * user is shown together with its hardware ids read from the database. Otherwise the form is
	 * refilled from request parameters, which covers the first visit and a return after input.
	 * Feature flags for USB key, mobile authentication and hardware binding are written first so
	 * the page knows which controls to offer.
	 */
	public static void doUserProfile(HttpServletRequest request,
			HttpServletResponse response, HttpSession session, JspWriter out)
			throws IOException, ServletException {
		if (!JspHelper.validateJspSession(request, response)) {
			return;
		}
		// The action parameter takes precedence, and the request attribute is used only when the
		// parameter is missing.
		String op = request.getParameter("action");
		if (op == null) {
			op = (String) request.getAttribute("action");
		}
		// The USB key block appears only when the database method's extra authentication type is
		// exactly USB_KEY, and keyid is written only when USBKEY_ID is configured.
		if ("USB_KEY".equals(VPSConfig.getAuthentication().getDb()
				.getExtraAuthType())) {
			out.println("enableUsb = true;");
			String usbKeyId = VPSConfig.getAttribute("USBKEY_ID");
			String authName = VPSConfig.getAuthentication().getDb()
					.getExtraAuthName();
			if (usbKeyId != null) {
				out.println(new StringBuffer().append("keyid = '").append(
						usbKeyId).append("';").toString());
			}
			out.println(new StringBuffer().append("var authName='").append(
					authName).append("';").toString());
		}
		if (VPSConfig.getAuthentication().isCellPhoneEnabled()) {
			out.println("allowMobileAuth = true;");
		}
		if (VPSConfig.getAuthentication().isEnabled("HARDWARE_BINDING")) {
			out.println("allowHarewareBinding = true;");
		}

		UserInfo ui = (UserInfo) request.getAttribute("userEntry");
		if (op != null) {
			out.println(new StringBuffer().append("action = '").append(
					VPSUtility.outputReplace(op)).append("';").toString());
		}
		if (ui != null) { // modification
			String hostNumber = (String) request.getAttribute("HOST_COUNT");
			String id = VPSUtility.outputReplace(ui.get(UserInfo.USER_ID)); // user name in UI
			String name = VPSUtility.outputReplace(ui.get(UserInfo.FIRST_NAME)); // full name in UI
			String email = VPSUtility.outputReplace(ui.get(UserInfo.EMAIL));
			String phone = VPSUtility.outputReplace(ui.get(UserInfo.PHONE));
			String expiration = ui.get(8);
			boolean active = "Y".equals(ui.get(UserInfo.ACTIVE)) ? true : false;
			String auth = ui.get(UserInfo.USER_SOURCE); // authorization.
			if (expiration == null) {
				expiration = "";
			}
			String cert = ui.get(UserInfo.CERTIFICATE);
			// A certificate counts as present only when its stored text is longer than 100
			// characters; null or shorter text gives false.
			boolean hasCert = (cert != null && cert.length() > 100) ? true
					: false;

			boolean twoFactor = "Y".equals(ui.get(UserInfo.HARDWARE_BINDING)) ? true : false;

			// The DbHelper is closed in the finally block whether or not the hardware query
			// succeeds; a DbException is only printed.
			DbHelper db = null;
			ArrayList hardwareArray = null;
			try {
				db = DbHelper.getInstance();
				hardwareArray = db.getHardwaresByUser(ui.get(UserInfo.USER_NO));
			} catch (DbException dbe) {
				dbe.printStackTrace();
			} finally {
				if (db != null) {
					db.close();
				}
			}

			// Neither hardware array statement is written when the user has no hardware records.
			if (hardwareArray.size() > 0) {
				boolean first1 = true;
				boolean first2 = true;
				StringBuffer assignedHardwareArray = new StringBuffer(
						"aAssignedHardwareId = new Array(");
				StringBuffer unAssignedHardwareArray = new StringBuffer(
						"aUnAssignedHardwareId = new Array(");
				Iterator it = hardwareArray.iterator();
				while (it.hasNext()) {
					UserHardware hardware = (UserHardware) it.next();
					String status = hardware.get(UserHardware.STATUS);
					// Status 2 puts the hardware id in the assigned array and any other status in
					// the unassigned one. first1 and first2 keep commas only between items, so ids
					// A (2), B (1) and C (2) give new Array('A','C') and new Array('B').
					if ("2".equals(status)) {
						if (first1) {
							first1 = false;
						} else {
							assignedHardwareArray.append(",");
						}
						assignedHardwareArray.append("'").append(
								hardware.get(UserHardware.HARDWARE_ID)).append("'");
					} else {
						if (first2) {
							first2 = false;
						} else {
							unAssignedHardwareArray.append(",");
						}
						unAssignedHardwareArray.append("'").append(
								hardware.get(UserHardware.HARDWARE_ID)).append("'");
					}
				}
				assignedHardwareArray.append(");");
				unAssignedHardwareArray.append(");");
				out.println(assignedHardwareArray.toString());
				out.println(unAssignedHardwareArray.toString());
			}
			// authType is written unquoted and without a semicolon, so the stored value is taken
			// as a JavaScript expression.
			out.println(new StringBuffer().append("authType = ").append(
					ui.get(UserInfo.AUTH_TYPE)).toString());
			// userNo is the database key of the user being edited, kept apart from the visible
			// user id.
			out.println(new StringBuffer().append("userNo = '").append(ui.get(UserInfo.USER_NO))
					.append("';").toString());
			// vUser receives id, full name, source, email, phone and expiration as strings.
			// Active, host count, certificate and two-factor follow unquoted, so HOST_COUNT must
			// be numeric text.
			out.println(new StringBuffer().append("vUser('").append(id).append(
					"','").append(name).append("','").append(auth).append(
					"','").append(email).append("','").append(phone).append(
					"','").append(expiration).append("',").append(active)
					.append(",").append(hostNumber).append(",").append(hasCert)
					.append(",").append(twoFactor).append(");").toString());
		} else {
			// either first time to enter profile page, i.e., ui = null
			// or left it after input.
			String u = VPSUtility.outputReplace(request.getParameter("userId"),
					true);
			// Only the free-text name and user id use the two-argument outputReplace; the other
			// fields are passed through it at the point of output below.
			String name = VPSUtility.outputReplace(request
					.getParameter("userName"), true);
			if (name == null) {
				name = "";
			}
			String email = request.getParameter("email");
			if (email == null) {
				email = "";
			}
			String phone = request.getParameter("phone");
			if (phone == null) {
				phone = "";
			}
			String expiration = request.getParameter("expiration");
			if (expiration == null) {
				expiration = "";
			}
			String userSrc = request.getParameter("userSrc");
			// A posted checkbox sends on when ticked, so any other value or absence means inactive
			// here.
			boolean active = "on".equals(request.getParameter("active"));
			String hostCount = request.getParameter("hostCount");
			// Normalises the host count so the unquoted slot always gets an integer: 5 stays 5,
			// while a missing or non-numeric value becomes 0.
			try {
				hostCount = String.valueOf(Integer.parseInt(hostCount));
			} catch (NumberFormatException e) {
				hostCount = "0";
			}
			// In this branch the certificate slot of vUser carries whether cmd was userCert, not
			// whether a stored certificate exists.
			boolean userCert = "userCert".equals(request.getParameter("cmd"));

			boolean hardwareBinding = "Y".equals(request
					.getParameter("hardwareBinding"));

			// No userId parameter means the form is opened for a new user, so the active box
			// starts ticked.
			if (u == null) {
				u = "";
				active = true; // active default checked.
			}
			out.println(new StringBuffer().append("vUser('").append(u).append(
					"','").append(name).append("','").append(
					VPSUtility.outputReplace(userSrc)).append("','").append(
					VPSUtility.outputReplace(email)).append("','").append(
					VPSUtility.outputReplace(phone)).append("','").append(
					VPSUtility.outputReplace(expiration)).append("',").append(active)
					.append(",").append(hostCount).append(",").append(userCert)
					.append(",").append(hardwareBinding).append(");").toString());
		}
	}

	/**
	 * Writes the CRL issuer names stored under CRL_NAMES in the database's DN settings. Any
	 * exception while reading is ignored and leaves the names empty, and the DbHelper is always
	 * closed.
	 */
	public static void doCrlDNSetting(HttpServletRequest request,
			HttpServletResponse response, JspWriter out) throws IOException,
			ServletException {
		if (!JspHelper.validateJspSession(request, response)) {
			return;
		}
		DbHelper db = null;
		ConfigInfo issuerNamesMap = null;
		String names = "";
		try {
			db = DbHelper.getInstance();
			issuerNamesMap = db.getDnNames();
			names = issuerNamesMap.get("CRL_NAMES");
		} catch (Exception e) {
			// ignore
		} finally {
			if (db != null) {
				db.close();
			}
		}

		// Spaces are removed only after outputReplace has run, so a stored list with blanks after
		// its separators reaches the page without them.
		names = VPSUtility.outputReplace(names);
		out.println(new StringBuffer().append("issuerNames = '").append(
				names.replace(" ", "")).append("';").toString());
	}

	/**
	 * Lists the system route table read by NetworkProbe, one oneRoute call per entry, skipping
	 * null entries.
	 */
	public static void doRouteMgr(HttpServletRequest request,
			HttpServletResponse response, HttpSession session, JspWriter out)
			throws IOException, ServletException {
		if (!JspHelper.validateJspSession(request, response)) {
			return;
		}
		NetworkProbe.RouteEntry[] routeTable = NetworkProbe.readRouteEntry();
		for (int i = 0; i < routeTable.length; i++) {
			if (routeTable[i] == null) {
				continue; // invalid entry.
			}
			// Clearing the sign bit keeps the row id non-negative. A hashCode of -5 becomes -5 &
			// 0x7fffffff = 2147483643.
			int id = routeTable[i].hashCode() & 0x7fffffff;
			// The static-route flag is written unquoted as the last argument, so the page gets a
			// boolean; the other fields are quoted.
			out.println(new StringBuffer().append("oneRoute('").append(id)
					.append("', '").append(routeTable[i].network).append(
							"', '").append(routeTable[i].subnetMask).append(
							"', '").append(routeTable[i].gateway).append("', '")
					.append(routeTable[i].dev).append("', '").append(
							routeTable[i].metric).append("', ").append(
							routeTable[i].staticRoute).append(");").toString());
		}
	}

	/**
	 * Runs one network diagnostic and writes each output line as an HTML table row. A tool runs
	 * only when both the page name and its own submit parameter match, so a ping parameter posted
	 * to the tracert page produces no output.
	 */
	public static void doDiagnose(String page, HttpServletRequest request,
			HttpServletResponse response, HttpSession session, JspWriter out)
			throws IOException, ServletException {
		if (!JspHelper.validateJspSession(request, response)) {
			return;
		}
		if (request.getParameter("ping") != null && "ping".equals(page)) {
			String target = request.getParameter("pingHost");
			// An empty host name skips the probe and writes no rows.
			if (target.length() > 0) {
				String[] result = NetworkProbe.ping(target);
				for (int i = 0; i < result.length; i++) {
					out.println(new StringBuffer().append(
							"<tr><td colspan=3>").append(
							VPSUtility.outputReplace(result[i])).append(
							"</td></tr>").toString());
				}
			}
		} else if (request.getParameter("telnet") != null
				&& "telnet".equals(page)) {
			String host = request.getParameter("telnetHost");
			// Port 23 is used when telnetPort is missing or not a number.
			int port = 23;
			try {
				port = Integer.parseInt(request.getParameter("telnetPort"));
			} catch (Exception e) {
				// ignore
			}
			if (host.length() > 0) {
				// The telnet check only tries to open a TCP connection, waiting at most 2000 ms. A
				// timeout, any other connect failure and a successful connection each produce one
				// localized message row, and the first two return at once.
				Socket s = new Socket();
				InetSocketAddress address = new InetSocketAddress(host, port);
				VPSMessage vpsMsg = VPSUtility.getVpsMessageObject(request);
				try {
					s.connect(address, 2000);
				} catch (SocketTimeoutException e) {
					out.println(new StringBuffer().append(
							"<tr><td colspan=3>").append(
							VPSUtility.outputReplace(vpsMsg.MSG_ADM_CONNECT_TIMEOUT)).append(
							"</td></tr>").toString());
					return;
				} catch (Exception e) {
					out.println(new StringBuffer().append(
							"<tr><td colspan=3>").append(
							VPSUtility.outputReplace(vpsMsg.MSG_ADM_CONNECT_FAILED)).append(
							"</td></tr>").toString());
					return;
				}
				out.println(new StringBuffer().append("<tr><td colspan=3>")
						.append(
								VPSUtility
										.outputReplace(vpsMsg.MSG_ADM_CONNECT_SUCCESS))
						.append("</td></tr>").toString());
			}

		} else if (request.getParameter("tracert") != null
				&& "tracert".equals(page)) {
			String target = request.getParameter("tracertHost");
			if (target.length() > 0) {
				String[] result = NetworkProbe.tracert(target);
				for (int i = 0; i < result.length; i++) {
					out.println(new StringBuffer().append(
							"<tr><td colspan=3>").append(
							VPSUtility.outputReplace(result[i])).append(
							"</td></tr>").toString());
				}
			}
		} else if (request.getParameter("tcpdump") != null
				&& "tcpdump".equals(page)) {
			// The device and filter expression are handed to NetworkProbe.tcpdump unchecked, and
			// every line it returns becomes a row.
			String dev = request.getParameter("tcpdumpDev");
			String expression = request.getParameter("expression");
			String[] result = NetworkProbe.tcpdump(dev, expression);
			for (int i = 0; i < result.length; i++) {
				out.println(new StringBuffer().append("<tr><td colspan=3>")
						.append(VPSUtility.outputReplace(result[i])).append(
								"</td></tr>").toString());
			}
		}
	}

	/**
	 * Emits one oneGroup call per group in the groupEntry request attribute, then the paging
	 * variables taken from nPage and iPage with the same defaults of 1.
	 */
	public static void doGroupMgr(HttpServletRequest request,
			HttpServletResponse response, HttpSession session, JspWriter out)
			throws IOException, ServletException {
	    if (!JspHelper.validateJspSession(request, response)) {
		    return;
		}
	    
		ArrayList groupArray = (ArrayList) request.getAttribute("groupEntry");
		for (int i = 0; i < groupArray.size(); i++) {
			GroupInfo gi = (GroupInfo) groupArray.get(i);
			String name = VPSUtility.outputReplace(gi.get(GroupInfo.GROUP_ID));
			String fullName = VPSUtility.outputReplace(gi.get(GroupInfo.GROUP_NAME));
			String description = VPSUtility.outputReplace(gi.get(GroupInfo.GROUP_DESCRIPTION));
			String type = gi.get(GroupInfo.GROUP_TYPE);
			boolean active = "Y".equals(gi.get(GroupInfo.STATUS)) ? true : false;
			String userSrc;
			// Group type 2 is labelled AD and every other type DB.
			if ("2".equals(type)) {
				userSrc = "AD";
			} else {
				userSrc = "DB";
			}
			out.println(new StringBuffer().append("oneGroup('").append(name)
					.append("', '").append(fullName).append("', '").append(
							description).append("', '").append(userSrc).append(
							"', ").append(active).append(");").toString());
		}
		String totalPage = (String) request.getAttribute("nPage");
		String pageNo = (String) request.getAttribute("iPage");
		if (totalPage == null) {
			totalPage = "1";
		}
		if (pageNo == null) {
			pageNo = "1";
		}

		out.println(new StringBuffer().append("var totalPage = ").append(
				totalPage).append(";").toString());
		out.println(new StringBuffer().append("var pageNo = ").append(pageNo)
				.append(";").toString());
	}

	/**
	 * Second step of the group form. It echoes the group fields entered so far, turns each
	 * checkbox into the text true or false, and lists every server in serverEntry with a flag
	 * showing whether it was ticked.
	 */
	public static void doGroupPriv(HttpServletRequest request,
			HttpServletResponse response, HttpSession session, JspWriter out)
			throws IOException, ServletException {
		if (!JspHelper.validateJspSession(request, response)) {
			return;
		}
		String groupId = request.getParameter("groupId");
		String groupName = request.getParameter("groupName");
		String groupDesc = request.getParameter("groupDesc");
		String groupType = request.getParameter("groupType");
		String filesharing = request.getParameter("filesharing");
		String remoteControl = request.getParameter("remoteControl");
		String apps = request.getParameter("apps");
		String active = request.getParameter("active");
		String referer = request.getParameter("referer");
		if (groupId == null) {
			groupId = "";
		}
		if (groupName == null) {
			groupName = "";
		}
		if (groupDesc == null) {
			groupDesc = "";
		}
		if (groupType == null) {
			groupType = "";
		}
		ArrayList serverEntry = (ArrayList) request.getAttribute("serverEntry");
		out.println(new StringBuffer().append("groupId = '").append(
				VPSUtility.outputReplace(groupId)).append("';").toString());
		out.println(new StringBuffer().append("groupName = '").append(
				VPSUtility.outputReplace(groupName, true)).append("';")
				.toString());
		out.println(new StringBuffer().append("groupDesc = '").append(
				VPSUtility.outputReplace(groupDesc, true)).append("';")
				.toString());
		out.println(new StringBuffer().append("groupType = '").append(
				VPSUtility.outputReplace(groupType)).append("';").toString());
		// A checkbox posts on when ticked, so each flag is written as the quoted text true or
		// false rather than as a boolean.
		out.println(new StringBuffer().append("filesharing = '").append(
				"on".equals(filesharing)).append("';").toString());
		out.println(new StringBuffer().append("remoteControl = '").append(
				"on".equals(remoteControl)).append("';").toString());
		out.println(new StringBuffer().append("apps = '").append(
				"on".equals(apps)).append("';").toString());
		out.println(new StringBuffer().append("active = '").append(
				"on".equals(active)).append("';").toString());
		out.println(new StringBuffer().append("action = '").append(
				VPSUtility.outputReplace(referer)).append("';").toString());

		// Server ticks arrive as sel_ plus the server id, the same convention showGroupServers
		// writes back as hidden inputs.
		HashMap selServer = new HashMap();
		for (Enumeration e = request.getParameterNames(); e.hasMoreElements();) {
			String parameterName = (String) e.nextElement();
			if (parameterName.startsWith("sel_")) {
				selServer.put(parameterName.substring(4), parameterName);
			}
		}

		for (int i = 0; i < serverEntry.size(); i++) {
			ServerInfo si = (ServerInfo) serverEntry.get(i);
			String serverId = VPSUtility.outputReplace(si.get(ServerInfo.SERVER_ID));
			String name = VPSUtility.outputReplace(si.get(ServerInfo.SERVER_NAME));
			// The third oneServer argument carries the server type, despite the local variable's
			// name.
			String description = VPSUtility.outputReplace(si.get(ServerInfo.SERVER_TYPE));
			boolean selected = (selServer.get(serverId) != null) ? true : false;
			out.println(new StringBuffer().append("oneServer('").append(
					serverId).append("','").append(name).append("','").append(
					description).append("','").append(selected).append("');")
					.toString());
		}
	}

	/**
	 * Fills the group profile form, either from a stored GroupInfo in groupEntry (edit mode) or
	 * from request parameters (new group or return after input). The AUTODISCOVER_SERVER setting
	 * is also passed on.
	 */
	public static void doGroupProfile(HttpServletRequest request,
			HttpServletResponse response, HttpSession session, JspWriter out)
			throws IOException, ServletException {
		if (!JspHelper.validateJspSession(request, response)) {
			return;
		}
		String action = request.getParameter("action");
		if (action == null) {
			action = (String) request.getAttribute("action");
		}
		GroupInfo gi = (GroupInfo) request.getAttribute("groupEntry");
		if (action != null) {
			out.println(new StringBuffer().append("action = '").append(
					VPSUtility.outputReplace(action)).append("';").toString());
		}
		String autoDiscover = VPSConfig.getAttribute("AUTODISCOVER_SERVER");
		// This check ignores case, while the other AUTODISCOVER_SERVER checks in this class
		// require lower-case true.
		if ("true".equalsIgnoreCase(autoDiscover)) {
			out.println("var discover = 'Y';");
		}
		String userSrc = null;
		if (gi != null) {
			String name = VPSUtility.outputReplace(gi.get(GroupInfo.GROUP_ID)); // name in
																	// UI.
			String fullName = VPSUtility.outputReplace(gi.get(GroupInfo.GROUP_NAME)); // full name
																		// in
																		// UI.
			String description = VPSUtility.outputReplace(gi.get(GroupInfo.GROUP_DESCRIPTION));
			String type = gi.get(GroupInfo.GROUP_TYPE);
			// GROUP_FEATURE is a comma-separated list of codes, and codes 1, 2 and 3 set the
			// file-sharing, remote-control and application flags.
			String filePrivs = gi.get(GroupInfo.GROUP_FEATURE);
			boolean fileShare = false, remoteControl = false, app = false;
			// The configured mail server goes in as the last oneGroup argument, or an empty string
			// when none is set.
			String mailIp = VPSConfig.getAttribute("MAIL_SERVER");
			if (mailIp == null) {
				mailIp = "";
			}
			if (filePrivs != null) {
				String filePrivArray[] = filePrivs.split(",");
				fileShare = Arrays.binarySearch(filePrivArray, "1") >= 0 ? true
						: false;
				remoteControl = Arrays.binarySearch(filePrivArray, "2") >= 0 ? true
						: false;
				app = Arrays.binarySearch(filePrivArray, "3") >= 0 ? true
						: false;
			}
			boolean active = "Y".equals(gi.get(GroupInfo.STATUS)) ? true : false;

			if ("2".equals(type)) {
				userSrc = "AD";
			} else {
				userSrc = "DB";
			}
			out.println(new StringBuffer().append("oneGroup('").append(name)
					.append("', '").append(fullName).append("', '").append(
							description).append("', '").append(userSrc).append(
							"', ").append(active).append(", ").append(fileShare)
					.append(", ").append(remoteControl).append(", ").append(
							app).append(", '").append(mailIp).append("');")
					.toString());

		} else {
			String name = VPSUtility.outputReplace(request.getParameter("groupId")); 
			String givenName = VPSUtility.outputReplace(request.getParameter("groupName"), true); 
			String description = VPSUtility.outputReplace(request.getParameter("groupDesc"), true); 
			String userType = VPSUtility.outputReplace(request.getParameter("groupType"));
			String users = "";
			// In this branch the flags are compared with true, not with the on a checkbox posts;
			// this matches the true or false text that doGroupPriv writes.
			boolean fileShare = "true".equals(request
					.getParameter("filesharing")) ? true : false;
			boolean remoteControl = "true".equals(request
					.getParameter("remoteControl")) ? true : false;
			boolean app = "true".equals(request.getParameter("apps")) ? true
					: false;
			boolean active = "true".equals(request.getParameter("active")) ? true
					: false;
			// A missing groupId means a new group: application access and active start on, while
			// file sharing and remote control start off.
			if (name == null) {
				name = "";
				fileShare = false;
				remoteControl = false;
				app = true;
				active = true;
			}
			if (givenName == null) {
				givenName = "";
			}
			if (description == null) {
				description = "";
			}
			// A new group defaults to user type 1, and the users argument is always empty in this
			// branch.
			if (userType == null) {
				userType = "1";
			}
			out.println(new StringBuffer().append("oneGroup('").append(name)
					.append("', '").append(givenName).append("', '").append(
							description).append("', '").append(userType)
					.append("', ").append(active).append(", ").append(fileShare)
					.append(", ").append(remoteControl).append(", ").append(app)
					.append(", '").append(users).append("');").toString());
		}
	}

	/**
	 * Prepares the group email form. The system administrator's address and the group's member
	 * addresses, read with db.getEmailsByGroup, go into a message call. From and subject are
	 * always empty, and a database failure leaves the recipient list empty.
	 */
	public static void doGroupEmail(HttpServletRequest request,
			HttpServletResponse response, JspWriter out) throws IOException,
			ServletException {
		if (!JspHelper.validateJspSession(request, response)) {
			return;
		}
		String adminEmail = VPSUtility.outputReplace(VPSConfig
				.getAttribute("SYS_ADM_EMAIL"));
		String groupId = request.getParameter("groupId");
		String groupName = VPSUtility.outputReplace(request
				.getParameter("groupName"), true);
		DbHelper db = null;
		String email = "";
		String from = "";
		String subject = "";
		try {
			db = DbHelper.getInstance();
			email = db.getEmailsByGroup(groupId, groupName);
		} catch (Exception dbe) {
			// ignore
		} finally {
			if (db != null) {
				db.close();
			}
		}
		out.println(new StringBuffer().append("groupId='").append(
				VPSUtility.outputReplace(groupId)).append("';").toString());
		out.println(new StringBuffer().append("groupName='").append(groupName)
				.append("';").toString());

		out.println(new StringBuffer().append("message('").append(adminEmail)
				.append("','").append(from).append("','").append(subject)
				.append("', '").append(email).append("');").toString());
	}

	/**
	 * Lists one page of a group's bookmarks. The page rows come from db.getBookmarks with offset
	 * and limit, while the full list is read only to count the total for paging.
	 */
	public static void doGroupBookmark(HttpServletRequest request,
			HttpServletResponse response, JspWriter out) throws IOException,
			ServletException {
		if (!JspHelper.validateJspSession(request, response)) {
			return;
		}
		String pg = request.getParameter("pg");
		String groupId = request.getParameter("groupId");
		String groupName = VPSUtility.outputReplace(request
				.getParameter("groupName"), true);
		out.println(new StringBuffer().append("groupId='").append(
				VPSUtility.outputReplace(groupId)).append("';").toString());
		out.println(new StringBuffer().append("groupName='").append(groupName)
				.append("';").toString());

		int rowPerPage = VPSConfig.getRowPerPage();
		int startNo = 0;
		try {
			// The pg handling matches onlineUser: one-based, with 0 for missing or bad input, so
			// pg=2 at 10 rows per page gives offset 10.
			startNo = Integer.parseInt(pg) - 1;
		} catch (NumberFormatException e) {
			// ignore
		}
		startNo = rowPerPage * startNo;
		int totalnumber = 0;
		DbHelper db = null;
		try {
			db = DbHelper.getInstance();
			ArrayList bookmarkArray = db.getBookmarks(groupId, startNo,
					rowPerPage);
			List allBookmarks = db.getBookmarks(groupId);
			totalnumber = allBookmarks.size();
			// The clamp runs after the page query, so it affects only the page number reported. It
			// keeps pageNo from counting past the last row.
			if (startNo > totalnumber) {
				startNo = totalnumber;
			}
			// For example, 25 bookmarks at 10 rows per page give ceil(2.5) = 3 pages, and offset
			// 10 reports page ceil(1.0)+1 = 2.
			int totalPage = (int) Math.ceil((double) totalnumber / rowPerPage);
			int pageNo = (int) (Math.ceil((double) startNo / rowPerPage) + 1); // current
																					// page

			out.println(new StringBuffer().append("var totalPage = ").append(
					totalPage).append(";").toString());
			out.println(new StringBuffer().append("var pageNo = ").append(
					pageNo).append(";").toString());

			int len = bookmarkArray.size();
			for (int i = 0; i < len; i++) {
				BookmarkInfo bi = (BookmarkInfo) bookmarkArray.get(i);
				// The oneBookmark arguments are, in order, the bookmark id, its name and its URL,
				// whatever the local variable names say.
				String name = bi.get(BookmarkInfo.BOOKMARK_ID);
				String id = bi.get(BookmarkInfo.BOOKMARK_NAME);
				String description = bi.get(BookmarkInfo.BOOKMARK_URL);
				out.println(new StringBuffer().append("oneBookmark('").append(
						name).append("','").append(id).append("','").append(
						description).append("');").toString());
			}
		} catch (DbException dbe) {
			VPSLogger.log(dbe);
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Writes the configured administrator login name and administrator email into the admin
	 * profile form.
	 */
	public static void doAdmProfile(HttpServletRequest request,
			HttpServletResponse response, HttpSession session, JspWriter out)
			throws IOException, ServletException {
		if (!JspHelper.validateJspSession(request, response)) {
			return;
		}
		String admName = VPSUtility.outputReplace(VPSConfig
				.getAttribute("SYS_ADMIN_NAME"));
		String admMaster = VPSUtility.outputReplace(VPSConfig
				.getAttribute("SYS_ADM_EMAIL"));
		out.println(new StringBuffer().append("admLoginName='").append(admName)
				.append("';").toString());
		out.println(new StringBuffer().append("admMaster='").append(admMaster)
				.append("';").toString());
	}

	// set system name/ configuration here

	public static void doSystemInit(HttpServletRequest request,
			HttpServletResponse response, HttpSession session, JspWriter out)
			throws IOException, ServletException {
		if (!JspHelper.validateJspSession(request, response)) {
			return;
		}
		// Reads the default interface's IP, mask and gateway, plus server name, DNS, admin access,
		// mail and tunnel settings, all from VPSConfig, for the initial setup page. The admin port
		// and the three tunnel values are written without outputReplace.
		VPSNetworkInterface vpsni = VPSConfig
				.getNetworkInterfaceByName(VPSConfig
						.getAttribute("DEFAULT_NETWORK_INTERFACE"));
		String ip = vpsni.getIp();
		String mask = vpsni.getSubnetMask();
		String gateway = vpsni.getDefaultGateway();
		String serverName = VPSConfig.getAttribute("SERVER_NAME");
		String dns = VPSConfig.getAttribute("DNS_SERVER");
		String port = VPSConfig.getAttribute("ADMIN_PORT");
		String adminIp = VPSConfig.getAttribute("ADMIN_IP");
		String adminMask = VPSConfig.getAttribute("ADMIN_MASK");
		String admMaster = VPSConfig.getAttribute("SYS_ADM_EMAIL");
		String mailServer = VPSConfig.getAttribute("MAIL_SERVER");
		String tunnelPort = VPSConfig.getAttribute("TUNNEL_PORT");
		String allowTunnel = VPSConfig.getAttribute("ALLOW_TUNNEL");
		String tunnelProtocol = VPSConfig.getAttribute("TUNNEL_PROTOCOL");

		out.println(new StringBuffer().append("sysIp = '").append(
				VPSUtility.outputReplace(ip)).append("';").toString());
		out.println(new StringBuffer().append("mailIP = '").append(
				VPSUtility.outputReplace(mailServer)).append("';").toString());
		out.println(new StringBuffer().append("hostName = '").append(
				VPSUtility.outputReplace(serverName)).append("';").toString());
		out.println(new StringBuffer().append("mgmtPort = '").append(port)
				.append("';").toString());
		out.println(new StringBuffer().append("mgmtMask = '").append(
				VPSUtility.outputReplace(adminMask)).append("';").toString());
		out.println(new StringBuffer().append("sysMask = '").append(
				VPSUtility.outputReplace(mask)).append("';").toString());
		out.println(new StringBuffer().append("gateWay = '").append(
				VPSUtility.outputReplace(gateway)).append("';").toString());
		out.println(new StringBuffer().append("dns = '").append(
				VPSUtility.outputReplace(dns)).append("';").toString());
		out.println(new StringBuffer().append("mgmtIP = '").append(
				VPSUtility.outputReplace(adminIp)).append("';").toString());

		out.println(new StringBuffer().append("admMaster = '").append(
				VPSUtility.outputReplace(admMaster)).append("';").toString());
		out.println(new StringBuffer().append("tunnelPort = '").append(
				tunnelPort).append("';").toString());
		out.println(new StringBuffer().append("allowTunnel = '").append(
				allowTunnel).append("';").toString());
		out.println(new StringBuffer().append("tunnelProtocol = '").append(
				tunnelProtocol).append("';").toString());
	}

	public static void doSystemCfg(HttpServletRequest request,
			HttpServletResponse response, HttpSession session, JspWriter out)
			throws IOException, ServletException {
		if (!JspHelper.validateJspSession(request, response)) {
			return;
		}
		// Feeds the system configuration page. saySystem receives the registered serial and the
		// default interface IP, followed by the same network values as doSystemInit, the NAT flag
		// and the CLIENT_AUTH setting.
		String snRegistered = VPSConfig.getAttribute("SERIAL_ID");
		String serverName = VPSConfig.getAttribute("SERVER_NAME");
		VPSNetworkInterface vpsni = VPSConfig
				.getNetworkInterfaceByName(VPSConfig
						.getAttribute("DEFAULT_NETWORK_INTERFACE"));
		String ip = vpsni.getIp();
		String mask = vpsni.getSubnetMask();
		String gateway = vpsni.getDefaultGateway();
		String dns = VPSConfig.getAttribute("DNS_SERVER");
		String adminIp = VPSConfig.getAttribute("ADMIN_IP");
		String adminPort = VPSConfig.getAttribute("ADMIN_PORT");
		String adminMask = VPSConfig.getAttribute("ADMIN_MASK");
		String mailServer = VPSConfig.getAttribute("MAIL_SERVER");
		String allow_tunnel = VPSConfig.getAttribute("ALLOW_TUNNEL");
		String tunnelProtocol = VPSConfig.getAttribute("TUNNEL_PROTOCOL");
		String tunnelPort = VPSConfig.getAttribute("TUNNEL_PORT");

		out.println(new StringBuffer().append("saySystem ('").append(
				snRegistered).append("', '").append(ip).append("');")
				.toString());
		out.println(new StringBuffer().append("sysMask = '").append(
				VPSUtility.outputReplace(mask)).append("';").toString());
		out.println(new StringBuffer().append("gateWay = '").append(
				VPSUtility.outputReplace(gateway)).append("';").toString());
		out.println(new StringBuffer().append("dns = '").append(
				VPSUtility.outputReplace(dns)).append("';").toString());
		out.println(new StringBuffer().append("hostName = '").append(
				VPSUtility.outputReplace(serverName)).append("';").toString());
		out.println(new StringBuffer().append("mgmtIp='").append(
				VPSUtility.outputReplace(adminIp)).append("';").toString());
		out.println(new StringBuffer().append("mgmtPort='").append(adminPort)
				.append("';").toString());
		out.println(new StringBuffer().append("mgmtMask='").append(
				VPSUtility.outputReplace(adminMask)).append("';").toString());
		out.println(new StringBuffer().append("mailIP='").append(
				VPSUtility.outputReplace(mailServer)).append("';").toString());
		out.println(new StringBuffer().append("tunnelPort = '").append(
				tunnelPort).append("';").toString());
		out.println(new StringBuffer().append("tunnelProtocol = '").append(
				tunnelProtocol).append("';").toString());
		out.println(new StringBuffer().append("allowTunnel = '").append(
				allow_tunnel).append("';").toString());
		// allowNat is written unquoted so the page gets a real boolean from the default interface.
		out.println(new StringBuffer().append("allowNat = ").append(
				vpsni.isNatEnabled()).append(";").toString());
		out.println(new StringBuffer().append("clientAuth = '").append(
				VPSConfig.getAttribute("CLIENT_AUTH")).append("';").toString());
	}

	/**
	 * Writes the running version and whether a full backup exists to roll back to.
	 */
	public static void doUpdateVersion(HttpServletRequest request,
			HttpServletResponse response, HttpSession session, JspWriter out)
			throws IOException, ServletException {
		if (!JspHelper.validateJspSession(request, response)) {
			return;
		}
		VersionInfo info = new VersionInfo();
		out.println(new StringBuffer().append("var version='").append(
				info.getVersion()).append("';").toString());
		// check whether a complete backup exists.
		File backupDir = new File(new StringBuffer().append(
				System.getProperty("catalina.home")).append(File.separator)
				.append("bak").toString());
		File vpsJar = new File(backupDir, "vps.jar");
		File backupWebapps = new File(backupDir, "webapps");
		// A backup counts only when the bak directory under catalina.home holds both vps.jar and
		// webapps. Missing either one gives false.
		boolean hasBackup = (backupDir.exists() && vpsJar.exists() && backupWebapps
				.exists()) ? true : false;
		out.println(new StringBuffer().append("var hasBackup=")
				.append(hasBackup).append(";").toString());
	}

	/**
	 * Fills the host profile only when a HostInfo was stored as hostEntry. Its owner's full name
	 * comes from the userEntry attribute, which must then be present too. Status and active values
	 * are passed as stored.
	 */
	public static void doHostProfile(HttpServletRequest request,
			HttpServletResponse response, HttpSession session, JspWriter out)
			throws IOException, ServletException {
		if (!JspHelper.validateJspSession(request, response)) {
			return;
		}
		HostInfo hostEntry = (HostInfo) request.getAttribute("hostEntry");
		UserInfo userEntry = (UserInfo) request.getAttribute("userEntry");
		if (hostEntry != null) {
			String hostId = hostEntry.get(HostInfo.HOST_ID);
			String hostName = VPSUtility.outputReplace(hostEntry.get(HostInfo.HOST_NAME));
			String ownerName = VPSUtility.outputReplace(userEntry.get(UserInfo.FIRST_NAME));
			String privateIp = VPSUtility.outputReplace(hostEntry.get(HostInfo.IP));
			String disableHost = hostEntry.get(HostInfo.STATUS);
			String disableScreen = hostEntry.get(HostInfo.ACTIVE);
			out.println(new StringBuffer().append("vUser('").append(hostId)
					.append("','").append(hostName).append("','").append(
							ownerName).append("','").append(privateIp).append(
							"','").append(disableHost).append("','").append(
							disableScreen).append("');").toString());
		}
	}

	/**
	 * Lists hosts from hostEntry, a map from HostInfo to its owning UserInfo, then the paging
	 * variables.
	 */
	public static void doHostMgr(HttpServletRequest request,
			HttpServletResponse response, HttpSession session, JspWriter out)
			throws IOException, ServletException {
		if (!JspHelper.validateJspSession(request, response)) {
			return;
		}
		HashMap hostArray = (HashMap) request.getAttribute("hostEntry");
		Set entrySet = hostArray.entrySet();
		Iterator it = entrySet.iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			HostInfo host = (HostInfo) entry.getKey();
			UserInfo user = (UserInfo) entry.getValue();
			String id = host.get(HostInfo.HOST_ID);
			// The second oneHost argument is the host description and the third the host's user
			// id; the fourth is the owner's full name.
			String hostName = VPSUtility.outputReplace(host.get(HostInfo.HOST_DESC));
			String description = VPSUtility.outputReplace(host.get(HostInfo.USER_ID));
			String fullName = VPSUtility.outputReplace(user.get(UserInfo.FIRST_NAME));
			// Here the active test ignores case, unlike the exact Y tests elsewhere in this class.
			boolean active = "Y".equalsIgnoreCase(host.get(HostInfo.ACTIVE)) ? true : false;
			out.println(new StringBuffer().append("oneHost('").append(id)
					.append("','").append(hostName).append("','").append(
							description).append("','").append(fullName).append(
							"','").append(active).append("');").toString());
		}
		String totalPage = (String) request.getAttribute("nPage");
		String pageNo = (String) request.getAttribute("iPage");
		if (totalPage == null) {
			totalPage = "1";
		}
		if (pageNo == null) {
			pageNo = "1";
		}
		out.println(new StringBuffer().append("var totalPage = ").append(
				totalPage).append(";").toString());
		out.println(new StringBuffer().append("var pageNo = ").append(pageNo)
				.append(";").toString());

	}

	/**
	 * Lists the hosts of one user. A missing or empty master parameter means id is a master user.
	 * Otherwise master is written as userId and id as subUserId, so the page knows which sub-user
	 * is shown.
	 */
	public static void doHostList(HttpServletRequest request,
			HttpServletResponse response, HttpSession session, JspWriter out)
			throws IOException, ServletException {
		if (!JspHelper.validateJspSession(request, response)) {
			return;
		}
		String totalPage = (String) request.getAttribute("nPage");
		String pageNo = (String) request.getAttribute("iPage");
		String id = request.getParameter("id");
		String master = request.getParameter("master");
		ArrayList hostArray = (ArrayList) request.getAttribute("hostEntry");
		if (totalPage == null) {
			totalPage = "1";
		}
		if (pageNo == null) {
			pageNo = "1";
		}
		out.println(new StringBuffer().append("var totalPage = ").append(
				totalPage).append(";").toString());
		out.println(new StringBuffer().append("var pageNo = ").append(pageNo)
				.append(";").toString());
		if (master == null || master.length() == 0) {
			out.println("userType='master';");
			out.println(new StringBuffer().append("userId = '").append(
					VPSUtility.outputReplace(id)).append("';").toString());
		} else {
			out.println("userType='subuser';");
			out.println(new StringBuffer().append("userId = '").append(
					VPSUtility.outputReplace(master)).append("';").toString());
			out.println(new StringBuffer().append("subUserId='").append(
					VPSUtility.outputReplace(id)).append("';").toString());
		}
		for (int i = 0; i < hostArray.size(); i++) {
			HostInfo host = (HostInfo) hostArray.get(i);
			String hostId = host.get(HostInfo.HOST_ID);
			String hostName = VPSUtility.outputReplace(host.get(HostInfo.HOST_DESC));
			// In this list the active flag comes from the host's STATUS column, not its ACTIVE
			// column.
			boolean active = "Y".equals(host.get(HostInfo.STATUS)) ? true : false;
			out.println(new StringBuffer().append("oneHost('").append(hostId)
					.append("', '").append(hostName).append("', '").append(
							active).append("');").toString());
		}
	}

	/**
	 * Lists servers of one type from serverEntry, with the type's display text looked up among
	 * VPSConfig's supported types by the serverType parameter.
	 */
	public static void doServerMgr(HttpServletRequest request,
			HttpServletResponse response, HttpSession session, JspWriter out)
			throws IOException, ServletException {
		if (!JspHelper.validateJspSession(request, response)) {
			return;
		}
		String totalPage = (String) request.getAttribute("nPage");
		String pageNo = (String) request.getAttribute("iPage");

		ArrayList serverArray = (ArrayList) request.getAttribute("serverEntry");
		String type = request.getParameter("serverType");
		ArrayList supportedTypes = VPSConfig.getSupportedTypes();
		String typeDesc = null;
		// Linear search over the supported name and description pairs; the first exact name match
		// wins, and no match leaves typeDesc null.
		for (int i = 0; i < supportedTypes.size(); i++) {
			NameValuePair nvp = (NameValuePair) supportedTypes.get(i);
			if (type.equals(nvp.getName())) {
				typeDesc = nvp.getValue();
				break;
			}
		}
		if (totalPage == null) {
			totalPage = "1";
		}
		if (pageNo == null) {
			pageNo = "1";
		}
		out.println(new StringBuffer().append("var totalPage = ").append(
				totalPage).append(";").toString());
		out.println(new StringBuffer().append("var pageNo = ").append(pageNo)
				.append(";").toString());
		out.println(new StringBuffer().append("var typeDesc = '").append(
				typeDesc).append("';").toString());
		for (int i = 0; i < serverArray.size(); i++) {
			ServerInfo server = (ServerInfo) serverArray.get(i);
			String id = VPSUtility.outputReplace(server.get(ServerInfo.SERVER_ID));
			String name = VPSUtility.outputReplace(server.get(ServerInfo.SERVER_NAME));
			String serverType = VPSUtility.outputReplace(server.get(ServerInfo.SERVER_TYPE));
			String desc = VPSUtility.outputReplace(server.get(ServerInfo.SERVER_DESC));
			String url = VPSUtility.outputReplace(server.get(ServerInfo.SERVER_URL));
			out.println(new StringBuffer().append("oneServer('").append(id)
					.append("','").append(name).append("','").append(
							serverType).append("','").append(desc).append(
							"','").append(url).append("');").toString());
		}
	}

	/**
	 * Fills the server profile form. In edit mode the stored EXTRA_INFO text is decoded according
	 * to the server type into the extra page variables that type needs, and the rest is written as
	 * extraInfo. For a new server only a default port and the type are written. Both paths end
	 * with the type's description and the action.
	 */
	public static void doServerProfile(HttpServletRequest request,
			HttpServletResponse response, HttpSession session, JspWriter out)
			throws IOException, ServletException {
		if (!JspHelper.validateJspSession(request, response)) {
			return;
		}
		String action = request.getParameter("action");
		if (action == null) {
			action = (String) request.getAttribute("action");
		}
		ServerInfo server = (ServerInfo) request.getAttribute("serverEntry");
		String type = null;
		if (server != null) {
			String id = VPSUtility.outputReplace(server.get(ServerInfo.SERVER_ID)); // id in UI.
			String name = VPSUtility.outputReplace(server.get(ServerInfo.SERVER_NAME));
			String serverType = VPSUtility.outputReplace(server.get(ServerInfo.SERVER_TYPE));
			String desc = VPSUtility.outputReplace(server.get(ServerInfo.SERVER_DESC));
			String port = VPSUtility.outputReplace(server.get(ServerInfo.SERVER_PORT));
			String url = VPSUtility.outputReplace(server.get(ServerInfo.SERVER_URL));
			String uri = VPSUtility.outputReplace(server.get(ServerInfo.SERVER_URI));
			String extra = server.get(ServerInfo.EXTRA_INFO);
			// CLIENT_SERVER extra info has up to three |-separated fields: TCP ports, UDP ports
			// and a web server URL. For example, 80,443|53 yields tcpPorts='80,443' and
			// udpPorts='53' with no URL. extraInfo is then left empty.
			if("CLIENT_SERVER".equals(serverType)){
					String av[] = extra.split("\\|");
					if(av.length>0){
						out.println(new StringBuffer().append("tcpPorts='").append(av[0]).append("';").toString());
					}
					if(av.length>1){
						out.println(new StringBuffer().append("udpPorts='").append(av[1]).append("';").toString());
					}
					if(av.length>2){
						out.println(new StringBuffer().append("webServerURL='").append(av[2]).append("';").toString());
					}
				extra = "";
			}else if("GENERIC_CS".equals(serverType)){
				// GENERIC_CS extra info is parsed by ServerDefinition into TCP and UDP allow and
				// deny lists, a web server list and two drop flags.
				ServerDefinition serverDef = new ServerDefinition(extra,serverType);
				String tcpWhitelistStr = serverDef.getTcpWhitelistStr(false);
				tcpWhitelistStr = VPSUtility.outputReplace(tcpWhitelistStr);
				// Line breaks become the character references &#13; and &#10; so a multi-line list
				// fits on one line inside the single-quoted literal. The same step is repeated for
				// every multi-line value below.
				tcpWhitelistStr = tcpWhitelistStr.replaceAll("\r", "&#13;");
				tcpWhitelistStr = tcpWhitelistStr.replaceAll("\n", "&#10;");
				out.println(new StringBuffer().append("tcpWhitelist='").append(tcpWhitelistStr).append("';").toString());
				String tcpBlacklistStr = serverDef.getTcpBlacklistStr(false);
				tcpBlacklistStr = VPSUtility.outputReplace(tcpBlacklistStr);
				tcpBlacklistStr = tcpBlacklistStr.replaceAll("\r", "&#13;");
				tcpBlacklistStr = tcpBlacklistStr.replaceAll("\n", "&#10;");
				out.println(new StringBuffer().append("tcpBlacklist='").append(tcpBlacklistStr).append("';").toString());
				String udpWhitelistStr = serverDef.getUdpWhitelistStr(false);
				udpWhitelistStr = VPSUtility.outputReplace(udpWhitelistStr);
				udpWhitelistStr = udpWhitelistStr.replaceAll("\r", "&#13;");
				udpWhitelistStr = udpWhitelistStr.replaceAll("\n", "&#10;");
				out.println(new StringBuffer().append("udpWhitelist='").append(udpWhitelistStr).append("';").toString());
				String udpBlacklistStr = serverDef.getUdpBlacklistStr(false);				
				udpBlacklistStr = VPSUtility.outputReplace(udpBlacklistStr);
				udpBlacklistStr = udpBlacklistStr.replaceAll("\r", "&#13;");
				udpBlacklistStr = udpBlacklistStr.replaceAll("\n", "&#10;");
				out.println(new StringBuffer().append("udpBlacklist='").append(udpBlacklistStr).append("';").toString());				
				// allowTcp and allowUdp are the negation of the definition's drop flags, written
				// as unquoted booleans.
				out.println(new StringBuffer().append("allowTcp=").append(!serverDef.getDropTcp()).append(";").toString());
				String webServerListStr = serverDef.getWebServerListStr(false);
				webServerListStr = VPSUtility.outputReplace(webServerListStr);
				webServerListStr = webServerListStr.replaceAll("\r", "&#13;");
				webServerListStr = webServerListStr.replaceAll("\n", "&#10;");	
				out.println(new StringBuffer().append("webServerList='").append(webServerListStr).append("';").toString());
				out.println(new StringBuffer().append("allowUdp=").append(!serverDef.getDropUdp()).append(";").toString());
				extra = "";
			} else if ("VPN".equals(serverType)) {
				StringBuffer routeBuf = new StringBuffer();
				if (extra != null) {
					String lines[] = extra.split("\r\n");
					StringBuffer dns = new StringBuffer();
					StringBuffer wins = new StringBuffer();
					int len = lines.length;
					for (int i = 0; i < len; i++) {
						if (lines[i].startsWith("ROUTE:")) {
							routeBuf.append(new StringBuffer().append(
									lines[i].substring("ROUTE:".length())).append(
									"\r\n").toString());
						} else if (lines[i].startsWith("DNS:")) {
							if (dns.length() > 0) {
								dns.append(";");
							}
							dns.append(lines[i].substring("DNS:".length()));

						} else if (lines[i].startsWith("WINS:")) {
							if (wins.length() > 0) {
								wins.append(";");
							}
							wins.append(lines[i].substring("WINS:".length()));
						} else if (lines[i].startsWith("DOMAIN:")) {
							out.println(new StringBuffer().append("dnsSuffix='")
									.append(lines[i].substring("DOMAIN:".length()))
									.append("';").toString());
						} else if (lines[i].startsWith("UNC:")) {
							out.println(new StringBuffer().append("unc='")
									.append(
											VPSUtility.outputReplace(lines[i]
													.substring("UNC:".length())))
									.append("';").toString());
						}
					}
					out.println(new StringBuffer().append("dns='").append(
							dns.toString()).append("';").toString());
					out.println(new StringBuffer().append("wins='").append(
							wins.toString()).append("';").toString());
				}
				String routes = routeBuf.toString();
				// The CRLF added after the last route is trimmed so the route list does not end in
				// an empty line; the routes then become extraInfo.
				if (routes.endsWith("\r\n")) {
					routes = routes.substring(0, routes.length() - 2);
				}
				routes = VPSUtility.outputReplace(routes);
				routes = routes.replaceAll("\r", "&#13;");
				routes = routes.replaceAll("\n", "&#10;");
				extra = routes;
			} else if ("WWW".equals(serverType) || "EXCHANGE".equals(serverType)) {
				String lines[] = extra.split("\r\n");
				StringBuffer accept = new StringBuffer();
				StringBuffer reject = new StringBuffer();
				StringBuffer others = new StringBuffer();
				int k = lines.length;
				for (int i = 0; i < k; i++) {
					if (lines[i].startsWith("ALLOW:")) {
						accept.append(new StringBuffer().append(
								lines[i].substring("ALLOW:".length())).append(
								"\r\n").toString());
					} else if (lines[i].startsWith("BLOCK:")) {
						reject.append(new StringBuffer().append(
								lines[i].substring("BLOCK:".length())).append(
								"\r\n").toString());
					} else {
						if (lines[i].trim().length() > 0) {
							others.append(new StringBuffer().append(lines[i])
									.append("\r\n").toString());
						}
					}
				}
				String allow = accept.toString();
				allow = VPSUtility.outputReplace(allow);
				allow = allow.replaceAll("\r", "&#13;");
				allow = allow.replaceAll("\n", "&#10;");
				out.println(new StringBuffer().append("urlWhitelist='").append(
						allow).append("';").toString());
				String deny = reject.toString();
				deny = VPSUtility.outputReplace(deny);
				deny = deny.replaceAll("\r", "&#13;");
				deny = deny.replaceAll("\n", "&#10;");
				out.println(new StringBuffer().append("urlBlacklist='").append(
						deny).append("';").toString());
				String oth = others.toString();
				oth = VPSUtility.outputReplace(oth);
				oth = oth.replaceAll("\r", "&#13;");
				oth = oth.replaceAll("\n", "&#10;");
				extra = oth;
			} else {
				extra = VPSUtility.outputReplace(extra);
				extra = extra.replaceAll("\r", "&#13;");
				extra = extra.replaceAll("\n", "&#10;");
			}
			String status = server.get(ServerInfo.STATUS);

			out.println(new StringBuffer().append("serverId='").append(id)
					.append("';").toString());
			out.println(new StringBuffer().append("serverName='").append(name)
					.append("';").toString());
			out.println(new StringBuffer().append("serverType='").append(
					serverType).append("';").toString());
			out.println(new StringBuffer().append("serverDesc='").append(desc)
					.append("';").toString());
			out.println(new StringBuffer().append("serverUrl='").append(url)
					.append("';").toString());
			out.println(new StringBuffer().append("serverUri='").append(uri)
					.append("';").toString());
			out.println(new StringBuffer().append("serverPort='").append(port)
					.append("';").toString());
			out.println(new StringBuffer().append("extraInfo='").append(extra)
					.append("';").toString());
			out.println(new StringBuffer().append("status='").append(status)
					.append("';").toString());
			// The type is kept so the supported-types lookup below works in both branches.
			type = serverType;
		} else {
			type = request.getParameter("serverType");
			// set default port.
			String port = "";
			// Default ports for a new server follow the usual service ports, for example 3389 for
			// TERMINAL_SERVER and 80 for WWW or EXCHANGE. Other types start with an empty port.
			if ("WWW".equals(type) || "EXCHANGE".equals(type)) {
				port = "80";
			} else if ("POP3".equals(type)) {
				port = "110";
			} else if ("IMAP".equals(type)) {
				port = "143";
			} else if ("FTP".equals(type)) {
				port = "21";
			} else if ("TELNET".equals(type)) {
				port = "23";
			} else if ("SSH".equals(type)) {
				port = "22";
			} else if ("TERMINAL_SERVER".equals(type)) {
				port = "3389";
			}
			out.println(new StringBuffer().append("serverPort='").append(port)
					.append("';").toString());
			out.println(new StringBuffer().append("serverType='").append(
					VPSUtility.outputReplace(type)).append("';").toString());
		}

		// The same first-match lookup as in doServerMgr, applied to the type chosen in either
		// branch.
		ArrayList supportedTypes = VPSConfig.getSupportedTypes();
		String typeDesc = null;
		for (int i = 0; i < supportedTypes.size(); i++) {
			NameValuePair nvp = (NameValuePair) supportedTypes.get(i);
			if (type.equals(nvp.getName())) {
				typeDesc = nvp.getValue();
				break;
			}
		}
		out.println(new StringBuffer().append("typeDesc='").append(typeDesc)
				.append("';").toString());
		if (action != null) {
			out.println(new StringBuffer().append("action='").append(
					VPSUtility.outputReplace(action)).append("';").toString());
		}
	}

	/**
	 * Lists firewall rules as onePolicy calls. When data/fw.tmp.xml exists, that file is read and
	 * policyChanged=true is written first; otherwise data/fw.xml is read, and if neither exists no
	 * rules are listed.
	 */
	public static void doPolicyMgr(HttpServletRequest request,
			HttpServletResponse response, HttpSession session, JspWriter out)
			throws IOException, ServletException {
		if (!JspHelper.validateJspSession(request, response)) {
			return;
		}
		File fwTmpFile;
		String policyFilePath = new StringBuffer().append(
				System.getProperty("catalina.home")).append(File.separator)
				.append("data").append(File.separator).append("fw.tmp.xml")
				.toString();
		fwTmpFile = new File(policyFilePath);
		if (fwTmpFile.exists()) {
			out.println("policyChanged=true;");
		} else {
			policyFilePath = new StringBuffer().append(
					System.getProperty("catalina.home")).append(File.separator)
					.append("data").append(File.separator).append("fw.xml")
					.toString();
			fwTmpFile = new File(policyFilePath);
		}

		try {
			if (fwTmpFile.exists()) {
				InputStream is = new FileInputStream(fwTmpFile);
				Document doc = XmlUtil.parse(is);
				is.close();
				Element e = doc.getDocumentElement();
				// Each Rule element's position in this list becomes its policy id, and
				// doPolicyProfile uses that number to pick the same rule again. Both methods must
				// therefore read the same file and keep the same element order.
				ArrayList ruleArray = XmlUtil.getChildElementByName(e, "Rule");
				for (int i = 0; i < ruleArray.size(); i++) {
					Element rule = (Element) ruleArray.get(i);
					String ruleName = VPSUtility.outputReplace(rule
							.getAttribute("RuleName"));
					String desc = VPSUtility.outputReplace(rule
							.getAttribute("Description"));
					String action = rule.getAttribute("Action");
					out.println(new StringBuffer().append("onePolicy('")
							.append(i).append("','").append(ruleName).append(
									"','").append(desc).append("','").append(
									action).append("');").toString());

				}
			}
		} catch (IOException e) {
			// A read or parse failure is only printed, so the page shows whatever rules were
			// written before the failure.
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}

	}

	/**
	 * For cmd PolicyMod, loads one firewall rule by position, preferring fw.tmp.xml over fw.xml
	 * exactly as doPolicyMgr does, and writes its attributes into the rule form. The cmd value is
	 * echoed in every case.
	 */
	public static void doPolicyProfile(HttpServletRequest request,
			HttpServletResponse response, HttpSession session, JspWriter out)
			throws IOException, ServletException {
		if (!JspHelper.validateJspSession(request, response)) {
			return;
		}
		String cmd = request.getParameter("cmd");
		if ("PolicyMod".equals(cmd)) {
			// policyId is the zero-based rule position that doPolicyMgr wrote; a missing or
			// non-numeric value makes parseInt throw.
			int policyId = Integer.parseInt(request.getParameter("policyId"));
			File fwTmpFile;
			String policyFilePath = new StringBuffer().append(
					System.getProperty("catalina.home")).append(File.separator)
					.append("data").append(File.separator).append(
							"fw.tmp.xml").toString();
			fwTmpFile = new File(policyFilePath);

			if (!fwTmpFile.exists()) {
				policyFilePath = new StringBuffer().append(
						System.getProperty("catalina.home")).append(
						File.separator).append("data").append(File.separator)
						.append("fw.xml").toString();
				fwTmpFile = new File(policyFilePath);
			}
			try {
				if (fwTmpFile.exists()) {
					InputStream is = new FileInputStream(fwTmpFile);
					Document doc = XmlUtil.parse(is);
					is.close();
					Element e = doc.getDocumentElement();
					ArrayList ruleArray = XmlUtil
							.getChildElementByName(e, "Rule");
					Element ruleSelected = (Element) ruleArray.get(policyId);
					String ruleName = VPSUtility.outputReplace(ruleSelected
							.getAttribute("RuleName"));
					String desc = VPSUtility.outputReplace(ruleSelected
							.getAttribute("Description"));
					out.println(new StringBuffer().append("policyId = ").append(
							policyId).append(";").toString());
					out.println(new StringBuffer().append("ruleName = '")
							.append(ruleName).append("';").toString());
					out.println(new StringBuffer().append("desc = '").append(
							desc).append("';").toString());
					out.println(new StringBuffer().append("action = '").append(
							ruleSelected.getAttribute("Action")).append("';")
							.toString());
					out.println(new StringBuffer().append("destMode = '")
							.append(ruleSelected.getAttribute("DestMode"))
							.append("';").toString());
					out.println(new StringBuffer().append("dest = '").append(
							ruleSelected.getAttribute("Dest")).append("';")
							.toString());
					out.println(new StringBuffer().append("protoMode = '")
							.append(ruleSelected.getAttribute("ProtoMode"))
							.append("';").toString());
					out.println(new StringBuffer().append("proto = '").append(
							ruleSelected.getAttribute("Proto")).append("';")
							.toString());
					out.println(new StringBuffer().append("destPortType = '")
							.append(ruleSelected.getAttribute("DestPortType"))
							.append("';").toString());
					out.println(new StringBuffer().append("destPortMode = '")
							.append(ruleSelected.getAttribute("DestPortMode"))
							.append("';").toString());
					out.println(new StringBuffer().append("destPort = '")
							.append(ruleSelected.getAttribute("DestPort"))
							.append("';").toString());
					out.println(
							new StringBuffer()
									.append("destPortRangeMode = '")
									.append(
											ruleSelected
													.getAttribute("DestPortRangeMode"))
									.append("';").toString());
					out.println(new StringBuffer().append("destPortFrom = '")
							.append(ruleSelected.getAttribute("DestPortFrom"))
							.append("';").toString());
					out.println(new StringBuffer().append("destPortTo = '")
							.append(ruleSelected.getAttribute("DestPortTo"))
							.append("';").toString());
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
			// This quoted assignment runs after the numeric one inside the try, so the page
			// variable ends up holding the id as a string.
			out.println(new StringBuffer().append("policyId='")
					.append(policyId).append("';").toString());
		}

		out.println(new StringBuffer().append("cmd='").append(
				VPSUtility.outputReplace(cmd)).append("';").toString());
	}

	/**
	 * Lists the files under VPSLogger.LOG_PATH as oneLog calls with modification time and size. A
	 * null file list writes nothing.
	 */
	public static void doLogFiles(HttpServletRequest request,
			HttpServletResponse response, HttpSession session, JspWriter out)
			throws IOException, ServletException {
		if (!JspHelper.validateJspSession(request, response)) {
			return;
		}

		ArrayList fileList = FileList.getFileAttributeList(VPSLogger.LOG_PATH);
		if (fileList == null) {
			return;
		}
		FileList.FileInfo fm;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		for (int i = 0; i < fileList.size(); i++) {
			fm = (FileList.FileInfo) fileList.get(i);
			String fileName = fm.getFileName();
			Date accessDate = fm.getLastModified();
			String size = new StringBuffer().append("").append(
					fm.getFileSize()).toString();
			// Files ending in .lck are left out of the list.
			if ( fileName.endsWith(".lck")) continue;
			
			String date = VPSUtility.date2String(accessDate,formatter);

			// The file name is passed twice, as the row id and as the shown name; admViewFile
			// later receives that id to open the file.
			out.println(new StringBuffer().append("oneLog('").append(fileName)
					.append("', '").append(fileName).append("', '").append(
							date).append("', '").append(size).append("');")
					.toString());
		}

	}

	/**
	 * Lists the files in data/crldns under catalina.home with their modification time, in
	 * Date.toString form, and their length in bytes. Nothing is written when the directory does
	 * not exist.
	 */
	public static void doDNHolderFiles(HttpServletRequest request,
			HttpServletResponse response, HttpSession session, JspWriter out)
			throws IOException, ServletException {
		if (!JspHelper.validateJspSession(request, response)) {
			return;
		}

		String dir = new StringBuffer().append(System.getProperty("catalina.home")).append(File.separator).append("data").append(File.separator).append("crldns").append(File.separator).toString();
		File f = new File(dir);
		Date f_date = null;
		if (f.exists()) {
			File[] files = f.listFiles();
			for (int i = 0; i < files.length; i++) {
				f_date = new Date(files[i].lastModified());
				out.println(new StringBuffer().append("oneCrlFile('").append( files[i].getName() ).append("', '").append(f_date.toString()).append("', '").append(new Long(files[i].length()).toString()).append("');").toString());
			}
		}
	}

	/**
	 * Writes the licence usage figures set by the servlet as request attributes, plus the trial
	 * flag and remaining days from VPSUtility.
	 */
	public static void doQuota(HttpServletRequest request,
			HttpServletResponse response, HttpSession session, JspWriter out)
			throws IOException, ServletException {
		if (!JspHelper.validateJspSession(request, response)) {
			return;
		}

		String maxHostPerUser = (String) request.getAttribute("maxHostPerUser");
		// fails early when the limit is missing or not a number
		Integer.parseInt(maxHostPerUser);

		String maxUserCount = (String) request.getAttribute("maxUserCount");
		String maxHostCount = (String) request.getAttribute("maxHostCount");
		// The current counts and limits are written unquoted into setCurrentUse and setMaxUsage,
		// so each must be numeric text.
		String currentUserNumber = (String) request
				.getAttribute("userCount");
		String currentHostNumber = (String) request
				.getAttribute("hostCount");
		String currentHostPerUser = (String) request
				.getAttribute("hostPerUser");

		// The trial branch adds remainDays; tFlag is written as the quoted text true or false in
		// both branches.
		if (VPSUtility.getTFlag()) {
			int remainDays = VPSUtility.getRemainDays();
			out.println("var tFlag = 'true';");
			out.println(new StringBuffer().append("var remainDays = '").append(
					remainDays).append("';").toString());
		} else {
			out.println("var tFlag = 'false';");
		}

		out.println(new StringBuffer().append("setCurrentUse (").append(
				currentUserNumber).append(", ").append(currentHostNumber)
				.append(", ").append(currentHostPerUser).append(");")
				.toString());
		out.println(new StringBuffer().append("setMaxUsage (").append(
				maxUserCount).append(", ").append(maxHostCount).append(", ")
				.append(maxHostPerUser).append(");").toString());
	}

	/**
	 * Reads data/mobile.properties under catalina.home into the mobile settings form. A missing or
	 * unreadable file leaves every property null.
	 */
	public static void doMobileProfile(HttpServletRequest request,
			HttpServletResponse response, HttpSession session, JspWriter out)
			throws IOException, ServletException {
		if (!JspHelper.validateJspSession(request, response)) {
			return;
		}

		Properties serverProp = new Properties();
		FileInputStream fi = null;
		try {
			fi = new FileInputStream(new StringBuffer().append(System
					.getProperty("catalina.home")).append(
					"/data/mobile.properties").toString());
			serverProp.load(fi);
		} catch (IOException e) {
			// ignore
		} finally {
			IoHelper.closeInputStream(fi);
		}
		String smsFlag = serverProp.getProperty("Sms_flag");
		String mobileServerIP = serverProp.getProperty("MobileServer_IP");
		String mobileServerPort = serverProp
				.getProperty("MobileServer_port");
		String time = serverProp.getProperty("time");
		String smsId = serverProp.getProperty("sms_ID");
		String smsPasswd = serverProp.getProperty("sms_passwd");

		// smsFlag and the server port are written unquoted, and only when present, so a missing
		// value leaves the page's variable untouched. The IP is quoted and also conditional.
		if (smsFlag != null) {
			out.println(new StringBuffer().append("smsFlag = ").append(smsFlag)
					.append(";").toString());
		}
		if (mobileServerIP != null) {
			out.println(new StringBuffer().append("mobileServerIP = '").append(
					mobileServerIP).append("';").toString());
		}
		if (mobileServerPort != null) {
			out.println(new StringBuffer().append("mobileServerPort = ").append(
					mobileServerPort).append(";").toString());
		}
		// time, smsId and smsPasswd are always declared, as an empty string when the property is
		// missing.
		out.println(new StringBuffer().append("var time = '").append(
				(time == null) ? "" : time).append("';").toString());
		out.println(new StringBuffer().append("var smsId = '").append(
				(smsId == null) ? "" : smsId).append("';").toString());
		out.println(new StringBuffer().append("var smsPasswd = '").append(
				(smsPasswd == null) ? "" : smsPasswd).append("';").toString());

	}

	/**
	 * Describes the authentication setup. It writes the list of supported external methods, one
	 * enable flag per enabled method, and one flag per directory type saying whether its required
	 * settings are filled in.
	 */
	public static void doAuthType(HttpServletRequest request,
			HttpServletResponse response, HttpSession session, JspWriter out)
			throws IOException, ServletException {
		if (!JspHelper.validateJspSession(request, response)) {
			return;
		}
		ArrayList a = VPSConfig.getSupportedAuth();
		StringBuffer ssb = new StringBuffer("var authArray = new Array(");

		// Each supported method becomes oneObj(description, type:name). Two entries give new
		// Array(new oneObj('A','T1:n1'),new oneObj('B','T2:n2')), and none gives new Array().
		for (int i = 0; i < a.size(); i++) {
			if (i > 0) {
				ssb.append(",");
			}
			ExternalAuthentication ea = (ExternalAuthentication) a.get(i);
			ssb.append("new oneObj('");
			ssb.append(ea.getDescription());
			ssb.append("','");
			ssb.append(ea.getType()).append(":").append(ea.getName());
			ssb.append("')");
		}
		ssb.append(");");
		out.println(ssb.toString());

		Authentication auth = VPSConfig.getAuthentication();
		if (auth.isEnabled("DB")) {
			out.println("enableDB = true;");
			if (auth.getDb().getExtraAuthType() != null
					&& auth.getDb().getExtraAuthName() != null) {

				// The current extra method is written in the same type:name form used in authArray
				// so the page can match it to a list entry.
				out.println(new StringBuffer().append("externalAuth='").append(
						auth.getDb().getExtraAuthType()).append(":").append(
						auth.getDb().getExtraAuthName()).append("';")
						.toString());
			}
			// A missing or empty ENABLE_SSO setting is reported as 0.
			String sso = VPSConfig.getAttribute("ENABLE_SSO");
			if (sso == null || sso.equals("")) {
				sso = "0";
			}
			out.println(new StringBuffer().append("enableSSO = '")
					.append(sso).append("';").toString());
		}
		if (auth.isEnabled("ACTIVE_DIRECTORY")) {
			out.println("enableAD = true;");
		}
		if (auth.isEnabled("LDAP")) {
			out.println("enableLDAP = true;");
		}
		if (auth.isEnabled("RADIUS")) {
			out.println("enableRADIUS = true;");
		}
		if (auth.isEnabled("RSA_SECUR_ID")) {
			out.println("enableRSA = true;");
		}
		// allowCustom depends only on a custom module having a name, while enableCustom requires
		// it to be enabled.
		if (auth.getCustom().getName() != null) {
			out.println("allowCustom = true;");
		}
		if (auth.isEnabled("CUSTOM")) {
			out.println("enableCustom = true;");
		}
		if (auth.isEnabled("CELL_PHONE")) {
			out.println("enableCellPhone = true;");
		}
		if (auth.isEnabled("HARDWARE_BINDING")) {
			out.println("enableHardwareBinding = true;");
		}

		AdAuthentication ad = auth.getAd();
		LdapAuthentication ldap = auth.getLdap();
		RadiusAuthentication radius = auth.getRadius();
		CustomAuthentication custom = auth.getCustom();

		// AD counts as configured with a non-empty server and a non-null realm. LDAP and RADIUS
		// need a non-empty server and a non-zero port, and custom needs a non-empty SERVER
		// attribute.
		out.println(new StringBuffer().append("adConfigured = ").append(
				ad.getServer() != null && ad.getServer().length() > 0
						&& ad.getRealm() != null).append(";").toString());
		out.println(new StringBuffer().append("ldapConfigured = ").append(
				ldap.getServer() != null && ldap.getServer().length() > 0
						&& ldap.getPort() != 0).append(";").toString());
		out.println(new StringBuffer().append("radiusConfigured = ").append(
				(radius.getServer() != null && radius.getServer().length() > 0 && radius
						.getPort() != 0)).append(";").toString());
		out.println(new StringBuffer().append("customConfigured = ").append(
				custom.getAttribute("SERVER") != null
						&& custom.getAttribute("SERVER").length() > 0)
				.append(";").toString());
	}

	/**
	 * Writes the stored RADIUS server, shared secret, port and method into the RADIUS settings
	 * form.
	 */
	public static void doRadius(HttpServletRequest request,
			HttpServletResponse response, JspWriter out) throws IOException,
			ServletException {
		if (!JspHelper.validateJspSession(request, response)) {
			return;
		}

		RadiusAuthentication r = VPSConfig.getAuthentication().getRadius();
		out.println(new StringBuffer().append("radiusServer = '").append(
				VPSUtility.outputReplace(r.getServer())).append("';")
				.toString());
		out.println(new StringBuffer().append("sharedSecret = '").append(
				VPSUtility.outputReplace(r.getSharedSecret())).append("';")
				.toString());
		out.println(new StringBuffer().append("radiusPort = '").append(
				r.getPort()).append("';").toString());
		out.println(new StringBuffer().append("authMethod = '").append(
				r.getAuthMethod()).append("';").toString());
	}

	/**
	 * Writes every attribute of the custom authentication module as a page variable named after
	 * its key. Keys are written as they are, so each must be a valid JavaScript identifier; values
	 * pass through outputReplace.
	 */
	public static void doCustomAuth(HttpServletRequest request,
			HttpServletResponse response, JspWriter out) throws IOException,
			ServletException {

		if (!JspHelper.validateJspSession(request, response)) {
			return;
		}
		CustomAuthentication c = VPSConfig.getAuthentication().getCustom();

		Map attrs = c.getAttributes();
		Set mapSet = attrs.entrySet();
		Iterator iter = mapSet.iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();

			out.println(new StringBuffer().append((String) entry.getKey())
					.append(" = '").append(
							VPSUtility.outputReplace((String) entry.getValue())).append(
							"';").toString());

		}

	}

	/**
	 * Writes the stored Active Directory server, realm, domain URL and auto-enrol flag; autoEnroll
	 * is an unquoted boolean.
	 */
	public static void doActiveDirectory(HttpServletRequest request,
			HttpServletResponse response, JspWriter out) throws IOException,
			ServletException {
		if (!JspHelper.validateJspSession(request, response)) {
			return;
		}

		AdAuthentication ad = VPSConfig.getAuthentication().getAd();
		out.println(new StringBuffer().append("var adServer = '").append(
				VPSUtility.outputReplace(ad.getServer())).append("';")
				.toString());
		out.println(new StringBuffer().append("var domainName = '").append(
				VPSUtility.outputReplace(ad.getRealm()))
				.append("';").toString());
		out.println(new StringBuffer().append("var url = '").append(
				VPSUtility.outputReplace(ad.getDomainUrl()))
				.append("';").toString());
		out.println(new StringBuffer().append("var autoEnroll = ").append(
				ad.isAutoEnroll()).append(";").toString());
	}

	/**
	 * Writes the stored LDAP server, base DN, port and password-change URL.
	 */
	public static void doLdap(HttpServletRequest request,
			HttpServletResponse response, JspWriter out) throws IOException,
			ServletException {
		if (!JspHelper.validateJspSession(request, response)) {
			return;
		}

		LdapAuthentication ldap = VPSConfig.getAuthentication().getLdap();
		out.println(new StringBuffer().append("var ldapServer = '").append(
				VPSUtility.outputReplace(ldap.getServer()))
				.append("';").toString());
		out.println(new StringBuffer().append("var baseDN = '")
				.append(
						VPSUtility.outputReplace(ldap.getBaseDN()))
				.append("';").toString());

		out.println(new StringBuffer().append("var ldapPort = '").append(
				ldap.getPort()).append("';").toString());
		out.println(new StringBuffer().append("var ldapUrl = '").append(
				VPSUtility.outputReplace(ldap.getChangePasswordUrl())).append(
				"';").toString());

	}

	/**
	 * Shows one page of the users waiting to be imported, kept in the IMPORT_USERS session list,
	 * marking those whose user name already exists in the database.
	 */
	public static void doImportUser(HttpServletRequest request,
			HttpServletResponse response, JspWriter out) throws IOException,
			ServletException {
		if (!validateJspSession(request, response)) {
			return;
		}
		String type = request.getParameter("type");
		String pg = request.getParameter("pg");
		String userType = request.getParameter("userType");

		int rowPerPage = VPSConfig.getRowPerPage();
		int startNo = 0;
		try {
			startNo = Integer.parseInt(pg) - 1;
		} catch (NumberFormatException e) {
			// ignore
		}
		startNo = rowPerPage * startNo;
		ArrayList importUsers = (ArrayList) request.getSession(false)
				.getAttribute("IMPORT_USERS");

		// Past-the-end pages are clamped: with 45 users at 20 rows per page, pg=5 gives startNo
		// 80, clamped to 45.
		int totalnumber = importUsers.size();
		if (startNo > totalnumber) {
			startNo = totalnumber;
		}
		// n is the number of rows on this page. pg=3 gives startNo 40 and n = min(45-40, 20) = 5,
		// and the clamped case gives n = 0.
		int n = Math.min(totalnumber - startNo, rowPerPage);
		int totalPage = (int) Math.ceil((double) totalnumber / rowPerPage);
		int pageNo = (int) (Math.ceil((double) startNo / rowPerPage) + 1);
		String[] userIds = new String[n];

		// The page's user names are gathered first so existing ones can be found with a single
		// db.getUserIds query.
		for (int i = 0; i < n; i++) {
			UserData userData = (UserData) importUsers.get(i + startNo);
			userIds[i] = userData.getUserName();
		}

		DbHelper db = null;
		HashSet existingUserIds = null;

		try {
			db = DbHelper.getInstance();
			existingUserIds = db.getUserIds(userIds);
		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}

		UserData user;
		String userName;
		String fullName;
		boolean exists;
		String no;
		// The row number is the absolute index into the session list, not the position on the
		// page, so page 2 at 20 rows numbers its rows 20 to 39.
		for (int i = startNo; i < startNo + n; i++) {
			no = "" + i;
			user = (UserData) importUsers.get(i);
			exists = existingUserIds.contains(user.getUserName());
			userName = VPSUtility.outputReplace(user.getUserName());
			fullName = VPSUtility.outputReplace(user.getDisplayName());
			out.println(new StringBuffer().append("oneUser('").append(no)
					.append("', '").append(userName).append("',").append(exists)
					.append(",'").append(fullName).append("');").toString());
		}

		out.println(new StringBuffer().append("var totalPage = ").append(
				totalPage).append(";").toString());
		out.println(new StringBuffer().append("var pageNo = ").append(pageNo)
				.append(";").toString());
		out.println(new StringBuffer().append("var type = '").append(
				VPSUtility.outputReplace(type)).append("';").toString());
		out.println(new StringBuffer().append("var userType = '").append(
				VPSUtility.outputReplace(userType)).append("';").toString());
	}

	/**
	 * Shows one page of all users, each marked with whether it belongs to the given group, plus
	 * the paging and group variables.
	 */
	public static void doGroupUser(HttpServletRequest request,
			HttpServletResponse response, JspWriter out) throws IOException,
			ServletException {
		if (!validateJspSession(request, response)) {
			return;
		}
		String pg = request.getParameter("pg");
		String groupId = request.getParameter("groupId");
		String groupName = request.getParameter("groupName");

		int rowPerPage = VPSConfig.getRowPerPage();
		int startNo = 0;
		try {
			startNo = Integer.parseInt(pg) - 1;
		} catch (NumberFormatException e) {
			// ignore
		}
		startNo = rowPerPage * startNo;

		int totalnumber = 0;
		String[] userNos;

		HashSet users = null;
		ArrayList usersEntry = null;
		DbHelper db = null;

		try {
			db = DbHelper.getInstance();
			totalnumber = db.getUserCount();
			if (startNo > totalnumber) {
				startNo = totalnumber;
			}
			// The page of users is read first, and their user numbers are then checked against
			// groupId in one db.getUserNos call, which yields the members among them.
			usersEntry = db.getUsers(startNo, rowPerPage);
			userNos = new String[usersEntry.size()];
			for (int i = 0; i < usersEntry.size(); i++) {
				UserInfo info = (UserInfo) usersEntry.get(i);
				userNos[i] = info.get(UserInfo.USER_NO);
			}
			users = db.getUserNos(userNos, groupId);
		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}

		int len = usersEntry.size();
		int totalPage = (int) Math.ceil((double) totalnumber / rowPerPage);
		int pageNo = (int) (Math.ceil((double) startNo / rowPerPage) + 1);

		for (int i = 0; i < len; i++) {
			UserInfo ui = (UserInfo) usersEntry.get(i);
			String userNo = ui.get(UserInfo.USER_NO);
			boolean member = users.contains(userNo);
			String userId = VPSUtility.outputReplace(ui.get(UserInfo.USER_ID)); // user name
			String fullName = VPSUtility.outputReplace(ui.get(UserInfo.FIRST_NAME));
			out.println(new StringBuffer().append("oneUser('").append(userNo)
					.append("', '").append(userId).append("',").append(member)
					.append(",'").append(fullName).append("');").toString());
		}

		out.println(new StringBuffer()
				.append("var totalPage = ").append(totalPage).append(";")
				.toString());
		out.println(new StringBuffer().append("var pageNo = ").append(pageNo)
				.append(";").toString());
		out.println(new StringBuffer().append("var groupId = '").append(
				VPSUtility.outputReplace(groupId)).append("';").toString());
		out.println(new StringBuffer().append("var groupName = '")
				.append(
						VPSUtility.outputReplace(groupName, true)).append("';")
				.toString());
	}

	/**
	 * Prints the title, message, URL and relogin values that sendError stored on the forwarded
	 * request. It has no session check, since it must also render the invalid-session message;
	 * relogin arrives as the text true or false.
	 */
	public static void showReport(HttpServletRequest request,
			HttpServletResponse response, HttpSession session, JspWriter out)
			throws IOException {
		String title = (String) request.getAttribute("title");
		String msg = (String) request.getAttribute("msg");
		String url = (String) request.getAttribute("url");
		String relogin = (String) request.getAttribute("relogin");
		out.println(new StringBuffer().append("title = '").append(
				VPSUtility.outputReplace(title, true)).append("';").toString()); // escaped against xss
		out.println(new StringBuffer().append("msg = '").append(
				VPSUtility.outputReplace(msg, true)).append("';").toString()); // escaped against xss
		out.println(new StringBuffer().append("url = '").append(url).append(
				"';").toString());
		out.println(new StringBuffer().append("relogin = '").append(relogin)
				.append("';").toString());
	}

	/**
	 * Writes paging variables, the user's id and name, and one oneUserLog call per LogInfo in
	 * userLogEntry with visit time, remote IP, host id and event.
	 */
	public static void doUserLog(HttpServletRequest request,
			HttpServletResponse response, HttpSession session, JspWriter out)
			throws IOException, ServletException {
		if (!JspHelper.validateJspSession(request, response)) {
			return;
		}
		String totalPage = (String) request.getAttribute("nPage");
		String pageNo = (String) request.getAttribute("iPage");
		String userID = (String) request.getAttribute("USER_ID");
		String userName = (String) request.getAttribute("USER_NAME");
		userID = VPSUtility.outputReplace(userID);
		userName = VPSUtility.outputReplace(userName);
		
		
		ArrayList lgs = (ArrayList) request.getAttribute("userLogEntry");
		if (totalPage == null) {
			totalPage = "1";
		}
		if (pageNo == null) {
			pageNo = "1";
		}
		out.println(new StringBuffer().append("var totalPage = ").append(
				totalPage).append(";").toString());
		out.println(new StringBuffer().append("var pageNo = ").append(pageNo)
				.append(";").toString());
		out.println(new StringBuffer().append("userID= '").append(userID)
				.append("';").toString());
		out.println(new StringBuffer().append("userName= '").append(userName)
				.append("';").toString());

		for (int i = 0; i < lgs.size(); i++) {
			LogInfo li = (LogInfo) lgs.get(i);
			String time = li.get(LogInfo.VISIT_TIME);
			String remoteIp = li.get(LogInfo.REMOTE_IP);
			String hostId = VPSUtility.outputReplace(li.get(LogInfo.HOST_ID), true); // escaped against xss
			String event = VPSUtility.outputReplace(li.get(LogInfo.EVENT), true);
			out.println(new StringBuffer().append("oneUserLog('").append(time)
					.append("', '").append(remoteIp).append("', '")
					.append(hostId)
					.append("', '").append(event).append("');").toString());
		}

	}

	/**
	 * Writes hidden sel_ inputs so that ticked groups survive a page change; doUserGroup reads
	 * them back. The ids come from the selGroupEntry attribute when it is set, otherwise from the
	 * sel_ parameters of the current request.
	 */
	public static void showUserGroups(HttpServletRequest request,
			HttpServletResponse response, HttpSession session, JspWriter out)
			throws IOException, ServletException {
		ArrayList arrayGroup = (ArrayList) request
				.getAttribute("selGroupEntry");
		if (arrayGroup != null)
		{
			for (int i = 0; i < arrayGroup.size(); i++) {
				String sel = (String) arrayGroup.get(i);
				out.println(new StringBuffer().append(
						"<input type=hidden name=sel_")
						.append(sel).append(" value='on'>").toString());
			}
		} else {
			for (Enumeration e = request.getParameterNames(); e
					.hasMoreElements();) {
				String parameterName = (String) e.nextElement();
				if (parameterName.startsWith("sel_")) {
					// Parameter names are passed through escapeAttr before being placed inside the
					// double-quoted name attribute.
					out.println(new StringBuffer().append(
							"<input type=hidden name=\"").append(escapeAttr(parameterName))
							.append("\" value='on'>").toString());
				}
			}
		}
	}

	/**
	 * Same scheme as showUserGroups for ticked servers: ids come from serverEntry or from the
	 * current sel_ parameters, and doGroupPriv reads them back.
	 */
	public static void showGroupServers(HttpServletRequest request,
			HttpServletResponse response, HttpSession session, JspWriter out)
			throws IOException, ServletException {
		ArrayList arrayServer = (ArrayList) request
				.getAttribute("serverEntry");
		if (arrayServer != null)
		{
			for (int i = 0; i < arrayServer.size(); i++) {
				String sel = (String) arrayServer.get(i);
				out.println(new StringBuffer().append(
						"<input type=hidden name=sel_")
						.append(sel).append(" value='on'>").toString());
			}

		} else {
			for (Enumeration e = request.getParameterNames(); e
					.hasMoreElements();) {
				String parameterName = (String) e.nextElement();
				if (parameterName.startsWith("sel_")) {
					out.println(new StringBuffer().append(
							"<input type=hidden name=\"").append(escapeAttr(parameterName))
							.append("\" value='on'>").toString());
				}
			}
		}
	}

	/**
	 * Writes one oneType call per supported server type name and description, in VPSConfig's
	 * order.
	 */
	public static void showServerTypes(HttpServletRequest request,
			HttpServletResponse response, HttpSession session, JspWriter out)
			throws IOException, ServletException {
		if (!JspHelper.validateJspSession(request, response)) {
			return;
		}
		ArrayList supportedTypes = VPSConfig.getSupportedTypes();
		for (int i = 0; i < supportedTypes.size(); i++) {
			NameValuePair nvp = (NameValuePair) supportedTypes.get(i);
			out.println(new StringBuffer().append("oneType('").append(
					nvp.getName()).append("', '").append(nvp.getValue())
					.append("');").toString());
		}
	}

	/**
	 * Writes the autoLinks, autoDiscover and showWebServer flags. Each of the first two is true
	 * only when its setting is exactly the text true.
	 */
	public static void ifShowWebServer(HttpServletRequest request,
			HttpServletResponse response, HttpSession session, JspWriter out)
			throws IOException, ServletException {
		if (!JspHelper.validateJspSession(request, response)) {
			return;
		}

		int status = VPSUtility.myDecrypt(VPSConfig
				.getMaxHostsPerUser(), 20);
		boolean autoLinks = "true".equals(VPSConfig
				.getAttribute("AUTOLINKS"));
		out.println(new StringBuffer().append("var autoLinks = ").append(
				autoLinks).append(";").toString());

		boolean autoDiscover = false;
		autoDiscover = "true".equals(VPSConfig.getAttribute("AUTODISCOVER_SERVER"))?true:false;

		out.println(new StringBuffer().append("var autoDiscover = ").append(
				autoDiscover).append(";").toString());

		boolean showWebServer;
		// showWebServer is false only when VPSUtility.myDecrypt returns 29 for the
		// max-hosts-per-user value; any other result shows it.
		if ((status == 29)) {
			showWebServer = false;
		} else {
			showWebServer = true;
		}
		out.println(new StringBuffer().append("var showWebServer = ").append(
				showWebServer).append(";").toString());
	}

	/**
	 * Lists every network interface except the default one, whose settings belong to the system
	 * pages. Missing IP, mask or gateway values are shown as empty strings.
	 */
	public static void doNetworkInterfaceMgr(HttpServletRequest request, HttpServletResponse response, HttpSession httpsession, JspWriter out) throws IOException, ServletException {
		if (!validateJspSession(request, response)) {
			return;
		}

		ArrayList arraylist = VPSConfig.getNetworkInterfaces();
		for (int i = 0; i < arraylist.size(); i++) {
			VPSNetworkInterface vpsni = (VPSNetworkInterface) arraylist.get(i);
			String name = vpsni.getName();
			if (name.equals(VPSConfig.getAttribute("DEFAULT_NETWORK_INTERFACE")))
				continue;
			String ip = vpsni.getIp();
			String subnetMask = vpsni.getSubnetMask();
			String defaultGateway = vpsni.getDefaultGateway();
			if (ip == null) {
				ip = "";
			}
			if (subnetMask == null) {
				subnetMask = "";
			}
			if (defaultGateway == null) {
				defaultGateway = "";
			}
			out.println(new StringBuffer().append("oneInterface('").append(VPSUtility.outputReplace(name)).append("', '").append(ip).append("', '").append(subnetMask).append("', '").append(defaultGateway).append("',").append(vpsni.isNatEnabled()).append(");").toString());
		}
	}

	/**
	 * Reads the clustering settings from conf/server.xml under catalina.home. Only the first
	 * Engine named application counts: a Cluster child inside it means clustering is on, and its
	 * Membership and Receiver elements supply domain, bind address and listen address.
	 */
	public static void doClusterProfile(HttpServletRequest request, HttpServletResponse response, HttpSession httpsession, JspWriter out) throws IOException, ServletException {
		if (!validateJspSession(request, response)) {
			return;
		}

		// When no such Engine exists, these defaults are written unchanged: disabled, listen
		// address auto, an empty bind address and domain RAP.
		boolean enabled = false;
		String tcpListenAddress = "auto";
		String mcastBindAddress = "";
		String mcastClusterDomain = "RAP";
		FileInputStream fileinputstream = null;
		Document document = null;
		try {
			fileinputstream = new FileInputStream(new StringBuffer().append(System.getProperty("catalina.home")).append(File.separator).append("conf").append(File.separator).append("server.xml").toString());
			document = XmlUtil.parse(fileinputstream);
		} catch (SAXException saxexception) {
			saxexception.printStackTrace();
			return;
		} finally {
			IoHelper.closeInputStream(fileinputstream);
		}
		NodeList nodelist = document.getElementsByTagName("Engine");
		int i = 0;
		// Works like a for loop over the Engine elements, stopping at the first application Engine
		// whichever branch it takes.
		do {
			if (i >= nodelist.getLength()) {
				break;
			}
			Element engine = (Element) nodelist.item(i);
			if (!"application".equals(engine.getAttribute("name"))) {
				i++;
				continue;
			}
			Element cluster = XmlUtil.getFirstChildElement(engine, "Cluster");
			if (cluster != null) {
				enabled = true;
				Element channel = XmlUtil.getFirstChildElement(cluster, "Channel");
				Element membership = XmlUtil.getFirstChildElement(channel, "Membership");
				Element receiver = XmlUtil.getFirstChildElement(channel, "Receiver");
				mcastClusterDomain = membership.getAttribute("domain");
				mcastBindAddress = membership.getAttribute("bind");
				tcpListenAddress = receiver.getAttribute("address");
			} else {
				// Without a Cluster element, both addresses default to the default interface's IP
				// so the form starts with a usable value.
				mcastBindAddress = VPSConfig.getNetworkInterfaceByName(VPSConfig.getAttribute("DEFAULT_NETWORK_INTERFACE")).getIp();
				tcpListenAddress = mcastBindAddress;
			}
			break;
		} while (true);
		out.println(new StringBuffer().append("clusterEnabled=").append(enabled).append(";").toString());
		out.println(new StringBuffer().append("mcastBindAddress='").append(mcastBindAddress).append("';").toString());
		out.println(new StringBuffer().append("tcpListenAddress='").append(tcpListenAddress).append("';").toString());
		out.println(new StringBuffer().append("mcastClusterDomain='").append(VPSUtility.outputReplace(mcastClusterDomain)).append("';").toString());
	}

	/**
	 * Writes the database type and URL. An HSQL database with no URL is reported as EMBEDDED.
	 */
	public static void doDatabaseProfile(HttpServletRequest request, HttpServletResponse response, HttpSession httpsession, JspWriter out) throws IOException, ServletException {
		if (!validateJspSession(request, response)) {
			return;
		}
		String dbType = VPSConfig.getAttribute("DATABASE_TYPE");
		String dbUrl = VPSConfig.getAuthentication().getDb().getUrl(false);
		if (dbUrl == null && "HSQL".equals(dbType)) {
			dbType = "EMBEDDED";
		}
		out.println(new StringBuffer().append("dbType='").append(dbType).append("';").toString());
		out.println(new StringBuffer().append("dbUrl='").append(VPSUtility.outputReplace(dbUrl)).append("';").toString());
	}

	/**
	 * Fills the interface form for the interface named by the name parameter. An unknown name
	 * writes nothing.
	 */
	public static void doNetworkInterfaceProfile(HttpServletRequest request, HttpServletResponse response, HttpSession httpsession, JspWriter out) throws IOException, ServletException {
		if (!validateJspSession(request, response)) {
			return;
		}
		VPSNetworkInterface vpsni = VPSConfig.getNetworkInterfaceByName(request.getParameter("name"));
		if (vpsni != null) {
			String name = vpsni.getName();
			name = VPSUtility.outputReplace(name);
			String ip = vpsni.getIp();
			String subnetMask = vpsni.getSubnetMask();
			String defaultGateway = vpsni.getDefaultGateway();
			if (ip == null) {
				ip = "";
			}
			if (subnetMask == null) {
				subnetMask = "";
			}
			if (defaultGateway == null) {
				defaultGateway = "";
			}
			out.println(new StringBuffer().append("name='").append(name).append("';").toString());
			out.println(new StringBuffer().append("ip='").append(ip).append("';").toString());
			out.println(new StringBuffer().append("mask='").append(subnetMask).append("';").toString());
			out.println(new StringBuffer().append("gateway='").append(defaultGateway).append("';").toString());
			out.println(new StringBuffer().append("allowNat=").append(vpsni.isNatEnabled()).append(";").toString());
		}
	}

	/**
	 * Writes the plugin markup of the supported external method matching the database method's
	 * extra type and name. Nothing is written unless DB authentication is enabled and both values
	 * are set, and only the first match is used. This method has no session check.
	 */
	public static void writePlugin(HttpServletRequest request, HttpServletResponse response, JspWriter out) throws IOException, ServletException {
		String type = VPSConfig.getAuthentication().getDb().getExtraAuthType();
		String name = VPSConfig.getAuthentication().getDb().getExtraAuthName();
		if (!VPSConfig.getAuthentication().isEnabled("DB")) {
			return;
		}
		if (type == null || name == null) {
			return;
		}
		ArrayList arraylist = VPSConfig.getSupportedAuth();
		for (int i = 0; i < arraylist.size(); i++) {
			ExternalAuthentication externalauthentication = (ExternalAuthentication) arraylist.get(i);
			if (type.equals(externalauthentication.getType()) && name.equals(externalauthentication.getName())) {
				out.println(externalauthentication.getPlugin(""));
				break;
			}
		}
	}

	/**
	 * Issues a fresh login challenge: 32 random bytes from SecureRandom, Base64-encoded to 44
	 * characters with one padding sign. That is under the MIME encoder's 76-character line limit,
	 * so the value has no line break. It is stored in the session and sent both as a response
	 * header and as a page variable, and each call replaces the previous challenge.
	 */
	public static void writeChallenge(HttpServletRequest request, HttpServletResponse response, HttpSession session, JspWriter out) throws IOException, ServletException {
		SecureRandom random = new SecureRandom();
		byte buf[] = new byte[32];
		random.nextBytes(buf);
		String challengeStr = Base64.getMimeEncoder().encodeToString(buf);
		session.setAttribute("challenge", challengeStr);
		boolean autoDis = "true".equals(VPSConfig.getAttribute("AUTODISCOVER_SERVER")) ? true : false;
		out.println(new StringBuffer().append("var autoDiscover = ").append(autoDis).append(";").toString());
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("challenge", challengeStr);
		out.println(new StringBuffer().append("challenge = '").append(challengeStr).append("';").toString());
	}

	/**
	 * Lists the configured remote RAP entries with name, IP and port.
	 */
	public static void doRemoteRapMgr(HttpServletRequest request, HttpServletResponse response, HttpSession httpsession, JspWriter out) throws IOException, ServletException {
		if (!validateJspSession(request, response)) {
			return;
		}
		ArrayList arraylist = VPSConfig.getRemoteRaps();
		for (int i = 0; i < arraylist.size(); i++) {
			RemoteRap remoterap = (RemoteRap) arraylist.get(i);
			out.println(new StringBuffer().append("oneRemoteRap('").append(remoterap.getName()).append("', '").append(remoterap.getIp()).append("', '").append(remoterap.getPort()).append("');").toString());
		}

	}

	/**
	 * Fills the remote RAP form, either from a RemoteRap stored as remoteRapEntry (edit mode) or
	 * from the submitted parameters, writing empty strings for missing values.
	 */
	public static void doRemoteRapProfile(HttpServletRequest request, HttpServletResponse response, HttpSession session, JspWriter out) throws IOException, ServletException {
		String op;
		RemoteRap remoterap;

		if (!validateJspSession(request, response)) {
			return;
		}
		op = request.getParameter("action");
		if (op == null) {
			op = (String) request.getAttribute("action");
		}
		remoterap = (RemoteRap) request.getAttribute("remoteRapEntry");
		if (op != null) {
			out.println(new StringBuffer().append("action = '").append(VPSUtility.outputReplace(op)).append("';").toString());
		}
		if (remoterap != null) {
			String name = VPSUtility.outputReplace(remoterap.getName());
			if (name == null) {
				name = "";
			}
			String ip = remoterap.getIp();
			if (ip == null) {
				ip = "";
			}
			String port = remoterap.getPort();
			if (port == null) {
				port = "";
			}
			out.println(new StringBuffer().append("remoteRapName='").append(name).append("';").toString());
			out.println(new StringBuffer().append("remoteRapIp='").append(ip).append("';").toString());
			out.println(new StringBuffer().append("remoteRapPort='").append(port).append("';").toString());
		} else {
			String name = VPSUtility.outputReplace(request.getParameter("remoteRapName"));
			String ip = VPSUtility.outputReplace(request.getParameter("remoteRapIp"));
			String port = VPSUtility.outputReplace(request.getParameter("remoteRapPort"));
			if (name == null) {
				name = "";
			}
			if (ip == null) {
				ip = "";
			}
			if (port == null) {
				port = "";
			}
			out.println(new StringBuffer().append("remoteRapName='").append(name).append("';").toString());
			out.println(new StringBuffer().append("remoteRapIp='").append(ip).append("';").toString());
			out.println(new StringBuffer().append("remoteRapPort='").append(port).append("';").toString());
		}

	}

	/**
	 * Writes the admin, application and user session timeouts. The first two are read from the
	 * session-timeout element of the admin and application web.xml files; they fall back to 10
	 * when an element or its text is missing, and the user timeout falls back to 20.
	 */
	public static void doTimeSetting(HttpServletRequest request, HttpServletResponse response, JspWriter out) throws IOException, ServletException {
		if (!validateJspSession(request, response)) {
			return;
		}
		String adminTimeout = "10";
		String appTimeout = "10";
		String userTimeout = VPSConfig.getAttribute("USER_TIME_OUT");
		if (userTimeout == null) {
			userTimeout = "20";
		}
		InputStream isAdmin = null;
		Document docAdmin = null;
		try {
			isAdmin = new FileInputStream(new StringBuffer().append(System.getProperty("catalina.home")).append("/webapps/admin/ROOT/WEB-INF/web.xml").toString());
			docAdmin = XmlUtil.parse(isAdmin);
			isAdmin.close();
			NodeList nl = docAdmin.getElementsByTagName("session-timeout");
			if (nl.getLength() > 0) {
				Element elm = (Element) nl.item(0);
				Node text = XmlUtil.getTextNode(elm);
				if (text != null) {
					adminTimeout = text.getNodeValue();
				}
			}
			// The variable is reused for the second stream; the first was closed just above, so
			// the finally block closes the second one.
			isAdmin = new FileInputStream(new StringBuffer().append(System.getProperty("catalina.home")).append("/webapps/application/WEB-INF/web.xml").toString());
			Document docApp = XmlUtil.parse(isAdmin);
			nl = docApp.getElementsByTagName("session-timeout");
			if (nl.getLength() > 0) {
				Element elm = (Element) nl.item(0);
				Node text = XmlUtil.getTextNode(elm);
				if (text != null) {
					appTimeout = text.getNodeValue();
				}
			}
		} catch (SAXException e) {
			e.printStackTrace();
		} finally {
			IoHelper.closeInputStream(isAdmin);
		}
		out.println(new StringBuffer().append("var adminTimeout='").append(adminTimeout).append("';").toString());
		out.println(new StringBuffer().append("var appTimeout='").append(appTimeout).append("';").toString());
		out.println(new StringBuffer().append("var userTimeout='").append(userTimeout).append("';").toString());
	}

	public static void doDdns(HttpServletRequest request, HttpServletResponse response, JspWriter out) throws IOException, ServletException {
		if (!validateJspSession(request, response)) {
			return;
		}
		// load runs on every render so the form shows the stored DDNS settings. Enabled and period
		// are unquoted, and user name, password and host name are quoted.
		Ddns ddns = Ddns.getInstance();
		ddns.load();
		out.println(new StringBuffer().append("var ddnsEnabled=").append(ddns.isDdnsEnabled()).append(";").toString());
		out.println(new StringBuffer().append("var ddnsUsername='").append(ddns.getDdnsUsername()).append("';").toString());
		out.println(new StringBuffer().append("var ddnsPasswd='").append(ddns.getDdnsPasswd()).append("';").toString());
		out.println(new StringBuffer().append("var ddnsHostname='").append(ddns.getDdnsHostname()).append("';").toString());
		out.println(new StringBuffer().append("var updatePeriod=").append(ddns.getUpdatePeriod()).append(";").toString());
	}

	/**
	 * Writes whether automatic server discovery is on; only the exact text true counts.
	 */
	public static void doAutoDiscover(HttpServletRequest request, HttpServletResponse response, JspWriter out) throws IOException, ServletException {
		if (!validateJspSession(request, response)) {
			return;
		}
		boolean autoDiscover = "true".equals(VPSConfig.getAttribute("AUTODISCOVER_SERVER")) ? true : false;
		out.println(new StringBuffer().append("var autoDiscover = ").append(autoDiscover).append(";").toString());
	}

	/**
	 * Admits a request only when three checks pass: the session exists and holds ADMIN_ID, the
	 * remote address parses as an IP, and it is a loopback address or lies in the subnet given by
	 * ADMIN_IP and ADMIN_MASK. Any failure forwards to the report page with relogin set and
	 * returns false.
	 */
	public static boolean validateJspSession(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		VPSMessage vpsMsg = VPSUtility.getVpsMessageObject(request);
		HttpSession httpsession = request.getSession(false);
		if (httpsession == null || httpsession.getAttribute("ADMIN_ID") == null) {
			sendError(request, response, vpsMsg.INFO_TITLE, vpsMsg.MSG_ADM_INVALID_SESSION, true);
			return false;
		}
		String remoteIp = request.getRemoteAddr();
		InetAddress lan = null;
		try {
			// getRemoteAddr returns an IP literal, which InetAddress.getByName parses without a
			// name lookup, so this branch is taken only for a malformed address.
			lan = InetAddress.getByName(remoteIp);
		} catch (UnknownHostException uhe) {
			sendError(request, response, vpsMsg.ERROR_TITLE, vpsMsg.MSG_ADM_INVALID_SESSION, true);
			return false;
		}
		String admIp = VPSConfig.getAttribute("ADMIN_IP");
		String admMask = VPSConfig.getAttribute("ADMIN_MASK");
		if (!lan.isLoopbackAddress() && !VPSUtility.isSameSubnet(admIp, admMask, remoteIp)) {
			sendError(request, response, vpsMsg.ERROR_TITLE, vpsMsg.MSG_ADM_INVALID_SESSION, true);
			return false;
		}
		return true;
	}

	/**
	 * Writes the HTML view of the log file named by the id parameter, as
	 * FileList.viewFileInHTMLFormat returns it for VPSLogger.LOG_PATH.
	 */
	public static void admViewFile(HttpServletRequest request, HttpServletResponse response, JspWriter out) throws IOException, ServletException {
		if (!validateJspSession(request, response)) {
			return;
		}
		String id = request.getParameter("id");
		String text = FileList.viewFileInHTMLFormat(VPSLogger.LOG_PATH, id);
		out.println(text);
	}

	/**
	 * Stores the four report values as request attributes and forwards to /jsp/ plus the name
	 * VPSUtility.determineFileName picks for admReport plus .jsp, where showReport prints them.
	 * url and relogin are stored as text.
	 */
	public static void sendError(HttpServletRequest request, HttpServletResponse response, String title, String msg, String url, boolean relogin) throws IOException, ServletException {
		request.setAttribute("title", title);
		request.setAttribute("msg", msg);
		request.setAttribute("url", new StringBuffer().append("").append(url).toString());
		request.setAttribute("relogin", new StringBuffer().append("").append(relogin).toString());
		request.getRequestDispatcher(new StringBuffer().append("/jsp/").append(VPSUtility.determineFileName(request, "admReport")).append(".jsp").toString()).forward(request, response);
	}

	/**
	 * Convenience form with an empty URL.
	 */
	public static void sendError(HttpServletRequest request, HttpServletResponse response, String title, String msg, boolean relogin) throws IOException, ServletException {
		sendError(request, response, title, msg, "", relogin);
	}

	/**
	 * A DbException maps to the internal database message without a stack trace. Any other
	 * exception is printed and maps to the generic internal message, and both ask the user to log
	 * in again.
	 */
	public static void sendError(HttpServletRequest request, HttpServletResponse response, Exception e) throws IOException, ServletException {
		VPSMessage vpsMsg = VPSUtility.getVpsMessageObject(request);
		String strMsg;
		if (e instanceof DbException) {
			strMsg = vpsMsg.MSG_ADM_INTERNAL_DB_ERROR;
		} else {
			e.printStackTrace();
			strMsg = vpsMsg.MSG_ADM_INTERNAL_ERROR;
		}
		sendError(request, response, vpsMsg.ERROR_TITLE, strMsg, true);
	}

	/**
	 * The ampersand is replaced first so the entities added by the later replacements are not
	 * escaped a second time. For example, a"b<c becomes a&quot;b&lt;c.
	 */
	private static String escapeAttr(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	/**
	 * Writes the single sign-on server and port. A missing or empty server falls back to the
	 * default interface's IP, and a missing or empty port falls back to 8443.
	 */
	public static void doSSOConfig(HttpServletRequest request, HttpServletResponse response, JspWriter out) throws IOException, ServletException {
		if (!validateJspSession(request, response)) {
			return;
		}

		String localIp = VPSConfig.getNetworkInterfaceByName(VPSConfig.getAttribute("DEFAULT_NETWORK_INTERFACE")).getIp();
		String sso_server = VPSConfig.getAttribute("SSO_SERVER");
		String sso_port = VPSConfig.getAttribute("SSO_PORT");
		if (sso_server == null || "".equals(sso_server)) {
			sso_server = localIp;
		}
		if (sso_port == null || "".equals(sso_port)) {
			sso_port = "8443";
		}
		out.println(new StringBuffer().append("var SERVER='").append(sso_server).append("';").toString());
		out.println(new StringBuffer().append("var PORT='").append(sso_port).append("';").toString());
	}

}
