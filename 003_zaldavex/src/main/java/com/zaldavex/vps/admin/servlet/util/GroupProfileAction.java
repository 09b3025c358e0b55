/*
 * Prepares the group profile page and forwards to the admGroupProfile JSP chosen through
 * StringUtil.getJspName. An add request gets a fresh group entry. Any other request loads the
 * named group and the names of its servers from the database and stores them as request
 * attributes. The JSP learns the mode from the action attribute, which is groupAdd or groupMod.
 * One DatabaseManager is obtained per request and closed in the finally block, including on the
 * early error returns.
 */
package com.zaldavex.vps.admin.servlet.util;

import com.zaldavex.vps.admin.util.JspHelper;
import com.zaldavex.vps.util.ActionMessages;
import com.zaldavex.vps.util.LogConfig;
import com.zaldavex.vps.util.StringUtil;
import com.zaldavex.vps.util.db.DatabaseManager;
import com.zaldavex.vps.util.db.DbException;
import com.zaldavex.vps.util.db.GroupInfo;
import com.zaldavex.vps.util.db.ServerInfo;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is an action class for group profile which handles the display and edit
 * of group profile.
 * 
 */
public class GroupProfileAction implements Action {
  public GroupProfileAction() {
  }

  /**
   * This method passes the group information to the JSP.
   * 
   * @param request
   *          The servlet request.
   * @param response
   *          The servlet response.
   * @exception ServletException
   *              A servlet exception.
   * @exception IOException
   *              An I/O exception.
   */
  public void handle(final HttpServletRequest request,
      final HttpServletResponse response) throws ServletException, IOException {
    DatabaseManager dbmgr = null;
    final ActionMessages am = StringUtil.getMessages(request);
    try {
      dbmgr = DatabaseManager.getInstance();
      final String action = (String) request.getParameter("action");
      if ("groupAdd".equals(action)) {
        final GroupInfo gentry = new GroupInfo();
        // The new entry gets value 5 preset to Y before the form is shown.
        gentry.setValue(5, "Y");
        request.setAttribute("action", "groupAdd");
        request.setAttribute("groupEntry", gentry);
      } else {
        final String groupName = (String) request.getParameter("id");
        // Without an id there is nothing to look up, so an error page is sent; the finally block
        // still closes the manager.
        if (groupName == null) {
          JspHelper.sendError(request, response, am.messageText01,
              am.messageText08, false);
          return;
        }
        final GroupInfo gentry = dbmgr.getGroup(groupName.trim());
        final String user = null;
        // Only value 0 of each server record reaches the JSP, as a plain list of names; a null
        // user is passed to the server query.
        final ArrayList entries = dbmgr.getServersByGroup(groupName.trim(), user);
        final ArrayList names = new ArrayList();
        for (int n = 0; n < entries.size(); n++) {
          final ServerInfo e = (ServerInfo) entries.get(n);
          names.add(e.getValue(0));
        }
        // The server query runs before this check, so an unknown group still costs one lookup of
        // its servers.
        if (gentry == null) {
          JspHelper.sendError(request, response, am.messageText01, "'"
              + groupName.trim() + "' " + am.messageText137, false);
          return;
        }
        request.setAttribute("action", "groupMod");
        request.setAttribute("groupEntry", gentry);
        request.setAttribute("serverEntry", names);
      }
      request.getRequestDispatcher(
          "/jsp/" + StringUtil.getJspName(request, "admGroupProfile") + ".jsp").forward(
          request, response);
    } catch (DbException e) {
      LogConfig.printError(e);
      JspHelper.sendError(request, response, e);
    } finally {
      if (dbmgr != null) {
        dbmgr.close();
      }
    }
  }
}
