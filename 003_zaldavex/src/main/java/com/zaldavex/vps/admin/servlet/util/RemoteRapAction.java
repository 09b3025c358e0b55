/*
 * Administers the list of remote RAPs kept in SystemConfig. handle dispatches on the cmd parameter
 * to add, modify or delete entries. Each of these changes the list or an entry, persists it with
 * SystemConfig.saveConfig, and then forwards to the RemoteRapMgr handler of AdmServlet. Entries
 * are matched by name only, so the name acts as the key: adding rejects a name already present,
 * and modifying requires one. Validation failures produce an error page directly, while other
 * failures are thrown and turned into an error page by handle.
 */
package com.zaldavex.vps.admin.servlet.util;

import com.zaldavex.vps.admin.util.JspHelper;
import com.zaldavex.vps.util.ActionMessages;
import com.zaldavex.vps.util.LogConfig;
import com.zaldavex.vps.util.RemoteRap;
import com.zaldavex.vps.util.StringUtil;
import com.zaldavex.vps.util.SystemConfig;
import com.zaldavex.vps.util.VPSException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is an action class for remote RAPs. It handles the following actions
 * <ol>
 * <li>add a new remote RAP.</li>
 * <li>delete existing remote RAP</li>
 * <li>modify a remote RAP</li>
 * </ol>
 */
public class RemoteRapAction implements Action {
  /**
   * This method handles all the methods that are relevant to remote RAPs. It
   * delegates to separate methods depending on the action requested.
   * 
   * @param request
   *          The servlet request.
   * @param response
   *          The servlet response.
   * @exception ServletException
   *              Servlet error.
   * @exception IOException
   *              IO error.
   */
  public void handle(final HttpServletRequest request,
      final HttpServletResponse response) throws ServletException, IOException {
    // Every exception from the helpers, including the VPSException for a duplicate or missing
    // name, is caught below, logged and shown as an error page.
    try {
      final String cmd = (String) request.getParameter("cmd");
      final ActionMessages am = StringUtil.getMessages(request);
      // A missing cmd and an unrecognised one both end in the same no-action error.
      if (cmd == null) {
        JspHelper.sendError(request, response, am.messageText01,
            am.noActionMessage, false);
        return;
      }
      // Commands are compared case-sensitively with equals.
      if (cmd.equals("remoteRapDel")) {
        deleteRemoteRaps(request, response);
      } else if (cmd.equals("remoteRapAdd")) {
        addRemoteRap(request, response);
      } else if (cmd.equals("remoteRapMod")) {
        modifyRemoteRap(request, response);
      } else {
        JspHelper.sendError(request, response, am.messageText01,
            am.noActionMessage, false);
      }
    } catch (Exception e) {
      LogConfig.printError(e);
      JspHelper.sendError(request, response, e);
    }
  }

  /**
   * This method adds a new remote RAP. Note that, as per the design of this
   * application, it is not allowed to add a remote RAP with the same key.
   * 
   * @param request
   *          The servlet request.
   * @param response
   *          The servlet response.
   * @exception ServletException
   *              Servlet error.
   * @exception IOException
   *              IO error.
   * @exception VPSException
   *              VPN Error.
   */
  private void addRemoteRap(final HttpServletRequest request,
      final HttpServletResponse response) throws ServletException, IOException,
      VPSException {
    final String rapName = request.getParameter("remoteRapName");
    final String rapIp = request.getParameter("remoteRapIp");
    final String rapPort = request.getParameter("remoteRapPort");
    final ActionMessages am = StringUtil.getMessages(request);
    // Name and IP must be non-blank; the port is not checked and may be null.
    if (rapName == null || rapName.trim().length() == 0) {
      JspHelper.sendError(request, response, am.messageText01,
          am.messageText133, false);
      return;
    }
    if (rapIp == null || rapIp.trim().length() == 0) {
      JspHelper.sendError(request, response, am.messageText01,
          am.messageText134, false);
      return;
    }
    // A name already in the list aborts the add with a VPSException, which handle reports as an
    // error page.
    RemoteRap rr = SystemConfig.findRemoteRap(rapName);
    if (rr != null) {
      throw new VPSException("The remote RAP already exists.");
    }
    rr = new RemoteRap(rapName, rapIp, rapPort);
    SystemConfig.getRemoteRaps().add(rr);
    SystemConfig.saveConfig();
    // Forwards to AdmServlet's RemoteRapMgr handler, the same target used after add, modify and
    // delete.
    request.getRequestDispatcher("/servlet/AdmServlet?handler=RemoteRapMgr")
        .forward(request, response);
  }

