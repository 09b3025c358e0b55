/*
 * Negotiates proxy authentication over raw HTTP sockets using NTLM, Basic or Digest.
 * checkProxyAuth probes the proxy once with a GET on a short-lived socket. It caches in static
 * fields whether a 407 came back, which scheme was offered and its realm, so every instance shares
 * the result. sendRequest then opens the working socket and writes the caller's headers. connect
 * must follow it: it reads the reply and, on a 407, calls sendAuthRequest once or twice with a
 * Proxy-Authorization built for the cached scheme. readHeaders feeds each round with the
 * challenges, keyed by lowercase scheme name, and with whether the proxy asked to close the
 * connection, which makes the next round reopen the socket.
 */
package com.zaldavex.ntlm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.StringTokenizer;

import com.zaldavex.net.tunnel.TunnelException;
import com.zaldavex.io.IoHelper;

public class ProxyAuthenticator {

	//scheme supported
	public static final int SCHEME_NTLM = 1;
	public static final int SCHEME_BASIC = 2;
	public static final int SCHEME_DIGEST = 3;
	
	//digest auth
	private static final String NONCE_COUNT = "00000001";
	
	//http headers
	public static final String PROXY_AUTHENTICATE_HEADER = "Proxy-Authenticate";
	public static final String PROXY_AUTHORIZATION_HEADER = "Proxy-Authorization";
	
	//network related fields
	private StringBuffer requestLine;
	private String targetHost;
	private int targetPort;
	private String proxyHost;
	private int proxyPort;
	private Socket socket;
	private InputStream input;
	private OutputStream output;
	
	//proxy authentication related fields
	private static Boolean needsAuth;//challenge needed or not
	/**
	 * Static like needsAuth and realm: written by checkProxyAuth or setScheme and read by every
	 * instance. It is 0 until set, which matches no scheme constant.
	 */
	private static int scheme;//scheme used
	private static String realm;//security realm for current proxy
	/**
	 * Latest map from readHeaders, from lowercase challenge type to the rest of the
	 * Proxy-Authenticate value; for example, basic maps to realm="r".
	 */
	private HashMap challenge;//auth params
	private String authToken;//authorization header
	
	private boolean connectionClose = false;//Proxy-Connection header is close or not
	private boolean debug;//print debug information or not
	
	public ProxyAuthenticator(String targetHost, int targetPort, String proxyHost, int proxyPort, boolean debug) {
		this.targetHost = targetHost;
		this.targetPort = targetPort;
		this.proxyHost  = proxyHost;
		this.proxyPort  = proxyPort;
		this.debug = debug;
	}
	
	/**
	 * Each header in requestHeaders must already end with CRLF, and the block must not carry its
	 * own blank line, because Content-Length and the terminating blank line are appended directly.
	 */
	public void sendRequest(String requestHeaders) throws UnknownHostException, IOException{
		
		// Kept so that each sendAuthRequest can resend the same header block with its own
		// Content-Length and Proxy-Authorization appended.
		this.requestLine = new StringBuffer(requestHeaders);
		
		//send out headers to proxy		
		this.socket = new Socket(this.proxyHost,this.proxyPort);
		this.input = this.socket.getInputStream();
		this.output = this.socket.getOutputStream();
		
		// This first request goes out with no body and no Proxy-Authorization; connect reads its
		// reply to see whether a challenge follows.
		this.output.write(new StringBuffer().append(requestHeaders)
										    .append("Content-Length: 0\r\n\r\n")
										    .toString().getBytes());
		if(this.debug)
			System.out.println(new StringBuffer().append("\r\n").append(requestHeaders)
							    						.append("Content-Length: 0\r\n\r\n")
							    						.toString());
		
		this.output.flush();
	}
	
