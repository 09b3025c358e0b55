/*
 * Prepares the remote RAP profile page for either adding or editing an entry, then forwards to it.
 * An add request gets a fresh RemoteRap and the action marker remoteRapAdd. Any other request must
 * name an existing entry, which is looked up in VPSConfig and passed with the marker remoteRapMod.
 * The page reads both request attributes, action and remoteRapEntry.
 */
package com.zaldavex.vps.admin.servlet.util;

import com.zaldavex.vps.admin.util.JspHelper;
import com.zaldavex.vps.util.RemoteRap;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.VPSLogger;
import com.zaldavex.vps.util.VPSMessage;
import com.zaldavex.vps.util.VPSUtility;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <P>
 * This class is responsible for handling request for a remote RAP profile
 * </P>
 * 
 */
public class RemoteRapProfile implements ActionHandler {

  /**
   * <P>
   * This method handle the request for a remote RAP profile
   * </P>
   * 
   * @param request the request passed to this method
   * @param response the response returned by this method
   * @throws ServletException
   * @throws IOException
   */
  public void handleIt(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    VPSMessage msg = VPSUtility.getVpsMessageObject(request);
    try {
      // Any action value other than remoteRapAdd, including a missing one, is treated as a modify
      // request and takes the else branch.
      if ("remoteRapAdd".equals(request.getParameter("action"))) {
        //add remote RAP
        RemoteRap temp = new RemoteRap();
        request.setAttribute("action", "remoteRapAdd");
        request.setAttribute("remoteRapEntry", temp);
      }
      else {
        String rapName = request.getParameter("name");
        if (rapName == null) {
          JspHelper.sendError(request, response, msg.ERROR_TITLE, msg.MSG_INVALID_PARAMETER, false);
          return;
        }
        else {
          // The name is trimmed before lookup, so " rap1 " finds rap1, and the error message shows
          // the trimmed name too.
          RemoteRap remote = VPSConfig.getRemoteRap(rapName.trim());
          if (remote == null) {
            JspHelper.sendError(request, response, msg.ERROR_TITLE, "'" + rapName.trim() + "' " +
                msg.DOES_NOT_EXIST, false);
            return;
          }
          request.setAttribute("action", "remoteRapMod");
          request.setAttribute("remoteRapEntry", remote);
        }
      }
      // Both branches meet here; determineFileName picks the concrete page name from the request,
      // and the result is wrapped as /jsp/<name>.jsp.
      RequestDispatcher rd = request.getRequestDispatcher("/jsp/" +
          VPSUtility.determineFileName(request, "admRemoteRapProfile") + ".jsp");
      rd.forward(request, response);
    }
    catch (Exception ex) {
      // Any failure, including one thrown while forwarding, is logged and then reported through
      // the generic error page.
      VPSLogger.log(ex);
      JspHelper.sendError(request, response, ex);
    }
  }
}
