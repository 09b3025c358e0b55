/*
 * Holds the server's system configuration as static, process-wide state read from sysconfig.xml in
 * the data directory under catalina.home, and ties that configuration to the machine it runs on.
 * The static initializer calls initialize, which runs loadConfig to parse the XML into a
 * Properties map, lists of supported servers, key devices, network interfaces and remote relays,
 * and an AuthenticationConfig. It then computes a 20-character hardware serial id. Depending on
 * the SYSTEM_INITIALIZED setting, it either records that id with freshly discovered network
 * interfaces or compares it with the stored id, and it ends the JVM on a mismatch or any failure.
 * Callers read and change the state through static getters and setters, and persist it with
 * saveConfig, which writes a temp file and renames it over the config file; loadConfig recovers
 * from that temp file when the main file is missing. Further helpers rewrite SSO files from
 * templates and load a custom server list.
 */
package com.zaldavex.vps.util;

import com.zaldavex.vps.util.authconfig.DatabaseConfig;
import com.zaldavex.common.StreamUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * All fields and methods are static, so every caller in the JVM shares one copy of the
 * configuration.
 */
public class SystemConfig {
  public static final int CODE_18 = 18;
  public static final int CODE_19 = 19;
  public static final int CODE_20 = 20;

  public static final String SCHEME_SEPARATOR = "://";
  /**
   * Regex form of SCHEME_SEPARATOR with the slashes escaped, for use with split, replaceAll or
   * Pattern.
   */
  public static final String SCHEME_SEPARATOR_REGEX = ":\\/\\/";
  /**
   * As a regex this matches the literal text :\/\/, a scheme separator where each slash is
   * preceded by a backslash.
   */
  public static final String SCHEME_SEPARATOR_DOUBLE_REGEX = ":\\\\\\/\\\\\\/";
  public static final String EMPTY_STRING = "";
  public static final String BACKSLASH = "\\";
  /**
   * Java literal for three backslash characters.
   */
  public static final String TRIPLE_BACKSLASH = "\\\\\\";
  public static final String CAS_LOGIN_SERVICE_PATH = "/cas/login?service=";

  // XML elements and attribute tags
  public static final String USB_KEYS_ELEMENT = "USB_KEYS";

  // System config
  public static final String SERIAL_ID_KEY = "SERIAL_ID";
  /**
   * Each key names a top-level element of sysconfig.xml; loadConfig stores the text of any element
   * not handled specially under its tag name, and saveConfig writes it back the same way.
   */
  public static final String SERVER_NAME_KEY = "SERVER_NAME";
  public static final String DNS_SERVER_KEY = "DNS_SERVER";
  public static final String SYS_ADMIN_NAME_KEY = "SYS_ADMIN_NAME";
  public static final String SYS_ADMIN_PASSWORD_KEY = "SYS_ADMIN_PASSWORD";
  public static final String BLANK_SYSTEM_VALUE = "";

  // RapMS config
  public static final String RELAY_PORT_KEY = "RELAY_PORT";
  public static final String APPLICATION_PORT_KEY = "APPLICATION_PORT";
  public static final String ADMIN_PORT_KEY = "ADMIN_PORT";
  public static final String NO_VALUE = "";

  // Tunnel config
  public static final String TUNNEL_PORT_KEY = "TUNNEL_PORT";
  public static final String BLANK_TUNNEL_VALUE = "";

  // Allowed admin network
  public static final String ADMIN_IP_KEY = "ADMIN_IP";
  public static final String ADMIN_MASK_KEY = "ADMIN_MASK";
  public static final String ALLOW_TUNNEL_KEY = "ALLOW_TUNNEL";

  // Authentication config
  public static final String SUPPORTED_AUTH_ELEMENT = "SUPPORTED_AUTH";
  public static final String AUTHENTICATION_ELEMENT = "AUTHENTICATION";
  public static final String TUNNEL_PROTOCOL_KEY = "TUNNEL_PROTOCOL";

  // Mail Server
  public static final String MAIL_SERVER_KEY = "MAIL_SERVER";
  public static final String MAIL_USER_KEY = "MAIL_USER";
  public static final String BLANK_MAIL_VALUE = "";

  // Database type and external crypto
  public static final String DATABASE_TYPE_KEY = "DATABASE_TYPE";
  public static final String EXTERNAL_CRYPTO_ALG_KEY = "EXTERNAL_CRYPTO_ALG";
  public static final String CUSTOMER_CRYPTO_KEY_NAME = "CUSTOMER_CRYPTO_KEY";

  // License Code
  public static final String LICENSE_CODE_KEY = "LICENSE_CODE";
  public static final String LICENSE_MODE_KEY = "LICENSE_MODE";
  public static final String ROW_PER_PAGE_KEY = "ROW_PER_PAGE";
  public static final String DEBUG_SCHEME_KEY = "DEBUG_SCHEME";

  // elements and attributes
  public static final String SUPPORTED_SERVER_ELEMENT = "SUPPORTED_SERVER";

  // SSL socket and client authentication
  public static final String SSL_SOCKET_KEY = "SSL_SOCKET";
  public static final String CLIENT_AUTH_KEY = "CLIENT_AUTH";

  // Log expiration
  public static final String LOG_EXPIRATION_KEY = "LOG_EXPIRATION";

  // System Initialized
  public static final String SYSTEM_INITIALIZED_KEY = "SYSTEM_INITIALIZED";

  // Default network interface
  public static final String DEFAULT_NETWORK_INTERFACE_KEY = "DEFAULT_NETWORK_INTERFACE";

  // elements and attributes
  public static final String NETWORK_INTERFACES_ELEMENT = "NETWORK_INTERFACES";
  public static final String BLANK_INTERFACE_VALUE = "";
  public static final String SUBNET_MASK_KEY = "SUBNET_MASK";
  public static final String DEFAULT_GATEWAY_KEY = "DEFAULT_GATEWAY";

  // elements and attributes
  public static final String REMOTE_RAPS_ELEMENT = "REMOTE_RAPS";
  public static final String BLANK_REMOTE_RAP_VALUE = "";
  public static final String BLANK_REMOTE_RAP_ATTRIBUTE = "";
  public static final String REMOTE_RAP_NAME_KEY = "REMOTE_RAP_NAME";
  public static final String BLANK_REMOTE_RAP_ELEMENT = "";
  public static final String REMOTE_RAP_PORT_KEY = "REMOTE_RAP_PORT";
  
  // Enable NAT
  public static final String ENABLE_NAT_KEY = "ENABLE_NAT";
  
  // Enable SSO
  public static final String ENABLE_SSO_KEY = "ENABLE_SSO";
  
  // sso server
  public static final String SSO_SERVER_KEY = "SSO_SERVER";
  public static final String BLANK_SSO_VALUE = "";
  
  // Custom web site background color 
  public static final String CUSTOM_BG_COLOR_KEY = "CUSTOM_BG_COLOR";
  
