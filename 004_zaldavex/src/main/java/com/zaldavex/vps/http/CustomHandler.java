/*
 * Rewrites proxied HTTP traffic by rules loaded once, at class initialisation, from
 * data/customize.xml under catalina.home. Each Page element becomes a handler with a match rule,
 * flags, body actions and per-header actions. getRequestHandler and getResponseHandler return the
 * first handler in file order whose rule matches. Callers then read its flags and header actions,
 * or call doAction to rewrite a body. When the file is absent, both lists stay null and no handler
 * is ever found.
 */
package com.zaldavex.vps.http;

import com.zaldavex.vps.util.VPSUtility;
import com.zaldavex.vps.util.XmlUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class CustomHandler {

	/**
	 * Set only by the static block; null when the file or its matching section is absent.
	 */
	private static ArrayList<CustomHandler> responseHandlers;
	private static ArrayList<CustomHandler> requestHandlers;
	private static boolean hackBrokenPipe;
	
	private static final int URI = 1;
	private static final int URI_TEXT = 2;
	private static final int CONTENT_TYPE = 3;
	private static final int HOST = 4;
	private static final int HOST_URI = 5;
	
	public static final int NO_PARSE = 0;
	public static final int PRE_PARSE = 1;
	public static final int POST_PARSE = 2;
	
	private boolean replaceAll;
	private boolean skipContent;
	private boolean requireSecure;
	private boolean newConnection;
	private int parseType;
	private int matchType;
	private String regex;
	private ArrayList<Action> actions;
	private HashMap<String, ArrayList<Action>> headerActions;

	static {
		try {
			File confFile = new File(System.getProperty("catalina.home")
					+ File.separator + "data" + File.separator + "customize.xml");
			if (confFile.exists()) {
				System.out.println("========= loading customize.xml =========");
				InputStream input = new FileInputStream(confFile);
				Document doc = XmlUtil.parse(input);
				input.close();
				Element ele = doc.getDocumentElement();
				// All flags here are true only for the exact text "true"; "TRUE" or a missing
				// attribute gives false.
				hackBrokenPipe = "true".equals(ele
						.getAttribute("HackBrokenPipe"));
				ArrayList list = null;		
				// Only the first RequestHandler element is read; Page children of any later ones
				// are ignored.
				list = XmlUtil.getChildElementByName(ele, "RequestHandler");
				if (list.size() > 0) {
					requestHandlers = new ArrayList<CustomHandler>();
					ArrayList handlers = XmlUtil.getChildElementByName(
							(Element) list.get(0), "Page");
					for (int i = 0; i < handlers.size(); i++) {
						Element handler = (Element) handlers.get(i);
						CustomHandler customHandler = new CustomHandler(handler);
						requestHandlers.add(customHandler);
					}
				}
				list = XmlUtil.getChildElementByName(ele, "ResponseHandler");
				if (list.size() > 0) {
					responseHandlers = new ArrayList<CustomHandler>();
					ArrayList handlers = XmlUtil.getChildElementByName(
							(Element) list.get(0), "Page");
					for (int i = 0; i < handlers.size(); i++) {
						Element handler = (Element) handlers.get(i);
						CustomHandler customHandler = new CustomHandler(handler);
						responseHandlers.add(customHandler);
					}
				}
			}
		} catch (IOException e) {
			// Only I/O and XML errors are caught, and handlers added before the error stay in
			// place. Any other exception fails class initialisation.
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}

	private CustomHandler() {
	}
	
	@SuppressWarnings("unchecked")
	private CustomHandler(Element element) {
		this.replaceAll = "true".equals(element.getAttribute("ReplaceAll"));
		this.skipContent = "true".equals(element.getAttribute("SkipContent"));
		this.requireSecure = "true".equals(element.getAttribute("RequireSecure"));
		this.newConnection = "true".equals(element.getAttribute("NewConnection"));
		// "URI_TEXT" maps to NO_PARSE, and any other value leaves the default 0, which is also
		// NO_PARSE.
		String str = element.getAttribute("ParseType");
		if ("PRE_PARSE".equalsIgnoreCase(str)) {
			this.parseType = PRE_PARSE;
		} else if ("POST_PARSE".equalsIgnoreCase(str)) {
			this.parseType = POST_PARSE;
		} else if ("URI_TEXT".equalsIgnoreCase(str)) {
			this.parseType = NO_PARSE;
		}
		
		this.regex = element.getAttribute("Match");
		// An unrecognised Type leaves matchType at 0, which no branch of the lookups tests, so
		// that handler is never returned.
		String type = element.getAttribute("Type");
		if ("URI".equalsIgnoreCase(type)) {
			this.matchType = URI;
		} else if ("ContentType".equalsIgnoreCase(type)) {
			this.matchType = CONTENT_TYPE;
		} else if ("URI_TEXT".equalsIgnoreCase(type)) {
			this.matchType = URI_TEXT;
		} else if ("Host".equalsIgnoreCase(type)) {
			this.matchType = HOST;
		} else if ("Host_URI".equalsIgnoreCase(type)) {
			this.matchType = HOST_URI;
		}
		
		ArrayList list = XmlUtil.getChildElementByName(element, "Action");
		actions = parseAction(list);
		list = XmlUtil.getChildElementByName(element, "Header");
		headerActions = new HashMap<String, ArrayList<Action>>();
		// Header actions are keyed by the exact Name text; a repeated Name keeps only its last
		// entry.
		for (int i = 0; i < list.size(); i++) {
			Element ele = (Element) list.get(i);
			String name = ele.getAttribute("Name");
			headerActions.put(name, parseAction(XmlUtil
					.getChildElementByName(ele, "Action")));
		}
	}

	/**
	 * An unknown Type leaves actionType at 0, and doAction passes over such an action unchanged.
	 * From and To are read only for ReplaceStr.
	 */
	private ArrayList<Action> parseAction(ArrayList list) {
		ArrayList<Action> actions = new ArrayList<Action>();
		for (int i = 0; i < list.size(); i++) {
			Element ele = (Element) list.get(i);
			Action action = new Action();
			String type = ele.getAttribute("Type");
			if ("DoNothing".equals(type)) {
				action.actionType = Action.DO_NOTHING;
			} else if ("ReplaceHttp".equals(type)) {
				action.actionType = Action.REPLACE_HTTP;
			} else if ("ReplaceLocation".equals(type)) {
				action.actionType = Action.REPLACE_LOCATION;
			} else if ("ReplaceStr".equals(type)) {
				action.actionType = Action.REPLACE_STR;
				action.replaceFrom = ele.getAttribute("From");
				action.replaceTo = ele.getAttribute("To");
			}
			actions.add(action);
		}
		return actions;
	}
	
	@SuppressWarnings("unchecked")
	public void doAction(ResponseData respData, String host, String baseUrl, ConnectionInfo connInfo,
			Map<String, String> addressMap, VPSSession session, HashMap<String, ConnectionInfo> connectionMap,
			String encoding) 
			throws UnsupportedEncodingException, IOException {
		// The whole body is decoded, rewritten as text and re-encoded with the same encoding at
		// the end. needTranslate is set even when nothing changes.
		String content = new String(respData.buf, encoding);
		respData.needTranslate = true;
		for (int i = 0; i < actions.size(); i++) {
			Action action = actions.get(i);
			if (action.actionType == Action.DO_NOTHING) {
				// DoNothing stops at once: later actions are skipped and buf keeps its original
				// bytes.
				return;
			} else if (action.actionType == Action.REPLACE_HTTP) {
				content = content.replaceAll("\"http://\"", "\"" + host + "\"");
			} else if (action.actionType == Action.REPLACE_LOCATION) {
				String baseHost = connInfo.getHost();
				if (connInfo.getPort() != 80 && connInfo.getPort() != 443) {
					baseHost = baseHost + ":" + connInfo.getPort();
				}
				content = VPSUtility.replaceString(content, "https://"
						+ baseHost, host, true);
				content = VPSUtility.replaceString(content, "http://"
						+ baseHost, host, true);
			} else if (action.actionType == Action.REPLACE_STR) {
				// Placeholders in To are filled from the connection context and from the session's
				// RAP_USER and RAP_PASSWORD; missing session values become empty text.
				String replaceTo = VPSUtility.replaceString(action.replaceTo,
						"$RAP_CONTEXT$", connInfo.getContext(), false);

				String user = (String) session.getAttribute("RAP_USER");
				String password = (String) session.getAttribute("RAP_PASSWORD");
				if (user == null) {
					user = "";
				}
				if (password == null) {
					password = "";
				}
				replaceTo = VPSUtility.replaceString(replaceTo, "$RAP_USER$",
						user, false);
				replaceTo = VPSUtility.replaceString(replaceTo, "$RAP_PASSWORD$",
						password, false);
				String replaceFrom = action.replaceFrom;
				// Quoting makes From a literal search text and keeps $ or \ in the replacement
				// from acting as group references or escapes, so a password containing $1 is
				// inserted as written.
				replaceFrom = Pattern.quote(replaceFrom);
				replaceTo = Matcher.quoteReplacement(replaceTo);
				content = content.replaceAll(replaceFrom, replaceTo);
			}
		}
		respData.buf = content.getBytes(encoding);
	}
	
	/**
	 * Returns null for a header name that has no Header element.
	 */
	public ArrayList<Action> getHeaderAction(String headerName) {
		return headerActions.get(headerName);
	}
	
	/**
	 * Handlers are tried in file order and the first match wins; handlers that require a secure
	 * URI are skipped when isUriSecure is false. String.matches needs the whole value to match the
	 * pattern, not just a part.
	 */
	public static CustomHandler getRequestHandler(String uri, String contentType,
			String host, boolean isUriSecure) {
		if (requestHandlers != null) {
			for (int i = 0; i < requestHandlers.size(); i++) {
				CustomHandler handler = requestHandlers.get(i);
				if (handler.requireSecure && !isUriSecure) {
					continue;
				}
				if (handler.matchType == URI) {
					if (uri != null && uri.matches(handler.regex)) {
						return handler;
					}
				} else if (handler.matchType == CONTENT_TYPE) {
					if (contentType != null && contentType.matches(handler.regex)) {
						return handler;
					}
				} else if (handler.matchType == URI_TEXT) {
					if (uri != null && uri.matches(handler.regex) && 
							contentType != null && contentType.toLowerCase().startsWith("text")) {
						return handler;
					}
				} else if (handler.matchType == HOST) {
					if (host != null && host.matches(handler.regex)) {
						return handler;
					}
				} else if (handler.matchType == HOST_URI) {
					// A null host or uri is joined as the text "null", so s is never null.
					String s = host + uri;
					if (s != null && s.matches(handler.regex)) {
						return handler;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Uses the same matching rules as getRequestHandler, applied to the response list.
	 */
	public static CustomHandler getResponseHandler(String uri, String contentType,
			String host, boolean isUriSecure) {
		if (responseHandlers != null) {
			for (int i = 0; i < responseHandlers.size(); i++) {
				CustomHandler handler = responseHandlers.get(i);
				if (handler.requireSecure && !isUriSecure) {
					continue;
				}
				if (handler.matchType == URI) {
					if (uri != null && uri.matches(handler.regex)) {
						return handler;
					}
				} else if (handler.matchType == CONTENT_TYPE) {
					if (contentType != null && contentType.matches(handler.regex)) {
						return handler;
					}
				} else if (handler.matchType == URI_TEXT) {
					if (uri != null && uri.matches(handler.regex) && 
							contentType != null && contentType.toLowerCase().startsWith("text")) {
						return handler;
					}
				} else if (handler.matchType == HOST) {
					if (host != null && host.matches(handler.regex)) {
						return handler;
					}
				} else if (handler.matchType == HOST_URI) {
					String s = host + uri;
					if (s != null && s.matches(handler.regex)) {
						return handler;
					}
				}
			}
		}
		return null;
	}

	public boolean isReplaceAll() {
		return replaceAll;
	}

	public boolean isSkipContent() {
		return skipContent;
	}

	public boolean isNewConnection() {
		return newConnection;
	}

	public int getParseType() {
		return parseType;
	}

	public ArrayList<Action> getActions() {
		return actions;
	}

	public static boolean isHackBrokenPipe() {
		return hackBrokenPipe;
	}

	/**
	 * One step of a handler: parseAction fills the fields and doAction reads them.
	 */
	public static final class Action {
		
		public static final int DO_NOTHING = 1;
		public static final int REPLACE_HTTP = 2;
		public static final int REPLACE_LOCATION = 3;
		public static final int REPLACE_STR = 4;
		
		protected int actionType;
		protected String[] discoverValues;
		protected String replaceFrom;
		protected String replaceTo;
	}
}
