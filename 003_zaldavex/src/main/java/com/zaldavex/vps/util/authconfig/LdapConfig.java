/*
 * Holds directory-lookup settings (server, port, base DN, several field names, an admin name and
 * password, and a password-change URL) and copies them between an LDAP XML element and fields.
 * load reads every attribute, the setters edit the fields, and toElement writes a new element that
 * leaves out unset optional values. Port 389 is the fallback both when parsing fails and when the
 * stored port is 0.
 */
package com.zaldavex.vps.util.authconfig;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LdapConfig {
   private boolean     enabled;
   private String      server;
   private int         port;
   private String      baseDn;
   private String        idField;
   private String                adminName;
   private String                password;
   private String                mailField;
   private String                certField;
   private String                groupField;
   private String                changePasswordUrl;

   public void load(Element ldapTag) {
      // A missing DOM attribute reads as an empty string, not null, so after load every string
      // field is non-null. The null checks in toElement only matter for values set through
      // setters.
      enabled    = "true".equalsIgnoreCase(ldapTag.getAttribute("ENABLED"));
      server = ldapTag.getAttribute("SERVER");
      try {
         // A missing or unparsable PORT raises an exception and sets 389; for example, PORT="abc"
         // gives 389.
         port = Integer.parseInt(ldapTag.getAttribute("PORT"));
      } catch (Exception e) {
         port = 389;
      }
      baseDn = ldapTag.getAttribute("BASE_DN");
      // These setters only assign, so going through them here gives the same result as direct
      // assignment.
      this.setIdField(ldapTag.getAttribute("ID_FIELD"));
      this.setMailField(ldapTag.getAttribute("MAIL_FIELD"));
      this.setCertField(ldapTag.getAttribute("CERT_FIELD"));
      this.setGroupField(ldapTag.getAttribute("GROUP_FIELD"));
      this.setAdminName(ldapTag.getAttribute("ADMIN_NAME"));
      this.setPassword(ldapTag.getAttribute("PASSWORD"));
      this.changePasswordUrl = ldapTag.getAttribute("CHANGE_PASSWORD_URL");
   }

   public Element toElement(Document doc) {
      Element ret = doc.createElement("LDAP");
      ret.setAttribute("ENABLED", "" + enabled);

      ret.setAttribute("SERVER", server);
      // A port of 0, reachable only through setPort, leaves PORT out, while getPort still reports
      // 389 for it.
      if (port > 0)
         ret.setAttribute("PORT", "" + port);
      ret.setAttribute("BASE_DN", baseDn);
      // Null optional fields are skipped but empty ones are still written, unlike
      // CHANGE_PASSWORD_URL, which also has to be non-empty.
      if (this.idField != null) {
         ret.setAttribute("ID_FIELD", idField);
      }
      if (this.mailField != null) {
         ret.setAttribute("MAIL_FIELD", mailField);
      }
      if (this.certField != null) {
         ret.setAttribute("CERT_FIELD", certField);
      }
      if (this.groupField != null) {
         ret.setAttribute("GROUP_FIELD", this.groupField);
      }
      if (this.adminName != null) {
         ret.setAttribute("ADMIN_NAME", this.adminName);
      }
      if (this.password != null) {
         ret.setAttribute("PASSWORD", this.password);
      }
      if (this.changePasswordUrl != null && this.changePasswordUrl.length() > 0) {
         ret.setAttribute("CHANGE_PASSWORD_URL", changePasswordUrl);
      }      
      return ret;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public boolean isEnabled() {
      return enabled;
   }

   public void setServer(String server) {
      this.server = server;
   }

   /**
    * Null server and base DN are reported as empty strings; the other string getters return null
    * as stored.
    */
   public String getServer() {
      return server == null ? "" : server;
   }

   public void setPort(int port) {
      this.port = port;
   }

   public int getPort() {
      return this.port == 0 ? 389 : this.port;
   }

   public void setBaseDn(String baseDn) {
      this.baseDn = baseDn;
   }

   public String getBaseDn() {
      return this.baseDn == null ? "" : this.baseDn;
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

   public void setCertField(String certField) {
      this.certField = certField;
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
