/*
 * Brings the whole system up when the web container initializes the servlet, and tears it down
 * when the container destroys it. Startup order matters. The embedded HSQL server is started first
 * if it is configured. A database connection is then opened and closed only to check that the
 * database can be reached. After that the relay, web tunnel, VPN process manager, task scheduler
 * and certificate renewal service are started in turn. Shutdown stops the process manager and the
 * scheduler before shutting the database down, so nothing still running needs the database after
 * it is gone.
 */
package com.zaldavex.vps.admin.servlet;

import com.zaldavex.vps.admin.util.CertificateRenewalScheduler;
import com.zaldavex.vps.admin.util.TaskScheduler;
import com.zaldavex.vps.http.WebTunnelServer;
import com.zaldavex.vps.relay.RelayServer;
import com.zaldavex.vps.relay.VpnManager;
import com.zaldavex.vps.util.SystemConfig;
import com.zaldavex.vps.util.db.DatabaseManager;
import com.zaldavex.vps.util.db.DbException;
import com.zaldavex.vps.util.db.HsqlDatabase;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

/**
A servlet that is used to startup and shutdown the system.
 */
@SuppressWarnings(value = { "serial" })
public class StartupServlet extends HttpServlet {

    /**
    This method is called when the web application starts up.
    It initalizes the database and starts the relay and web tunnel server
    process threads as well as the clean up tasks.
     */
    public void init(ServletConfig config) throws ServletException {

        super.init(config);
        // Must run before the connection test below, or an HSQL_SERVER configuration would have no
        // server to connect to.
        startDbServer();
        DatabaseManager dbmanager =  null;
        try {
            // test db connection
            dbmanager = DatabaseManager.getInstance();
        } catch (DbException dbe) {
            System.out.println(dbe.getMessage());
            // Without a database nothing else can work, so the whole JVM exits with status -1
            // instead of starting the remaining services.
            System.exit(-1);
        } finally {
            if (dbmanager != null) {
                dbmanager.close();
            }
        }
        // start relay process
        new RelayServer();
        System.out.println("Relay server started.");
        // start web tunnel proces
        WebTunnelServer.restart();
        System.out.println("HttpServer started.");
        // get process manager
        VpnManager vpnmgr = VpnManager.getInstance();
        // apply firewall
        vpnmgr.applyFirewall();
        // start process manager
        vpnmgr.start();
        // get task shchedule
        TaskScheduler taskscheduler = TaskScheduler.getInstance();
        // start task scheduler
        taskscheduler.start();
        // schedule default tasks
        taskscheduler.scheduleDefaults();
        // start certifcate renewal service
        CertificateRenewalScheduler.start();
        System.out.println("Maintanence tasks started.");
    }

    /**
    This method stops the process manager and the task scheduler.
    Finally it closes the database.
     */
    public void destroy() {

        VpnManager vpnmgr  = VpnManager.getInstance();
        vpnmgr.stopProcess();
        TaskScheduler taskscheduler = TaskScheduler.getInstance();
        taskscheduler.shutdown();
        DatabaseManager dbmanager = null;
        try {
            dbmanager = DatabaseManager.getInstance();
            // The scheduler and the process manager are stopped first, so no task touches the
            // database after this shutdown.
            dbmanager.shutdown();
        } catch (DbException dbe) {
            return;
        } finally {
            if (dbmanager != null) {
                dbmanager.close();
            }
        }
    }
    /**
    Start's the HSQL database server if that option is selected.
     */
    public void startDbServer() {

        if ("HSQL_SERVER".equals(SystemConfig.getSetting("DATABASE_TYPE"))) {
            HsqlDatabase.start();
        }
    }
}
