/*
 * Serves the host-registration protocol that host agents speak over GET, choosing a handler from
 * the "Command" parameter and answering with one text line that starts with an OK_ or ERROR
 * prefix. Register checks the user, the limits and that the host answers a ping, then builds a
 * HostInfo with a random secret. It keeps that HostInfo only in the HTTP session and returns its
 * id and secret. Verify and RegisterFinal read the host back from that session and require
 * LocalString to equal myCrypto(100, hostId, secret, 32); RegisterFinal then saves the host and
 * ends the session. UP checks the same signature against the stored host and refreshes its
 * address, MAC, modify time and, when stale, its session key. LinuxRegister does the whole
 * registration in one request and answers through JSP pages.
 */
package com.zaldavex.vps.application.servlet;

import com.zaldavex.vps.application.util.AppLogger;
import com.zaldavex.vps.application.util.JspHelper;
import com.zaldavex.vps.application.util.ProbeHost;
import com.zaldavex.vps.auth.LoginHelper;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.VPSException;
import com.zaldavex.vps.util.VPSLogger;
import com.zaldavex.vps.util.VPSMessage;
import com.zaldavex.vps.util.VPSUtility;
import com.zaldavex.vps.util.db.DbException;
import com.zaldavex.vps.util.db.DbHelper;
import com.zaldavex.vps.util.db.HostInfo;
import com.zaldavex.vps.util.db.UserInfo;
import com.zaldavex.vps.util.mail.HostRegisterEmail;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Holds no fields; all state between requests lives in the HTTP session or the database.
 */
public class RegisterServlet extends HttpServlet
{
    public void doGet(HttpServletRequest req, HttpServletResponse res)
                       throws IOException, ServletException
    {
        // Must run before the first getParameter call, or the container has already decoded the
        // parameters and the setting is ignored.
        req.setCharacterEncoding("ISO-8859-1");
        res.setContentType("text/html; charset=UTF-8");

        // Handlers fetch the writer again themselves; this is allowed because only getWriter,
        // never getOutputStream, is used on the response.
        PrintWriter out = res.getWriter();
        try
        {
            // Matching is case-sensitive; a missing Command is null, matches no branch and gets
            // "Unknown service".
            String service = req.getParameter("Command");
            if ("UP".equals(service))
            {
                doUp(req, res);
            }
            else if("RegisterFinal".equals(service))
            {
                registerFinal(req, res);
            }
            else if("Verify".equals(service))
            {
                doVerify(req, res, out);
            }
            else if("Register".equals(service))
            {
                doRegister(req, res);
            }
            else if("LinuxRegister".equals(service))
            {
                doLinuxRegister(req, res);
            }
            else
            {
                out.println("Unknown service");
                out.flush();
            }
        }
        catch (Exception e)
        {
            out.println("Unknown Error");
            out.flush();
        }

    }

