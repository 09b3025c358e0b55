/*
 * Holds a database login configuration and maps it to and from a DB XML element with an optional
 * child naming an extra authentication step. readElement reads the flag, the URL and the first
 * such child, and writeElement rebuilds the same shape. getUrl supplies a built-in connection URL,
 * chosen by the global DATABASE_TYPE setting, when none is stored.
 */
package com.zaldavex.vps.util.auth;

import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.XmlUtil;

import java.io.File;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DbAuthentication {
    private boolean enabled;
    private String url;
    /**
     * prop is never read from or written to XML; only its setter and getter touch it.
     */
    private Properties prop;
    private String extraAuthType;
    private String extraAuthName;


    public void readElement(Element elem) {
        this.enabled = "true".equalsIgnoreCase(elem.getAttribute("ENABLED"));
        this.url = XmlUtil.getAttribute(elem, "URL");

        // getElementsByTagName searches all descendants and only the first match is used; with no
        // match the extra fields keep their previous values.
        NodeList nl = elem.getElementsByTagName("EXTRA_AUTHENITICATION");
        if (nl.getLength() > 0) {
            Element ee = (Element) nl.item(0);
            this.extraAuthType = XmlUtil.getAttribute(ee, "TYPE");
            this.extraAuthName = XmlUtil.getAttribute(ee, "AUTH_NAME");
        }
    }

    public Element writeElement(Document doc) {
        Element elem = doc.createElement("DB");
        elem.setAttribute("ENABLED", "" + this.enabled);
        // A null url is left out, but an empty one is still written.
        if (this.url != null) {
            elem.setAttribute("URL", this.url);
        }
        // The child is written only when both type and name are set; having just one drops both.
        if (this.extraAuthType != null && this.extraAuthName != null) {
            Element ee = doc.createElement("EXTRA_AUTHENITICATION");
            ee.setAttribute("TYPE", this.extraAuthType);
            ee.setAttribute("AUTH_NAME", this.extraAuthName);
            elem.appendChild(ee);
        }
        return elem;
    }


    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Same as getUrl(true), so the default is applied.
     */
    public String getUrl() {
        return this.getUrl(true);
    }

    /**
     * When applyDefault is true and url is null or empty, a default is returned for MYSQL, HSQL or
     * HSQL_SERVER. For HSQL the file path is built under the catalina.home system property, e.g.
     * home "/opt/t" gives "jdbc:hsqldb:file:/opt/t/data/db/vpsdb/;ifexists=false". For any other
     * type, or when applyDefault is false, the stored url is returned as is, possibly null or
     * empty.
     */
    public String getUrl(boolean applyDefault) {
        if ((this.url == null || this.url.length() == 0) && applyDefault) {
            if ("MYSQL".equals(VPSConfig.getAttribute("DATABASE_TYPE"))) {
                return "jdbc:mysql://localhost:3306/vpsdb?user=root&password=DB_PASSWORD_PLACEHOLDER&autoReconnect=true";
            }
            if ("HSQL".equals(VPSConfig.getAttribute("DATABASE_TYPE"))) {
                return "jdbc:hsqldb:file:" + System.getProperty("catalina.home") + File.separator + "data" + File.separator + "db" + File.separator + "vpsdb" + File.separator + ";ifexists=false";
            }
            if ("HSQL_SERVER".equals(VPSConfig.getAttribute("DATABASE_TYPE"))) {
                return "jdbc:hsqldb:hsql://localhost:4822/vpsdb";
            }
        }
        return this.url;
    }

    public void setProp(Properties prop) {
        this.prop = prop;
    }

    public Properties getProp() {
        return this.prop;
    }

    public void setExtraAuthType(String extraAuthType) {
        this.extraAuthType = extraAuthType;
    }

    public String getExtraAuthType() {
        return this.extraAuthType;
    }

    public void setExtraAuthName(String extraAuthName) {
        this.extraAuthName = extraAuthName;
    }

    public String getExtraAuthName() {
        return this.extraAuthName;
    }
}
