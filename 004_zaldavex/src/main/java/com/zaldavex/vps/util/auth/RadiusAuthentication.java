/*
 * Holds a RADIUS login configuration (server, port, shared secret and method) and maps it to and
 * from a RADIUS XML element. readElement overwrites all fields, falling back to port 1812 when
 * PORT cannot be parsed. writeElement writes every field unconditionally. Getters substitute
 * defaults for unset values.
 */
package com.zaldavex.vps.util.auth;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RadiusAuthentication {
    private boolean enabled;
    private String server;
    private int port;
    private String sharedSecret;
    private String authMethod;

    public void readElement(Element elem) {
        this.enabled = "true".equalsIgnoreCase(elem.getAttribute("ENABLED"));
        this.server = elem.getAttribute("SERVER");
        try {
            // Any parse failure, including a missing attribute, sets 1812.
            this.port = Integer.parseInt(elem.getAttribute("PORT"));
        }
        catch (Exception e) {
            this.port = 1812;
        }
        this.sharedSecret = elem.getAttribute("SHARED_SECRET");
        this.authMethod = elem.getAttribute("AUTHENTICATION_METHOD");
    }

    public Element writeElement(Document doc) {
        Element elem = doc.createElement("RADIUS");
        elem.setAttribute("ENABLED", "" + this.enabled);
        elem.setAttribute("SERVER", this.server);
        // The raw field is written, so a port set to 0 appears as "0" even though getPort reports
        // 1812.
        elem.setAttribute("PORT", "" + this.port);
        elem.setAttribute("SHARED_SECRET", this.sharedSecret);
        elem.setAttribute("AUTHENTICATION_METHOD", this.authMethod);
        return elem;
    }


    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getServer() {
        return this.server == null ? "" : this.server;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        // Only 0 maps to 1812; a negative port is returned unchanged.
        return this.port == 0 ? 1812 : this.port;
    }

    public void setSharedSecret(String sharedSecret) {
        this.sharedSecret = sharedSecret;
    }

    public String getSharedSecret() {
        return this.sharedSecret == null ? "" : this.sharedSecret;
    }

    public void setAuthMethod(String authMethod) {
        this.authMethod = authMethod;
    }

    public String getAuthMethod() {
        // Only null becomes "PAP"; an empty string read from a missing attribute is returned as
        // "".
        return this.authMethod == null ? "PAP" : this.authMethod;
    }
}
