/*
 * Runs one client connection as a rewriting HTTP reverse proxy: it reads each request, picks a
 * back-end connection from a context segment in the URL path, rewrites the request line, headers,
 * cookies and some bodies, forwards them, then rewrites the response headers and body so absolute
 * back-end URLs point back through tunnel contexts. For each request, process() calls
 * routeRequest, which sets session and currentConnection, and then forwardRequest, which filters,
 * sends, reads the response and hands the body to rewriteHtml, parseHtml or rewriteText. Requests
 * on the same socket share session, defaultConnection, connectionsByContext and prefixMap, a
 * longest-key-first map from back-end URL to tunnel context. Routing rebuilds these from session
 * attributes, and response rewriting adds servers it discovers. The static counters and
 * contextCache are shared by every processor thread.
 */
package com.zaldavex.vps.http;

import com.zaldavex.html.PageReader;
import com.zaldavex.html.Parser;
import com.zaldavex.html.rewrite.UrlRewriter;
import com.zaldavex.io.ChunkedOutputStream;
import com.zaldavex.io.ChunkedStream;
import com.zaldavex.io.ReplayInputStream;
import com.zaldavex.io.StreamUtil;
import com.zaldavex.vps.application.util.AccessLog;
import com.zaldavex.vps.util.DebugScheme;
import com.zaldavex.vps.util.StringUtil;
import com.zaldavex.vps.util.SystemConfig;
import com.zaldavex.vps.util.db.DatabaseManager;
import com.zaldavex.vps.util.db.ServerInfo;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

/**
 * One instance serves one accepted socket for its whole life and is started as a thread.
 * Per-socket routing state lives in instance fields and is reused across keep-alive requests. The
 * timing statistics and the context cache are static.
 */
public class HttpProcessor extends Thread {
    /**
     * Requests whose raw URI starts with this path or with /rap are routed to the local back end
     * instead of a tunnel. The string is 27 characters long, which is why several places drop the
     * first 27 characters of a URI or cookie.
     */
    public static final String ROOT_CONTEXT = "/A9230433434201835366066374";
    /**
     * Every tunnel context is CONTEXT_PREFIX plus StringUtil.encodeContext(...), and ROOT_CONTEXT
     * also starts with it. A search for it in Referer, Destination or cookie text therefore finds
     * both kinds of context.
     */
    public static final String CONTEXT_PREFIX = "/A92304";
    /**
     * Static, lazily built in prepareSession: maps each database server's tunnel context to a
     * ContextEntry holding that server's connection list.
     */
    private static HashMap contextCache;
    /**
     * Holds the session's COOKIE_ATTRIBUTE_LIST while request cookies are filtered. It maps a
     * rewritten Set-Cookie value to the CookieAttribute parsed from it when the response was
     * relayed.
     */
    private Hashtable cookieAttributes;
    /**
     * Source of processorId, which labels this processor's debug dump sections.
     */
    static int nextId = 0;
    private Socket socket;
    private OutputStream clientOut;
    private VPSSession session;
    /**
     * The request loop in process() runs while this stays true. It is cleared when the back end
     * answers with Connection: close, so that request is the socket's last.
     */
    private boolean keepAlive = true;

    /**
     * Fallback target when a request names no usable context. Null means routeRequest must rebuild
     * connectionsByContext and prefixMap from the session before routing.
     */
    private ConnectionInfo defaultConnection;
    /**
     * Back-end connection for the request being handled; routeRequest sets it and forwardRequest
     * and the rewriters read it.
     */
    private ConnectionInfo currentConnection;
    /**
     * Maps a lower-case back-end URL to its tunnel context. Because of the comparator, iteration
     * visits longer URLs first, so a URL that is a prefix of another is tried after it.
     */
    private Map prefixMap;

    private static final byte[] CRLF = {'\r', '\n'};
    private static final boolean DEBUG = false;
    /**
     * When true, text responses get plain URL replacement instead of HTML parsing. It is loaded
     * from the session's EXCHANGE_SERVER attribute when routing rebuilds its maps, and set for
     * /exchange/ paths.
     */
    private boolean exchangeMode = false;

    /**
     * Maps a tunnel context to this socket's ConnectionInfo for it. Entries are copies made per
     * socket, and every entry still present is closed in closeConnections.
     */
    HashMap connectionsByContext;

    /**
     * Debug verbosity from DebugScheme.getLowBits(): above 0 dumps request headers, 5 or more adds
     * request bodies, 6 or more adds original HTML, and 7 or more adds rewritten HTML.
     */
    private int logLevel;

    /**
     * True when the TUNNEL_PROTOCOL setting is https. It decides whether process() handshakes,
     * whether Secure survives in relayed cookies, and which rewrite rules are found.
     */
    private boolean tunnelSecure;

    private int processorId;

    /**
     * Static timing statistics over all processors. The minima start at Integer.MAX_VALUE so that
     * the first sample always replaces them.
     */
    static long minElapsed = 2147483647L;
    static long maxElapsed = 0;
    static long totalElapsed = 0;
    static int requestCount = 0;
    static long minRequestTime = 2147483647L;
    static long maxRequestTime = 0;
    static long totalRequestTime = 0;

    private DebugLog debugLog;

    /**
     * Takes an accepted socket that is a javax.net.ssl.SSLSocket when the tunnel protocol is https
     * and SSL_SOCKET is not OPENSSL, because process() casts it in that case.
     */
    public HttpProcessor(ThreadGroup threadGroup, Socket socket) {
        super(threadGroup, "HttpProcessor");
        this.socket = socket;
        processorId = nextId++;
        logLevel = DebugScheme.getLowBits();
        debugLog = new DebugLog();
        tunnelSecure = "https".equalsIgnoreCase(SystemConfig.getSetting("TUNNEL_PROTOCOL"));
        // longest keys first, so the most specific prefix matches
        prefixMap = new TreeMap<>(new Comparator() {
            // Longer strings sort first. Equal lengths fall back to natural order so that two
            // distinct keys of the same length are never judged equal, which would make the
            // TreeMap overwrite one with the other. For example, lengths 8 and 9 give 9 - 8 = 1,
            // so the 9-character key comes first.
            public int compareByLength(String a, String b) {
                if (b.length() == a.length())
                    return a.compareTo(b);
                return b.length() - a.length();
            }
            public int compare(Object a, Object b) {
                return compareByLength((String) a, (String) b);
            }
        });
    }

    @Override
    public void run() {
        long startTime = System.currentTimeMillis();
        process();
        long elapsedTime = System.currentTimeMillis() - startTime;
        minElapsed = Math.min(minElapsed, elapsedTime);
        maxElapsed = Math.max(maxElapsed, elapsedTime);
        totalElapsed += elapsedTime;
    }

    /**
     * Serves requests until keepAlive turns false or any exception ends the loop. Every catch only
     * decides whether to dump the debug log, at a threshold set per exception type, and the
     * finally block always closes the client socket and every back-end connection.
     */
    public void process() {
        HttpRequest request = null;
        try {
            String clientDN = null;
            // The handshake is explicit so the client certificate can be read before the first
            // request. It is skipped when another layer handles SSL, as the OPENSSL setting
            // selects.
            if (tunnelSecure && !"OPENSSL".equals(SystemConfig.getSetting("SSL_SOCKET"))) {
                ((SSLSocket) socket).startHandshake();
                try {
                // The subject DN of the first peer certificate becomes the request's remote host.
                // A client that presents no certificate raises SSLPeerUnverifiedException, which
                // is ignored, so clientDN stays null.
                X509Certificate cn = (X509Certificate) ((SSLSocket) socket).getSession().getPeerCertificates()[0];
                clientDN = cn.getSubjectDN().getName();
                } catch (SSLPeerUnverifiedException se) {
                    // ignore
                }
            }

            // A single buffered stream carries all responses on this socket. forwardRequest
            // flushes it after each response, and closeConnections flushes it when it closes it.
            clientOut = new BufferedOutputStream(socket.getOutputStream());
            while(keepAlive) {
                // Each pass parses the next request from the same socket stream. When the client
                // closes the connection an exception is expected (EOFException is among those
                // caught), and it ends the loop.
                request = new HttpRequest(socket.getInputStream(), logLevel > 0);
                request.setRemoteHost(clientDN);
                requestCount++;
               long startProcessingTime = System.currentTimeMillis();

                if (logLevel > 0)
                    debugLog.add(new String("======================== Request begin ============================ id: "
                     + processorId).getBytes());

                // The order is fixed: routeRequest must set session and currentConnection first,
                // because forwardRequest dereferences both. Either call may write a complete
                // redirect or error and then throw HttpException to end the connection.
                routeRequest(request);
                forwardRequest(request);
                session.touch();
                request = null;


               // Writes and clears this request's debug section at the end of each successful
               // request.
               if (logLevel > 0) debugLog.writeDump(null);


               long processingTime = System.currentTimeMillis() - startProcessingTime;
               minRequestTime = Math.min(minRequestTime, processingTime);
              maxRequestTime = Math.max(maxRequestTime, processingTime);
                totalRequestTime += processingTime;
            }
        } catch(SSLPeerUnverifiedException e) {
            if (logLevel > 6) {
                debugLog.add(new String("======================== Request begin ============================ id: "
                        + processorId).getBytes());
                if (request != null)
                    debugLog.add(request.getRawBuffer());
                debugLog.writeDump(e);
            }
        } catch(SocketException e) {
            if (logLevel > 6) {
                debugLog.add(new String("======================== Request begin ============================ id: "
                        + processorId).getBytes());
                if (request != null)
                    debugLog.add(request.getRawBuffer());
                debugLog.writeDump(e);
            }
        } catch(SocketTimeoutException e) {
            if (logLevel > 4) {
                debugLog.add(new String("======================== Request begin ============================ id: "
                        + processorId).getBytes());
                if (request != null)
                    debugLog.add(request.getRawBuffer());
                debugLog.writeDump(e);
            }
        } catch(EOFException e) {
            if (logLevel > 6) {
                debugLog.add(new String("======================== Request begin ============================ id: "
                        + processorId).getBytes());
                if (request != null)
                    debugLog.add(request.getRawBuffer());
                debugLog.writeDump(e);
            }
        } catch(HttpException e) {
            // HttpException follows a redirect or error page that has already been written. Only
            // the marker depends on the level: writeDump runs whatever the level.
            if (logLevel > 6)
                debugLog.add(new String("======================== Skip HttpException  ============================ id: "
                        + processorId).getBytes());
            debugLog.writeDump(e);
        } catch(Throwable e) {
            if (logLevel > 4) {
                debugLog.add(new String("======================== Request begin ============================ id: "
                        + processorId).getBytes());
                if (request != null)
                    debugLog.add(request.getRawBuffer());
                debugLog.writeDump(e);
            }
        } finally {
            // Also flushes any pending response bytes, such as a 403 written just before
            // HttpException was thrown.
            closeConnections();
        }
    }

