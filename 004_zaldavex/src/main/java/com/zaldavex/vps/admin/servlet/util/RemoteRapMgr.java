/*
 * Shows the remote RAP list: it stores VPSConfig.getRemoteRaps() in the remoteRapEntry request
 * attribute and forwards to the admRemoteRapMgr page chosen by VPSUtility.determineFileName. Any
 * exception is logged and shown as an error page.
 */
package com.zaldavex.vps.admin.servlet.util;

import com.zaldavex.vps.admin.util.JspHelper;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.VPSLogger;
import com.zaldavex.vps.util.VPSUtility;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RemoteRapMgr implements ActionHandler {

    public void handleIt(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, ServletException {
        try {
            request.setAttribute("remoteRapEntry", VPSConfig.getRemoteRaps());
            RequestDispatcher rd = request.getRequestDispatcher("/jsp/" + VPSUtility.determineFileName(request, "admRemoteRapMgr") + ".jsp");
            rd.forward(request, response);
        } catch (Exception e) {
            VPSLogger.log(e);
            JspHelper.sendError(request, response, e);
        }
    }
}
