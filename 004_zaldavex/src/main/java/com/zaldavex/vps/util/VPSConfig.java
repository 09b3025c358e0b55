/*
 * Loads the appliance's system settings from sysconfig.xml under catalina.home into static state,
 * lets callers read and change that state, and writes it back to disk. reload runs loadConfig to
 * rebuild the property table, the server-type, authentication, network-interface and remote-RAP
 * lists and the Authentication object. It then checks a hardware-derived serial, may regenerate
 * CAS/SSO files, and may refresh interface data from the running OS. saveConfig rebuilds the whole
 * XML document from that in-memory state, so changes made through setAttribute,
 * updateNetworkInterface or the returned lists only reach disk once it runs. Any failure during
 * reload terminates the JVM.
 */
package com.zaldavex.vps.util;

import com.zaldavex.io.IoHelper;
import com.zaldavex.vps.util.auth.DbAuthentication;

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
 * VPSConfig points to the actual configuration file.
 */

public class VPSConfig {
  public static final int QUOTA_MAX_USERS = 18;
  public static final int QUOTA_MAX_HOSTS = 19;
  public static final int QUOTA_MAX_HOST_PER_USER = 20;

  /**
   * Three spellings of the URL protocol separator: plain, with each slash escaped by one
   * backslash, and with each slash preceded by three backslashes.
   */
  public final static String NORMAL_PROTOCOL_SIGN = "://";
  public final static String BACKSLASH_PROTOCOL_SIGN = ":\\/\\/";
  public final static String TRIPLE_BACKSLASH_PROTOCOL_SIGN = ":\\\\\\/\\\\\\/";
  public final static String EMPTY_BACKSLASH = "";
  public final static String TWO_BACKSLASHS = "\\";
  public final static String SIX_BACKSLASHS = "\\\\\\";
  public static final String SSO_SERVER_IP_PATTERN = "/cas/login?service="; 

  /**
   * Legacy container element whose children loadConfig reads as supported authentication entries;
   * it is never stored as a plain property.
   */
  public final static String USB_KEYS = "USB_KEYS";

  /**
   * These constants serve both as XML element or attribute names in sysconfig.xml and as keys into
   * prop, because loadConfig stores each simple element under its own tag name.
   */
  public final static String SERIAL_ID = "SERIAL_ID";
  public final static String SERVER_NAME = "SERVER_NAME";
  public final static String DNS_SERVER = "DNS_SERVER";

  public static final String SYS_ADMIN_NAME = "SYS_ADMIN_NAME";
  public static final String SYS_ADMIN_PASSWORD = "SYS_ADMIN_PASSWORD";
  public static final String SYS_ADM_EMAIL = "SYS_ADM_EMAIL";
  public static final String RELAY_PORT = "RELAY_PORT";
  public static final String APPLICATION_PORT = "APPLICATION_PORT";
  public static final String ADMIN_PORT = "ADMIN_PORT";
  public static final String RDP_PORT   = "RDP_PORT";
  public static final String TUNNEL_PORT = "TUNNEL_PORT";
  public static final String VPS_PORT    = "VPS_PORT";
  public static final String ADMIN_IP = "ADMIN_IP";
  public static final String ADMIN_MASK = "ADMIN_MASK";
  public static final String ALLOW_TUNNEL = "ALLOW_TUNNEL";
  public final static String SUPPORTED_AUTH = "SUPPORTED_AUTH";
  public static final String AUTHENTICATION = "AUTHENTICATION";
  public static final String TUNNEL_PROTOCOL = "TUNNEL_PROTOCOL";
  public static final String MAIL_SERVER = "MAIL_SERVER";
  public static final String MAIL_USER = "MAIL_USER";
  public static final String MAIL_PWD = "MAIL_PWD";
  public final static String DATABASE_TYPE = "DATABASE_TYPE";
  public final static String EXTERNAL_CRYPTO_ALG = "EXTERNAL_CRYPTO_ALG";
  public static final String CUSTOMER_CRYPTO_KEY = "CUSTOMER_CRYPTO_KEY";
  public final static String LICENSE_CODE = "LICENSE_CODE";
  public final static String LICENSE_MODE = "LICENSE_MODE";
  public final static String ROW_PER_PAGE = "ROW_PER_PAGE";
  public final static String DEBUG_SCHEME = "DEBUG_SCHEME";
  public final static String SUPPORTED_SERVER = "SUPPORTED_SERVER";
  public final static String SSL_SOCKET = "SSL_SOCKET";
  public final static String CLIENT_AUTH = "CLIENT_AUTH";
  public static final String LOG_EXPIRATION = "LOG_EXPIRATION";
  public static final String SYSTEM_INITIALIZED = "SYSTEM_INITIALIZED";
  public static final String DEFAULT_NETWORK_INTERFACE = "DEFAULT_NETWORK_INTERFACE";
  public static final String NETWORK_INTERFACES = "NETWORK_INTERFACES";
  public static final String IP = "IP";
  public static final String SUBNET_MASK = "SUBNET_MASK";
  public static final String DEFAULT_GATEWAY = "DEFAULT_GATEWAY";
  public static final String REMOTE_RAPS = "REMOTE_RAPS";
  public static final String RAP = "RAP";
  public static final String CRL = "";
  public static final String REMOTE_RAP_NAME = "REMOTE_RAP_NAME";
  public static final String REMOTE_RAP_IP = "REMOTE_RAP_IP";
  public static final String REMOTE_RAP_PORT = "REMOTE_RAP_PORT";
  public static final String ENABLE_NAT = "ENABLE_NAT";
  public static final String ENABLE_SSO = "ENABLE_SSO";
  public static final String SSO_SERVER = "SSO_SERVER";
  public static final String SSO_PORT = "SSO_PORT";
  public static final String CUSTOM_BG_COLOR = "CUSTOM_BG_COLOR";
  public static final String AUTO_ADD_USER = "AUTO_ADD_USER";
  public static final String SYNC_LDAP_USER = "SYNC_LDAP_USER";
  public static final String USER_TIME_OUT = "USER_TIME_OUT";
  public static final String LOOK_FEEL = "LOOK_FEEL";
  public static final String SYSLOG_SERVER = "SYSLOG_SERVER";
  public static final String SYSLOG_PORT = "SYSLOG_PORT";
  public static final String ENABLE_DB_LOG = "ENABLE_DB_LOG";
  public static final String LOGIN_POLICY_FIFO = "LOGIN_POLICY_FIFO";
  public static final String AUTODISCOVER_SERVER = "AUTODISCOVER_SERVER";
  public static final String AUTOLINKS = "AUTOLINKS";
  public static final String TRY_USE_DAYS = "TRY_USE_DAYS";
  public final static String CLIENT_DOMAIN_SETTING = "CLIENT_DOMAIN_SETTING";
  public final static String CLIENT_PATH_SETTING = "CLIENT_PATH_SETTING";
  public final static String FIXED_CHALLENGE = "FIXED_CHALLENGE";
  
