/*
 * Acts as a rewriting HTTP relay between one client socket and one or more backend web servers, so
 * that every backend URL the client sees lives under a proxy-owned context path. Each thread loops
 * over the keep-alive requests on its socket. initConnection picks the session and the target
 * ConnectionInfo for the request, from the path context, the Referer, a cookie or the default.
 * handleRequest then applies the access lists, rewrites the request line, body and headers, and
 * forwards the request. It reads the backend reply and rewrites its headers and body through
 * processResponse, parseResponse and replaceAllTag. The session, connections, hostMap,
 * currentConnection and defaultConnection carry over between requests on one socket, while the
 * static counters are shared by every thread.
 */
package com.zaldavex.vps.http;

import com.zaldavex.html.Parser;
import com.zaldavex.html.visitors.UrlModifyingVisitor;
import com.zaldavex.io.ChunkedInputStream;
import com.zaldavex.io.ChunkedOutputStream;
import com.zaldavex.io.IoHelper;
import com.zaldavex.vps.application.util.AppLogger;
import com.zaldavex.vps.util.DebugScheme;
import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.VPSUtility;
import com.zaldavex.vps.util.db.DbHelper;
import com.zaldavex.vps.util.db.ServerInfo;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

/**
 * Handles one accepted client socket per thread instance. Instance fields keep the per-client
 * routing state that the keep-alive loop reuses from request to request. The static fields collect
 * timing and count statistics across all instances.
 */
public class HttpProcessor extends Thread {

	/**
	 * The path prefix that marks requests for the built-in system application. Requests starting
	 * with it, or with "/rap", take the system branch of initConnection instead of being tunneled.
	 * It is 27 characters long and begins with CONTEXT_PREFIX, so checks against CONTEXT_PREFIX
	 * also match it, and the substring(27) calls elsewhere remove a context of exactly this
	 * length.
	 */
	public final static String SYSTEM_CONTEXT = "/A9230433434201835366066374";

	/**
	 * The prefix of every generated context, each built as this prefix plus myCrypto output.
	 * handleRequest and initConnection search for it in Referer, Destination and cookie text to
	 * recover which backend a value belongs to.
	 */
	public final static String CONTEXT_PREFIX = "/A92304";

	private static final boolean PERFORMANCE_TEST = false;

	// The bytes representing a CRLF sequence
	private static final byte[] CRLF = { 13, 10 };

	/**
	 * Built lazily by initConnectionForTest and shared by all threads. It maps the context of each
	 * configured main server to a ConnMap holding that server's connections.
	 */
	private static HashMap<String, ConnMap> serverMap;

	/**
	 * Maps each rewritten Set-Cookie value to the domain, path and secure attributes parsed from
	 * it. It is read from and written back to the session attribute COOKIE_ATTRIBUTE_LIST, and it
	 * decides which browser cookies are forwarded to the backend.
	 */
	private Hashtable<String,CookieAttribute> cookieAttributeList;

	/**
	 * Incremented in the constructor. The value before the increment becomes this instance's
	 * requestId, which tags its debug output.
	 */
	static int connectionCount;

	/**
	 * Starts at Integer.MAX_VALUE so that the first measured connection time always replaces it in
	 * Math.min.
	 */
	static long minConnectionTime = Integer.MAX_VALUE;

	static long maxConnectionTime;

	static long totalConnectionTime;

	/**
	 * Counts every request read by process, summed over all threads.
	 */
	static int requestCount;

	/**
	 * Starts at Integer.MAX_VALUE so that the first measured processing time replaces it.
	 */
	static long minProcessingTime = Integer.MAX_VALUE;

	static long maxProcessingTime;

	static long totalProcessingTime;

	private Socket socket;

	private OutputStream output;

	private VPSSession session;

	/**
	 * The request loop in process runs while this is true. handleRequest sets it to false when the
	 * backend answers with Connection: close.
	 */
	private boolean keepAlive = true;

	/**
	 * The fallback target when no context can be resolved. While null, initConnection treats the
	 * connection table as not yet built and rebuilds it from the session.
	 */
	private ConnectionInfo defaultConnection;

	/**
	 * The backend target of the request being handled. initConnection sets it, and handleRequest
	 * and processResponse read its context, host, port and protocol.
	 */
	private ConnectionInfo currentConnection;

	/**
	 * Maps a backend URL string to its context. The constructor's comparator orders it longest key
	 * first, so loops over it and replacements meet more specific hosts before shorter ones.
	 */
	private Map<String, String> hostMap;

	/**
	 * When true, processResponse replaces server names in every text/ response. It is set from the
	 * session's EXCHANGE_SERVER attribute when the table is rebuilt, or by a URI starting with
	 * /exchange/.
	 */
	private boolean isExchangeServer = false;

	/**
	 * Maps context to ConnectionInfo. It holds fresh copies of the session's server list entries,
	 * so the backend sockets belong to this thread, and closeAll closes each of them.
	 */
	HashMap<String, ConnectionInfo> connections;

	/**
	 * Debug thresholds used below: above 0 logs headers, 5 or more logs rewritten request bodies,
	 * 6 or more logs original HTML and 7 or more logs replaced HTML.
	 */
	private int debugLevel;

	/**
	 * True when TUNNEL_PROTOCOL is https. It decides whether process does a TLS handshake and
	 * whether Secure cookie attributes are kept.
	 */
	private boolean isSecure;

	private int requestId;

	/**
	 * Collects debug lines for the current request until dumpToFile writes them out.
	 */
	private DebugLog dump;

	/**
	 * Stores the accepted socket and reads the debug level and tunnel protocol once for the life
	 * of the thread. requestId takes the counter value before its increment, so the first instance
	 * gets 0.
	 */
	public HttpProcessor(ThreadGroup threadGroup, Socket socket) {
		super(threadGroup, "HttpProcessor");
		this.socket = socket;
		this.requestId = connectionCount++;
		debugLevel = DebugScheme.getHttpDebugLevel();
		dump = new DebugLog();
		this.isSecure = "https".equalsIgnoreCase(VPSConfig
				.getAttribute("TUNNEL_PROTOCOL"));
		// longest keys first, so that the most specific host matches first
		this.hostMap = new TreeMap<String, String>(new Comparator<String>() {

			public int compare(String o1, String o2) {
				if (o2.length() == o1.length()) {
					return o1.compareTo(o2);
				} else {
					return o2.length() - o1.length();
				}
			}

		});
	}

	/**
	 * Times the whole life of the connection, covering every keep-alive request, and folds the
	 * result into the static min, max and total.
	 */
	public void run() {
		long startTime = System.currentTimeMillis();
		process();
		long connectionTime = System.currentTimeMillis() - startTime;
		minConnectionTime = Math.min(minConnectionTime, connectionTime);
		maxConnectionTime = Math.max(maxConnectionTime, connectionTime);
		totalConnectionTime += connectionTime;
	}

	/**
	 * Runs the optional TLS handshake and then reads and handles requests until keepAlive turns
	 * false or an exception ends the loop. Each exception type is dumped only above its own debug
	 * threshold, and every exit path reaches closeAll in the finally block.
	 */
	public void process() {
		HttpRequest request = null;
		try {
			String principal = null;
			// The handshake and the cast to SSLSocket are skipped when SSL_SOCKET is OPENSSL. In
			// that case the principal stays null.
			if (isSecure
					&& !"OPENSSL".equals(VPSConfig.getAttribute("SSL_SOCKET"))) {
				SSLSocket sslSocket = (SSLSocket) socket;
				sslSocket.startHandshake();
				try {
					// The first certificate of the peer chain is the client's own, and its subject
					// DN becomes the principal. A client without a certificate raises
					// SSLPeerUnverifiedException, which is swallowed so the request proceeds with
					// a null principal.
					X509Certificate peerCert = (X509Certificate) sslSocket
							.getSession().getPeerCertificates()[0];
					principal = peerCert.getSubjectDN().getName();
				} catch (SSLPeerUnverifiedException e) {
				}
			}
			// Responses are buffered here and reach the client only when handleRequest or
			// initConnection calls flush.
			output = new BufferedOutputStream(socket.getOutputStream());
			while (this.keepAlive) {
				// A new HttpRequest reads the next request from the same socket stream. When the
				// client closes or idles, the read fails with an EOF, socket or timeout exception,
				// and that ends the loop.
				request = new HttpRequest(socket.getInputStream(),
						debugLevel > 0);
				request.setPrincipal(principal);
				requestCount++;
				long startTime = System.currentTimeMillis();
				if (debugLevel > 0) {
					dump.add(("======================== Request begin ============================ id: " + requestId)
							.getBytes());
				}
				// Must run before handleRequest, because it sets session and currentConnection. It
				// may itself write a redirect or error and throw HttpException, which ends the
				// connection.
				initConnection(request);
				// -- process request --
				handleRequest(request);
				// Records the access on the session and hands it to the session manager. The
				// request is cleared afterwards so that a later failure does not dump an already
				// finished request.
				this.session.access();
				request = null;
				VPSSessionManager.getInstance().sendSession(this.session);
				// --- end process request --------
				if (debugLevel > 0) {
					dump.dumpToFile(null);
				}

				long processingTime = System.currentTimeMillis() - startTime;
				minProcessingTime = Math.min(minProcessingTime, processingTime);
				maxProcessingTime = Math.max(maxProcessingTime, processingTime);
				totalProcessingTime += processingTime;
			}
		} catch (SSLPeerUnverifiedException e) {
			if (debugLevel > 6) {
				dump.add(("======================== Request begin ============================ id: " + requestId)
						.getBytes());
				if (request != null) {
					dump.add(request.getRawData());
				}
				dump.dumpToFile(e);
			}
		} catch (SocketException e) {
			if (debugLevel > 6) {
				dump.add(("======================== Request begin ============================ id: " + requestId)
						.getBytes());
				if (request != null) {
					dump.add(request.getRawData());
				}
				dump.dumpToFile(e);
			}
		} catch (SocketTimeoutException e) {
			if (debugLevel > 4) {
				dump.add(("======================== Request begin ============================ id: " + requestId)
						.getBytes());
				if (request != null) {
					dump.add(request.getRawData());
				}
				dump.dumpToFile(e);
			}
		} catch (EOFException e) {
			if (debugLevel > 6) {
				dump.add(("======================== Request begin ============================ id: " + requestId)
						.getBytes());
				if (request != null) {
					dump.add(request.getRawData());
				}
				dump.dumpToFile(e);
			}
		} catch (HttpException e) {
			if (debugLevel > 6) {
				dump.add(("======================== Skip HttpException  ============================ id: " + requestId)
						.getBytes());
			}
			dump.dumpToFile(e);
		} catch (Throwable e) {
			if (debugLevel > 4) {
				dump.add(("======================== Request begin ============================ id: " + requestId)
						.getBytes());
				if (request != null) {
					dump.add(request.getRawData());
				}
				dump.dumpToFile(e);
			}
		} finally {
			// clean up
			closeAll();
		}
	}

