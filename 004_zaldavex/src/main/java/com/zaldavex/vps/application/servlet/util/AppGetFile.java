/*
 * Sends the bytes of one file from a network share as the response body. All of the workgroup,
 * host, share and path parameters must be present. The first three are keys that walk the
 * session's WORKGROUPS map down to a Share object, and NetworkPlace.downFile reads the path from
 * that share. A null result gives the internal-error page, and an AccessDenyException is logged
 * with its message shown to the user.
 */
package com.zaldavex.vps.application.servlet.util;

import com.zaldavex.vps.application.util.JspHelper;
import com.zaldavex.vps.neighborhood.AccessDenyException;
import com.zaldavex.vps.neighborhood.Host;
import com.zaldavex.vps.neighborhood.NetworkPlace;
import com.zaldavex.vps.neighborhood.Share;
import com.zaldavex.vps.neighborhood.Workgroup;
import com.zaldavex.vps.util.VPSLogger;
import com.zaldavex.vps.util.VPSUtility;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AppGetFile {

    public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        String workgroupName = request.getParameter("workgroup");
        String currentHost   = request.getParameter("host");
        String currentShare  = request.getParameter("share");

        String currentFile   = request.getParameter("path");

        // If any of the four parameters is missing, or the session holds no WORKGROUPS map, the
        // request ends with nothing written.
        if ( workgroupName == null || currentHost == null ||
             currentShare == null || currentFile == null ) {

             return;
        }

        try {

            HashMap  workgroupHash = (HashMap) request.getSession().getAttribute("WORKGROUPS");
            if ( workgroupHash == null ) {
                return;
            }

            Workgroup   currentWorkgroup = (Workgroup) workgroupHash.get(workgroupName);
            HashMap     currentHostHash  = currentWorkgroup.getHostList();

            Host        currentHostObj   = (Host) currentHostHash.get(currentHost);
            HashMap     currentShareHash = currentHostObj.getShareList();

            Share       currentShareObj  = (Share) currentShareHash.get(currentShare);

            // The whole file is read into one byte array before any of it is written.
            byte[] byteFile  = NetworkPlace.downFile(currentShareObj, currentFile );

            if ( byteFile == null ) {
                //error page, download failure
                JspHelper.sendErrorPage(request, response, VPSUtility.getVpsMessageObject(request).MSG_ADM_INTERNAL_ERROR);
                return;
            }

            // No content type or length is set here; the bytes are written in one call, then
            // flushed and the stream closed.
            OutputStream out = response.getOutputStream();
            out.write(byteFile);
            out.flush();
            out.close();


        } catch(AccessDenyException e) {
            VPSLogger.log(e);

            JspHelper.sendErrorPage(request, response,e.getMessage());
        }


    }

}