	/**
	 * check if proxy authentication is needed
	 * @return true if authentication is needed, otherwise, return false
	 * @throws TunnelException possible socket connection failure
	 */
	public boolean checkProxyAuth() throws TunnelException{
		
		// A null value means no probe has run yet for this class. After the first probe, the
		// cached static results are returned without contacting the proxy again.
		if (needsAuth == null){
			//format of first http line
			StringBuffer sb = new StringBuffer("GET http://");
			sb.append(this.targetHost);
			sb.append((this.targetPort == 80 || this.targetPort == 443) ?
							"" : new StringBuffer().append(":").append(this.targetPort).toString());
			sb.append("/TEST");
			sb.append(" HTTP/1.0\r\n");
						
			//other http headers
			sb.append("Accept: */*\r\n");
			sb.append("Accept-Language: en-us\r\n");
			sb.append("Accept-Encoding: gzip, deflat\r\n");
			sb.append("User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.2; SV1; .NET CLR 1.1.4322)\r\n");
			sb.append("Pragma: no-cache\r\n");
			sb.append("Host: ").append(this.targetHost).append("\r\n");
			
			//keep alive http headers
			sb.append("Connection: Keep-Alive\r\n");
			sb.append("Proxy-Connection: Keep-Alive\r\n");
			
			if(this.debug)
				System.out.println(new StringBuffer().append("\r\n").append(sb.toString()).toString());
			
			// The probe uses its own socket, closed in finally, so it never touches the working
			// socket opened by sendRequest.
			Socket s = null;
			InputStream in = null;
			OutputStream out = null;
			try{
				s = new Socket(this.proxyHost, this.proxyPort);
				in = s.getInputStream();
				out = s.getOutputStream();
				// The extra CRLF after the last header ends the request, which has no body.
				out.write(new StringBuffer().append(sb.toString()).append("\r\n").toString().getBytes());
				out.flush();
				
				//check response status code (407 = proxy authentication required) and parse challenge
				needsAuth = new Boolean(407 == readStatusCode(in));
				this.challenge = readHeaders(in);
				// When several schemes are offered, NTLM wins, then Basic, then Digest. If none is
				// offered, scheme and realm keep their previous values. The realm is read only for
				// Basic and Digest.
				if(this.challenge.get("ntlm") != null)
					scheme = SCHEME_NTLM;
				else if(this.challenge.get("basic") != null){
					scheme = SCHEME_BASIC;
					realm = (String) parseAuthParams((String) this.challenge.get("basic")).get("realm");
				}
				else if(this.challenge.get("digest") != null){				
					scheme = SCHEME_DIGEST;
					realm = (String) parseAuthParams((String) this.challenge.get("digest")).get("realm");
				}
			}catch(IOException e){
				throw new TunnelException("Failed to connect to proxy server.");
			}finally{
				IoHelper.closeInputStream(in);
				IoHelper.closeOutputStream(out);
				IoHelper.closeSocket(s);
			}			
		}
		
		return needsAuth;
	}	
	
	/**
	 * Returns the socket from sendRequest, or its replacement once sendAuthRequest has reopened
	 * it; null before sendRequest.
	 */
	public Socket getSocket() {
		return socket;
	}
	
	public int getScheme() {
		return scheme;
	}
	
	public void setScheme(int scheme) {
		// Assigns the static field through this, so the change applies to every instance.
		this.scheme = scheme;
	}
	
	/**
	 * Closes the working socket and its streams; sendAuthRequest calls this before reconnecting.
	 */
	public void closeStreams(){
		IoHelper.closeInputStream(this.input);
		IoHelper.closeOutputStream(this.output);
		IoHelper.closeSocket(this.socket);
	}
	