    /**
     * register
     */
    private void doRegister(HttpServletRequest req, HttpServletResponse res)
    {
        PrintWriter out = null;
        DbHelper db = null;
        try
        {
            String userId = req.getParameter("UserID");
            String version = req.getParameter("Version");
            String ipaddress = req.getParameter("IPAddress");
            String type = req.getParameter("Type");
            String password = req.getParameter("Password");
            String hostDesc = req.getParameter("HostDesc");
            String width = req.getParameter("Width");
            String height = req.getParameter("Height");
            String hostId = req.getParameter("HostID");
            // "Y" lets a host whose name is already in use be registered again under its existing
            // id.
            String newTarget = req.getParameter("Overwrite");
            // Receive Port
            String port = req.getParameter("port");
            // if not a number use default port 8088
            String rPort = VPSConfig.getAttribute("VPS_PORT");
            // portNumber is used only for the ping below, while rPort from the configuration is
            // only echoed in the reply.
            int portNumber = 0;
            try
            {
                // A missing or non-numeric value throws, so "abc" or null gives 8088 and "5900"
                // gives 5900.
                portNumber = Integer.parseInt(port);
            }
            catch(Exception e)
            {
                portNumber = 8088;
            }
            out = res.getWriter();
            // Only UserID, Type and HostDesc are required here; IPAddress and Password go on
            // unchecked to the ping and the login.
            if(userId == null)
            {
                out.println("ERROR_REGISTER: UserID is not defined");
                out.flush();
                return;
            }

            if(type == null)
            {
                // print without flush; the buffered text is still sent when the container
                // completes the response.
                out.print("ERROR_REGISTER: Host type is not defined");
                return;
            }

            if(hostDesc == null)
            {
                out.print("ERROR_REGISTER: UPCode is not defined");
                return;
            }

            db = DbHelper.getInstance();
            HostInfo hi = null;
            UserInfo userInfo = null;
            // Login
            try
            {
                // A null result means the credentials did not match; a VPSException is answered
                // with the host-limit message.
                userInfo = LoginHelper.doLogin(userId, password, null, null);
            }
            catch(VPSException e)
            {
                out.println("ERROR_REGISTER: Exceed max host limitation");
                out.flush();
                return;
            }
            if (userInfo == null)
            {
                out.println("ERROR_REGISTER: Authentication failed");
                out.flush();
                return;
            }
            // Users whose USER_TYPE is "2" may not register hosts.
            if("2".equals(userInfo.get(UserInfo.USER_TYPE)))
            {
               	out.println("ERROR_REGISTER: Sub user can't register a host");
                out.flush();
                return;        	

            }
            //** check current user can register or not! **//
            
            String active = userInfo.get(UserInfo.ACTIVE);
            // Any ACTIVE value other than exactly "Y", null included, is refused with the same
            // text as a failed login.
            if (!"Y".equals(active))
            {
               	out.println("ERROR_REGISTER: Authentication failed");
                out.flush();
                return;
            }
            
            //ping host
            if(!ProbeHost.getPing(ipaddress, portNumber))
            {
                // The host must answer at ipaddress:portNumber before any id is given out or
                // anything is stored.
                out.println("ERROR_REGISTER: Timeout! You should input interal full name other than the public URL, reregister please!");
                out.flush();
                return;
            }
            // The user's PASSWORD field value is returned as the wrapPort field of the reply.
            String wrapPort = userInfo.get(UserInfo.PASSWORD);
            // if host already exist in db, update it instead of adding a new host
            if (hostId != null)
            {
                // An explicit HostID wins; otherwise hostDesc, already known to be non-null, is
                // looked up for this user.
                hi = db.getHost(hostId);
            }
            else if (hostDesc != null)
            {
                //search by hostname and userid
                hi = db.getHostByName(userId, hostDesc);
            }
            String tmpHostId = null;
            if (hi != null)
            {
                // An existing host is reused only when HostID was sent or Overwrite is "Y"; a
                // HostID that matches no host falls to the else branch and gets a new id.
                if ((hostId != null) || ("Y".equals(newTarget)))
                {
                    tmpHostId = hi.get(HostInfo.HOST_ID);
                }
                else
                {
                    //duplicate machine name
                    out.println("HOST NAME IN USE");
                    out.flush();
                    return;
                }
            }
            else
            {
                //generate a new id
                tmpHostId = db.getNextId();
            }

            // Defaults of 1280x1024 apply only when the client sends no size.
            if (width == null)
            {
                width = "1280";
            }

            if (height == null)
            {
                height = "1024";
            }
            // Get Max Host
            int havHost =  db.getHostCount();
            int limitHost = VPSUtility.myDecrypt(VPSConfig.getMaxHosts(), 19);
            // The count includes every stored host, so with a decoded limit of 10 and 10 hosts
            // stored, even an overwrite of an existing host is refused.
            if (havHost >= limitHost)
            {
                out.println("ERROR_REGISTER: Exceed max host limitation");
                out.flush();
                return;
            }
            // Get Max HostPer User
            int havHostUse =  db.getHostCount((String)userInfo.get(1));
            // Counts hosts owned by the value at UserInfo index 1 against the per-user limit,
            // again with >=.
            int limitHostUse = VPSUtility.myDecrypt(VPSConfig.getMaxHostsPerUser(), 20);
            if (havHostUse >= limitHostUse)
            {
                out.println("ERROR_REGISTER: Exceed max host per user limitation");
                out.flush();
                return;
            }
            // A fresh HostInfo is built, so only the id carries over from a stored host; every
            // other field is set anew.
            hi = new HostInfo();
            hi.set(HostInfo.HOST_ID, tmpHostId);
            hi.set(HostInfo.HOST_DESC, hostDesc);
            hi.set(HostInfo.HOST_NAME, ipaddress);
            hi.set(HostInfo.HOST_TYPE, type);
            hi.set(HostInfo.USER_ID, userId);
            SecureRandom r = new SecureRandom();
            // The secret mixes a random 0..9999 with the current milliseconds; clients sign with
            // it later, and it changes on every registration, even an overwrite.
            hi.set(HostInfo.HOST_SECRET,
                    VPSUtility.myCrypto(100,
                            "" + r.nextInt(10000),
                            "" + System.currentTimeMillis(),
                            32));
            hi.set(HostInfo.SCREEN_WIDTH, width);
            hi.set(HostInfo.SCREEN_HEIGHT, height);
            // ACTIVE starts as "S" here; RegisterFinal saves this object without changing ACTIVE
            // or STATUS.
            hi.set(HostInfo.ACTIVE, "S");
            hi.set(HostInfo.STATUS, "Y");
            // This pattern must match the one doUp uses to parse MODIFY_TIME, or UP requests fail
            // to parse it.
            String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
            hi.set(HostInfo.CREATE_TIME, timeStamp);
            hi.set(HostInfo.MODIFY_TIME, timeStamp);
            hi.set(HostInfo.URL, "");
            // host register log
            AppLogger.logRecord(userId, tmpHostId ,ipaddress ,"Register Target PC "+hostDesc);
            // An IOException from either log write is answered with "Error in writing user log".
            AppLogger.setUsersRecordToFile(userId+" Register Target PC "+hostDesc);
            
            // The host is not written to the database here; the session carries it to Verify and
            // RegisterFinal, so the client must send back this session's cookie.
            HttpSession session = req.getSession(true);
            session.setAttribute("USERENTRY", userInfo);
            session.setAttribute("HOSTINFO", hi);

            // Equals the LocalString that verify() later demands for this host, so the client can
            // check it against its own computation.
            String serverSignKey = VPSUtility.myCrypto( 100,
                                                                hi.get(HostInfo.HOST_ID),
                                                                hi.get(HostInfo.HOST_SECRET),
                                                                32);
           String role = userInfo.get(UserInfo.FIRST_NAME);
            // Fields in order are id, secret, sign key, the echoed Version (the text "null" if
            // absent), wrapPort, FIRST_NAME, rPort, and a trailing colon.
            out.println("OK_REGISTER:"+
                        hi.get(HostInfo.HOST_ID)+":"+
                        hi.get(HostInfo.HOST_SECRET)+":"+
                        serverSignKey+":"+
                        version+":"+
                        wrapPort+":"+
                        role+":"+
                        rPort+":");
           out.flush();
        }
        catch (DbException e)
        {
            // Covers database failures in lookups, id generation and host counts.
            out.println("ERROR_REGISTER: Error in reading database.");
            out.flush();
        }
        catch(IOException e)
        {
            out.println("ERROR_REGISTER: Error in writing user log.");
            out.flush();
        }
        catch(Exception e)
        {
           out.println("ERROR_REGISTER: Error in register.");
           out.flush();
        }
        finally
        {
            // Runs on every exit, the early returns included, so the helper is always closed once
            // obtained.
            if (db != null)
            {
                db.close();
            }
        }
    }

