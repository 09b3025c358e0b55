/*
 * Handles the add, modify and delete commands for the remote RAP entries kept in VPSConfig, chosen
 * by the cmd parameter. Each change edits the list returned by VPSConfig.getRemoteRaps or one of
 * its entries, then calls VPSConfig.saveConfig. On success it forwards to AdmServlet with handler
 * RemoteRapMgr, which shows the list again. Any exception, including the VPSException thrown for a
 * duplicate or missing name, is logged and shown as an error page by handleIt.
 */
package com.zaldavex.vps.admin.servlet.util;

import com.zaldavex.vps.admin.util.JspHelper;
import com.zaldavex.vps.util.RemoteRap;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.VPSException;
import com.zaldavex.vps.util.VPSLogger;
import com.zaldavex.vps.util.VPSMessage;
import com.zaldavex.vps.util.VPSUtility;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RemoteRapAction implements ActionHandler {

    /**
     * Catches every Exception, unlike the policy handler, so the VPSExceptions thrown by add and
     * modify end up on the error page rather than reaching the container.
     */
    public void handleIt(HttpServletRequest request, HttpServletResponse response) throws javax.servlet.ServletException, java.io.IOException {
        try {
            String cmd = request.getParameter("cmd");
            VPSMessage vpsMessageObject = VPSUtility.getVpsMessageObject(request);
            if (cmd == null) {
                JspHelper.sendError(request, response, vpsMessageObject.ERROR_TITLE, vpsMessageObject.MSG_ADM_NO_ACTION_CMD, false);
            } else if (cmd.equals("remoteRapDel")){
                doDeleteRemoteRap(request, response);
            } else if (cmd.equals("remoteRapAdd")){
                doAddRemoteRap(request, response);        
            } else if (cmd.equals("remoteRapMod")){
                doModifyRemoteRap(request, response);       
            } else {
                JspHelper.sendError(request, response, vpsMessageObject.ERROR_TITLE, vpsMessageObject.MSG_ADM_NO_ACTION_CMD, false);
            }
        } catch (Exception e) {
            VPSLogger.log(e);
            JspHelper.sendError(request, response, e);
        }
    }

    /**
     * Name and IP must be non-blank after trimming; the port is passed through unchecked and may
     * be null.
     */
    private void doAddRemoteRap(HttpServletRequest request, HttpServletResponse response) throws ServletException, java.io.IOException, VPSException {
        String remoteRapName = request.getParameter("remoteRapName");
        String remoteRapIp = request.getParameter("remoteRapIp");
        String remoteRapPort = request.getParameter("remoteRapPort");
        VPSMessage vpsMessageObject = VPSUtility.getVpsMessageObject(request);
        if (remoteRapName == null || remoteRapName.trim().length() == 0) {
            JspHelper.sendError(request, response, vpsMessageObject.ERROR_TITLE, vpsMessageObject.MSG_ADM_NO_REMOTE_RAP_NAME, false);
        } else if (remoteRapIp == null || remoteRapIp.trim().length() == 0) {
            JspHelper.sendError(request, response, vpsMessageObject.ERROR_TITLE, vpsMessageObject.MSG_ADM_NO_REMOTE_RAP_IP, false);
        } else {
            // Names act as keys, so adding a name that is already present throws instead of
            // creating a second entry.
            RemoteRap existingRemoteRap = VPSConfig.getRemoteRap(remoteRapName);
            if (existingRemoteRap != null) {
                throw new VPSException("The remote RAP already exists.");
            }
            RemoteRap remoteRap = new RemoteRap(remoteRapName, remoteRapIp, remoteRapPort);
            VPSConfig.getRemoteRaps().add(remoteRap);
            VPSConfig.saveConfig();
            request.getRequestDispatcher("/servlet/AdmServlet?handler=RemoteRapMgr").forward(request, response);
        }
    }

    private void doModifyRemoteRap(HttpServletRequest request, HttpServletResponse response) throws ServletException, java.io.IOException, VPSException {
        String remoteRapName = request.getParameter("remoteRapName");
        String remoteRapIp = request.getParameter("remoteRapIp");
        String remoteRapPort = request.getParameter("remoteRapPort");
        VPSMessage vpsMessageObject = VPSUtility.getVpsMessageObject(request);
        if (remoteRapName == null || remoteRapName.trim().length() == 0) {
            JspHelper.sendError(request, response, vpsMessageObject.ERROR_TITLE, vpsMessageObject.MSG_ADM_NO_REMOTE_RAP_NAME, false);
        } else if (remoteRapIp == null || remoteRapIp.trim().length() == 0) {
            JspHelper.sendError(request, response, vpsMessageObject.ERROR_TITLE, vpsMessageObject.MSG_ADM_NO_REMOTE_RAP_IP, false);
        } else {
            // The entry is found by name, so modify can change only the IP and port, never the
            // name.
            RemoteRap remoteRap = VPSConfig.getRemoteRap(remoteRapName);
            if (remoteRap == null) {
                throw new VPSException("The remote RAP does not exist.");
            }
            remoteRap.setIp(remoteRapIp);
            remoteRap.setPort(remoteRapPort);
            VPSConfig.saveConfig();
            request.getRequestDispatcher("/servlet/AdmServlet?handler=RemoteRapMgr").forward(request, response);
        }
    }

    /**
     * Deletes each entry whose name equals the text after del_ in a parameter name, for example
     * del_edge1 removes edge1.
     */
    private void doDeleteRemoteRap(HttpServletRequest request, HttpServletResponse response) throws ServletException, java.io.IOException {
        Enumeration parameterNames = request.getParameterNames();
        if (parameterNames != null) {
            ArrayList remoteRaps = VPSConfig.getRemoteRaps();
            while (parameterNames.hasMoreElements()) {
                String strName = (String) parameterNames.nextElement();
                if (strName.startsWith("del_")) {
                    String rapName = strName.substring(4);
                    for (int i = 0; i < remoteRaps.size(); ++i) {
                        if (rapName.equals(((RemoteRap)remoteRaps.get(i)).getName())) {
                            remoteRaps.remove(i);
                        }
                    }
                }
            }
        }
        // The config is saved even when no del_ parameter matched, so a submit with nothing ticked
        // still rewrites it.
        VPSConfig.saveConfig();

        request.getRequestDispatcher("/servlet/AdmServlet?handler=RemoteRapMgr").forward(request, response);
    }
}