	/**
	 * establish connection to the proxy server
	 * send authorization message to the proxy if needed
	 * 
	 * @return true if connected successfully, false otherwise(authentication failure)
	 * @throws IOException
	 * @throws TunnelException unknown response code
	 */
	public boolean connect(String userName, String domain, String password,
						   String requestMethod, String requestUri)
											throws IOException, TunnelException{
		
		try{			
			// Requires sendRequest first, since this reads that socket's input.
			int statusCode = readStatusCode(this.input);
			if(statusCode == 200){//success for authentication only(if required)				
				this.challenge = readHeaders(this.input);
				return true;
			}else if(statusCode == 407){
				// The 407 headers carry the challenge that sendAuthRequest reads, and reading them
				// also resets connectionClose for it.
				this.challenge = readHeaders(this.input);
				
				//could be not only the NTLM handshake
				statusCode = sendAuthRequest(userName, domain, password, requestMethod, requestUri);				
				
				// A second 407 means the first round carried the opening NTLM message. Its headers
				// hold the proxy's NTLM reply, so a second request is built from that. Statuses
				// other than 407 and 503 pass through unchanged.
				if(statusCode == 407){//NTLM Type3 point
					this.challenge = readHeaders(this.input);
					statusCode = sendAuthRequest(userName, domain, password, requestMethod, requestUri);
				}else if(statusCode == 503)
					throw new TunnelException("Can't not connect to RAP service.");
				
				// For POST the status often comes from sendAuthRequest's 200 shortcut, where no
				// response was read, so nothing is consumed here.
				if(!"POST".equals(requestMethod))//consume the left data
					this.challenge = readHeaders(this.input);
				
				// Only a final 200 counts as success. For example, 407, then 407, then 200 returns
				// true, while a 407 after the second round returns false.
				return statusCode == 200 ? true : false;
			}else//unknown response code
				throw new TunnelException("Invalid response: " + statusCode);
		}catch(GeneralSecurityException gse){
			// A GeneralSecurityException raised while building a token is reported as an
			// authentication failure instead of being thrown.
			return false;
		}
	}	
	
	/**
	 * read only the status code from HTTP response line
	 * @param in
	 * @return status code in response line(first line)
	 * @throws IOException
	 */
	private int readStatusCode(InputStream in) throws IOException{
		
		int code = -1;
		String sl = IoHelper.readLine(in);
		if(this.debug) System.out.println(sl);
		
		//retrieve the status code
		if(!sl.startsWith("HTTP")) return -1;
		// For example, "HTTP/1.1 407 Proxy Authentication Required" leaves "407 Proxy
		// Authentication Required" after the first space, and the text up to the next space parses
		// to 407. The result is -1 for a line not starting with HTTP, for a line without a reason
		// phrase after the code, or for a non-numeric code.
		int index = sl.indexOf(" ");
		if(index < 0) return -1;
		sl = sl.substring(index+1).trim();
		index = sl.indexOf(" ");
		if(index < 0) return -1;
		
		try{
			code = Integer.parseInt(sl.substring(0,index));
		}catch (Exception e) {
		}
		
		return code;
	}
	
	/**
	 * Splits on every comma, then on the first '=' of each part. Keys and values are trimmed and
	 * their quotes dropped. Parts without '=' are dropped, and a later duplicate key replaces the
	 * earlier one.
	 */
	private HashMap parseAuthParams(String paramsStr){
		HashMap map = new HashMap();
		// For example, realm="r", qop="auth,auth-int" splits into realm="r", qop="auth and
		// auth-int". The last part has no '=' and is dropped, so the map holds realm=r and
		// qop=auth.
		String[] parts = paramsStr.split(",");
		for(int i = 0; i < parts.length; i++){
			int j = parts[i].indexOf("=");
			if(j >= 0){
				String key = parts[i].substring(0,j).trim();
				String value = parts[i].substring(j+1).trim().replaceAll("^\"|\"$", "");
				map.put(key, value);
			}
		}
		
		return map;
	}
	
	/**	 
	 * @param in the input stream for socket connection
	 * @return headers received from server
	 * @throws IOException
	 */
	private HashMap readHeaders(InputStream in) throws IOException{					
		String line = null;		
		HashMap headers = new HashMap(); //HashMap<String, String>		
		int contentLength = 0; //default content length		
		
		// Reset on every call, so the flag reflects only the response just read.
		this.connectionClose = false;//reset
		
		// Stops at the blank line that ends the headers, or at end of stream.
		while((line = IoHelper.readLine(in)) != null && line.length() > 0){			
			if(debug) System.out.println(line);
			
			//proxy authentication headers
			if(line.startsWith(PROXY_AUTHENTICATE_HEADER)){
				//format: Proxy-Authenticate: challenge
				String proxyHeader = line.substring(PROXY_AUTHENTICATE_HEADER.length()+1).trim();
				// The header name is matched case-sensitively, and the +1 skips the colon. For
				// example, "Proxy-Authenticate: Basic realm="r"" stores key basic with value
				// realm="r". A later header for the same scheme replaces the earlier one.
				int index = proxyHeader.indexOf(' ');
				if(index == -1){
					//no challenge-parms like "Proxy-Authenticate: Negotiate"
					headers.put(proxyHeader.toLowerCase(), "");
				}else{//"Proxy-Authenticate: negotiate ZGlnZXN0IHJlYWxtPSIy"
					String challengeType = proxyHeader.substring(0, index);
					headers.put(challengeType.toLowerCase(), proxyHeader.substring(index+1));
				}
				continue;
			}			
			
			if(line.toLowerCase().startsWith("content-length:")){			
			    // The +1 assumes one character after the colon. A value that is not an int throws
			    // NumberFormatException. The parsed length is skipped as body after the headers so
			    // that the next read starts past it.
			    contentLength = Integer.parseInt(line.substring("content-length:".length()+1).trim());
			    continue;			
			}
			
			if(line.toLowerCase().startsWith("proxy-connection:"))
				if("close".equals(line.substring("proxy-connection:".length()+1).trim().toLowerCase()))
					this.connectionClose = true;				
		}
		
		//skip the left content if any 
		in.skip(contentLength);
		return headers;
	}	
	