    /**
     * register for a Linux host
     */
    private void doLinuxRegister(HttpServletRequest req, HttpServletResponse res)
    {
    	//get VPSMessage object	    	    
	    DbHelper db = null;
	    // Supplies the message constants; every outcome, success included, is reported through
	    // JspHelper.sendErrorPage.
	    VPSMessage message = VPSUtility.getVpsMessageObject(req);
	    try
        {
            String userId = req.getParameter("UserID");
            String ipaddress = req.getParameter("IPAddress");
            String type = req.getParameter("Type");
            String hostDesc = req.getParameter("HostDesc");
            String width = req.getParameter("Width");
            String height = req.getParameter("Height");
            String hostId = req.getParameter("HostID");
            String newTarget = req.getParameter("Overwrite");
            // Receive Port
            String port = req.getParameter("port");
            // MacAddress
            String macAddress = req.getParameter("mac");
            // if not a number use default port 8803
            int portNumber = 0;
            try
            {
                portNumber = Integer.parseInt(port);
            }
            catch(Exception e)
            {
                // Linux hosts default to port 8803 instead of 8088.
                portNumber = 8803;
            }

            if(userId == null)
            {
            	JspHelper.sendErrorPage(req, res, message.MSG_REGISTER_LINUX_FAILED);
                return;
            }

            if(type == null)
            {
            	JspHelper.sendErrorPage(req, res, message.MSG_REGISTER_LINUX_FAILED);
                return;
            }

            if(hostDesc == null)
            {
            	JspHelper.sendErrorPage(req, res, message.MSG_REGISTER_LINUX_FAILED);
                return;
            }

            db = DbHelper.getInstance();
            HostInfo hi = null;
            UserInfo userInfo = null;
            // The user is looked up by id only; no password is checked on this path.
            userInfo = db.getUser(userId);
            if (userInfo == null)
            {
            	JspHelper.sendErrorPage(req, res, message.MSG_REGISTER_USER_NOT_EXIST);
                return;
            }
            if("2".equals(userInfo.get(UserInfo.USER_TYPE)))
            {
            	JspHelper.sendErrorPage(req, res, message.MSG_REGISTER_NOT_ALLOWED);
                return;
            }
            String active = userInfo.get(UserInfo.ACTIVE);
            if (!"Y".equals(active))
            {
            	JspHelper.sendErrorPage(req, res, message.MSG_REGISTER_NOT_ALLOWED);
                return;
            }
            
            //ping host
            if(!ProbeHost.getPing(ipaddress, portNumber))
            {
            	JspHelper.sendErrorPage(req, res, message.MSG_REGISTER_TIMEOUT);
                return;
            }

            // Lookup is by name only; HostID acts here just as an overwrite flag, like Overwrite
            // "Y".
            hi = db.getHostByName(userId, hostDesc);
            String tmpHostId = null;
            if (hi != null)
            {
                if ((hostId != null) || ("Y".equals(newTarget)))
                {
                    tmpHostId = hi.get(HostInfo.HOST_ID);
                }
                else
                {
                	JspHelper.sendErrorPage(req, res, message.MSG_REGISTER_HOST_NAME_IN_USE);
                    return;
                }
            }
            else
            {
                //generate a new id
                tmpHostId = db.getNextId();
            }

            if (width == null)
            {
                // Linux hosts default to 1025x793.
                width = "1025";
            }

            if (height == null)
            {
                height = "793";
            }
            // Get Max Host
            int havHost =  db.getHostCount();
            int limitHost = VPSUtility.myDecrypt(VPSConfig.getMaxHosts(), 19);
            if (havHost >= limitHost)
            {
            	JspHelper.sendErrorPage(req, res, message.MSG_REGISTER_HOST_EXCEED_LIMIT);
                return;
            }
            // Get Max HostPer User
            int havHostUse =  db.getHostCount((String)userInfo.get(1));
            int limitHostUse = VPSUtility.myDecrypt(VPSConfig.getMaxHostsPerUser(), 20);
            if (havHostUse >= limitHostUse)
            {
            	JspHelper.sendErrorPage(req, res, message.MSG_REGISTER_HOSTUSER_EXCEED_LIMIT);
                return;
            }
            hi = new HostInfo();
            hi.set(HostInfo.HOST_ID, tmpHostId);
            hi.set(HostInfo.HOST_DESC, hostDesc);
            hi.set(HostInfo.HOST_NAME, req.getParameter("IPAddress"));
            hi.set(HostInfo.HOST_TYPE, type);
            hi.set(HostInfo.USER_ID, userId);
            SecureRandom r = new SecureRandom();
            hi.set(HostInfo.HOST_SECRET,
                    VPSUtility.myCrypto(100,
                            "" + r.nextInt(10000),
                            "" + System.currentTimeMillis(),
                            32));
            hi.set(HostInfo.SCREEN_WIDTH, width);
            hi.set(HostInfo.SCREEN_HEIGHT, height);
            hi.set(HostInfo.ACTIVE, "S");
            hi.set(HostInfo.STATUS, "Y");
            String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
            hi.set(HostInfo.CREATE_TIME, timeStamp);
            hi.set(HostInfo.URL, "");
            VPSLogger.log(userId
                    + tmpHostId + ipaddress
                    + "Register Target PC " + hostDesc);
            // Keeps only the MAC paired with this host's IP in the "ip-mac;ip-mac" list.
            String mac = filterMac(macAddress, ipaddress);
           // Unlike doRegister, the session key is issued now, because this path ends without a
           // RegisterFinal step.
           hi.set(HostInfo.SESSION_ID, VPSUtility.myCrypto(100, "" + r.nextLong(), "" + System.currentTimeMillis(), 32));
           hi.set(HostInfo.IP, ipaddress);
            hi.set(HostInfo.MAC_ADDRESS,  mac);
            // Formatted from a second Date, so it can differ by a second from CREATE_TIME.
            hi.set(HostInfo.MODIFY_TIME, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
            //save/update host in server db.
            db =DbHelper.getInstance();
            // Saved straight away, unlike doRegister, which leaves saving to RegisterFinal.
            db.saveHost(hi);
            // send mail
            try
            {
            	// Mail failures are swallowed, so a saved host is never undone by a failed mail;
            	// template names come from the request.
            	String strEmail = userInfo.get(UserInfo.EMAIL);
            	String hostContents = VPSUtility.determineFileName(req, "hostregister") + ".txt";
            	String subContents = VPSUtility.determineFileName(req, "subjects") + ".txt";
            	HostRegisterEmail mail = new HostRegisterEmail(strEmail, hostContents, hostDesc, userId, "", subContents);
            	mail.sendMail();
            }
            catch (Exception e){}
            // Success Message
            JspHelper.sendErrorPage(req, res, message.MSG_REGISTER_LINUX_SUCCESS);
        }
        catch (DbException e)
        {
        	// Database and other failures both show the per-user limit page.
        	JspHelper.sendErrorPage(req, res, message.MSG_REGISTER_HOSTUSER_EXCEED_LIMIT);
        }
        catch(Exception e)
        {
        	JspHelper.sendErrorPage(req, res, message.MSG_REGISTER_HOSTUSER_EXCEED_LIMIT);
        }
        finally
        {
            if (db != null)
            {
                db.close();
            }
        }
    }
    /**
     * VERIFY: checks the session host and answers with the server sign code.
     */
    private void doVerify(HttpServletRequest req, HttpServletResponse res,
                          PrintWriter out)
    {
        // verify() has already written any error line, so a null result just ends the request.
        Vector v = verify(req, res);
        if (v == null)
        {
            return;
        }

        // The server key is computed over the constant "123456" and the host secret, element 1 of
        // the vector.
        String serverSignKey = VPSUtility.myCrypto(100,
                                                        "123456",
                                                        (String) v.elementAt(1),
                                                        32);
        // Element 0 is the fixed version "100" set in verify().
        out.println("OK_VERIFY:"+serverSignKey+":"+(String) v.elementAt(0)+":\n");
        out.flush();
    }

    /**
     * UP
     */
    private void doUp(HttpServletRequest req, HttpServletResponse res)
    {
        String hostId = req.getParameter("HostID");
        String localAddress = req.getParameter("IPAddress");
        String width = req.getParameter("Width");
        String height = req.getParameter("Height");
        String macAddress = req.getParameter("mac");
        // The MAC is picked before the signature check, from the same IP that is later stored.
        String mac = filterMac(macAddress, localAddress);
        // Unlike verify(), this checks against the stored host, so UP works without any session.
        Vector v = verifyForUp(req, res);
        if (v == null)
        {
            return;
        }
        DbHelper db = null;
        PrintWriter out = null;
        try
        {
            out = res.getWriter();
            if (width == null)
            {
                width = "1280";
            }

            if (height == null)
            {
                height = "1024";
            }

            db = DbHelper.getInstance();
            // The host is read again here because verifyForUp closed its helper and returns only
            // the vector.
            HostInfo hi = db.getHost(hostId);

            if (hi == null)
            {
                out.println("ERROR: Host ID does not exist");
                out.flush();
                return;
            }
            // The current session key is kept unless it is renewed below.
            String temSignKey = hi.get(HostInfo.SESSION_ID);

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String currentTime = formatter.format(new java.util.Date());
            // MODIFY_TIME must be in "yyyy-MM-dd HH:mm:ss"; a null or other format throws and ends
            // in "DB fail to update".
            Date oldDate = formatter.parse(hi.get(HostInfo.MODIFY_TIME));
            // Example: last modify 10:00:00, UP at 10:01:30 gives 90000 ms and a new key; at
            // 10:00:45 it gives 45000 ms and the key is kept.
            long timeGap = System.currentTimeMillis() - oldDate.getTime();
            
            hi.set(HostInfo.IP, localAddress);
            hi.set(HostInfo.MAC_ADDRESS, mac);
            //the interval is 1 minutes
            if (timeGap > 60000)
            {
                 // renew the key
                 temSignKey = VPSUtility.myCrypto(100,
                                                      "" + new SecureRandom().nextLong(),
                                                      "" + System.currentTimeMillis(),
                                                      32);
                 hi.set(HostInfo.SESSION_ID, temSignKey);

                 hi.set(HostInfo.MODIFY_TIME, currentTime);

           }
            else
            {
                // Each UP moves MODIFY_TIME forward, so the key is renewed only when UP calls come
                // more than a minute apart.
                hi.set(HostInfo.MODIFY_TIME, currentTime);
            }
            // Stores IP, MAC, the new modify time and any renewed key in one save.
            db.saveHost(hi);
            // Signs the current session key with the host secret, so the client can tell the reply
            // came from a server that knows its secret.
            String serverSignKey = VPSUtility.myCrypto(100,
                                                           temSignKey,
                                                           (String) v.elementAt(1),
                                                           32);

            out.println(
                        "OK_UP:" +
                        temSignKey +
                        ":" + serverSignKey +
                        ":[" + hostId+ " UP]:[" + currentTime + "]:\n");
            out.flush();
        }
        catch (Exception e)
        {
            out.println("ERROR: DB fail to update");
            out.flush();
        }
        finally
        {
            if (db != null)
            {
                db.close();
            }
        }
    }

    /**
     * end register
     */
    private void registerFinal(HttpServletRequest req, HttpServletResponse res)
    {
        String hostId = req.getParameter("HostID");

        String hostAddress = req.getParameter("IPAddress");
        String macAddress = req.getParameter("mac");
        // The MAC is taken from the list sent with the final step, keyed by the given IPAddress.
        String mac = filterMac(macAddress, hostAddress);
        // Confirms that the session host matches HostID and that LocalString was signed with its
        // secret; the session is read again below.
        Vector v = verify(req, res);
        if (v == null)
        {
            return;
        }
        PrintWriter out = null;
        try
        {
            out = res.getWriter();
            HttpSession session = req.getSession(false);
            if (session == null)
            {
                out.println("ERROR_REGISTER: Session lost");
                return;
            }
            UserInfo uInfo = (UserInfo) session.getAttribute("USERENTRY");
            HostInfo hi = (HostInfo) session.getAttribute("HOSTINFO");
            if (uInfo == null)
            {
                out.println("ERROR_REGISTER: Session lost");
                return;
            }
            if (!hostId.equals(hi.get(HostInfo.HOST_ID)))
            {
                out.println("ERROR: Session is lost.");
                out.flush();
                return;
            }

            // Fixed 1280x800 replaces whatever size was recorded at Register.
            hi.set(HostInfo.SCREEN_WIDTH, "1280");
            hi.set(HostInfo.SCREEN_HEIGHT, "800");
            String userId = hi.get(HostInfo.USER_ID);
            // Issues the first session key for the newly registered host; later UP calls renew it.
            String rNum = VPSUtility.myCrypto(100, "" + new SecureRandom().nextLong(), "" + System.currentTimeMillis(), 32);
            hi.set(HostInfo.SESSION_ID, rNum);
            hi.set(HostInfo.IP, hostAddress);
            hi.set(HostInfo.MAC_ADDRESS, mac);
            hi.set(HostInfo.MODIFY_TIME, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
            DbHelper db = DbHelper.getInstance();
            try
            {
                // The inner finally closes the helper even when the save throws.
                db.saveHost(hi);
            }
            finally
            {
                db.close();
            }
            // send mail
            try
            {
                String strEmail = uInfo.get(UserInfo.EMAIL);
                String hostDesc = hi.get(HostInfo.HOST_DESC);
                String hostContents = VPSUtility.determineFileName(req, "hostregister") + ".txt";
                String subContents = VPSUtility.determineFileName(req, "subjects") + ".txt";
                new HostRegisterEmail(strEmail, hostContents, hostDesc, userId, "", subContents).sendMail();
            }
            catch (Exception e){}

            // Uses the default locale's date-time format, unlike the fixed pattern that UP prints.
            String timeStamp = DateFormat.getDateTimeInstance().format(new java.util.Date());
            String serverSignKey = VPSUtility.myCrypto(100,
                                                           rNum,
                                                           (String) v.elementAt(1),
                                                           32);

            out.println("OK_FINE:"+
                        rNum +
                        ":" + serverSignKey + ":[" + hostId + " UP]:["+ timeStamp + "]:\n");

            out.flush();
            // Invalidated after the reply, so Verify or RegisterFinal on the same session then
            // reports "Session lost"; further check-ins go through UP and the database.
            session.invalidate();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            out.println("ERROR: save data ="+ e.toString());
            out.flush();
        }
    }

    /**
     * Checks the host in the session against the request signature.
     * Returns version, sign key, user id.
     */
    private Vector verify(HttpServletRequest req, HttpServletResponse res)
    {
        String hostId = req.getParameter("HostID");
        String localString = req.getParameter("LocalString");

        try
        {
            PrintWriter out = res.getWriter();
            HttpSession session = req.getSession(false);
            if (session == null)
            {
                out.println("ERROR_REGISTER: Session lost");
                return null;
            }
            UserInfo uInfo = (UserInfo) session.getAttribute("USERENTRY");
            if (uInfo == null)
            {
                out.println("ERROR_REGISTER: Session lost");
                return null;
            }
            HostInfo hi = (HostInfo) session.getAttribute("HOSTINFO");
            if (!hostId.equals(hi.get(HostInfo.HOST_ID)))
            {
                out.println("ERROR: Host " + VPSUtility.outputReplace(hostId) + " does not exist.\n");
                out.flush();
                return null;
            }

            // LocalString must equal myCrypto(100, hostId, secret, 32), the same value sent as the
            // server sign key in OK_REGISTER.
            String signKey = hi.get(HostInfo.HOST_SECRET);
            if (!VPSUtility.myCrypto(100, hostId, signKey, 32)
                .equals(localString))
            {
                out.println("ERROR: signature does not match.\n");
                out.flush();
                return null;
            }

            // The vector order is version, secret, user id; callers read element 1 for the secret.
            String serverVersion = "100";
            Vector v = new Vector();
            v.addElement(serverVersion);
            v.addElement(signKey);
            v.addElement(uInfo.get(UserInfo.USER_ID));

            return v;
        }
        catch (Exception e)
        {
        }

        return null;
    }

    /**
     * When "UP" command is received,
     * return version, sign_key, user_id
     */
    private Vector verifyForUp(HttpServletRequest req, HttpServletResponse res)
    {
        String hostId = req.getParameter("HostID");
        String version = req.getParameter("Version");
        String localString = req.getParameter("LocalString");

        try
        {
            PrintWriter out = res.getWriter();
            DbHelper db = DbHelper.getInstance();
            HostInfo hi = db.getHost(hostId);
            // Closed right after the lookup; the checks below use only the returned HostInfo.
            db.close();

            if (hi == null)
            {
                out.println("ERROR: Host " + VPSUtility.outputReplace(hostId) + " does not exist.\n");
                out.flush();
                return null;
            }
            Vector v = new Vector();
            // Unlike verify(), the version is taken from the request, not fixed.
            v.addElement(version);
            v.addElement(hi.get(HostInfo.HOST_SECRET));
            v.addElement(hi.get(HostInfo.USER_ID));

            String tmpString = VPSUtility.myCrypto(100,
                                                        hostId,
                                                        (String) v.elementAt(1),
                                                        32);

            // The same signature rule as verify(), but checked against the stored secret.
            if (!tmpString.equals(localString))
            {
                out.println("ERROR: signature does not match.\n");
                out.flush();
                return null;
            }

            return v;
        }
        catch (Exception e)
        {
        }

        return null;
    }

    /**
     * Filter MAC address
     * mac = "IPAddress1-MacAddress1;IPAddress2-MacAddress2;..";
     */
    private String filterMac(String mac, String ip)
    {
        // A missing list or IP yields an empty MAC rather than null.
        if (mac == null || ip == null)
        {
            return "";
        }
        StringTokenizer st = new StringTokenizer(mac, ";");
        while (st.hasMoreTokens())
        {
            String temp = st.nextToken();
            int index = temp.indexOf('-');
            // A token with no '-' ends the search with "", even if a later token would match.
            if (index < 0)
            {
                return "";
            }
            String ipAddress = temp.substring(0, index);
            if (ip.equals(ipAddress))
            {
                // get Mac Address and return
                return temp.substring(index+1);
            }
        }
        // No token matched the IP, so the MAC is stored empty.
        return "";
    }
}
