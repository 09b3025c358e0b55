/*
 * Starts the server's background services when the servlet container initializes this servlet, and
 * stops some of them when it is destroyed. init runs in a fixed order: the embedded database
 * server if configured, a database connection check that ends the JVM on failure, the relay and
 * HTTP servers, the VPN with its firewall, dynamic DNS, and maintenance tasks. destroy stops the
 * VPN and the DNS updater, then asks the database helper to shut down.
 */
package com.zaldavex.vps.admin.servlet;

import com.zaldavex.vps.admin.util.AdmTasks;
import com.zaldavex.vps.admin.util.Ddns;
import com.zaldavex.vps.http.HttpServer;
import com.zaldavex.vps.relay.RelayServer;
import com.zaldavex.vps.relay.Vpn;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.db.DbException;
import com.zaldavex.vps.util.db.DbHelper;
import com.zaldavex.vps.util.db.HsqlHelper;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public class StartupServlet extends HttpServlet {
	
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		
		// start embedded database server if necessary
		startDbServer();
		
		// check database connection
		DbHelper dbh = null;
		// Only obtaining a helper is tested here, and the helper is closed at once; a DbException
		// ends the whole JVM with status -1, so no later service starts without a database.
		try {
			dbh = DbHelper.getInstance();
		} catch (DbException ex) {
			System.out.println(ex.getMessage());
			System.exit(-1);
		} finally {
			if (dbh != null) {
				dbh.close();
			}
		}
		
		// start relay server
		new RelayServer();
		System.out.println("Relay server started.");
		HttpServer.restart();
		System.out.println("HttpServer started.");
		
		// turn on vpn
		Vpn vpn = Vpn.getInstance();
		vpn.setupFirewall();
		vpn.start();
		
		// ddns
		Ddns ddns = Ddns.getInstance();
		ddns.load();
		ddns.start();
		
		// maintenance tasks
		AdmTasks.startTasks();
		System.out.println("Maintanence tasks started.");
	}
	
	public void destroy() {
		Vpn.getInstance().stopVpn();
		Ddns.getInstance().stop();
		DbHelper dbh = null;
    	// A DbException while getting or shutting down the helper is swallowed, and the finally
    	// block still closes any helper that was obtained.
    	try {
    		dbh = DbHelper.getInstance();
    		dbh.shutdown();
		} catch (DbException ex) {
			return;
		} finally {
			if (dbh != null) dbh.close();
		}
	}

    public void startDbServer() {
    	// Only the exact value HSQL_SERVER starts the server; any other or missing DATABASE_TYPE
    	// starts nothing here.
    	if ("HSQL_SERVER".equals(VPSConfig.getAttribute("DATABASE_TYPE"))) {
    		HsqlHelper.startServer();
    	}
    }
}
