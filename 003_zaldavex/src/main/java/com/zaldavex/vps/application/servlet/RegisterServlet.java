/*
 * Handles a host-registration protocol over HTTP GET, dispatching on the Command parameter.
 * Replies are colon-separated plain-text status lines, except on the Linux path, which answers
 * with a page. Registration takes two requests: registerHost authenticates the user, probes the
 * host's port, checks the license limits and stores a pending host with the user in the session,
 * returning a host ID, secret and signature. finishRegister checks that signature through
 * checkSessionSignature, issues a new key, saves the host and mails the owner. Verify reuses the
 * session check, while UP checks a signature against the stored database record via
 * collectHostInfo and refreshes address, MAC and key.
 */
package com.zaldavex.vps.application.servlet;

import com.zaldavex.vps.application.util.AccessLog;
import com.zaldavex.vps.application.util.HostProbe;
import com.zaldavex.vps.application.util.JspHelper;
import com.zaldavex.vps.auth.LoginService;
import com.zaldavex.vps.util.ActionMessages;
import com.zaldavex.vps.util.LogConfig;
import com.zaldavex.vps.util.StringUtil;
import com.zaldavex.vps.util.SystemConfig;
import com.zaldavex.vps.util.VPSException;
import com.zaldavex.vps.util.mail.RegisterTask;
import com.zaldavex.vps.util.db.DatabaseManager;
import com.zaldavex.vps.util.db.DbException;
import com.zaldavex.vps.util.db.HostInfo;
import com.zaldavex.vps.util.db.UserInfo;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Holds no fields; state between requests lives only in the session attributes USERENTRY and
 * HOSTINFO, which registerHost writes and checkSessionSignature and finishRegister read.
 */
public class RegisterServlet extends HttpServlet {

    public RegisterServlet() {
    }