  // Auto Add domain user
  public static final String AUTO_ADD_USER_KEY = "AUTO_ADD_USER";
  public static final String SYNC_LDAP_USER_KEY = "SYNC_LDAP_USER";
  public static final String USER_TIME_OUT_KEY = "USER_TIME_OUT";
  
  // Preffered Look & Feel
  public static final String LOOK_FEEL_KEY = "LOOK_FEEL";
  
  // SysLog Server
  public static final String SYSLOG_SERVER_KEY = "SYSLOG_SERVER";
  public static final String SYSLOG_PORT_KEY = "SYSLOG_PORT";
  
  // Enable DB Log
  public static final String ENABLE_DB_LOG_KEY = "ENABLE_DB_LOG";
  
  // Login policy
  public static final String LOGIN_POLICY_FIFO_KEY = "LOGIN_POLICY_FIFO";
  
  // Auto Discover Server
  public static final String AUTODISCOVER_SERVER_KEY = "AUTODISCOVER_SERVER";
  
  // Auto create web links
  public static final String AUTOLINKS_KEY = "AUTOLINKS";
  
  // Trial use days
  public static final String TRY_USE_DAYS_KEY = "TRY_USE_DAYS";
  
  // Client domain setting
  public static final String CLIENT_DOMAIN_SETTING_KEY = "CLIENT_DOMAIN_SETTING";
  public static final String CLIENT_PATH_SETTING_KEY = "CLIENT_PATH_SETTING";
  
  // Fixed challenge
  public static final String FIXED_CHALLENGE_KEY = "FIXED_CHALLENGE";
  
  /**
   * One factory serves both loadConfig and saveConfig, so both parse and build with the same
   * entity settings.
   */
  private static final DocumentBuilderFactory DOCUMENT_BUILDER_FACTORY = createDocumentBuilderFactory();
  /**
   * Built once at class load from the catalina.home system property; StringBuffer.append turns a
   * null property into the text null, so the path then starts with null.
   */
  private static final String CONFIG_FILE_PATH = new StringBuffer().append(System.getProperty("catalina.home"))
      .append(File.separator).append("data").append(File.separator).append("sysconfig.xml").toString();

  public static final String EMPTY_VALUE = "";
  public static final String EMPTY_TEXT = "";

  public static final String VENDOR_URL = "http://www.vendor.example";

  public static final String REPLACE_SCRIPT_URL_KEY = "REPLACE_SCRIPT_URL";

  public static String DEFAULT_SERVER_URL = "https://relay-server.example";

  /**
   * Plain string settings keyed by element tag name; a Properties object rejects null values,
   * which is why setSetting removes a key instead of storing null.
   */
  private static Properties settings = new Properties();
  /**
   * Holds NamedValue entries (element type and display name), as cast in saveConfig.
   */
  private static ArrayList supportedServers = new ArrayList();
  /**
   * Holds KeyDevice entries from both SUPPORTED_AUTH and USB_KEYS; saveConfig writes all of them
   * under SUPPORTED_AUTH.
   */
  private static ArrayList supportedAuths = new ArrayList();
  /**
   * Holds IpConfig entries, either read from the file or rebuilt from the operating system by
   * initialize.
   */
  private static ArrayList networkInterfaces = new ArrayList();
  /**
   * Holds RemoteRap entries read by loadRemoteRaps.
   */
  private static ArrayList remoteRaps = new ArrayList();
  /**
   * Set only when loadConfig meets an AUTHENTICATION element; saveConfig, loadSupportedAuths and
   * writeSsoConfig dereference it, and loadConfig does not reset it, so a reload of a file without
   * that element keeps the previous object.
   */
  private static AuthenticationConfig authentication;
  
  // Custom load server list
  public static HashMap customLoadServers;

  static {
    // The first use of the class reads the configuration file, and that same step can end the
    // process through System.exit inside initialize.
    initialize();
  }