  /**
   * This method modifies an existing remote RAP. Note that as per the design of
   * this application, a remote RAP with the same name can not be added.
   * Therefore, to modify a remote RAP, you must edit an existing instance of
   * remote RAP.
   * 
   * @param request
   *          The servlet request.
   * @param response
   *          The servlet response.
   * @exception ServletException
   *              Servlet error.
   * @exception IOException
   *              IO error.
   * @exception VPSException
   *              VPN Error.
   */
  private void modifyRemoteRap(final HttpServletRequest request,
      final HttpServletResponse response) throws ServletException, IOException,
      VPSException {
    final String rapName = request.getParameter("remoteRapName");
    final String rapIp = request.getParameter("remoteRapIp");
    final String rapPort = request.getParameter("remoteRapPort");
    final ActionMessages am = StringUtil.getMessages(request);
    if (rapName == null || rapName.trim().length() == 0) {
      JspHelper.sendError(request, response, am.messageText01,
          am.messageText133, false);
      return;
    }
    if (rapIp == null || rapIp.trim().length() == 0) {
      JspHelper.sendError(request, response, am.messageText01,
          am.messageText134, false);
      return;
    }
    // Modify never creates an entry: an unknown name raises a VPSException, and the name itself
    // cannot be changed here, only the IP and port.
    final RemoteRap rr = SystemConfig.findRemoteRap(rapName);
    if (rr == null) {
      throw new VPSException("The remote RAP does not exist.");
    }
    // The found entry is updated in place; a missing port parameter passes null to setPort.
    rr.setIp(rapIp);
    rr.setPort(rapPort);
    SystemConfig.saveConfig();
    request.getRequestDispatcher("/servlet/AdmServlet?handler=RemoteRapMgr")
        .forward(request, response);
  }

  /**
   * This method is used to delete an existing remote RAP. To delete a remote
   * RAP, administrator should select the check box next to remote RAP and click
   * the delete button. The check box next to the remote RAP will have del_
   * as part of the name. Based on the post parameters, the remote RAP is
   * deleted.
   * 
   * @param request
   *          The servlet request.
   * @param response
   *          The servlet response.
   * @exception ServletException
   *              Servlet error.
   * @exception IOException
   *              IO error.
   */
  private void deleteRemoteRaps(final HttpServletRequest request,
      final HttpServletResponse response) throws ServletException, IOException {
    // Each checked row is posted as a parameter named del_ followed by the RAP name. For example,
    // del_branch1 selects the entry named branch1, and substring(4) strips the four-character
    // prefix.
    final Enumeration parms = request.getParameterNames();
    if (parms != null) {
      final ArrayList rrs = SystemConfig.getRemoteRaps();
      while (parms.hasMoreElements()) {
        final String pname = (String) parms.nextElement();
        if (pname.startsWith("del_")) {
          final String rapName = pname.substring(4);
          for (int n = 0; n < rrs.size(); n++) {
            final RemoteRap rr = (RemoteRap) rrs.get(n);
            if (rapName.equals(rr.getName())) {
              rrs.remove(n);
            }
          }
        }
      }
    }
    // Saving and forwarding happen even when no del_ parameter was present, so an empty delete
    // just rewrites the configuration.
    SystemConfig.saveConfig();
    request.getRequestDispatcher("/servlet/AdmServlet?handler=RemoteRapMgr")
        .forward(request, response);
  }
}
