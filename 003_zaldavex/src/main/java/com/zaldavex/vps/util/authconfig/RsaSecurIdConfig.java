/*
 * Holds a single enabled flag, read from an element's ENABLED attribute and written back as an
 * RSA_SECUR_ID element.
 */
package com.zaldavex.vps.util.authconfig;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RsaSecurIdConfig {

   private boolean enabled;

   public void load(Element RsaTag) {
      enabled = "true".equalsIgnoreCase(RsaTag.getAttribute("ENABLED"));
   }
   
   /**
    * Returns null when disabled, so a disabled setting produces no element and callers must check
    * for null.
    */
   public Element toElement(Document doc) {
      if (!enabled) {
         return null;
      }
      Element ret = doc.createElement("RSA_SECUR_ID");
      ret.setAttribute("ENABLED", "" + enabled);
      return ret;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public boolean isEnabled() {
      return enabled;
   }
}
