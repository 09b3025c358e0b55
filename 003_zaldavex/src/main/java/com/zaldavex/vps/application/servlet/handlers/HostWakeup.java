package com.zaldavex.vps.application.servlet.handlers;

import com.zaldavex.vps.application.util.JspHelper;
import com.zaldavex.vps.util.LogConfig;
import com.zaldavex.vps.util.StringUtil;
import com.zaldavex.vps.util.WakeOnLan;
import com.zaldavex.vps.util.db.DatabaseManager;
import com.zaldavex.vps.util.db.DbException;
import com.zaldavex.vps.util.db.HostInfo;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HostWakeup {
    
    public void handle(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        
        String userId = JspHelper.getUserId(request);
        if (userId == null) {
            return;
        }
        
        String hostId = request.getParameter("hostId");
        if (hostId == null) {
            return;
        }
        
        DatabaseManager databaseManager = null;
        try {
            databaseManager = DatabaseManager.getInstance();
            HostInfo hostInfo = databaseManager.getHost(hostId);
            if (hostInfo == null) {
                return;
            }
            // The host record's value at index 4 is used as the MAC address. The value at index 5
            // is the first argument to sendMagicPacket, and 9 is the last.
            String macAddress = hostInfo.getValue(4);
            WakeOnLan.sendMagicPacket(hostInfo.getValue(5)
                    , macAddress, 9);
            // The wakeup page is passed to the main page as its inc parameter, with both paths
            // resolved for the request's locale.
            String basepgm = StringUtil.getLocalePath(request, "/jsp/AppMain") 
                    + ".jsp?inc=";
            RequestDispatcher dispatcher = request.getRequestDispatcher(
                    basepgm + StringUtil.getLocalePath(request, "/jsp/AppWakeup") + ".jsp");
            dispatcher.forward(request, response);
        } catch (DbException de) {
            LogConfig.printError(de);
            JspHelper.sendErrorPage(request, response, de.getMessage());
        } finally {
            if (databaseManager != null) {
                databaseManager.close();
            }
        }
    }
}
