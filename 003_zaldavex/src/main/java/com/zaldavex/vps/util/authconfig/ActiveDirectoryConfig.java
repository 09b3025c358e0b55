/*
 * Keeps a set of directory-server login settings and copies them between the attributes of an
 * ACTIVE_DIRECTORY XML element and plain fields. load reads the element into the fields, the
 * setters change them in place, and toElement builds a fresh element in a caller-supplied Document
 * from the current values. A load followed by toElement therefore writes the same settings back,
 * minus the optional ones that are unset.
 */
package com.zaldavex.vps.util.authconfig;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ActiveDirectoryConfig {
   /**
    * Mechanism names; nothing in this class compares the security field against them.
    */
   public static final String SIMPLE_MECHANISM           = "simple";
   public static final String GSSAPI_MECHANISM           = "GSSAPI";
   private boolean            enabled;
   private String             server;
   private String             security;
   /**
    * Zero means unset; toElement writes PORT only when the value is above zero.
    */
   private int                port;
   private String             realm;
   private String             domainUrl;
   private boolean            autoEnroll;

 

   public void load(Element activeDirectoryTag) {
      enabled = "true".equalsIgnoreCase(activeDirectoryTag
            .getAttribute("ENABLED"));
      server = activeDirectoryTag.getAttribute("SERVER");
      // A missing or non-numeric PORT throws NumberFormatException, which is caught and ignored,
      // so port keeps its previous value (0 on a new object).
      try {
         port = Integer.parseInt(activeDirectoryTag.getAttribute("PORT"));
      } catch (Exception e) {
      }
      realm = activeDirectoryTag.getAttribute("REALM");
      security = activeDirectoryTag.getAttribute("SECURITY");
      domainUrl = activeDirectoryTag.getAttribute("DOMAIN_URL");
      autoEnroll = "true".equalsIgnoreCase(activeDirectoryTag
            .getAttribute("AUTO_ENROLL"));
   }

   /**
    * Returns null, not an element, when server or realm is null or empty, so callers must check
    * before appending. Optional PORT, DOMAIN_URL and SECURITY are left out when unset; for
    * example, port 0 with an empty domainUrl and security gives only ENABLED, SERVER, REALM and
    * AUTO_ENROLL.
    */
   public Element toElement(Document doc) {
      if (server == null
            || server.length() == 0 || realm == null || realm.length() == 0) {
         return null;
      }
      Element ret = doc.createElement("ACTIVE_DIRECTORY");
      ret.setAttribute("ENABLED", "" + enabled);
      ret.setAttribute("SERVER", server);
      if (port > 0) {
         ret.setAttribute("PORT", "" + port);
      }
      ret.setAttribute("REALM", realm);
      if (domainUrl != null && domainUrl.length() > 0) {
         ret.setAttribute("DOMAIN_URL", domainUrl);
      }
      ret.setAttribute("AUTO_ENROLL", "" + autoEnroll);
      if (security != null && security.length() > 0) {
         ret.setAttribute("SECURITY", "" + security);
      }
      return ret;
   }

   public void setServer(String server) {
      this.server = server;
   }

   /**
    * A null server is reported as an empty string; getDomainUrl and getSecurity return null
    * unchanged.
    */
   public String getServer() {
      return server == null ? "" : server;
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
      return realm == null ? "" : realm;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public boolean isEnabled() {
      return this.enabled;
   }


   /**
    * Returns the value it was given, not the previous one.
    */
   public String setSecurity(String security) {
      this.security = security;
      return security;
   }


   public String getSecurity() {
      return this.security;
   }

   public void setAutoEnroll(boolean autoEnroll) {
      this.autoEnroll = autoEnroll;
   }

   public boolean isAutoEnroll() {
      return this.autoEnroll;

   }

   public String getDomainUrl() {
      return domainUrl;
   }

   public void setDomainUrl(String domainUrl) {
      this.domainUrl = domainUrl;
   }

}