	/**
	 * Forwards one request to currentConnection and writes the rewritten reply to the client. The
	 * steps run in order: access lists, request line rewrite, optional body rewrite, header
	 * rewrite, backend send, response parse, header rewrite with cookie bookkeeping, extra headers
	 * and cookies, and finally the body. The body goes out either buffered, translated and
	 * possibly recompressed, or streamed directly from the backend.
	 */
	private void handleRequest(HttpRequest request) throws IOException,
			HttpException {
		String strUrl = "[hH][Tt][Tt][Pp][Ss]?://[^/]*"
				+ currentConnection.getContext();
		String serverBase = currentConnection.getProtocol() + "://"
				+ currentConnection.getHost();
		// The port is appended only when it is neither 80 nor 443, whatever the protocol.
		if (currentConnection.getPort() != 80
				&& currentConnection.getPort() != 443) {
			serverBase = serverBase + ":" + currentConnection.getPort();
		}
		// The backend base plus the request URI. It is used only for the prefix checks against the
		// black and white lists.
		String fullUrl = serverBase + request.getUri();
		ConnectionParam connParam = (ConnectionParam) this.session
				.getAttribute("SERVER_LIST");
		ArrayList blackList = connParam.getBlackList();
		ArrayList whiteList = connParam.getWhiteList();
		// A prefix match on any blacklisted entry gets a 403 response, and the HttpException then
		// closes the connection through process.
		for (Iterator iterator = blackList.iterator(); iterator.hasNext();) {
			String forbidden = (String) iterator.next();
			if (fullUrl.startsWith(forbidden)) {
				output.write("HTTP/1.1 403 Forbidden\r\n\r\n".getBytes("ISO-8859-1"));
				output.write("Access Denied.\r\n".getBytes("ISO-8859-1"));
				throw new HttpException("URL blocked.");
			}
		}
		// An empty whitelist allows everything. Otherwise at least one entry must be a prefix of
		// fullUrl.
		if (!whiteList.isEmpty()) {
			boolean allow = false;
			for (Iterator iterator = whiteList.iterator(); iterator.hasNext();) {
				String forbidden = (String) iterator.next();
				if (fullUrl.startsWith(forbidden)) {
					allow = true;
					break;
				}
			}
			if (!allow) {
				output.write("HTTP/1.1 403 Forbidden\r\n\r\n".getBytes("ISO-8859-1"));
				output.write("Access Denied.\r\n".getBytes("ISO-8859-1"));
				throw new HttpException("URL blocked.");
			}
		}
		request.setContext(currentConnection.getContext());

		// ==================== Preparing ================================

		ByteArrayOutputStream requestHeader = new ByteArrayOutputStream();

		String requestLine = request.getRequestLine();
		// The register servlet gets its original request line, with the client's host name
		// appended as an IPAddress parameter, and the version forced to HTTP/1.0.
		if (request.getOriginalRequestLine().startsWith(
				"/rap/servlet/RegisterServlet")) {
			requestLine = request.getOriginalRequestLine()
					+ "&IPAddress="
					+ ((InetSocketAddress) socket.getRemoteSocketAddress())
							.getHostName() + " HTTP/1.0";
		}

		// Turns proxy URLs in the query into backend URLs using the strUrl regex.
		String processedRequestLine = requestLine.replaceAll(strUrl, serverBase);

		// Converts through byteArrayValue, which keeps only the low byte of each character.
		byte[] requestLineBytes = byteArrayValue(request.getMethod() + " "
				+ processedRequestLine);
		requestHeader.write(requestLineBytes);

		requestHeader.write(CRLF);

		// destInfo is the backend URL plus its initial URI. It is used for access logging and to
		// skip logging for the local system server.
		String destInfo = currentConnection.getUrlString()
				+ currentConnection.getInitialUri();
		String userId = (String) this.session.getAttribute("RAP_USER");
		// Access is logged only for sessions with RAP_USER set and when the destination is not the
		// local system server. The session is re-fetched with create=true before REMOTE_IP is read
		// from it.
		if (userId != null && userId != ""
				&& !"http://localhost:8805/".equals(destInfo)) {
			this.session = VPSSessionManager.getInstance().getSession(request,
					true);
			String ip = (String) this.session.getAttribute("REMOTE_IP");
			String destPage = request.getOriginalRequestLine();
			// A request line starting with "/A9" has its first 27 characters, the length of a
			// context, removed so that the log shows the backend path.
			if (destPage.startsWith("/A9")) {
				destPage = destPage.substring(27);
			}
			destPage = request.getMethod() + " " + destPage;
			AppLogger.logRecord(userId, destInfo, ip, destPage);
			AppLogger.setUsersRecordToFile(userId + " from remote IP (" + ip
					+ ") to destination server (" + destInfo
					+ ") accesses page: " + destPage);
		}

		if (debugLevel > 0) {
			dump.add("=============================================================".getBytes());
			dump.add(("web Server:" + destInfo).getBytes());
			dump.add(byteArrayValue("Original Request Line: "
					+ request.getMethod() + " "
					+ request.getOriginalRequestLine()));
			dump.add("======================== Request header ============================".getBytes());
			dump.add(requestLineBytes);
		}

		// ========================== request handler
		// =================================
		CustomHandler requestHandler = CustomHandler.getRequestHandler(request
				.getOriginalRequestLine(), request.getContentType(),
				currentConnection.getUrlString(), isSecure);
		if (requestHandler != null
				|| (debugLevel >= 1 && requestHandler != null)) {
			dump.add("========== Using customer request handler ==========".getBytes());
		}
		// While requestData.buf stays null, the body is streamed to the backend after the headers.
		// Once buf is set, the buffered body is sent instead, and the Content-Length and
		// Transfer-Encoding headers are recomputed from it.
		RequestData requestData = new RequestData(request);
		if (!request.isGet()) {
			String contentType = request.getContentType();
			// This body holds a URL-encoded proxy URL. The text from the first "http" to the end
			// of the context, without its leading slash, is replaced by the encoded backend base,
			// with dots escaped as %2e. For example, host "h.b" on port 8080 gives
			// "http%3a%2f%2fh%2eb%3a8080".
			if ("application/x-vermeer-urlencoded".equals(contentType)) {
				String requestStr = new String(request.getRequestData(), "ISO-8859-1");
				int pos1 = requestStr.indexOf("http");
				if (pos1 >= 0) {
					// The leading slash is dropped because in the encoded body the slash before
					// the context appears as %2f, not "/".
					String str = currentConnection.getContext().substring(1);
					int pos2 = requestStr.indexOf(str, pos1);
					if (pos2 >= 0) {
						String newServerBase = currentConnection.getProtocol()
								+ "%3a%2f%2f"
								+ URLEncoder.encode(currentConnection.getHost(),
										"ISO-8859-1").replaceAll("\\.", "%2e");
						if (currentConnection.getPort() != 80
								&& currentConnection.getPort() != 443) {
							newServerBase += "%3a" + currentConnection.getPort();
						}
						requestStr = requestStr.substring(0, pos1) + newServerBase
								+ requestStr.substring(pos2 + str.length());
					}
				}

				// The buffer is set for this content type even when no replacement happened, so
				// the body is always sent from memory.
				requestData.buf = requestStr.getBytes("ISO-8859-1");
				if (debugLevel >= 5) {
					dump.add("======================== Original request data ===========================".getBytes());
					dump.add(requestStr.getBytes("ISO-8859-1"));
					dump.add("======================== Replaced request data ===========================".getBytes());
					dump.add(requestData.buf);
				}
			} else {
				// Only text/xml (a case-insensitive prefix) and form-urlencoded bodies are
				// rewritten. Any other body keeps a null buffer and is streamed unchanged.
				boolean doProcess = false;
				if (contentType != null) {
					doProcess = contentType.toLowerCase().startsWith("text/xml")
							|| contentType
									.equalsIgnoreCase("application/x-www-form-urlencoded");
				}

				if (doProcess) {
					String requestStr = new String(request.getRequestData(),
							"ISO-8859-1");
					requestStr = requestStr.replaceAll(strUrl, serverBase);
					requestData.buf = requestStr.getBytes("ISO-8859-1");
					if (debugLevel >= 5) {
						dump.add("======================== Original request data ===========================".getBytes());
						dump.add(requestStr.getBytes("ISO-8859-1"));
						dump.add("======================== Replaced request data ===========================".getBytes());
						dump.add(requestData.buf);
					}
				}
			}
		}

		// a browser that sends no Accept-Encoding gets no compressed body
		boolean serverNoGzip = request.getHeader("Accept-Encoding") == null;
		// serverNoGzip also becomes true below when the client's Accept-Encoding lists neither
		// gzip nor deflate. It decides whether translated response bodies are recompressed.
		ArrayList headers = request.getHttpHeaders();
		String originalHostHeader = null;
		boolean hasCookie = false;
		// Each client header is written to requestHeader, possibly rewritten. A continue skips
		// writing it.
		for (int headerIdx = 0; headerIdx < headers.size(); headerIdx++) {
			RequestHeader header = (RequestHeader) headers.get(headerIdx);
			String name = new String(header.name, 0, header.nameEnd);

			String value = new String(header.value, 0, header.valueEnd);
			// Host is replaced by the backend host, plus a port other than 80 or 443. The original
			// value is kept to build the public base for rewriting the response.
			if ("host".equalsIgnoreCase(name)) {
				originalHostHeader = value;
				value = currentConnection.getHost();
				if (currentConnection.getPort() != 80
						&& currentConnection.getPort() != 443) {
					value += ":" + currentConnection.getPort();
				}
			} else if ("destination".equalsIgnoreCase(name)
					|| "referer".equalsIgnoreCase(name)) {
				int pos = value.indexOf(CONTEXT_PREFIX);
				if (pos >= 0) {
					int pos1 = value.indexOf('/', pos + 1);
					String context = null;
					if (pos1 > 0) {
						context = value.substring(pos, pos1);
					} else {
						context = value.substring(pos);
					}
					ConnectionInfo conn = connections
							.get(context);
					if (conn != null) {
						String newServerBase = conn.getProtocol() + "://"
								+ conn.getHost();
						if (conn.getPort() != 80 && conn.getPort() != 443) {
							newServerBase += ":" + conn.getPort();
						}
						if (pos1 > 0) {
							value = newServerBase + value.substring(pos1);
						}
					}
				}
			} else if ("Transfer-Encoding".equalsIgnoreCase(name)
					&& requestData.buf != null) {
				// Applies when the body was buffered. If the client sent no Content-Length,
				// Transfer-Encoding is replaced by a Content-Length equal to the buffer length. If
				// it did, the Transfer-Encoding header falls through and is forwarded as it is.
				if (debugLevel >= 1) {
					dump.add((name + ": " + value + "(Original value)").getBytes("ISO-8859-1"));
				}
				if (request.getHeader("Content-Length") == null) {
					String newValue;
					if (requestData == null) {
						newValue = "0";
					} else {
						newValue = "" + requestData.buf.length;
					}
					requestHeader.write(("Content-Length: " + newValue).getBytes("ISO-8859-1"));
					requestHeader.write(CRLF);
					if (debugLevel >= 1) {
						dump.add(("Content-Length: " + newValue)
								.getBytes("ISO-8859-1"));
					}
					continue;
				}
			} else if ("cookie".equalsIgnoreCase(name)) {
				// Rebuilds the Cookie header. The session cookie is replaced by the proxy session
				// id plus context, but only for system requests. Cookies prefixed with the current
				// context lose that prefix, and system-context cookies are dropped. Any other
				// cookie survives only through the request handler's cookie actions.
				if (debugLevel >= 1) {
					dump.add(byteArrayValue(name + ": " + value + "(Original value)"));
				}
				String[] cookies = value.split(";");
				StringBuffer sb = new StringBuffer();
				for (int cookieIdx = 0; cookieIdx < cookies.length; cookieIdx++) {
					// The session cookie is recognised by its name anywhere in the pair. For
					// tunneled requests it is not forwarded at all.
					int pos = cookies[cookieIdx].indexOf("HELM$ESSIONID");
					if (pos >= 0) {
						if (request.getOriginalRequestLine().startsWith("/rap")
								|| request.getOriginalRequestLine()
										.startsWith(SYSTEM_CONTEXT)) {
							if (sb.length() > 0) {
								sb.append("; ");
							}
							sb.append("HELM$ESSIONID").append("=").append(
									this.session.getId());
							// The context is appended directly after the id, in the same form as
							// the session cookie set on the response.
							sb.append(currentConnection.getContext());
						}
					} else {
						cookies[cookieIdx] = cookies[cookieIdx].trim();
						String context = currentConnection.getContext();
						// The browser stores backend cookies as context plus name, added when
						// Set-Cookie is rewritten below. Stripping the context here restores the
						// backend's own name.
						if (cookies[cookieIdx].startsWith(context)) {
							if (sb.length() > 0) {
								sb.append("; ");
							}
							cookies[cookieIdx] = cookies[cookieIdx]
									.substring(context.length());
							sb.append(cookies[cookieIdx]);
						} else if (cookies[cookieIdx]
								.startsWith(SYSTEM_CONTEXT)) {
							// do nothing
						} else if (requestHandler != null
								&& requestHandler.getHeaderAction(name
										.toLowerCase()) != null) {
							// Without handler actions for "cookie", a cookie that matched none of
							// the branches above is dropped.
							ArrayList actions = requestHandler
									.getHeaderAction(name.toLowerCase());
							for (int actionIdx = 0; actionIdx < actions.size(); actionIdx++) {
								CustomHandler.Action action = (CustomHandler.Action) actions
										.get(actionIdx);
								// DO_NOTHING keeps the cookie unless its name, the text before
								// '=', already occurs anywhere in the rebuilt header. A cookie
								// starting with CONTEXT_PREFIX first has its 27-character context
								// removed.
								if (action.actionType == CustomHandler.Action.DO_NOTHING) {
									if (sb.length() > 0) {
										sb.append("; ");
									}
									String key = cookies[cookieIdx];
									int eq1 = cookies[cookieIdx].indexOf("=");
									if (eq1 > 0) {
										key = cookies[cookieIdx].substring(0,
												eq1);
									}
									boolean duplicated = sb.indexOf(key) >= 0;
									if (!duplicated) {
										if (cookies[cookieIdx]
												.startsWith(CONTEXT_PREFIX)) {
											cookies[cookieIdx] = cookies[cookieIdx]
													.substring(27);
											sb.append(cookies[cookieIdx]);
										} else {
											sb.append(cookies[cookieIdx]);
										}
									}
								} else {

									if (sb.length() > 0) {
										sb.append("; ");
									}
									String key = cookies[cookieIdx];
									int eq1 = cookies[cookieIdx].indexOf("=");
									if (eq1 > 0) {
										key = cookies[cookieIdx].substring(0,
												eq1);
									}
									boolean duplicated = sb.indexOf(key) >= 0;
									if (!duplicated) {
										// REPLACE_STR swaps a literal text. The quote and
										// quoteReplacement calls make any regex metacharacters in
										// replaceFrom and replaceTo count literally.
										if (action.actionType == CustomHandler.Action.REPLACE_STR) {
											String replaceWith = Matcher
													.quoteReplacement(action.replaceTo);
											String replacePattern = Pattern
													.quote(action.replaceFrom);
											cookies[cookieIdx] = cookies[cookieIdx]
													.replaceAll(replacePattern,
															replaceWith);
										}
										// The session is fetched again without create, and the
										// cookie attribute table stored by earlier Set-Cookie
										// processing is read from it.
										this.session = VPSSessionManager
												.getInstance().getSession(
														request, false);
										cookieAttributeList = (Hashtable<String, CookieAttribute>) this.session.getAttribute("COOKIE_ATTRIBUTE_LIST");
										VPSUtility.urlReplace(request
												.getQueryString());
										String hostValue = currentConnection
												.getHost();
										// The cookie is kept unless a stored attribute entry for
										// it shows a domain mismatch or a secure flag that differs
										// from the backend protocol's.
										boolean appendCookie = true;
										boolean isSetSecure = true;
										if (!cookies[cookieIdx]
												.startsWith(CONTEXT_PREFIX)) {
											// plain cookie: check it against the
											// stored cookie attributes
											if (cookieAttributeList != null) {
												Enumeration keyEnum = cookieAttributeList
														.keys();
												while (keyEnum
														.hasMoreElements()) {
													String pair = (String) keyEnum
															.nextElement();
													// Attribute keys are full rewritten Set-Cookie
													// values, so a plain name=value pair found inside a
													// key identifies the attributes recorded for that
													// cookie.
													if (pair
															.indexOf(cookies[cookieIdx]) >= 0) {
														CookieAttribute attr = cookieAttributeList
																.get(pair);
														String domain1 = attr
																.getDomain();
														String domain2 = attr
																.getDomain();
														boolean cookieSecure = attr
																.isSecure();
														// A leading-dot domain is also tried without its
														// dot, as domain2. Both forms are matched against
														// the backend host by substring.
														if (domain1 != null
																&& domain1
																		.startsWith(".")) {
															domain2 = domain1
																	.substring(1);
														}
														boolean domainMatched = false;
														boolean domainMatched2 = false;
														if (domain1 != null
																&& hostValue
																		.indexOf(domain1) >= 0) {
															hostValue = hostValue
																	+ ".";
															if (hostValue
																	.indexOf(domain1) >= 0) {
																domainMatched = true;
															}
														}
														if (domain2 != null
																&& hostValue
																		.indexOf(domain2) >= 0) {
															hostValue = hostValue
																	+ ".";
															if (hostValue
																	.indexOf(domain2) >= 0) {
																domainMatched2 = true;
															}
														}
														// The secure flag recorded for the cookie must equal
														// whether the backend connection uses a secure
														// protocol. Otherwise the cookie is not appended.
														isSetSecure = (currentConnection
																.isSecureProtocol() == cookieSecure);
														// The cookie is rejected when either non-empty
														// domain form failed to match the host.
														if ((domain1 != null
																&& !"".equals(domain1) && !domainMatched)
																|| (domain2 != null
																		&& !"".equals(domain2) && !domainMatched2)) {
															appendCookie = false;
														}
													}
												}
											}
											if (appendCookie && isSetSecure) {
												sb.append(cookies[cookieIdx]);
											}
										} else {
											// cookie with a context prefix: match it
											// against the backend address in the
											// query string
											String rawQueryString = VPSUtility
													.urlReplace(request
															.getQueryString());
											String queryString = URLDecoder
													.decode(rawQueryString,
															"UTF-8");
											int originAddrPos = -1;
											if (queryString != null) {
												originAddrPos = queryString
														.indexOf("=http");
											}
											String originAddr = "";
											String originAddrSuffix = "";
											if (originAddrPos >= 0) {
												if (originAddrPos >= 0) {
													originAddr = queryString
															.substring(originAddrPos + 1);
													originAddrSuffix = queryString
															.substring(originAddrPos + 1);
												}
												int startPosition = originAddr
														.indexOf("&");
												if (startPosition >= 0) {
													originAddr = originAddr
															.substring(0,
																	startPosition);
												}
												if (originAddr
														.charAt(originAddr
																.length() - 1) == '/') {
													originAddr = originAddr
															.substring(
																	0,
																	originAddr
																			.length() - 1);
												} else {
													originAddrSuffix += "/";
												}
												String originSuffixContext = CONTEXT_PREFIX
														+ VPSUtility.myCrypto(
																100,
																originAddrSuffix,
																"tunneling", 20);
												String originContext = CONTEXT_PREFIX
														+ VPSUtility.myCrypto(
																100,
																originAddr,
																"tunneling", 20);
												// The attribute check runs only when the cookie
												// contains one of the two derived contexts and an
												// attribute table exists. Otherwise the flags stay
												// true and the cookie is kept.
												if (((cookies[cookieIdx]
														.indexOf(originContext) >= 0) || (cookies[cookieIdx]
														.indexOf(originSuffixContext) >= 0))
														&& cookieAttributeList != null) {
													Enumeration keyEnum = cookieAttributeList
															.keys();
													while (keyEnum
															.hasMoreElements()) {
														String pair = (String) keyEnum
																.nextElement();
														if (pair
																.indexOf(cookies[cookieIdx]) >= 0) {
															CookieAttribute attr = cookieAttributeList
																	.get(pair);
															String domain1 = attr
																	.getDomain();
															String domain2 = attr
																	.getDomain();
															boolean cookieSecure = attr
																	.isSecure();
															if (domain1 != null
																	&& domain1
																			.startsWith(".")) {
																domain2 = domain1
																		.substring(1);
															}
															boolean domainMatched = false;
															boolean domainMatched2 = false;
															if (domain1 != null && hostValue
																	.indexOf(domain1) >= 0) {
																hostValue = hostValue
																		+ ".";
																if (hostValue
																		.indexOf(domain1) >= 0) {
																	domainMatched = true;
																}
															}
															if (domain2 != null && hostValue
																	.indexOf(domain2) >= 0) {
																hostValue = hostValue
																		+ ".";
																if (hostValue
																		.indexOf(domain2) >= 0) {
																	domainMatched2 = true;
																}
															}
															isSetSecure = (currentConnection
																	.isSecureProtocol() == cookieSecure);
															if ((domain1 != null
																	&& !"".equals(domain1) && !domainMatched)
																	|| (domain2 != null && !domainMatched2)) {
																appendCookie = false;
															}
														}
													}
												}
											}
											// A kept cookie loses its 27-character context prefix
											// before being appended, and is appended only when the
											// secure flags agreed.
											if (appendCookie) {
												cookies[cookieIdx] = cookies[cookieIdx]
														.substring(27);
												if (isSetSecure) {
													sb.append(cookies[cookieIdx]);
												}
											}
											// After a rejection, the flags are reset and the plain
											// attribute check is run again. On success the prefix
											// is again stripped and the cookie appended.
											if (!appendCookie) {
												appendCookie = true;
												isSetSecure = true;
												if (cookieAttributeList != null) {
													Enumeration keyEnum = cookieAttributeList
															.keys();
													while (keyEnum
															.hasMoreElements()) {
														String pair = (String) keyEnum
																.nextElement();
														if (pair
																.indexOf(cookies[cookieIdx]) >= 0) {
															CookieAttribute attr = cookieAttributeList
																	.get(pair);
															String domain1 = attr
																	.getDomain();
															String domain2 = attr
																	.getDomain();
															boolean cookieSecure = attr
																	.isSecure();
															if (domain1 != null
																	&& domain1
																			.startsWith(".")) {
																domain2 = domain1
																		.substring(1);
															}
															boolean domainMatched = false;
															boolean domainMatched2 = false;
															if (domain1 != null && hostValue
																	.indexOf(domain1) >= 0) {
																hostValue = hostValue
																		+ ".";
																if (hostValue
																		.indexOf(domain1) >= 0) {
																	domainMatched = true;
																}
															}
															if (domain2 != null
																	&& hostValue
																			.indexOf(domain2) >= 0) {
																hostValue = hostValue
																		+ ".";
																if (hostValue
																		.indexOf(domain2) >= 0) {
																	domainMatched2 = true;
																}
															}
															isSetSecure = (currentConnection
																	.isSecureProtocol() == cookieSecure);
															if ((domain1 != null
																	&& !"".equals(domain1) && !domainMatched)
																	|| (domain2 != null
																			&& !"".equals(domain2) && !domainMatched2)) {
																appendCookie = false;
															}
														}
													}
												}
												if (appendCookie) {
													cookies[cookieIdx] = cookies[cookieIdx]
															.substring(27);
													if (isSetSecure) {
														sb.append(cookies[cookieIdx]);
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
				// A Cookie header left empty after filtering is omitted entirely. hasCookie
				// records that one was written.
				value = sb.toString();
				if (value.length() == 0) {
					continue;
				}
				hasCookie = true;
			} else if ("Content-Length".equalsIgnoreCase(name)
					&& requestData.buf != null) {
				// The rewritten body may differ in size from the original, so Content-Length is
				// set to the buffer length. For example, a 120-byte form that grows to 135 bytes
				// is sent with "Content-Length: 135".
				if (debugLevel >= 1) {
					dump.add(byteArrayValue(name + ": " + value + "(Original value)"));
				}
				value = "" + requestData.buf.length;
			} else if ("Accept-Encoding".equalsIgnoreCase(name)) {
				// Accept-Encoding is never forwarded to the backend. It only decides serverNoGzip.
				if (value.indexOf("gzip") < 0 && value.indexOf("deflate") < 0) {
					serverNoGzip = true;
				}
				continue;
			}
			requestHeader.write(byteArrayValue(name + ": " + value));
			requestHeader.write(CRLF);
			if (debugLevel >= 1) {
				dump.add(byteArrayValue(name + ": " + value));
			}
		}

		// System requests always carry the proxy session cookie, so it is added when no Cookie
		// header survived the loop.
		if (!hasCookie
				&& (request.getOriginalRequestLine().startsWith("/rap") || request
						.getOriginalRequestLine().startsWith(SYSTEM_CONTEXT))) {
			requestHeader.write(byteArrayValue("Cookie: "
					+ "HELM$ESSIONID" + "=" + this.session.getId()
					+ currentConnection.getContext()));
			requestHeader.write(CRLF);
		}

		// The empty line ends the header block.
		requestHeader.write(CRLF);
		requestHeader.close();

		// =====================================================
		// Connect to destination server
		boolean newConn = false;
		// A fresh backend socket is requested when the handler demands one, or when the
		// broken-pipe option is on and a non-GET body of positive length is about to be streamed.
		if (((requestHandler != null && requestHandler.isNewConnection()) || (CustomHandler
				.isHackBrokenPipe()
				&& requestData.buf == null && !request.isGet() && request.getContentLength() > 0))) {
			newConn = true;
			if (debugLevel >= 0) {
				dump.add("create new socket".getBytes());
			}
		}
		// getSocket returns null when no backend connection can be made. The client then gets a
		// 403 and the connection ends through HttpException.
		Socket socket2 = currentConnection.getSocket(dump, newConn);
		if (socket2 == null) {
			output.write("HTTP/1.1 403 Forbidden\r\n\r\n".getBytes("ISO-8859-1"));
			output.write("Internal web server may not available! Please try later.\r\n".getBytes("ISO-8859-1"));
			throw new HttpException(
					"Can't connect to target web server: "
							+ currentConnection.getUrlString());
		}
		InputStream input2 = socket2.getInputStream();
		// Bytes already waiting on a reused backend socket are discarded so they are not read as
		// part of this response.
		if (input2.available() > 0) {
			input2.skip(input2.available());
		}
		OutputStream output2 = socket2.getOutputStream();

		// =====================================================
		// send the request to the destination server
		output2.write(requestHeader.toByteArray());

		// A buffered body is written in one piece. Otherwise a non-GET body is piped from the
		// client stream, and a GET sends no body.
		if (requestData.buf != null) {
			output2.write(requestData.buf);
		} else {
			if (!request.isGet()) {
				// direct pipe request input to web server
				InputStream input = request.getInputStream();

				OutputStream realOutput = output2;
				// A chunked client body is re-chunked toward the backend. The headers are flushed
				// first, and the chunked stream is finished after the transfer.
				if (input instanceof ChunkedInputStream) {
					realOutput = new ChunkedOutputStream(output2);
					output2.flush();
				}
				if (debugLevel >= 0) {
					dump.add(("=============== Transfer request directly to web server ============= " + new Date())
							.getBytes());
					dump.add(("begin: " + System.currentTimeMillis()).getBytes());
				}
				IoHelper.transferData(input, realOutput, 1024);
				if (realOutput instanceof ChunkedOutputStream) {
					((ChunkedOutputStream) realOutput).finish();
				}
				if (debugLevel >= 0) {
					dump.add(("=============== Transfer request to web server finished ============= " + new Date())
							.getBytes());
				}
			}
		}

		output2.flush();

		// ========================= get general response headers
		// =================================
		HttpResponse httpResponse = new HttpResponse(socket2, debugLevel > 0);
		// HttpResponse reads the backend's status line and headers from socket2.
		ResponseHeader[] responseHeaders = httpResponse.getResponseHeaders();

		if (debugLevel > 0) {
			dump.add("======================== Response begin ===========================".getBytes());
			dump.add(httpResponse.getResponseLine().getBytes("ISO-8859-1"));
			dump.add(("response header size:" + responseHeaders.length)
					.getBytes("ISO-8859-1"));
		}
		// serverBase2 is the proxy's public address as the client used it, taken from the original
		// Host header, or the local address and port when there was none. Response rewriting maps
		// backend URLs onto this base.
		String serverBase2 = "";
		if (originalHostHeader != null) {
			serverBase2 = VPSConfig.getAttribute("TUNNEL_PROTOCOL") + "://"
					+ originalHostHeader;
		} else {
			serverBase2 = VPSConfig.getAttribute("TUNNEL_PROTOCOL") + "://"
					+ socket.getLocalAddress().getHostName() + ":"
					+ socket.getLocalPort();
		}
		ResponseData responseData = processResponse(httpResponse, serverBase2,
				currentConnection.getContext(), request.getUri(), request
						.getOriginalRequestLine(), serverNoGzip);

		output.write(httpResponse.getResponseLine().getBytes("ISO-8859-1"));
		output.write(CRLF);

		// When the backend sent an uncompressed body that the proxy translated, and the client
		// accepts compression, the body will be gzipped below. Content-Encoding is therefore added
		// here, and Vary is added unless it is exactly Accept-Encoding already.
		if ("clear".equalsIgnoreCase(getZipType(httpResponse))
				&& responseData.needTranslate && !serverNoGzip) {
			if (httpResponse.getResponseHeader("Vary") == null
					|| !"Accept-Encoding"
							.equalsIgnoreCase(httpResponse
									.getResponseHeader("Vary").getValue())) {
				output.write("Vary: Accept-Encoding".getBytes("ISO-8859-1"));
				output.write(CRLF);
			}
			output.write("Content-Encoding: gzip".getBytes("ISO-8859-1"));
			output.write(CRLF);
		}

		// Transfer-Encoding is never passed to the client. Every other header is written after
		// possible rewriting.
		for (int i = 0; i < responseHeaders.length; i++) {
			String name = responseHeaders[i].getName();
			String value = responseHeaders[i].getValue();
			if ("Transfer-Encoding".equalsIgnoreCase(name)) {
				// the Transfer-Encoding header itself is not passed on
				if (debugLevel >= 1) {
					dump.add((name + ": " + value + "(Original value)").getBytes("ISO-8859-1"));
				}
				// When the backend sent no Content-Length, one is computed from the final body. If
				// it will be compressed, it is compressed once here only to learn its length, and
				// compressed again when the body is written. For example, a 5000-byte body that
				// deflates to 1200 bytes is sent with "Content-Length: 1200".
				if (httpResponse.getResponseHeader("Content-Length") == null) {

					String newValue;
					if (responseData.buf == null) {
						newValue = "0";
					} else {
						if (!serverNoGzip) {
							if ("deflate".equalsIgnoreCase(getZipType(httpResponse))) {
								ByteArrayInputStream inBuffer = new ByteArrayInputStream(responseData.buf);
								byte[] compressed = VPSUtility.zip(inBuffer, false);
								newValue = "" + compressed.length;
							} else {
								ByteArrayInputStream inBuffer = new ByteArrayInputStream(responseData.buf);
								byte[] compressed = VPSUtility.zip(inBuffer, true);
								newValue = "" + compressed.length;
							}
						} else {
							newValue = "" + responseData.buf.length;
						}
					}
					output.write(("Content-Length: " + newValue).getBytes("ISO-8859-1"));
					output.write(CRLF);
					if (debugLevel >= 1) {
						dump.add(("Content-Length: " + newValue)
								.getBytes("ISO-8859-1"));
					}
					continue;
				}
			} else {
				// The header is still forwarded, but the request loop in process stops after this
				// request.
				if ("Connection".equalsIgnoreCase(name)
						&& "close".equalsIgnoreCase(value)) {
					// the statement below controls whether keep connection to be
					// alive or not after the request has been processed.
					keepAlive = false;
				} else if ("Set-Cookie".equalsIgnoreCase(name)) {
					// =================== Cookie =================================
					if (debugLevel >= 1) {
						dump.add((name + ": " + value + "(Original value)")
								.getBytes("ISO-8859-1"));
					}
					// Parses domain, path and secure from Set-Cookie, then removes Domain, forces
					// Path to "/", drops Secure on a plain tunnel and prefixes the name with the
					// context. The attributes are recorded under the final value.
					String domain = null;
					String path = null;
					String secure = null;
					// attrIndex + 7 skips "domain=". settingIndex + 22 skips the 21-character
					// CLIENT_DOMAIN_SETTING name plus one more character. The setting is checked
					// second, so it wins when both occur.
					int attrIndex = value.toLowerCase().lastIndexOf("domain=");
					int settingIndex = value.lastIndexOf(
							"CLIENT_DOMAIN_SETTING");
					if (attrIndex >= 0) {
						int pos = value.indexOf(";", attrIndex);
						if (pos >= 0) {
							domain = value.substring(attrIndex + 7, pos);
						} else {
							domain = value.substring(attrIndex + 7);
						}
						domain.trim();
					}
					if (settingIndex >= 0) {
						int pos = value.indexOf(";", settingIndex);
						if (pos >= 0) {
							domain = value.substring(settingIndex + 22, pos);
						} else {
							domain = value.substring(settingIndex + 22);
						}
						domain.trim();
					}
					if (debugLevel >= 1) {
						dump.add(("Domain : " + domain + ("(parse from cookie)"))
								.getBytes("ISO-8859-1"));

					}

					attrIndex = value.toLowerCase().lastIndexOf("path=");
					settingIndex = value.lastIndexOf(
							"CLIENT_PATH_SETTING");

					// The path variable receives the whole cookie text with the path value
					// replaced by "/". For example, "a=1; path=/app; HttpOnly" gives "a=1; path=/;
					// HttpOnly". The CLIENT_PATH_SETTING form uses + 20 for its 19-character name
					// plus one character.
					if (attrIndex >= 0) {
						int pos = value.indexOf(";", attrIndex);
						if (pos > 0) {
							path = value.substring(0, attrIndex + 5) + "/"
									+ value.substring(pos);
						} else {
							path = value.substring(0, attrIndex + 5) + "/";
						}
					}
					if (settingIndex >= 0) {
						int pos = value.indexOf(";", settingIndex);
						if (pos > 0) {
							path = value.substring(0, settingIndex + 20) + "/"
									+ value.substring(pos);
						} else {
							path = value.substring(0, settingIndex + 20) + "/";
						}
					}
					// "secure" found anywhere, ignoring case, is recorded as "secure" only when a
					// ';' precedes it and the tunnel is https, and as "" otherwise.
					int securePos = value.toLowerCase().indexOf("secure");
					if (securePos >= 0) {
						if (value.lastIndexOf(";", securePos) >= 0 && isSecure) {
							secure = "secure";
						} else {
							secure = "";
						}
					}
					// Removes the Domain attribute from the ';' before it up to the next ';'. For
					// example, "a=1; Domain=.b.com; Path=/x" becomes "a=1; Path=/x".
					attrIndex = value.toLowerCase().lastIndexOf("domain=");
					if (attrIndex > 0) {
						int pos1 = value.lastIndexOf(";", attrIndex);
						if (pos1 > 0) {
							int pos2 = value.indexOf(";", attrIndex);
							if (pos2 > 0) {
								value = value.substring(0, pos1)
										+ value.substring(pos2);
							} else {
								value = value.substring(0, pos1);
							}
						} else {
							int pos2 = value.indexOf(";", attrIndex);
							if (pos2 > 0) {
								value = value.substring(0, attrIndex)
										+ value.substring(pos2 + 1);
							} else {

								value = value.substring(0, attrIndex);
							}
						}
					}
					// The Path value is forced to "/", so the browser sends the cookie for every
					// path, including all context paths.
					attrIndex = value.toLowerCase().lastIndexOf("path=");
					if (attrIndex > 0) {
						int pos = value.indexOf(";", attrIndex);
						if (pos > 0) {
							value = value.substring(0, attrIndex + 5) + "/"
									+ value.substring(pos);
						} else {
							value = value.substring(0, attrIndex + 5) + "/";
						}
					}
					// On a plain tunnel, the text from the ';' before the first "secure" through
					// that word is cut, and any remaining "; Secure" is removed.
					if (!isSecure) {
						attrIndex = value.toLowerCase().indexOf("secure");
						if (attrIndex > 0) {
							int pos2 = value.lastIndexOf(";", attrIndex);
							if (pos2 > 0) {
								value = value.substring(0, pos2)
										+ value.substring(attrIndex + 6);
							}
						}
						value = value.replaceAll("; Secure", "");
					}

					// Prefixing the name with the context keeps each backend's cookies apart in
					// the browser. The Cookie rewrite above strips the prefix again.
					if (value.indexOf("HELM$ESSIONID") < 0) {
						value = currentConnection.getContext() + value;
					}
					CookieAttribute cookieAttribute = new CookieAttribute(domain,
							path, secure);
					// The table is created when the session has none and is stored back after each
					// Set-Cookie, keyed by the final rewritten value.
					cookieAttributeList = (Hashtable<String, CookieAttribute>) session
							.getAttribute("COOKIE_ATTRIBUTE_LIST");
					if (null == cookieAttributeList) {
						cookieAttributeList = new Hashtable<String, CookieAttribute>();
					}
					cookieAttributeList.put(value, cookieAttribute);
					session.setAttribute("COOKIE_ATTRIBUTE_LIST",
							cookieAttributeList);
				} else if (responseData.needTranslate
						&& "Content-Length".equalsIgnoreCase(name)) {
					if (debugLevel >= 1) {
						dump.add((name + ": " + value + "(Original value)")
								.getBytes("ISO-8859-1"));
					}
					// A translated body changes size, so Content-Length is recomputed exactly as
					// in the Transfer-Encoding case, including the trial compression.
					if (responseData.buf == null) {
						value = "0";
					} else {
						if (!serverNoGzip) {
							if ("deflate".equalsIgnoreCase(getZipType(httpResponse))) {
								ByteArrayInputStream inBuffer = new ByteArrayInputStream(
										responseData.buf);
								byte[] compressed = VPSUtility.zip(inBuffer, false);
								value = "" + compressed.length;
							} else {
								ByteArrayInputStream inBuffer = new ByteArrayInputStream(
										responseData.buf);
								byte[] compressed = VPSUtility.zip(inBuffer, true);
								value = "" + compressed.length;
							}
						} else {
							value = "" + responseData.buf.length;
						}
					}
				} else if ("Location".equalsIgnoreCase(name)
						|| "Content-Location".equalsIgnoreCase(name)
						|| "Content-Base".equalsIgnoreCase(name)) {
					// need to change the URI

					if (debugLevel >= 1) {
						dump.add((name + ": " + value + "(Original value)")
								.getBytes("ISO-8859-1"));
					}

					// Location-type values are unescaped first, and their absolute URLs may use
					// plain "://" or backslash-escaped separators, which are tried in turn.
					value = VPSUtility.unescapeJava(value);

					// Here "Y" or "true" both enable the option, while parseResponse accepts only
					// "true".
					boolean discoverServer = "Y".equals(VPSConfig
							.getAttribute("AUTODISCOVER_SERVER"))
							|| "true".equals(VPSConfig.getAttribute("AUTODISCOVER_SERVER"));
					boolean autoLinks = "Y".equals(VPSConfig.getAttribute("AUTOLINKS"))
							|| "true".equals(VPSConfig.getAttribute("AUTOLINKS"));
					if (value.toLowerCase().trim().startsWith("http")) {
						int pos1 = value.indexOf("://");
						int pos2 = value.indexOf(":\\/\\/");
						int pos3 = value.indexOf(":\\\\\\/\\\\\\/");
						if (pos1 > 0 || pos2 > 0 || pos3 > 0) {
							String remoteServerName = "";
							if (pos1 > 0) {
								remoteServerName = VPSUtility.getServerName(value,
										pos1, 3, "");
							} else if (pos2 > 0) {
								remoteServerName = VPSUtility.getServerName(value,
										pos2, 5, "\\");
							} else {
								remoteServerName = VPSUtility.getServerName(value,
										pos3, 9, "\\\\\\");
							}
							String remoteServerName1 = remoteServerName
									.toLowerCase();
							boolean matched = false;
							// loop through the host map
							for (Map.Entry<String, String> entry : hostMap
									.entrySet()) {
								String key = entry.getKey();
								if (remoteServerName1.equals(key.toLowerCase())) {
									String value1 = value.substring(key.length());
									if (!value1.startsWith("/")) {
										value1 = "/" + value1;
									}
									value = entry.getValue() + value1;
									matched = true;
									break;
								}
							}
							// The condition holds whenever discoverServer or autoLinks is set. An
							// unknown server then gets a new context, registered in hostMap, in
							// connections and in the session's server list.
							if (!matched && (discoverServer
									|| (autoLinks && !discoverServer))) {
								String context2 = "/A92304"
										+ VPSUtility.myCrypto(100,
												remoteServerName, "tunneling", 20);
								// create connection to remote server
								hostMap.put(remoteServerName, context2);
								ConnectionInfo discoveredConn = new ConnectionInfo(
										context2, remoteServerName);
								connections.put(context2, discoveredConn);
								String nextUri = value
										.substring(remoteServerName.length());
								if (!nextUri.startsWith("/")
										&& !nextUri.startsWith("\\/")
										&& !nextUri.startsWith("\\\\/")
										&& !nextUri.startsWith("\\\\\\/")
										&& !"".equals(nextUri)) {
									nextUri = "/" + nextUri;
								}
								if (nextUri.startsWith("//")) {
									nextUri = nextUri.substring(1);
								}
								if (nextUri.startsWith("\\/")) {
									if (nextUri.length() <= 2) {
										nextUri = nextUri.substring(2);
									} else {
										nextUri = nextUri.substring(1);
									}
									if (nextUri.endsWith("\\")) {
										nextUri = nextUri.substring(0, nextUri
												.lastIndexOf("\\"));
									}
								}
								if (nextUri.startsWith("\\\\\\/")
										&& nextUri.endsWith("\\")) {
									nextUri = nextUri.substring(0, nextUri
											.lastIndexOf("\\"));
								}
								nextUri = nextUri.replace("\\", "");
								// A remainder that already begins with a context is left as it is.
								if (!nextUri.startsWith(CONTEXT_PREFIX)) {
									value = context2 + nextUri;
								}
								ArrayList list = connParam.getServerList();
								// The discovered connection is added to the session's list unless
								// the list already contains it, so later requests on other sockets
								// can route to it.
								if (!list.contains(discoveredConn)) {
									list.add(discoveredConn);
								}
							}
						}
					} else {
						// A value starting with "/" is relative to the backend, so the current
						// context is put in front. Other relative forms pass unchanged.
						if (value.startsWith("/")) {
							value = (currentConnection.getContext() + value);
						}
					}
				}
				output.write((name + ": " + value).getBytes("ISO-8859-1"));
				output.write(CRLF);
			}
			if (debugLevel >= 1) {
				dump.add((name + ": " + value).getBytes("ISO-8859-1"));
			}
		}
		// Requests marked as a first link get headers that forbid caching the response.
		if (request.getOriginalRequestLine().indexOf("webServerLink=firstLink") >= 0) {
			output.write("Pragma: no-cache".getBytes("ISO-8859-1"));
			output.write(CRLF);
			output
					.write("Cache-Control: no-store, no-cache, must-revalidate"
							.getBytes("ISO-8859-1"));
			output.write(CRLF);
			output.write("Expires: 0".getBytes("ISO-8859-1"));
			output.write(CRLF);
		}
		// At the system login page, every browser cookie other than the session cookie and
		// system-context cookies is expired with an empty value, Path=/ and expires=0.
		if (request.getOriginalRequestLine().startsWith(
				"/A9230433434201835366066374/rap/jsp/AppLogin")) {
			RequestHeader header = request.getHeader("Cookie");
			if (header != null) {
				String[] cookies = new String(header.value, 0, header.valueEnd)
						.split(";");
				for (int cookieIdx = 0; cookieIdx < cookies.length; cookieIdx++) {
					cookies[cookieIdx] = cookies[cookieIdx].trim();
					int pos1 = cookies[cookieIdx].indexOf("HELM$ESSIONID");
					if (pos1 < 0 && !cookies[cookieIdx].startsWith(SYSTEM_CONTEXT)) {
						int pos2 = cookies[cookieIdx].indexOf("=");
						if (pos2 > 0) {
							cookies[cookieIdx] = cookies[cookieIdx].substring(0,
									pos2);
							output.write(("Set-Cookie: " + cookies[cookieIdx]
									+ "=; Path=/; expires=0").getBytes());
							output.write(CRLF);
							if (debugLevel >= 1) {
								dump.add(("Set-Cookie: " + cookies[cookieIdx]
										+ "=; Path=/; expires=0").getBytes());
							}
						}
					}
				}
			}
		}
		// -- put the session cookie back to the browser, except for the
		// register servlet
		if (!request.getOriginalRequestLine().startsWith(
				"/rap/servlet/RegisterServlet")) {
			// The session cookie, id plus context, is set again on every response except those
			// from the register servlet.
			output.write(("Set-Cookie: " + "HELM$ESSIONID" + "="
							+ this.session.getId() + currentConnection.getContext() + "; Path=/")
					.getBytes("ISO-8859-1"));
			output.write(CRLF);
		}
		// ====================== Message ============================
		output.write(CRLF);
		// A translated body is buffered. It is compressed when the client accepts compression,
		// with deflate if the backend used deflate and gzip otherwise, matching the
		// Content-Encoding chosen above.
		if (responseData.needTranslate) {
			if (responseData.buf != null) {
				if (!serverNoGzip) {
					// compress data
					ByteArrayInputStream inBuffer = new ByteArrayInputStream(
							responseData.buf);
					// -- handling gzip pages
					if ("deflate".equalsIgnoreCase(getZipType(httpResponse))) {
						responseData.buf = VPSUtility.zip(inBuffer, false);
					} else {
						responseData.buf = VPSUtility.zip(inBuffer, true);
					}
				}
				output.write(responseData.buf);
				output.write(CRLF);
			}
		} else {
			// An untranslated body is copied directly from the backend stream to the client.
			if (responseData.is != null) {
				if (debugLevel >= 0) {
					dump.add("=============== Transfer response directly to browser =============".getBytes());
				}
				IoHelper.transferData(responseData.is, output);
				if (debugLevel >= 0) {
					dump.add("=============== Transfer response to browser finished =============".getBytes());
				}
			}
		}
		// ====================== End Message ============================

		output.flush();
		// When the response requires the socket to close, both sockets are closed. The next read
		// in process then fails and ends the loop.
		if (httpResponse.needCloseSocket()) {
			try {
				output.close();
			} catch (IOException e) {
			}
			try {
				socket.close();
			} catch (IOException e) {
			}
			try {
				socket2.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Resolves the connection like initConnection, but reads the configured servers from the
	 * database into the static serverMap instead of from the session's server list. System
	 * requests take the same local-connection path as initConnection.
	 */
	private void initConnectionForTest(HttpRequest request) throws IOException,
			HttpException {
		InetSocketAddress remoteAddress = (InetSocketAddress) socket
				.getRemoteSocketAddress();
		String ip = VPSUtility
				.getIPString(remoteAddress.getAddress().getAddress());
		if (!request.getOriginalRequestLine().startsWith("/rap")
				&& !request.getOriginalRequestLine().startsWith(SYSTEM_CONTEXT)) {
			String context = request.getContext();
			// Built on first use under a lock on the class. Each server from getServers(0, 100,
			// "'WWW'") contributes its main URL and any further URLs listed in EXTRA_INFO
			// separated by CRLF, each with its own generated context. Exceptions are swallowed,
			// which can leave the map partly filled.
			if (serverMap == null) {
				synchronized (this.getClass()) {
					serverMap = new HashMap<String, ConnMap>();
					// -- create map, get config info and put in map
					try {
						ArrayList serverList = DbHelper.getInstance().getServers(0, 100,
								"'WWW'");
						for (int i = 0; i < serverList.size(); i++) {
							ServerInfo serverInfo = (ServerInfo) serverList
									.get(i);
							String url = serverInfo.get(ServerInfo.SERVER_URL).trim();
							String url1Str = serverInfo.get(ServerInfo.EXTRA_INFO);
							String serverName = serverInfo.get(ServerInfo.SERVER_TYPE);
							String destinInServer = CONTEXT_PREFIX
									+ VPSUtility
											.myCrypto(100, url, "tunneling", 20);

							ArrayList connections = new ArrayList();
							// construct connection
							ConnectionInfo mainConnection = new ConnectionInfo(
									destinInServer, url);
							connections.add(mainConnection);
							if (url1Str != null) {
								String[] urls = url1Str.split("\r\n");
								for (int cnt = 0; cnt < urls.length; cnt++) {
									String url2 = urls[cnt].trim();
									if (url2.length() == 0) {
										continue;
									}
									String subContext = CONTEXT_PREFIX
											+ VPSUtility.myCrypto(100, url2,
													"tunneling", 20);
									ConnectionInfo conn = new ConnectionInfo(
											subContext, url2);
									connections.add(conn);
								}
							}
							// sort connections by length (longest at the top)
							Collections.sort(connections,
									new Comparator<ConnectionInfo>() {
										// Sorts the connection list by URL length, longest first,
										// so the more specific URLs come first.
										public int compare(ConnectionInfo o1,
												ConnectionInfo o2) {
											String s1 = o1.getUrlString();
											String s2 = o2.getUrlString();
											return (s1.length() > s2.length()) ? -1
													: 1;
										}
									});
							// put connection to map
							ConnMap convInfo = new ConnMap(connections,
									mainConnection, serverName);
							serverMap.put(destinInServer, convInfo);
						}
					} catch (Exception e) {
					}
				}
			}
			// On the first request on this socket, the context comes from the path or the cookie.
			// A missing context, or the system context, gets a redirect to the system index page,
			// and the connection ends.
			if (defaultConnection == null) {
				if (context == null) {
					context = request.getContextInCookie();
					if (context == null
							|| SYSTEM_CONTEXT.equals(context)) {
						output.write("HTTP/1.1 302 Moved Temporarily\r\n"
								.getBytes("ISO-8859-1"));
						output.write("Server: Apache-Coyote/1.1\r\n".getBytes("ISO-8859-1"));
						output.write("Set-Cookie: 1\r\n".getBytes("ISO-8859-1"));
						output.write("Connection: Closed\r\n".getBytes("ISO-8859-1"));
						output.write("Location: /A9230433434201835366066374/rap/index.jsp\r\n\r\n".getBytes("ISO-8859-1"));
						output.write("Invalid Session!\r\n".getBytes("ISO-8859-1"));
						output.flush();
						throw new HttpException(
								"Invalid Session, redirect to /rap!");
					}
				}
				// init current Connection
				ConnMap connMap = serverMap.get(context);
				// The connection table is rebuilt from fresh copies of the configured connections,
				// and hostMap is refilled to match.
				this.connections = new HashMap<String, ConnectionInfo>();
				hostMap.clear();
				for (Iterator iterator = connMap.conns.iterator(); iterator
						.hasNext();) {
					ConnectionInfo conn = (ConnectionInfo) iterator.next();
					ConnectionInfo newConn = new ConnectionInfo(conn
							.getContext(), conn.getUrlString());
					this.connections.put(newConn.getContext(), newConn);
					hostMap.put(newConn.getUrlString(), newConn.getContext());
				}

				this.defaultConnection = this.connections.get(context);

				this.session = VPSSessionManager.getInstance().getSession(
						request, true);
				// An unknown context requested at "/" is redirected the same way.
				if (this.defaultConnection == null
						&& request.getUri().equals("/")) {
					output.write("HTTP/1.1 302 Moved Temporarily\r\n"
							.getBytes("ISO-8859-1"));
					output.write("Server: Apache-Coyote/1.1\r\n".getBytes("ISO-8859-1"));
					output.write("Set-Cookie: 1\r\n".getBytes("ISO-8859-1"));
					output.write("Connection: Closed\r\n".getBytes("ISO-8859-1"));
					output.write("Location: /A9230433434201835366066374/rap/index.jsp\r\n\r\n".getBytes("ISO-8859-1"));
					output.write("Invalid Session!\r\n".getBytes("ISO-8859-1"));
					output.flush();
					throw new HttpException(
							"Invalid Session, user send request to /!");
				}
			}
			// find connection
			currentConnection = null;
			if (context != null) {
				currentConnection = this.connections
						.get(context);
			} else {
				String context2 = request.getContextInCookie();
				if (context2 != null) {
					currentConnection = this.connections
							.get(context2);
					if (debugLevel > 0) {
						dump
								.add(("======================== get context from cookie: " + context2)
										.getBytes());
					}
				}
			}
			if (currentConnection == null) {
				currentConnection = defaultConnection;
			}
			if (debugLevel > 0) {
				dump.add(("======================== connectionId: " + currentConnection
						.getConnectionId()).getBytes());
			}
			return;
		}
		// =============== request to the system context =======================
		if (currentConnection != null
				&& !SYSTEM_CONTEXT.equals(currentConnection.getContext())) {
			currentConnection.close();
			currentConnection = null;
		}
		if (currentConnection == null) {
			// init current Connection
			this.connections = new HashMap<String, ConnectionInfo>();
			hostMap.clear();
			currentConnection = new ConnectionInfo(SYSTEM_CONTEXT,
					"http://localhost:8805");
			this.connections.put(SYSTEM_CONTEXT, currentConnection);
			hostMap.put(currentConnection.getUrlString(),
					currentConnection.getContext());
			this.defaultConnection = currentConnection;
		}
		this.session = VPSSessionManager.getInstance().getSession(request, true);
		ArrayList l = new ArrayList();
		l.add(currentConnection);
		// connParam object doesn't exist
		if ((ConnectionParam) this.session.getAttribute("SERVER_LIST") == null) {
			ConnectionParam connParam = new ConnectionParam(l);
			this.session.setAttribute("SERVER_LIST", connParam);
		}
		this.session.setAttribute("DEFAULT_SERVER", SYSTEM_CONTEXT);
		this.session.setAttribute("REMOTE_IP", ip);
		this.session.setAttribute("CLIENT_PRINCIPAL", request
				.getPrincipal());
	}

	/**
	 * Routes a request to its target. A tunneled request either hands its session over through the
	 * command parameter with a redirect, or gets its connection table built from the session and
	 * its target picked by context. A request for "/rap" or the system context is bound to the
	 * local system connection and a system session.
	 */
	private void initConnection(HttpRequest request) throws IOException,
			HttpException {
		InetSocketAddress remoteAddress = (InetSocketAddress) socket
				.getRemoteSocketAddress();
		String ip = VPSUtility
				.getIPString(remoteAddress.getAddress().getAddress());
		if (!request.getOriginalRequestLine().startsWith("/rap")
				&& !request.getOriginalRequestLine().startsWith(SYSTEM_CONTEXT)) {
			// -- request to a tunneled web server
			// -- init sessionID, currentConnection and set HTTP cookies
			String sessionID = request.getParameter("ZALDAVEX_CMD");
			String destUrl = null;
			if (sessionID != null) {
				this.session = VPSSessionManager.getInstance().findSession(
						sessionID);
				if (null == this.session) {
					this.session = VPSSessionManager.getInstance().getSession(
							request);
				}
				// Existing backend connections are closed and the table is dropped, so the next
				// request rebuilds it from the newly chosen session.
				if (defaultConnection != null) {
					for (ConnectionInfo conn : this.connections.values()) {
						conn.close();
					}
					this.connections.clear();
					defaultConnection = null;
				}
				destUrl = (String) this.session.getAttribute("DEFAULT_SERVER");
				output.write("HTTP/1.1 302 Moved Temporarily\r\n".getBytes("ISO-8859-1"));
				output.write(("Set-Cookie: "+"HELM$ESSIONID"+"=" + this.session.getId() + destUrl + "; Path=/")
						.getBytes("ISO-8859-1"));
				output.write(CRLF);
				// The Location is the request line cut one character before the parameter name,
				// which drops its '?' or '&'. For example, "/ctx/page?NAME=..." with the name at
				// index 10 gives "/ctx/page".
				String destUrl2 = request.getOriginalRequestLine();
				int pos = destUrl2.indexOf("ZALDAVEX_CMD");
				if (pos > 0) {
					destUrl2 = destUrl2.substring(0, pos - 1);
				}
				output.write(("Location: " + destUrl2).getBytes("ISO-8859-1"));
				output.write(CRLF);
				output.write(CRLF);
				output.write("Content moved!\r\n".getBytes("ISO-8859-1"));
				output.flush();
				if (debugLevel >= 1) {
					dump.add("======================== Response begin ===========================".getBytes());
					dump.add(("Location: " + destUrl2).getBytes("ISO-8859-1"));
				}
				// The redirect is complete, so HttpException ends this connection and the browser
				// reconnects with the new cookie.
				throw new HttpException("Content moved! of " + destUrl2);
			}
			ArrayList serverList = null;
			// On the first tunneled request on this socket, the table is built from the session's
			// SERVER_LIST and DEFAULT_SERVER.
			if (defaultConnection == null) {
				this.session = VPSSessionManager.getInstance()
						.getSession(request);
				ConnectionParam connParam = (ConnectionParam) this.session
						.getAttribute("SERVER_LIST");
				// a new session (no valid id) has no server list yet
				serverList = connParam == null ? null : connParam.getServerList();
				destUrl = (String) this.session.getAttribute("DEFAULT_SERVER");

				isExchangeServer = (this.session.getAttribute("EXCHANGE_SERVER") != null);
				// A missing server list or default means the session expired or the id was
				// invalid. A request for "/" gets a redirect to the system index, and any other
				// request gets a 403.
				if (serverList == null || destUrl == null) {
					// session time out or invalid id
					if (request.getUri().equals("/")) {
						output.write("HTTP/1.1 302 Moved Temporarily\r\n"
								.getBytes("ISO-8859-1"));
						output.write("Server: Apache-Coyote/1.1\r\n".getBytes("ISO-8859-1"));
						output.write("Set-Cookie: 1\r\n".getBytes("ISO-8859-1"));
						output.write("Connection: Closed\r\n".getBytes("ISO-8859-1"));
						output.write("Location: /A9230433434201835366066374/rap/index.jsp\r\n\r\n".getBytes("ISO-8859-1"));
						output.write("Invalid Session!\r\n".getBytes("ISO-8859-1"));
						if (debugLevel > 0) {
							dump.add("assume user redirect to /"
									.getBytes("ISO-8859-1"));
						}
					} else {
						output.write("HTTP/1.1 403 Forbidden\r\n\r\n".getBytes("ISO-8859-1"));
						output.write("Session timeout!\r\n".getBytes("ISO-8859-1"));
					}
					output.flush();
					throw new HttpException(
							"Invalid Session, session time out!");
				} else if (SYSTEM_CONTEXT.equalsIgnoreCase(destUrl)
						&& request.getUri().equals("/")) {
					output.write("HTTP/1.1 302 Moved Temporarily\r\n".getBytes("ISO-8859-1"));
					output.write("Server: Apache-Coyote/1.1\r\n".getBytes("ISO-8859-1"));
					output.write("Set-Cookie: 1\r\n".getBytes("ISO-8859-1"));
					output.write("Connection: Closed\r\n".getBytes("ISO-8859-1"));
					output.write("Location: /A9230433434201835366066374/rap/index.jsp\r\n\r\n".getBytes("ISO-8859-1"));
					output.write("Invalid Session!\r\n".getBytes("ISO-8859-1"));
					if (debugLevel > 0) {
						dump.add("redirect to /rap".getBytes("ISO-8859-1"));
					}
					output.flush();
					throw new HttpException(
							"Invalid Session, session time out!");
				}
				// Fresh copies of the session's connections give this thread its own backend
				// sockets. hostMap is refilled to match.
				this.connections = new HashMap<String, ConnectionInfo>();
				hostMap.clear();
				for (int i = 0; i < serverList.size(); i++) {
					ConnectionInfo conn1 = (ConnectionInfo) serverList.get(i);
					ConnectionInfo conn = new ConnectionInfo(conn1.getContext(),
							conn1.getUrlString());
					this.connections.put(conn.getContext(), conn);
					hostMap.put(conn.getUrlString(), conn.getContext());
				}
				this.defaultConnection = this.connections
						.get(destUrl);
			}
			// find connection
			currentConnection = null;
			String context = request.getContext();
			if (context != null) {
				currentConnection = this.connections
						.get(context);
				// serverList is non-null only when the table was built during this request. A
				// match is then also added to the session's server list and to hostMap.
				if (currentConnection != null && serverList != null) {
					// add current connection into session server list
					serverList.add(currentConnection);
					hostMap.put(currentConnection.getUrlString(),
							currentConnection.getContext());
				}
				// An unknown context is looked up in another session found by client IP, RAP_USER
				// and context. A found session replaces this one, and the table is rebuilt from
				// it. If none is found, currentConnection stays null and the request gets a 403
				// below.
				if (currentConnection == null) {
					// look for another session of this client's user that knows the
					// context
					this.session = VPSSessionManager.getInstance()
							.findSession(ip, (String) this.session.getAttribute("RAP_USER"), context);
					if (this.session != null) {
						ConnectionParam connParam = (ConnectionParam) this.session
								.getAttribute("SERVER_LIST");
						serverList = connParam.getServerList();
						destUrl = (String) this.session
								.getAttribute("DEFAULT_SERVER");
						isExchangeServer = (this.session
								.getAttribute("EXCHANGE_SERVER") != null);
						this.connections = new HashMap<String, ConnectionInfo>();
						hostMap.clear();
						for (int i = 0; i < serverList.size(); i++) {
							ConnectionInfo conn1 = (ConnectionInfo) serverList
									.get(i);
							ConnectionInfo conn = new ConnectionInfo(conn1
									.getContext(), conn1.getUrlString());
							this.connections.put(conn.getContext(), conn);
							hostMap.put(conn.getUrlString(), conn.getContext());
						}

						currentConnection = this.connections
								.get(context);
						this.defaultConnection = this.connections
								.get(destUrl);
						if (debugLevel > 0) {
							dump
									.add(("Find session from VPSSession list: " + context)
											.getBytes("ISO-8859-1"));
						}
					} else {
						if (debugLevel > 0) {
							dump.add(("context is missing: " + context)
									.getBytes("ISO-8859-1"));
						}
					}
				}
			} else {

				// /IMESView requests go to a connection on port 81, the first one met in the
				// HashMap's iteration order. Without one they fall back to the default.
				if (request.getUri().startsWith("/IMESView")) {
					if (debugLevel > 0) {
						dump
								.add("======================== get request ============================"
										.getBytes());
					}
					for (Iterator iterator = connections.values().iterator(); iterator
							.hasNext();) {
						ConnectionInfo c = (ConnectionInfo) iterator.next();
						if (c.getPort() == 81) {
							currentConnection = c;
							if (debugLevel > 0) {
								dump
										.add("======================== using 81 port ============================"
												.getBytes());
							}
							break;
						}
					}
				} else {
					// Without a path context, the context is taken from the Referer text between
					// CONTEXT_PREFIX and the next '/', then from the cookie.
					RequestHeader referer = request.getHeader("referer");
					if (referer != null) {
						String refer = new String(referer.value, 0,
								referer.valueEnd);
						int pos = refer.indexOf(CONTEXT_PREFIX);
						if (pos >= 0) {
							int pos1 = refer.indexOf('/', pos + 1);
							// -- split context (depend on / or //)
							if (pos1 > 0) {
								context = refer
										.substring(pos, pos1);
							} else {
								context = refer.substring(pos);
							}
							if (debugLevel > 0) {
								dump
										.add(("======================== get context from referer: " + context)
												.getBytes());
							}
							// -- end split
						}
					}

					if (context != null) {
						currentConnection = this.connections
								.get(context);
					} else {
						String context2 = request.getContextInCookie();
						if (debugLevel > 0) {
							dump
									.add(("======================== get context from cookie: " + context2)
											.getBytes());
						}
						if (context2 != null) {
							currentConnection = this.connections
									.get(context2);
						}
					}
				}
				if (currentConnection == null) {
					currentConnection = defaultConnection;
				}
			}
			// No target could be resolved, so the client gets a 403 and the connection ends.
			if (currentConnection == null) {
				output.write("HTTP/1.1 403 Forbidden\r\n\r\n".getBytes("ISO-8859-1"));
				output.write("Session is invalid!\r\n".getBytes("ISO-8859-1"));
				output.flush();
				throw new HttpException(
						"Invalid Session, no connection available!");
			} else {
				// -- add possible exchange server as default exchange server
				if (request.getUri().startsWith("/exchange/")) {
					dump.add(("Assume this is exchange server:" + currentConnection
							.getUrlString()+"\r\n").getBytes("ISO-8859-1"));
					isExchangeServer = true;
				}
			}
			if (debugLevel > 0) {
				dump.add(("======================== connectionId: " + currentConnection
						.getConnectionId()).getBytes());
			}
		} else {
			// request to /rap or the system context
			if (request.getOriginalRequestLine().equals(
					"/A9230433434201835366066374/rap/index.jsp")
					&& request.getHeader("Cookie") == null
					&& this.session != null && currentConnection != null) {
				return;
			}
			// A tunneled current connection is closed before the local system connection takes its
			// place.
			if (currentConnection != null
					&& !SYSTEM_CONTEXT.equals(currentConnection.getContext())) {
				currentConnection.close();
				currentConnection = null;
			}
			if (currentConnection == null) {
				// init current Connection
				this.connections = new HashMap<String, ConnectionInfo>();
				hostMap.clear();
				currentConnection = new ConnectionInfo(SYSTEM_CONTEXT,
						"http://localhost:8805");
				this.connections.put(SYSTEM_CONTEXT, currentConnection);
				hostMap.put(currentConnection.getUrlString(),
						currentConnection.getContext());
				this.defaultConnection = currentConnection;
			}

			// -- init session section
			this.session = VPSSessionManager.getInstance().getSession(request,
					true);
			// When this session's default server is a tunneled one, the user's system session is
			// looked up by IP and RAP_USER. A new session is created when none exists.
			if (null != this.session.getAttribute("DEFAULT_SERVER")
					&& !SYSTEM_CONTEXT.equals(this.session
							.getAttribute("DEFAULT_SERVER"))) {
				this.session = VPSSessionManager.getInstance()
						.findDefaultSession(ip, (String) this.session.getAttribute("RAP_USER"), SYSTEM_CONTEXT);
				if (null == this.session) {
					this.session = VPSSessionManager.getInstance().getSession(
							null, true);
				}
			}
			// A session without DEFAULT_SERVER is set up as a system session, with the local
			// connection as its server list, the system context as its default, and the client's
			// IP and principal.
			if (null == this.session.getAttribute("DEFAULT_SERVER")) {
				ArrayList l = new ArrayList();
				l.add(currentConnection);
				// connParam object doesn't exist
				if ((ConnectionParam) this.session.getAttribute("SERVER_LIST") == null) {
					ConnectionParam connParam = new ConnectionParam(l);
					this.session.setAttribute("SERVER_LIST", connParam);
				}
				this.session.setAttribute("DEFAULT_SERVER", SYSTEM_CONTEXT);
				this.session.setAttribute("REMOTE_IP", ip);
				this.session.setAttribute("CLIENT_PRINCIPAL", request
						.getPrincipal());
			}

			// -- end session

		}
	}

	/**
	 * Decides how the backend body is rewritten. A skip-content handler returns it untouched.
	 * Exchange mode or a replace-all handler replaces every known host through replaceAllTag.
	 * JavaScript and XML outside /rap/js get regex rewriting. HTML goes through parseResponse,
	 * before or after the handler's own action depending on its parse type.
	 */
	private ResponseData processResponse(HttpResponse response,
			String serverBase, String context, String destinationInServer,
			String destination, boolean serverNoGzip) throws IOException,
			HttpException {

		CustomHandler handler = CustomHandler.getResponseHandler(
				destinationInServer, response.getContentType(),
				currentConnection.getHost(), isSecure);
		if (debugLevel >= 1 && handler != null) {
			dump.add("========== Using customer response handler ==========".getBytes());
		}
		if (handler != null && handler.isSkipContent()) {
			// Returns before any rewriting, so the body is passed on as the backend sent it.
			return new ResponseData(response, true, getZipType(response),serverNoGzip);
		}

		ResponseData responseData = new ResponseData(response, false,
				getZipType(response), serverNoGzip);
		boolean replaceAll = false;
		// currently we will replace all server name string in javascript
		if (isExchangeServer
				&& response.getContentType() != null
				&& response.getContentType().toLowerCase().startsWith("text/")) {
			if (debugLevel > 0) {
				dump.add("======================== exchange mode ============================".getBytes());
			}
			replaceAll = true;
		} else if (!(destinationInServer.toLowerCase().endsWith(".js")
				|| (response.getContentType() != null && (response
						.getContentType().toLowerCase().indexOf("javascript") >= 0 || response
						.getContentType().toLowerCase().indexOf("text/xml") >= 0)))) {
			if (handler != null && handler.isReplaceAll()) {
				replaceAll = true;
			}
		} else {
			if (!destinationInServer.toLowerCase().startsWith("/rap/js")) {
				// The body is decoded and re-encoded with the response charset, and needTranslate
				// makes handleRequest send the rewritten buffer.
				String body = new String(responseData.buf, response
						.getContentCharSet());
				// Matches quoted paths, domain= and path= assignments, absolute http and https
				// URLs including backslash-escaped and percent-encoded forms, array pushes
				// mentioning domain, url(...) values, protocol-conditional URL expressions and
				// document.domain. replaceMatchResult rewrites each match using hostMap and the
				// context.
				Pattern p = Pattern
						.compile(
								"([\"']\\\\*/)[^>]\\w.*?[\"']|([\"' ;,.][Dd][Oo][Mm][Aa][Ii][Nn] *=[^=])|([\"' ;,.][Pp][Aa][Tt][Hh] *=[^=])|([\"' ;,\\\\t][Hh][Tt][Tt][Pp][Ss]:\\\\*/\\\\*/)\\w[^'\";+:]*\\.\\w[^'\";+:]*?[\"' ,\t]|([\"' ;,\\\\t][Hh][Tt][Tt][Pp]:\\\\*/\\\\*/)\\w[^'\";+:]*\\.\\w[^'\";+:]*?[\"' ,\t]|([\"' ;,\\\\t][Hh][Tt][Tt][Pp][Ss]%3A%2F%2F)\\w[^'\";+:]*\\.\\w[^'\";+:]*?[\"' ,\t]|([\"' ;,\\\\t][Hh][Tt][Tt][Pp]%3A%2F%2F)\\w[^'\";+:]*\\.\\w[^'\";+:]*?[\"' ,\t]|\\.[Pp][Uu][Ss][Hh]\\(\\[['\"][^;]*[Dd][Oo][Mm][Aa][Ii][Nn][^;]*['\"]\\, *['\"].*\\..*['\"]\\]\\)|url\\([^;]*\\.[^;]*\\)|\\([\"']https?:[\"'] *== *document\\.location\\.protocol *\\? *([\"']https?:\\\\*/\\\\*/)\\w*[^.]*[\"'] *: *([\"']https?:\\\\*/\\\\*/)\\w*[^.]*['\"]\\) *\\+[ \t\n\r'\"]*[^\"';+:]*\\.\\w[^'\";+:]*?[\"']|([\"' ;,.]document\\.[Dd][Oo][Mm][Aa][Ii][Nn])",
								Pattern.CASE_INSENSITIVE);
				body = VPSUtility.replaceMatchResult(body, context, p, hostMap,
						session, connections, currentConnection.getProtocol());
				responseData.needTranslate = true;
				responseData.buf = body.getBytes(response.getContentCharSet());
			}
		}
		if (replaceAll) {
			// In replace-all mode, the handler's action runs first and the host replacement
			// second.
			if (handler != null) {
				handler.doAction(responseData, serverBase, context,
						currentConnection, hostMap, session, connections,response
						.getContentCharSet());
			}
			replaceAllTag(response, serverBase, responseData, context);
			return responseData;
		}
		// ========================== response handler
		// =================================
		if (handler == null) {
			// Bodies declared larger than 10,000,000 bytes are returned without parsing.
			if (response.getContentLength() > 10000000) {
				if (debugLevel > 0) {
					dump.add("======================== the file is too big ============================".getBytes());
				}
				return responseData;
			}
			if (debugLevel >= 6) {
				// create a file to dump data
				String debugPage = DebugScheme.getDebugPage();
				if (debugPage != null && destinationInServer != null
						&& destinationInServer.indexOf(debugPage) >= 0) {
					try {
						FileOutputStream debugFile = new FileOutputStream(
								new StringBuffer()
										.append(
												System.getProperty("catalina.home"))
										.append(File.separator).append("logs")
										.append(File.separator).append(
												debugPage).toString());
						debugFile.write(response.getResponseBody());
						debugFile.close();
					} catch (Exception e) {
						e.printStackTrace();
					}

					dump.add(("=========== ContentEncoding: " + response
							.getContentEncoding()
							+ ", serverBase: " + serverBase + ", context: "
							+ context + ", uri: " + destinationInServer + " ============")
							.getBytes());
					for (Map.Entry<String, String> entry : hostMap.entrySet()) {
						dump.add(("Key: " + entry.getKey() + ", Value: "
								+ entry.getValue()).getBytes());
					}

					dump.add("===========  =========".getBytes());
				}
				if (response.getContentType() != null
						&& response.getContentType().toLowerCase().startsWith(
								"text/css")) {
					dump.add("======================== Original CSS ============================".getBytes());
					dump.add(response.getResponseBody());
				}
			}
			return parseResponse(responseData, response, serverBase, context,
					destinationInServer);
		}
		else {
			// PRE_PARSE parses first and falls through into the default branch, which runs the
			// handler action. POST_PARSE runs the action and then parses. Any other parse type
			// only runs the action.
			switch (handler.getParseType()) {
			case CustomHandler.PRE_PARSE:
				responseData = parseResponse(responseData, response, serverBase,
						context, destinationInServer);
			default:
				// do action
				handler.doAction(responseData, serverBase, context,
						currentConnection, hostMap, session, connections,response
						.getContentCharSet());
				break;
			case CustomHandler.POST_PARSE:
				handler.doAction(responseData, serverBase, context,
						currentConnection, hostMap, session, connections,response
						.getContentCharSet());
				responseData = parseResponse(responseData, response, serverBase,
						context, destinationInServer);
				break;
			// ==================== end response handler
			// =================================
			}

			// ===================================== start debug section
			// =================================
			if (debugLevel >= 6 && context.indexOf(SYSTEM_CONTEXT) < 0) {
				dump.add("======================== Original HTML ============================".getBytes());
				dump.add(responseData.origBuf);
			}
			if (debugLevel >= 7 && context.indexOf(SYSTEM_CONTEXT) < 0) {
				dump.add("======================== Replaced HTML ============================".getBytes());
				dump.add(responseData.buf);
			}
			// ===================================== end debug section
			// =================================
			return responseData;
		}
	}

	/**
	 * Rewrites HTML bodies longer than two bytes with UrlModifyingVisitor and registers any
	 * servers the visitor discovered. Other bodies come back untouched. A parsing failure falls
	 * back to plain host replacement through replaceAllTag.
	 */
	private ResponseData parseResponse(ResponseData responseData,
			HttpResponse response, String serverBase, String context,
			String destinationInServer) {
		if (responseData.buf == null || responseData.buf.length <= 2
				|| response.getContentType() == null
				|| !response.getContentType().toLowerCase().startsWith(
						"text/html")) {
			return responseData;
		}
		responseData.needTranslate = true;
		String encoding = response.getContentCharSet();
		// UTF-16 byte order mark
		if ((responseData.buf[0]==(byte)0xFF && responseData.buf[1]==(byte)0xFE) 
				||(responseData.buf[0]==(byte)0xFE && responseData.buf[1]==(byte)0xFF)) {
			encoding="UTF-16";
		}
		try {
			boolean discoverServer = "true".equals(VPSConfig
					.getAttribute("AUTODISCOVER_SERVER"));
			boolean autoLinks = "true".equals(VPSConfig
					.getAttribute("AUTOLINKS"));
			UrlModifyingVisitor visitor = null;
			// Each pass parses the previous pass's output. The loop repeats while the visitor
			// reports a child node handled as a code tag, so nested markup produced by one pass is
			// rewritten in the next.
			do {
				Parser p = Parser.createParser(new String(responseData.buf,
						encoding));
				visitor = new UrlModifyingVisitor(p, serverBase, context,
						destinationInServer, hostMap, discoverServer,
						currentConnection.getProtocol(), autoLinks);
				p.visitAllNodesWith(visitor);
				responseData.buf = visitor.getResult().getBytes(encoding);
			} while (visitor.isChildNodeAsCodeTag());
			// =============================
			// debug
			if (debugLevel >= 6 && context.indexOf(SYSTEM_CONTEXT) < 0) {
				dump.add("======================== Original HTML ============================".getBytes());
				dump.add(responseData.origBuf);
			}

			// process href and others
			if (visitor != null) {
				if (debugLevel >= 7 && context.indexOf(SYSTEM_CONTEXT) < 0) {
					dump.add("======================== Replaced HTML ============================".getBytes());
					dump.add(visitor.getResult().getBytes(encoding));
				}
				// process discovered server
				ConnectionParam connParam = (ConnectionParam) session
						.getAttribute("SERVER_LIST");
				ArrayList serverList = null;
				// Without a SERVER_LIST in the session, a temporary list is used, so discovered
				// servers reach only this thread's connection table.
				if (connParam != null) {
					serverList = connParam.getServerList();
				} else {
					serverList = new ArrayList();
				}
				Map discoveredServer = visitor.getDicoveredServer();
				if (discoveredServer != null) {
					for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) discoveredServer
							.entrySet()) {
						// Discovered entries map server URL to context, and each one becomes a
						// ConnectionInfo under that context, added to the session list unless
						// already contained.
						String key = entry.getKey();
						String value = entry.getValue();
						ConnectionInfo conn = new ConnectionInfo(value, key);
						this.connections.put(value, conn);

						if (!serverList.contains(conn)) {
							serverList.add(conn);
						}

					}
				}
				// -- servers preloaded in VPSConfig
				if (VPSConfig.LOADSERVERLISTMAP != null) {
					for (Map.Entry<String, String> entry : VPSConfig.LOADSERVERLISTMAP
							.entrySet()) {
						String key = entry.getKey();
						String value = entry.getValue();
						ConnectionInfo conn = new ConnectionInfo(value, key);
						this.connections.put(value, conn);

						if (!serverList.contains(conn)) {
							serverList.add(conn);
						}

					}
				}
			}
		} catch (Exception e) {
			if (debugLevel > 0) {
				e.printStackTrace();
			}
			replaceAllTag(response, serverBase, responseData, context);
			return responseData;
		}
		return responseData;
	}

	/**
	 * Releases the client stream, the client socket and every backend connection. Each close is
	 * guarded on its own so one failure does not skip the rest. Catching Throwable also covers
	 * output still being null when the handshake failed before it was created.
	 */
	private void closeAll() {
		try {
			output.close();
		} catch (Throwable e1) {
		}
		try {
			socket.close();
		} catch (Throwable e1) {
		}
		if (this.connections != null) {
			for (Iterator iterator = this.connections.values().iterator(); iterator
					.hasNext();) {
				ConnectionInfo conn = (ConnectionInfo) iterator.next();
				conn.close();
			}
			this.connections.clear();
		}
	}

	/**
	 * Casts each character to a byte, keeping only its low 8 bits. This equals ISO-8859-1 for
	 * characters up to U+00FF, so "é" (U+00E9) gives 0xE9, while "€" (U+20AC) gives 0xAC. A null
	 * input returns null.
	 */
	private byte[] byteArrayValue(String value) {
		if (value == null) {
			return null;
		}
		byte[] raw = new byte[value.length()];
		for (int i = 0; i < value.length(); i++) {
			raw[i] = (byte) value.charAt(i);
		}
		return raw;
	}

	/**
	 * Holds the list of connections configured for one server, used by initConnectionForTest. Only
	 * the list is stored.
	 */
	private static final class ConnMap {

		ArrayList<ConnectionInfo> conns;

		ConnMap(ArrayList<ConnectionInfo> conns, ConnectionInfo defaultConnection,
				String remoteServerName) {
			this.conns = conns;
		}
	}
	/**
	 * Returns "gzip" or "deflate" when the Content-Encoding header is present and equals one of
	 * them, ignoring case. Any other or missing encoding gives "clear".
	 */
	private static String getZipType(HttpResponse response) {
		if (response.getResponseHeader("Content-Encoding") != null) {
			if ("gzip".equalsIgnoreCase(response.getContentEncoding())) {
				return "gzip";
			} else if ("deflate".equalsIgnoreCase(response
					.getContentEncoding())) {
				return "deflate";
			}
		}
		return "clear";
	}

	/**
	 * Replaces each backend URL in hostMap with its context throughout the decoded body, longest
	 * key first, and marks the body for translation. Bodies shorter than two bytes are skipped. An
	 * encoding failure is swallowed and leaves the buffer unchanged.
	 */
	private void replaceAllTag(HttpResponse response, String serverBase,
			ResponseData tagResponse, String context) {

		if (tagResponse.buf == null || tagResponse.buf.length < 2) {
			return;
		}
		String encoding = response.getContentCharSet();
		try {
			String s = new String(tagResponse.buf, encoding);
			for (Iterator iterator = hostMap.entrySet().iterator(); iterator
					.hasNext();) {
				Map.Entry<String,String> entry = (Map.Entry<String, String>) iterator.next();
				s = VPSUtility.replaceString(s, entry.getKey(),
						entry.getValue(), true);
			}
			tagResponse.needTranslate = true;
			tagResponse.buf = s.getBytes(encoding);

		} catch (IOException e) {
		}
		// =============================
		// debug
		if (debugLevel >= 6 && context.indexOf(SYSTEM_CONTEXT) < 0) {
			dump.add("======================== Original HTML ============================".getBytes());
			dump.add(tagResponse.origBuf);
		}
		if (debugLevel >= 7 && context.indexOf(SYSTEM_CONTEXT) < 0) {
			dump.add("======================== Replaced HTML ============================".getBytes());
			dump.add(tagResponse.buf);
		}

	}

}
