/*
 * Applies the initial system setup form, writing network address, DNS, admin access, admin
 * password, mail and tunnel settings into VPSConfig, rebuilding the firewall and saving the
 * configuration. The password is encrypted before storage, by a method chosen through the
 * EXTERNAL_CRYPTO_ALG setting. When the admin port changes, updateAdminPort rewrites the first
 * Connector of the first Service in Tomcat's conf/server.xml. updateSSOPort edits the third
 * Service in a temp copy of server.xml and writes the result to both that copy and
 * conf/server.xml. On success the request is forwarded to the page chosen by determineFileName.
 */
package com.zaldavex.vps.admin.servlet.util;

import com.elvivik.crypto.Encryptogram;
import com.zaldavex.io.IoHelper;
import com.zaldavex.vps.admin.util.JspHelper;
import com.zaldavex.vps.relay.Vpn;
import com.zaldavex.vps.util.UpdateSystemFile;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.VPSMessage;
import com.zaldavex.vps.util.VPSUtility;
import com.zaldavex.vps.util.XmlUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class SystemInit implements ActionHandler {   
    public void handleIt(HttpServletRequest request, HttpServletResponse response)
        throws java.io.IOException, ServletException {   
        String hostName    = request.getParameter("hostName"     );
        String ip          = request.getParameter("sysIp"  		 );
        String mask        = request.getParameter("sysMask"  		 );
        String gateWay     = request.getParameter("gateWay"      );
        String dns         = request.getParameter("dns"          );     
        String admIp       = request.getParameter("mgmtIP"  	 	 );
        String admMask     = request.getParameter("mgmtMask"  		 );
        String admPort     = request.getParameter("mgmtPort"  		 );
        String password    = request.getParameter("password"     );
        String admMaster   = request.getParameter("admMaster"  );
        String mailIP      = request.getParameter("mailIP"  );
        String allowTunnel = request.getParameter("allowTunnel"  );
        // Only the exact value "1" enables NAT; any other value or a missing parameter gives
        // false.
        boolean allowNat   = "1".equals(request.getParameter("allowNat"));
        
        // The old port is read before any attribute changes, so the later comparison can tell
        // whether server.xml needs the new port.
        String oldAdmPort  = VPSConfig.getAttribute("ADMIN_PORT");
        // On Linux the DNS and network interface system files are also rewritten through
        // UpdateSystemFile; on other systems only VPSConfig changes.
        if(System.getProperty("os.name").startsWith("Linux")) {
            String  netDevice    = VPSConfig.getAttribute("DEFAULT_NETWORK_INTERFACE");
            UpdateSystemFile.changeDns   (dns);
            UpdateSystemFile.updateNetworkInterface(netDevice, ip, mask, gateWay);
        }
        String tmpPwd = null;
        // A set algorithm value other than "0" selects Encryptogram with CUSTOMER_CRYPTO_KEY;
        // otherwise VPSUtility.myCrypto is used.
        if (VPSConfig.getAttribute("EXTERNAL_CRYPTO_ALG") != null && 
                !"".equals(VPSConfig.getAttribute("EXTERNAL_CRYPTO_ALG")) && 
                !"0".equals(VPSConfig.getAttribute("EXTERNAL_CRYPTO_ALG")) && 
                !"".equals(VPSConfig.getAttribute("EXTERNAL_CRYPTO_ALG"))) {
            String key = VPSConfig.getAttribute("CUSTOMER_CRYPTO_KEY");
            try {
                tmpPwd     = Encryptogram.encryptOp(password,key);
            } catch (Exception e) {
                e.printStackTrace();
                // At this point the Linux system files may already be rewritten, but no VPSConfig
                // attribute has been set yet.
                throw new ServletException(e);
            }
        } else {
            tmpPwd     = VPSUtility.myCrypto(100, password, "123456", 20);
        }
        
        //Update configuration
        VPSConfig.setAttribute("SERVER_NAME"      , hostName       );
        // The interface settings and the NAT flag go into VPSConfig before setupFirewall, so the
        // firewall is built from the new addresses. The DNS and admin attributes below are set
        // after it.
        VPSConfig.updateNetworkInterface(VPSConfig.getAttribute("DEFAULT_NETWORK_INTERFACE"), ip, mask, gateWay, allowNat);
        // Set up new firewall configuration
        Vpn.getInstance().setupFirewall();
        VPSConfig.setAttribute("DNS_SERVER"       , dns            );
        VPSConfig.setAttribute("ADMIN_IP"         , admIp          );
        VPSConfig.setAttribute("ADMIN_MASK"       , admMask        );
        
        //Update admin port
        try {
            // The port is normalized through an int, so "08080" becomes "8080". A missing or
            // non-numeric value falls back to the old port, which then equals oldAdmPort and
            // leaves server.xml alone.
            admPort = "" + Integer.parseInt(admPort);
        } catch (Exception e) {
            admPort = oldAdmPort;
        }
        VPSConfig.setAttribute("ADMIN_PORT"       , admPort        );        
        VPSConfig.setAttribute("SYS_ADMIN_PASSWORD"     , tmpPwd     );
        VPSConfig.setAttribute("SYS_ADM_EMAIL"  , admMaster      );
        VPSConfig.setAttribute("MAIL_SERVER"    ,  mailIP      );        
        VPSConfig.setAttribute("ALLOW_TUNNEL"   ,  allowTunnel      );        
        VPSConfig.setAttribute("SYSTEM_INITIALIZED", ""          );
        // When the save fails, the error page is sent and server.xml is not touched.
        if (!VPSConfig.saveConfig()) {
            VPSMessage  vpsMsg = VPSUtility.getVpsMessageObject(request);            
            JspHelper.sendError (request, response, vpsMsg.ERROR_TITLE, vpsMsg.MSG_SERVER_ERR, true);
            return;
        }
        
        // Update admin port in server.xml
        if (!admPort.equals(oldAdmPort)) {            
            try {
                updateAdminPort(admPort);
            } catch (Exception e) {
                // An error here is reported after the new configuration has already been saved.
                JspHelper.sendError (request, response, e);
                return;
            }
        }
        request.getRequestDispatcher(VPSUtility.determineFileName(request,  "") + "" ).forward(request, response);
    }
    
    // Update admin port in server.xml
    public static void updateAdminPort(String newPort) throws IOException, SAXException {
        // Sets the port attribute of the first Connector under the first Service element. An empty
        // Service or Connector list makes get(0) throw IndexOutOfBoundsException.
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(System.getProperty("catalina.home") + File.separator + "conf" + File.separator + "server.xml");
            Document document = XmlUtil.parse(fis);
            // The input is closed before the same file is reopened for output, which truncates it.
            // Setting it to null hands the finally block null instead of the closed stream.
            fis.close();
            fis = null;
            ArrayList arrService    = XmlUtil.getChildElementByName(document.getDocumentElement(), "Service");
            ArrayList arrConnectors = XmlUtil.getChildElementByName((Element)arrService.get(0), "Connector");
            Element connector       = (Element) arrConnectors.get(0);
            connector.setAttribute("port", newPort);
            fos = new FileOutputStream(System.getProperty("catalina.home") + File.separator + "conf" + File.separator + "server.xml");
            XmlUtil.serialize(document, fos);
        } finally {
            IoHelper.closeInputStream(fis);
            IoHelper.closeOutputStream(fos);
        }
    }
    
    // Update SSO port in server.xml
    public static void updateSSOPort(String http) throws IOException, SAXException {
        // Reads the temp copy of server.xml and, in the third Service, gives the first Connector's
        // port and the second Connector's redirectPort the same value. It then serializes that
        // document to both conf/server.xml and the temp copy, so the two files hold identical
        // content.
        FileInputStream fis = null;
        FileOutputStream fosTmp = null;
        FileOutputStream fosLive = null;
        try {
            fis = new FileInputStream(System.getProperty("catalina.home") + File.separator + "temp" + File.separator + "" + File.separator + "server.xml");
            Document document = XmlUtil.parse(fis);
            // The stream is closed before that same temp file is reopened for writing below.
            fis.close();
            fis = null;
            ArrayList arrService    = XmlUtil.getChildElementByName(document.getDocumentElement(), "Service");
            ArrayList arrConnectors = XmlUtil.getChildElementByName((Element)arrService.get(2), "Connector");
            Element connector       = (Element) arrConnectors.get(0);
            Element connector2       = (Element) arrConnectors.get(1);
            connector.setAttribute("port", http);
            connector2.setAttribute("redirectPort", http);
            fosLive = new FileOutputStream(System.getProperty("catalina.home") + File.separator + "conf" + File.separator + "server.xml");
            fosTmp  = new FileOutputStream(System.getProperty("catalina.home") + File.separator + "temp" + File.separator + "" + File.separator + "server.xml");
            XmlUtil.serialize(document, fosLive);
            XmlUtil.serialize(document, fosTmp);
        } finally {
            IoHelper.closeInputStream(fis);
            IoHelper.closeOutputStream(fosLive);
            IoHelper.closeOutputStream(fosTmp);
        }
    }
}
