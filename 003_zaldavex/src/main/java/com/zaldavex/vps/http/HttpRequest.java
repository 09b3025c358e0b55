package com.zaldavex.vps.http;

import com.zaldavex.io.ClosingInputStream;
import com.zaldavex.io.LengthLimitedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * This class parses the request line and the headers of an HTTP request
 * from an InputStream; the body may be read afterwards.
 */
final class HttpRequest {

	private HttpRequestReader myReader;
	private CharSearchBuffer requestLine;
	private ArrayList headers;
	private String method;
	private String path;
	private String uriPath;
	private String host;
	private String queryString;
	private String sessionId;
	private String sessionPath;
	private String remoteHost;

    private String pathPrefix;
    
	public HttpRequest(InputStream rs, boolean reuseBuffers) throws IOException,HttpException {

		// 2048 is passed to HttpRequestReader along with reuseBuffers.
		myReader = new HttpRequestReader(rs, 2048, reuseBuffers);
		parse();

	}
	/**
	 * parse an http request from an inputStream.
	 * 
	 * It will do these things:
	 * 1. parse the Request Line (ex GET /some/dir/to/gimme.html HTTP/1.0)
	 * 2. parse each http header into a list of HeaderEntry objects
	 * 
	 * @throws IOException if an IOException occurs
	 * 
	 * @throws HttpException if the request is bad in some way.
	 */
	public void parse() throws IOException,HttpException{

		parseRequestLine();

		parseHeaders();

	}

	private void parseRequestLine() throws IOException,HttpException {

		requestLine = new CharSearchBuffer();
		myReader.parseRequestLine(requestLine);
		
		// The pattern part of the parsed request line holds the method; an empty method or empty
		// request target is rejected.
		method = new String(requestLine.patternBuf,0,requestLine.patternLen);
		if (method.length() < 1) {
			throw new HttpException("httpProcessor.parseRequest.method");
		}
		if (requestLine.textLen < 1)
			throw new HttpException("httpProcessor.parseRequest.uri");


		// Only the first "?" splits the target. For "/a?b=1?c" the path part is "/a" and the query
		// is "b=1?c".
		int qidx = requestLine.indexOf("?");
		String uriStr=null;
		if(qidx >=0){
			queryString = new String(requestLine.textBuf, qidx+1, requestLine.textLen-qidx-1);
			uriStr = new String(requestLine.textBuf, 0, qidx);				
		} else {
			uriStr = new String(requestLine.textBuf, 0, requestLine.textLen);
		}

		/* 
		 * Some browsers send the full url in the get request when proxied
		 * so we need to handle this.
		 * 
		 * If this is the case, we extract the host and the path.
		 */
		if(!uriStr.startsWith("/")){
			int hostend = uriStr.indexOf("://");
			int postqueryidx = uriStr.indexOf("&");
			int pathstart = uriStr.indexOf('/',hostend+3);
			int hoststop = pathstart < 0 ? uriStr.length() : pathstart;
			host = uriStr.substring(Math.min(hostend+3, hoststop), hoststop);

			/*
			 * Assign the directory path.
			 * NOTE that this directory path does not have the query string.
			 */
			if(pathstart < 0)
				uriPath = "";
			else if(postqueryidx < 0)
				uriPath = uriStr.substring(pathstart);
			else
				uriPath = uriStr.substring(pathstart,postqueryidx);
			
			/*
			 * If we have a protocol (ex HTTP://), 
			 * then re-assign the uri string to just be the
			 * path portion of it.  Note that if the pathstart index is == -1,
			 * then just set the path to the empty string (which will be filled in in a few lines).
			 */
			if(hostend != -1){
			    int i = pathstart;
			    if(i == -1)
			        uriStr = "";
			    else
			        uriStr = uriStr.substring(pathstart);
			}
		}
		path = uriStr;

		// A leading "//" is reduced to a single "/".
		if (path.startsWith("//")) {
			path = path.substring(1);
		}
        /*
         * A request path starting with /A92304 carries a prefix segment
         * (the first path segment, upper-cased, without any port), which is
         * stored in pathPrefix; the remainder is the actual path.
         */
   		if(path.toUpperCase().startsWith("/A92304")){
			
			int anidx = path.indexOf("/",1);
			if(anidx >= 0){
				pathPrefix = path.substring(0,anidx).toUpperCase();
				path = path.substring(anidx);
			}else{
			    pathPrefix = path.toUpperCase();
			    path = "";
			}
			
			int portix = pathPrefix.indexOf(":");
			if(portix > 0){
			    pathPrefix = pathPrefix.substring(0,portix);
			}
		}

		if(path.trim().length()==0){
			path ="/";
		}
	}

