/*
 * Holds one directory-server login configuration and converts it to and from an ACTIVE_DIRECTORY
 * XML element. readElement overwrites the fields from a parsed element's attributes, and
 * writeElement builds a new element from the current fields, leaving out optional attributes that
 * are empty. Setters can change fields between those two calls. The server and realm getters turn
 * null into an empty string.
 */
package com.zaldavex.vps.util.auth;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AdAuthentication {
    /**
     * SIMPLE and GSSAPI are values a caller may pass to setAuthenticationType; nothing in this
     * class checks the stored value against them.
     */
    public static final String SIMPLE = "simple";
    public static final String GSSAPI = "GSSAPI";
    private boolean enabled;
    private String server;
    private int port;
    private String realm;
    private String authenticationType;
    private String domainUrl;
    private boolean autoEnroll;

    public void readElement(Element elem) {
        // Only a case-insensitive "true" enables; a missing attribute yields the empty string and
        // so false.
        this.enabled = "true".equalsIgnoreCase(elem.getAttribute("ENABLED"));
        this.server = elem.getAttribute("SERVER");
        try {
            // A missing or non-numeric PORT makes parseInt throw, and the catch leaves port
            // unchanged: 0 on a new object, which writeElement then omits.
            this.port = Integer.parseInt(elem.getAttribute("PORT"));
        }
        catch (Exception e) {
            // ignore, in case of port missing
        }
        this.realm = elem.getAttribute("REALM");

        this.authenticationType = elem.getAttribute("SECURITY");
        this.domainUrl = elem.getAttribute("DOMAIN_URL");

        this.autoEnroll = "true".equalsIgnoreCase(elem.getAttribute("AUTO_ENROLL"));
    }

    public Element writeElement(Document doc) {
        // Without both a server and a realm no element is produced, so callers must handle null;
        // an element read without SERVER stores "" and writes back as null.
        if (server == null || server.length() == 0 || realm == null || realm.length() == 0) {
            return null;
        }
        Element elem = doc.createElement("ACTIVE_DIRECTORY");
        elem.setAttribute("ENABLED", "" + this.enabled);
        elem.setAttribute("SERVER", this.server);
        // A port of 0 or below counts as unset.
        if (port > 0) {
            elem.setAttribute("PORT", "" + this.port);
        }
        elem.setAttribute("REALM", this.realm);

        if (this.domainUrl != null && this.domainUrl.length() > 0) {
            elem.setAttribute("DOMAIN_URL", this.domainUrl);
        }

        elem.setAttribute("AUTO_ENROLL", "" + this.autoEnroll);
        if (this.authenticationType != null && this.authenticationType.length() > 0) {
            elem.setAttribute("SECURITY", "" + this.authenticationType);
        }
        return elem;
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
        return this.port;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public String getRealm() {
        return this.realm == null ? "" : this.realm;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Returns the value it was given, so the call can be used inline.
     */
    public String setAuthenticationType(String securityType) {
        this.authenticationType = securityType;
        return securityType;
    }

    public String getAuthenticationType() {
        return this.authenticationType;
    }


    public void setAutoEnroll(boolean autoEnroll) {
        this.autoEnroll = autoEnroll;
    }

    public boolean isAutoEnroll() {
        return autoEnroll;
    }

    public String getDomainUrl() {
        return domainUrl;
    }

    public void setDomainUrl(String domainUrl) {
        this.domainUrl = domainUrl;
    }
}
