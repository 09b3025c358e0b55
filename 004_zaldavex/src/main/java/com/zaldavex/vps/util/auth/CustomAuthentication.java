/*
 * Keeps a named, enabled-or-not login configuration whose other settings are free-form name/value
 * pairs, mirrored to and from a CUSTOM XML element. readElement replaces the whole map with the
 * element's attributes, and writeElement writes the two fixed attributes and then every map entry.
 */
package com.zaldavex.vps.util.auth;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class CustomAuthentication {
    private boolean enabled;
    private String name;
    private HashMap<String, String> attributes = new HashMap<String, String>();

    public void readElement(Element elem) {
        this.enabled = "true".equalsIgnoreCase(elem.getAttribute("ENABLED"));
        this.name = elem.getAttribute("NAME");
        // Clearing first ensures attributes from an earlier read don't survive this one.
        this.attributes.clear();
        NamedNodeMap nl = elem.getAttributes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            String name = node.getNodeName();
            String value = node.getNodeValue();
            // ENABLED and NAME have their own fields, so they are kept out of the map.
            if (name.equals("ENABLED") || name.equals("NAME")) continue;
            this.attributes.put(name, value);
        }
    }

    public Element writeElement(Document doc) {
        Element elem = doc.createElement("CUSTOM");
        elem.setAttribute("ENABLED", "" + this.enabled);
        elem.setAttribute("NAME", this.name);

        // Map entries are written after the fixed attributes, so an entry named ENABLED or NAME
        // added through setAttribute replaces them.
        for (Map.Entry<String, String> e : attributes.entrySet()) {
            elem.setAttribute(e.getKey(), e.getValue());
        }

        return elem;
    }


    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }


    public void setAttribute(String attName, String attValue) {
        this.attributes.put(attName, attValue);
    }

    public String getAttribute(String attName) {
        return this.attributes.get(attName);
    }

    /**
     * Returns the live map, not a copy; changes made through it appear in the next writeElement.
     */
    public Map<String, String> getAttributes() {
        return this.attributes;
    }
}
