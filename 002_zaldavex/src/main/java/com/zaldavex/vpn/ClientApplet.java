package com.zaldavex.vpn;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.io.IOException;
import java.net.URL;

public class ClientApplet extends Applet {
    private BorderLayout layout = new BorderLayout();
    private StatusPanel statusPanel = new StatusPanel();
    private PortMappingSession session;

    public void init() {
        // Get applet parameters
        URL serverUrl = getCodeBase();
        if (serverUrl.getProtocol().equals("file")) {
            try {
                serverUrl = new URL("http://localhost");
            } catch (IOException e) {
                // Ignore
            }
        }
        String listeners = getParameter("LISTENERS");
        String connection = getParameter("CONNECTION");
        String hostName = getParameter("HOST_NAME");
        String appName = getParameter("APP_NAME");
        getParameter("INSTRUCTION");
        String language = getParameter("language");
        boolean debug = "true".equalsIgnoreCase(getParameter("DEBUG"));

        if (listeners==null) {
            System.out.println("LISTENERS is null");
            return;
        }

        if (connection==null) {
            System.out.println("CONNECTION is null");
            return;
        }

        if (hostName==null) {
            System.out.println("HOST_NAME is null");
            return;
        }

        // Select the localized messages
        Messages.setLanguage(language);

        session = new PortMappingSession(serverUrl, listeners, connection, hostName, debug);

        statusPanel.setCaption(appName);
        setLayout(layout);
        add(statusPanel, BorderLayout.CENTER);

        // Start the port mapping and show its result
        try {
            String result = session.startMapping();
            statusPanel.setStatus(Messages.messageText12);
            statusPanel.setLog(result);
        } catch (Exception e) {
            statusPanel.setStatus(e.getMessage());
        }
    }

    public void start() {
        validate();
    }

    // Stop all listener threads and stop processing
    public void destroy() {
        if (session!=null)
            session.stopMapping();

        super.destroy();
    }
}
