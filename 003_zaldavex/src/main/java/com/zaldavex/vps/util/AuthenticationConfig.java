/*
 * Holds the settings of every supported authentication method, filled from an AUTHENTICATION
 * element and written back as one. The constructor accepts two layouts. In one, each child element
 * is named by a type constant and handed to that method's config object. In the other, a TYPE
 * attribute's pipe-separated tokens switch methods on, and SERVER, REALM and PORT feed the Active
 * Directory config. toXmlElement always emits the child-element layout, so a legacy element that
 * is read in comes out in the newer form. isTypeEnabled answers from the same objects and flags
 * that the accessors expose.
 */
package com.zaldavex.vps.util;

import com.zaldavex.vps.util.authconfig.ActiveDirectoryConfig;
import com.zaldavex.vps.util.authconfig.CustomConfig;
import com.zaldavex.vps.util.DbAuthConfig;
import com.zaldavex.vps.util.authconfig.LdapConfig;
import com.zaldavex.vps.util.authconfig.RadiusConfig;
import com.zaldavex.vps.util.authconfig.RsaSecurIdConfig;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class wraps the configuration settings for the supported authentication methods, read from and
 * written to an AUTHENTICATION element.
 */
public class AuthenticationConfig {

	/**
	 * Each constant is both the child element name read and written for that method and a name
	 * accepted by isTypeEnabled; only DB, ACTIVE_DIRECTORY and RSA_SECUR_ID are also recognised as
	 * legacy TYPE tokens.
	 */
	public static final String typeDb = "DB";
	public static final String typeActiveDirectory = "ACTIVE_DIRECTORY";
	public static final String typeLdap = "LDAP";
	public static final String typeRadius = "RADIUS";
	public static final String typeRsaSecurId = "RSA_SECUR_ID";
	public static final String typeCellPhone = "CELL_PHONE";
	public static final String typeHardwareBinding = "HARDWARE_BINDING";
	public static final String typeCustom = "CUSTOM";
	
	private DbAuthConfig dbConfig;
	private ActiveDirectoryConfig adConfig;
	private LdapConfig ldapConfig;
	private RadiusConfig radiusConfig;
	private RsaSecurIdConfig rsaConfig;
	private CustomConfig customConfig;
	/**
	 * Cell phone and hardware binding have no settings object, only these flags, which start as
	 * false.
	 */
	private boolean cellPhoneEnabled;
	private boolean hardwareBindingEnabled;
	
	public AuthenticationConfig(Element element) {
		
		// All six config objects are created before any parsing, so each getter returns an object
		// even for methods the element never mentions.
		adConfig = new ActiveDirectoryConfig();
		dbConfig = new DbAuthConfig();
		ldapConfig = new LdapConfig();
		radiusConfig = new RadiusConfig();
		rsaConfig = new RsaSecurIdConfig();
		customConfig = new CustomConfig();
		// DOM getAttribute gives an empty string for a missing attribute, so an absent or empty
		// TYPE selects the child-element layout.
		String authType = element.getAttribute("TYPE");
		if (authType == null || authType.length() <= 0) {

			NodeList nodeList = element.getChildNodes();
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				// Skips whitespace text, comments and other non-element children between the
				// method elements.
				if (node.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				Element nestedElement = (Element)node;
				String nodeName = node.getNodeName();
				// Names match case-sensitively and unknown ones are ignored; a name that appears
				// twice is loaded twice, in document order.
				if (typeDb.equals(nodeName)) {
					dbConfig.load(nestedElement);					
				} else if (typeActiveDirectory.equals(nodeName)) {
					adConfig.load(nestedElement);
				} else if (typeLdap.equals(nodeName)) {
					ldapConfig.load(nestedElement);
				} else if (typeRadius.equals(nodeName)) {
					radiusConfig.load(nestedElement);
				} else if (typeRsaSecurId.equals(nodeName)) {
					rsaConfig.load(nestedElement);
				} else if (typeCustom.equals(nodeName)) {
					customConfig.load(nestedElement);
				} else if (typeCellPhone.equals(nodeName)) {
					String enbStr = nestedElement.getAttribute("ENABLED");
					// Only a case-insensitive "true" enables the flag; a missing ENABLED attribute
					// yields "" and so false.
					cellPhoneEnabled = "true".equalsIgnoreCase(enbStr);
				} else if (typeHardwareBinding.equals(nodeName)) {
					String enbStr = nestedElement.getAttribute("ENABLED");
					hardwareBindingEnabled = "true".equalsIgnoreCase(enbStr);
				}
			}
			
		} else {

			// legacy TYPE attribute form; it is read here but not saved out again
			
			if (!"AD_WITH_DB".equals(authType)) {
				// Splits on a literal pipe: "DB|RSA_SECUR_ID" enables dbConfig and rsaConfig.
				// Tokens match case-sensitively, and others such as LDAP are ignored. AD_WITH_DB
				// skips this loop, so it enables nothing here.
				String[] authTypes = authType.split("\\|");
				for (int i = 0; i < authTypes.length; i++) {
					if (typeDb.equals(authTypes[i])) {
						dbConfig.setEnabled(true);
					}
					if (typeActiveDirectory.equals(authTypes[i])) {
						adConfig.setEnabled(true);
					}
					if (typeRsaSecurId.equals(authTypes[i])) {
						rsaConfig.setEnabled(true);
					}

				}
			}
			
			// legacy Active Directory settings kept directly under this element
			
			NodeList serverList = element.getElementsByTagName("SERVER");
			// getElementsByTagName searches all descendants, not only direct children, and just
			// the first match is used; REALM and PORT below work the same way.
			if ( serverList.getLength() > 0 ) {
				Element server = (Element)serverList.item(0);
				adConfig.setServer(SystemConfig.getElementText(server));
			} 
			
			NodeList realmList = element.getElementsByTagName("REALM");
			if ( realmList.getLength() > 0 ) {
				Element realm = (Element)realmList.item(0);
				adConfig.setRealm(SystemConfig.getElementText(realm));
			} 
			
			NodeList portList = element.getElementsByTagName("PORT");
			if ( portList.getLength() > 0 ) {
				Element port = (Element)portList.item(0);
				String portStr = SystemConfig.getElementText(port);
				// Integer.parseInt throws NumberFormatException for text that is not a plain
				// decimal integer, such as " 389", and that exception leaves the constructor.
				if ( portStr != null ) {
					adConfig.setPort(Integer.parseInt(portStr));
				}
			} 
		}
	}
	
