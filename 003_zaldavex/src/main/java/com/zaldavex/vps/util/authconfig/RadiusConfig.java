/*
 * Holds RADIUS server settings (server, port, shared secret and authentication method) and moves
 * them between a RADIUS XML element and fields. load reads the attributes, toElement writes every
 * field back without skipping any, and the getters fill in defaults for unset values.
 */
package com.zaldavex.vps.util.authconfig;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RadiusConfig {
   private boolean    enabled;
   private String                server;
   private int                    port;
   private String                sharedSecret;
   private String                authenticationMethod;

   

   public void load(Element radiusTag) {
      enabled = "true".equalsIgnoreCase(radiusTag.getAttribute("ENABLED"));
      server = radiusTag.getAttribute("SERVER");
      // A missing or non-numeric PORT falls back to 1812.
      try {
         port = Integer.parseInt(radiusTag.getAttribute("PORT"));  
      } catch (Exception e) {
         port = 1812;
      }
      sharedSecret = radiusTag.getAttribute("SHARED_SECRET");
      authenticationMethod = radiusTag.getAttribute("AUTHENTICATION_METHOD");      
   }
   
   public Element toElement(Document doc) {      
      Element ret = doc.createElement("RADIUS");
      ret.setAttribute("ENABLED", "" + enabled);
      // Every attribute is written unconditionally, including PORT when its value is 0.
      ret.setAttribute("SERVER", server);
      ret.setAttribute("PORT", "" + port);
      ret.setAttribute("SHARED_SECRET", sharedSecret);
      ret.setAttribute("AUTHENTICATION_METHOD", authenticationMethod);      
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

   public String getServer() {
      return server == null ? "" :server;
   }

   public void setPort(int port) {
      this.port = port;      
   }

   public int getPort() {
      return this.port == 0 ? 1812 : this.port;
   }

   public void setSharedSecret(String sharedSecret) {
      this.sharedSecret = sharedSecret;
   }

   public String getSharedSecret() {
      return this.sharedSecret == null ? "" : this.sharedSecret;
   }

   public void setAuthenticationMethod(String authenticationMethod) {   
      this.authenticationMethod = authenticationMethod;
   }

   /**
    * PAP is returned only for null. After load the method is never null, because a missing DOM
    * attribute reads as an empty string, so PAP applies only before any load or after
    * setAuthenticationMethod(null).
    */
   public String getAuthenticationMethod() {   
      return this.authenticationMethod == null ? "PAP" : this.authenticationMethod;
   }
   
}
