/*
 * Keeps one enabled flag mapped to and from an XML element; writeElement returns null when
 * disabled, so callers must skip null.
 */
package com.zaldavex.vps.util.auth;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SecurIdAuthentication {
   private boolean enabled;

    public void readElement(Element elem) {
        this.enabled = "true".equalsIgnoreCase(elem.getAttribute("ENABLED"));
    }

    public Element writeElement(Document doc) {
        if(this.enabled) {
            Element elem = doc.createElement("RSA_SECUR_ID");
            elem.setAttribute("ENABLED", "" + this.enabled);
            return elem;
         }
        return null;   
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