	/**
	 * Unlike the constructor, this lookup ignores case, so "ldap" reaches ldapConfig; a null or
	 * unknown name ends at false, since equalsIgnoreCase(null) is false.
	 */
	public boolean isTypeEnabled(String typeString) {
		if (typeDb.equalsIgnoreCase(typeString)) {
			return dbConfig.isEnabled();
		} else if (typeActiveDirectory.equalsIgnoreCase(typeString)) {
			return adConfig.isEnabled();
		} else if (typeLdap.equalsIgnoreCase(typeString)) {
			return ldapConfig.isEnabled();
		} else if (typeRadius.equalsIgnoreCase(typeString)) {
			return radiusConfig.isEnabled();
		} else if (typeRsaSecurId.equalsIgnoreCase(typeString)) {
			return rsaConfig.isEnabled();
		} else if (typeCustom.equalsIgnoreCase(typeString)) {
			return customConfig.isEnabled();
		} else if (typeCellPhone.equalsIgnoreCase(typeString)) {
			return cellPhoneEnabled;
		} else if (typeHardwareBinding.equalsIgnoreCase(typeString)) {
			return hardwareBindingEnabled;
		}
		// invalid type
		return false;
	}
	
	/**
	 * Children are written in a fixed order: DB, Active Directory, LDAP, RADIUS, RSA, custom, cell
	 * phone, hardware binding. A config whose toElement returns null is left out. The text nodes
	 * only indent: a newline and two tabs before each child, and a newline and one tab before the
	 * closing tag.
	 */
	public Element toXmlElement(Document document) {
		
		Element authTypeElement = document.createElement("AUTHENTICATION");

		Element childElement = dbConfig.toElement(document);
		if (childElement != null) {
			authTypeElement.appendChild(document.createTextNode("\n\t\t"));
			authTypeElement.appendChild(childElement);
		}
		childElement = adConfig.toElement(document);
		if (childElement != null) {
			authTypeElement.appendChild(document.createTextNode("\n\t\t"));
			authTypeElement.appendChild(childElement);
		}
		childElement = ldapConfig.toElement(document);
		if (childElement != null) {
			authTypeElement.appendChild(document.createTextNode("\n\t\t"));
			authTypeElement.appendChild(childElement);
		}
		childElement = radiusConfig.toElement(document);
		if (childElement != null) {
			authTypeElement.appendChild(document.createTextNode("\n\t\t"));
			authTypeElement.appendChild(childElement);
		}
		childElement = rsaConfig.toElement(document);
		if (childElement != null) {
			authTypeElement.appendChild(document.createTextNode("\n\t\t"));
			authTypeElement.appendChild(childElement);
		}
		childElement = customConfig.toElement(document);
		if (childElement != null) {
			authTypeElement.appendChild(document.createTextNode("\n\t\t"));
			authTypeElement.appendChild(childElement);
		}
		// A false flag writes no element, which the constructor reads back as false, so the value
		// survives a round trip.
		if (cellPhoneEnabled) {
			childElement = document.createElement("CELL_PHONE");
			// Concatenation gives exactly "true", the text the constructor checks for.
			childElement.setAttribute("ENABLED", "" + cellPhoneEnabled);
			authTypeElement.appendChild(document.createTextNode("\n\t\t"));
			authTypeElement.appendChild(childElement);
		}
		if (hardwareBindingEnabled) {
			childElement = document.createElement("HARDWARE_BINDING");
			childElement.setAttribute("ENABLED", "" + hardwareBindingEnabled);
			authTypeElement.appendChild(document.createTextNode("\n\t\t"));
			authTypeElement.appendChild(childElement);
		}
		authTypeElement.appendChild(document.createTextNode("\n\t"));
		return authTypeElement;
	}

	/**
	 * isTypeEnabled and toXmlElement call into these objects without null checks, so setters need
	 * non-null arguments.
	 */
	public void setDbConfig(DbAuthConfig dbConfig) {
		this.dbConfig = dbConfig;
	}

	public DbAuthConfig getDbConfig() {
		return dbConfig;
	}

	public void setAdConfig(ActiveDirectoryConfig adConfig) {
		this.adConfig = adConfig;
	}

	public ActiveDirectoryConfig getAdConfig() {
		return adConfig;
	}

	public void setLdapConfig(LdapConfig ldapConfig) {
		this.ldapConfig = ldapConfig;
	}

	public LdapConfig getLdapConfig() {
		return ldapConfig;
	}

	public void setRadiusConfig(RadiusConfig radiusConfig) {
		this.radiusConfig = radiusConfig;
	}

	public RadiusConfig getRadiusConfig() {
		return radiusConfig;
	}

	public void setRsaConfig(RsaSecurIdConfig rsaConfig) {
		this.rsaConfig = rsaConfig;
	}

	public RsaSecurIdConfig getRsaConfig() {
		return rsaConfig;
	}

	public void setCustomConfig(CustomConfig customConfig) {
		this.customConfig = customConfig;
	}

	public CustomConfig getCustomConfig() {
		return customConfig;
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
