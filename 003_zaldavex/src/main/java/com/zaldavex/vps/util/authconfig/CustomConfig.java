/*
 * Holds a named set of free-form settings taken from whatever attributes an XML element carries
 * and writes them back as a CUSTOM element. load copies every attribute except ENABLED into the
 * attributes map, putAttribute and getAttribute edit that map, and toElement writes enabled, name
 * and then every map entry.
 */
package com.zaldavex.vps.util.authconfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class CustomConfig {
   private boolean  enabled;
   private String        name;
   /**
    * Keys and values are both Strings; getAttributes returns this live map, so changes made
    * through it show up in toElement.
    */
   private HashMap attributes = new HashMap();

   

   public void load(Element ldapTag) {
      this.enabled = "true".equalsIgnoreCase(ldapTag.getAttribute("ENABLED"));
      this.name = ldapTag.getAttribute("NAME");
      // Cleared first so attributes from an earlier load do not survive into this one.
      attributes.clear();
      NamedNodeMap attrs = ldapTag.getAttributes();
      for (int i = 0; i < attrs.getLength(); i++) {
         Node attNode = (Node) attrs.item(i);
         String attName = attNode.getNodeName();
         String attVal = attNode.getNodeValue();
         // NAME is not skipped, so it is stored in the map as well as in the name field.
         if (attName.equals("ENABLED") || attName.equals("ENABLED")) { continue; }
         this.attributes.put(attName, attVal);
      }
   }

   public Element toElement(Document doc) {
      Element ret = doc.createElement("CUSTOM");
      ret.setAttribute("ENABLED", "" + enabled);
      ret.setAttribute("NAME", name);
      // Map entries are written after NAME, so a NAME entry in the map replaces the value set from
      // the name field.
      for (Iterator iterator = attributes.entrySet().iterator(); iterator
            .hasNext();) {
         Map.Entry entry = (Map.Entry) iterator.next();
         ret.setAttribute((String) entry.getKey(), ((String) entry.getValue()));
      }
      return ret;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public boolean isEnabled() {
      return enabled;
   }


   public void setName(String name) {
      this.name = name;
   }

   public String getName() {
      return name;
   }


   public void putAttribute(String name, String value) {
      this.attributes.put(name, value);
   }

   public String getAttribute(String name) {
      return (String)this.attributes.get(name);
   }

   public Map getAttributes() {
      return this.attributes;
   }
}