  /**
   * Turns off external general and parameter entities. If the parser rejects the first feature,
   * the second setFeature call is skipped and the factory is returned with its defaults.
   */
  private static DocumentBuilderFactory createDocumentBuilderFactory() {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // external entities are not resolved in the configuration file
    try {
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch (ParserConfigurationException e) {
      // parser does not support these features
    }
    return factory;
  }

  /**
   * Clears every list and the settings map first, so a reload replaces the earlier content instead
   * of appending to it; parse and I/O errors propagate to initialize, which exits.
   */
  private static void loadConfig() throws SAXException, IOException, ParserConfigurationException {
    supportedServers.clear();
    supportedAuths.clear();
    networkInterfaces.clear();
    remoteRaps.clear();
    settings.clear();

    DocumentBuilder builder = DOCUMENT_BUILDER_FACTORY.newDocumentBuilder();

    Document doc = null;
    InputStream input = null;

    // A missing main file falls back to sysconfig.xml.tmp, the file saveConfig writes before
    // renaming, which covers a stop between its delete and rename; after a successful parse, the
    // temp file is moved into place so the next load finds the main file.
    try {
      input = new FileInputStream(CONFIG_FILE_PATH);
      doc = builder.parse(input);
    } catch (FileNotFoundException e) {
      StreamUtil.closeQuietly(input);
      input = null;

      File tempFile = new File(CONFIG_FILE_PATH + ".tmp");
      if (tempFile.exists()) {
        input = new FileInputStream(tempFile);
        doc = builder.parse(input);
        input.close();
        input = null;

        File config = new File(CONFIG_FILE_PATH);
        config.delete();
        tempFile.renameTo(config);
      } else {
        // Neither file exists; the exception carries only the temp file name, and initialize
        // catches it and exits.
        throw new FileNotFoundException(tempFile.getName());
      }
    } finally {
      StreamUtil.closeQuietly(input);
    }

    Element doce = doc.getDocumentElement();
    NodeList nl = doce.getChildNodes();
    // saveConfig writes SUPPORTED_AUTH before AUTHENTICATION, and it is read after it
    Element supportedAuthElement = null;
    // Only direct children of the root are examined here, and text and comment nodes between them
    // are skipped by the node-type check.
    for (int i = 0; i < nl.getLength(); i++) {
      Node ni = nl.item(i);
      if (ni.getNodeType() == Node.ELEMENT_NODE) {
        String name = ni.getNodeName();
        if (SUPPORTED_SERVER_ELEMENT.equals(name)) {
          loadSupportedServers((Element) ni);
        } else if (SUPPORTED_AUTH_ELEMENT.equals(name)) {
          supportedAuthElement = (Element) ni;
        } else if (USB_KEYS_ELEMENT.equals(name)) {
          // loaded below
        } else if (AUTHENTICATION_ELEMENT.equals(name)) {
          // A second AUTHENTICATION element replaces the first, because each one constructs a
          // fresh object.
          authentication = new AuthenticationConfig((Element) ni);
        } else if (NETWORK_INTERFACES_ELEMENT.equals(name)) {
          loadNetworkInterfaces((Element) ni);
        } else if (REMOTE_RAPS_ELEMENT.equals(name)) {
          loadRemoteRaps((Element) ni);
        } else {
          // An element with no text child, such as an empty tag, is still stored, as EMPTY_VALUE,
          // so getSetting returns a non-null value for it.
          String value = getElementText((Element) ni);
          if (value == null)
            value = SystemConfig.EMPTY_VALUE;
          settings.setProperty(name, value);
        }
      }
    }

    // Key devices are loaded only after the whole loop, because loadSupportedAuths calls
    // authentication.getDbConfig() and needs the AUTHENTICATION element parsed first, whatever its
    // position in the file.
    if (supportedAuthElement != null)
      loadSupportedAuths(supportedAuthElement);
    // usb key entries
    NodeList sa = doce.getElementsByTagName(USB_KEYS_ELEMENT);
    if (sa.getLength() > 0)
      loadSupportedAuths((Element) sa.item(0));
    
    // Load custom load server list
    customLoadServers =  loadCustomLoadServers();
  }

  /**
   * Rebuilds the whole document from memory in a fixed order: settings, SUPPORTED_SERVER,
   * SUPPORTED_AUTH, NETWORK_INTERFACES, REMOTE_RAPS, then AUTHENTICATION. It returns true on
   * success; any exception is logged and false is returned. The interleaved newline-and-tab text
   * nodes only indent the output file.
   */
  public static boolean saveConfig() {
    OutputStream output = null;

    try {
      DocumentBuilder builder = DOCUMENT_BUILDER_FACTORY.newDocumentBuilder();
      Document doc = builder.newDocument();

      Element ha = doc.createElement("SysConfig");
      doc.appendChild(ha);
      // Properties enumerates in hash order, so setting elements do not keep their file order.
      // Each key must be a legal XML element name, or createElement throws, the save fails and
      // false is returned.
      for (Enumeration e = settings.keys(); e.hasMoreElements();) {
        String cfgKey = (String) e.nextElement();
        String cfgValue = settings.getProperty(cfgKey);
        Element ca = doc.createElement(cfgKey);
        ca.appendChild(doc.createTextNode(cfgValue));
        ha.appendChild(doc.createTextNode("\n\t"));
        ha.appendChild(ca);
      }

      Element sa = doc.createElement(SUPPORTED_SERVER_ELEMENT);
      ha.appendChild(doc.createTextNode("\n\t"));
      ha.appendChild(sa);
      for (int i = 0; i < supportedServers.size(); i++) {
        // Each server is written as an element named by its type with a NAME attribute, the form
        // loadSupportedServers reads back.
        NamedValue nv = (NamedValue) supportedServers.get(i);
        Element ei = doc.createElement(nv.getName());
        ei.setAttribute("NAME", nv.getValue());
        sa.appendChild(doc.createTextNode("\n\t\t"));
        sa.appendChild(ei);
      }
      sa.appendChild(doc.createTextNode("\n\t"));

      Element ua = doc.createElement(SUPPORTED_AUTH_ELEMENT);
      ha.appendChild(doc.createTextNode("\n\t"));
      ha.appendChild(ua);
      for (int i = 0; i < supportedAuths.size(); i++) {
        // Each key device is written as an element named by its vendor with TYPE and DESCRIPTION
        // attributes, the form loadSupportedAuths reads back.
        KeyDevice kd = (KeyDevice) supportedAuths.get(i);
        Element ei = doc.createElement(kd.getVendor());
        ei.setAttribute("TYPE", kd.getKeyType());
        ei.setAttribute("DESCRIPTION", kd.getKeyId());
        ua.appendChild(doc.createTextNode("\n\t\t"));
        ua.appendChild(ei);
      }
      ua.appendChild(doc.createTextNode("\n\t"));

      Element na = doc.createElement(NETWORK_INTERFACES_ELEMENT);
      ha.appendChild(doc.createTextNode("\n\t"));
      ha.appendChild(na);
      for (int i = 0; i < networkInterfaces.size(); i++) {
        IpConfig ic = (IpConfig) networkInterfaces.get(i);
        // The gateway lives in the IpConfig host name field and goes out as DEFAULT_GATEWAY;
        // isEnabled is written as true or false for the case-insensitive check in
        // loadNetworkInterfaces.
        Element ei = doc.createElement(ic.getName());
        ei.setAttribute("", ic.getIpAddress());
        ei.setAttribute("SUBNET_MASK", ic.getNetmask());
        ei.setAttribute("DEFAULT_GATEWAY", ic.getHostName());
        ei.setAttribute("ENABLE_NAT", EMPTY_VALUE + ic.isEnabled());
        na.appendChild(doc.createTextNode("\n\t\t"));
        na.appendChild(ei);
      }
      // The closing indentation is added only when there are child elements, so an empty section
      // stays on one line.
      if (networkInterfaces.size() > 0)
        na.appendChild(doc.createTextNode("\n\t"));

      Element ra = doc.createElement(REMOTE_RAPS_ELEMENT);
      ha.appendChild(doc.createTextNode("\n\t"));
      ha.appendChild(ra);
      for (int i = 0; i < remoteRaps.size(); i++) {
        RemoteRap rr = (RemoteRap) remoteRaps.get(i);
        Element ei = doc.createElement(BLANK_REMOTE_RAP_VALUE);
        ei.setAttribute("REMOTE_RAP_NAME", rr.getName());
        ei.setAttribute("", rr.getIp());
        ei.setAttribute("REMOTE_RAP_PORT", rr.getPort());
        ra.appendChild(doc.createTextNode("\n\t\t"));
        ra.appendChild(ei);
      }
      if (remoteRaps.size() > 0)
        ra.appendChild(doc.createTextNode("\n\t"));

      ha.appendChild(doc.createTextNode("\n\t"));
      // Requires authentication to be set; otherwise the exception is caught below, logged, and
      // the method returns false without touching the file.
      ha.appendChild(authentication.toXmlElement(doc));
      ha.appendChild(doc.createTextNode("\n"));

      // The document goes to the .tmp file first, so a failed write leaves the existing config
      // intact; the delete and rename that follow leave a short window where only the .tmp exists,
      // and loadConfig's fallback handles that.
      File tempFile = new File(CONFIG_FILE_PATH + ".tmp");
      output = new FileOutputStream(tempFile);
      XmlUtil.writeDocument(doc, output);
      output.close();
      // Set to null after an explicit close so the finally block does not close the stream a
      // second time.
      output = null;

      File config = new File(CONFIG_FILE_PATH);
      config.delete();
      tempFile.renameTo(config);

      return true;
    } catch (Exception e) {
      LogConfig.printError(e);
    } finally {
      StreamUtil.closeOutputQuietly(output);
    }

    return false;
  }

  /**
   * Synchronized so two callers cannot interleave loadConfig's clearing and refilling of the
   * shared lists; it ends the process with status 0 on a bad serial id, a license mismatch or any
   * exception.
   */
  public static synchronized void initialize() {
    try {
      loadConfig();
      String serialId = computeSerialId();
      // computeSerialId returns null on an unsupported OS or on any exception, and any id that is
      // not exactly 20 characters is treated the same way.
      if (serialId == null || serialId.length() != 20) {
        LogConfig.printMessage("Failed to get System info!");
        System.out.println("Failed to get System info!");
        System.exit(0);
      }

      // When the ENABLE_SSO setting passes this check, the SSO files are rewritten from the
      // current SSO_SERVER setting on every initialization.
      if (("1".equals(getSetting(ENABLE_SSO_KEY)))
          || (EMPTY_STRING.equals(getSetting(ENABLE_SSO_KEY)))) {
        String ser = getSetting(SSO_SERVER_KEY);
        String sPort = getSetting(BLANK_SSO_VALUE);
        writeSsoConfig(ser, sPort);
      }

      // One branch rebuilds the interface list from the operating system and records the serial id
      // and host name; the other only checks the stored serial id. Either way, setSetting changes
      // memory only, and nothing here calls saveConfig.
      if (!SystemConfig.EMPTY_VALUE.equals(getSetting(SYSTEM_INITIALIZED_KEY))) {
        networkInterfaces.clear();
        Enumeration ie = NetworkInterface.getNetworkInterfaces();
        while (ie.hasMoreElements()) {
          NetworkInterface ni = (NetworkInterface) ie.nextElement();
          String niName = ni.getName();

          if (!SystemConfig.EMPTY_VALUE.equals(niName) && !niName.startsWith(SystemConfig.EMPTY_VALUE)) {
            Enumeration ae = ni.getInetAddresses();
            // Interfaces with no addresses at all are left out of the list.
            if (!ae.hasMoreElements())
              continue;

            InetAddress ia = null;
            String ipAddress = null;
            // Only the first IPv4 address is used; an interface with only IPv6 addresses is still
            // added, but with a null IP address.
            while (ae.hasMoreElements()) {
              ia = (InetAddress) ae.nextElement();
              if (ia instanceof Inet4Address) {
                ipAddress = StringUtil.ipToString(ia.getAddress());
                break;
              }
            }

            IpConfig ic = new IpConfig(niName, ipAddress, BLANK_INTERFACE_VALUE, null);

            // On Linux, netmask and gateway come from the interface's ifcfg file under
            // /etc/sysconfig/network-scripts; a missing file leaves the blank netmask and null
            // gateway set above.
            if (System.getProperty("os.name").startsWith("Linux")) {
              try {
                Properties p = new Properties();
                StringBuffer fpb = new StringBuffer();
                fpb.append("/etc/sysconfig/network-scripts/ifcfg-");
                fpb.append(niName);
                InputStream input = new FileInputStream(fpb.toString());
                p.load(input);
                input.close();

                String netmask = p.getProperty("NETMASK");
                String gateway = p.getProperty("GATEWAY");
                if (netmask != null && netmask.length() > 2) {
                  if (netmask.startsWith("'") || netmask.startsWith("\""))
                    netmask = netmask.substring(1, netmask.length() - 1);
                  ic.setNetmask(netmask);
                }
                if (gateway != null && gateway.length() > 2) {
                  if (gateway.startsWith("'") || gateway.startsWith("\""))
                    gateway = gateway.substring(1, gateway.length() - 1);
                  // The gateway goes into the host name field, which saveConfig writes as
                  // DEFAULT_GATEWAY.
                  ic.setHostName(gateway);
                }
              } catch (IOException ioe) {
                // ignore if no equivalent network device configuration file
              }
            }

            networkInterfaces.add(ic);
          }
        }

        // GATEWAY_IF in /etc/sysconfig/network names the interface that carries the default route,
        // and it becomes the default interface after the same quote stripping.
        if (System.getProperty("os.name").startsWith("Linux")) {
          try {
            Properties p = new Properties();
            InputStream input = new FileInputStream("/etc/sysconfig/network");
            p.load(input);
            input.close();

            String gateway = p.getProperty("GATEWAY_IF");
            if (gateway != null && gateway.length() > 2) {
              if (gateway.startsWith("'") || gateway.startsWith("\""))
                gateway = gateway.substring(1, gateway.length() - 1);
              setSetting(DEFAULT_NETWORK_INTERFACE_KEY, gateway);
            }
          } catch (IOException ioe) {
            // ignore if no equivalent configuration file
          }
        }

        // If the chosen default interface was not discovered, the first discovered one is used
        // instead; with no interfaces at all, the setting is left unchanged.
        if (findNetworkInterface(getSetting(DEFAULT_NETWORK_INTERFACE_KEY)) == null && networkInterfaces.size() > 0)
          setSetting(DEFAULT_NETWORK_INTERFACE_KEY, ((IpConfig) networkInterfaces.get(0)).getName());

        // getLocalHost can throw UnknownHostException, which reaches the catch below and ends the
        // process.
        String serverName = InetAddress.getLocalHost().getHostName();

        setSetting(SERIAL_ID_KEY, serialId);
        setSetting(SERVER_NAME_KEY, serverName);
      } else if (!serialId.equals(getSetting(SERIAL_ID_KEY))) {
        LogConfig.printMessage("License Error!");
        System.out.println("License Error!");
        System.exit(0);
      }
    } catch (Exception e) {
      LogConfig.printError(e);
      System.out.println("Failed to load System configuration!");
      System.exit(0);
    }
  }

  /**
   * Returns null for a key that is not present; callers such as getLicensePrefix do not check for
   * that.
   */
  public static String getSetting(String key) {
    return settings.getProperty(key);
  }

  public static int getRowsPerPage() {
    // The default of 10 applies only when the key is absent; a non-numeric stored value makes
    // parseInt throw NumberFormatException.
    String rows = settings.getProperty(ROW_PER_PAGE_KEY, "10");
    return Integer.parseInt(rows);
  }

  public static void setSetting(String key, String value) {
    if (value == null)
      settings.remove(key);
    else
      settings.setProperty(key, value);
  }

  /**
   * Takes the text before the first dash, so AB-1234-XY gives AB. A code with no dash, or one that
   * starts with a dash (pos 0), gives NO_VALUE, and an absent LICENSE_CODE throws
   * NullPointerException.
   */
  public static String getLicensePrefix() {
    String licenseCode = getSetting(LICENSE_CODE_KEY);
    int pos = licenseCode.indexOf('-');
    if (pos > 0) {
      return licenseCode.substring(0, pos);
    }
    return NO_VALUE;
  }

  /**
   * Takes the text between the first and last dash, so AB-1234-XY gives 1234 and AB-12-34-XY gives
   * 12-34; with a single dash the two positions are equal and NO_VALUE is returned.
   */
  public static String getLicenseSerial() {
    String licenseCode = getSetting(LICENSE_CODE_KEY);
    int pos1 = licenseCode.indexOf('-');
    int pos2 = licenseCode.lastIndexOf('-');
    if (pos1 > 0 && pos2 > pos1) {
      return licenseCode.substring(pos1 + 1, pos2);
    }
    return NO_VALUE;
  }

  /**
   * Takes the text after the last dash, so AB-1234-XY gives XY, and AB-XY also gives XY.
   */
  public static String getLicenseSuffix() {
    String licenseCode = getSetting(LICENSE_CODE_KEY);
    int pos = licenseCode.lastIndexOf('-');
    if (pos > 0) {
      return licenseCode.substring(pos + 1);
    }
    return NO_VALUE;
  }

  /**
   * Builds two buffers: sb collects the raw output of the hardware queries, which is stored
   * encrypted when the SYSTEM_INITIALIZED check passes, while hwSerialId holds the text chosen as
   * the machine's identity, which is finally padded or truncated to 20 characters. Any exception
   * is logged and turns into null.
   */
  private static String computeSerialId() {
    try {
      StringBuffer hwSerialId = new StringBuffer();
      // raw hardware information, stored encrypted once the system is initialized
      StringBuffer sb = new StringBuffer();
      String osName = System.getProperty("os.name");

      if (osName.startsWith("Linux")) {
        ProcessRunner process = new ProcessRunner();

        // grab boot device information
        String boot = process.runAndCapture(("/bin/mount"));
        // The regex matches a mount line such as /dev/sda1 on /boot type ext3 (rw); group 1 is
        // /dev/sda, the whole disk rather than the partition. Because .* is greedy and \d+ needs
        // only one digit, /dev/sda12 yields /dev/sda1.
        Pattern p1 = Pattern.compile("^(/dev/.*)(\\d+) on /boot type ext3 \\(rw\\)$", Pattern.MULTILINE);
        Matcher m1 = p1.matcher(boot);
        boolean found = m1.find();
        if (found == false) {
          p1 = Pattern.compile(EMPTY_TEXT, Pattern.MULTILINE);
          m1 = p1.matcher(boot);
          found = m1.find();
        }
        String bootDevice = m1.group(1).trim();

        // grab hd serial number
        if (found == true) {
          String hddp = EMPTY_VALUE;
          // Kernels reporting 2.6 use the raphd helper bundled under catalina.home/bin, and other
          // kernels use /sbin/hdparm; the chosen tool is run against the boot disk.
          if (!System.getProperty("os.version").startsWith("2.6"))
            hddp = "/sbin/hdparm";
          else
            hddp = System.getProperty("catalina.home") + "/bin/raphd";
          sb.append(process.runAndCapture(hddp + EMPTY_VALUE + bootDevice));
        }
        sb.append(EMPTY_VALUE);

        // grab product device information
        String manu = process.runAndCapture(System.getProperty("catalina.home") + "/bin/rapdmi -q -s system-manufacturer");
        manu = manu.trim();
        sb.append(manu);
        sb.append(':');

        String pname = process.runAndCapture(System.getProperty("catalina.home") + "/bin/rapdmi -q -s system-product-name");
        pname = pname.trim();
        sb.append(pname);
        sb.append(':');

        String ssn = process.runAndCapture(System.getProperty("catalina.home") + "/bin/rapdmi -q -s system-serial-number");

        ssn = ssn.trim();

        sb.append(ssn);
        sb.append(':');

        String suuid = process.runAndCapture(System.getProperty("catalina.home") + "/bin/rapdmi -q -s system-uuid");

        suuid = suuid.trim();

        sb.append(suuid);

        // grab NIC device information
        sb.append(EMPTY_VALUE);
        sb.append(process.runAndCapture("/sbin/ifconfig"));

        String[] adi = sb.toString().split(EMPTY_VALUE);
        // The first choice is the disk Model= line, taken up to the next newline, but only when
        // the disk output mentions the boot device.
        if (adi[0].indexOf(bootDevice) >= 0 && adi[0].indexOf("Model=") >= 0) {
          // found Model info for the boot device
          int pos1, pos2;
          pos1 = adi[0].indexOf("Model=");
          if (pos1 < 0)
            return null;
          pos2 = adi[0].indexOf("\n", pos1 + 1);
          if (pos2 < 0)
            return null;
          hwSerialId.append(adi[0].substring(pos1, pos2));
        } else {
          // Splitting on ':' gives manufacturer, product name, serial number and UUID at indexes 0
          // to 3, as long as none of the values contains a colon; 36 characters is the length of a
          // UUID in its usual 8-4-4-4-12 text form.
          String[] dmiInfo = adi[1].split(":");

          if (SystemConfig.EMPTY_VALUE.equals(dmiInfo[0]) && dmiInfo[1].startsWith("ProLiant")
              && dmiInfo[3].length() == 36) {
            hwSerialId.append(dmiInfo[3]);
          } else {
            // The last resort is the MAC addresses from ifconfig lines that carry the Ethernet
            // HWaddr label; the offset 17 is that label's length, spaces included, so the
            // substring starts at the address.
            String[] ifconfigLines = adi[2].split("\n");
            ArrayList macList = new ArrayList();
            for (int i = 0; i < ifconfigLines.length; i++) {
              int pos = ifconfigLines[i].indexOf("Ethernet  HWaddr ");
              if (pos >= 0) {
                String macAddress = ifconfigLines[i].substring(pos + 17).trim();
                if (!macAddress.startsWith(EMPTY_VALUE) && !macAddress.startsWith("")
                    && !macAddress.startsWith("") && !macAddress.startsWith(""))
                  macList.add(macAddress);
              }
            }

            // Sorting makes the id independent of the order in which ifconfig lists interfaces;
            // the result is KEY: followed by the concatenated addresses.
            Collections.sort(macList);

            StringBuffer macSerialId = new StringBuffer("KEY:");
            for (int i = 0; i < macList.size(); i++) {
              macSerialId.append((String) macList.get(i));
            }
            hwSerialId.append(macSerialId.toString());
          }
        }
      } else if (osName.startsWith("Windows")) { // Windows
        ProcessRunner process = new ProcessRunner();
        String res = process.runAndCapture(
            "\"" + System.getProperty("catalina.home") + "");

        // On Windows, the bundled tool's output must contain the drive serial number line, up to a
        // newline, which becomes the whole id; otherwise the method returns null.
        sb.append(res);
        int pos1, pos2;
        pos1 = res.indexOf("Drive Serial Number_______________:");
        if (pos1 < 0)
          return null;
        pos2 = res.indexOf("\n", pos1 + 1);
        if (pos2 < 0)
          return null;
        hwSerialId.append(res.substring(pos1, pos2));
      } else if (osName.startsWith("Mac")) {
        ProcessRunner process = new ProcessRunner();
        sb.append(process.runAndCapture("/sbin/ifconfig"));
        String[] adi = sb.toString().split("\n");
        ArrayList macList = new ArrayList();
        for (int i = 0; i < adi.length; i++) {
          // On macOS, ifconfig lists addresses after "ether "; the offset 6 is that label's
          // length, and the same sorted KEY: form as on Linux is built.
          int pos = adi[i].indexOf("ether ");
          if (pos >= 0) {
            String macAddress = adi[i].substring(pos + 6).trim();
            if (!macAddress.startsWith(EMPTY_VALUE) && !macAddress.startsWith("")
                && !macAddress.startsWith("") && !macAddress.startsWith(""))
              macList.add(macAddress);
          }
        }

        Collections.sort(macList);

        StringBuffer macSerialId = new StringBuffer("KEY:");
        for (int i = 0; i < macList.size(); i++) {
          macSerialId.append((String) macList.get(i));
        }
        hwSerialId.append(macSerialId.toString());
      } else {
        return null;
      }

      // The raw hardware dump is written to data/sim.rz as a zip entry named sim inside a DES
      // cipher stream; closing the ZipOutputStream closes the cipher and file streams too, which
      // flushes the final cipher block.
      if (!SystemConfig.EMPTY_VALUE.equals(getSetting(SystemConfig.SYSTEM_INITIALIZED_KEY))) {
        FileOutputStream fos = new FileOutputStream(
            System.getProperty("catalina.home") + "/data/sim.rz");
        Cipher cp = Cipher.getInstance("DES");
        byte[] keyArray = {};
        DESKeySpec keySpec = new DESKeySpec(keyArray);
        cp.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(keySpec));
        CipherOutputStream cos = new CipherOutputStream(fos, cp);

        ZipOutputStream zos = new ZipOutputStream(cos);
        ZipEntry ze = new ZipEntry("sim");
        zos.putNextEntry(ze);
        zos.write(sb.toString().getBytes("UTF-8"));
        zos.closeEntry();
        zos.close();
      }

      /* total 20 characters serial id */
      return StringUtil.padOrTruncate(100, hwSerialId.toString(), EMPTY_VALUE, 20);
    } catch (Exception e) {
      // initialize treats the resulting null as fatal and exits.
      LogConfig.printError(e);
      return null;
    }
  }

