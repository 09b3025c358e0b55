/*
 * Holds a directory-lookup login configuration: server, port, base DN, the attribute names used
 * for id, mail, certificate and group, and bind credentials. readElement overwrites every field
 * from an LDAP XML element, and writeElement writes them back, leaving out fields that were never
 * set. getPort falls back to 389 when no port is stored, and the server and base DN getters turn
 * null into an empty string.
 */
package com.zaldavex.vps.util.auth;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LdapAuthentication {
    private boolean enabled;
    private String server;
    private int port;
    private String baseDN;
    private String idField;
    private String mailField;
    private String certField;
    private String groupField;
    private String adminName;
    private String password;
    private String changePasswordUrl;

    public void readElement(Element elem) {
        this.enabled = "true".equalsIgnoreCase(elem.getAttribute("ENABLED"));
        this.server = elem.getAttribute("SERVER");
        try {
            // A missing or non-numeric PORT makes parseInt throw, and the catch sets 389 rather
            // than keeping the old value.
            this.port = Integer.parseInt(elem.getAttribute("PORT"));
        }
        catch (Exception e) {
            this.port = 389;
        }
        this.baseDN = elem.getAttribute("BASE_DN");
        // A missing attribute comes back as "", not null, so after readElement every optional
        // field is non-null.
        this.setIdField(elem.getAttribute("ID_FIELD"));
        this.setMailField(elem.getAttribute("MAIL_FIELD"));
        this.setCertField(elem.getAttribute("CERT_FIELD"));
        this.setGroupField(elem.getAttribute("GROUP_FIELD"));
        this.setAdminName(elem.getAttribute("ADMIN_NAME"));
        this.setPassword(elem.getAttribute("PASSWORD"));
        this.changePasswordUrl = elem.getAttribute("CHANGE_PASSWORD_URL");
    }

    public Element writeElement(Document doc) {
        Element elem = doc.createElement("LDAP");
        elem.setAttribute("ENABLED", "" + this.enabled);
        // Server and base DN are written with no emptiness check.
        elem.setAttribute("SERVER", this.server);
        if (this.port > 0) {
            elem.setAttribute("PORT", "" + this.port);
        }
        elem.setAttribute("BASE_DN", this.baseDN);
        // These null checks skip only fields that were never set; after a read, fields from
        // missing attributes are "" and are written back as empty attributes.
        if (this.idField != null) {
            elem.setAttribute("ID_FIELD", this.idField);
        }
        if (this.mailField != null) {
            elem.setAttribute("MAIL_FIELD", this.mailField);
        }
        if (this.certField != null) {
            elem.setAttribute("CERT_FIELD", this.certField);
        }
        if (this.groupField != null) {
            elem.setAttribute("GROUP_FIELD", this.groupField);
        }
        if (this.adminName != null) {
            elem.setAttribute("ADMIN_NAME", this.adminName);
        }
        if (this.password != null) {
            elem.setAttribute("PASSWORD", this.password);
        }
        // Unlike the other optional fields, an empty change-password URL is also left out.
        if (this.changePasswordUrl != null && this.changePasswordUrl.length() > 0) {
            elem.setAttribute("CHANGE_PASSWORD_URL", this.changePasswordUrl);
        }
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

    /**
     * A stored 0 reads as 389, but writeElement checks the raw field and so still omits PORT.
     */
    public int getPort() {
        return this.port == 0 ? 389 : this.port;
    }


    public void setBaseDN(String baseDN) {
        this.baseDN = baseDN;
    }

    public String getBaseDN() {
        return this.baseDN == null ? "" : this.baseDN;
    }

    public String getAdminName() {
        return adminName;
    }

    public void setAdminName(String adminName) {
        this.adminName = adminName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getMailField() {
        return mailField;
    }

    public void setMailField(String mailField) {
        this.mailField = mailField;
    }

    public String getCertField() {
        return certField;
    }

    public void setCertField(String certficateField) {
        this.certField = certficateField;
    }

    public String getGroupField() {
        return groupField;
    }

    public void setGroupField(String groupField) {
        this.groupField = groupField;
    }

    public String getIdField() {
        return idField;
    }

    public void setIdField(String idField) {
        this.idField = idField;
    }

    public String getChangePasswordUrl() {
        return changePasswordUrl;
    }

    public void setChangePasswordUrl(String changePasswordUrl) {
        this.changePasswordUrl = changePasswordUrl;
    }
}
