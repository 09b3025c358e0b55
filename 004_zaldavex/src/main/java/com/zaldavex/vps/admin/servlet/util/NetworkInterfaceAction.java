/*
 * Applies new settings for a network interface from the admin form. After checking that a name, an
 * IP and a mask were sent, it writes them to the system network files when running on Linux. It
 * then records them, along with the NAT flag, in the application configuration, sets up the
 * firewall through the Vpn singleton and shows the network interfaces page. These steps run one
 * after another with no error handling of their own between them.
 */
package com.zaldavex.vps.admin.servlet.util;

import com.zaldavex.vps.admin.util.JspHelper;
import com.zaldavex.vps.relay.Vpn;
import com.zaldavex.vps.util.UpdateSystemFile;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.VPSMessage;
import com.zaldavex.vps.util.VPSUtility;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NetworkInterfaceAction
    implements ActionHandler {
  public NetworkInterfaceAction() {
  }

  public void handleIt(HttpServletRequest request,
                       HttpServletResponse response) throws ServletException,
      IOException {
    String strInterfaceName = request.getParameter("interfacename");
    String strIP = request.getParameter("ip");
    String strMask = request.getParameter("mask");
    String strGateway = request.getParameter("gateway");
    // Only the value 1 turns NAT on; a missing parameter or any other value means false.
    boolean isNatSystem = "1".equals(request.getParameter("allowNat"));
    
    VPSMessage vpsMessageObject = VPSUtility.getVpsMessageObject(request);
    // The interface name must be present and non-empty, while the IP and mask below only have to
    // be present, so empty strings pass those two checks.
    if ( (strInterfaceName == null) || (strInterfaceName.length() == 0)) {
      JspHelper.sendError(request, response,
                          vpsMessageObject.ERROR_TITLE,
                          vpsMessageObject.MSG_ADM_NO_NETWORK_INTERFACE_NAME,
                          false);
      return;
    }

    // The gateway is never checked, and it is passed on untrimmed while the name, IP and mask are
    // trimmed.
    if (strIP == null) {
      JspHelper.sendError(request, response,
                          vpsMessageObject.ERROR_TITLE,
                          vpsMessageObject.MSG_ADM_NO_NETWORK_INTERFACE_IP,
                          false);
      return;
    }

    if (strMask == null) {
      JspHelper.sendError(request, response,
                          vpsMessageObject.ERROR_TITLE,
                          vpsMessageObject.MSG_ADM_NO_NETWORK_INTERFACE_MASK,
                          false);
      return;
    }

    // The os.name check limits the system file update to Linux. The configuration and firewall
    // steps below run on every platform.
    if (System.getProperty("os.name").startsWith("Linux")) {
      UpdateSystemFile.updateNetworkInterface(strInterfaceName.trim(),
                                              strIP.trim(),
                                              strMask.trim(),
                                              strGateway);
    }

    VPSConfig.updateNetworkInterface(strInterfaceName.trim(),
                                    strIP.trim(),
                                    strMask.trim(),
                                    strGateway,
                                    isNatSystem);

    // Runs after the configuration update on every platform, right before the page is shown.
    Vpn.getInstance().setupFirewall();

    RequestDispatcher rdDispatcher = request.getRequestDispatcher("/jsp/" +
        VPSUtility.determineFileName(request,
                                     "admNetworkInterfaces") + ".jsp");
    rdDispatcher.forward(request, response);
  }
}