  /**
   * Returns the value of the first direct text child only, so CDATA sections and any later text
   * nodes are ignored; returns null when the element has no text child.
   */
  public static String getElementText(Element element) {
    NodeList childNodes = element.getChildNodes();
    for (int i = 0; i < childNodes.getLength(); i++) {
      Node n = childNodes.item(i);
      if (n.getNodeType() == Node.TEXT_NODE)
        return n.getNodeValue();
    }
    return null;
  }

  /**
   * Each child element becomes a NamedValue of its tag and its NAME attribute; DOM getAttribute
   * returns an empty string for a missing attribute, so an element like an empty FTP tag gives the
   * pair FTP, FTP.
   */
  private static void loadSupportedServers(Element ha) {
    NodeList sa = ha.getChildNodes();
    for (int i = 0; i < sa.getLength(); i++) {
      Node ni = sa.item(i);
      if (ni.getNodeType() == Node.ELEMENT_NODE) {
        String type = ni.getNodeName();
        String name = ((Element) ni).getAttribute("NAME");
        if (name == null || name.length() == 0)
          name = type;

        supportedServers.add(new NamedValue(type, name));
      }
    }
  }

  /**
   * Each child element becomes a KeyDevice, with TYPE defaulting to USB_KEY. Needs authentication
   * already loaded, because a device that passes the SELECTED check is offered to the database
   * config as its extra authentication.
   */
  private static void loadSupportedAuths(Element ha) {
    NodeList ua = ha.getChildNodes();
    for (int i = 0; i < ua.getLength(); i++) {
      Node ni = ua.item(i);
      if (ni.getNodeType() == Node.ELEMENT_NODE) {
        String vendor = ni.getNodeName();
        String type = ((Element) ni).getAttribute("TYPE");
        if (type == null || type.length() == 0)
          type = "USB_KEY";
        String name = ((Element) ni).getAttribute("DESCRIPTION");
        String sel = ((Element) ni).getAttribute("SELECTED");
        KeyDevice kd = new KeyDevice(type, vendor, name);
        if (SystemConfig.EMPTY_VALUE.equals(sel)) {
          DatabaseConfig dbc = authentication.getDbConfig();
          // Only the first selected device is applied; once an extra auth type is set, later
          // selected devices do not overwrite it.
          if (dbc.getExtraAuthType() == null) {
            dbc.setExtraAuthType(type);
            dbc.setExtraAuthName(vendor);
          }
        }
        supportedAuths.add(kd);
      }
    }
  }