  /**
   * One shared factory supplies the DocumentBuilder for both loadConfig and saveConfig.
   */
  private static final DocumentBuilderFactory DBF = DocumentBuilderFactory
      .newInstance();
  /**
   * Absolute path of the config file, built once at class load; StringBuffer.append writes the
   * text "null" if catalina.home is unset.
   */
  private static final String CONF_FILE = (new StringBuffer().append(System
      .getProperty("catalina.home")).append(File.separator)
      .append("data").append(File.separator).append("sysconfig.xml"))
      .toString();
  public final static String REPLACE_ALL_PATTERN = "";
  public final static String SYSTEM_CONTEXT = "";
  public static final String WEBHOSTING_SERVER = "http://www.vendor-portal.example";
  public static final String REPLACE_SCRIPT_URL = "REPLACE_SCRIPT_URL";
  public static String CURRENT_HOSTNAME = "https://remote-gateway.example";
  
  /**
   * Every simple element directly under the root, keyed by tag name with its text as value;
   * cleared and refilled on each load.
   */
  private static Properties prop = new Properties();
  /**
   * Pairs of element tag and NAME attribute from SUPPORTED_SERVER, in document order.
   */
  private static ArrayList<NameValuePair> serverType = new ArrayList<NameValuePair>();
  /**
   * Entries from SUPPORTED_AUTH and the legacy USB_KEYS element, appended in that order.
   */
  private static ArrayList<ExternalAuthentication> supportedAuth = new ArrayList<ExternalAuthentication>();
  /**
   * Filled from NETWORK_INTERFACES by loadConfig, but reload may replace the contents with
   * interfaces found on the running system.
   */
  private static ArrayList<VPSNetworkInterface> networkInterfaces = new ArrayList<VPSNetworkInterface>();
  private static ArrayList<RemoteRap> remoteRaps = new ArrayList<RemoteRap>();
  /**
   * Built from the AUTHENTICATION element. getSupportedAuth and configCASProperties read its DB
   * part, so it must be set before either runs.
   */
  private static Authentication authentication;
  /**
   * Cache of the custom load-server list; getCustomLoadServerList returns it unchanged while it is
   * non-empty, so the file is read again only after the map is null or empty.
   */
  public static HashMap<String, String> LOADSERVERLISTMAP;
  static {
    // The first use of the class triggers a full reload, so a broken config or failed serial check
    // at that point exits the process.
    reload();
  }
  /**
   * Parses the config file and rebuilds every piece of static state from it. It throws on parse or
   * I/O errors, and reload turns those into a process exit.
   */
  private static void loadConfig() throws SAXException, IOException,
      ParserConfigurationException {
    // Everything is cleared before parsing, so a reload never merges with earlier contents and a
    // failed parse leaves the state partly empty.
    serverType.clear();
    supportedAuth.clear();
    networkInterfaces.clear();
    remoteRaps.clear();
    prop.clear();

    DocumentBuilder db = DBF.newDocumentBuilder();
    InputStream is = null;
    Document doc;
    try {
      is = new FileInputStream(CONF_FILE); // open sysconfig.xml for read
      doc = db.parse(is);
    } catch (FileNotFoundException ffe) {
      IoHelper.closeInputStream(is);
      is = null;
      File sysConfig = new File(new StringBuffer(CONF_FILE).append(".tmp")
          .toString());
      if (!sysConfig.exists()) {
        throw new FileNotFoundException(sysConfig.getName());
      }
      is = new FileInputStream(sysConfig);
      doc = db.parse(is);
      is.close();
      is = null;
      // The temp stream was closed above because on some platforms an open file cannot be renamed.
      File conf = new File(CONF_FILE);
      conf.delete();
      sysConfig.renameTo(conf);
    } finally {
      IoHelper.closeInputStream(is);
    }
    Element root = doc.getDocumentElement();

    // Parse sysconfig.xml
    NodeList list = root.getChildNodes();
    // saveConfig writes SUPPORTED_AUTH before AUTHENTICATION, and it is read after it
    Element supportedAuthElement = null;

    for (int i = 0; i < list.getLength(); i++) {
      Node node = list.item(i);
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        String tag = node.getNodeName();
        if (SUPPORTED_SERVER.equals(tag)) {
          getServerTypes((Element) node);
        } else if (SUPPORTED_AUTH.equals(tag)) {
          supportedAuthElement = (Element) node;
        } else if (!USB_KEYS.equals(tag)) {
          if (AUTHENTICATION.equals(tag)) {
            authentication = new Authentication((Element) node);
          } else if (NETWORK_INTERFACES.equals(tag)) {
            loadNetworkInterfaces((Element) node);
          } else if (REMOTE_RAPS.equals(tag)) {
            loadRemoteRaps((Element) node);
          } else {
            // Every other element becomes a property; an element with no text child is stored as
            // an empty string, so the key still exists.
            String txt = getTextNode((Element) node);
            if (txt == null) {
              txt = "";
            }
            prop.setProperty(tag, txt);
          }
        }
      }
    }

