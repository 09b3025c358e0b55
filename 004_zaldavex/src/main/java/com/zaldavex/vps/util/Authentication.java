/*
 * Holds the authentication settings read from an AUTHENTICATION configuration element and writes
 * them back to XML. The constructor accepts two layouts. If a non-empty TYPE attribute is present,
 * pipe-separated tokens enable methods and the SERVER, REALM and PORT elements configure the AD
 * method. Without TYPE, each known child element is handed to its method object's readElement.
 * isEnabled answers per-method queries by name, and getElement serialises the current state
 * through each method object's writeElement.
 */
package com.zaldavex.vps.util;

import com.zaldavex.vps.util.auth.AdAuthentication;
import com.zaldavex.vps.util.auth.CustomAuthentication;
import com.zaldavex.vps.util.auth.DbAuthentication;
import com.zaldavex.vps.util.auth.LdapAuthentication;
import com.zaldavex.vps.util.auth.RadiusAuthentication;
import com.zaldavex.vps.util.auth.SecurIdAuthentication;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Authentication {
	public static final String DB = "DB";
	public static final String ACTIVE_DIRECTORY = "ACTIVE_DIRECTORY";
	public static final String LDAP = "LDAP";
	public static final String RADIUS = "RADIUS";
	public static final String RSA_SECUR_ID = "RSA_SECUR_ID";
	public static final String CELL_PHONE = "CELL_PHONE";
	public static final String HARDWARE_BINDING = "HARDWARE_BINDING";
	public static final String CUSTOM = "CUSTOM";
	
	private DbAuthentication db;
	private AdAuthentication ad;
	private LdapAuthentication ldap;
	private RadiusAuthentication radius;
	private SecurIdAuthentication securId;
	private CustomAuthentication custom;
	
	/**
	 * Cell-phone and hardware-binding are kept only as flags here, not as method objects, and only
	 * the child-element layout ever sets them.
	 */
	private boolean cellPhoneEnabled; 
	private boolean hardwareBindingEnabled; 
	
	public Authentication(Element element) {
		db = new DbAuthentication();
		ad = new AdAuthentication();
		ldap = new LdapAuthentication();
		radius = new RadiusAuthentication();
		securId = new SecurIdAuthentication();
		custom = new CustomAuthentication();
		
		
		// getAttribute returns an empty string for a missing attribute, so the length check sends
		// that case to the child-element layout.
		String type = element.getAttribute("TYPE");
		if (null != type && type.length() > 0) {
			// With TYPE equal to AD_WITH_DB no method is enabled here, but the SERVER, REALM and
			// PORT values below are still read.
			if (!"AD_WITH_DB".equals(type)) {
				// For example, "DB|RSA_SECUR_ID" gives ["DB", "RSA_SECUR_ID"], which enables db
				// and securId. Matching is case-sensitive, and LDAP, RADIUS and CUSTOM tokens are
				// not recognised in this layout.
				String[] types = type.split("\\|");

				for (int i = 0; i < types.length; i++) {
					if ("DB".equals(types[i])) {
						db.setEnabled(true);
					}
					if (ACTIVE_DIRECTORY.equals(types[i])) {
						ad.setEnabled(true);
					}
					if (RSA_SECUR_ID.equals(types[i])) {
						securId.setEnabled(true);
					}
				}
			}
			
			// Reading Active Directory Authentications
			NodeList serverNodeList = element.getElementsByTagName("SERVER");
			// getElementsByTagName searches every descendant, not only direct children, and only
			// the first SERVER match is used.
			if (serverNodeList.getLength() > 0) {
				String server = VPSConfig.getTextNode((Element) serverNodeList.item(0));
				ad.setServer(server);
			}
			
			// Reading Active Directory Authentications
			NodeList realmNodeList = element.getElementsByTagName("REALM");
			if (realmNodeList.getLength() > 0) {
				String realm = VPSConfig.getTextNode((Element) realmNodeList.item(0));
				ad.setRealm(realm);
			}
			
			NodeList portNodeList = element.getElementsByTagName("PORT");
			if (portNodeList.getLength() > 0) {
				// A PORT value that is not numeric throws NumberFormatException out of the
				// constructor.
				String tmp = VPSConfig.getTextNode((Element) portNodeList.item(0));
				if (tmp != null)
					ad.setPort(Integer.parseInt(tmp));
			}
		
		} else {
				// Child-element layout: each recognised child is handed to its method object,
				// which parses its own attributes.
				NodeList nodes = element.getChildNodes();
				Node node;
				String nodeName;
				Element childElement;
				
				for (int i = 0; i < nodes.getLength(); i++) {
					node = nodes.item(i);
					
					// Whitespace text nodes and comments are skipped, and unknown element names
					// are ignored. A repeated element name is read again into the same object.
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						childElement = (Element)node;
						nodeName = node.getNodeName();
						if (DB.equals(nodeName)) {
							db.readElement(childElement);
						} else if (ACTIVE_DIRECTORY.equals(nodeName)) {
							ad.readElement(childElement);
						} else if (LDAP.equals(nodeName)) {
							ldap.readElement(childElement);
						} else if (RADIUS.equals(nodeName)) {
							radius.readElement(childElement);
						} else if (RSA_SECUR_ID.equals(nodeName)) {	
							securId.readElement(childElement);
						} else if (CUSTOM.equals(nodeName)) {
							custom.readElement(childElement);
						} else if (CELL_PHONE.equals(nodeName)) {
							// A missing ENABLED attribute reads as an empty string and so gives
							// false; any casing of "true" gives true.
							cellPhoneEnabled = "true".equalsIgnoreCase(childElement.getAttribute("ENABLED"));
						} else if (HARDWARE_BINDING.equals(nodeName)) {
							hardwareBindingEnabled = "true".equalsIgnoreCase(childElement.getAttribute("ENABLED"));
						}
					}
				}
		}
	}
	
	/**
	 * Lookup is case-insensitive, unlike the TYPE tokens in the constructor, and an unknown or
	 * null type returns false.
	 */
	public boolean isEnabled(String type) {
		if (DB.equalsIgnoreCase(type)) {
			return db.isEnabled(); 
		} else if (ACTIVE_DIRECTORY.equalsIgnoreCase(type)) {
			return ad.isEnabled(); 
		} else if (LDAP.equalsIgnoreCase(type)) {
			return ldap.isEnabled(); 
		} else if (RADIUS.equalsIgnoreCase(type)) {
			return radius.isEnabled(); 
		} else if (RSA_SECUR_ID.equalsIgnoreCase(type)) {
			return securId.isEnabled(); 
		} else if (CUSTOM.equalsIgnoreCase(type)) {
			return custom.isEnabled(); 
		} else if (CELL_PHONE.equalsIgnoreCase(type)) {
			return cellPhoneEnabled; 
		} else if (HARDWARE_BINDING.equalsIgnoreCase(type)) {
			return hardwareBindingEnabled; 
		}
		return false;
	}
	
    /**
     * Always produces the child-element layout, never the TYPE attribute form, so a config read
     * with TYPE is written back in the other shape.
     */
    public Element getElement(Document configDoc) {
        Element authenticationNode = configDoc.createElement("AUTHENTICATION");

        // A null result means that method has nothing to write and is left out. Each written child
        // is preceded by a newline-and-two-tabs text node for indentation.
        Element nd = db.writeElement(configDoc);
        if (nd != null) {
            authenticationNode.appendChild(configDoc.createTextNode("\n\t\t"));
            authenticationNode.appendChild(nd);
        }

        nd = ad.writeElement(configDoc);
        if (nd != null) {
            authenticationNode.appendChild(configDoc.createTextNode("\n\t\t"));        	
            authenticationNode.appendChild(nd);
        }

        nd = ldap.writeElement(configDoc);
        if (nd != null) {
            authenticationNode.appendChild(configDoc.createTextNode("\n\t\t"));        	
            authenticationNode.appendChild(nd);
        }

        nd = radius.writeElement(configDoc);
        if (nd != null) {
            authenticationNode.appendChild(configDoc.createTextNode("\n\t\t"));        	
            authenticationNode.appendChild(nd);
        }

        nd = securId.writeElement(configDoc);
        if (nd != null) {
            authenticationNode.appendChild(configDoc.createTextNode("\n\t\t"));        	
            authenticationNode.appendChild(nd);
        }

        nd = custom.writeElement(configDoc);
        if (nd != null) {
            authenticationNode.appendChild(configDoc.createTextNode("\n\t\t"));        	
            authenticationNode.appendChild(nd);
        }

        // Only a true flag is written. An absent element reads back as false, so the flags survive
        // a write and reread unchanged.
        if (cellPhoneEnabled) {
	        nd = configDoc.createElement(CELL_PHONE);
	        nd.setAttribute("ENABLED", "" + cellPhoneEnabled);
	        authenticationNode.appendChild(configDoc.createTextNode("\n\t\t"));        	
	        authenticationNode.appendChild(nd);
        }
        if (hardwareBindingEnabled) {
	        nd = configDoc.createElement(HARDWARE_BINDING);
	        nd.setAttribute("ENABLED", "" + hardwareBindingEnabled);
	        authenticationNode.appendChild(configDoc.createTextNode("\n\t\t"));        	
	        authenticationNode.appendChild(nd);
        }
        // Final indentation, so the closing tag sits one tab in.
        authenticationNode.appendChild(configDoc.createTextNode("\n\t"));        	
        
        return authenticationNode;
    }
	
	/**
	 * The setters accept null, after which isEnabled and getElement throw NullPointerException for
	 * that method.
	 */
	public void setDb(DbAuthentication db) {
		this.db = db;
	}

	public DbAuthentication getDb() {
		return db;
	}

	public void setAd(AdAuthentication ad) {
		this.ad = ad;
	}

	public AdAuthentication getAd() {
		return ad;
	}

	public void setLdap(LdapAuthentication ldap) {
		this.ldap = ldap;
	}

	public LdapAuthentication getLdap() {
		return ldap;
	}

	public void setRadius(RadiusAuthentication radius) {
		this.radius = radius;
	}

	public RadiusAuthentication getRadius() {
		return radius;
	}

	public void setSecurId(SecurIdAuthentication securId) {
		this.securId = securId;
	}

	public SecurIdAuthentication getSecurId() {
		return securId;
	}

	public void setCustom(CustomAuthentication custom) {
		this.custom = custom;
	}

	public CustomAuthentication getCustom() {
		return custom;
	}

	public void setCellPhoneEnabled(boolean cellPhoneEnabled) {
		this.cellPhoneEnabled = cellPhoneEnabled;
	}

	public boolean isCellPhoneEnabled() {
		return cellPhoneEnabled;
	}

	public void setHardwareBindingEnabled(boolean hardwareBindingEnabled) {
		this.hardwareBindingEnabled = hardwareBindingEnabled;
	}

	public boolean isHardwareBindingEnabled() {
		return hardwareBindingEnabled;
	}
	
}
