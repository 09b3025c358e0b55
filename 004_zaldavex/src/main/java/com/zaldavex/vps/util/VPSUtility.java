package com.zaldavex.vps.util;

import com.zaldavex.httpsocket.util.RC4;
import com.zaldavex.io.IoHelper;
import com.zaldavex.vps.http.ConnectionInfo;
import com.zaldavex.vps.http.ConnectionParam;
import com.zaldavex.vps.http.HttpProcessor;
import com.zaldavex.vps.http.VPSSession;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * String, address, digest and system helpers shared by the server.
 */
public class VPSUtility {
  public static final String REBOOT_COMMAND = "/sbin/reboot";
  public static final String SHUTDOWN_COMMAND = "/sbin/shutdown -h now";
  public static final String RESTART_COMMAND = "/sbin/service tomcat restart";

  private static final String PASSWORD_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
  private static final SecureRandom RANDOM = new SecureRandom();
  // the ("https:" == document.location.protocol ? ... : ...) + "host" script form: its host, its URL prefixes
  private static final Pattern PROTOCOL_HOST = Pattern.compile("\\+[ \t\r\n]*([\"'])(.*)[\"']");
  private static final Pattern PROTOCOL_PREFIX = Pattern.compile("([\"'])(https?:[^\"']*)[\"']");
  private static SSLSocketFactory sslSocketFactory;

  /**
   * Escape text for an HTML page or a quoted JavaScript string.
   */
  public static String outputReplace(String text) {
    return outputReplace(text, false);
  }

  /**
   * As outputReplace(text); with quotes true the quotes are escaped for
   * JavaScript as well as for HTML.
   */
  public static String outputReplace(String text, boolean quotes) {
    if (text == null) {
      return "";
    }
    StringBuffer sb = new StringBuffer(text.length() + 16);
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
      case '<':
        sb.append("&lt;");
        break;
      case '>':
        sb.append("&gt;");
        break;
      case '&':
        sb.append("&amp;");
        break;
      case '\\':
        sb.append("\\\\");
        break;
      case '\'':
        sb.append(quotes ? "\\'" : "&#39;");
        break;
      case '"':
        sb.append(quotes ? "\\\"" : "&quot;");
        break;
      case '\r':
        break;
      case '\n':
        sb.append("\\n");
        break;
      default:
        sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * As outputReplace(text, true); the text is already decoded from charset.
   */
  public static String outputReplace(String text, String charset) {
    return outputReplace(text, true);
  }

  /**
   * The language of the request: the session's LANGUAGE, else the request's
   * Language parameter.
   */
  private static String getLanguage(HttpServletRequest request) {
    HttpSession session = request.getSession(false);
    Object language = session == null ? null : session.getAttribute("LANGUAGE");
    if (language == null) {
      language = request.getParameter("Language");
    }
    return (String) language;
  }

  /**
   * The name of a page or template for the request's language: base + "_en"
   * in English, base in the default language.
   */
  public static String determineFileName(HttpServletRequest request, String base) {
    if ("en".equals(getLanguage(request))) {
      return base + "_en";
    }
    return base;
  }

  public static VPSMessage getVpsMessageObject(HttpServletRequest request) {
    if ("en".equals(getLanguage(request))) {
      return VPSMessage_en.getInstance();
    }
    return VPSMessage_cn.getInstance();
  }

  /**
   * One-way digest of data with key, as hex text of len characters.
   */
  public static String myCrypto(int mode, String data, String key, int len) {
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      md.update(data.getBytes("UTF-8"));
      if (key != null) {
        md.update(key.getBytes("UTF-8"));
      }
      String hex = IoHelper.toHexString(md.digest());
      return hex.substring(0, Math.min(len, hex.length()));
    } catch (Exception e) {
      VPSLogger.log(e);
      return null;
    }
  }

  public static boolean checkPassword(String plain, String stored) {
    return plain != null && stored != null
        && stored.trim().equals(myCrypto(100, plain, "123456", 20));
  }