	private void parseHeaders() throws IOException,HttpException{
		this.headers = new ArrayList();
		while (true)
		{
			// A fresh entry per header is needed because each parsed entry is kept in the list.
			HeaderEntry entry = new HeaderEntry();
			myReader.parseHeader(entry);

			// An entry with an empty name and empty value is the blank line that ends the headers;
			// an empty name with a value is rejected.
			if (entry.nameLength != 0)
			{
				if(entry.nameEquals("Cookie")){
			        String cookieheader = new String(entry.value, 0, entry.valueLength);
			        // The offset skips the name and its "=". "a=1; HELM$ESSIONID=abc/def; b=2"
			        // gives sessionId "abc" and sessionPath "/def".
			        int start = cookieheader.indexOf("HELM$ESSIONID=");
			        if(start >= 0){
				        int end = cookieheader.indexOf(";",start);
				        if(end < 0)
				            this.sessionId = cookieheader.substring(start+"HELM$ESSIONID".length()+1);
				        else
			                this.sessionId = cookieheader.substring(start+"HELM$ESSIONID".length()+1,end);
			            
			            int slashix = this.sessionId.indexOf("/");
				        if(slashix >= 0){
				            this.sessionPath=this.sessionId.substring(slashix);
			                this.sessionId = this.sessionId.substring(0,slashix);
				        }
			        }
			    }
				
				headers.add(entry);
			} else {
				if (entry.valueLength == 0) {
					return;
				}

				throw new HttpException("httpProcessor.parseHeaders.colon");
			}

		}
	}

	/**
	 * Get a list of the HttpRequest headers.  Note that those objects in this list
	 * are not actual headers, but HeaderEntry objects (which do not do any of the
	 * header parsing).  It is usually better to work directly on this HttpRequest
	 * object to get at the headers.
	 * 
	 * @return a list containing HeaderEntry objects.
	 */
	public ArrayList getHeaderList(){
		return this.headers;
	}
	
	public String getPathPrefix(){
        return pathPrefix;
    }

	public String getMethod(){
		return method; 
	}

	/**
	 * get the parsed path from the original request.
	 * Note that this Path does not have the query string.
	 * @return the request path
	 */
	public String getPath(){
		return path;
	}
		
	/**
	 * get the path taken from an absolute request URI (up to the first ampersand),
	 * without the query string.
	 * @return the path of an absolute request URI, or null if the request URI was not absolute
	 */
	public String getUriPath(){
		return uriPath;
	}
	
	
	/**
	 * get the host taken from an absolute request URI in the request-line,
	 * or null if the request URI was not absolute.
	 */
	public String getHost(){
		return host;
	}

	/**
	 * The query string of the basic request (whatever came after the first question mark in the request URI)
	 * (or a null string if none was found in the original request)
	 * @return the original query-string parameter list.
	 */
	public String getQueryString(){
		return queryString;
	}

	/**
	 * reconstruct the request target and protocol from the http request after it was parsed
	 * (ex "/some/path?query HTTP/1.0"); the method is not included.
	 * The query string is appended after a "?" unless it is empty or contains "ZALDAVEX_CMD=".
	 * @return the reconstructed request-line
	 */
	public String getRequestLine(){
		String arg_str = path;
		// A query containing "ZALDAVEX_CMD=" is left out of the rebuilt line; the method is never
		// included.
		if(queryString != null && queryString.length() > 0 && queryString.indexOf("ZALDAVEX_CMD=") < 0)
            arg_str = arg_str+"?"+queryString;
		
		return arg_str+" "+new String(requestLine.shiftBuf, 0, requestLine.shiftLen);
	}

