/*
 * Adds or deletes static network routes from the admin route manager form, chosen by the cmd
 * parameter, and then shows the route manager page again. Adding builds a NetworkProbe.RouteEntry
 * from the form and hands it to NetworkProbe.routeAdd, whose returned messages signal failure.
 * Deleting gathers route ids from del_-prefixed parameter names and passes them to
 * NetworkProbe.routeDelete in one call.
 */
package com.zaldavex.vps.admin.servlet.util;

import com.zaldavex.vps.admin.util.JspHelper;
import com.zaldavex.vps.admin.util.NetworkProbe;
import com.zaldavex.vps.util.VPSMessage;
import com.zaldavex.vps.util.VPSUtility;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RouteAction implements ActionHandler {

  public void handleIt(HttpServletRequest request, HttpServletResponse response) throws
      ServletException, IOException {
    String cmd = request.getParameter("cmd");
    VPSMessage msg = VPSUtility.getVpsMessageObject(request);

    // An unknown or missing cmd falls through to the no-action error.
    if ("routeAdd".equals(cmd)) {
      doAddRoute(request, response);
    }
    else if ("routeDel".equals(cmd)) {
      doDeleteRoute(request, response);
    }
    else {
      JspHelper.sendError(request, response, msg.ERROR_TITLE, msg.MSG_ADM_NO_ACTION_CMD,
                          false);
    }
  }

  private void doAddRoute(HttpServletRequest request, HttpServletResponse response) throws
      ServletException, IOException {
    VPSMessage msg = VPSUtility.getVpsMessageObject(request);
    String network = request.getParameter("network");
    String subnetMask = request.getParameter("subnetMask");
    String gateway = request.getParameter("gateway");
    String metric = request.getParameter("metric");
    String intfc = request.getParameter("dev");
    // Network, subnet mask and gateway are required; metric and dev are passed through even when
    // absent.
    if (network == null || subnetMask == null || gateway == null) {
      JspHelper.sendError(request, response, msg.ERROR_TITLE, msg.MSG_INVALID_PARAMETER, false);
    }
    else {
      // The page path is computed once so it serves both as the success forward and as the target
      // passed along with an error.
      String url = VPSUtility.determineFileName(request, "/jsp/admRouteMgr") + ".jsp";
      try {
        NetworkProbe.RouteEntry entry = new NetworkProbe.RouteEntry();
        entry.setNetwork(network);
        entry.setSubnetMask(subnetMask);
        entry.setGateway(gateway);
        entry.setMetric(metric);
        entry.setDev(intfc);
        // Entries created here are always marked as static routes.
        entry.setStaticRoute(true);

        String[] routeAddResult = NetworkProbe.routeAdd(entry);
        // routeAdd reports problems as an array of message lines, and an empty array means
        // success. Two lines a and b are joined into a<BR>b for the error page.
        if (routeAddResult.length > 0) {
          StringBuffer err = new StringBuffer(routeAddResult[0]);
          for (int i = 1; i < routeAddResult.length; i++) {
            err.append("<BR>");
            err.append(routeAddResult[i]);
          }
          JspHelper.sendError(request, response, msg.ERROR_TITLE, err.toString(), url, false);
          return;
        }
      } catch (IOException ex) {
        // I/O and interruption failures from routeAdd stop the request with the exception shown,
        // and no forward follows.
        JspHelper.sendError(request, response, ex);
        return;
      } catch (InterruptedException ex) {
        JspHelper.sendError(request, response, ex);
        return;
      }
      RequestDispatcher rd = request.getRequestDispatcher(url);
      rd.forward(request, response);
    }
  }

  private void doDeleteRoute(HttpServletRequest request, HttpServletResponse response) throws
      ServletException, IOException {
    // Each parameter named del_<id> marks one route; the id is the text after the four-character
    // prefix, so del_7 yields 7.
    Enumeration enames = request.getParameterNames();
    if (enames != null) {
      // The set drops duplicate ids before they are handed over for deletion.
      HashSet routeIds = new HashSet();
      while (enames.hasMoreElements()) {
        String paramName = (String)enames.nextElement();
        if (paramName.startsWith("del_")) {
          routeIds.add(paramName.substring(4));
        }
      }

      NetworkProbe.routeDelete(routeIds);
    }

    // The route manager page is shown whether or not anything was deleted.
    RequestDispatcher rd = request.getRequestDispatcher(VPSUtility.determineFileName(request,
        "/jsp/admRouteMgr") + ".jsp");
    rd.forward(request, response);

  }
}
