/*
 * Records a user name and password for a network neighborhood object kept in the session's
 * WORKGROUPS map, then returns to the page that asked for them. The referer parameter picks the
 * level. For the hosts page the credentials go on the workgroup's master browser, for the shares
 * page on the named host, and for the files page on the named share within that host. The objects
 * are changed in place, so later lookups through the same session map see the new credentials. Any
 * exception ends the request with no response written.
 */
package com.zaldavex.vps.application.servlet.util;

import com.zaldavex.vps.neighborhood.Host;
import com.zaldavex.vps.neighborhood.Share;
import com.zaldavex.vps.neighborhood.Workgroup;
import com.zaldavex.vps.util.VPSUtility;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AppAuthentication {

    public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {



        String referer         = request.getParameter("referer");
        String workgroupName   = request.getParameter("workgroup");
        String currentHost     = request.getParameter("host");
        String currentShare    = request.getParameter("share");
        String userName         = request.getParameter("userName");
        String password         = request.getParameter("password");

        try {

            // With no WORKGROUPS map in the session, the request ends without a response.
            HashMap  workgroupHash = (HashMap) request.getSession().getAttribute("WORKGROUPS");
            if ( workgroupHash == null ) {
                return;
            }

            // The forward target comes from referer: it is the path that determineFileName returns
            // for it, with ".jsp" appended, so the user lands back on the page that asked.
            String myRet = VPSUtility.determineFileName( request, referer ) + ".jsp";
            RequestDispatcher rd;

            Workgroup   currentWorkgroup = (Workgroup) workgroupHash.get(workgroupName);

            // A referer matching none of the three pages updates nothing and forwards nowhere.
            if ( "/jsp/filesharing/AppHosts".equals(referer) ) {
                Host currentMaster = currentWorkgroup.getMasterBrowser();
                currentMaster.setUserName( userName );
                currentMaster.setPassword( password );

                rd = request.getRequestDispatcher(myRet);
                rd.forward(request, response);


            } else if ( "/jsp/filesharing/AppShares".equals(referer) ) {

                HashMap    currentHostHash  = currentWorkgroup.getHostList();
                Host       currentHostObj   = (Host) currentHostHash.get(currentHost);

                currentHostObj.setUserName( userName );
                currentHostObj.setPassword( password );

                rd = request.getRequestDispatcher(myRet);
                rd.forward(request, response);


            } else if ( "/jsp/filesharing/AppFiles".equals(referer) ) {


                HashMap    currentHostHash  = currentWorkgroup.getHostList();
                Host       currentHostObj   = (Host) currentHostHash.get(currentHost);

                // For the files page the lookup goes from workgroup to host to share, using the
                // host and share parameters as map keys.
                HashMap   currentShareHash = currentHostObj.getShareList();
                Share     currentShareObj  = (Share) currentShareHash.get(currentShare);

                currentShareObj.setUserName( userName );
                currentShareObj.setPassword( password );

                rd = request.getRequestDispatcher(myRet);
                rd.forward(request, response);

            }


        } catch(Exception e) {
        }

    }

}