	/**
	 * 
	 * @param requestMethod
	 * @param requestUri
	 * @return status code of the authorization request, 200 for POST requests
	 * @throws IOException
	 * @throws GeneralSecurityException
	 * @throws TunnelException
	 */
	private int sendAuthRequest(String userName, String domain, String password,
			  						String requestMethod, String requestUri)
			  								throws IOException, GeneralSecurityException, TunnelException{		
		
		String workstation = "WORKSTATION";
		
		// connectionClose comes from the last readHeaders, so when the proxy answered with
		// Proxy-Connection: close, this round is sent on a new socket.
		if(this.connectionClose){//recreate the socket connection
			closeStreams();
			
			this.socket = new Socket(proxyHost, proxyPort);
			this.input  = this.socket.getInputStream();
			this.output = this.socket.getOutputStream();
		}
		
		// Reads the static scheme. The NTLM challenge is null or empty on the first round and
		// comes from the 407 just read on the second.
		if(this.scheme == SCHEME_NTLM){
			String challengeStr = null;
			if(this.challenge != null)
				challengeStr = (String) this.challenge.get("ntlm");
			
			this.authToken = new NtlmAuth().buildToken(challengeStr,
										  userName, password, workstation, domain);
			
			// Content-Length is Integer.MAX_VALUE (2147483647) only for a POST with a non-empty
			// challenge, and 0 otherwise. In that POST case no response is read and 200 is
			// returned, leaving the proxy's reply unread on the socket.
			int contentLength = "POST".equals(requestMethod) &&
			//check for an empty challenge
			(challengeStr != null && challengeStr.length() > 0)
			? Integer.MAX_VALUE : 0;
			
			if(this.debug)
				System.out.println(new StringBuffer().append("\r\n").append(this.requestLine.toString())
						.append("Content-Length: ").append(contentLength)
						.append("\r\nProxy-Authorization: NTLM ")
						.append(this.authToken).append("\r\n\r\n").toString());
				
			this.output.write(new StringBuffer().append(this.requestLine.toString())
						.append("Content-Length: ").append(contentLength)
						.append("\r\nProxy-Authorization: NTLM ")
						.append(this.authToken).append("\r\n\r\n").toString()
						.getBytes());
			
			this.output.flush();
			
			//check for an empty challenge
			if ("POST".equals(requestMethod) &&
				(challengeStr != null && challengeStr.length() > 0))
				return 200;
			else
				return readStatusCode(this.input);
		}else if(scheme == SCHEME_BASIC){
			// Base64 of user:password in the platform charset. For example, user u and password p
			// give dTpw. The domain is not used.
			this.authToken = Base64.getEncoder().encodeToString(new StringBuffer().append(userName)
					.append(":").append(password).toString().getBytes());
			
			// For POST no response is read and 200 is returned; other methods get the real status.
			int contentLength = "POST".equals(requestMethod) ? Integer.MAX_VALUE : 0;
			
			if(this.debug)
				System.out.println(new StringBuffer().append("\r\n").append(this.requestLine.toString())
						.append("Content-Length: ").append(contentLength)
						.append("\r\nProxy-Authorization: BASIC ")
						.append(this.authToken).append("\r\n\r\n").toString());
				
			this.output.write(new StringBuffer().append(this.requestLine.toString())
						.append("Content-Length: ").append(contentLength)
						.append("\r\nProxy-Authorization: BASIC ")
						.append(this.authToken).append("\r\n\r\n").toString()
						.getBytes());
			
			this.output.flush();
			
			if ("POST".equals(requestMethod))
				return 200;
			else
				return readStatusCode(this.input);
		}else if(scheme == SCHEME_DIGEST){
			
			// Needs a digest entry in the latest challenge. Adding uri and methodname lets
			// computeDigestResponse read all its inputs from one map.
			HashMap authParsms = parseAuthParams((String) this.challenge.get("digest"));
			authParsms.put("uri", requestUri);
			authParsms.put("methodname", requestMethod);
			
			this.authToken = computeDigestResponse(userName, password, authParsms);
			
			int contentLength = "POST".equals(requestMethod) ? Integer.MAX_VALUE : 0;
			
			if(this.debug)
				System.out.println(new StringBuffer().append("\r\n").append(this.requestLine.toString())
						.append("Content-Length: ").append(contentLength)
						.append("\r\nProxy-Authorization: ")
						.append(this.authToken).append("\r\n\r\n").toString());
				
			this.output.write(new StringBuffer().append(this.requestLine.toString())
						.append("Content-Length: ").append(contentLength)
						.append("\r\nProxy-Authorization: ")
						.append(this.authToken).append("\r\n\r\n").toString()
						.getBytes());
			
			this.output.flush();
			
			if ("POST".equals(requestMethod))
				return 200;
			else
				return readStatusCode(this.input);
		}else
			throw new TunnelException("Proxy authentication scheme is not supported!");
	}
	