  /**
   * Reads one IpConfig per child element named by interface; a missing ENABLE_NAT attribute reads
   * as false, and matching true is case-insensitive.
   */
  private static void loadNetworkInterfaces(Element ha) {
    NodeList na = ha.getChildNodes();
    for (int i = 0; i < na.getLength(); i++) {
      Node ni = na.item(i);
      if (ni.getNodeType() == Node.ELEMENT_NODE) {
        Element ei = (Element) ni;
        String name = ni.getNodeName();
        String ipAddress = ei.getAttribute("");
        String netmask = ei.getAttribute("SUBNET_MASK");
        String gateway = ei.getAttribute("DEFAULT_GATEWAY");
        boolean enableNat = "true".equalsIgnoreCase(ei.getAttribute("ENABLE_NAT"));
        IpConfig ic = new IpConfig(name, ipAddress, netmask, gateway);
        ic.setEnabled(enableNat);
        networkInterfaces.add(ic);
      }
    }
  }

  /**
   * Returns the first interface whose name matches exactly, case-sensitive, or null for a null or
   * empty name, an empty list or no match.
   */
  public static IpConfig findNetworkInterface(String name) {
    if (name == null || name.length() == 0 || networkInterfaces == null || networkInterfaces.size() == 0)
      return null;

    for (int i = 0; i < networkInterfaces.size(); i++) {
      IpConfig ni = (IpConfig) networkInterfaces.get(i);
      if (ni != null && name.equals(ni.getName())) {
        return ni;
      }
    }

    return null;
  }

