/*
 * Shows the license quota page. The host count, the user count and the value of getMaxHostPerUser
 * are read from the database. The three configured limits are decoded through
 * VPSUtility.myDecrypt. All six values are set as string request attributes for the quota JSP.
 * Database errors are logged and shown as an error page, and the helper is closed afterwards.
 */
package com.zaldavex.vps.admin.servlet.util;

import com.zaldavex.vps.admin.util.JspHelper;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.VPSLogger;
import com.zaldavex.vps.util.VPSUtility;
import com.zaldavex.vps.util.db.DbException;
import com.zaldavex.vps.util.db.DbHelper;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LicenseProfile implements ActionHandler {
  public void handleIt(HttpServletRequest request, HttpServletResponse response) throws
      IOException, ServletException {
    DbHelper dbHelper = null;
    try {
      dbHelper = DbHelper.getInstance();
      int nHostCount = dbHelper.getHostCount();
      int nUserCount = dbHelper.getUserCount();
      int nMaxHostPerUser = dbHelper.getMaxHostPerUser();

      // Each limit is kept encoded in the configuration and decoded with its own second argument.
      // The user limit is decoded with the same call that the CSV import uses for its per-row
      // check.
      int nMaxUserCount = VPSUtility.myDecrypt(VPSConfig.getMaxUsers(), 18);
      int nMaxHostCount = VPSUtility.myDecrypt(VPSConfig.getMaxHosts(), 19);
      int nMaxHostPerUserLimit = VPSUtility.myDecrypt(VPSConfig.getMaxHostsPerUser(), 20);

      // The counts are turned into strings by concatenation with an empty string before being set.
      request.setAttribute("hostCount", "" + nHostCount);
      request.setAttribute("userCount", "" + nUserCount);
      request.setAttribute("hostPerUser", "" + nMaxHostPerUser);
      request.setAttribute("maxUserCount", "" + nMaxUserCount);
      request.setAttribute("maxHostCount", "" + nMaxHostCount);
      request.setAttribute("maxHostPerUser", "" + nMaxHostPerUserLimit);

      RequestDispatcher rdDispatcher = request.getRequestDispatcher("/jsp/" +
          VPSUtility.determineFileName(request,
                                       "admQuota") + ".jsp");
      rdDispatcher.forward(request, response);
    } catch (DbException e) {
      VPSLogger.log(e);
      JspHelper.sendError(request, response, e);
    } finally {
      if (dbHelper != null) {
        dbHelper.close();
      }
    }
  }
}