	/**
	 * Checks if the method is bodyless (has no request entity)
	 * @return boolean true if it's bodyless(except for POST, SEARCH & PUT)
	 */
	protected boolean isBodyless(){
		if("POST".equals(method) || "SEARCH".equals(method) || "PUT".equals(method))
			return false;
		
		return true;
	}
	
	/**
	 * Get the full raw uri of the request line.
	 * This is only the uri, so it does not include the method or the protocol
	 * 
	 * @return the raw request uri
	 */
	public String getRawUri(){
	    return new String(requestLine.textBuf, 0, requestLine.textLen);
	}
	
	/**
	 * return the session id taken from the session cookie of the request.
	 * note that if there is no session id in the http request, then
	 * the value returned by this function will be null.
	 * @return -- the session id found in the http cookie, or null if no
	 * such a session is in the http request.
	 */
	public String getSessionId(){
	    return sessionId;
	}
	
	/**
	 * get the path part of the session cookie value (everything from its first slash).
	 * @return the session path taken from this request, or null if the cookie value had no slash.
	 */
	public String getSessionPath(){
	    return this.sessionPath;
	}
	
	/**
	 * remove a query parameter from this request by cutting the query string
	 * off at the first occurrence of that parameter.
	 * 
	 * @param name - the request parameter key to remove
	 * @return everything after "name=" in the query string, or null
	 * if it was not found.
	 */
	public String removeQueryParameter(String name){
		if(queryString==null)
			return null;
		
		int idx = queryString.indexOf(name+"=");
		if(idx>=0){
			// Everything after "name=" is returned, including any later parameters. With
			// "a=1&b=2&c=3", removing "b" returns "2&c=3" and leaves "a=1&".
			String val = queryString.substring(idx+name.length()+1);
			queryString = queryString.substring(0,idx);
			return val;
		}
		
		return null;
	}
	
	public void setRemoteHost(String remoteHostname){
		this.remoteHost = remoteHostname;
	}
	
	/**
	 * set the path prefix of this request.
	 * @param prefix -- the new path prefix
	 */
	public void setPathPrefix(String prefix){
		this.pathPrefix = prefix;
	}
	
	public String getRemoteHost(){
		return this.remoteHost;
	}
	
	/**
	 * This will try to get out the http-request content-length.
	 * If no content-length was found, or if it is unparseable, then
	 * -1 will be returned.
	 * If content-length is encountered more than one time, then the first one
	 * is used.
	 * @return the content-length value of this http request, or -1 if it could
	 * not be found or parsed.
	 */
	public int getContentLength(){
		// Only the first Content-Length header is used. A missing header throws inside the try and
		// also yields -1.
		HeaderEntry e = this.getHeader("Content-Length");
		int ret = -1;
		try{
			ret = Integer.parseInt(new String(e.value, 0, e.valueLength));
		}catch(Exception ee){
			ret = -1;
		}
		
		return ret;
	}
	
	/**
	 * return the http request content-type value.
	 * If no such header is encountered in this http request, then
	 * <null> is returned.
	 * If content-type is encountered more than one time, then the first one
	 * is used.
	 * 
	 * @return -- the str value of the first encountered content-type header,
	 * or null if this request did not have that header.
	 */
	public String getContentType(){
		HeaderEntry e = this.getHeader("Content-Type");
		if(e != null)
			return new String(e.value, 0, e.valueLength);
		
		return null;
	}
	
	public HeaderEntry getHeader(String name){
		for(int i=0; i< headers.size();i++){
			HeaderEntry e = (HeaderEntry)headers.get(i);
			if(e.nameEquals(name))
				return e;
		}
		
		return null;
	}
	
