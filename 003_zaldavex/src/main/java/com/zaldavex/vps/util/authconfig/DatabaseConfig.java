/*
 * Holds database login settings: an enabled flag, a connection URL, and an optional
 * extra-authentication type and name. load fills them from the element's child text, and toElement
 * writes them as attributes of a DB element. getUrl falls back to a built-in JDBC URL, chosen from
 * the DATABASE_TYPE system setting, when no URL is stored.
 */
package com.zaldavex.vps.util.authconfig;

import com.zaldavex.vps.util.SystemConfig;
import com.zaldavex.vps.util.XmlUtil;

import java.io.File;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DatabaseConfig{
   private boolean    enabled;
   private String     url;
   private Properties properties;
   private String     extraAuthType;
   private String     extraAuthName;

   
   public void load(Element ldapTag) {
      enabled    = "true".equalsIgnoreCase(ldapTag.getAttribute("ENABLED"));
      // XmlUtil.getElementText reads a child element's text, not an attribute.
      url = XmlUtil.getElementText(ldapTag, "URL");

      NodeList extrateAuthenticationTagList = ldapTag
            .getElementsByTagName("EXTRA_AUTHENITICATION");
      // Only the first extra-authentication child is read; when there is none, the previous type
      // and name are kept.
      if (extrateAuthenticationTagList.getLength() > 0) {
         Element extraAuthenticationTag = (Element) extrateAuthenticationTagList
               .item(0);
         this.extraAuthType = XmlUtil.getElementText(extraAuthenticationTag,
               "TYPE");
         extraAuthName = XmlUtil.getElementText(extraAuthenticationTag,
               "AUTH_NAME");

      }
   }

   public Element toElement(Document doc) {
      Element ret = doc.createElement("DB");
      ret.setAttribute("ENABLED", "" + enabled);
      if (url != null)    ret.setAttribute("URL", url);

      // The child element is added only when both type and name are set; either one alone is not
      // written.
      if (extraAuthType != null && extraAuthName != null) {
         Element extraAuthenticationTag = doc
               .createElement("EXTRA_AUTHENITICATION");
         extraAuthenticationTag.setAttribute("TYPE", extraAuthType);
         extraAuthenticationTag.setAttribute("AUTH_NAME", extraAuthName);
         ret.appendChild(extraAuthenticationTag);
      }

      return ret;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public boolean isEnabled() {
      return enabled;
   }

   public void setUrl(String url) {
      this.url = url;
   }

   /**
    * Same as resolveUrl(true), so callers get a built-in URL instead of an empty one whenever
    * DATABASE_TYPE is one of the three known values.
    */
   public String getUrl() {
      return resolveUrl(true);
   }

   /**
    * With resolveDefalultUrl false, or with a non-empty stored url, returns the stored value
    * unchanged. Otherwise it picks a default by DATABASE_TYPE: MYSQL gives a localhost URL on port
    * 3306, HSQL a file database under catalina.home/data/db/vpsdb, and HSQL_SERVER localhost port
    * 4822. Any other type falls through and returns the stored null or empty url.
    */
   public String resolveUrl(boolean resolveDefalultUrl) {
      if ((this.url == null || this.url.length() == 0) && resolveDefalultUrl) {
         if ("MYSQL".equals(SystemConfig.getSetting("DATABASE_TYPE"))) {
            return "jdbc:mysql://localhost:3306/vpsdb?user=root&password=DB_PASSWORD_PLACEHOLDER&autoReconnect=true";

         } else if ("HSQL".equals(SystemConfig.getSetting("DATABASE_TYPE"))) {
            return "jdbc:hsqldb:file:" + System.getProperty("catalina.home")
                  + File.separator + "data" + File.separator + "db" + File.separator
                  + "vpsdb" + File.separator + ";ifexists=false";
         } else if ("HSQL_SERVER".equals(SystemConfig.getSetting("DATABASE_TYPE"))) {
            return "jdbc:hsqldb:hsql://localhost:4822/vpsdb";
         }
      }
      return this.url;
   }
   public void setProperties(Properties properties) {
      this.properties = properties;
   }

   public Properties getProperties() {
      return this.properties;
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