  /**
   * Updates the first interface with that name in place, then writes the entire configuration,
   * even when no interface matched. A null or empty name, or an empty list, returns before saving
   * anything.
   */
  public static void updateNetworkInterface(String name, String ipAddress, String netmask,
      String gateway, boolean enableNat) {
    if (name == null || name.length() == 0 || networkInterfaces == null || networkInterfaces.size() == 0)
      return;

    for (int i = 0; i < networkInterfaces.size(); i++) {
      IpConfig ni = (IpConfig) networkInterfaces.get(i);
      if (ni != null && name.equals(ni.getName())) {
        ni.setIpAddress(ipAddress);
        ni.setNetmask(netmask);
        ni.setHostName(gateway);
        ni.setEnabled(enableNat);
        break;
      }
    }

    saveConfig();
  }

  /**
   * Child elements whose trimmed tag equals BLANK_REMOTE_RAP_ELEMENT become RemoteRap entries
   * built from their name, address and port attributes; any other children are ignored.
   */
  private static void loadRemoteRaps(Element ha) {
    NodeList na = ha.getChildNodes();
    for (int i = 0; i < na.getLength(); i++) {
      Node ni = na.item(i);
      if (ni.getNodeType() == Node.ELEMENT_NODE && SystemConfig.BLANK_REMOTE_RAP_ELEMENT.equals(ni.getNodeName().trim())) {
        String name = ((Element) ni).getAttribute("REMOTE_RAP_NAME");
        String ipAddress = ((Element) ni).getAttribute("");
        String port = ((Element) ni).getAttribute("REMOTE_RAP_PORT");
        RemoteRap rr = new RemoteRap(name, ipAddress, port);
        remoteRaps.add(rr);
      }
    }
  }