    // Deferred until after the loop so that authentication is already built whichever order the
    // elements appear in.
    if (supportedAuthElement != null) {
      getSupportedAuth(supportedAuthElement);
    }
    // Also read supported authentication from USB_KEYS
    NodeList oldList = root.getElementsByTagName(USB_KEYS);
    // Only the first USB_KEYS element is read, and its entries are appended after any from
    // SUPPORTED_AUTH, so duplicates across the two are kept.
    if (oldList.getLength() > 0) {
      getSupportedAuth((Element) oldList.item(0));
    }
    // Runs on every load, but because of the cache inside getCustomLoadServerList it only reads
    // the file while the map is null or empty.
    LOADSERVERLISTMAP = getCustomLoadServerList();
  }
  /**
   * Writes the whole in-memory configuration as a new document and returns true only if it reached
   * the final path. Any exception is logged and yields false.
   */
  public static boolean saveConfig() {
    OutputStream out = null;
    try {
      Document doc = DBF.newDocumentBuilder().newDocument();
      Element rootElement = doc.createElement("SysConfig");
      doc.appendChild(rootElement);

      // Save System Parameters
      for (Enumeration<?> keys = prop.keys(); keys.hasMoreElements();) {
        String key = (String) keys.nextElement();
        String value = prop.getProperty(key);
        // Each property key becomes an element name, so a key that is not a valid XML name makes
        // createElement throw and the save fail. The order follows Hashtable enumeration, so it
        // can differ between saves.
        Element element = doc.createElement(key);
        element.appendChild(doc.createTextNode(value));
        // Newline and tab text nodes only indent the output. getTextNode reads the first text node
        // of an element, so nothing is added inside value elements.
        rootElement.appendChild(doc.createTextNode("\n\t"));
        rootElement.appendChild(element);
      }

      // Save Supported Servers
      Element serverTypeElement = doc.createElement("SUPPORTED_SERVER");
      rootElement.appendChild(doc.createTextNode("\n\t"));
      rootElement.appendChild(serverTypeElement);
      for (int i = 0; i < serverType.size(); i++) {
        NameValuePair type = serverType.get(i);
        // The tag stores the name and the NAME attribute stores the value, the inverse of
        // getServerTypes.
        Element element = doc.createElement(type.getName());
        element.setAttribute("NAME", type.getValue());
        serverTypeElement.appendChild(doc.createTextNode("\n\t\t"));
        serverTypeElement.appendChild(element);
      }
      serverTypeElement.appendChild(doc.createTextNode("\n\t"));

      // Save Supported Authentication
      Element authElement = doc.createElement("SUPPORTED_AUTH");
      rootElement.appendChild(doc.createTextNode("\n\t"));
      rootElement.appendChild(authElement);
      for (int i = 0; i < supportedAuth.size(); i++) {
        ExternalAuthentication auth = supportedAuth
            .get(i);
        // The SELECTED attribute is not written. Entries loaded from USB_KEYS are written here
        // under SUPPORTED_AUTH, and because USB_KEYS never enters prop, the legacy element
        // disappears from the file after the first save.
        Element element = doc.createElement(auth.getName());
        element.setAttribute("TYPE", auth.getType());
        element.setAttribute("DESCRIPTION", auth.getDescription());
        authElement.appendChild(doc.createTextNode("\n\t\t"));
        authElement.appendChild(element);
      }
      authElement.appendChild(doc.createTextNode("\n\t"));

      // Save Network Interface infomation
      Element niElement = doc.createElement("NETWORK_INTERFACES");
      rootElement.appendChild(doc.createTextNode("\n\t"));
      rootElement.appendChild(niElement);
      for (int i = 0; i < networkInterfaces.size(); i++) {
        VPSNetworkInterface ni = networkInterfaces.get(i);
        Element element = doc.createElement(ni.getName());
        element.setAttribute(IP, ni.getIp());
        element.setAttribute("SUBNET_MASK", ni.getSubnetMask());
        element.setAttribute("DEFAULT_GATEWAY", ni.getDefaultGateway());
        // Written as "true" or "false", which loadNetworkInterfaces reads back with
        // equalsIgnoreCase("true").
        element.setAttribute("ENABLE_NAT", new StringBuffer().append("")
            .append(ni.isNatEnabled()).toString());
        niElement.appendChild(doc.createTextNode("\n\t\t"));
        niElement.appendChild(element);
      }
      // The closing indent is added only when there are children, so an empty list produces an
      // element with no text at all.
      if (networkInterfaces.size() > 0) {
        niElement.appendChild(doc.createTextNode("\n\t"));
      }

      // Save Remote RAP
      Element rapElement = doc.createElement("REMOTE_RAPS");
      rootElement.appendChild(doc.createTextNode("\n\t"));
      rootElement.appendChild(rapElement);
      for (int i = 0; i < remoteRaps.size(); i++) {
        RemoteRap rap = remoteRaps.get(i);
        Element element = doc.createElement(RAP);
        element.setAttribute("REMOTE_RAP_NAME", rap.getName());
        element.setAttribute(REMOTE_RAP_IP, rap.getIp());
        element.setAttribute("REMOTE_RAP_PORT", rap.getPort());
        rapElement.appendChild(doc.createTextNode("\n\t\t"));
        rapElement.appendChild(element);
      }
      if (remoteRaps.size() > 0) {
        rapElement.appendChild(doc.createTextNode("\n\t"));
      }

      // Save Authentication Objects
      rootElement.appendChild(doc.createTextNode("\n\t"));
      // If authentication is null this throws, and the method returns false without touching the
      // existing file.
      rootElement.appendChild(authentication.getElement(doc));
      rootElement.appendChild(doc.createTextNode("\n"));

      // The document is fully written and closed in a sibling .tmp file before the real file is
      // deleted, which keeps a readable copy on disk at every step.
      File tmp = new File(
          new StringBuffer(CONF_FILE).append(".tmp").toString());
      out = new FileOutputStream(tmp);
      XmlUtil.serialize(doc, out);
      out.close();
      out = null;
      File f = new File(CONF_FILE);
      f.delete();
      tmp.renameTo(f);
      return true;
    } catch (Exception e) {
      VPSLogger.log(e);
    } finally {
      IoHelper.closeOutputStream(out);
    }
    return false;
  }

  /**
   * Synchronized so that concurrent reloads do not interleave their clearing and refilling of the
   * shared lists. Steps run in order: load, serial check, optional CAS setup, then either refresh
   * interface data or check the stored serial. Any exception logs and exits the JVM.
   */
  public static synchronized void reload() {
    try {
      loadConfig();

      // Verify the license
      String serial = getSerialNo();
      // The serial must be exactly 20 characters, and getSerialNo returns null on unknown
      // platforms or errors; either case stops the process.
      if (serial == null || serial.length() != 20) {
        VPSLogger.log("Failed to get System info!");
        System.out.println("Failed to get System info!");
        System.exit(0);
      }
      // CAS files are regenerated on each reload when ENABLE_SSO matches either accepted value,
      // using the SSO_SERVER and SSO_PORT just loaded.
      if ("1".equals(getAttribute(ENABLE_SSO))||"".equals(getAttribute(ENABLE_SSO))) {
        configCASProperties(getAttribute(SSO_SERVER), getAttribute(SSO_PORT));
      }
      // A missing SYSTEM_INITIALIZED property makes getAttribute return null, which takes this
      // branch. Here the interface list loaded from the file is thrown away and rebuilt from the
      // live OS.
      if (!"".equals(getAttribute(SYSTEM_INITIALIZED))) {
        networkInterfaces.clear();
        // Get current running interfaces
        for (Enumeration<?> ifaces = NetworkInterface.getNetworkInterfaces(); ifaces
            .hasMoreElements();) {
          NetworkInterface iface = (NetworkInterface) ifaces.nextElement();
          String name = iface.getName();
          // Loopback and interfaces whose names start with "tap" are skipped, as are interfaces
          // with no addresses at all.
          if ("lo".equals(name) || name.startsWith("tap")) {
            continue;
          }

          Enumeration<?> addresses = iface.getInetAddresses();
          if (!addresses.hasMoreElements()) {
            continue;
          }
          String ip = null;
          // Only the first IPv4 address is used. An interface with only IPv6 addresses is still
          // added, with a null IP.
          while (addresses.hasMoreElements()) {
            InetAddress inetAddress = (InetAddress) addresses.nextElement();
            if (inetAddress instanceof Inet4Address) {
              ip = com.zaldavex.vps.util.VPSUtility.getIPString(inetAddress
                  .getAddress());
              break;
            }
          }
          // The mask starts empty and the gateway null, and both stay that way unless the Linux
          // ifcfg file provides them.
          VPSNetworkInterface ni = new VPSNetworkInterface(name, ip, "", null);
          // On Linux, NETMASK and GATEWAY are read from the interface's ifcfg file as key=value
          // properties. A missing or unreadable file is ignored.
          if (System.getProperty("os.name").startsWith("Linux")) {
            try {
              // Read Subnet Mask and Default Gateway from interface
              Properties temp = new Properties();
              InputStream in = new FileInputStream(
                  "/etc/sysconfig/network-scripts/ifcfg-" + name);
              temp.load(in);
              in.close();
              String value = temp.getProperty("NETMASK");
              String value1 = temp.getProperty("GATEWAY");
              if (value != null && value.length() > 2) {
                if (value.startsWith("'") || value.startsWith("\"")) {
                  value = value.substring(1, value.length() - 1);
                }
                ni.setSubnetMask(value);
              }
              if (value1 != null && value1.length() > 2) {
                if (value1.startsWith("'") || value1.startsWith("\"")) {
                  value1 = value1.substring(1, value1.length() - 1);
                }
                ni.setDefaultGateway(value1);
              }
            } catch (IOException ioe) {
            }
          }
          networkInterfaces.add(ni);
        }

        // Read System default interface information
        if (System.getProperty("os.name").startsWith("Linux")) {
          try {
            Properties temp = new Properties();
            InputStream in = new FileInputStream("/etc/sysconfig/network");
            temp.load(in);
            in.close();
            String v = temp.getProperty("GATEWAY_IF");
            if (v != null && v.length() > 2) {
              if (v.startsWith("'") || v.startsWith("\"")) {
                v = v.substring(1, v.length() - 1);
              }
              setAttribute(DEFAULT_NETWORK_INTERFACE, v);
            }
          } catch (IOException ioe) {
          }
        }

        // Make sure this system has correct default network interface
        if (getNetworkInterfaceByName(getAttribute(DEFAULT_NETWORK_INTERFACE)) == null
            && networkInterfaces.size() > 0) {
          setAttribute(DEFAULT_NETWORK_INTERFACE, networkInterfaces.get(0)
              .getName());
        }

        // Determine current server name
        String serverName = InetAddress.getLocalHost().getHostName();

        // Update Serial Number and Server Name
        setAttribute(SERIAL_ID, serial);
        setAttribute(SERVER_NAME, serverName);
      } else {
        // In this branch the freshly computed hardware serial must equal the stored SERIAL_ID,
        // otherwise the process exits.
        if (!serial.equals(getAttribute(SERIAL_ID))) {
          VPSLogger.log("License Error!");
          System.out.println("License Error!");
          System.exit(0);
        }
      }
    } catch (Exception e) {
      // Any exception from loading, the serial check or the interface scan ends the JVM after
      // logging.
      VPSLogger.log(e);
      System.out.println("Failed to load System configuration!");
      System.exit(0);
    }
  }

  public static String getAttribute(String name) {
    return prop.getProperty(name);
  }

  public static int getRowPerPage() {
    // Defaults to 10 when ROW_PER_PAGE is absent; a non-numeric value throws
    // NumberFormatException.
    return Integer.parseInt(prop.getProperty(ROW_PER_PAGE, "10"));
  }

  public static void setAttribute(String name, String value) {
    // Properties rejects null values, so a null removes the key instead; getAttribute then returns
    // null for it.
    if (value == null) {
      prop.remove(name);
    } else {
      prop.setProperty(name, value);
    }
  }

  /**
   * LICENSE_CODE must be set, and it is read as three dash-separated fields. For "50-10-5" this
   * returns "50", getMaxHosts returns "10" and getMaxHostsPerUser returns "5". A code without a
   * dash yields "".
   */
  public static String getMaxUsers() {
    String code = getAttribute(LICENSE_CODE);
    int i = code.indexOf('-');
    if (i > 0) {
      return code.substring(0, i);
    } else {
      return "";
    }
  }

  /**
   * Returns the text between the first and last dash, so for "50-10-5" i=2 and j=5 give "10".
   */
  public static String getMaxHosts() {
    String code = getAttribute(LICENSE_CODE);
    int i = code.indexOf('-');
    int j = code.lastIndexOf('-');
    if (i > 0 && j > 0) {
      return code.substring(i + 1, j);
    } else {
      return "";
    }
  }

  /**
   * Returns the text after the last dash; for "50-10" that is "10".
   */
  public static String getMaxHostsPerUser() {
    String code = getAttribute(LICENSE_CODE);
    int i = code.lastIndexOf('-');
    if (i > 0) {
      return code.substring(i + 1);
    } else {
      return "";
    }
  }

  /**
   * Builds a machine-identifying key from command output that depends on the OS, then passes it to
   * VPSUtility.myCrypto with a length argument of 20. Returns null on unsupported systems, on
   * missing expected output, or on any exception.
   */
  private static String getSerialNo() {
    String keys = null;
    try {
      StringBuffer text = new StringBuffer();
      String os = System.getProperty("os.name");
      if (os.startsWith("Linux")) {
        SystemCall sc = new SystemCall();
        // The mount output is searched for the device mounted on /boot; capture group 1 is later
        // used as the drive path passed to the disk tool.
        String mountKeys = sc.runCommand("/bin/mount");

        Pattern pattern = Pattern.compile(
            "^(/dev/.*)(\\d+) on /boot type ext3 \\(rw\\)$",
            Pattern.MULTILINE);
        Matcher m = pattern.matcher(mountKeys);
        boolean find = m.find();
        if (!find) {
          pattern = Pattern.compile("", Pattern.MULTILINE);
          m = pattern.matcher(mountKeys);
          find = m.find();
        }
        String drive = m.group(1).trim();
        if (find) {
          // Kernel 2.6 uses the bundled raphd instead of /sbin/hdparm
          String hdparm = null;
          if (!(System.getProperty("os.version"))
              .startsWith("2.6")) {
            hdparm = new StringBuffer().append("/sbin/hdparm")
                .toString();
          } else {
            hdparm = new StringBuffer().append(System
                .getProperty("catalina.home"))
                .append("/bin/raphd").toString();
          }
          text.append(sc.runCommand(new StringBuffer(hdparm)
              .append("").append(drive).toString()));
        }
        text.append("");
        // The four DMI fields are trimmed and joined with colons, in the order manufacturer,
        // product name, serial number and UUID; the split(":") below depends on that order.
        text.append(sc.runCommand(
            new StringBuffer().append(System
                .getProperty("catalina.home"))
                .append("/bin/rapdmi -q -s system-manufacturer")
                .toString()).trim()).append(":");
        text.append(sc.runCommand(
            new StringBuffer().append(System
                .getProperty("catalina.home"))
                .append("/bin/rapdmi -q -s system-product-name")
                .toString()).trim()).append(":");
        text.append(sc.runCommand(
            new StringBuffer().append(System
                .getProperty("catalina.home"))
                .append("/bin/rapdmi -q -s system-serial-number")
                .toString()).trim()).append(":");
        text.append(sc.runCommand(
            new StringBuffer().append(System
                .getProperty("catalina.home"))
                .append("/bin/rapdmi -q -s system-uuid").toString())
            .trim());
        text.append("");
        // Raw ifconfig output is appended last and supplies the MAC addresses for the final
        // fallback.
        text.append(sc.runCommand("/sbin/ifconfig"));

        // The parts are used by position: index 0 as disk-tool output, index 1 as the DMI fields
        // and index 2 as ifconfig output.
        String[] info = text.toString().split("");
        // Use Hard Disk Model name to be part of the key
        if (info[0].indexOf(drive) >= 0
            && info[0].indexOf("Model=") >= 0) {
          // The key is the whole line from "Model=" up to the next newline, so a line such as
          // "Model=ABC123, FwRev=1.0" is used in full.
          int start = info[0].indexOf("Model=");
          if (start >= 0) {
            int end = info[0].indexOf("\n", start + 1);
            if (end >= 0) {
              keys = info[0].substring(start, end);
            } else {
              return null;
            }
          } else {
            return null;
          }
        } else {
          // Second choice: when the first DMI field matches, the product name has the expected
          // prefix and the UUID field is 36 characters, as in standard UUID text, the UUID alone
          // is the key.
          String[] systemInfo = info[1].split(":");
          if (systemInfo[0].equals("")
              && systemInfo[1].startsWith("ProLiant")
              && systemInfo[3].length() == 36) {
            keys = systemInfo[3];
          } else {
            // Last choice: every MAC that follows the HWaddr token in ifconfig output becomes part
            // of the key.
            String[] macList = info[2].split("\n");
            ArrayList<String> macL = new ArrayList<String>();
            for (int i = 0; i < macList.length; i++) {
              String token = "Ethernet  HWaddr ";
              int start = macList[i].indexOf(token);
              if (start >= 0) {
                String mac = macList[i].substring(
                    start + token.length()).trim();
                if (mac.startsWith("")
                    || mac.startsWith("")
                    || mac.startsWith("")
                    || mac.startsWith("")) {
                  continue;
                }
                macL.add(mac);
              }
            }
            // Sorting makes the key independent of interface order; MACs listed as BB then AA both
            // give "KEY:AABB".
            Collections.sort(macL);
            StringBuffer macStrB = new StringBuffer("KEY:");
            for (int i = 0, size = macL.size(); i < size; i++) {
              macStrB.append(macL.get(i));
            }
            keys = macStrB.toString();
          }
        }
      } else if (os.startsWith("Windows")) {
        // On Windows, one external tool's output is searched and the key is its "Drive Serial
        // Number" line; if that line or its newline is missing, null is returned.
        SystemCall sc = new SystemCall();
        String windowsKeys = sc.runCommand(new StringBuffer()
            .append("\"")
            .append(System.getProperty("catalina.home"))
            .append("").toString());
        text.append(windowsKeys);
        int start = windowsKeys
            .indexOf("Drive Serial Number_______________:");
        if (start >= 0) {
          int end = windowsKeys.indexOf("\n", start + 1);
          if (end >= 0) {
            keys = windowsKeys.substring(start, end);
          } else {
            return null;
          }
        } else {
          return null;
        }
      } else if (os.startsWith("Mac")) {
        // On macOS, the sorted "ether" addresses from ifconfig form the key, in the same way as
        // the Linux fallback.
        SystemCall sc = new SystemCall();
        text.append(sc.runCommand("/sbin/ifconfig"));
        String[] macList = text.toString().split("\n");
        ArrayList<String> macL = new ArrayList<String>();
        for (int i = 0; i < macList.length; i++) {
          String token = "ether ";
          int start = macList[i].indexOf(token);
          if (start >= 0) {
            String mac = macList[i].substring(start + token.length())
                .trim();
            if (mac.startsWith("") || mac.startsWith("")
                || mac.startsWith("") || mac.startsWith("")) {
              continue;
            }
            macL.add(mac);
          }
        }
        Collections.sort(macL);
        StringBuffer macStrB = new StringBuffer("KEY:");
        for (int i = 0, size = macL.size(); i < size; i++) {
          macStrB.append(macL.get(i));
        }
        keys = macStrB.toString();
      } else {
        return null;
      }
      if (!"".equals(getAttribute(SYSTEM_INITIALIZED))) {
        FileOutputStream fos = new FileOutputStream(new StringBuffer().append(
            System.getProperty("catalina.home"))
            .append("/data/sim.rz").toString());
        Cipher cipher = Cipher.getInstance("DES");
        byte[] keyInfo = {};
        DESKeySpec spec = new DESKeySpec(keyInfo);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        cipher.init(Cipher.ENCRYPT_MODE,
            keyFactory.generateSecret(spec));
        CipherOutputStream cos = new CipherOutputStream(fos, cipher);
        ZipOutputStream zos = new ZipOutputStream(cos);
        zos.putNextEntry(new ZipEntry("sim"));
        zos.write(text.toString().getBytes("UTF-8"));
        zos.closeEntry();
        zos.close();
      }
    } catch (Exception e) {
      // Any exception, including those from running external commands, is logged and turned into
      // null, which reload treats as fatal.
      VPSLogger.log(e);
      return null;
    }
    return com.zaldavex.vps.util.VPSUtility.myCrypto(100, keys, "", 20);
  }

  /**
   * Returns the value of the first direct text child only; text split across several nodes or
   * placed in a CDATA section is not returned.
   */
  public static String getTextNode(Element e) {
    NodeList list = e.getChildNodes();
    for (int i = 0; i < list.getLength(); i++) {
      Node node = list.item(i);
      if (node.getNodeType() == Node.TEXT_NODE) {
        // Returned untrimmed so that values made of spaces are kept
        return node.getNodeValue();
      }
    }
    return null;
  }

  /**
   * Appends one pair per child element; an absent or empty NAME attribute falls back to the tag
   * name, so <X/> yields ("X","X").
   */
  private static void getServerTypes(Element root) {
    NodeList list = root.getChildNodes();
    for (int i = 0; i < list.getLength(); i++) {
      Node node = list.item(i);
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        String name = node.getNodeName();
        String value = ((Element) node).getAttribute("NAME");
        if (value == null || value.length() == 0) {
          value = name;
        }
        serverType.add(new NameValuePair(name, value));
      }
    }
  }

  /**
   * Adds one ExternalAuthentication per child element of the given container. Type defaults to
   * "USB_KEY" when TYPE is absent or empty.
   */
  private static void getSupportedAuth(Element root) {
    NodeList list = root.getChildNodes();
    for (int i = 0; i < list.getLength(); i++) {
      Node node = list.item(i);
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        String name = node.getNodeName();
        String type = ((Element) node).getAttribute("TYPE");
        if (type == null || type.length() == 0) {
          type = "USB_KEY";
        }
        String description = ((Element) node).getAttribute("DESCRIPTION");
        String ext = ((Element) node).getAttribute("SELECTED");
        ExternalAuthentication ea = new ExternalAuthentication(type, name,
            description);
        // When the SELECTED test passes, the entry becomes the DB authentication's extra auth, but
        // only if none is set yet, so the first qualifying entry across both containers wins.
        if ("".equals(ext)) {
          DbAuthentication dba = authentication.getDb();
          if (dba.getExtraAuthType() == null) {
            dba.setExtraAuthType(type);
            dba.setExtraAuthName(name);
          }
        }
        supportedAuth.add(ea);
      }
    }
  }

  /**
   * One interface per child element, named by its tag; attributes missing from the element arrive
   * as empty strings, which the DOM returns for absent attributes.
   */
  private static void loadNetworkInterfaces(Element e) {
    NodeList list = e.getChildNodes();
    for (int i = 0; i < list.getLength(); i++) {
      Node node = list.item(i);
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        Element element = (Element) node;
        String name = node.getNodeName();
        String ip = element.getAttribute(IP);
        String subnetMask = element.getAttribute("SUBNET_MASK");
        String defaultGateway = element.getAttribute("DEFAULT_GATEWAY");
        boolean natEnabled = "true".equalsIgnoreCase(element
            .getAttribute("ENABLE_NAT"));
        VPSNetworkInterface vpsni = new VPSNetworkInterface(name, ip,
            subnetMask, defaultGateway);
        vpsni.setNatEnabled(natEnabled);
        networkInterfaces.add(vpsni);
      }
    }
  }

  /**
   * Linear search that returns the first interface whose name matches exactly, or null for a null
   * or empty name.
   */
  public static VPSNetworkInterface getNetworkInterfaceByName(String name) {
    if (name == null || name.length() == 0 || networkInterfaces == null
        || networkInterfaces.size() == 0) {
      return null;
    }
    for (int i = 0; i < networkInterfaces.size(); i++) {
      VPSNetworkInterface ni = networkInterfaces.get(i);
      if (ni != null) {
        if (name.equals(ni.getName())) {
          return ni;
        }
      }
    }
    return null;
  }

  /**
   * Updates the first interface with a matching name and then saves the whole config. An unknown
   * name still triggers a save of unchanged data, while a null or empty name or an empty list
   * returns without saving.
   */
  public static void updateNetworkInterface(String name, String ip,
      String subnetMask, String defaultGateway, boolean natEnabled) {
    if (name == null || name.length() == 0 || networkInterfaces == null
        || networkInterfaces.size() == 0) {
      return;
    }
    for (int i = 0; i < networkInterfaces.size(); i++) {
      VPSNetworkInterface ni = networkInterfaces.get(i);
      if (ni != null) {
        if (name.equals(ni.getName())) {
          ni.setIp(ip);
          ni.setSubnetMask(subnetMask);
          ni.setDefaultGateway(defaultGateway);
          ni.setNatEnabled(natEnabled);
          break;
        }
      }
    }
    saveConfig();
  }

  /**
   * Only children named RAP, after trimming the tag name, are read; other elements inside
   * REMOTE_RAPS are ignored.
   */
  private static void loadRemoteRaps(Element e) {
    NodeList list = e.getChildNodes();
    for (int i = 0; i < list.getLength(); i++) {
      Node node = list.item(i);
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        if (RAP.equals(node.getNodeName().trim())) {
          String name = ((Element) node).getAttribute("REMOTE_RAP_NAME");
          String ip = ((Element) node).getAttribute(REMOTE_RAP_IP);
          String port = ((Element) node).getAttribute("REMOTE_RAP_PORT");
          RemoteRap rap = new RemoteRap(name, ip, port);
          remoteRaps.add(rap);
        }
      }
    }
  }

  /**
   * A blank name returns null at once; otherwise the first RAP whose name equals the argument
   * exactly, without trimming, is returned.
   */
  public static RemoteRap getRemoteRap(String name) {
    if (name == null || name.trim().length() == 0) {
      return null;
    }
    for (int i = 0; i < remoteRaps.size(); i++) {
      RemoteRap rap = remoteRaps.get(i);
      if (name.equals(rap.getName())) {
        return rap;
      }
    }
    return null;
  }

  /**
   * These getters return the live static lists, not copies, so changes made by callers are what
   * saveConfig writes, and the next reload clears them.
   */
  public static ArrayList<NameValuePair> getSupportedTypes() {
    return serverType;
  }

  public static ArrayList<ExternalAuthentication> getSupportedAuth() {
    return supportedAuth;
  }

  public static ArrayList<VPSNetworkInterface> getNetworkInterfaces() {
    return networkInterfaces;
  }

  public static ArrayList<RemoteRap> getRemoteRaps() {
    return remoteRaps;
  }

  public static Authentication getAuthentication() {
    return authentication;
  }

  private static boolean verifyChecksum(String file, ArrayList<byte[]> keyList)
      throws IOException, NoSuchAlgorithmException {
    FileInputStream fis = new FileInputStream(file);
    byte[] d = new byte[fis.available()];
    fis.read(d);
    fis.close();
    d = MessageDigest.getInstance("").digest(d);
    for (int i = 0; i < keyList.size(); i++) {
      byte[] key = keyList.get(i);
      String s = new String(key, "ISO-8859-1");
      String a = new String(d, "ISO-8859-1");
      if (s.equals(a)) {
        return true;
      }
    }
    return false;
  }

  private static boolean verifyBinaries() throws IOException,
      NoSuchAlgorithmException {

    ArrayList<byte[]> keyList = new ArrayList<byte[]>();
    String os = System.getProperty("os.name");
    if (os.startsWith("Linux")) {
      // Verify hdparm/raphd
      String file = new StringBuffer().append(
          System.getProperty("catalina.home")).append(
          "/bin/raphd").toString();
      if (System.getProperty("os.version").startsWith("2.6")
          && new File(file).exists()) {
        keyList.add(new byte[] {});
        if (!verifyChecksum(file, keyList)) {
          return false;
        }
      } else {
        file = "/sbin/hdparm";
        keyList.add(new byte[] {});
        if (!verifyChecksum(file, keyList)) {
          return false;
        }
      }

      // Verify rapdmi
      keyList.clear();
      file = new StringBuffer().append(
          System.getProperty("catalina.home")).append(
          "/bin/rapdmi").toString();
      keyList.add(new byte[] {});
      if (!verifyChecksum(file, keyList)) {
        return false;
      }
    } else if (os.startsWith("Windows")) {
      String file = new StringBuffer().append(
          System.getProperty("catalina.home")).append("")
          .toString();
      keyList.add(new byte[] {});
      keyList.add(new byte[] {});
      if (!verifyChecksum(file, keyList)) {
        return false;
      }
    } else if (os.startsWith("Mac")) {
      return true;
    } else {
      return false;
    }
    return true;
  }

  /**
   * Builds paths under catalina.home and starts external commands that switch SSO files in or out,
   * depending on enableSSO.
   */
  public static boolean processSSO(String enableSSO) {
    // Determine the needed files
    String webappsPath = new StringBuffer().append(System
        .getProperty("catalina.home")).append(File.separator)
        .append("webapps").append(File.separator).toString();
    String sourcePath = new StringBuffer().append(System
        .getProperty("catalina.home")).append(File.separator)
        .append("conf").append(File.separator).toString();
    String tempPath = new StringBuffer().append(System
        .getProperty("catalina.home")).append(File.separator)
        .append("temp").append(File.separator).toString();
    String tempCasPropertiesFilePath = new StringBuffer().append(System
        .getProperty("catalina.home")).append(File.separator)
        .append("temp").append(File.separator).append("").append(
            File.separator).append("").append(File.separator).append(
            "cas.properties").toString();
    String tempSSOFolderPath = new StringBuffer().append(System
        .getProperty("catalina.home")).append(File.separator)
        .append("temp").append(File.separator).append("").toString();
    String tempSSOCasFolderPath = new StringBuffer().append(System
        .getProperty("catalina.home")).append(File.separator)
        .append("temp").append(File.separator).append("").toString();
    String tempServerXmlPath = new StringBuffer().append(System
        .getProperty("catalina.home")).append(File.separator)
        .append("temp").append(File.separator).append("server.xml")
        .toString();
    if (tempSSOFolderPath != null && tempSSOCasFolderPath != null
        && tempServerXmlPath != null && tempCasPropertiesFilePath != null) {
      // Obtain the scripts
      String webappCmd;
      String serverXmlCmd;
      // The first pair of commands is used when enableSSO matches neither accepted value;
      // otherwise the second pair is used.
      if (!"".equals(enableSSO) && !"1".equals(enableSSO)) {
        webappCmd = new StringBuffer("").append(webappsPath)
            .append("").toString();
        serverXmlCmd = new StringBuffer("").append(tempPath)
            .append("server.xml ").append(sourcePath).toString();
      } else {
        webappCmd = new StringBuffer("").append(tempPath)
            .append("").append(webappsPath).toString();
        serverXmlCmd = new StringBuffer("").append(tempPath)
            .append("").append(File.separator).append("server.xml ")
            .append(sourcePath).toString();
      }
      // Perform the SSO setting
      try {
        Runtime rt = Runtime.getRuntime();// Run command
        // Runtime.exec(String) splits the command on whitespace, which is why path segments such
        // as "server.xml " carry a trailing space to separate arguments.
        rt.exec(new StringBuffer("").append(sourcePath)
            .append("server.xml").toString());
        rt.exec(webappCmd);
        rt.exec(serverXmlCmd);
        // Returns true once all three processes have started; it neither waits for them nor checks
        // their exit codes.
        return true;
      } catch (Exception e) {
        e.printStackTrace();
        System.out.println(e.toString());
        return false;
      }
    }
    System
        .out
        .println("The SSO configuration folder(s) or file(s) is(are) not exist in temp folder! ");
    return false;
  }

  /**
   * Regenerates the CAS files in webapps from templates in the temp folder, filling in server,
   * port, local host name and DB settings. reload calls it after loadConfig, which it needs
   * because it reads the DB authentication.
   */
  public static void configCASProperties(String ssoServer, String ssoPort) {
    // Determine the needed files and obtain the root path
    String webappsPath = new StringBuffer().append(System
        .getProperty("catalina.home")).append(File.separator)
        .append("webapps").append(File.separator).append("").append(
            File.separator).append("").append(File.separator).toString();
    String tempCasPropertiesFilePath = new StringBuffer().append(System
        .getProperty("catalina.home")).append(File.separator)
        .append("temp").append(File.separator).append("").append(
            File.separator).append("").append(File.separator).append(
            "cas.properties").toString();
    String webappCasPropertiesFilePath = new StringBuffer().append(System
        .getProperty("catalina.home")).append(File.separator)
        .append("webapps").append(File.separator).append("").append(
            File.separator).append("").append(File.separator).append(
            "cas.properties").toString();
    String tempDeployerConfigContextFilePath = new StringBuffer().append(System
        .getProperty("catalina.home")).append(File.separator)
        .append("temp").append(File.separator).append("").append(
            File.separator).append("deployerConfigContext.xml").toString();
    String tempDeployerConfigContextXmlFilePath = new StringBuffer().append(System
        .getProperty("catalina.home")).append(File.separator)
        .append("temp").append(File.separator).append("").append(
            File.separator).append("").append(File.separator).append(
            "deployerConfigContext.xml").toString();
    String webappDeployerConfigContextXmlFilePath = new StringBuffer().append(System
        .getProperty("catalina.home")).append(File.separator)
        .append("webapps").append(File.separator).append("").append(
            File.separator).append("").append(File.separator).append(
            "deployerConfigContext.xml").toString();
    // Throws if authentication has not been loaded, which inside reload leads to a process exit.
    DbAuthentication dba = getAuthentication().getDb();
    // Configurate the CAS properties and deployer
    // configuration
    if (tempCasPropertiesFilePath != null
        && tempDeployerConfigContextFilePath != null
        && tempDeployerConfigContextFilePath != null) {
      try {
        // Obtain the system configurations
        String dbType = getAttribute("DATABASE_TYPE");

        // The local host name is resolved once and substituted into every line of the template.
        String hostSso = InetAddress.getLocalHost().getHostName();
        // Configure cas.properties
        BufferedReader ligReader = new BufferedReader(
            new InputStreamReader(new FileInputStream(
                tempCasPropertiesFilePath), "UTF-8"));
        BufferedWriter ligWriter = new BufferedWriter(
            new OutputStreamWriter(new FileOutputStream(
                webappCasPropertiesFilePath), "UTF-8"));
        String tempStr;
        // The template is copied line by line with newLine, so the output uses the platform line
        // separator whatever the template used.
        while ((tempStr = ligReader.readLine()) != null) {
          // replaceAll treats both arguments with regex rules, so backslashes or dollar signs in
          // ssoServer, ssoPort or the DB URL are interpreted, not copied as they are.
          tempStr = tempStr.replaceAll("SSO_SERVER", ssoServer);
          tempStr = tempStr.replaceAll("", ssoPort);
          tempStr = tempStr.replaceAll("", hostSso);
          if ("".equals(dbType)) {
            tempStr = tempStr
                .replaceAll("",
                    "database.hibernate.dialect=org.hibernate.dialect.MySQLDialect");
          } else if ("ORACLE".equals(dbType)) {
            tempStr = tempStr
                .replaceAll("",
                    "database.hibernate.dialect=org.hibernate.dialect.OracleDialect");
          } else {
            tempStr = tempStr
            .replaceAll("",
                "database.hibernate.dialect=org.hibernate.dialect.HSQLDialect");
          }
          ligWriter.write(tempStr);
          ligWriter.newLine();
        }
        ligReader.close();
        ligWriter.close();

        // Configure deployerConfigContext.xml
        if (!"".equals(dbType)) {
          BufferedReader dpReader = new BufferedReader(
              new InputStreamReader(new FileInputStream(
                  tempDeployerConfigContextXmlFilePath),
                  "UTF-8"));
          BufferedWriter dpWriter = new BufferedWriter(
              new OutputStreamWriter(new FileOutputStream(
                  webappDeployerConfigContextXmlFilePath),
                  "UTF-8"));

          String readIn;
          while ((readIn = dpReader.readLine()) != null) {
            if ("".equals(dbType)) {
              readIn = readIn.replaceAll("DB_DRIVER_TEMP", "");
            } else if ("ORACLE".equals(dbType)) {
              readIn = readIn.replaceAll("DB_DRIVER_TEMP",
                  "oracle.jdbc.driver.OracleDriver");
            } else {
              readIn = readIn.replaceAll("DB_DRIVER_TEMP", "");
            }
            // The DB URL comes from the loaded DB authentication and replaces DB_URL_TEMP on every
            // line.
            readIn = readIn.replaceAll("DB_URL_TEMP", dba
                .getUrl());

            dpWriter.write(readIn);
            dpWriter.newLine();
          }
          dpReader.close();
          dpWriter.close();
        } else {
          try {
            Runtime rt = Runtime.getRuntime();// Run command
            rt.exec(new StringBuffer("").append(webappsPath)
                .append("deployConfigContext.xml").toString());
            rt.exec(new StringBuffer("").append(
                tempDeployerConfigContextFilePath).append(" ").append(
                webappsPath).toString());
          } catch (Exception e) {
            e.printStackTrace();
            System.out.println(e.toString());
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
        System.out.println(e.toString());
      }
    } else {
      System.out
          .println("The SSO configuration file(s) is(are) not exist in temp folder! ");
    }
  }

  /**
   * Reads data/customLoadServerList.txt and builds the load-server map from it, or returns the
   * cached map when one already exists.
   */
  private static HashMap<String, String> getCustomLoadServerList() {
    String cusLoadFilePath = (new StringBuffer().append(System
        .getProperty("catalina.home")).append(File.separator)
        .append("data").append(File.separator).append(
            "customLoadServerList.txt")).toString();
    if (cusLoadFilePath == null) {
      return null;
    }
    HashMap<String, String> loadServerList = new HashMap<String, String>();
    // A non-empty cached map is returned as is; an empty cached map causes the file to be read
    // again.
    if (VPSConfig.LOADSERVERLISTMAP == null || VPSConfig.LOADSERVERLISTMAP.isEmpty()) {
      try {
        String linksStr = readFileAsString(cusLoadFilePath);
        if (linksStr == null) {
          return null;
        }
        // Entries are split on ";" before URL-decoding, so an encoded semicolon survives:
        // "a%3Bb;c" becomes "a;b" and "c". Blank entries are skipped.
        String[] links = linksStr.split(";");
        if (links.length <= 0) {
          return null;
        }
        System.out
            .println("========= loading customLoadServerList.txt =========");
        for (int i = 0; i < links.length; i++) {
          if (links[i].trim().length() != 0) {
            String urlPath = URLDecoder.decode(links[i], "UTF-8");
            VPSUtility.replaceLink(urlPath,
                loadServerList);
          }
        }
        System.out
            .println("========= End load customLoadServerList.txt =========");
      } catch (Exception e) {
        // A missing file or any decode error yields null, which leaves LOADSERVERLISTMAP null so
        // that the next load tries again.
        return null;
      }
    } else {
      return VPSConfig.LOADSERVERLISTMAP;
    }
    return loadServerList;
  }
  /**
   * Memory-maps the whole file read-only and decodes it with the platform default charset, not a
   * fixed encoding.
   */
  private static String readFileAsString(String filePath)
      throws java.io.IOException {
    FileInputStream in = new FileInputStream(new File(filePath));
    try {
      FileChannel fc = in.getChannel();

      MappedByteBuffer mbb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc
          .size());
      return Charset.defaultCharset().decode(mbb).toString();
    } finally {
      in.close();
    }

  }
}