  /**
   * Licence quota of a LICENSE_CODE segment. No decoding of licence codes is
   * in this program: every quota is 0.
   */
  public static int myDecrypt(String code, int quota) {
    return 0;
  }

  /**
   * Whether the licence is a trial. No trial decoding is in this program.
   */
  public static boolean getTFlag() {
    return false;
  }

  public static int getRemainDays() {
    return 0;
  }

  /**
   * Days a self-registered account stays valid (setting TRY_USE_DAYS).
   */
  public static int getDays() {
    try {
      return Integer.parseInt(VPSConfig.getAttribute(VPSConfig.TRY_USE_DAYS).trim());
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * Encrypt text with key (RC4), as hex when hex is true.
   */
  public static String fixKeyEnc(byte[] key, String text, boolean hex) {
    try {
      RC4 rc4 = new RC4();
      rc4.engineInitEncrypt(key);
      byte[] encrypted = rc4.crypt(text.getBytes("UTF-8"));
      return hex ? IoHelper.toHexString(encrypted) : new String(encrypted, "ISO-8859-1");
    } catch (Exception e) {
      VPSLogger.log(e);
      return null;
    }
  }

  public static String genPassword() {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < 8; i++) {
      sb.append(PASSWORD_CHARS.charAt(RANDOM.nextInt(PASSWORD_CHARS.length())));
    }
    return sb.toString();
  }

  /**
   * Whether s is a legal user id: letters, digits and . _ - @ only.
   */
  public static boolean checkLegalString(String s) {
    return s != null && s.matches("[A-Za-z0-9._@-]+");
  }

  /**
   * Request text, decoded by the container as ISO-8859-1, read again as UTF-8.
   */
  public static String inputEncode(String text) {
    if (text == null) {
      return null;
    }
    try {
      return new String(text.getBytes("ISO-8859-1"), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      return text;
    }
  }

  /**
   * The bytes of a distinguished-name value, with its \XX escapes decoded.
   */
  public static byte[] inputDecode(String text) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '\\' && i + 2 < text.length() && Character.digit(text.charAt(i + 1), 16) >= 0
          && Character.digit(text.charAt(i + 2), 16) >= 0) {
        out.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
        i += 2;
      } else {
        byte[] b = String.valueOf(c).getBytes(java.nio.charset.StandardCharsets.UTF_8);
        out.write(b, 0, b.length);
      }
    }
    return out.toByteArray();
  }

  public static String toHexString(byte[] bytes) {
    return IoHelper.toHexString(bytes);
  }

  public static String date2String(Date date) {
    return date2String(date, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
  }

  public static String date2String(Date date, SimpleDateFormat format) {
    return date == null ? "" : format.format(date);
  }

  /**
   * A dotted IPv4 address as a number.
   */
  public static long getConvertLong(String ip) {
    String[] parts = ip.trim().split("\\.");
    long value = 0;
    for (int i = 0; i < 4; i++) {
      value = (value << 8) | (Integer.parseInt(parts[i]) & 0xff);
    }
    return value;
  }

  public static long getConvertLong(byte[] ip) {
    long value = 0;
    for (int i = 0; i < 4; i++) {
      value = (value << 8) | (ip[i] & 0xff);
    }
    return value;
  }

  public static String getIPString(byte[] ip) {
    return (ip[0] & 0xff) + "." + (ip[1] & 0xff) + "." + (ip[2] & 0xff) + "." + (ip[3] & 0xff);
  }

  public static boolean isSameSubnet(String subnet, String mask, String ip) {
    long m = getConvertLong(mask);
    return (getConvertLong(subnet) & m) == (getConvertLong(ip) & m);
  }

  /**
   * Sockets to the internal hosts, whose certificates are mostly self-signed:
   * every server certificate is accepted.
   */
  public static synchronized SSLSocketFactory getSSLSocketFactory() {
    if (sslSocketFactory == null) {
      try {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] { new X509TrustManager() {
          public void checkClientTrusted(X509Certificate[] chain, String authType) {
          }

          public void checkServerTrusted(X509Certificate[] chain, String authType) {
          }

          public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
          }
        } }, new SecureRandom());
        sslSocketFactory = context.getSocketFactory();
      } catch (Exception e) {
        VPSLogger.log(e);
        return (SSLSocketFactory) SSLSocketFactory.getDefault();
      }
    }
    return sslSocketFactory;
  }

  /**
   * The scheme://host[:port] part of url, whose scheme separator is found at
   * sepIndex (sepLen long): up to the next escape + "/" after it.
   */
  public static String getServerName(String url, int sepIndex, int sepLen, String escape) {
    int end = url.indexOf(escape + "/", sepIndex + sepLen);
    return end < 0 ? url : url.substring(0, end);
  }

  /**
   * Plain text replace of find by repl, of every occurrence or the first.
   */
  public static String replaceString(String src, String find, String repl, boolean all) {
    if (src == null || find == null || find.length() == 0) {
      return src;
    }
    StringBuffer sb = new StringBuffer();
    int from = 0;
    int pos;
    while ((pos = src.indexOf(find, from)) >= 0) {
      sb.append(src, from, pos).append(repl);
      from = pos + find.length();
      if (!all) {
        break;
      }
    }
    return sb.append(src.substring(from)).toString();
  }

  /**
   * A query string made safe for URLDecoder: a % that starts no escape is
   * escaped itself.
   */
  public static String urlReplace(String query) {
    if (query == null) {
      return null;
    }
    return query.replaceAll("%(?![0-9A-Fa-f]{2})", "%25");
  }

  /**
   * Undo Java/JavaScript backslash escapes.
   */
  public static String unescapeJava(String s) {
    if (s == null || s.indexOf('\\') < 0) {
      return s;
    }
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c != '\\' || i + 1 == s.length()) {
        sb.append(c);
        continue;
      }
      c = s.charAt(++i);
      switch (c) {
      case 'n': sb.append('\n'); break;
      case 'r': sb.append('\r'); break;
      case 't': sb.append('\t'); break;
      case 'b': sb.append('\b'); break;
      case 'f': sb.append('\f'); break;
      case 'u':
        if (i + 4 < s.length()) {
          sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
          i += 4;
          break;
        }
      default:
        sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Compress the rest of in: gzip when gzip is true, else deflate.
   */
  public static byte[] zip(ByteArrayInputStream in, boolean gzip) throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    OutputStream out = gzip ? new GZIPOutputStream(bos) : new DeflaterOutputStream(bos);
    IoHelper.transferData(in, out);
    out.close();
    return bos.toByteArray();
  }

  /**
   * Enter one customLoadServerList.txt entry, a server's URL, into map: its
   * scheme://host[:port] part to the tunnel context of that server (as the
   * tunnel's hostMap holds them). Returns the server part.
   */
  public static String replaceLink(String entry, HashMap<String, String> map) {
    entry = entry.trim();
    int sep = entry.indexOf("://");
    if (sep <= 0) {
      return null;
    }
    String server = getServerName(entry, sep, 3, "");
    map.put(server, HttpProcessor.CONTEXT_PREFIX + myCrypto(100, server, "tunneling", 20));
    return server;
  }

  public static void restartSys() {
    runSystemCommand(RESTART_COMMAND);
  }

  public static void shutdownSystem() {
    runSystemCommand(SHUTDOWN_COMMAND);
  }

  public static void rebootSystem() {
    runSystemCommand(REBOOT_COMMAND);
  }

  private static void runSystemCommand(String command) {
    VPSLogger.log("Run: " + command);
    try {
      new SystemCall().runCommand(command);
    } catch (IOException e) {
      VPSLogger.log(e);
    }
  }
  /**
   * Rewrites the URLs that pattern finds in script text so that they go
   * through the tunnel: paths get the context prefix, absolute URLs of a
   * known server get its context, and, with AUTODISCOVER_SERVER or AUTOLINKS,
   * an unknown server gets a new context, registered in hostMap, connections
   * and the session's SERVER_LIST. Cookie domain and path settings become
   * CLIENT_DOMAIN_SETTING and CLIENT_PATH_SETTING.
   */
  public static String replaceMatchResult(String content, String context, Pattern pattern,
      Map<String, String> hostMap, VPSSession session,
      HashMap<String, ConnectionInfo> connections, String protocol) {
    Matcher matcher = pattern.matcher(content);
    StringBuffer result = new StringBuffer();
    while (matcher.find()) {
      String group = matcher.group();
      String lower = group.toLowerCase();
      String inner = group.substring(1, group.length() - 1);
      char preChar = content.charAt(matcher.start());
      if (lower.indexOf("domain=") >= 0 || lower.indexOf("domain =") >= 0) {
        matcher.appendReplacement(result, preChar + "CLIENT_DOMAIN_SETTING=" + Matcher.quoteReplacement(group.substring(group.length() - 1)));
      } else if (lower.indexOf("document.domain") >= 0) {
        matcher.appendReplacement(result, preChar + "''");
      } else if (lower.indexOf("path=") >= 0 || lower.indexOf("path =") >= 0) {
        matcher.appendReplacement(result, preChar + "CLIENT_PATH_SETTING=" + Matcher.quoteReplacement(group.substring(group.length() - 1)));
      } else if (lower.startsWith(".push([") && lower.indexOf("domain") >= 0) {
        String domain = group.substring(7);
        if (domain.startsWith("'") || domain.startsWith("\"")) {
          domain = domain.substring(1, domain.indexOf(domain.charAt(0), 1));
        } else {
          domain = domain.substring(0, domain.indexOf(","));
        }
        String setting = replaceString(group, domain, "CLIENT_DOMAIN_SETTING=", false);
        matcher.appendReplacement(result, Matcher.quoteReplacement(preChar + setting.substring(1)));
      } else if (lower.startsWith("url(")) {
        String url = rewriteScriptUrl(group.substring(4, group.length() - 1), context, hostMap,
            session, connections, protocol);
        matcher.appendReplacement(result, Matcher.quoteReplacement("url(" + url + ")"));
      } else if (group.indexOf("== document.location.protocol") >= 0) {
        // ("https:" == document.location.protocol ? "https://a" : "http://a") + "host/x":
        // the variant of the tunnel's own protocol is kept.
        Matcher m = PROTOCOL_HOST.matcher(group);
        String quote = "'";
        String host = "";
        if (m.find()) {
          quote = m.group(1);
          host = m.group(2);
        }
        Matcher pm = PROTOCOL_PREFIX.matcher(group);
        String url = null;
        boolean secure = "https".equalsIgnoreCase(protocol);
        while (pm.find()) {
          String prefix = pm.group(2);
          if (prefix.indexOf("//") > 0 && prefix.toLowerCase().startsWith("https") == secure) {
            url = prefix + (host.startsWith("//") ? host.substring(2) : host);
          }
        }
        if (url == null) {
          continue;
        }
        url = rewriteScriptUrl(url, context, hostMap, session, connections, protocol);
        matcher.appendReplacement(result, Matcher.quoteReplacement(quote + url + quote + ";"));
      } else if (inner.length() > 0) {
        if (group.startsWith("\"/") || group.startsWith("'/") || group.startsWith("\"\\")
            || group.startsWith("'\\")) {
          // skip text that does not look like a path or a file
          String path = inner.replace("\\", "");
          while (path.startsWith("/")) {
            path = path.substring(1);
          }
          if (!(path.indexOf('.') >= 0 || path.indexOf('/') >= 0 || path.indexOf('?') >= 0)
              || path.startsWith("_") || path.startsWith("u0") || path.startsWith(".*")
              || path.startsWith(" ") || path.startsWith("\t") || path.trim().indexOf('\n') >= 0
              || path.trim().indexOf('\r') >= 0) {
            continue;
          }
        } else if (group.startsWith(";") || group.startsWith(",")) {
          inner = inner.substring(1);
        }
        char before = matcher.start() > 0 ? content.charAt(matcher.start() - 1) : ' ';
        String url = rewriteScriptUrl(inner, context, hostMap, session, connections, protocol);
        String first = group.substring(0, 1);
        String close;
        if (group.endsWith("\\\"")) {
          close = before == '\\' ? "\\\\\"" : "\\\"";
        } else if (group.endsWith("\"")) {
          close = before == '\\' ? "\\\"" : "\"";
        } else if (group.endsWith("'")) {
          close = before == '\\' ? "\\'" : "'";
        } else {
          close = group.substring(group.length() - 1);
        }
        String open;
        if (" ".equals(first)) {
          open = first;
        } else if (";".equals(first) || ",".equals(first)) {
          open = first;
          url = url + first;
        } else if (lower.indexOf("http") >= 0 && !("\"".equals(first) || "'".equals(first)
            || lower.startsWith("http"))) {
          open = first;
        } else {
          open = close.endsWith("'") ? "'" : "\"";
        }
        matcher.appendReplacement(result, Matcher.quoteReplacement(open + url + close));
      }
    }
    matcher.appendTail(result);
    return result.toString();
  }

  /**
   * One URL found in script text, as the browser must ask the tunnel for it.
   */
  private static String rewriteScriptUrl(String url, String context, Map<String, String> hostMap,
      VPSSession session, HashMap<String, ConnectionInfo> connections, String protocol) {
    if (url == null || url.length() == 0) {
      return url;
    }
    int encoded = url.indexOf("%3A%2F%2F");
    if (encoded > 0 && url.substring(0, encoded).matches("[A-Za-z]+")) {
      try {
        url = URLDecoder.decode(url, "UTF-8");
      } catch (Exception e) {
        // leave it as it is
      }
    }
    // script-escaped slashes
    while (url.startsWith("\\") && url.indexOf("\\/") >= 0) {
      url = unescapeJava(url);
    }
    if (url.startsWith("//")) {
      url = (protocol == null ? "http" : protocol) + ":" + url;
    } else if (url.startsWith("/")) {
      return url.startsWith(HttpProcessor.CONTEXT_PREFIX) ? url : context + url;
    }
    int sep = url.indexOf("://");
    if (!url.toLowerCase().startsWith("http")) {
      return url;
    }
    if (sep < 0) {
      url = unescapeJava(unescapeJava(url));
      sep = url.indexOf("://");
      if (sep < 0) {
        return url;
      }
    }
    String serverName = getServerName(url, sep, 3, "");
    String rest = url.substring(serverName.length());
    if (!rest.startsWith("/") && rest.length() > 0) {
      rest = "/" + rest;
    }
    for (Map.Entry<String, String> entry : hostMap.entrySet()) {
      if (serverName.equalsIgnoreCase(entry.getKey())) {
        return entry.getValue() + rest;
      }
    }
    if ("true".equals(VPSConfig.getAttribute("AUTODISCOVER_SERVER"))
        || "true".equals(VPSConfig.getAttribute("AUTOLINKS"))) {
      String newContext = HttpProcessor.CONTEXT_PREFIX + myCrypto(100, serverName, "tunneling", 20);
      hostMap.put(serverName, newContext);
      ConnectionInfo conn = new ConnectionInfo(newContext, serverName);
      if (connections != null) {
        connections.put(newContext, conn);
      }
      if (session != null) {
        ConnectionParam param = (ConnectionParam) session.getAttribute("SERVER_LIST");
        if (param != null && !param.getServerList().contains(conn)) {
          param.getServerList().add(conn);
        }
      }
      return newContext + rest;
    }
    return url;
  }
}