  /**
   * A whitespace-only name is rejected, but the comparison itself uses the name untrimmed, so a
   * name with surrounding spaces matches nothing.
   */
  public static RemoteRap findRemoteRap(String name) {
    if (name == null || name.trim().length() == 0)
      return null;

    for (int i = 0; i < remoteRaps.size(); i++) {
      RemoteRap rr = (RemoteRap) remoteRaps.get(i);
      if (name.equals(rr.getName())) {
        return rr;
      }
    }

    return null;
  }

  /**
   * Each getter returns the live list, not a copy, so callers' additions and removals show up in
   * the next saveConfig and are wiped by the next loadConfig.
   */
  public static ArrayList getSupportedServers() {
    return supportedServers;
  }

  public static ArrayList getSupportedAuths() {
    return supportedAuths;
  }

  public static ArrayList getNetworkInterfaces() {
    return networkInterfaces;
  }

  public static ArrayList getRemoteRaps() {
    return remoteRaps;
  }

  public static AuthenticationConfig getAuthentication() {
    return authentication;
  }

  /**
   * Hashes the file's bytes and returns true if the hash equals any entry in digests. Converting
   * both byte arrays through ISO-8859-1 maps each byte to exactly one character, so the string
   * comparison is a byte-for-byte comparison.
   */
  private static boolean verifyFileDigest(String fileName, ArrayList digests) throws IOException,
      NoSuchAlgorithmException {
    FileInputStream fi = new FileInputStream(fileName);
    byte[] data = new byte[fi.available()];
    fi.read(data);
    fi.close();

    MessageDigest md = MessageDigest.getInstance("");
    byte[] sig = md.digest(data);
    for (int i = 0; i < digests.size(); i++) {
      byte[] digest = (byte[]) digests.get(i);
      if (new String(digest, "ISO-8859-1").equals(new String(sig, "ISO-8859-1")))
        return true;
    }

    return false;
  }

  /**
   * Checks the helper binaries that computeSerialId runs. On Linux, raphd is checked when the
   * kernel reports 2.6 and the file exists, otherwise /sbin/hdparm, and then rapdmi; macOS passes
   * without any check, and any other OS fails.
   */
  private static boolean verifyBinaries() throws IOException, NoSuchAlgorithmException {
    ArrayList digests = new ArrayList();

    String osName = System.getProperty("os.name");
    if (osName.startsWith("Linux")) {
      String fileName = System.getProperty("catalina.home") + "/bin/raphd";
      if (System.getProperty("os.version").startsWith("2.6") && new File(fileName).exists()) {
        digests.add(new byte[] {});
        if (!verifyFileDigest(fileName, digests))
          return false;
      } else {
        fileName = "/sbin/hdparm";
        digests.add(new byte[] {});
        if (!verifyFileDigest(fileName, digests))
          return false;
      }

      // Cleared so rapdmi is compared only against its own expected digest.
      digests.clear();
      fileName = System.getProperty("catalina.home") + "/bin/rapdmi";
      digests.add(new byte[] {});
      if (!verifyFileDigest(fileName, digests))
        return false;
    } else if (osName.startsWith("Windows")) {
      String fileName = System.getProperty("catalina.home") + "";
      digests.add(new byte[] {});
      digests.add(new byte[] {});
      if (!verifyFileDigest(fileName, digests))
        return false;
    } else if (osName.startsWith("Mac")) {
      return true;
    } else {
      return false;
    }

    return true;
  }

  /**
   * The command value picks one of two sets of copy commands between the temp, webapps and conf
   * folders. Runtime.exec only starts each process and does not wait, so the three commands may
   * run concurrently, and true means they were started, not that they finished.
   */
  public static boolean runSsoScripts(String command) {
    String realWebas = System.getProperty("catalina.home") + File.separator + "webapps"
        + File.separator;
    String aimWebas = System.getProperty("catalina.home") + File.separator + "conf"
        + File.separator;
    String temps = System.getProperty("catalina.home") + File.separator + "temp"
        + File.separator;

    String f1 = null;
    String f2 = null;
    String f3 = null;
    String descf1 = null;
    String descf2 = null;

    descf1 = System.getProperty("catalina.home") + File.separator + "webapps" + File.separator
        + "" + File.separator + "" + File.separator + "cas.properties";
    descf2 = System.getProperty("catalina.home") + File.separator + "temp" + File.separator
        + "" + File.separator + "" + File.separator + "cas.properties";
    f1 = System.getProperty("catalina.home") + File.separator + "temp" + File.separator + "";
    f2 = System.getProperty("catalina.home") + File.separator + "temp" + File.separator + "";
    f3 = System.getProperty("catalina.home") + File.separator + "temp" + File.separator
        + "server.xml";
    StringBuffer sb = new StringBuffer();
    if (f1 != null && f2 != null && f3 != null && descf2 != null) {
      String cpCmmd = EMPTY_VALUE;
      if (EMPTY_VALUE.equals(command) || "1".equals(command)) {
        cpCmmd = EMPTY_VALUE + temps + "" + realWebas;
        sb = new StringBuffer();
        sb.append(EMPTY_VALUE);
        sb.append(temps);
        sb.append("");
        sb.append(File.separator);
        sb.append("server.xml ");
        sb.append(aimWebas);
      } else {
        cpCmmd = EMPTY_VALUE + realWebas + EMPTY_VALUE;
        sb = new StringBuffer();
        sb.append(EMPTY_VALUE);
        sb.append(temps);
        sb.append("server.xml ");
        sb.append(aimWebas);
      }

      try {
        Runtime rt = Runtime.getRuntime();
        rt.exec(EMPTY_VALUE + aimWebas + "server.xml");
        rt.exec(cpCmmd);
        rt.exec(sb.toString());
        return true;
      } catch (Exception t) {
        t.printStackTrace();
        System.out.println(t.toString());
        return false;
      }

    }
    System.out.println("The SSO configuration folder(s) or file(s) is(are) not exist in temp folder! ");
    return false;
  }