	/**
	 * HA1 is MD5(user:realm:password), or for MD5-sess MD5(MD5(user:realm:password):nonce:cnonce).
	 * HA2 is MD5(method:uri). The response is MD5(HA1:nonce:HA2), or
	 * MD5(HA1:nonce:00000001:cnonce:auth:HA2) when qop is present. It returns null if the first
	 * qop token is not auth, or if the algorithm is neither MD5 nor MD5-sess.
	 */
	private String computeDigestResponse(String uid, String password, HashMap authParams){
		
		String method = (String) authParams.get("methodname");
		String digestUri = (String) authParams.get("uri");		
		String realm = (String) authParams.get("realm");
		String nonce = (String) authParams.get("nonce");
		String qop = (String) authParams.get("qop");
		String algorithm = (String) authParams.get("algorithm");
		String opaque = (String) authParams.get("opaque");
		
		if(algorithm == null)
			algorithm = "MD5";		
		
		boolean qopNotNull = qop != null;
		if(qopNotNull){
			// Only the first comma-separated qop token is examined.
			StringTokenizer tk = new StringTokenizer(qop,",");
			if(tk.hasMoreTokens()){
				String qopChoice = tk.nextToken().trim();
				if(qopChoice.equals("auth"))
					;
				else if(qopChoice.equals("auth-int")){
					System.out.println("qop=auth-int is not supported");
					return null;
				}else{
					System.out.println("Unkown qop: " + qopChoice);
					return null;
				}
			}
		}				
		
		MessageDigest digest = null;
		try{
			// One MessageDigest serves every hash below. Each digest() call resets it, so
			// successive hashes never share input.
			digest = MessageDigest.getInstance("MD5");
		}catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		//cnonce from the hashed current time
		String cnonce = toHex(digest.digest(new StringBuffer()
										.append("").append(System.currentTimeMillis())
										.toString().getBytes()));
		
		//digest computation
		StringBuffer tmp = new StringBuffer(uid.length()+realm.length()+password.length()+2);
		tmp.append(uid);
		tmp.append(':');
		tmp.append(realm);
		tmp.append(':');
		tmp.append(password);
		
		String HA1;
		String tmp2 = tmp.toString();
		
		if(algorithm.equals("MD5-sess")){			
			String tmpHA1 = toHex(digest.digest(tmp2.getBytes()));
			
			//recalculate tmp2
			tmp = new StringBuffer(tmpHA1.length()+nonce.length()+cnonce.length()+2);
			tmp.append(tmpHA1);
			tmp.append(':');
			tmp.append(nonce);
			tmp.append(':');
			tmp.append(cnonce);
			tmp2 = tmp.toString();
		}else if(!algorithm.equals("MD5")){
			System.out.println("Unhandled algorithm " + algorithm + " requested");
			return null;
		}
		//MD5 already handled
		HA1 = toHex(digest.digest(tmp2.getBytes()));
		
		String HA2 = toHex(digest.digest(new StringBuffer().append(method)
											.append(":").append(digestUri).toString().getBytes()));
		String response;
		// With no qop, nc and cnonce are left out of both the hash and the header.
		if(qop == null){
			if(this.debug)
				System.out.println("Using null qop method");
			
			tmp = new StringBuffer(HA1.length()+nonce.length()+HA2.length());
			tmp.append(HA1);
			tmp.append(':');
			tmp.append(nonce);
			tmp.append(':');
			tmp.append(HA2);
			tmp2 = tmp.toString();
		}else{
			if(this.debug)
				System.out.println("Using qop method " + qop);
			
			String qopOption = "auth";
			
			tmp = new StringBuffer(HA1.length()+nonce.length()+NONCE_COUNT.length()+
								   cnonce.length()+qopOption.length()+HA2.length()+5);
			tmp.append(HA1);
			tmp.append(':');
			tmp.append(nonce);
			tmp.append(':');
			tmp.append(NONCE_COUNT);
			tmp.append(':');
			tmp.append(cnonce);
			tmp.append(':');
			tmp.append(qopOption);
			tmp.append(':');
			tmp.append(HA2);
			tmp2 = tmp.toString();
		}
		
		response = toHex(digest.digest(tmp2.getBytes()));
		
		//begin constructing the response header
		tmp = new StringBuffer("Digest ");
		tmp.append("username=\"");
		tmp.append(uid);
		tmp.append("\", realm=\"");
		tmp.append(realm);
		tmp.append("\", nonce=\"");
		tmp.append(nonce);
		tmp.append("\", uri=\"");
		tmp.append(digestUri);
		tmp.append("\", response=\"");
		tmp.append(response);
		tmp.append("\"");
		
		if(qopNotNull){
			tmp.append(", qop=\"");
			tmp.append("auth");
			tmp.append("\", nc=");
			tmp.append(NONCE_COUNT);
			tmp.append(", cnonce=\"");
			tmp.append(cnonce);
			tmp.append("\"");
		}
		
		// algorithm was defaulted to MD5 above, so the header names an algorithm in every case.
		if(algorithm != null){
			tmp.append(", algorithm=\"");
			tmp.append(algorithm);
			tmp.append("\"");
		}
		
		if(opaque != null)
			tmp.append(new StringBuffer().append(", opaque=\"")
					.append(opaque).append("\"").toString());
		
		return tmp.toString();
	}
	
	/**
	 * Lowercase hex, as Digest (RFC 2617) takes it.
	 */
	private static String toHex(byte[] bytes) {
		return IoHelper.toHexString(bytes).toLowerCase();
	}
	
	/**
	 * Get Proxy-Authorization header line as string
	 */
	public String getAuthorizationHeader() {
		// Only Basic yields a full header line ending in CRLF, built from the authToken of the
		// last sendAuthRequest. NTLM and Digest give an empty string, and an unset scheme gives
		// null.
		if (scheme == SCHEME_NTLM)
			return "";
		else if(scheme == SCHEME_BASIC)
			return new StringBuffer().append(PROXY_AUTHORIZATION_HEADER)
						.append(": BASIC ").append(authToken).append("\r\n").toString();
		else if(scheme == SCHEME_DIGEST)			
			return "";
		
		return null;
	}
	
	public String getRealm() {
		// The realm cached by checkProxyAuth is returned only for Basic. For Digest the realm is
		// cached too, but an empty string is returned, and an unset scheme gives null.
		if (scheme == SCHEME_NTLM)
			return "";
		else if(scheme == SCHEME_BASIC)
			return realm;
		else if(scheme == SCHEME_DIGEST)			
			return "";
		
		return null;
	}

}