    /**
     * Any exception escaping a handler is reported as the single line "Unknown Error"; the
     * handlers catch most of their own failures and write their own error lines first.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
        // The encoding is set before any getParameter call, because once parameters have been read
        // a later encoding change no longer applies to them.
        req.setCharacterEncoding("ISO-8859-1");
        res.setContentType("text/html");
        PrintWriter out = res.getWriter();

        try {

            // Each comparison calls equals on the literal, so a missing Command falls through to
            // "Unknown service" instead of throwing.
            String commandType = req.getParameter("Command");

            if("UP".equals(commandType)) {
                updateHost(req, res);
            } else if("RegisterFinal".equals(commandType)) {
                finishRegister(req, res);
            } else if("Verify".equals(commandType)) {
                verifyHost(req, res, out);
            } else if("Register".equals(commandType)) {
                registerHost(req, res);
            } else if("LinuxRegister".equals(commandType)) {
                registerLinuxHost(req, res);
            }
            else {
                out.println("Unknown service");
                out.flush();
            }
        }
        catch(Exception exception) {
            out.println("Unknown Error");
            out.flush();
        }
    }

    /**
     * First registration step; nothing is written to the database here. On success the client gets
     * the host ID, the secret and a signature over ID and secret, and it must echo that signature
     * as LocalString in a later RegisterFinal or Verify request in the same session.
     */
    private void registerHost(HttpServletRequest req, HttpServletResponse res) {

        PrintWriter out = null;
        DatabaseManager db = null;
        try {
            String userName = req.getParameter("UserID");
            String version = req.getParameter("Version");
            String ipAddress = req.getParameter("IPAddress");
            String osType = req.getParameter("Type");
            String password = req.getParameter("Password");
            String desc = req.getParameter("HostDesc");
            String width = req.getParameter("Width");
            String height = req.getParameter("Height");
            String hostid = req.getParameter("HostID");
            String duplicate = req.getParameter("Overwrite");
            String portStr = req.getParameter("port");
            String serviceport = SystemConfig.getSetting("VPS_PORT");
            // The probe port defaults to 8088; a missing or non-numeric port parameter makes
            // parseInt throw and keeps the default, e.g. port=abc probes 8088.
            int port0 = 8088;
            try {
                int port = Integer.parseInt(portStr);
                port0 = port;
            } catch (Exception ex) {
                port0 = 8088;
            }

            out = res.getWriter();
            if(userName == null) {
                out.println("ERROR_REGISTER: UserID is not defined");
                out.flush();
                return;
            }
            if(osType == null) {
                out.print("ERROR_REGISTER: Host type is not defined");
                return;
            }
            if(desc == null) {
                out.print("ERROR_REGISTER: UPCode is not defined");
                return;
            }
            // The manager is obtained before authentication so that the finally block closes it on
            // every later return path.
            db = DatabaseManager.getInstance();
            String licenseSerial = null;
            UserInfo info = null;
            try {
                // A VPSException here is reported to the client as a host-limit error, while a
                // null result is reported as an authentication failure.
                info = LoginService.authenticate(userName, password, null, null);
            }
            catch (VPSException ex) {
                out.println("ERROR_REGISTER: Exceed max host limitation");
                out.flush();
                return;
            }

            if(info == null) {
                out.println("ERROR_REGISTER: Authentication failed");
                out.flush();
                return;
            }
            // Field 11 equal to "2" refuses the request outright; otherwise field 18 must be "Y",
            // and any other value is answered as an authentication failure.
            if("2".equals(info.getValue(11)))
            {
                out.println("ERROR_REGISTER: Sub user can't register a host");
                out.flush();
                return;
            }
            else if("Y".equals(info.getValue(18))) {
                 // The host must accept a connection on port0 at the given IPAddress; the license
                 // serial sent back comes from user field 2 and is read only after this probe
                 // passes.
                 if (!HostProbe.isPortOpen(ipAddress, port0)) {
                        out.println("ERROR_REGISTER: Timeout! You should input interal full name other than the public URL, reregister please!");
                        out.flush();
                        return;
                    }
                licenseSerial = info.getValue(2);
            }
            else {
                out.println("ERROR_REGISTER: Authentication failed");
                out.flush();
                return;
            }
            HostInfo host = null;
            String hostID = null;
            // An explicit HostID reuses that host's ID whatever Overwrite says; without one, a
            // same-description host of this user is reused only when Overwrite is "Y", otherwise
            // HOST NAME IN USE is returned.
            if(hostid != null) {
                host = db.getHost(hostid);
            } else if(desc != null) {
                host = db.getHostByName(userName, desc);
            }
            if(host != null) {
                if(hostid == null && !"Y".equals(duplicate)) {
                    out.println("HOST NAME IN USE");
                    out.flush();
                    return;
                }
                hostID = host.getValue(0);
            }
            else {
                hostID = db.getNextId();
            }
            // Missing resolution parameters default to 1280 by 1024.
            if(width == null)
                width = "1280";
            if(height == null)
                height = "1024";
            // Two limits are checked with >=, so reaching a limit exactly already refuses: total
            // groups against a value derived from the license serial, then this user's hosts
            // against one from the user license; e.g. 5 hosts with a limit of 5 is refused.
            int nGroups = db.countGroups();
            int nLimitation = StringUtil.toLimit(SystemConfig.getLicenseSerial(), 19);
            if(nGroups >= nLimitation) {
                out.println("ERROR_REGISTER: Exceed max host limitation");
                out.flush();
                return;
            }
            int nHosts = db.countUserHosts(info.getValue(1));
            int nChance = StringUtil.toLimit(SystemConfig.getUserLicense(), 20);
            if(nHosts >= nChance) {
                out.println("ERROR_REGISTER: Exceed max host per user limitation");
                out.flush();
                return;
            }
            // Fields 4, 5 and 12 are left unset here; finishRegister fills in address, MAC and a
            // fresh key before the record is saved.
            HostInfo newhost = new HostInfo();
            newhost.setValue(0, hostID);
            newhost.setValue(2, desc);
            newhost.setValue(1, ipAddress);
            newhost.setValue(8, osType);
            newhost.setValue(3, userName);
            // The secret is a signature over a random number below 10000 and the current time; it
            // goes into field 7, which checkSessionSignature later uses to verify the client's
            // LocalString.
            Random rd = new SecureRandom();
            int nRd = rd.nextInt(10000);
            String secret = StringUtil.computeSignature(100, "" + nRd, "" + System.currentTimeMillis(), 32);
            newhost.setValue(7, secret);
            newhost.setValue(9, width);
            newhost.setValue(10, height);
            newhost.setValue(17, "S");
            newhost.setValue(16, "Y");
            SimpleDateFormat fm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String time = fm.format(new Date());
            // Both timestamp fields get the same value in this pattern; updateHost later parses
            // field 19 with the identical pattern.
            newhost.setValue(18, time);
            newhost.setValue(19, time);
            newhost.setValue(6, "");
			// Logging happens before the session is written, so an IOException from the log ends
			// the request with the user-log error and leaves no pending host in the session.
			AccessLog.recordAccess(userName, hostID, ipAddress, "Register Target PC " + desc);
			AccessLog.writeLogLine(userName + " Register Target PC " + desc);
            // the host is kept in the session until the client confirms with RegisterFinal
            HttpSession sess = req.getSession(true);
            sess.setAttribute("USERENTRY", info);
            sess.setAttribute("HOSTINFO", newhost);
            String temp = StringUtil.computeSignature(100, hostID, secret, 32);
            String email = info.getValue(4);
            // Version is echoed from the request unchanged and prints as null when the parameter
            // was absent.
            out.println("OK_REGISTER:" + hostID + ":" + secret + ":" + temp + ":" + version + ":" + licenseSerial+ ":" + email + ":" + serviceport + ":");
            out.flush();
        }
        catch(DbException ex) {
            out.println("ERROR_REGISTER: Error in reading database.");
            out.flush();
            return;
        }
        catch(IOException ex) {
            out.println("ERROR_REGISTER: Error in writing user log.");
            out.flush();
            return;
        }
        catch(Exception ex) {
            out.println("ERROR_REGISTER: Error in register.");
            out.flush();
            return;
        }
        finally {
            // Only the DatabaseManager is released here; the session attributes remain until
            // RegisterFinal invalidates the session or it expires.
            if(db != null)
                db.close();
        }
    }

