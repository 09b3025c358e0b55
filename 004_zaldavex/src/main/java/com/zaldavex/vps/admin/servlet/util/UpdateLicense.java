/*
 * Joins the three quotaKey parameters with hyphens into LICENSE_CODE, so "AB", "CD" and "EF"
 * become "AB-CD-EF". It then saves the configuration and forwards to the Quota handler. A missing
 * part appears as the text "null".
 */
package com.zaldavex.vps.admin.servlet.util;

import com.zaldavex.vps.util.VPSConfig;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UpdateLicense implements ActionHandler {
    public void handleIt(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException { 
        String key1 = request.getParameter("quotaKey0");
        String key2 = request.getParameter("quotaKey1");
        String key3 = request.getParameter("quotaKey2");
        VPSConfig.setAttribute("LICENSE_CODE", key1 + "-" + key2 + "-" + key3);
        VPSConfig.saveConfig();
        request.getRequestDispatcher("/servlet/AdmServlet?handler=Quota").forward(request, response);
  }    
}