    /**
     * Forwards one routed request to currentConnection and relays the rewritten response to the
     * client. Steps in order: black and white list checks, request line rewrite, access logging,
     * body rewrite, header rewrite, connecting and sending, reading the response, body rewriting,
     * then writing the response headers and body.
     */
    private void forwardRequest(HttpRequest request) throws IOException, HttpException {
        String oldTarget = "[hH][Tt][Tt][Pp][Ss]?://[^/]*" + currentConnection.getContext();
        String newTarget = currentConnection.getProtocol() + "://" + currentConnection.getHost();
        // Ports 80 and 443 are omitted whatever the protocol, so an https back end on port 80 also
        // gets no port.
        if (currentConnection.getPort() != 80 && currentConnection.getPort() != 443)
            newTarget += ":" + currentConnection.getPort();
        // The full back-end URL of this request, which the black and white list prefixes are
        // matched against.
        String remoteTarget = newTarget + request.getPath();

        ConnectionParam connList = (ConnectionParam) session.getAttribute("SERVER_LIST");
        // Each flag is on for "Y" or "true" in any case. The access lists are enforced only when
        // both flags are off.
        boolean AutoServers = "Y".equalsIgnoreCase(SystemConfig.getSetting("AUTODISCOVER_SERVER")) ||
                "true".equalsIgnoreCase(SystemConfig.getSetting("AUTODISCOVER_SERVER"));
        boolean AutoLinks = "Y".equalsIgnoreCase(SystemConfig.getSetting("AUTOLINKS")) ||
                "true".equalsIgnoreCase(SystemConfig.getSetting("AUTOLINKS"));
        if (!AutoServers && !AutoLinks) {
            ArrayList whiteBlackList = connList.getWhiteList();
            // check if in black list
            Iterator iter2 = connList.getBlackList().iterator();

            while (iter2.hasNext()) {
                String prefix = (String)iter2.next();
                if (remoteTarget.startsWith(prefix)) {
                    clientOut.write("HTTP/1.1 403 Forbidden\r\n\r\n".getBytes("ISO-8859-1"));
                    clientOut.write("Access Denied.\r\n".getBytes("ISO-8859-1"));
                    throw new HttpException("URL blocked.");
                }
            }

            // check if in white list
            if (!whiteBlackList.isEmpty()) {
                boolean isWhite = false;
                iter2 = whiteBlackList.iterator();
                while (iter2.hasNext()) {
                    String prefix = (String)iter2.next();
                    if (remoteTarget.startsWith(prefix)) {
                        isWhite = true;
                        break;
                    }
                }

                if (!isWhite) {
                    clientOut.write("HTTP/1.1 403 Forbidden\r\n\r\n".getBytes("ISO-8859-1"));
                    clientOut.write("Access Denied.\r\n".getBytes("ISO-8859-1"));
                    throw new HttpException("URL blocked.");
                }
            }
        }

        request.setPathPrefix(currentConnection.getContext());
        ByteArrayOutputStream requestHeader = new ByteArrayOutputStream();

        String line = request.getRequestLine();
        // Register servlet requests get the client's resolved host name appended as an IPAddress
        // parameter and are downgraded to HTTP/1.0. The appended text starts with '&', so the raw
        // URI is taken to carry a query already.
        if (request.getRawUri().startsWith("/rap/servlet/RegisterServlet")) {

            line = request.getRawUri() + "&IPAddress="
                + ((InetSocketAddress)socket.getRemoteSocketAddress()).getHostName() + " HTTP/1.0";
        }
        line = line.replaceAll(oldTarget, newTarget);
        // Request line bytes are built with toBytes, one byte per char, so only characters up to
        // U+00FF keep their value.
        byte[] requestLine = toBytes(request.getMethod() + " " + line);
        requestHeader.write(requestLine);
        requestHeader.write(CRLF);
        // The back-end URL plus URI, used as the access log destination. Requests to the local
        // back end are excluded from both access logging and the debug request dump.
        String logLine = currentConnection.getLowerCaseUrl() + currentConnection.getRequestUri();
        String theRAPUser = (String) session.getAttribute("RAP_USER");
        // Only sessions carrying a non-empty RAP_USER are access-logged. The session is
        // re-resolved, with creation allowed, before REMOTE_IP is read from it.
        if (theRAPUser != null && !"".equals(theRAPUser) && !"http://localhost:8805/".equals(logLine)) {
            session = SessionManager.getInstance().findOrCreateSession(request, true);
            String theRemoteIp = (String) session.getAttribute("REMOTE_IP");
            String parsedLine = request.getRawUri();
            // Drops a leading 27-character root-length prefix from the logged page, so the log
            // shows the path as the back end sees it.
            if (parsedLine.startsWith("/A9")) parsedLine = parsedLine.substring(27);
            String thePage = request.getMethod() + " " + parsedLine;
            AccessLog.recordAccess(theRAPUser, logLine, theRemoteIp, thePage);
            AccessLog.writeLogLine(theRAPUser + " from remote IP (" + theRemoteIp
                + ") to destination server (" + logLine + ") accesses page: " + thePage);
        }
        if (logLevel > 0 && !"http://localhost:8805/".equals(logLine)) {
            debugLog.add("=============================================================".getBytes());
            debugLog.add(new String("web Server:" + logLine).getBytes());
            debugLog.add(toBytes("Original Request Line: " + request.getMethod()
                + " " + request.getRawUri()));
            debugLog.add("======================== Request header ============================".getBytes());
            debugLog.add(requestLine);
        }
        // The rule is looked up from the raw URI, content type, back-end URL and tunnel protocol.
        // Later it controls cookie header actions and whether a fresh back-end socket is forced.
        RewriteRule rule = RewriteRule.findRequestRule(request.getRawUri(),
                request.getContentType(), currentConnection.getLowerCaseUrl(), tunnelSecure);
        // The condition reduces to rule != null, so the marker is logged at every level whenever a
        // rule applies.
        if (rule != null || logLevel >= 1 && rule != null)
            debugLog.add("========== Using customer request handler ==========".getBytes());

        // replacedData.data stays null unless the body is rewritten here. Null means the original
        // body is streamed later unchanged, and it also decides whether Content-Length is
        // recomputed.
        RequestBody replacedData = new RequestBody(request);
        if (!request.isBodyless()) {
            String contentType = request.getContentType();
            // In this URL-encoded body type, everything from the first "http" through the context
            // name is replaced by the encoded back-end origin. With context /C, host h.x, port 80
            // and protocol http, the body u=http%3a%2f%2fgw%2fC%2fdoc becomes
            // u=http%3a%2f%2fh%2ex%2fdoc. If nothing matches, the body is kept but still marked as
            // replaced.
            if ("application/x-vermeer-urlencoded".equals(contentType)) {
                String data = new String(request.getBody(), "ISO-8859-1");

                int s1 = data.indexOf("http");
                String db;
                if (s1 >= 0) {
                    db = currentConnection.getContext().substring(1);
                    int s2 = data.indexOf(db, s1);
                    if (s2 >= 0) {
                        newTarget = currentConnection.getProtocol() + "%3a%2f%2f"
                            + URLEncoder.encode(currentConnection.getHost(), "ISO-8859-1").replaceAll("\\.", "%2e");
                        if (currentConnection.getPort() != 80 && currentConnection.getPort() != 443)
                            newTarget += "%3a" + currentConnection.getPort();
                        data = data.substring(0, s1) + newTarget + data.substring(s2+db.length());
                    }
                }
                replacedData.data = data.getBytes("ISO-8859-1");
                if(logLevel >= 5) {
                    debugLog.add("======================== Original request data ===========================".getBytes());
                    debugLog.add(data.getBytes("ISO-8859-1"));
                    debugLog.add("======================== Replaced request data ===========================".getBytes());
                    debugLog.add(replacedData.data);
                }
            } else {
                // Only text/xml* and exact form-urlencoded bodies get the same regex rewrite as
                // the request line. Other bodies leave data null and are streamed raw.
                boolean needRewrite = false;
                if (contentType != null)
                    needRewrite = contentType.toLowerCase().startsWith("text/xml")
                            || contentType.equalsIgnoreCase("application/x-www-form-urlencoded");
                if (needRewrite) {
                    String data = new String(request.getBody(), "ISO-8859-1");
                    data = data.replaceAll(oldTarget, newTarget);
                    replacedData.data = data.getBytes("ISO-8859-1");
                    if(logLevel >= 5) {
                        debugLog.add("======================== Original request data ===========================".getBytes());
                        debugLog.add(data.getBytes("ISO-8859-1"));
                        debugLog.add("======================== Replaced request data ===========================".getBytes());
                        debugLog.add(replacedData.data);
                    }
                }
            }
        }

        // Set when the client cannot take gzip or deflate. It later stops the proxy from gzipping
        // clear responses itself.
        boolean nogzip = false;
        // copy request headers, rewriting host, referer, cookies and lengths
        ArrayList headers = request.getHeaderList();
        // The client's original Host value, kept to build the public base URL that response
        // rewriting points links at.
        String clientHostName = null;
        // Records whether a Cookie header was written. If none was, /rap and root requests get a
        // Cookie header carrying only the session cookie after the loop.
        boolean cookieDone = false;
        for (int i = 0; i < headers.size(); i++) {
            HeaderEntry h = (HeaderEntry)headers.get(i);
            String name = new String(h.name, 0, h.nameLength);
            String val = new String(h.value, 0, h.valueLength);
            // The Host header is replaced by the back end's host, plus the port unless it is 80 or
            // 443, so the back end sees its own name.
            if ("host".equalsIgnoreCase(name)) {
                clientHostName = val;
                val = currentConnection.getHost();
                if (currentConnection.getPort() != 80 && currentConnection.getPort() != 443)
                    val += ":" + currentConnection.getPort();
            } else if ("destination".equalsIgnoreCase(name)
                       || "referer".equalsIgnoreCase(name)) {
                if (logLevel >= 1)
                    debugLog.add(new String(name + ": " + val + "(Original value)").getBytes("ISO-8859-1"));
                int propEnd = val.indexOf(CONTEXT_PREFIX);
                if (propEnd >= 0) {
                    int propStart = val.indexOf('/', propEnd + 1);
                    String oldProp = null;
                    if (propStart > 0)
                        oldProp = val.substring(propEnd, propStart);
                    else
                        oldProp = val.substring(propEnd);
                    ConnectionInfo info = (ConnectionInfo)connectionsByContext.get(oldProp);
                    if (info != null) {
                        String newProp = info.getProtocol() + "://" + info.getHost();
                        if (info.getPort() != 80 && info.getPort() != 443)
                            newProp += ":" + info.getPort();

                        if (propStart > 0)
                            val = newProp + val.substring(propStart);
                    }
                }
            } else if ("Transfer-Encoding".equalsIgnoreCase(name)
                     && replacedData.data != null) {
                if (logLevel >= 1)
                    debugLog.add(new String(name + ": " + val + "(Original value)").getBytes("ISO-8859-1"));
                // A rewritten body goes out as one block, so a chunked request without
                // Content-Length gets a Content-Length of the rewritten size in place of
                // Transfer-Encoding. In every other case the Transfer-Encoding header is forwarded
                // as received.
                if (request.getHeader("Content-Length") == null) {
                    String lengthVal;
                    if (replacedData == null)
                        lengthVal = "0";
                    else
                        lengthVal = "" + replacedData.data.length;
                    requestHeader.write(("Content-Length: " + lengthVal).getBytes("ISO-8859-1"));
                    requestHeader.write(CRLF);
                    if (logLevel >= 1)
                        debugLog.add(new String("Content-Length: " + lengthVal).getBytes("ISO-8859-1"));
                    continue;
                }
            } else if ("cookie".equalsIgnoreCase(name)) {
                if (logLevel >= 1)
                    debugLog.add(toBytes(name + ": " + val + "(Original value)"));

                // Rebuilds the Cookie header one cookie at a time into buf. The local session
                // cookie, cookies prefixed with this connection's context, and cookies allowed by
                // rule header actions survive, and every other cookie is dropped.
                String[] cookies = val.split(";");
                StringBuffer buf = new StringBuffer();

                for (int j = 0; j < cookies.length; j++) {
                    // The client's session cookie is replaced by the current session id followed
                    // by the context, and only for /rap and root requests. For tunnel requests it
                    // is dropped.
                    if (cookies[j].indexOf("HELM$ESSIONID") >= 0) {
                        if (request.getRawUri().startsWith("/rap")
                                || request.getRawUri().startsWith(ROOT_CONTEXT)) {
                            if (buf.length() > 0)
                                buf.append("; ");
                            buf.append("HELM$ESSIONID");
                            buf.append("=");
                            buf.append(session.getId());
                            buf.append(currentConnection.getContext());
                        }
                        continue;
                    }
                    cookies[j] = cookies[j].trim();
                    String oldContext = currentConnection.getContext();
                    // Cookies relayed from this back end were stored by the client with the
                    // context prepended, as Set-Cookie handling does below, so the prefix is
                    // stripped. With context C, the cookie CJSESSIONID=1 is sent as JSESSIONID=1.
                    if (cookies[j].startsWith(oldContext)) {
                        if (buf.length() > 0)
                            buf.append("; ");
                        cookies[j] = cookies[j].substring(oldContext.length());
                        buf.append(cookies[j]);
                    } else if (!cookies[j].startsWith(ROOT_CONTEXT) && rule != null
                            && rule.getHeaderActions(name.toLowerCase()) != null) {
                        // Cookies for other contexts pass only through rule actions. Each action
                        // first checks whether the cookie's name already occurs anywhere in buf,
                        // as a plain substring search, so a later cookie with an already seen name
                        // is skipped.
                        ArrayList actions = (ArrayList)rule.getHeaderActions(name.toLowerCase());
                        for (int k=0; k<actions.size(); k++) {
                            RewriteRule.RuleAction action = (RewriteRule.RuleAction)actions.get(k);
                            // Action type 1 passes the cookie through unchanged, except that a
                            // tunnel-prefixed cookie loses its first 27 characters.
                            if (action.actionType == 1) {
                                if (buf.length() > 0)
                                    buf.append("; ");

                                String cookieKey=cookies[j];
                                int p = cookies[j].indexOf("=");
                                if (p > 0)
                                    cookieKey = cookies[j].substring(0,p);
                                if (buf.indexOf(cookieKey) < 0 ) {
                                    if (cookies[j].startsWith(CONTEXT_PREFIX)) {
                                        cookies[j] = cookies[j].substring(27);
                                        buf.append(cookies[j]);
                                    } else buf.append(cookies[j]);
                                }
                            }
                            else {
                                if (buf.length() > 0)
                                    buf.append("; ");

                                String cookieKey=cookies[j];
                                int p = cookies[j].indexOf("=");

                                if (p > 0)
                                    cookieKey = cookies[j].substring(0,p);

                                if (buf.indexOf(cookieKey) < 0) {
                                    // Action type 4 replaces action.from with action.to as literal
                                    // text: Pattern.quote and Matcher.quoteReplacement stop either
                                    // from being read as regex syntax.
                                    if (action.actionType == 4) {
                                        String targetHost = Matcher.quoteReplacement(action.to);
                                        String sourceHost = Pattern.quote(action.from);
                                        cookies[j] = cookies[j].replaceAll(sourceHost, targetHost);
                                    }
                                    // The session is re-resolved without creating one, so the
                                    // cookie attributes recorded from earlier Set-Cookie headers
                                    // can be consulted.
                                    session = SessionManager.getInstance().findOrCreateSession(request, false);
                                    cookieAttributes = (Hashtable)session.getAttribute("COOKIE_ATTRIBUTE_LIST");
                                    StringUtil.cleanQuery(request.getQueryString());
                                    String theHost = currentConnection.getHost();
                                    boolean validCookie = true;
                                    boolean validSecure = true;
                                    CookieAttribute attr = null;
                                    // For a cookie with no tunnel prefix, each stored attribute
                                    // whose key contains the cookie text is checked. A non-empty
                                    // domain must occur in the back-end host, and the attribute's
                                    // secure flag must equal whether this connection is https. For
                                    // example, domain .x.com matches host a.x.com, and both the
                                    // dotted and undotted forms are found. Any domain mismatch
                                    // drops the cookie, while the secure test keeps only the last
                                    // matching entry's result.
                                    if (!cookies[j].startsWith(CONTEXT_PREFIX)) {
                                        if (cookieAttributes != null) {
                                            for (Enumeration enumer = cookieAttributes.keys(); enumer.hasMoreElements();) {
                                                String cookieName = (String)enumer.nextElement();
                                                if (cookieName.indexOf(cookies[j]) >= 0) {
                                                    attr = (CookieAttribute)cookieAttributes.get(cookieName);
                                                    String domain = attr.getDomain();
                                                    String domain2 = attr.getDomain();
                                                    String path = attr.getPath();
                                                    boolean isSecure = attr.isSecure();
                                                    if (domain != null && domain.startsWith("."))
                                                        domain2 = domain.substring(1);

                                                    boolean getDomain = false;
                                                    boolean getDomain2 = false;
                                                    if ((domain != null) && theHost.indexOf(domain) >= 0) {
                                                        theHost += ".";
                                                        if (theHost.indexOf(domain) >= 0)
                                                        getDomain = true;
                                                    }
                                                    if ((domain2 != null) && theHost.indexOf(domain2) >= 0) {
                                                           theHost += ".";
                                                           if (theHost.indexOf(domain2) >= 0)
                                                            getDomain2 = true;
                                                    }
                                                    validSecure = (currentConnection.isHttps() == isSecure);
                                                    if (((domain != null) && !"".equals(domain) && !getDomain)
                                                        || ((domain2 != null) && !"".equals(domain2) && !getDomain2))
                                                        validCookie = false;
                                                }
                                            }
                                        }
                                        if (validCookie && validSecure)
                                            buf.append(cookies[j]);
                                    } else {
                                        String query = StringUtil.cleanQuery(request.getQueryString());
                                        URLDecoder decoder = new URLDecoder();
                                        String tmpQ = decoder.decode(query, "UTF-8");
                                        String theHost2 = currentConnection.getHost();
                                        int indexQ = -1;
                                        if(tmpQ != null)
                                            indexQ = tmpQ.indexOf("=http");
                                        String theRealHost = "";
                                        String theRealHostSlash = "";
                                        if (indexQ >= 0) {
                                            if (indexQ >= 0) {
                                                theRealHost = tmpQ.substring(indexQ+1);
                                                theRealHostSlash = tmpQ.substring(indexQ+1);
                                            }
                                            boolean foundSSL = false;
                                            if (theRealHost.indexOf("https") >= 0) foundSSL = true;
                                            indexQ = theRealHost.indexOf("&");
                                            if (indexQ >= 0) theRealHost = theRealHost.substring(0,indexQ);
                                            if (theRealHost.charAt(theRealHost.length()-1) == '/')
                                                theRealHost = theRealHost.substring(0,theRealHost.length()-1);
                                            else theRealHostSlash += "/";

                                            String theTunnelSlash = CONTEXT_PREFIX
                                                + StringUtil.encodeContext(100, theRealHostSlash, "tunneling", 20);
                                            String theTunnel = CONTEXT_PREFIX
                                                + StringUtil.encodeContext(100, theRealHost, "tunneling", 20);

                                            // Only a cookie that contains one of the two derived
                                            // contexts is checked against the stored attributes.
                                            // Here domain2 must match even when it is empty.
                                            if ((cookies[j].indexOf(theTunnel) >= 0) || (cookies[j].indexOf(theTunnelSlash) >= 0)) {
                                                if (cookieAttributes != null) {
                                                    for (Enumeration enumer = cookieAttributes.keys(); enumer.hasMoreElements();) {
                                                        String cookieName = (String)enumer.nextElement();
                                                        if (cookieName.indexOf(cookies[j]) >= 0) {
                                                            attr = (CookieAttribute)cookieAttributes.get(cookieName);
                                                            String domain = attr.getDomain();
                                                            String domain2 = attr.getDomain();

                                                            String path = attr.getPath();
                                                            boolean isSecure = attr.isSecure();
                                                            if (domain != null && domain.startsWith("."))
                                                                domain2 = domain.substring(1);

                                                            boolean getDomain = false;
                                                            boolean getDomain2 = false;
                                                            if ((domain != null) && theHost2.indexOf(domain) >= 0) {
                                                                theHost2 += ".";
                                                                if (theHost2.indexOf(domain) >= 0)
                                                                   getDomain = true;
                                                            }
                                                            if ((domain2 != null) && theHost2.indexOf(domain2) >= 0) {
                                                                theHost2 += ".";
                                                                if (theHost2.indexOf(domain2) >= 0)
                                                                    getDomain2 = true;
                                                            }
                                                            validSecure = (currentConnection.isHttps() == isSecure);
                                                            if ((domain != null) && !"".equals(domain) && !getDomain)
                                                                 validCookie = false;
                                                            if ((domain2 != null) && !getDomain2)
                                                                 validCookie = false;
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        // A cookie that passes, or that had nothing to check,
                                        // loses its 27-character prefix and is sent only if the
                                        // secure test held.
                                        if (validCookie) {
                                            cookies[j] = cookies[j].substring(27);
                                            if (validSecure)
                                                buf.append(cookies[j]);
                                        }

                                        // After a failed check, the cookie gets a second check
                                        // with the same rule as unprefixed cookies, in which empty
                                        // domains are not enforced, before it is finally dropped.
                                        if (!validCookie) {
                                            validCookie = true;
                                            validSecure = true;
                                            if (cookieAttributes != null) {
                                                for (Enumeration enumer = cookieAttributes.keys(); enumer.hasMoreElements();) {
                                                    String cookieName = (String)enumer.nextElement();
                                                    if (cookieName.indexOf(cookies[j]) >= 0) {
                                                        attr = (CookieAttribute)cookieAttributes.get(cookieName);
                                                        String domain = attr.getDomain();
                                                        String domain2 = attr.getDomain();
                                                        String path = attr.getPath();
                                                        boolean isSecure = attr.isSecure();
                                                        if (domain != null && domain.startsWith("."))
                                                            domain2 = domain.substring(1);

                                                        boolean getDomain = false;
                                                        boolean getDomain2 = false;
                                                        if ((domain != null) && theHost2.indexOf(domain) >= 0) {
                                                            theHost2 += ".";
                                                            if (theHost2.indexOf(domain) >= 0)
                                                               getDomain = true;
                                                        }
                                                        if ((domain2 != null) && theHost2.indexOf(domain2) >= 0) {
                                                            theHost2 += ".";
                                                            if (theHost2.indexOf(domain2) >= 0)
                                                                getDomain2 = true;
                                                        }
                                                        validSecure = (currentConnection.isHttps() == isSecure);
                                                        if (((domain != null) && !"".equals(domain) && !getDomain)
                                                            || ((domain2 != null) && !"".equals(domain2) && !getDomain2))
                                                            validCookie = false;
                                                    }
                                                }
                                            }
                                            if (validCookie) {
                                                cookies[j] = cookies[j].substring(27);
                                                if (validSecure)
                                                    buf.append(cookies[j]);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // If every cookie was filtered out, the Cookie header is omitted entirely rather
                // than sent empty.
                val = buf.toString();
                if (val.length() == 0)
                    continue;
                cookieDone = true;
            } else if ("Content-Length".equalsIgnoreCase(name)
                     && replacedData.data != null) {
                if (logLevel >= 1)
                    debugLog.add(toBytes(name + ": " + val + "(Original value)"));
                // The back end receives the rewritten body, so Content-Length must be its new byte
                // count.
                val = "" + replacedData.data.length;
            } else if (request.getHeader("Accept-Encoding") == null) {
                // When the client sent no Accept-Encoding at all, this branch catches every header
                // that no earlier branch matched. Those headers are skipped and compression of the
                // response is disabled.
                nogzip = true;
                continue;
            } else if ("Accept-Encoding".equalsIgnoreCase(name)) {
                // Accept-Encoding itself is never forwarded, so the back end is not asked for a
                // compressed body. The flag only records whether the client accepts gzip or
                // deflate.
                if ((val.indexOf("gzip") < 0) && (val.indexOf("deflate") < 0))
                    nogzip = true;
                continue;
            }

            requestHeader.write(toBytes(name + ": " + val));
            requestHeader.write(CRLF);

            if (logLevel >= 1) debugLog.add(toBytes(name + ": " + val));
        }

        // /rap and root requests always carry the session cookie, even when the client sent no
        // Cookie header.
        if ((!cookieDone) && (request.getRawUri().startsWith("/rap")
                || request.getRawUri().startsWith(ROOT_CONTEXT))) {
            requestHeader.write(toBytes("Cookie: HELM$ESSIONID="
                + session.getId() + currentConnection.getContext()));
            requestHeader.write(CRLF);
        }
        // The blank line ends the header block. The buffer is complete before any back-end socket
        // is opened.
        requestHeader.write(CRLF);
        requestHeader.close();

        boolean newConnection = false;
        // Java precedence makes this: rule demands a new connection, OR (the broken-pipe option is
        // on AND the body is streamed unrewritten AND a body with positive Content-Length exists).
        // In either case a fresh back-end socket is used rather than a reused one.
        if ((rule != null && rule.isNewConnection())
                || (RewriteRule.isHackBrokenPipe() && replacedData.data == null)
                        && !request.isBodyless() && request.getContentLength() > 0) {
            newConnection = true;
            if (logLevel >= 0)
                debugLog.add("create new socket".getBytes());
        }

        // A null socket means the back end could not be reached. The client gets a 403 and the
        // connection ends.
        Socket tgtSocket = currentConnection.connect(debugLog, newConnection);
        if (tgtSocket == null) {
            clientOut.write("HTTP/1.1 403 Forbidden\r\n\r\n".getBytes("ISO-8859-1"));
            clientOut.write("Internal web server may not available! Please try later.\r\n".getBytes("ISO-8859-1"));
            throw new HttpException("Can't connect to target web server: "
                + currentConnection.getLowerCaseUrl());
        }
       InputStream inTargetServer = tgtSocket.getInputStream();
        // Bytes already waiting on a reused back-end socket are discarded so they are not parsed
        // as the start of this request's response. available() counts only bytes readable without
        // blocking.
        if (inTargetServer.available() > 0) {
            inTargetServer.skip(inTargetServer.available());
        }
        OutputStream outTargetServer = tgtSocket.getOutputStream();
        outTargetServer.write(requestHeader.toByteArray());
        if (replacedData.data != null) {
            outTargetServer.write(replacedData.data);
        } else if (!request.isBodyless()) {
            InputStream reqIn = request.getBodyStream();
            OutputStream reqOut = outTargetServer;
            // For a chunked request body the Transfer-Encoding header was forwarded as received,
            // so the copied body is wrapped in ChunkedOutputStream to give the back end chunked
            // framing.
            if (reqIn instanceof ChunkedStream) {
                reqOut = new ChunkedOutputStream(outTargetServer);
                outTargetServer.flush();
            }
        if (logLevel >= 0) {
            debugLog.add(new String("=============== Transfer request directly to web for non-text server ============= "
                    + new Date()).getBytes());
            debugLog.add(new String("begin: " + System.currentTimeMillis()).getBytes());
        }
            StreamUtil.copy(reqIn, reqOut, 1024);
        if (logLevel >= 0) debugLog.add(new String(
                "=============== Transfer request to web server for non-text finished ============= "
                + new Date()).getBytes());
        }
        outTargetServer.flush();

        // Reads the status line and headers from the back-end socket. The body stays available
        // through httpResponse for the rewriters.
        HttpResponse httpResponse = new HttpResponse(tgtSocket, logLevel > 0);
        ResponseHeader[] httpHeaders = httpResponse.getHeaders();

    if ((logLevel > 0) && httpResponse.getContentType() != null
            && httpResponse.getContentType().toLowerCase().startsWith("text/")) {
        debugLog.add("======================== Response begin ===========================".getBytes());
        debugLog.add(httpResponse.getStatusLine().getBytes("ISO-8859-1"));
        debugLog.add(new String("response header size:" + httpHeaders.length).getBytes("ISO-8859-1"));
    }

        // The public base URL of the proxy as the client addressed it: the client's Host header,
        // or failing that this socket's local host name and port. It is what rewritten links are
        // built on.
        String tunHost = null;
        if (clientHostName != null)
            tunHost = SystemConfig.getSetting("TUNNEL_PROTOCOL") + "://" + clientHostName;
        else
            tunHost = SystemConfig.getSetting("TUNNEL_PROTOCOL") + "://"
                + socket.getLocalAddress().getHostName() + ":" + socket.getLocalPort();
        // The returned body is either buffered, with data holding the possibly rewritten bytes, or
        // unbuffered, with stream holding the raw back-end body to copy through.
        MessageBody body = rewriteHtml(httpResponse, tunHost, currentConnection.getContext(),
                request.getPath(), request.getRawUri(), AutoServers, AutoLinks);

        clientOut.write(httpResponse.getStatusLine().getBytes("ISO-8859-1"));
        clientOut.write(CRLF);

        // A buffered body that arrived unencoded is gzipped by the proxy itself when the client
        // allows it. Vary and Content-Encoding are therefore written before the back-end headers,
        // and the body is compressed just before it is sent.
        if ("clear".equalsIgnoreCase(getContentEncoding(httpResponse)) && body.buffered && nogzip == false) {
            if (httpResponse.getHeader("Vary") == null
                || !"Accept-Encoding".equalsIgnoreCase(httpResponse.getHeader("Vary").getValue())) {
                clientOut.write("Vary: Accept-Encoding".getBytes("ISO-8859-1"));
                clientOut.write(CRLF);
            }
            clientOut.write("Content-Encoding: gzip".getBytes("ISO-8859-1"));
            clientOut.write(CRLF);
        }

        // Set by a Location-type header so that no-cache headers are written immediately before
        // that header.
        boolean ssc = false;
        for (int i=0; i < httpHeaders.length; i++) {
            String name = httpHeaders[i].getName();
            String val = httpHeaders[i].getValue();

            // Transfer-Encoding is never copied to the client. Without a back-end Content-Length,
            // one is computed from body.data: 0 when data is null, the gzipped size when the proxy
            // will compress, otherwise the raw length. The size is taken from a separate
            // compression run, so compressStream must give the same length each time it is called.
            if ("Transfer-Encoding".equalsIgnoreCase(name)) {
                if (logLevel >= 1)
                    debugLog.add(new String(name + ": " + val + "(Original value)").getBytes("ISO-8859-1"));
                if (httpResponse.getHeader("Content-Length") == null) { // add length header
                    String lengthVal;
                    if (body.data == null)
                        lengthVal = "0";
                    else if ("clear".equalsIgnoreCase(getContentEncoding(httpResponse)) && nogzip == false) {
                        ByteArrayInputStream in = new ByteArrayInputStream(body.data);
                        lengthVal = "" + StringUtil.compressStream(in, true).length;
                    } else
                        lengthVal = "" + body.data.length;
                    clientOut.write(("Content-Length: " + lengthVal).getBytes("ISO-8859-1"));
                    clientOut.write(CRLF);
                    if (logLevel >= 1)
                        debugLog.add(new String("Content-Length: " + lengthVal).getBytes("ISO-8859-1"));
                    continue;
                }
            } else {
                if ("Connection".equalsIgnoreCase(name)
                           && "close".equalsIgnoreCase(val)) {
                    // The header is still relayed, but the request loop stops after this response.
                    keepAlive = false;
                } else if ("Set-Cookie".equalsIgnoreCase(name)) { // modify cookie path
                    if (logLevel >= 1)
                        debugLog.add(new String(name + ": " + val + "(Original value)").getBytes("ISO-8859-1"));
                    String domain = null;
                    // The domain value runs from 7 characters past "domain=" to the next ';' or to
                    // the end of the header.
                    int p = val.toLowerCase().lastIndexOf("domain=");
                    int p2 = val.toLowerCase().lastIndexOf("CLIENT_DOMAIN_SETTING");
                    if (p >= 0) {
                        int q = val.indexOf(";", p);
                        if (q >= 0)
                            domain = val.substring(p + 7, q);
                        else
                            domain = val.substring(p + 7);
                        domain.trim();
                    }
                    if (p2 >= 0) {
                        int q = val.indexOf(";", p2);
                        if (q >= 0)
                            domain = val.substring(p2 + 22, q);
                        else
                            domain = val.substring(p2 + 22);
                        domain.trim();
                    }
                    if (logLevel >= 1)
                        debugLog.add(new String("Domain : " + domain + "(parse from cookie)").getBytes("ISO-8859-1"));

                    String path = null;
                    // The path value runs from 5 characters past "path=" to the next ';'. It is
                    // only recorded for later filtering and does not change the relayed value.
                    p = val.toLowerCase().lastIndexOf("path=");
                    p2 = val.toLowerCase().lastIndexOf("CLIENT_PATH_SETTING");
                    if (p >= 0) {
                        int q = val.indexOf(";", p);
                        if (q >= 0)
                            path = val.substring(p + 5, q);
                        else
                            path = val.substring(p + 5);
                    }
                    if (p2 >= 0) {
                        int q = val.indexOf(";", p2);
                        if (q > 0)
                            path = val.substring(p2 + 20, q);
                        else
                            path = val.substring(p2 + 20);
                    }
                    if (logLevel >= 1)
                        debugLog.add(new String("Path : " + path + "(parse from cookie)").getBytes("ISO-8859-1"));

                    String tunNeeded = null;
                    // tunNeeded is "secure" when "secure" appears after some ';' and the tunnel is
                    // https. It is "" when "secure" appears otherwise, and null when it is absent.
                    // For example, a=1; Secure on an https tunnel gives "secure".
                    p = val.toLowerCase().indexOf("secure");
                    if (p >= 0)
                        if (val.lastIndexOf(";", p) >= 0 && tunnelSecure)
                            tunNeeded = "secure";
                        else
                            tunNeeded = "";
                    if (logLevel >= 1)
                        debugLog.add(new String("Secure : " + tunNeeded + "(parse from cookie)").getBytes("ISO-8859-1"));

                    // Removes the Domain attribute together with its leading separator. For
                    // example, a=1; Domain=.x.com; Path=/p becomes a=1; Path=/p, because the text
                    // from the ';' before Domain up to the ';' after its value is cut out.
                    p = val.toLowerCase().lastIndexOf("domain=");
                    if (p > 0) {
                        int q = val.lastIndexOf(";", p);
                        if (q > 0) {
                            int k = val.indexOf(";", p);
                            if (k > 0) {
                                val = val.substring(0, q) + val.substring(k);
                            } else
                                val = val.substring(0, q);
                        } else {
                            int k = val.indexOf(";", p);
                            if (k > 0) {
                                val = val.substring(0, p) + val.substring(k+1);
                            } else
                                val = val.substring(0, p);
                        }
                    }
                    // Forces every cookie onto Path=/ because all back ends appear under one host,
                    // where their original paths no longer line up. For example, a=1; Path=/app;
                    // HttpOnly becomes a=1; Path=/; HttpOnly.
                    p = val.toLowerCase().lastIndexOf("path=");
                    if (p > 0) {
                        int k = val.indexOf(";", p);
                        if (k > 0) {
                            val = val.substring(0, p + 5) + "/" + val.substring(k);
                        } else
                            val = val.substring(0, p + 5) + "/";
                    }

                    // On a plain http tunnel the Secure flag is removed, since browsers do not
                    // send Secure cookies over http. For example, a=1; Path=/; Secure becomes a=1;
                    // Path=/.
                    if(!tunnelSecure) {
                      p = val.toLowerCase().indexOf("secure");
                      if (p > 0)
                       {
                      int q = val.lastIndexOf(";", p);
                      if (q > 0)
                       val = val.substring(0, q) + val.substring(p+6);
                       }
                      val = val.replaceAll("; Secure", "");
                    }

                    // Prefixing with the context keeps cookies from different back ends apart in
                    // the client's single cookie jar. Request handling strips the prefix again.
                    // The local session cookie is left as it is.
                    if (val.indexOf("HELM$ESSIONID") < 0)
                        val = currentConnection.getContext() + val;
                   CookieAttribute attr = new CookieAttribute(domain, path, tunNeeded);

                    // A local map that shadows the field. The attributes are stored under the
                    // final rewritten header value, which is what request filtering searches keys
                    // for.
                    Hashtable cookieAttributes = (Hashtable)session.getAttribute("COOKIE_ATTRIBUTE_LIST");
                    if (cookieAttributes == null)
                        cookieAttributes = new Hashtable();
                    cookieAttributes.put(val,attr);
                    session.setAttribute("COOKIE_ATTRIBUTE_LIST", cookieAttributes);
                } else if (body.buffered && "Content-Length".equalsIgnoreCase(name)) { // modify length
                    if (logLevel >= 1)
                        debugLog.add(new String(name + ": " + val + "(Original value)").getBytes("ISO-8859-1"));
                    if (body.data == null)
                        val = "0";
                    else if ("clear".equalsIgnoreCase(getContentEncoding(httpResponse)) && nogzip == false) {
                        ByteArrayInputStream ba = new ByteArrayInputStream(body.data);
                        byte[] b_a = StringUtil.compressStream(ba, true);
                        val = "" + b_a.length;
                    } else
                        val = "" + body.data.length;
                } else if ("Location".equalsIgnoreCase(name)
                           || "Content-Location".equalsIgnoreCase(name)
                           || "Content-Base".equalsIgnoreCase(name)) {
                    // Redirect-type URLs are normalized and then mapped to a tunnel context. A
                    // relative value starting with / simply gets the current context prepended.
                    // Absolute values in plain, \/-escaped or doubly escaped form are reduced by
                    // StringUtil.replaceSegment to the text that is matched against prefixMap.
                    if (logLevel >= 1)
                        debugLog.add(new String(name + ": " + val + "(Original value)").getBytes("ISO-8859-1"));
                    ssc = true;
                    val = StringUtil.normalizeUrl(val);
                    if (val.toLowerCase().trim().startsWith("http")) {
                        int p = val.indexOf("://");
                        int q = val.indexOf(":\\/\\/");
                        int k = val.indexOf(":\\\\\\/\\\\\\/");
                        if (p > 0 || q > 0 || k > 0) {
                        boolean found = false;
                        String url = null;
                        if (p > 0)
                            url = StringUtil.replaceSegment(val, p, "://".length(), "");
                        else if (q > 0)
                            url = StringUtil.replaceSegment(val, q, ":\\/\\/".length(), "\\");
                        else
                            url = StringUtil.replaceSegment(val, k, ":\\\\\\/\\\\\\/".length(), "\\\\\\");
                      String host = url.toLowerCase();
                            // prefixMap is walked longest URL first, so the most specific back end
                            // wins. For key K mapped to context C and val = K + "app", the
                            // remainder app gets a leading slash and the result is C/app. A double
                            // slash at the start of the remainder is reduced to one.
                            for (Iterator iterm = prefixMap.entrySet().iterator(); iterm.hasNext(); ) {
                                Map.Entry e = (Map.Entry)iterm.next();
                                String s = (String)e.getKey();

                                if (host.indexOf(s.toLowerCase()) >= 0) {
                                    String subfix = val.substring(s.length());
                                    if (!subfix.startsWith("/"))
                                        subfix = "/" + subfix;
                                    if (subfix.startsWith("//"))
                                        subfix = subfix.substring(1);
                                    val = (String)e.getValue() + subfix;
                                    found = true;
                                    break;
                                }
                            }
                        // The condition equals AutoServers || AutoLinks. With discovery on, an
                        // unknown absolute target becomes a new tunnel context. It is added to
                        // prefixMap and connectionsByContext, so later requests on this socket
                        // route to it, and to the session's server list.
                        if (!found && (AutoServers || AutoLinks && !AutoServers)) {
                                String post = CONTEXT_PREFIX + StringUtil.encodeContext(100, url, "tunneling", 20);
                                prefixMap.put(url, post);

                                // add to connectionsByContext
                                ConnectionInfo connInfo =
                                    new ConnectionInfo(post, val);
                                connectionsByContext.put(post, connInfo);

                                String subUrl = val.substring(url.length());
                                // The path after the discovered URL is normalized so that it
                                // begins with one real slash. Escaped-slash prefixes and trailing
                                // backslashes are trimmed, and all remaining backslashes are
                                // removed before the context is prepended.
                                if (subUrl.startsWith("/") || subUrl.startsWith("\\\\/") || subUrl.startsWith("\\/")
                                 || subUrl.startsWith("\\\\\\/") || "".equals(subUrl)) {
                                } else
                                    subUrl = "/" + subUrl;
                                if (subUrl.startsWith("//"))
                                    subUrl = subUrl.substring(1);
                                if (subUrl.startsWith("\\/")) {
                                        if (subUrl.length() <= 2)
                                            subUrl = subUrl.substring(2);
                                        else
                                            subUrl = subUrl.substring(1);
                                if (subUrl.endsWith("\\"))
                                    subUrl = subUrl.substring(0,subUrl.lastIndexOf("\\"));
                                }
                                if (subUrl.startsWith("\\\\\\/") && subUrl.endsWith("\\"))
                                    subUrl = subUrl.substring(0,subUrl.lastIndexOf("\\"));
                                subUrl = subUrl.replace("\\","");

                                // A remainder that already starts with a tunnel context keeps the
                                // original value.
                                if (!subUrl.startsWith(CONTEXT_PREFIX))
                                    val = post + subUrl;

                                // register the new server in the session's server list
                                ArrayList servers = null;
                                // The session's server list is changed in place, which makes the
                                // new server visible to later routing in this session.
                                if (connList != null)
                                    servers = connList.getServerList();
                                else
                                    servers = new ArrayList();
                                if (!servers.contains(connInfo))
                                    servers.add(connInfo);
                            }
                        }
                    } else if (val.startsWith("/"))
                        val = currentConnection.getContext() + val;
                }

                // Written just before the rewritten Location-type header so the client re-fetches
                // the response instead of caching it.
                if (ssc) {
            clientOut.write("Pragma: no-cache".getBytes("ISO-8859-1"));
            clientOut.write(CRLF);
                clientOut.write("Cache-Control: no-store, no-cache, must-revalidate".getBytes("ISO-8859-1"));
            clientOut.write(CRLF);
                clientOut.write("Expires: 0".getBytes("ISO-8859-1"));
            clientOut.write(CRLF);
            ssc = false;
        }
                clientOut.write((name + ": " + val).getBytes("ISO-8859-1")); // response headers
                clientOut.write(CRLF);
            }
            if (logLevel >= 1)
                debugLog.add(new String(name + ": " + val).getBytes("ISO-8859-1"));
        }

        // Requests carrying webServerLink=firstLink also get no-cache headers, whatever headers
        // the back end sent.
        if (request.getRawUri().indexOf("webServerLink=firstLink") >= 0) {
                        clientOut.write("Pragma: no-cache".getBytes("ISO-8859-1"));
                        clientOut.write(CRLF);
                        clientOut.write("Cache-Control: no-store, no-cache, must-revalidate".getBytes("ISO-8859-1"));
                        clientOut.write(CRLF);
                        clientOut.write("Expires: 0".getBytes("ISO-8859-1"));
                        clientOut.write(CRLF);
                }

        // clear previous cookie
        if (request.getRawUri().startsWith(ROOT_CONTEXT + "/rap/jsp/AppLogin")) {
            // On the local login page, every cookie the client sent, except the session cookie and
            // root-context cookies, is expired with an empty value at Path=/. Each name is the
            // text before its first '='.
            HeaderEntry ck = request.getHeader("Cookie");
            if (ck != null) {
                String[] cookies = new String(ck.value,0,ck.valueLength).split(";");
                for (int p = 0; p < cookies.length; p++) {
                    cookies[p] = cookies[p].trim();
                    if (cookies[p].indexOf("HELM$ESSIONID") < 0 && !cookies[p].startsWith(ROOT_CONTEXT)) {
                        int k=cookies[p].indexOf("=");

                        if (k>0) {
                            cookies[p]=cookies[p].substring(0,k);
                            clientOut.write(new String("Set-Cookie: " + cookies[p]
                                + "=; Path=/; expires=0").getBytes());
                            clientOut.write(CRLF);
                            if (logLevel >= 1)
                                debugLog.add(new String("Set-Cookie: " + cookies[p]
                                    + "=; Path=/; expires=0").getBytes());
                        }
                    }
                }
            }
        }

        // Every response except the register servlet's re-issues the session cookie as the session
        // id followed by the current context, at Path=/. This is the value that request cookie
        // rewriting replaces.
        if (!request.getRawUri().startsWith("/rap/servlet/RegisterServlet")) {
            clientOut.write(("Set-Cookie: HELM$ESSIONID=" + session.getId()
            + currentConnection.getContext() + "; Path=/").getBytes("ISO-8859-1"));
            clientOut.write(CRLF);
        }
        // The blank line ends the response headers; Content-Length headers were already adjusted
        // to match the body written below.
        clientOut.write(CRLF);

        // Buffered bodies are gzipped here when the proxy advertised gzip. Unbuffered bodies are
        // copied from the back-end stream unchanged.
        if (body.buffered) {
        if (body.data != null) {
                if ("clear".equalsIgnoreCase(getContentEncoding(httpResponse)) && nogzip == false) {
                    body.data = StringUtil.compressStream(new ByteArrayInputStream(body.data), true);
                }
                if (logLevel >= 0) debugLog.add(new String(
                        "=============== Transfer response directly for text to browser =============").getBytes());
                clientOut.write(body.data);
                if (logLevel >= 0) debugLog.add(new String(
                        "=============== Transfer response to browser for text finished =============").getBytes());
            }
        } else if (body.stream != null) { // non-text file
            if (logLevel >= 0) debugLog.add(new String(
                    "=============== Transfer response directly for non-text to browser =============").getBytes());
            StreamUtil.copy(body.stream, clientOut);
            if (logLevel >= 0) debugLog.add(new String(
                    "=============== Transfer response to browser for non-text finished =============").getBytes());
        }

        clientOut.flush();

        // When the back end closed its side, the client side is closed too. The next read in
        // process() then fails and ends the loop.
        if (httpResponse.isConnectionClosed()) {
            try {
                clientOut.close();
            } catch(IOException ioe) { }
            try {
                socket.close();
            } catch(IOException ioe) { }
            try {
                tgtSocket.close();
            } catch(IOException ioe) { }
        }
    }

    /**
     * Another way to choose session and connections: back-end servers come from the database
     * through contextCache rather than from the session's server list. The local /rap and root
     * paths are handled as in routeRequest.
     */
    private void prepareSession(HttpRequest request) throws IOException, HttpException {
        String clientIp = StringUtil.ipToString(((InetSocketAddress)socket.getRemoteSocketAddress()).getAddress().getAddress());

        if (!request.getRawUri().startsWith("/rap") && !request.getRawUri().startsWith(ROOT_CONTEXT)) {
            String context = request.getPathPrefix();

            // Built once for all threads. Each server's URL (value 4) and its alternative URLs
            // (value 10, one per CRLF-separated line) become ConnectionInfos keyed by their
            // encoded tunnel contexts. Any exception leaves the cache with whatever entries were
            // added before it.
            if (contextCache == null) {
            synchronized (getClass()) {
                    contextCache = new HashMap();
                    try {
                        ArrayList servers = DatabaseManager.getInstance().getServers(0, 100, "'WWW'");

                        for (int i = 0; i < servers.size(); i++) {
                            ServerInfo server = (ServerInfo)servers.get(i);
                            String url = server.getValue(4).trim();
                            String addrList = server.getValue(10); // alternative urls, one per line
                            String groupId = server.getValue(2);
                            String tunnelContext = CONTEXT_PREFIX + StringUtil.encodeContext(100, url, "tunneling", 20);
                            ArrayList connList = new ArrayList();

                            ConnectionInfo connInfo = new ConnectionInfo(tunnelContext, url);
                            connList.add(connInfo);

                            if (addrList != null) {
                                String[] addrs = addrList.split("\r\n");
                                for (int j = 0; j < addrs.length; j++) {
                                    String altUrl = addrs[j].trim();
                                    if (altUrl.length() == 0)
                                        continue;
                                    String altContext = CONTEXT_PREFIX
                                        + StringUtil.encodeContext(100, altUrl, "tunneling", 20);
                                    connList.add(new ConnectionInfo(altContext, altUrl));
                                }
                            }

                            // sort urls, longest first
                            Collections.sort(connList, new Comparator() {
                                public int compareConnections(ConnectionInfo a, ConnectionInfo b) {
                                    String urlA = a.getLowerCaseUrl();
                                    String urlB = b.getLowerCaseUrl();
                                    return urlA.length() > urlB.length() ? -1 : 1;
                                }
                                public int compare(Object a, Object b) {
                                    return compareConnections((ConnectionInfo)a, (ConnectionInfo)b);
                                }
                            });

                            ContextEntry entry = new ContextEntry(connList, connInfo, groupId);
                            contextCache.put(tunnelContext, entry);
                        }
                    } catch(Exception sqle) {
                    }
                }
            }

            // Without a default connection the context must come from the path prefix or the
            // session path. If neither gives one, or the session points at the root, the client is
            // redirected to the login page and the connection ends.
            if (defaultConnection == null) {
                if (context == null) {
                    context = request.getSessionPath();
                    if (context == null || ROOT_CONTEXT.equals(context)) {
                        clientOut.write("HTTP/1.1 302 Moved Temporarily\r\n".getBytes("ISO-8859-1"));
                        clientOut.write("Server: Apache-Coyote/1.1\r\n".getBytes("ISO-8859-1"));
                        clientOut.write("Set-Cookie: 1\r\n".getBytes("ISO-8859-1"));
                        clientOut.write("Connection: Closed\r\n".getBytes("ISO-8859-1"));
                        clientOut.write(("Location: " + ROOT_CONTEXT + "/rap/index.jsp\r\n\r\n").getBytes("ISO-8859-1"));
                        clientOut.write("Invalid Session!\r\n".getBytes("ISO-8859-1"));
                        clientOut.flush();
                        throw new HttpException("Invalid Session, redirect to /rap!");
                    }
                }

                ContextEntry ci = (ContextEntry)contextCache.get(context);
                // Fresh ConnectionInfo copies are made per socket, so closing them in
                // closeConnections does not touch the shared cache objects.
                connectionsByContext = new HashMap();
                prefixMap.clear();
                for (Iterator iter = ci.connections.iterator(); iter.hasNext();) {
                    ConnectionInfo info = (ConnectionInfo)iter.next();
                    ConnectionInfo tmpConn = new ConnectionInfo(info.getContext(),info.getLowerCaseUrl());
                    connectionsByContext.put(tmpConn.getContext(), tmpConn);
                    prefixMap.put(tmpConn.getLowerCaseUrl(), tmpConn.getContext());
                }
                defaultConnection = (ConnectionInfo)connectionsByContext.get(context);
                session = SessionManager.getInstance().findOrCreateSession(request, true);
                // A request for / that names no known server is redirected to the login page
                // instead of being forwarded.
                if (defaultConnection == null && request.getPath().equals("/")) {
                    clientOut.write("HTTP/1.1 302 Moved Temporarily\r\n".getBytes("ISO-8859-1"));
                    clientOut.write("Server: Apache-Coyote/1.1\r\n".getBytes("ISO-8859-1"));
                    clientOut.write("Set-Cookie: 1\r\n".getBytes("ISO-8859-1"));
                    clientOut.write("Connection: Closed\r\n".getBytes("ISO-8859-1"));
                    clientOut.write(("Location: " + ROOT_CONTEXT + "/rap/index.jsp\r\n\r\n").getBytes("ISO-8859-1"));
                    clientOut.write("Invalid Session!\r\n".getBytes("ISO-8859-1"));
                    clientOut.flush();
                    throw new HttpException("Invalid Session, user send request to /!");
                }
            }

            // The target is picked in this order: path prefix context, then session path context,
            // then the default connection.
            currentConnection = null;
            if (context != null) { // context exists, create connId
                currentConnection = (ConnectionInfo)connectionsByContext.get(context);
            } else {
                context = request.getSessionPath();
                if (context != null) { // context exists in session, create connId
                    currentConnection = (ConnectionInfo)connectionsByContext.get(context);
                    if (logLevel > 0) debugLog.add(new String("======================== get context from cookie: " + context).getBytes());
                }
            }

            if(currentConnection == null)
                currentConnection = defaultConnection;
            if (logLevel > 0) debugLog.add(new String("======================== connectionId: " + currentConnection.getId()).getBytes());
        } else {
            // A socket that switches from a tunnel back end to the local one closes the old
            // connection. The local connection is then created once and becomes the default.
            if (currentConnection != null && !ROOT_CONTEXT.equals(currentConnection.getContext())) {
                currentConnection.close();
                currentConnection = null;
            }

            String host = ROOT_CONTEXT;
            if (currentConnection == null) {
                connectionsByContext = new HashMap();
                prefixMap.clear();
                currentConnection = new ConnectionInfo(host, "http://localhost:8805");
                connectionsByContext.put(host, currentConnection);
                prefixMap.put(currentConnection.getLowerCaseUrl(), currentConnection.getContext());
                defaultConnection = currentConnection;
            }

            session = SessionManager.getInstance().findOrCreateSession(request, true);
            ArrayList connList = new ArrayList();

            connList.add(currentConnection);
            ConnectionParam connListObj = (ConnectionParam)session.getAttribute("SERVER_LIST");

            // A session's server list is created only once; DEFAULT_SERVER, REMOTE_IP and
            // CLIENT_PRINCIPAL are overwritten on each call.
            if (connListObj == null) {
                connListObj = new ConnectionParam(connList);
                session.setAttribute("SERVER_LIST", connListObj);
            }

            session.setAttribute("DEFAULT_SERVER", host);
            session.setAttribute("REMOTE_IP", clientIp);
            session.setAttribute("CLIENT_PRINCIPAL", request.getRemoteHost());
        }
    }

    /**
     * Sets session, currentConnection and the per-socket maps for one request. Tunnel requests are
     * resolved from the ZALDAVEX_CMD parameter, the path prefix, Referer, the session path or the
     * default connection. /rap and root requests go to the local back end. Dead ends write a
     * redirect or 403 and throw HttpException.
     */
    private void routeRequest(HttpRequest request) throws IOException, HttpException {
        String clientIp = StringUtil.ipToString(((InetSocketAddress)socket.getRemoteSocketAddress()).getAddress().getAddress());

        if (!request.getRawUri().startsWith("/rap") &&
                !request.getRawUri().startsWith(ROOT_CONTEXT)
            ) {
            // The parameter carries a session id. It is removed from the request, the socket
            // adopts that session (or the request's own one), cached connections are closed, and
            // the client is redirected to the same URI with the session cookie set to the id
            // followed by DEFAULT_SERVER.
            String nextLine = request.removeQueryParameter("ZALDAVEX_CMD");
            if (nextLine != null) {
                session = SessionManager.getInstance().getSessionById(nextLine);
                if (session == null)
                    session = SessionManager.getInstance().getSession(request);
                if (defaultConnection != null) {
                    for (Iterator iter = connectionsByContext.values().iterator(); iter.hasNext();)
                        ((ConnectionInfo)iter.next()).close();
                    connectionsByContext.clear();
                    defaultConnection = null;
                }
                String defaultContext = (String)session.getAttribute("DEFAULT_SERVER");
                clientOut.write("HTTP/1.1 302 Moved Temporarily\r\n".getBytes("ISO-8859-1"));
                clientOut.write(("Set-Cookie: HELM$ESSIONID=" + session.getId()
                + defaultContext + "; Path=/").getBytes("ISO-8859-1"));
                clientOut.write(CRLF);
                String loc = request.getRawUri();
                // The URI is cut one character before the parameter, dropping its '?' or '&'. For
                // example, /a/b?x=1&ZALDAVEX_CMD=s becomes /a/b?x=1.
                int p = loc.indexOf("ZALDAVEX_CMD");
                if (p > 0)
                    loc = loc.substring(0, p - 1);
                clientOut.write(("Location: " + loc).getBytes("ISO-8859-1"));
                clientOut.write(CRLF);
                clientOut.write(CRLF);
                clientOut.write("Content moved!\r\n".getBytes("ISO-8859-1"));
                clientOut.flush();
                if (logLevel >= 1) {
                    debugLog.add("======================== Response begin (initial connection) ===========================".getBytes());
                    debugLog.add(new String("Location: " + loc).getBytes("ISO-8859-1"));
                }
                throw new HttpException("Content moved! of " + loc);
            }

            ArrayList serverList = null;
            // The first tunnel request on a socket loads SERVER_LIST and DEFAULT_SERVER from the
            // session. If either is missing, the client gets a login redirect for / and a 403
            // otherwise. A session whose default is the root gets the login redirect for /.
            if (defaultConnection == null) {
                session = SessionManager.getInstance().getSession(request);
                ConnectionParam connListObj = (ConnectionParam)session.getAttribute("SERVER_LIST");
                serverList = connListObj.getServerList();
                String defaultContext = (String)session.getAttribute("DEFAULT_SERVER");
                exchangeMode = session.getAttribute("EXCHANGE_SERVER") != null;
                if (serverList == null || defaultContext == null) {
                    if (request.getPath().equals("/")) {
                        clientOut.write("HTTP/1.1 302 Moved Temporarily\r\n".getBytes("ISO-8859-1"));
                        clientOut.write("Server: Apache-Coyote/1.1\r\n".getBytes("ISO-8859-1"));
                        clientOut.write("Set-Cookie: 1\r\n".getBytes("ISO-8859-1"));
                        clientOut.write("Connection: Closed\r\n".getBytes("ISO-8859-1"));
                        clientOut.write(("Location: " + ROOT_CONTEXT + "/rap/index.jsp\r\n\r\n").getBytes("ISO-8859-1"));
                        clientOut.write("Invalid Session!\r\n".getBytes("ISO-8859-1"));
                        if (logLevel >0)
                            debugLog.add("assume user redirect to /".getBytes("ISO-8859-1"));
                    } else {
                        clientOut.write("HTTP/1.1 403 Forbidden\r\n\r\n".getBytes("ISO-8859-1"));
                        clientOut.write("Session timeout!\r\n".getBytes("ISO-8859-1"));
                    }
                    clientOut.flush();
                    throw new HttpException("Invalid Session, session time out!");
                } else if (ROOT_CONTEXT.equalsIgnoreCase(defaultContext) && request.getPath().equals("/")) {
                    clientOut.write("HTTP/1.1 302 Moved Temporarily\r\n".getBytes("ISO-8859-1"));
                    clientOut.write("Server: Apache-Coyote/1.1\r\n".getBytes("ISO-8859-1"));
                    clientOut.write("Set-Cookie: 1\r\n".getBytes("ISO-8859-1"));
                    clientOut.write("Connection: Closed\r\n".getBytes("ISO-8859-1"));
                    clientOut.write(("Location: " + ROOT_CONTEXT + "/rap/index.jsp\r\n\r\n").getBytes("ISO-8859-1"));
                    clientOut.write("Invalid Session!\r\n".getBytes("ISO-8859-1"));
                    if (logLevel > 0)
                        debugLog.add("redirect to /rap".getBytes("ISO-8859-1"));
                    clientOut.flush();
                    throw new HttpException("Invalid Session, session time out!");
                }
                // Per-socket copies of the session's servers, so this socket's connections are
                // independent of those in the session list.
                connectionsByContext = new HashMap();
                prefixMap.clear();
                for (int i = 0; i < serverList.size(); i++) {
                    ConnectionInfo info = (ConnectionInfo)serverList.get(i);
                    ConnectionInfo tmpConn = new ConnectionInfo(info.getContext(), info.getLowerCaseUrl());
                    connectionsByContext.put(tmpConn.getContext(), tmpConn);
                    prefixMap.put(tmpConn.getLowerCaseUrl(), tmpConn.getContext());
                }
                defaultConnection = (ConnectionInfo)connectionsByContext.get(defaultContext);
            }

            currentConnection = null;
            // The context in the path takes priority. When it is found on the request that loaded
            // the maps, it is also added to the session's server list.
            String context = request.getPathPrefix();
            if (context != null) { // context exists, create connId
                currentConnection = (ConnectionInfo)connectionsByContext.get(context);
                if (currentConnection != null && serverList != null) {
                    serverList.add(currentConnection);
                    prefixMap.put(currentConnection.getLowerCaseUrl(), currentConnection.getContext());
                }

                // An unknown context may belong to another session of the same client IP and
                // RAP_USER. The socket then adopts that session and rebuilds its maps from that
                // session's servers.
                if (currentConnection == null) {
                    session = SessionManager.getInstance().findSessionByServer(clientIp, (String) session.getAttribute("RAP_USER"), context);
                    if (session != null) {
                ConnectionParam connListObj = (ConnectionParam)session.getAttribute("SERVER_LIST");
                        ArrayList list = (ArrayList)connListObj.getServerList();
                        String defaultContext = (String)session.getAttribute("DEFAULT_SERVER");
                        exchangeMode = session.getAttribute("EXCHANGE_SERVER") != null;
                        connectionsByContext = new HashMap();
                        prefixMap.clear();
                        for (int i = 0; i < list.size(); i++) {
                            ConnectionInfo info = (ConnectionInfo)list.get(i);
                            ConnectionInfo tmpConn = new ConnectionInfo(info.getContext(), info.getLowerCaseUrl());
                            connectionsByContext.put(tmpConn.getContext(), tmpConn);
                            prefixMap.put(tmpConn.getLowerCaseUrl(), tmpConn.getContext());
                        }
                        currentConnection = (ConnectionInfo)connectionsByContext.get(context);
                        defaultConnection = (ConnectionInfo)connectionsByContext.get(defaultContext);
                        if (logLevel > 0) debugLog.add(new String("Find session from VPSSession list: "
                        + context).getBytes("ISO-8859-1"));
                    } else if(logLevel >0) debugLog.add(new String("context is missing: " + context).getBytes("ISO-8859-1"));
                }
            } else {
                // Paths starting /IMESView go to a connection on port 81. With several candidates,
                // the one chosen depends on HashMap iteration order.
                if (request.getPath().startsWith("/IMESView")) {
                    if (logLevel > 0) debugLog.add("======================== get request ============================".getBytes());
                    Iterator iter = connectionsByContext.values().iterator();
                    while (iter.hasNext()) {
                        ConnectionInfo inf = (ConnectionInfo)iter.next();
                        if (inf.getPort() == 81) {
                            currentConnection = inf;
                            if (logLevel > 0) debugLog.add("======================== using 81 port ============================".getBytes());
                            break;
                        }
                    }
                } else {
                    // Without a path context, the context segment is taken from the Referer: from
                    // CONTEXT_PREFIX up to the next '/', or to the end of the value.
                    HeaderEntry ref = request.getHeader("referer");
                    if (ref != null) {
                        String refStr = new String(ref.value, 0, ref.valueLength);
                        int p = refStr.indexOf(CONTEXT_PREFIX);
                        if (p >= 0) {
                            int q = refStr.indexOf('/', p + 1);
                            if (q > 0)
                                context = refStr.substring(p, q);
                            else
                                context = refStr.substring(p);
                            if (logLevel > 0) debugLog.add(new String("======================== get context from referer: " + context).getBytes());
                        }
                    }
                    if (context != null) { // context exists, create connId
                        currentConnection = (ConnectionInfo)connectionsByContext.get(context);
                    } else {
                        context = request.getSessionPath();
                        if (logLevel > 0) debugLog.add(new String("======================== get context from cookie: " + context).getBytes());
                        if (context != null) { // context exists in session, create connId
                            currentConnection = (ConnectionInfo)connectionsByContext.get(context);
                        }
                    }
                }

                // Any lookup miss falls back to the default connection. Only when that is null too
                // does the request fail below.
                if (currentConnection == null)
                    currentConnection = defaultConnection;
            }

            if (currentConnection == null) {
                clientOut.write("HTTP/1.1 403 Forbidden\r\n\r\n".getBytes("ISO-8859-1"));
                clientOut.write("Session is invalid!\r\n".getBytes("ISO-8859-1"));
                clientOut.flush();
                throw new HttpException("Invalid Session, no connection available!");
            }

            // Any /exchange/ path switches this socket to plain text rewriting for text responses.
            if (request.getPath().startsWith("/exchange/")) {
                if (logLevel > 0) debugLog.add(("Assume this is exchange server:"
                    + currentConnection.getLowerCaseUrl()).getBytes("ISO-8859-1"));
                exchangeMode = true;
            }

            if (logLevel > 0) debugLog.add(new String("======================== connectionId: " + currentConnection.getId()).getBytes());
        } else { // rap is target, create default connection
            // A cookieless repeat request for the local index page on a socket that is already set
            // up keeps the existing session and connection unchanged.
            if (request.getRawUri().equals(ROOT_CONTEXT + "/rap/index.jsp")
                    && request.getHeader("Cookie") == null
                    && session != null && currentConnection != null) {
                return;
            }

            // Leaving a tunnel back end closes its connection before the local connection is
            // created.
            if (currentConnection != null && !ROOT_CONTEXT.equals(currentConnection.getContext())) {
                currentConnection.close();
                currentConnection = null;
            }

            String context = ROOT_CONTEXT;
            if (currentConnection == null) {
                connectionsByContext = new HashMap();
                prefixMap.clear();
                currentConnection = new ConnectionInfo(context, "http://localhost:8805");
                connectionsByContext.put(context, currentConnection);
                prefixMap.put(currentConnection.getLowerCaseUrl(), currentConnection.getContext());
                defaultConnection = currentConnection;
            }
            session = SessionManager.getInstance().findOrCreateSession(request, true);
            // A session whose default server is a tunnel back end is swapped for one of the same
            // IP and user whose default is the root. If none exists, a new session is created.
            if (session.getAttribute("DEFAULT_SERVER") != null
                    && !ROOT_CONTEXT.equals(session.getAttribute("DEFAULT_SERVER"))) {
                session = SessionManager.getInstance().findSessionByIpAndDefaultServer(clientIp, (String) session.getAttribute("RAP_USER"), ROOT_CONTEXT);
                    if (session == null)
                        session = SessionManager.getInstance().findOrCreateSession(null, true);


            }

            // Only a session with no default yet gets its server list and client attributes set,
            // so later requests do not overwrite them.
            if (session.getAttribute("DEFAULT_SERVER") == null) {

                    ArrayList connList = new ArrayList();
                    connList.add(currentConnection);
                    ConnectionParam connListObj = (ConnectionParam)session.getAttribute("SERVER_LIST");

                    if (connListObj == null) {
                        connListObj = new ConnectionParam(connList);
                        session.setAttribute("SERVER_LIST", connListObj);
                    }

                    session.setAttribute("DEFAULT_SERVER", context);
                    session.setAttribute("REMOTE_IP", clientIp);
                    session.setAttribute("CLIENT_PRINCIPAL", request.getRemoteHost());

            }
        }
    }

    /**
     * Chooses how the response body is handled: pass-through rule, text replacement in exchange
     * mode or for text-replace rules, script rewriting, rule-driven parsing, streaming bodies over
     * 10,000,000 bytes unchanged, or HTML parsing by default. The postfix argument is the request
     * path, which is used for rule lookup and script detection.
     */
    private MessageBody rewriteHtml(HttpResponse httpResponse, String protocolAndServerHost, String context,
            String postfix, String path, boolean hasAlternative, boolean AutoLinks)
                throws IOException, HttpException {
        RewriteRule rule = RewriteRule.findResponseRule(postfix, httpResponse.getContentType(),
                currentConnection.getHost(), tunnelSecure);
        if (logLevel >= 1 && rule != null)
            debugLog.add("========== Using customer response handler ==========".getBytes());
        // A pass-through rule skips all rewriting, and the back-end body is relayed as it arrived.
        if (rule != null && rule.isPassThrough())
            return new MessageBody(httpResponse, true);

        MessageBody body = new MessageBody(httpResponse, false);
        String charset = httpResponse.getCharset();
        boolean replaceText = false;
        if (exchangeMode && httpResponse.getContentType() != null
                && httpResponse.getContentType().toLowerCase().startsWith("text/")) {
            if (logLevel > 0)
                debugLog.add("======================== exchange mode ============================".getBytes());
            replaceText = true;
        } else if (!postfix.toLowerCase().endsWith(".js") && (httpResponse.getContentType() == null
                || httpResponse.getContentType().toLowerCase().indexOf("javascript") < 0
                && httpResponse.getContentType().toLowerCase().indexOf("text/xml") < 0)) {
            if (rule != null && rule.isTextReplace())
                replaceText = true;
        } else if (!postfix.toLowerCase().startsWith("/rap/js")) {
            // Script bodies are decompressed according to Content-Encoding, rewritten by
            // StringUtil.rewriteScript and recompressed with the same encoding. Compressed bodies
            // are decoded and re-encoded with the platform default charset, clear ones with the
            // response charset.
            body.data = httpResponse.getBody();
            if (logLevel > 1) {
                debugLog.add("======================== .js file content body Start============================".getBytes());
                debugLog.add(body.data);
                debugLog.add("======================== .js file content body End ============================".getBytes());
            }
            ByteArrayInputStream in = new ByteArrayInputStream(body.data);
            String script = null;
            try {
                if ("gzip".equalsIgnoreCase(getContentEncoding(httpResponse))) {
                    byte[] plain = StringUtil.decompressStream(in, true);
                    script = new String(plain);
                } else if ("deflate".equalsIgnoreCase(getContentEncoding(httpResponse))) {
                    byte[] plain = StringUtil.decompressStream(in, false);
                    script = new String(plain);
                } else {
                    script = new String(body.data, charset);
                }
            } catch (IOException ioe) {}
            // The pattern targets URL-bearing script text: quoted paths, domain= and path=
            // assignments, absolute http and https URLs in plain, backslash-escaped and
            // percent-encoded forms, push([...domain...]) calls, url(...) references,
            // protocol-conditional URL expressions and document.domain.
            String rewrittenScript = StringUtil.rewriteScript(script, context,
                    Pattern.compile("([\"']\\\\*/)[^>]\\w.*?[\"']|([\"' ;,.][Dd][Oo][Mm][Aa][Ii][Nn] *=[^=])|([\"' ;,.][Pp][Aa][Tt][Hh] *=[^=])|([\"' ;,\\\\t][Hh][Tt][Tt][Pp][Ss]:\\\\*/\\\\*/)\\w[^'\";+:]*\\.\\w[^'\";+:]*?[\"' ,\t]|([\"' ;,\\\\t][Hh][Tt][Tt][Pp]:\\\\*/\\\\*/)\\w[^'\";+:]*\\.\\w[^'\";+:]*?[\"' ,\t]|([\"' ;,\\\\t][Hh][Tt][Tt][Pp][Ss]%3A%2F%2F)\\w[^'\";+:]*\\.\\w[^'\";+:]*?[\"' ,\t]|([\"' ;,\\\\t][Hh][Tt][Tt][Pp]%3A%2F%2F)\\w[^'\";+:]*\\.\\w[^'\";+:]*?[\"' ,\t]|\\.[Pp][Uu][Ss][Hh]\\(\\[['\"][^;]*[Dd][Oo][Mm][Aa][Ii][Nn][^;]*['\"]\\, *['\"].*\\..*['\"]\\]\\)|url\\([^;]*\\.[^;]*\\)|\\([\"']https?:[\"'] *== *document\\.location\\.protocol *\\? *([\"']https?:\\\\*/\\\\*/)\\w*[^.]*[\"'] *: *([\"']https?:\\\\*/\\\\*/)\\w*[^.]*['\"]\\) *\\+[ \t\n\r'\"]*[^\"';+:]*\\.\\w[^'\";+:]*?[\"']|([\"' ;,.]document\\.[Dd][Oo][Mm][Aa][Ii][Nn])",
                    Pattern.CASE_INSENSITIVE), prefixMap, session, connectionsByContext, currentConnection.getProtocol());
            body.buffered = true;
            ByteArrayInputStream rewrittenIn = new ByteArrayInputStream(rewrittenScript.getBytes());
            if ("gzip".equalsIgnoreCase(getContentEncoding(httpResponse))) {
                body.data = StringUtil.compressStream(rewrittenIn, true);
            } else if ("deflate".equalsIgnoreCase(getContentEncoding(httpResponse))) {
                body.data = StringUtil.compressStream(rewrittenIn, false);
            } else {
                body.data = rewrittenScript.getBytes(charset);
            }
        }

        // Text replacement applies the rule first, then rewrites every known back-end URL in the
        // result.
        if (replaceText) {
            body.data = httpResponse.getBody();
            if (rule != null)
                rule.apply(body, protocolAndServerHost, context, currentConnection, prefixMap, session,
                        connectionsByContext, getContentEncoding(httpResponse), charset);
            rewriteText(httpResponse, body.data, protocolAndServerHost, body, context);
            return body;
        }

        if (rule != null) {
            body.data = httpResponse.getBody();
            // Mode 1 parses HTML and then, falling through, applies the rule. Mode 2 applies the
            // rule and then parses. Every other mode only applies the rule.
            switch (rule.getRewriteMode()) {
                case 1:
                    body = parseHtml(body, httpResponse, protocolAndServerHost, context, postfix, hasAlternative, AutoLinks);
                    // falls through
                default:
                    rule.apply(body, protocolAndServerHost, context, currentConnection, prefixMap, session,
                            connectionsByContext, getContentEncoding(httpResponse), charset);
                    break;
                case 2:
                    rule.apply(body, protocolAndServerHost, context, currentConnection, prefixMap, session,
                            connectionsByContext, getContentEncoding(httpResponse), charset);
                    body = parseHtml(body, httpResponse, protocolAndServerHost, context, postfix, hasAlternative, AutoLinks);
                    break;
            }
            if (logLevel >= 6 && context.indexOf(ROOT_CONTEXT) < 0) {
                debugLog.add("======================== Original HTML ============================".getBytes());
                debugLog.add(httpResponse.getBody());
            }
            if (logLevel >= 7 && context.indexOf(ROOT_CONTEXT) < 0) {
                debugLog.add("======================== Replaced HTML ============================".getBytes());
                debugLog.add(body.data);
            }
            return body;
        }

        // Bodies over 10,000,000 bytes are not buffered or rewritten, and are streamed unchanged.
        if (httpResponse.getContentLength() > 10000000) {
            if (logLevel > 0)
                debugLog.add("======================== the file is too big ============================".getBytes());
            return body;
        }

        // At level 6 or higher, a response whose path contains the configured dump name is written
        // to a file in the logs directory under a system property's path, together with the
        // current prefix map.
        if (logLevel >= 6) {
            String dumpName = DebugScheme.getDumpFileName();
            if (dumpName != null && postfix != null && postfix.indexOf(dumpName) >= 0) {
                try {
                    OutputStream dumpOut = new FileOutputStream(System.getProperty("catalina.home")
                            + File.separator + "logs" + File.separator + dumpName);
                    dumpOut.write(httpResponse.getBody());
                    dumpOut.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                debugLog.add(new String("=========== ContentEncoding: " + httpResponse.getContentEncoding()
                        + ", serverBase: " + protocolAndServerHost + ", context: " + context + ", uri: "
                        + postfix + " ============").getBytes());
                for (Iterator iter = prefixMap.entrySet().iterator(); iter.hasNext();) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    debugLog.add(new String("Key: " + (String) entry.getKey() + ", Value: "
                            + (String) entry.getValue()).getBytes());
                }
                debugLog.add("===========  =========".getBytes());
            }
            if (httpResponse.getContentType() != null
                    && httpResponse.getContentType().toLowerCase().startsWith("text/css")) {
                debugLog.add("======================== Original CSS ============================".getBytes());
                debugLog.add(httpResponse.getBody());
            }
        }
        return parseHtml(body, httpResponse, protocolAndServerHost, context, postfix, hasAlternative, AutoLinks);
    }

    /**
     * Only text/html bodies of more than 2 bytes are parsed. Others are returned as given. Parsed
     * bodies become buffered and keep their original Content-Encoding.
     */
    private MessageBody parseHtml(MessageBody body, HttpResponse httpResponse, String protocolAndServerHost,
            String context, String postfix, boolean hasAlternative, boolean AutoLinks) {
        if (body.data != null && body.data.length > 2 && httpResponse.getContentType() != null
                && httpResponse.getContentType().toLowerCase().startsWith("text/html")) {
            body.buffered = true;
            String charset = httpResponse.getCharset();
            // byte order mark
            if (body.data[0] == -1 && body.data[1] == -2 || body.data[0] == -2 && body.data[1] == -1) {
                charset = "UTF-16";
            }
            try {
                UrlRewriter rewriter = null;
                if ("clear".equalsIgnoreCase(getContentEncoding(httpResponse))) {
                    // Each pass parses the previous pass's output and runs until the rewriter
                    // reports no rerun is needed. Clear bodies are rewritten directly, while gzip
                    // and deflate bodies are inflated for parsing and compressed again.
                    do {
                        Parser parser = Parser.createParser(new String(body.data, charset));
                        rewriter = new UrlRewriter(parser, protocolAndServerHost, context, postfix, prefixMap,
                                hasAlternative, currentConnection.getProtocol(), AutoLinks);
                        parser.parse(rewriter);
                        body.data = rewriter.getHtml().getBytes(charset);
                    } while (rewriter.needsRerun());
                    if (logLevel >= 6 && context.indexOf(ROOT_CONTEXT) < 0) {
                        debugLog.add("======================== Original HTML ============================".getBytes());
                        debugLog.add(httpResponse.getBody());
                    }
                } else if ("gzip".equalsIgnoreCase(getContentEncoding(httpResponse))) {
                    do {
                        InputStream in = new GZIPInputStream(new ByteArrayInputStream(body.data));
                        // The recording wrapper exists only from level 6, and the cast to
                        // ReplayInputStream below is guarded by the same level check.
                        if (logLevel >= 6) {
                            in = new ReplayInputStream(in);
                        }
                        PageReader reader = new PageReader(new InputStreamReader(in, charset), 8192);
                        Parser parser = new Parser(reader);
                        rewriter = new UrlRewriter(parser, protocolAndServerHost, context, postfix, prefixMap,
                                hasAlternative, currentConnection.getProtocol(), AutoLinks);
                        parser.parse(rewriter);
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        GZIPOutputStream zipOut = new GZIPOutputStream(out);
                        zipOut.write(rewriter.getHtml().getBytes(charset));
                        zipOut.close();
                        body.data = out.toByteArray();
                        if (logLevel >= 6 && context.indexOf(ROOT_CONTEXT) < 0) {
                            debugLog.add("======================== Original HTML ============================".getBytes());
                            debugLog.add(((ReplayInputStream) in).getRecorded());
                        }
                    } while (rewriter.needsRerun());
                } else if ("deflate".equalsIgnoreCase(getContentEncoding(httpResponse))) {
                    do {
                        InputStream in = new InflaterInputStream(new ByteArrayInputStream(body.data));
                        if (logLevel >= 6) {
                            in = new ReplayInputStream(in);
                        }
                        PageReader reader = new PageReader(new InputStreamReader(in, charset), 8192);
                        Parser parser = new Parser(reader);
                        rewriter = new UrlRewriter(parser, protocolAndServerHost, context, postfix, prefixMap,
                                hasAlternative, currentConnection.getProtocol(), AutoLinks);
                        parser.parse(rewriter);
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        DeflaterOutputStream zipOut = new DeflaterOutputStream(out);
                        zipOut.write(rewriter.getHtml().getBytes(charset));
                        zipOut.close();
                        body.data = out.toByteArray();
                        if (logLevel >= 6 && context.indexOf(ROOT_CONTEXT) < 0) {
                            debugLog.add("======================== Original HTML ============================".getBytes());
                            debugLog.add(((ReplayInputStream) in).getRecorded());
                        }
                    } while (rewriter.needsRerun());
                }
                if (rewriter != null) {
                    if (logLevel >= 7 && context.indexOf(ROOT_CONTEXT) < 0) {
                        debugLog.add("======================== Replaced HTML ============================".getBytes());
                        debugLog.add(rewriter.getHtml().getBytes(charset));
                    }
                    // Servers the rewriter discovered, plus the global
                    // SystemConfig.contextMappings, are registered in connectionsByContext and,
                    // where the session has a server list, added to it. This lets later requests
                    // for their contexts be routed.
                    ConnectionParam connList = (ConnectionParam) session.getAttribute("SERVER_LIST");
                    ArrayList servers;
                    if (connList != null)
                        servers = connList.getServerList();
                    else
                        servers = new ArrayList();
                    // register servers discovered while rewriting
                    Map newContexts = rewriter.getNewContexts();
                    if (newContexts != null) {
                        for (Iterator iter = newContexts.entrySet().iterator(); iter.hasNext();) {
                            Map.Entry entry = (Map.Entry) iter.next();
                            String url = (String) entry.getKey();
                            String tunnelContext = (String) entry.getValue();
                            ConnectionInfo info = new ConnectionInfo(tunnelContext, url);
                            connectionsByContext.put(tunnelContext, info);
                            if (!servers.contains(info))
                                servers.add(info);
                        }
                    }
                    if (SystemConfig.contextMappings != null) {
                        for (Iterator iter = SystemConfig.contextMappings.entrySet().iterator(); iter.hasNext();) {
                            Map.Entry entry = (Map.Entry) iter.next();
                            String url = (String) entry.getKey();
                            String tunnelContext = (String) entry.getValue();
                            ConnectionInfo info = new ConnectionInfo(tunnelContext, url);
                            connectionsByContext.put(tunnelContext, info);
                            if (!servers.contains(info))
                                servers.add(info);
                        }
                    }
                }
            } catch (Exception e) {
                if (logLevel > 0)
                    e.printStackTrace();
                rewriteText(httpResponse, httpResponse.getBody(), protocolAndServerHost, body, context);
            }
            return body;
        }
        return body;
    }

    /**
     * Runs in process()'s finally block. Each close is separately guarded so one failure does not
     * stop the rest. Closing the buffered client stream also flushes it.
     */
    private void closeConnections() {
        try {
            clientOut.close();
        } catch (Throwable err) {}
        try {
            socket.close();
        } catch (Throwable err) {}
        if (connectionsByContext != null) {
            for (Iterator iter = connectionsByContext.values().iterator();
                    iter.hasNext();) {
                ConnectionInfo info = (ConnectionInfo)iter.next();
                info.close();
            }
            connectionsByContext.clear();
        }
    }

    /**
     * Keeps the low 8 bits of each char, which equals ISO-8859-1 for chars up to U+00FF. U+20AC,
     * for example, becomes the byte 0xAC. Null input gives null.
     */
    private byte[] toBytes(String s) {
        if (s == null)
            return null;
        byte[] bytes = new byte[s.length()];
        for (int i = 0; i < s.length(); i++)
            bytes[i] = (byte) s.charAt(i);
        return bytes;
    }

    /**
     * Replaces every prefixMap key with its tunnel context across the whole body, longest URL
     * first so that a shorter URL that is a prefix of a longer one does not break it. Compressed
     * input is taken from data, but clear input from body.data, so callers set body.data first. An
     * IOException leaves body unchanged.
     */
    private void rewriteText(HttpResponse httpResponse, byte[] data, String protocolAndServerHost,
            MessageBody body, String context) {
        if (data == null)
            return;
        String charset = httpResponse.getCharset();
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        try {
            String text;
            if ("gzip".equalsIgnoreCase(getContentEncoding(httpResponse))) {
                byte[] plain = StringUtil.decompressStream(in, true);
                text = new String(plain);
            } else if ("deflate".equalsIgnoreCase(getContentEncoding(httpResponse))) {
                byte[] plain = StringUtil.decompressStream(in, false);
                text = new String(plain);
            } else {
                text = new String(body.data, charset);
            }
            for (Iterator iter = prefixMap.entrySet().iterator(); iter.hasNext();) {
                Map.Entry entry = (Map.Entry) iter.next();
                text = StringUtil.replaceText(text, (String) entry.getKey(), (String) entry.getValue(), true);
            }
            body.buffered = true;
            ByteArrayInputStream textIn = new ByteArrayInputStream(text.getBytes());
            if ("gzip".equalsIgnoreCase(getContentEncoding(httpResponse))) {
                body.data = StringUtil.compressStream(textIn, true);
            } else if ("deflate".equalsIgnoreCase(getContentEncoding(httpResponse))) {
                body.data = StringUtil.compressStream(textIn, false);
            } else {
                body.data = text.getBytes(charset);
            }
        } catch (IOException ioe) {}
        if (logLevel >= 6 && context.indexOf(ROOT_CONTEXT) < 0) {
            debugLog.add("======================== Original HTML ============================".getBytes());
            debugLog.add(data);
        }
        if (logLevel >= 7 && context.indexOf(ROOT_CONTEXT) < 0) {
            debugLog.add("======================== Replaced HTML ============================".getBytes());
            debugLog.add(body.data);
        }
    }

    /**
     * Only a Content-Encoding header of gzip or deflate, in any case, is reported. A missing
     * header or any other value counts as "clear", which is the value that enables proxy-side
     * gzip.
     */
    private static String getContentEncoding(HttpResponse httpResponse) {
        if (httpResponse.getHeader("Content-Encoding") != null) {
            if ("gzip".equalsIgnoreCase(httpResponse.getContentEncoding()))
                return "gzip";
            if ("deflate".equalsIgnoreCase(httpResponse.getContentEncoding()))
                return "deflate";
        }
        return "clear";
    }

    /**
     * Keeps only the connection list of a database server; the default connection and group id
     * passed in are not stored.
     */
    private static final class ContextEntry {
        ArrayList connections;

        ContextEntry(ArrayList connections, ConnectionInfo defaultConnection, String groupId) {
            this.connections = connections;
        }
    }
}