	/**
	 * Get an input stream through which the body may be read. 
	 * If the entire body is needed, then you may still use the getBody()
	 * method (which will get all of the body), however, if it is preferable to 
	 * read the body as a stream, you may do so with this method.
	 * 
	 * @return the body stream
	 * @throws IOException
	 */
	public InputStream getBodyStream() throws IOException,HttpException
	{
		InputStream result = null;
		HeaderEntry transferEncodingHeader = this.getHeader("Transfer-Encoding");

		if (transferEncodingHeader != null) {
			String transferEncoding = new String(transferEncodingHeader.value,0,transferEncodingHeader.valueLength);
			if (!"chunked".equalsIgnoreCase(transferEncoding) && !"identity"
					.equalsIgnoreCase(transferEncoding)) {
			}
			
			// Only a Transfer-Encoding value of exactly "chunked" (any case) is decoded as
			// chunked; any other value, or no length, leaves the body unbounded until the stream
			// ends.
			if ("chunked".equalsIgnoreCase(transferEncoding)){
			        result = new ChunkedInputStream(myReader);
			}
			else {
				result = this.myReader;
			}
		}
		else {
			int contentLength = getContentLength();
			if (contentLength == -1) {
			    result = this.myReader;
			}
			else
			{
				result = new LengthLimitedInputStream(this.myReader, contentLength);
			}
		}

		if (result != null) {
			result = new ClosingInputStream(result);
		}

		return result;
	}
	
	
	/** 
	 * returns the request's body as a byte array,
	 * or null if this is a bodyless request.
	 * @return bytes of the request's body.
	 */
	public byte[] getBody() throws IOException,HttpException{
		// Only POST, SEARCH and PUT bodies are read; all other methods give null.
		if(this.isBodyless()){
		    return null;
		}

		InputStream stream = this.getBodyStream();
		
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] buffer = new byte[2048];
		int i=0;
		while((i = stream.read(buffer)) > 0){
		    buf.write(buffer,0,i);    	
		}
		
		buf.close();
		return buf.toByteArray();
	}

	/**
	 * get the bytes that were used to parse this request.
	 * @return a byte representation of the request's bytes.
	 */
	public byte[] getRawBuffer(){
		if(myReader != null)
			return myReader.getRecordedBytes();
		
		return null;
	}

	/**
	 * Normalizes a path.
	 * Removes // sequences, /./ sequences and dir/.. sequences.
	 * 
	 * @param path the path to normalize
	 * @return the normalized path, or null if the path contains encoded
	 * separators or dots, climbs above the root or contains "/..."
	 */
	private String normalizePath(String path) {

		if (path == null) 
			return null;

		// a leading encoded tilde becomes a real one
		String sanitized = path;
		if((sanitized.startsWith("/%7e") || sanitized.startsWith("/%7E")))
			sanitized = "/~"+sanitized.substring(4);

		/*
		 * Normalize the slashes and add leading slash if necessary
		 */
		if(sanitized.indexOf("%25")<0&&sanitized.indexOf("%2F")<0&&sanitized.indexOf("%2E")<0&&sanitized.indexOf("%5C")<0
				&&sanitized.indexOf("%2f")<0&&sanitized.indexOf("%2e")<0&&sanitized.indexOf("%5c")<0)
		{

			if(sanitized.equals("/.")){
				sanitized = "/";
			}else{

				if (sanitized.indexOf((int)'\\') >= 0)
					sanitized = sanitized.replace('\\', '/');

				if (!sanitized.startsWith("/"))
					sanitized = "/" + sanitized;

				for (;;) {

					int i = sanitized.indexOf("//");

					if (i < 0) {
						break; // No more //
					}
					sanitized = sanitized.substring(0, i) + sanitized.substring(i + 1);
				}

				for (;;) {

					int i = sanitized.indexOf("/./");

					if (i < 0) {
						break; // No more /./
					}
					sanitized = sanitized.substring(0, i) + sanitized.substring(i + 2);
				}

				for (;;) {

					int i = sanitized.indexOf("/../");

					if (i < 0) {
						break; // No more /../
					}
					if (i == 0) {
						return null; // can't go above root
					}
					int j = sanitized.lastIndexOf('/', i - 1);
					sanitized = sanitized.substring(0, j) + sanitized.substring(i + 3);
				}
				if (sanitized.indexOf("/...") >= 0) {
					return null;
				}

			}
		}else{
			return null;
		}

		return (sanitized);

	}
}
