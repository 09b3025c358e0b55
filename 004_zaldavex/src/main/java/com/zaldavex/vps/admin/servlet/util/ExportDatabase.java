/*
 * Sends a zip download whose content depends on type. USER writes every user as one CSV-style line
 * in users.txt, reading the users in pages of BATCH_SIZE. DB adds configuration files and vpstore
 * from catalina.home/data, then has DbHelper.backup write the database into the same zip. The
 * DbHelper is closed in finally on every path. A DbException is logged and sent as an error page
 * after the zip stream is already open. Any other type value yields an empty zip.
 */
package com.zaldavex.vps.admin.servlet.util;

import com.zaldavex.vps.admin.util.JspHelper;
import com.zaldavex.vps.util.VPSLogger;
import com.zaldavex.vps.util.ZipHelper;
import com.zaldavex.vps.util.db.DbException;
import com.zaldavex.vps.util.db.DbHelper;
import com.zaldavex.vps.util.db.GroupInfo;
import com.zaldavex.vps.util.db.UserInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ExportDatabase implements ActionHandler {

    /* (non-Javadoc)
     * @see com.zaldavex.vps.admin.servlet.util.ActionHandler#handleIt(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public void handleIt(HttpServletRequest req, HttpServletResponse resp)
        throws IOException, ServletException {

        String type = req.getParameter("type");

        resp.setContentType("application/x-zip");
        ZipOutputStream dzout = new ZipOutputStream(resp.getOutputStream());

        DbHelper dbHelper = null;
        try {
            dbHelper = DbHelper.getInstance();

            if ("USER".equals(type)) {
                dzout.putNextEntry(new ZipEntry("users.txt"));
                // readCount is the offset of the next page and is advanced once per user by the
                // inner loop.
                int readCount = 0;

                // The writer wraps the zip stream and is never closed, so it is only flushed.
                // Characters outside ISO-8859-1 are replaced during encoding.
                PrintWriter pwr =
                    new PrintWriter(new OutputStreamWriter(dzout,"ISO-8859-1"));

                ArrayList users = null;
                // Paging stops when a page has fewer than BATCH_SIZE users. For example, 2500
                // users give pages of 1000, 1000 and 500, while exactly 2000 users need a third
                // query that comes back empty.
                do {
                    users = dbHelper.getUsers(readCount, BATCH_SIZE);
                    for (int i = 0; i < users.size(); i++, readCount++) {
                        UserInfo user = (UserInfo)users.get(i);
                        String loginName = user.get(UserInfo.USER_ID);
                        String passw = user.get(UserInfo.PASSWORD);
                        String fullName = user.get(UserInfo.FIRST_NAME);
                        String email = user.get(UserInfo.EMAIL);

                        String certificate = user.get(UserInfo.CERTIFICATE);
                        String phone = user.get(UserInfo.PHONE);
                        String cell = user.get(8);
                        String active = user.get(UserInfo.ACTIVE);
                        String userSource = user.get(UserInfo.USER_SOURCE);
                        String userPrivileges = user.get(UserInfo.USER_PRIVILEGES);
                        String authType = user.get(UserInfo.AUTH_TYPE);

                        StringBuffer sbr = new StringBuffer();
                        // Only the first BATCH_SIZE groups of each user are read, joined with "|",
                        // e.g. "admin|staff".
                        ArrayList groups =
                            dbHelper.getGroups(loginName, 0, BATCH_SIZE);
                        for (int j = 0; j < groups.size(); j++) {
                            GroupInfo group = (GroupInfo)groups.get(j);
                            sbr.append(group.get(GroupInfo.GROUP_NAME));
                            if (j < groups.size() - 1)
                                sbr.append("|");
                        }

                        pwr.print(encodeString(loginName));
                        pwr.print(",");
                        // The password is written with a {MD} prefix and without encodeString,
                        // unlike the other fields.
                        pwr.print("{MD}" + passw);
                        pwr.print(",");
                        pwr.print(encodeString(fullName));
                        pwr.print(",");
                        pwr.print(encodeString(email));
                        pwr.print(",");
                        pwr.print(encodeString(sbr.toString()));
                        pwr.print(",");
                        pwr.print(encodeString(certificate));
                        pwr.print(",");
                        pwr.print(encodeString(phone));
                        pwr.print(",");
                        pwr.print(encodeString(cell));
                        pwr.print(",");
                        pwr.print(encodeString(active));
                        pwr.print(",");
                        pwr.print(encodeString(userSource));
                        pwr.print(",");
                        pwr.print(encodeString(userPrivileges));
                        pwr.print(",");
                        // println ends the record. Field order is login, password, name, email,
                        // groups, certificate, phone, cell, active, source, privileges, auth type.
                        pwr.println(encodeString(authType));
                    }
                } while (users.size() == BATCH_SIZE);
                // Flushing pushes the buffered text into the entry before closeEntry; without it
                // the entry would miss data.
                pwr.flush();
                dzout.closeEntry();
            } else if ("DB".equals(type)) {
                File ctHome = new File(System.getProperty("catalina.home"));
                File data = new File(ctHome, "data");
                String fileParent = ctHome.getCanonicalPath();
                File customize = new File(data, "customize.xml");
                File sysconfig = new File(data, "sysconfig.xml");
                File vpstore = new File(data, "vpstore");
                File mobileProperties = new File(data, "mobile.properties");

                ZipHelper zh = ZipHelper.getInstance();

                // customize.xml is optional; the other three files are added without an existence
                // check.
                if (customize.exists()) {
                    zh.addToZip(dzout, customize, fileParent, null);
                }
                zh.addToZip(dzout, sysconfig, fileParent, null);
                zh.addToZip(dzout, vpstore, fileParent, null);
                zh.addToZip(dzout, mobileProperties, fileParent, null);

                // The database backup is written into the same zip, after the files.
                dbHelper.backup(dzout);
            }
        } catch (DbException e) {
            VPSLogger.log(e);
            // Returns before dzout is flushed or closed.
            JspHelper.sendError(req, resp, e);
            return;
        } finally {
            if (dbHelper != null)
                dbHelper.close();

        }
        // Reached only when no DbException occurred.
        dzout.flush();

        dzout.close();
    }

    /**
     * Makes a CSV field. Null becomes empty. A value containing a comma is wrapped in double
     * quotes with inner quotes doubled, e.g. a,"b" becomes "a,""b""". Values without a comma pass
     * through unchanged, even if they hold quotes.
     */
    private String encodeString(String dispName) {
        if (dispName == null)
            return "";

        int i = dispName.indexOf(",");
        if (i >= 0) {
            dispName = "\"" + dispName.replaceAll("\"", "\"\"") + "\"";
        }
        return dispName;
    }
    /**
     * The page size for user reads, also used as the cap on groups read per user.
     */
    private static final int BATCH_SIZE = 1000;
}
