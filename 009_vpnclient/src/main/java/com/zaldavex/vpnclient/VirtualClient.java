/*
 * An applet that reads its forwarding settings from page parameters, starts a VpnManager that maps
 * local ports on a loopback address through the tunnel, and shows the result in a StatusPanel. If
 * LISTENERS, CONNECTION or HOST_NAME is missing, init returns before it creates the manager or
 * adds the panel. After a successful connect, it calls a JavaScript function on the page with the
 * pipe-separated local and remote address lists.
 */
package com.zaldavex.vpnclient;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.io.IOException;
import java.net.URL;

public class VirtualClient extends Applet {
    private BorderLayout layout = new BorderLayout();
    private StatusPanel statusPanel = new StatusPanel();
    private VpnManager session;

    public void init() 
    {
	URL codeBase = getCodeBase();
	// A page loaded from a file has no server to tunnel through, so HTTP on localhost becomes the
	// base URL.
	if("file".equals(codeBase.getProtocol())){
	    try{
		codeBase = new URL("http://localhost");
	    }catch(IOException ioe){

	    }
	}

	String listeners = getParameter("LISTENERS");
	String connection = getParameter("CONNECTION");
	String hostName = getParameter("HOST_NAME");
	String appName = getParameter("APP_NAME");
	String instruction = getParameter("INSTRUCTION");
	String language = getParameter("language");
	boolean debug = "true".equalsIgnoreCase(getParameter("DEBUG"));

	if(listeners == null){
	    System.out.println("LISTENERS is null");
	    return;
	}
	if(connection == null){
	    System.out.println("CONNECTION is null");
	    return;
	}
	if(hostName == null){
	    System.out.println("HOST_NAME is null");
	    return;
	}

	Messages.loadLocale(language);

	session = new VpnManager(codeBase, listeners, connection, hostName, debug);
	statusPanel.setAppName(appName);

        setLayout(layout);
        add(statusPanel, BorderLayout.CENTER);

	try{
	    String msg = session.connect();
	    statusPanel.setStatus(Messages.virtualServerStarted);
	    statusPanel.setDetails(msg);

	    /* Invoke javascript method to show such info on web page. */
	    getAppletContext().showDocument(new URL("javascript:openBandUrl(\"" + session.getLocalAddresses() + "\",\"" + session.getRemoteAddresses() + "\")"));
	}catch(Exception e){
	    // Any failure, including no address binding every port or the server not answering, shows
	    // only the exception message.
	    statusPanel.setStatus(e.getMessage());
	}
    }

    public void start() {
        validate();
    }


    public void destroy(){
	// session is null when init returned early because a parameter was missing.
	if(session != null) session.disconnect();
	super.destroy();
    }

}