    /**
     * Registers a Linux host in one request: the user is looked up by name alone with no password,
     * the port is probed, and the host is saved directly and the owner mailed. Every outcome,
     * success included, is shown through JspHelper.sendErrorPage with a message taken from the
     * request's ActionMessages.
     */
    private void registerLinuxHost(HttpServletRequest req, HttpServletResponse res) {
        DatabaseManager db = null;
        ActionMessages msg = StringUtil.getMessages(req);

        try {
            String username = req.getParameter("UserID");
            String ipAddress = req.getParameter("IPAddress");
            String osType = req.getParameter("Type");
            String desc = req.getParameter("HostDesc");
            String width = req.getParameter("Width");
            String height = req.getParameter("Height");
            String hostid = req.getParameter("HostID");
            String duplicate = req.getParameter("Overwrite");
            String portStr = req.getParameter("port");
            String macStr = req.getParameter("mac");
            // The probe port defaults to 8803 when the port parameter is missing or not a number.
            int port0 = 8803;
            try {
                int port = Integer.parseInt(portStr);
                port0 = port;
            } catch (Exception ex) {
                port0 = 8803;
            }
            if(username == null) {
                JspHelper.sendErrorPage(req, res, msg.missingParameter);
                return;
            }

            if(osType == null) {
                JspHelper.sendErrorPage(req, res, msg.missingParameter);
                return;
            }
            if(desc == null) {
                JspHelper.sendErrorPage(req, res, msg.missingParameter);
                return;
            }
            db = DatabaseManager.getInstance();
            UserInfo info = null;
            // Only the user's existence is checked; the same field 11 and field 18 rules as
            // registerHost then apply, both shown as accessDenied.
            info = db.getUser(username);
            if(info == null) {
               JspHelper.sendErrorPage(req, res, msg.userNotFound);
               return;
            }

            if("2".equals(info.getValue(11)))
            {
                JspHelper.sendErrorPage(req, res, msg.accessDenied);
                return;
            }
            else if(!"Y".equals(info.getValue(18))) {
                JspHelper.sendErrorPage(req, res, msg.accessDenied);
                return;
            }

            if (!HostProbe.isPortOpen(ipAddress, port0)) {
                JspHelper.sendErrorPage(req, res, msg.hostUnreachable);
                return;
            }

            HostInfo host = null;
            String hostID = null;

            // The lookup is always by description; a supplied HostID only permits overwriting a
            // same-named host, and its value is never used.
            host = db.getHostByName(username, desc);
            if(host != null) {
                if(hostid == null && !"Y".equals(duplicate)) {
                    JspHelper.sendErrorPage(req, res, msg.hostNameInUse);
                    return;
                }
                hostID = host.getValue(0);
            }
            else {
                hostID = db.getNextId();
            }
            // Missing resolution parameters default to 1025 by 793.
            if(width == null)
                width = "1025";
            if(height == null)
                height = "793";

            int nGroups = db.countGroups();
            int nLimitation = StringUtil.toLimit(SystemConfig.getLicenseSerial(), 19);
            if(nGroups >= nLimitation) {
               JspHelper.sendErrorPage(req, res, msg.hostLimitExceeded);
                return;

            }
            int nHosts = db.countUserHosts(info.getValue(1));
            int nChance = StringUtil.toLimit(SystemConfig.getUserLicense(), 20);
            if(nHosts >= nChance) {
                JspHelper.sendErrorPage(req, res, msg.userHostLimitExceeded);
                return;
            }
            // This record also gets the key in field 12, the address in field 4 and the MAC in
            // field 5, which the two-step path sets only in finishRegister.
            HostInfo newhost = new HostInfo();
            newhost.setValue(0, hostID);
            newhost.setValue(2, desc);
            newhost.setValue(1, req.getParameter("IPAddress"));
            newhost.setValue(8, osType);
            newhost.setValue(3, username);
            Random rd = new SecureRandom();
            int nRd = rd.nextInt(10000);
            String secret = StringUtil.computeSignature(100, "" + nRd, "" + System.currentTimeMillis(), 32);
            newhost.setValue(7, secret);
            newhost.setValue(9, width);
            newhost.setValue(10, height);
            newhost.setValue(17, "S");
            newhost.setValue(16, "Y");
            String time = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date());
            newhost.setValue(18, time);
            newhost.setValue(6, "");
			LogConfig.printMessage(username  +  hostID + ipAddress +  "Register Target PC " + desc);
            // The MAC is taken from the mac parameter's ip-mac list by matching IPAddress; when
            // nothing matches, an empty string is stored.
            String mac = lookupMac(macStr, ipAddress);
            newhost.setValue(12, StringUtil.computeSignature(100, Long.toString(new SecureRandom().nextLong()), "" + System.currentTimeMillis(), 32));
            newhost.setValue(4, ipAddress);
            newhost.setValue(5, mac);
            time = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date());
            newhost.setValue(19, time);
            db = DatabaseManager.getInstance();
            db.saveHost(newhost);
            // Mail failures are swallowed so that a host already saved is still reported as
            // registered; the address used is user field 6.
            try {
                String userEmail = info.getValue(6);
                String m_template = StringUtil.getRequestPath(req,"hostregister")+".txt";
                String m_subjectTemplate = StringUtil.getRequestPath(req,"subjects")+".txt";
                RegisterTask ca = new RegisterTask(userEmail, m_template, desc, username, "", m_subjectTemplate);
                ca.run();
            } catch (Exception e) {
            }
            JspHelper.sendErrorPage(req, res, msg.registerSuccess);
       }
        catch(DbException ex) {
            // Database errors and any other failure are both shown as userHostLimitExceeded.
            JspHelper.sendErrorPage(req, res, msg.userHostLimitExceeded);
            return;
        }
        catch(Exception ex) {
            JspHelper.sendErrorPage(req, res, msg.userHostLimitExceeded);
            return;
        } finally {
            if(db != null)
                db.close();
        }
    }

    /**
     * Replies with a signature over a fixed string and the session host's secret, plus the server
     * version from checkSessionSignature; when that check fails it has already written the error,
     * so nothing more is sent.
     */
    private void verifyHost(HttpServletRequest req, HttpServletResponse res, PrintWriter out) {
        Vector info = checkSessionSignature(req, res);
        if(info == null)
            return;
        String serverLocalString = StringUtil.computeSignature(100, "123456", (String)info.elementAt(1), 32);
        String output = "OK_VERIFY:" + serverLocalString + ":" + ((String)info.elementAt(0)) + ":\n";
        out.println(output);
        out.flush();
    }

    /**
     * Refreshes a registered host's address, MAC and timestamp without needing a session; the
     * caller proves it knows the stored field 7 secret through the LocalString check in
     * collectHostInfo. The reply carries the current field 12 key and a signature of that key with
     * the field 7 secret.
     */
    private void updateHost(HttpServletRequest req, HttpServletResponse res) {
        String hostid = req.getParameter("HostID");
        String ipAddress = req.getParameter("IPAddress");
        String width = req.getParameter("Width");
        String height = req.getParameter("Height");
        String Mac = req.getParameter("mac");
          // The MAC is resolved from the request before the signature check, so this runs even for
          // requests that are then rejected.
          Mac = lookupMac(Mac, ipAddress);

        Vector info = collectHostInfo(req, res);
        if(info == null)
            return;
        DatabaseManager db = null;
        PrintWriter out = null;
        try {
            out = res.getWriter();
            if(width == null)
                width = "1280";
            if(height == null)
                height = "1024";
            db = DatabaseManager.getInstance();

            HostInfo host = db.getHost(hostid);
            if(host == null) {
                out.println("ERROR: Host ID does not exist");
                out.flush();
                return;
            }
            String secret = host.getValue(12);
            SimpleDateFormat fm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String time = fm.format(new Date());
            // Field 19 must parse with the stored pattern; a missing or malformed value throws and
            // is reported as "DB fail to update".
            Date oldtime = fm.parse(host.getValue(19));
            // Example: field 19 written 90 seconds ago gives diff 90000, over 60000, so field 12
            // gets a new key; at 30 seconds the old key is kept and only the time moves forward.
            long diff = System.currentTimeMillis() - oldtime.getTime();
            host.setValue(4, ipAddress);
            host.setValue(5, Mac);
            // renew the key when the last update is older than a minute
            if(diff > 60000L) {
                secret = StringUtil.computeSignature(100, Long.toString(new SecureRandom().nextLong()), "" + System.currentTimeMillis(), 32);
                host.setValue(12, secret);
                host.setValue(19, time);
            } else {
                host.setValue(19, time);
            }
            db.saveHost(host);
            // Element 1 of info is the host's field 7 secret, so the client can check the returned
            // key with the secret it already holds.
            String localstring = StringUtil.computeSignature(100, secret, (String)info.elementAt(1), 32);
            String output = "OK_UP:" + secret + ":" + localstring + ":[" + hostid + " UP]:[" + time + "]:\n";
            out.println(output);
            out.flush();
        }
        catch(Exception ex) {
            // Parse failures, database errors and a missing host record after lookup all end here
            // with the same message.
            out.println("ERROR: DB fail to update");
            out.flush();
            return;
        }
        finally {
            if(db != null)
                db.close();
        }
    }

    /**
     * Second registration step: after checkSessionSignature accepts LocalString, the pending host
     * from the session gets a fixed resolution, a new field 12 key, the current address, MAC and
     * time, and is then saved; the owner is mailed and OK_FINE returned. The session is
     * invalidated only on success, so a failed save leaves the pending host available for another
     * attempt.
     */
    private void finishRegister(HttpServletRequest req, HttpServletResponse res) {
        String hostid = req.getParameter("HostID");
        String ipAddress = req.getParameter("IPAddress");
        String width = req.getParameter("Width");
        String height = req.getParameter("Height");
        String mac = req.getParameter("mac");
        mac = lookupMac(mac, ipAddress);
        // checkSessionSignature writes its own error and returns null for a missing session or
        // user, a mismatched HostID or a bad signature; the session checks below repeat part of
        // that.
        Vector info = checkSessionSignature(req, res);
        if(info == null)
            return;
        PrintWriter out = null;
        try {
            out = res.getWriter();
            HttpSession sess = req.getSession(false);
            if(sess == null) {
                out.println("ERROR_REGISTER: Session lost");
                return;
            }
            UserInfo user = (UserInfo)sess.getAttribute("USERENTRY");
            HostInfo host = (HostInfo)sess.getAttribute("HOSTINFO");
            if(user == null) {
                out.println("ERROR_REGISTER: Session lost");
                return;
            }
            if(!hostid.equals(host.getValue(0))) {
                out.println("ERROR: Session is lost.");
                out.flush();
                return;
            }
            width = "1280";// resolution is fixed, request values are ignored
            height = "800";
            host.setValue(9, width);
            host.setValue(10, height);
            String userID = host.getValue(3);
            String secret = StringUtil.computeSignature(100, Long.toString(new SecureRandom().nextLong()), "" + System.currentTimeMillis(), 32);
            host.setValue(12, secret);
            host.setValue(4, ipAddress);
            host.setValue(5, mac);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            host.setValue(19, format.format(new Date()));
            // The manager is opened only around the save and closed in finally even if saveHost
            // throws.
            DatabaseManager db = DatabaseManager.getInstance();
            try {
                db.saveHost(host);
            } finally {
                db.close();
            }

            // Mail failures are ignored so that a saved host still gets its OK_FINE reply.
            try {
                    String userEmail = user.getValue(6);
                    String desc = host.getValue(2);
                    String m_template = StringUtil.getRequestPath(req,"hostregister")+".txt";
                    String m_subjectTemplate = StringUtil.getRequestPath(req,"subjects")+".txt";
                    RegisterTask ca = new RegisterTask(userEmail, m_template, desc, userID, "", m_subjectTemplate);
                    ca.run();
            } catch (Exception e) {
            }

            // This time uses the default locale's date-time format, not the yyyy-MM-dd pattern
            // stored in field 19.
            String time = DateFormat.getDateTimeInstance().format(new Date());
            String localstring = StringUtil.computeSignature(100, secret, (String)info.elementAt(1), 32);
            String output = "OK_FINE:" + secret + ":" + localstring + ":[" + hostid + " UP]:[" + time + "]:\n";
            out.println(output);
            out.flush();
            // Invalidation comes after the reply, so a repeated RegisterFinal with the same
            // signature finds no session and gets "Session lost".
            sess.invalidate();
            return;
        }
        catch(Exception ex) {
            // The reply includes the exception's toString, so the client sees the failure's type
            // and message.
            ex.printStackTrace();
            out.println("ERROR: save data =" + ex.toString());
            out.flush();
        }
        return;
    }

    /**
     * Checks the client's LocalString against the pending host in the session; it must equal
     * computeSignature over HostID and that host's field 7 secret. Returns server version "100",
     * the secret and user field 1, or null after writing an error line. Any exception, such as a
     * missing HostID, also gives null but writes nothing.
     */
    private Vector checkSessionSignature(HttpServletRequest req, HttpServletResponse res) {
        String hostid = req.getParameter("HostID");
        String localString = req.getParameter("LocalString");
        try {
            PrintWriter out = res.getWriter();
            HttpSession sess = req.getSession(false);
            if(sess == null) {
                out.println("ERROR_REGISTER: Session lost");
                return null;
            }
            UserInfo user = (UserInfo)sess.getAttribute("USERENTRY");
            if(user == null) {
                out.println("ERROR_REGISTER: Session lost");
                return null;
            }
            HostInfo host = (HostInfo)sess.getAttribute("HOSTINFO");
            if(!hostid.equals(host.getValue(0))) {
                // The HostID is escaped because it comes from the client and is echoed back in the
                // reply.
                out.println("ERROR: Host " + escapeHtml(hostid) + " does not exist.\n");
                out.flush();
                return null;
            }
            String secret = host.getValue(7);
            String temp = StringUtil.computeSignature(100, hostid, secret, 32);
            if(!temp.equals(localString)) {
                out.println("ERROR: signature does not match.\n");
                out.flush();
                return null;
            }
            String serverVersion = "100";
            Vector info = new Vector();
            info.addElement(serverVersion);
            info.addElement(secret);
            info.addElement(user.getValue(1));
            return info;
        }
        catch(Exception ex) {
            return null;
        }
    }

 /**
  * Session-free counterpart of checkSessionSignature used by updateHost: loads the host by HostID
  * and checks LocalString against its stored field 7 secret. The vector holds the client's
  * Version, that secret and the owner from field 3, so element 1 is the secret in both methods.
  */
 private Vector collectHostInfo(HttpServletRequest req, HttpServletResponse res) {
        String hostid = req.getParameter("HostID");
        String version = req.getParameter("Version");
        String localString = req.getParameter("LocalString");
        try {
            PrintWriter out = res.getWriter();
            DatabaseManager db = DatabaseManager.getInstance();
            HostInfo host = db.getHost(hostid);
            // The manager is closed right after the single read, before any output or signature
            // work.
            db.close();
            if(host == null) {
                out.println("ERROR: Host " + escapeHtml(hostid) + " does not exist.\n");
                out.flush();
                return null;
            }
            Vector info = new Vector();
            info.addElement(version);
            info.addElement(host.getValue(7));
            info.addElement(host.getValue(3));
            String temp = StringUtil.computeSignature(100, hostid, (String)info.elementAt(1), 32);
            if(!temp.equals(localString)) {
                out.println("ERROR: signature does not match.\n");
                out.flush();
                return null;
            }
            return info;
        }
        catch(Exception ex) {
            return null;
        }
    }

    /**
     * Replaces the five HTML-special characters with entities so a client-supplied value can be
     * echoed in error text; null stays null, e.g. a<b becomes a&lt;b.
     */
    private String escapeHtml(String s) {
        if(s == null)
            return null;
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if(c == '<') sb.append("&lt;");
            else if(c == '>') sb.append("&gt;");
            else if(c == '&') sb.append("&amp;");
            else if(c == '"') sb.append("&quot;");
            else if(c == '\'') sb.append("&#39;");
            else sb.append(c);
        }
        return sb.toString();
    }

    // input is a list of "ip-mac" pairs separated by ';'
    private String lookupMac(String input, String ip)
    {
         // A null list or a null ip gives "" without scanning.
         if(input == null || ip == null)
         {
             return "";
         }
         StringTokenizer st = new StringTokenizer(input, ";");
         while(st.hasMoreTokens())
         {
             String temp = st.nextToken();
             int n = temp.indexOf('-');
             // A token with no '-' ends the search with "", even if a later pair would match, e.g.
             // input "x;b-2" with ip "b" gives "".
             if(n < 0)
             {
                 return "";
             }
             if(ip.equals(temp.substring(0, n)))
             {
                 // Only the first '-' separates the two parts, so the value keeps any later
                 // dashes, e.g. "b-2-3" with ip "b" gives "2-3".
                 return temp.substring(n+1, temp.length());
             }
         }
         return "";
    }

}
