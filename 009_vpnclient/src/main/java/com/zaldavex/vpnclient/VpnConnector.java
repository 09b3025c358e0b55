/*
 * An applet that reads CONNECTION, USER and other page parameters, opens a VpnClient tunnel and
 * reports the outcome in a StatusPanel. Parameters are read and the locale is loaded before the
 * panel is laid out and the client is created. When the tunnel connects and a non-blank UNC
 * parameter is given, the client is asked to prompt for a login to that path. destroy disconnects
 * the client only if one was created.
 */
package com.zaldavex.vpnclient;

import com.zaldavex.net.tunnel.TunnelException;
import java.applet.Applet;
import java.awt.BorderLayout;
import java.io.IOException;
import java.net.URL;

public class VpnConnector extends Applet{
    private BorderLayout layout = new BorderLayout();
    private StatusPanel statusPanel = new StatusPanel();

    // Applet parameters.
    private String connection;
    private String user;
    private String uncPath;
    private String language;
    private boolean debug;
    private String appName;
    private String instruction;

    private VpnClient tunnel;

    public void init(){
	readParameters();
	 
	statusPanel.setAppName(appName);

	try{
	    jbInit();
	}catch(Exception e){
	    e.printStackTrace();
	}

	URL codeBase = getCodeBase();
	if("file".equals(codeBase.getProtocol())){
	    try{
		// A page loaded from a file falls back to an HTTPS localhost address as its code base.
		codeBase = new URL("https://localhost/jsp/a.jsp");
	    }catch(IOException ioe){

	    }
	}

	try{
	    tunnel = new VpnClient(codeBase, connection, user, debug, language, this);
	    // When the client is not connected, a timeout message is shown and init returns before the
	    // started status is set.
	    if(tunnel.isConnected()){
		if(uncPath != null && uncPath.trim().length() > 0){
		    tunnel.promptLogin(uncPath);
		}
	    }else{
		statusPanel.setStatus(Messages.connectionTimeout);
		return;
	    }
	}catch(TunnelException e){
	    statusPanel.setStatus(e.getMessage()); 
	    return;
	}catch(InstantiationException e){
	    statusPanel.setStatus(e.getMessage());
	    return;
	}

	statusPanel.setStatus(Messages.vpnStarted);

	StringBuffer buf = new StringBuffer();

	// The detail text is always empty here.
	statusPanel.setDetails(buf.toString());

    }

    public void start() {
        validate();
    }

    public void jbInit() throws Exception{
        setLayout(layout);
        add(statusPanel, BorderLayout.CENTER);
    }

    private void readParameters(){
	connection = getParameter("CONNECTION");
	if(connection == null){
	    System.out.println("CONNECTION is null");
	}
	user = getParameter("USER");
	if(user == null){
	    System.out.println("USER is null");
	}
	String updateRoute = getParameter("UPDATE_ROUTE");
	// Only the exact lowercase "true" sets the UPDATE_ROUTE system property, whereas DEBUG is
	// compared ignoring case.
	if("true".equals(updateRoute)){
	    System.setProperty("UPDATE_ROUTE", "true");
	}
	uncPath = getParameter("UNC");
	instruction = getParameter("INSTRUCTION");
	language = getParameter("language");
	debug = "true".equalsIgnoreCase(getParameter("DEBUG"));

	Messages.loadLocale(language);
    }

    public void destroy(){
	if(tunnel != null) tunnel.disconnect();
	super.destroy();
    }

}