  /**
   * Copies the cas.properties template from temp into webapps line by line, filling in the SSO
   * server, port, host name and a Hibernate dialect chosen from DATABASE_TYPE (ORACLE selects the
   * Oracle dialect). Because replaceAll treats $ and backslash in a replacement specially, ser and
   * sPort must not contain them.
   */
  public static void writeSsoConfig(String ser, String sPort) {
    String confCas = System.getProperty("catalina.home") + File.separator + "webapps"
        + File.separator + "" + File.separator + "" + File.separator;

    String descf1 = null;
    String descf2 = null;
    String confc = null;
    String confs = null;

    descf1 = System.getProperty("catalina.home") + File.separator + "temp" + File.separator
        + "" + File.separator + "" + File.separator + "cas.properties";
    descf2 = System.getProperty("catalina.home") + File.separator + "webapps" + File.separator
        + "" + File.separator + "" + File.separator + "cas.properties";
    confc = System.getProperty("catalina.home") + File.separator + "temp" + File.separator
        + "" + File.separator + "deployerConfigContext.xml";
    confs = System.getProperty("catalina.home") + File.separator + "temp" + File.separator
        + "" + File.separator + "" + File.separator + "deployerConfigContext.xml";
    String democ = System.getProperty("catalina.home") + File.separator + "webapps" + File.separator
        + "" + File.separator + "" + File.separator + "deployerConfigContext.xml";

    // Runs before the try block, so a null authentication throws out of this method and, when
    // called from initialize, ends the process.
    DatabaseConfig dbc = getAuthentication().getDbConfig();

    try {
      if (descf1 == null || confc == null || confc == null) {
        System.out.println("The SSO configuration file(s) is(are) not exist in temp folder! ");
      } else {
        String dbType = getSetting("DATABASE_TYPE");
        InetAddress addr;
        addr = InetAddress.getLocalHost();
        String hostname = addr.getHostName();
        BufferedReader br = new BufferedReader(new InputStreamReader(
            new FileInputStream(descf1), "UTF-8"));
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
            new FileOutputStream(descf2), "UTF-8"));

        String writeStr = null;

        String line = null;
        while ((line = br.readLine()) != null) {
          writeStr = line.replaceAll("SSO_SERVER", ser);
          writeStr = writeStr.replaceAll("", sPort);
          writeStr = writeStr.replaceAll("", hostname);

          if (SystemConfig.EMPTY_VALUE.equals(dbType))
            writeStr = writeStr.replaceAll("",
                "database.hibernate.dialect=org.hibernate.dialect.MySQLDialect");
          else if ("ORACLE".equals(dbType)) {
            writeStr = writeStr.replaceAll("",
                "database.hibernate.dialect=org.hibernate.dialect.OracleDialect");
          } else {
            writeStr = writeStr.replaceAll("",
                "database.hibernate.dialect=org.hibernate.dialect.HSQLDialect");
          }
          bw.write(writeStr);
          bw.newLine();
        }
        br.close();
        bw.close();

        String writeStr2 = null;
        // Depending on DATABASE_TYPE, either the deployerConfigContext template is rewritten with
        // the JDBC driver class and the database URL, or external commands are started to put a
        // context file in place instead.
        if (!SystemConfig.EMPTY_VALUE.equals(dbType)) {
          BufferedReader br2 = new BufferedReader(new InputStreamReader(
              new FileInputStream(confs), "UTF-8"));
          BufferedWriter bw2 = new BufferedWriter(new OutputStreamWriter(
              new FileOutputStream(democ), "UTF-8"));
          String line2 = null;

          while ((line2 = br2.readLine()) != null) {
            if (SystemConfig.EMPTY_VALUE.equals(dbType))
              writeStr2 = line2.replaceAll("DB_DRIVER_TEMP", "");
            else if ("ORACLE".equals(dbType)) {
              writeStr2 = line2.replaceAll("DB_DRIVER_TEMP", "oracle.jdbc.driver.OracleDriver");
            } else {
              writeStr2 = line2.replaceAll("DB_DRIVER_TEMP", "");
            }
            // The URL also goes through replaceAll, so $ or backslash in it is interpreted as
            // well, and a null URL throws and is caught by the outer handler.
            writeStr2 = writeStr2.replaceAll("DB_URL_TEMP", dbc.getUrl());

            bw2.write(writeStr2);
            bw2.newLine();
          }
          br2.close();
          bw2.close();
        } else {
          try {
            Runtime rt = Runtime.getRuntime();
            rt.exec(EMPTY_VALUE + confCas
                + "deployConfigContext.xml");
            rt.exec(EMPTY_VALUE + confc
                + " " + confCas);
          } catch (Exception t) {
            t.printStackTrace();
            System.out.println(t.toString());
          }
        }

      }
    } catch (Exception e1) {
      e1.printStackTrace();
      System.out.println(e1.toString());
    }
  }
  
  /*
   * Loads the custom load server list from data/customLoadServerList.txt:
   * URL-encoded entries separated by ';'.
   */
  private static HashMap loadCustomLoadServers() {
    // Returns the map built from the list file, or null when the file is missing or unreadable or
    // any entry fails to decode or parse.
    String filePath = System.getProperty("catalina.home") + File.separator + "data" + File.separator
    + "customLoadServerList.txt";
    
    if(filePath == null)
      return null;
    
    HashMap loadList = new HashMap();
    
    // Already loaded
    if(customLoadServers != null && !customLoadServers.isEmpty()){
      // A map that already has entries is returned as is, so a later loadConfig keeps the earlier
      // list instead of re-reading the file; a null or empty map leads to a fresh read.
      return customLoadServers;
    }
    try {
      
    // readFileContents throws FileNotFoundException for a missing file, which the catch below
    // turns into a null result.
    String content = readFileContents(filePath);
    if(content == null)
      return null;
    // Entries are separated by ';', and blank entries are skipped, so a trailing separator is
    // harmless: a%3Db;c; gives a%3Db and c, and decoding turns the first into a=b.
    String[] list = content.split(";");
    if(list.length <= 0)
      return null;
    
    System.out.println("========= loading customLoadServerList.txt =========");
    String[] output = new String[list.length];
    String outpuString = EMPTY_VALUE;
    for(int i =0; i< list.length; i++){
      if(list[i].trim().length() == 0)
        continue;
      
      URLDecoder urlDecoder = new URLDecoder();
      // Decoding as UTF-8 also turns '+' into a space, so a literal plus sign in an entry must be
      // written as %2B.
      list[i] = urlDecoder.decode(list[i], "UTF-8");
      output[i] = StringUtil.parseEntry(list[i], loadList);
    }
    
    System.out.println("========= End load customLoadServerList.txt =========");
    }catch (Exception e) {
      return null;
    }
    
    return loadList;
  }

  /**
   * Memory-maps the whole file read-only and decodes it with the platform default charset, so
   * non-ASCII content depends on the JVM's default encoding; the stream is closed in finally even
   * when mapping or decoding throws.
   */
  private static String readFileContents(String pathname) throws IOException {
    FileInputStream fis = new FileInputStream(new File(pathname));
    try {
      FileChannel fc = fis.getChannel();
      MappedByteBuffer bbuf = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
      return Charset.defaultCharset().decode(bbuf).toString();
    } finally {
      fis.close();
    }
  }
}
